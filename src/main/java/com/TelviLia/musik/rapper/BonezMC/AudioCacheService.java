/*
 * Keeps a shared map of audio cache entries keyed by source URI and runs the helper services that
 * download files into it and load, save and update cache files, reporting every outcome as a local
 * broadcast. A download request marks its entry QUEUED, gives it a target path, raises
 * activeDownloads, puts the service in the foreground and starts FileDownloader.
 * FileDownloaderReceiver then turns each reply into a status change, and a terminal reply lowers
 * the count; when the count reaches zero, the current map is saved if it changed and the
 * notification is removed. Loads and saves go through AudioCacheLoader and AudioCacheSaver,
 * tracked by loadingFilename and savingFilename. The static cacheMaps registry lets those services
 * and this one share a map by cache filename.
 */
package com.TelviLia.musik.rapper.BonezMC;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a bound and a started service. The map in cache is the one every public accessor
 * reads, and currentFilename names the file it belongs to. Status changes from the adopted map
 * reach clients twice: as a STATUS_CHANGE local broadcast and through externalListener, in that
 * order.
 */
public class AudioCacheService extends Service implements CacheHandle
{
    /**
     * Optional listener that statusCallback calls after it has sent the local broadcast; a null
     * value simply skips the call.
     */
    private StatusCallback externalListener;
    /**
     * Registry shared by every instance in the process, keyed by cache filename. It is created on
     * the first registerCache call, so getCache returns null until something has been registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Cache filename of the load in flight. loadCache drops a repeat request for the same name.
     * The name is reset to "" when the loader reports a matching load, cancellation, not-found or
     * error, and also in onCreate and onDestroy.
     */
    private String loadingFilename;
    /**
     * Package-visible so the receivers and callbacks can send through it. It is set first in
     * onCreate, before any receiver is registered on it.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Cache filename of the save in flight. startSave will not start a second save for the same
     * name, and only saver replies whose FILENAME equals this are honoured.
     */
    private String savingFilename;
    /**
     * Filename the map in cache belongs to. It is set by selectCache and used as the default for
     * SAVE_CACHE and LOAD_CACHE. It is also stamped on download requests so their replies can be
     * matched back to this map.
     */
    String currentFilename = "";
    /**
     * Filename to load once the save in flight ends, whether that save succeeds, is cancelled or
     * fails. A load for the same name, or a LOADED reply for it, clears this field instead.
     */
    private String queuedSaveFilename = "";
    /**
     * URIs whose download is under way, whether started here or reported by a DOWNLOADING reply.
     * The set is reset to null when it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download() and not yet ended. It is clamped at zero on every
     * decrement.
     */
    private int activeDownloads;
    /**
     * Stamped by statusCallback and by loader replies. hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the latest startSave began. A matching SAVED reply copies it into lastSaveTime.
     * Example: the save starts at 1000, a status change is stamped at 1500, and SAVED arrives at
     * 2000. lastSaveTime becomes 1000, so hasChanged stays true for the change at 1500.
     */
    private long saveStartTime;

