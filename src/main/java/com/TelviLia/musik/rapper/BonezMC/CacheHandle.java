package com.TelviLia.musik.rapper.BonezMC;

/**
 * The entry accessors of the current cache that AudioCacheService offers its clients.
 */
public interface CacheHandle
{
    CacheItem getItem(String filename);

    boolean isTracked(String filename);

    String getFilePath(String filename);

    void setItemStatus(String filename, CacheItem.CacheState status);

    void setItemFlag(String filename, boolean flag);

    void updateProgress(String filename, int percent);
}
