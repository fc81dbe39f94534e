package net.mivorio.dev24266.app205691;

/**
 * Shows the track info dialog with only the playlist's title and description, for a track whose
 * file could not be read.
 */
public class ClearInfoRunnable implements Runnable {

    private final Audio34727 activity;
    private final AudioItem item;

    public ClearInfoRunnable(Audio34727 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        new FileInfoCallback(activity, item).onInfo(null);
    }
}