    /**
     * Adds a map under filename, or removes the entry when cacheMap is null. A null or empty
     * filename is ignored, so no entry can have an empty key.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Stores "notfound_" + filename as true in the private "AudioCacheService" preferences.
     * apply() writes in the background, while isNotFound reads the in-memory value. A null or
     * empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPreferences = context.
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reports whether markNotFound has flagged this cache file. It returns false when no flag
     * exists, and also for an empty name, without reading the preferences.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences
                    ("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * True when a status change was stamped after the last confirmed save began. Both times start
     * at 0, so a fresh service reports no change.
     */
    private boolean hasChanged()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename only when a change was stamped after the last
     * confirmed save began. startSave ignores an empty name, so a service that has not selected a
     * file does nothing here.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSave(this.currentFilename, this.cache);
        }
    }

    /**
     * ERROR broadcast with an empty FILE and no message extra. It is used when the failing reply
     * gave no detail: a loader not-found or error, a saver error, or a downloader error with an
     * empty message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast that names the file or URI and carries a readable message. The delete paths
     * and downloader errors that carry text use it.
     */
    final void broadcastFileError(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for loader or saver cancellations whose filename matches the load or save in
     * flight.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients that a cache file's entries are now in the current map, either adopted or
     * merged.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED broadcast carrying the source URI and the local path. It is sent from both
     * downloader replies and updater replies.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", fromUri);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI/TO_PATH extras as DOWNLOADED. Here FROM_URI holds the entry key and
     * TO_PATH the path that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", fromUri);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under filename. Through startSave this also registers the current map
     * under that name.
     */
    final void saveCache(String filename)
    {
        startSave(filename, this.cache);
    }

    /**
     * Starts AudioCacheLoader for filename unless that same name is already loading. Because
     * loadingFilename is set before the service starts, a second call made meanwhile is dropped. A
     * queued request for the same name is cleared, since this load already covers it.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(this.loadingFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME", filename);
                this.loadingFilename = filename;
                startService(intent);
                if (filename.equals(this.queuedSaveFilename))
                {
                    this.queuedSaveFilename = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under filename the current one. If none is registered, a new empty
     * map takes over and is registered, and a load is started to fill it. If one exists, it takes
     * this service's callbacks and, when merge is set, receives mergeFrom with the previous map as
     * argument. Example: the current map belongs to "a" and a map for "b" is registered;
     * selectCache("b", true) merges into b's map, makes it current and sets currentFilename to
     * "b".
     */
    final void selectCache(String filename, boolean merge)
    {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null)
        {
            // The previous map is not unregistered here, so it stays reachable under its own
            // filename if it was registered.
            this.cache = new AudioCacheMap(this.deleteCallback);
            this.cache.statusCallback = this.statusCallback;
            registerCache(filename, this.cache);
            loadCache(filename);
        }
        else
        {
            cacheMap.deleteCallback = this.deleteCallback;
            cacheMap.statusCallback = this.statusCallback;
            // The identity check keeps a map from being merged into itself when the same file is
            // selected again.
            if (merge && this.cache != null && cacheMap != this.cache)
            {
                cacheMap.mergeFrom(this.cache);
            }
            this.cache = cacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver, so the map can be found
     * through getCache by that name. saveStartTime is taken at this point, not when the saver
     * replies. A null map, an empty name or a save already running for the name leaves everything
     * unchanged.
     */
    private void startSave(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (!filename.equals(this.savingFilename))
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cacheMap);
                    intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME", filename);
                    this.savingFilename = filename;
                    this.saveStartTime = System.currentTimeMillis();
                    // Started as a foreground service. On Android 8 and later this means the
                    // started service must itself call startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Builds the download notification once and reuses it. Each download start and PROGRESS reply
     * edits the same builder, so text or progress set earlier stays until it is overwritten. It
     * posts on the "audio_cache" channel created in onCreate, and setOnlyAlertOnce keeps repeated
     * updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set is created lazily and holds each URI once. A second add for the same URI, for
     * example from a DOWNLOADING reply, changes nothing.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Null-tolerant test for both the set and the URI. After the last pending URI is removed, the
     * set is null and this returns false.
     */
    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean enqueueDownload(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when an existing file is reused, or when a
     * download is started. It returns false when there is no map, when the URI is null or empty,
     * or when NetworkChecker refuses. Example: a URI cached at a path that still exists, with
     * overwrite false, only gets status READY and an ALREADY_IN_CACHE broadcast; it never reaches
     * the network check.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent)
    {
        boolean accepted = true;
        if (!isPending(fromUri))
        {
            if (this.cache != null && fromUri != null && fromUri.length() > 0)
            {
                // The cached entry is reused only if its file is still on disk. A missing file
                // falls through and is downloaded again.
                if (!overwrite && this.cache.isCached(fromUri))
                {
                    String filePath = this.cache.getFilePath(fromUri);
                    if (new File(filePath).exists())
                    {
                        this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", fromUri);
                        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH", filePath);
                        this.broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (NetworkChecker.isAllowed())
                {
                    this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory if needed; the mkdirs result is not checked.
                    new File(this.cache.getDirectory()).mkdirs();
                    // A fresh target path is recorded in the map first, so TO_PATH is read back
                    // from the map and the entry and the downloader agree on the path.
                    String targetPath = this.cache.newTargetPath(fromUri);
                    this.cache.setPath(fromUri, targetPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH", this.cache.getFilePath(fromUri));
                    downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY", autoplay);
                    // Lets the receivers tell whether a reply belongs to the map that was current
                    // when the download started, even after selectCache has switched files in
                    // between.
                    downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.TelviLia.musik.rapper.BonezMC.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // The content text is cleared because the shared builder may still show the
                    // file name from an earlier PROGRESS update.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Raised, together with the foreground notification, only for a download that
                    // is really started. Each terminal reply in the receivers lowers it by one,
                    // never below zero. The last one stops the foreground state.
                    this.activeDownloads++;
                    // Uses the same notification id as the PROGRESS updates, so later progress
                    // replaces this foreground notification in place.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // From here on isPending is true for this URI, so repeated requests are
                    // accepted without starting a second download until a terminal reply removes
                    // it.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
            accepted = false;
        }
        return accepted;
    }

    /**
     * Returns true once the entry is handled and false when there is no map, the key is empty,
     * NetworkChecker refuses or the key is not cached. An empty stored path returns at once and
     * leaves the entry as it is. A missing file has its flag cleared and status set to READY right
     * away. An existing file is deleted in the background, and the outcome arrives through the
     * callback.
     */
    public final boolean delete(final String filename)
    {
        if (this.cache != null && filename != null && filename.length() > 0 &&
                NetworkChecker.isAllowed() && this.cache.isCached(filename))
        {
            final String path = this.cache.getFilePath(filename);
            if (path == null || path.length() <= 0)
            {
                return true;
            }
            if (new File(path).exists())
            {
                // The callback reads the cache field when it runs, not when the task was created,
                // so it acts on whichever map is current at that moment.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                {
                    @Override
                    public void onDeleteFinished(boolean deleted)
                    {
                        if (deleted)
                        {
                            cache.setFlag(filename, false);
                            cache.setStatus(filename, CacheItem.CacheState.READY);
                            broadcastDeleted(filename, path);
                        }
                        else
                        {
                            broadcastFileError(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                return true;
            }
            this.cache.setFlag(filename, false);
            this.cache.setStatus(filename, CacheItem.CacheState.READY);
            return true;
        }
        return false;
    }

    /**
     * Given to every map this service creates or adopts. It turns each delete result reported by a
     * map into a DELETED broadcast or an ERROR broadcast with a message.
     */
    private AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener()
    {
        @Override
        public void onDeleteResult(String source, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(source, path);
            }
            else
            {
                broadcastFileError(source, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order, so deleteCallback above is already set here.
     * statusCallback is declared below and is still null, which is why onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Every status change a map reports stamps lastChangeTime, which drives hasChanged and so the
     * saves made when downloads end. It then sends STATUS_CHANGE with the enum constant name
     * before calling externalListener.
     */
    private StatusCallback statusCallback = new StatusCallback()
    {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.STATUS", status.name());
            intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Delegates to the current map. After onDestroy the map is null, and CacheItem.empty() is
     * returned.
     */
    public final CacheItem getItem(String filename)
    {
        if (cache != null)
        {
            return cache.getItem(filename);
        }
        return CacheItem.empty();
    }

    /**
     * True when the current map has any entry for the key, not only a downloaded one; false after
     * onDestroy.
     */
    public final boolean isTracked(String filename)
    {
        if (cache != null)
        {
            return cache.contains(filename);
        }
        return false;
    }

    /**
     * Uses the map's isCached test, the same test download and delete use to decide whether a file
     * exists for the key.
     */
    public final boolean hasFile(String filename)
    {
        if (cache != null)
        {
            return cache.isCached(filename);
        }
        return false;
    }

    /**
     * Returns "" instead of null when there is no current map.
     */
    public final String getFilePath(String filename)
    {
        if (cache != null)
        {
            return cache.getFilePath(filename);
        }
        return "";
    }

    /**
     * Each setter below does nothing once onDestroy has cleared the map.
     */
    public final void setItemStatus(String filename, CacheItem.CacheState status)
    {
        if (cache != null)
        {
            cache.setStatus(filename, status);
        }
    }

    public final void setItemFlag(String filename, boolean flag)
    {
        if (cache != null)
        {
            cache.setFlag(filename, flag);
        }
    }

    /**
     * Passes the percentage straight to the map without range checks.
     */
    public final void updateProgress(String filename, int percent)
    {
        if (cache != null)
        {
            cache.setProgress(filename, percent);
        }
    }

    /**
     * Hands each binder a reference to this service. Because onUnbind returns true, the system
     * calls onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set before any receiver is registered on it. NetworkChecker receives the
     * application context before download or delete can consult it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.context = getApplicationContext();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification builder names the "audio_cache" channel, which must exist on Android 8
        // and later before startForeground posts to it. It uses low importance, stays hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a private one. It then attaches
        // statusCallback, which the field initializer could not do.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusCallback = statusCallback;

        // Each receiver is created and registered at most once per lifetime, guarded by its null
        // field. onDestroy unregisters each one and resets the field.
        if (this.fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // A new lifetime starts with no save in flight, so the first startSave for any
                // name goes ahead.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Likewise, no load is in flight, so loadCache accepts any name.
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply counts when it carries the current cache filename or
     * when the current map already holds its URI. Every branch except DOWNLOADING returns after
     * handling its action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isCurrentCache;
            String action = intent.getAction();
            // This may be null for replies from downloads not started by download(); such a reply
            // is then matched only by URI.
            String cacheFilename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename))
            {
                isCurrentCache = true;
            }
            else
            {
                isCurrentCache = false;
            }
            if ("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // A download reported here joins the pending set even if another caller
                    // started it. That lets its terminal reply pass the isPending test and lower
                    // the count.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // DOWNLOADED marks the entry as having a file, with status DOWNLOADED. It fires the
            // autoplay PendingIntent if one was requested, then ends the pending entry and
            // broadcasts the result.
            if ("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH");
                        AudioCacheService.this.cache.setFlag(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.
                                    getParcelableExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    // A PendingIntent cancelled by its owner is skipped, so the
                                    // rest of the reply is still handled.
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }
                        // Read before the URI is removed below; otherwise isPending would always
                        // be false by the time the count is lowered.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending)
                        {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            // Only the last outstanding download saves a changed map and leaves
                            // the foreground state. Passing true also removes the notification.
                            if (AudioCacheService.this.activeDownloads <= 0)
                            {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The reply came from another cache file, or carried none. When both names are
                    // present, AudioCacheUpdater records the result in that file. This block can
                    // run after the one above when the current map also held the URI.
                    if (!isCurrentCache)
                    {
                        // The download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent updaterIntent = new Intent("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // The updater receives every original extra, including AUTOPLAY,
                                // AUTOPLAY_INTENT and TIMESTAMP, plus KEY and PATH for the entry
                                // to update.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Updates the notification text and progress bar. Byte counts default to 0 when
            // missing and are cast to int for setProgress.
            if ("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.TelviLia.musik.rapper.BonezMC.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.TelviLia.musik.rapper.BonezMC.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH");
                    // File name part of the target path, shown as notification text
                    String fileName = "";
                    if (toPath != null)
                    {
                        // Uses the part after the last '/', or after the last backslash if there
                        // is no '/'. Example: "/data/cache/song.mp3" has its last '/' at index 11,
                        // so the text becomes "song.mp3". A path with neither separator is shown
                        // whole.
                        int slashIndex = toPath.lastIndexOf('/');
                        int index = slashIndex >= 0 ? slashIndex : toPath.lastIndexOf('\\');
                        fileName = toPath;
                        if (index >= 0)
                        {
                            fileName = toPath.substring(index + 1);
                        }
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().
                            setContentText(fileName).
                            setProgress((int) totalBytes, (int) progressBytes, false).
                            build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // CANCELLED sets the entry status. The pending entry and the counter are ended exactly
            // as for a finished download.
            if ("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri)))
                {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isPending(fromUri))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            // ERROR sets the status before broadcasting, so STATUS_CHANGE goes out ahead of the
            // error. It then ends the pending entry like the other terminal replies.
            if ("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri)))
                {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        AudioCacheService.this.broadcastFileError(fromUri, errorMessage);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isPending(fromUri))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Without MERGE_AND_DELETE, a reply counts only when it
     * matches the current file (for LOADED) or the load in flight (for the other actions). With
     * MERGE_AND_DELETE, a LOADED reply for another file folds that file into the current map, and
     * the file's other replies only mark it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete applies only to a file other than the current one. Its
                    // registered map becomes current with the old current map merged in. The map
                    // is re-registered under currentFilename, the old file is deleted from the
                    // app's private files, the name is flagged as not found and its registration
                    // dropped. A missing map ends the reply with no change.
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusCallback = statusCallback;
                                if (map != cache && cache != null) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                // After this the absorbed entries are reachable under the current
                                // filename, so a later save writes them into the current file.
                                registerCache(currentFilename, cache);
                                File file = getFileStreamPath(filename);
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of the background delete is ignored. The
                                    // not-found flag below is written either way.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean deleted) {
                                        }
                                    }).execute(absolutePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                            return;
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // Adopts the map now registered for the current file and merges the
                        // previous map into it. If nothing is registered, selectCache starts with
                        // an empty map and starts another load.
                        selectCache(filename, true);
                        if (filename.equals(queuedSaveFilename)) {
                            queuedSaveFilename = "";
                        }
                        // Stamping a change here makes hasChanged true, so the merged result is
                        // saved at the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if ("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                    return;
                }
            } else if ("com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                if (intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.MERGE_AND_DELETE", false)) {
                    // A merge-and-delete source that no longer exists is only flagged as not
                    // found; clients get no error broadcast.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                    return;
                } else {
                    return;
                }
            } else if (!"com.TelviLia.musik.rapper.BonezMC.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                return;
            } else {
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                // Errors from merge-and-delete loads, and errors for names other than the load in
                // flight, are ignored.
                if (intent.getBooleanExtra
                        ("com.TelviLia.musik.rapper.BonezMC.extra.MERGE_AND_DELETE", false) || filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                    return;
                } else {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save in flight only. SAVED, CANCELLED and ERROR each
     * clear savingFilename and then start the queued load, if any. Only SAVED moves lastSaveTime,
     * so after a cancelled or failed save hasChanged stays true and a later saveIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                // Only the reply for the save in flight is honoured. It moves lastSaveTime to the
                // time that save began, so a change stamped after that, which the saver may have
                // missed, still counts for hasChanged.
                if (filename != null && filename.equals(savingFilename))
                {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued name is loaded only after the save ends, so loading never
                    // overlaps the save that was running.
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0)
                    {
                        loadCache(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }
            }
            else if ("com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedSaveFilename != null && queuedSaveFilename.length() > 0)
                    {
                        loadCache(queuedSaveFilename);
                        queuedSaveFilename = "";
                    }
                }
            }
            else
            {
                if (!"com.TelviLia.musik.rapper.BonezMC.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                    return;
                }
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (queuedSaveFilename == null || queuedSaveFilename.length() <= 0)
                {
                    return;
                }
                loadCache(queuedSaveFilename);
                queuedSaveFilename = "";
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, keyed by KEY. The extras copied in by
     * FileDownloaderReceiver, such as AUTOPLAY and AUTOPLAY_INTENT, are read back here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return;
                }
                String path = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.PATH");
                // Autoplay fires before the pending check, so it runs even for a key this service
                // was not tracking.
                if (intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY", false))
                {
                    PendingIntent pendingIntent = intent.
                            getParcelableExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored)
                        {
                        }
                    }
                }
                // A key that is not pending still gets its DOWNLOADED broadcast but leaves the
                // counter and foreground state unchanged.
                if (!isPending(key))
                {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    return;
                }
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
                // Lowered only for pending keys. The last outstanding download saves a changed map
                // and removes the notification, the same as in FileDownloaderReceiver.
                AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                if (AudioCacheService.this.activeDownloads > 0)
                {
                    return;
                }
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
            }
            else if ("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update sends no broadcast of its own; it only ends the pending entry
                // and the count.
                String key = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads > 0)
                    {
                        return;
                    }
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
            else if ("com.TelviLia.musik.rapper.BonezMC.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Errors are handled like cancellations: pending keys end their entry and lower
                // the count, and nothing is broadcast.
                String key = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.KEY");
                if (key == null) {
                    return;
                }

                if (key.length() <= 0 || !isPending(key))
                {
                    return;
                }
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }
                }
                activeDownloads = activeDownloads - 1;
                if (activeDownloads > 0)
                {
                    return;
                }
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * Receivers are removed first, so no reply can change state while the service is torn down. A
     * changed map is still handed to AudioCacheSaver. Afterwards the map's callbacks are detached
     * and the field cleared, so the public accessors return their defaults.
     */
    @Override
    public void onDestroy()
    {
        if (this.fileDownloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // savingFilename was just reset to "", so this save starts even if one for the same name
        // was still running.
        saveIfChanged();
        if (this.cache != null)
        {
            this.cache.statusCallback = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Adds nothing to the platform's handling.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START, SET_ITEM and unknown actions only keep the service
     * started. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is missing or
     * empty. With ONLY_IF_CHANGED, SAVE_CACHE saves only when hasChanged is true. START_NOT_STICKY
     * lets the system leave the service stopped after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (!action.equals("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.START"))
        {
            if (action.equals("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        this.currentFilename != null && this.currentFilename.length() > 0)
                {
                    filename = this.currentFilename;
                }
                // Without ONLY_IF_CHANGED the save is unconditional. Example: an intent with
                // ONLY_IF_CHANGED true, arriving while lastChangeTime equals lastSaveTime, starts
                // no save.
                if (!intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.ONLY_IF_CHANGED", false) ||
                        hasChanged())
                {
                    saveCache(filename);
                }
            }
            else if (action.equals("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME");
                if ((filename == null || filename.length() == 0) &&
                        this.currentFilename != null && this.currentFilename.length() > 0)
                {
                    filename = this.currentFilename;
                }
                loadCache(filename);
            }
            else if (!action.equals("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.SET_ITEM"))
            {
                // DOWNLOAD and DELETE read their key from FROM_URI, and their boolean results are
                // dropped here.
                if (action.equals("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.DOWNLOAD"))
                {
                    download(intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI"),
                            intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY_INTENT"));
                }
                else if (action.equals("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.DELETE"))
                {
                    delete(intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI"));
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Removing the app's task leaves the service running as far as this override goes.
     */
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after every client
     * has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
}
