package net.mivorio.dev24266.app205691;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on every call. The first code comes from the
 * clock, so codes of an earlier run of the app are unlikely to be handed out again.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet() & 0x7fffffff;
    }
}
