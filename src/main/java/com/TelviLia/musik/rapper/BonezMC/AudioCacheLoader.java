package com.TelviLia.musik.rapper.BonezMC;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by its issue.
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        throw new UnsupportedOperationException("TODO");
    }
}
