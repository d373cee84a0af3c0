package com.TelviLia.musik.rapper.BonezMC;

// SKELETON: issue 6 fills this in.
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filename;
    public String path;
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() { throw new UnsupportedOperationException("TODO"); }
}
