package com.TelviLia.musik.rapper.BonezMC;

// SKELETON: issue 7 fills this in.
public class StreamMetadata {
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static StreamMetadata empty() { throw new UnsupportedOperationException("TODO"); }
    public String getSongTitle() { throw new UnsupportedOperationException("TODO"); }
}
