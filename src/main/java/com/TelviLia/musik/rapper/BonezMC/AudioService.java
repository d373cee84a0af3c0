package com.TelviLia.musik.rapper.BonezMC;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and reports its state to the screen through
 * local broadcasts. Requests arrive as intents (play, pause, stop, previous, next) and, from a
 * bound activity, as direct calls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.TelviLia.musik.rapper.BonezMC.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.TelviLia.musik.rapper.BonezMC.audio.action.PAUSE";
    static final String ACTION_STOP = "com.TelviLia.musik.rapper.BonezMC.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.TelviLia.musik.rapper.BonezMC.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.TelviLia.musik.rapper.BonezMC.audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = "com.TelviLia.musik.rapper.BonezMC.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.TelviLia.musik.rapper.BonezMC.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.TelviLia.musik.rapper.BonezMC.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.TelviLia.musik.rapper.BonezMC.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.TelviLia.musik.rapper.BonezMC.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "com.TelviLia.musik.rapper.BonezMC.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.TelviLia.musik.rapper.BonezMC.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.TelviLia.musik.rapper.BonezMC.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.TelviLia.musik.rapper.BonezMC.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.TelviLia.musik.rapper.BonezMC.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.TelviLia.musik.rapper.BonezMC.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.TelviLia.musik.rapper.BonezMC.extra.ERROR_MESSAGE";

    /**
     * The live instance, so the playlist manager's static notifications reach it. Null while no
     * service exists.
     */
    private static volatile AudioService instance;

    /**
     * Where the next prepared track starts, in milliseconds; used once, then back to 0.
     */
    public int resumePosition;

    /** One player, reset for each track; package-private so tests can reach the host's player. */
    MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoResume;
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;

    /**
     * A PLAY request waiting for the playlist manager to load its playlist.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver loadReceiver;

    /**
     * A transient loss of audio focus (a call, a navigation prompt) pauses and, unless the user
     * has since chosen otherwise through setAutoResume(false), resumes when focus comes back.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && (state == PlaybackState.Paused)) {
                    resume();
                }
                autoResume = false;
            } else if (state == PlaybackState.Playing) {
                pause();
                autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    };

    /**
     * Called on the manager's worker thread once it has read a saved playlist. A PLAY request
     * waiting for this playlist is then played on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called on the manager's worker thread when it has expanded a playlist; a playlist the
     * service holds under that id is marked expanded.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Playlist held = service.playlist;
                    if ((held != null) && held.isSameAs(playlist)) {
                        held.expanderState = Playlist.Builder.ExpanderState.EXPANDED;
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True while the track comes from the network rather than a bundled or cached file.
     */
    public boolean isStreaming() {
        return streaming && (state != PlaybackState.Stopped);
    }

    /**
     * True once the track is prepared, so its duration and position are known.
     */
    public boolean isTrackLoaded() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * A track still preparing starts at the requested position instead.
     */
    public void seekTo(int milliseconds) {
        if (isTrackLoaded()) {
            player.seekTo(milliseconds);
        } else if (state == PlaybackState.Preparing) {
            resumePosition = milliseconds;
        } else {
            return;
        }

        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current track's title (its URL when it has none), or the "no track" text when nothing
     * is loaded.
     */
    public String getNowPlayingText() {
        if ((currentItem == null) || (state == PlaybackState.Stopped)) {
            return getString(R.string.no_track);
        }
        if ((currentItem.title != null) && (currentItem.title.length() > 0)) {
            return currentItem.title;
        }
        return currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        setLoadReceiver(null);
        if (player != null) {
            player.release();
            player = null;
        }
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
                requestPlaylist(intent);
            } else {
                dropPlaylistRequest();
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                pause();
            }
        } else if (ACTION_STOP.equals(action)) {
            dropPlaylistRequest();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.ChangeReason.MANUAL)) {
                startTrack();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track when asked for it again; otherwise starts the track (the first one
     * when no index is given).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            resume();
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    /**
     * Asks the playlist manager to load the requested playlist; onPlaylistLoaded then plays the
     * track. The manager's "not loaded" and loading errors end the request with an error.
     */
    private void requestPlaylist(Intent intent) {
        pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);

        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        setLoadReceiver(prefix != null ? new LoadFailureReceiver(prefix) : null);

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                // Reported below, as when there is no load intent at all.
            }
        }
        playlistNotLoaded();
    }

    private void playlistLoaded(Playlist loaded) {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.playlistId)) {
            dropPlaylistRequest();
            playlist = loaded;
            resumePosition = 0;
            play(pendingTrackIndex);
        }
    }

    private void playlistNotLoaded() {
        dropPlaylistRequest();
        reportError(pendingTitle);
    }

    /**
     * A later play or stop request replaces one still waiting for its playlist.
     */
    private void dropPlaylistRequest() {
        pendingPlaylistId = null;
        setLoadReceiver(null);
    }

    private void setLoadReceiver(LoadFailureReceiver receiver) {
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        loadReceiver = receiver;
        if (receiver != null) {
            IntentFilter filter = new IntentFilter(receiver.prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(receiver.prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(receiver, filter);
        }
    }

    /**
     * Hears the playlist manager give up on a load: PLAYLIST_NOT_LOADED, or ERROR with a loading
     * status (its other errors concern saving and expanding).
     */
    private class LoadFailureReceiver extends BroadcastReceiver {
        final String prefix;

        LoadFailureReceiver(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.STATUS");
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())
                    || PlaylistStatus.ERROR_LOADING.name().equals(status)
                    || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                playlistNotLoaded();
            }
        }
    }

    /**
     * Prepares the playlist's current track from its bundled asset, its cached copy or its URL.
     */
    private void startTrack() {
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcaster.sendBroadcast(intent);

        try {
            streaming = false;
            if (currentItem.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                String path = getCachedPath(currentItem.url);
                if (path != null) {
                    player.setDataSource(path);
                } else {
                    streaming = true;
                    player.setDataSource(currentItem.url);
                }
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /**
     * The downloaded copy of a URL in the shared cache, or null when there is none on disk.
     */
    private static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache != null) && cache.isCached(url)) {
            String path = cache.getFilePath(url);
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        resumePosition = 0;
        resume();
    }

    /**
     * The playlist decides what follows, by its repeat and shuffle modes; at its end playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        resumePosition = 0;
        if ((playlist != null) && playlist.next(Playlist.ChangeReason.COMPLETION)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String title = getNowPlayingText();
        stop();
        reportError(title);
    }

    private void reportError(String title) {
        String message = getString(R.string.error_unable_to_start_audio_service);
        if ((title != null) && (title.length() > 0)) {
            message = message + ": " + title;
        }
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void resume() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        currentItem = null;
        streaming = false;
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
