package com.TelviLia.musik.rapper.BonezMC;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to a cache file other than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's, else a new one) and saves that file. The replies carry the request's extras back.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Set when the service is stopped; an update not yet written is then dropped.
     */
    private volatile boolean cancelled;
    private final int notificationId = NotificationIds.nextId();
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.goForeground(this, notificationId);
        return super.onStartCommand(intent, flags, startId);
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
        if (intent == null || !"com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.KEY");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled)
            {
                reply.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.CANCELLED");
            }
            else
            {
                map.setFlag(key, true);
                map.setPath(key, intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.PATH"));
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                reply.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.SAVED");
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            reply.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcastManager.sendBroadcast(reply);
    }
}
