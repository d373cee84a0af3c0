package com.TelviLia.musik.rapper.BonezMC;

/**
 * One entry of an AudioCacheMap. filename is the entry's key, the track's URL; path is the local
 * file the track was (or is being) downloaded to, and cached says whether that download finished.
 */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String filename;
    public String path = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public CacheItem(String filename)
    {
        this.filename = filename;
    }

    /**
     * A fresh entry with no key, for callers asking a cache that is gone.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
