package net.mivorio.dev24266.app205691;

/**
 * The status of a SHOUTCAST stream, as its 7.html page gives it: a comma-separated line of
 * current listeners, status (1 = online), peak, maximum and unique listeners, bitrate and the
 * name of what plays.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String name = "";

    /** The info of a stream that gave none; compared by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** Parses a 7.html page; null when it is not one. */
    public static StreamInfo parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getName() {
        return name;
    }
}
