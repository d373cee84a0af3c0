package com.TelviLia.musik.rapper.BonezMC;

// SKELETON: issue 6 fills this in.
public interface CacheHandle
{
    CacheItem getItem(String filename);
}
