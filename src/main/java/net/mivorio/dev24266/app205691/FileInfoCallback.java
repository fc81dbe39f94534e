package net.mivorio.dev24266.app205691;

/**
 * Shows the track info dialog of a file or asset track with the details read from it; where the
 * file gives no title, the playlist's title stands.
 */
public class FileInfoCallback implements InfoTask.Callback<String[]> {

    private final Audio34727 activity;
    private final AudioItem item;

    public FileInfoCallback(Audio34727 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /** info holds title, artist, album and year, or is null when none could be read. */
    @Override
    public void onInfo(String[] info) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = info != null && info[0] != null && info[0].length() > 0 ? info[0] : item.title;
        activity.trackInfoArtist = info != null ? info[1] : null;
        activity.trackInfoAlbum = info != null ? info[2] : null;
        activity.trackInfoYear = info != null ? info[3] : null;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.removeDialog(3);
        activity.showDialog(2);
    }
}
