package net.mivorio.dev24266.app205691;

/**
 * Null-safe object comparison.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
