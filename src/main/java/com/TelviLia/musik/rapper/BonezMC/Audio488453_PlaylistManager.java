package com.TelviLia.musik.rapper.BonezMC;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This handles the logic of loading, expanding and saving playlists.
 * Expanding a playlist is done in memory.
 * When a currently loaded playlist is saved to a playlist file, it remains expanded in memory.
 */
public class Audio488453_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are built from getActionPrefix(), which runs during static initialisation,
     * so receivers must register with these constants rather than retyping the strings.
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use their own literal prefix, separate from getActionPrefix(), so they only match
     * when senders and receivers both use these constants.
     */
    static final String EXTRA_FILENAME = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; an intent without
     * this extra gets one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.STATUS";
    /**
     * For the currently loaded playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Only ACTION_LOAD has a factory in this class (createLoadIntent); the other actions are
     * dispatched by onHandleIntent and onStartCommand.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Status is persisted under this file and key as the enum constant's name, so renaming a
     * PlaylistStatus constant makes earlier stored values unreadable by readStatus.
     */
    private static final String PREFS_NAME = "com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the only assignment sets it to true, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded result read it
     * to report why an operation ended.
     */
    private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file being loaded or saved so onStartCommand and onDestroy can mark it CANCELLED
     * from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the builder of the most recent expansion so it can be cancelled from onStartCommand or
     * onDestroy; it is not cleared after use.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * For broadcasting the results of playlist operations
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio488453_PlaylistManager() {
        super("Audio488453_PlaylistManager");
    }

    /**
     * Sets max age to 0, which disables the staleness check; without this extra onHandleIntent
     * would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio488453_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the application's private storage.
     * @param filename name of playlist file
     * @param maxAgeMillis maximum age, in milliseconds, of the playlist file
     * @return playlist, or null on error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before loading starts, so a cancel arriving mid-load can reach
        // this same object.
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Returns null without changing the status; onHandleIntent then uses the same
                // isFinished() check to choose between reporting cancellation and a not-loaded
                // result.
                if(playlistFile.isFinished() || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    return playlist;
                }
                // Age is the load start time minus the file's last-modified time. Example: a file
                // written 2 hours ago gives 7,200,000 ms, under the one-day limit of 86,400,000,
                // so it loads; a negative age means the file claims a future time and is treated
                // as stale too.
                long loadMillis = loadStartTime - playlistFile.lastModified;
                // Make sure the playlist isn't too old and the clock is running
                if(maxAgeMillis > 0L && (loadMillis < 0L || loadMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is recorded before AudioService is notified, so anything reading the
                // status during that callback already sees the load as complete.
                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component. A missing
     * key yields UNKNOWN, while a stored string that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(PREF_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Used by static field initialisers, so it must stay static and depend on nothing set up
     * later.
     */
    public static String getActionPrefix() {
        return "com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.";
    }

    /**
     * Replaces the playlist shared by every caller of getCurrentPlaylist, and by later EXPAND and
     * SAVE requests.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio488453_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the application's private storage.
     * @param playlist playlist to save. Can be null, in which case an error is broadcast.
     * @param filename name of playlist. If null, an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input records ERROR_SAVING before broadcasting, so the error intent
        // carries that status; a null filename is simply left out of the broadcast.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field while status is SAVING, which makes onDestroy leave this file's
        // state alone until the save finishes.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if(playlistFile == null) return;
        try {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
            DataOutputStream playlistWriter = null;
            try {
                // openFileOutput in MODE_PRIVATE replaces any existing file of the same name, so a
                // failed write can leave a partial file behind.
                playlistWriter = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistFile.write(playlistWriter);
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
            } catch (IOException e) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                // Marks the file FAILED, then rethrows so the outer catch below produces the error
                // status and broadcast.
                throw e;
            } finally {
                if (playlistWriter != null) {
                    // Nested try/finally ensures close runs even if flush throws; an exception
                    // from either goes on to the outer catch.
                    try {
                        playlistWriter.flush();
                    } finally {
                        playlistWriter.close();
                    }
                }
            }
            // Reached only when writing, flushing and closing all succeeded.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            // Returns early so the error reporting below runs only after an IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in another component sees
     * the new value; blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if(preferences != null) {
            editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer even when no instance of the service
     * exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast in the class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading/expanding operations
        if(status != PlaylistStatus.SAVING) {
            // Skipped while a save is in progress so shutdown does not cut off a partly written
            // file; otherwise a file still loading or saving is marked CANCELLED.
            if(playlistFile != null) {
                if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
                        || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }
        // Only an expander that is still RUNNING or PENDING is cancelled; a finished one is left
        // as is.
        if(expander != null) {
            if (expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING
                    || expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles actions received from intents placed in the work queue by startService().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are checked for null before their action is read.
        if(intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true from the moment handling starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Load playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Broadcast the result unless loading was cancelled
            if(cancelled || (playlistFile != null && playlistFile.isFinished()) ||
                    (expander != null && expander.isFinished())) {
                // Cancellation is reported as an error broadcast with CANCELLED_LOADING, and the
                // loaded playlist, if any, is discarded rather than published.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                // Carries the status set during loading, such as NOT_FOUND, STALE or
                // ERROR_LOADING, or LOADING if loadPlaylist returned early.
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(result);
            }
            if (playlist != null) {
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is swapped before the broadcast is sent, so receivers
                // calling getCurrentPlaylist get the new one.
                setCurrentPlaylist(playlist);
                result.putExtra(EXTRA_FILENAME, filename);
                result.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                broadcaster.sendBroadcast(result);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the static field so a concurrent setCurrentPlaylist cannot
            // change the playlist partway through expansion.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            // Make sure the current playlist hasn't been unloaded
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = playlist.playlistId;
                // A missing extra leaves a resource id of 0, and getStringArray with that id
                // throws Resources.NotFoundException.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean savePlaylist = false;
                String filename = null;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check; savePlaylist then rejects it with
                // ERROR_SAVING and an error broadcast.
                if(!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Expand playlist
                if(cancelled) {
                    // A cancel that arrived before expansion began is reported without building
                    // anything.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                } else if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // Stored in the field so onStartCommand or onDestroy can cancel the
                        // expansion while it runs.
                        expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.fileName);
                        if(expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // Seeds the builder with the current playlist's name, titles, files
                            // and track types, so expand adds to the existing entries rather than
                            // starting empty.
                            expander.name = playlist.name;
                            expander.titles = playlist.titles;
                            expander.files = playlist.files;
                            expander.trackTypes = playlist.trackTypes;
                            expandedPlaylist = expander
                                .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                        }
                    }
                }

                // An expander reporting isFinished() after the build is taken as cancelled, and
                // its result is neither published nor saved.
                if(expander != null && expander.isFinished()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    // Order matters: status, AudioService notification, playlist swap, then
                    // broadcast, and the optional save comes last, so receivers get EXPANDED
                    // before any save status follows.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcaster.sendBroadcast(result);
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the static current playlist is at this moment; if it is null,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy. It sets the flag, marks the file and expander cancelled, and stops
        // the service; the cancel intent is still passed to super, and onHandleIntent then ignores
        // it.
        if(intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
