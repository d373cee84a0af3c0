package com.TelviLia.musik.rapper.BonezMC;

// SKELETON: issue 6 fills this in.
public class AudioCacheMap
{
    public interface DeleteResultListener
    {
        void onDeleteResult(String source, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteResultListener deleteCallback;
    public StatusCallback statusCallback;

    public AudioCacheMap(DeleteResultListener deleteCallback) { this.deleteCallback = deleteCallback; }

    public CacheItem getItem(String filename) { throw new UnsupportedOperationException("TODO"); }
    public boolean contains(String filename) { throw new UnsupportedOperationException("TODO"); }
    public boolean isCached(String filename) { throw new UnsupportedOperationException("TODO"); }
    public String getFilePath(String filename) { throw new UnsupportedOperationException("TODO"); }
    public CacheItem.CacheState getState(String filename) { throw new UnsupportedOperationException("TODO"); }
    public void setStatus(String filename, CacheItem.CacheState state) { throw new UnsupportedOperationException("TODO"); }
    public void setFlag(String filename, boolean cached) { throw new UnsupportedOperationException("TODO"); }
    public void setProgress(String filename, int percent) { throw new UnsupportedOperationException("TODO"); }
    public void setPath(String filename, String path) { throw new UnsupportedOperationException("TODO"); }
    public String newTargetPath(String filename) { throw new UnsupportedOperationException("TODO"); }
    public String getDirectory() { throw new UnsupportedOperationException("TODO"); }
    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
}
