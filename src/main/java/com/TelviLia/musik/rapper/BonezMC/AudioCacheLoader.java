package com.TelviLia.musik.rapper.BonezMC;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from app storage, registers the map with AudioCacheService under
 * that name, then broadcasts LOADED. FILENAME and MERGE_AND_DELETE travel back with every reply.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set when the service is stopped while a load runs; that load is then dropped unregistered.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME", filename);
        reply.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.MERGE_AND_DELETE", false));
        try
        {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled)
            {
                reply.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.CANCELLED");
            }
            else
            {
                AudioCacheService.registerCache(filename, map);
                reply.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.LOADED");
            }
        }
        catch (FileNotFoundException e)
        {
            reply.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        }
        catch (IOException | IllegalArgumentException e)
        {
            // A truncated file, or a state name this version does not know
            reply.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.ERROR");
        }
        broadcastManager.sendBroadcast(reply);
    }
}
