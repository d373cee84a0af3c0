package com.TelviLia.musik.rapper.BonezMC;

/**
 * What is known about a track or stream: the song title and, for a live stream, the server's
 * listener figures. empty() is one shared instance meaning "nothing known".
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
