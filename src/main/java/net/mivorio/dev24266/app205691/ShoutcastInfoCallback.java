package net.mivorio.dev24266.app205691;

/**
 * Shows the track info dialog of a stream with its server's status. A stream whose status page
 * could not be read is remembered, so the next request for it skips the fetch.
 */
public class ShoutcastInfoCallback implements InfoTask.Callback<StreamInfo> {

    private final Audio34727 activity;
    private final AudioItem item;

    public ShoutcastInfoCallback(Audio34727 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfo(StreamInfo info) {
        if (info == null) {
            activity.lastBadHtml = item.uri;
            info = StreamInfo.empty();
        }
        activity.showTrackInfo(item, info);
    }
}
