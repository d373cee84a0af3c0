package com.TelviLia.musik.rapper.BonezMC;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in app storage,
 * then broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started with startForegroundService,
 * so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Set when the service is stopped; a save not yet begun is then dropped.
     */
    private volatile boolean cancelled;
    private final int notificationId = NotificationIds.nextId();
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Shows the foreground notification Android asks of a service started with
     * startForegroundService. The "audio_cache" channel is made here when AudioCacheService has
     * not made it yet.
     */
    static void goForeground(Service service, int notificationId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null)
            {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache").
                setContentTitle(service.getString(R.string.app_name)).
                setSmallIcon(android.R.drawable.ic_menu_save).
                setShowWhen(false).
                build());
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
        goForeground(this, notificationId);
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
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.ERROR";
        if (cancelled)
        {
            action = "com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.CANCELLED";
        }
        else if (map != null)
        {
            try
            {
                map.save(this, filename);
                action = "com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                action = "com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(reply);
    }
}
