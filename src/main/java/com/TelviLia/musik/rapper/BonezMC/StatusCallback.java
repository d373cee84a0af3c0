package com.TelviLia.musik.rapper.BonezMC;

/**
 * Told of every status change of an AudioCacheMap entry.
 */
public interface StatusCallback
{
    void onStatusChanged(String filename, CacheItem.CacheState state);
}
