package net.mivorio.dev24266.app205691;

/**
 * One entry of the audio cache: where the downloaded file lives, whether it is kept (pinned),
 * its download or playback state and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public String path = "";
    public boolean pinned = false;
    public CacheState state = CacheState.NONE;
    public int index = 0;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.pinned = pinned;
        item.state = state;
        item.index = index;
        return item;
    }
}
