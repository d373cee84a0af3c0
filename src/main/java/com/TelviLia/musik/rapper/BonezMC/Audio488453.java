/*
 * Activity that lists the tracks of one playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService keeps track of downloaded copies of those
 * tracks. The playlist is either built directly from parallel string-array resources or, when it
 * is expandable, loaded from or expanded into a JSON file by Audio488453_PlaylistManager. That
 * manager reports back through local broadcasts, and a static slot carries the Playlist object
 * both ways. onStart binds both services and registers four receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers in turn. Shuffle and repeat modes
 * are kept in a shared preferences file and pushed to both this activity's playlist and the
 * service's playlist. A background CacheSyncTask reconciles cache entries with external storage
 * and with the service's current track, and the seek bar, time labels and pause blinking follow
 * service broadcasts and a one-second poller.
 */
package com.TelviLia.musik.rapper.BonezMC;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.TelviLia.musik.rapper.BonezMC.AudioService.PlaybackState;
import com.TelviLia.musik.rapper.BonezMC.Playlist.ChangeReason;
import com.TelviLia.musik.rapper.BonezMC.Playlist.ExpansionMode;
import com.TelviLia.musik.rapper.BonezMC.Playlist.RepeatMode;
import com.TelviLia.musik.rapper.BonezMC.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio488453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean ready = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
     * as "StatusText" across recreation, and is compared with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Index of this class in the activity_000_classes string array, found in onCreate, or -1 if no
     * entry matches. Share actions use it to fetch this screen's title as fallback text.
     */
    int activityIndex = -1;
    /**
     * Background color from the toolbar swatch, also painted onto the music controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recently started cache sync task. onStop cancels only this one, and each new start
     * overwrites the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), created in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved across recreation and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them, onSaveInstanceState saves
     * each under its own key, and onCreate restores them so the dialog can be rebuilt after
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), cleared when the fetch
     * finishes or is cancelled, and saved as the "GettingTrackInfo" parcelable so a recreated
     * activity resumes the request.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem. The progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    InfoTask pendingTask;
    /**
     * URL of the last live stream whose fetch yielded no metadata. isNewHtml compares against it
     * so that stream is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * When true, the next refreshPlaylistView or service connection plays track 0 if the service
     * is idle. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu. It is null until the menu is created, or when the
     * playlist cannot be refreshed, in which case the animation is only recorded in
     * refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts it then, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be visible. Both of the dialog's dismiss paths clear
     * it, and onCreate uses it to choose the playlist's load age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. It may be replaced by the manager's loaded playlist or by the
     * service's own playlist object when the two match.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound type awaiting a permission answer: 1 ringtone, 2 notification, 3 alarm, matching both
     * the context-menu groups and the permission request codes. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track awaiting that permission answer, or -1.
     */
    private int pendingPermissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. It starts at this default until applyToolbarTheme resolves a color
     * from the theme or the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Dimmer tint for inactive shuffle and repeat indicators, derived from accentColor by
     * ThemeUtils.getInactiveColor.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and unbind or disconnect. playTrack binds again only when
     * this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService is issued, so onStart does not bind a second time before the
     * connection callback arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Feature switches that decide which entries the track context menu offers and which context
     * actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is pinned to the toolbar with an icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareInMenu = true;
    private CacheHandle cacheHandle;
    /**
     * Blink phase of the current-time label, flipped on each blinker run.
     */
    private boolean timeVisible = false;
    /**
     * Main-thread handler used to run dialog and track-info updates posted from background
     * callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at creation, -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed by the first refreshPlaylistView or service connection that has both a playlist and
     * a service.
     */
    private int pendingTrackIndex = -1;

    /**
     * Builds share text for a track: the title, then artist, album and year that are non-empty in
     * parentheses, then the URL for remote tracks, all passed to the listening_to format. Title
     * "Song", artist "A", no album and year "2000" gives "Song (A, 2000)". An item without a title
     * uses its URL alone, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        boolean showArtist;
        boolean showAlbum;
        boolean showYear;
        String artist;
        String albumName;
        String year;

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                artist = audioItem.artist;
                albumName = audioItem.album;
                year = audioItem.year;
                showArtist = (artist != null) && (artist.length() > 0);
                showAlbum = (albumName != null) && (albumName.length() > 0);
                showYear = (year != null) && (year.length() > 0);
                nowPlayingText = audioItem.title;
                // The parentheses are added only if at least one of artist, album or year is
                // non-empty. The commas are placed so no leading or doubled separator appears:
                // album alone gives "(Album)", album and year give "(Album, 2000)".
                if (showArtist || showAlbum || showYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (showArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (showAlbum) {
                            nowPlayingText = nowPlayingText + ", " + albumName;
                        }
                        if (showYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        if (showAlbum) {
                            nowPlayingText = nowPlayingText + albumName;
                            if (showYear) {
                                nowPlayingText = nowPlayingText + ", " + year;
                            }
                        } else {
                            if (showYear) {
                                nowPlayingText = nowPlayingText + year;
                            }
                        }
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // Remote tracks get their URL appended after a space, so the shared text points
                // listeners at the stream or file.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.url;
                }
            } else {
                // Without a title the URL stands in. If both are empty the format receives an
                // empty string.
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Applies a repeat mode everywhere it is stored: the service, the local playlist, the toolbar
     * indicator and the "REPEAT_MODE" preference that getRepeatMode reads. A toast is shown only
     * for a non-empty message, so menu selections pass null and stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call straight after this already
                // sees the new value.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks icon and tint for the repeat indicator. OFF and any other value show the plain repeat
     * icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the accent color, and
     * ALL_TRACKS shows the plain icon in the accent color. A missing view is ignored.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable drawable;

            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeUtils.resolveColor(Audio488453.this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the
     * indicator and stores "PLAYLIST_MODE". The local playlist is shuffled first so its new order
     * can be copied to the service's playlist, keeping both lists in the same order when they are
     * the same size.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        Playlist rendererPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            rendererPlaylist = audioService.getPlaylist();
        }

        if (rendererPlaylist != null) {
            rendererPlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                boolean clonedShuffle = false;

                // Reuse this playlist's shuffle order when it fits the service's playlist.
                if ((playlist != null) && (playlist.shuffleOrder != null)
                    && ((rendererPlaylist.items == null) || (rendererPlaylist.items.size() == 0) || (playlist.shuffleOrder.size() == rendererPlaylist.items.size()))) {
                    // The order is copied as a new list, so later reshuffles of one playlist do
                    // not reorder the other. Example: a 10-entry local order is copied when the
                    // service's playlist has 10 items or none; with 12 items the service shuffles
                    // on its own.
                    rendererPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    clonedShuffle = true;
                }

                if (! clonedShuffle) {
                    rendererPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL and unknown modes restore the shuffle icon in the
     * inactive tint, while SHUFFLE keeps whatever drawable is set and only switches to the accent
     * tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Drawable drawable;

            switch (mode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets up the screen in order: inflate the controls stub, wire the buttons, attach the list
     * layout, find this activity's index, restore saved state, read the auto-play extra, and then
     * either wait for a busy playlist manager, ask it to load the saved playlist, or build the
     * playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String[] activityClassNames;
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio488453_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id,
        // which onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInstance = stub.inflate();
            if (stubInstance == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are kept in fields because updatePlayPauseButtons toggles their
        // visibility often. The other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change,
        // which the frequent notifyDataSetChanged calls rely on.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against each array entry prefixed with the package name.
        // Example: with package "p" and an entry "Audio488453", a class named "p.Audio488453" gets
        // that entry's index; if none matches the index stays -1.
        if (activityIndex == -1) {
            activityClassNames = getResources().getStringArray(R.array.activity_000_classes);

            String myClassName = this.getClass().getName();
            String myPackageName = this.getPackageName();
            activityIndex = -1;
            for (int nIndex = 0; nIndex < activityClassNames.length; ++nIndex) {
                if (myClassName.equals(myPackageName + "." + activityClassNames[nIndex])) {
                    activityIndex = nIndex;
                    break;
                }
            }
         }

        // Restores the track-info dialog state and playlist flags. The keys must stay identical to
        // those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A saved pending item means a track-info fetch was interrupted, so the playlist
                // load below uses age 0 instead of one day.
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =  savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh animation is restored as a request, because the menu item does not exist
            // yet. onCreateOptionsMenu starts it.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist. Only a fresh start computes expandability here,
        // since a restored state already carries it.
        if (Audio488453_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Audio488453_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            // The manager is idle: expandable playlists are loaded from the saved JSON file, and
            // others are built straight from resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Maximum age of the saved playlist: one day, or 0 while track info is being restored.
                loadPlaylist((!showingTrackInfo) && (!gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {

                // The four resource arrays are parallel, one entry per track. The name, owner
                // class and modes match those in launchPlaylistExpand, so playlists from either
                // path compare as the same.
                Playlist.Builder builder;

                builder = new Playlist.Builder(this);
                builder.name = "Audio488453/playlist_921499_408968_488453";

                builder.expanderState = Playlist.Builder.ExpanderState.NOT_EXPANDABLE;

                Resources res = getResources();
                String[] trackFiles = res.getStringArray(R.array.Audio488453_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio488453_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio488453_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio488453_track_types);

                builder.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);

                builder.expansionMode = ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                // The playlist exists at once on this path, so the adapter is attached now instead
                // of after a broadcast.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation= display.getRotation();
        }

        // -1 asks applyToolbarTheme to resolve the accent color from the toolbar theme.
        // onToolbarSwatchReady calls it again with a real color later.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is not older than
     * the given age. The result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter starts an expansion.
     */
    private void loadPlaylist(long expirationInMilliseconds) {
        Intent intent;

        intent = new Intent("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.action.LOAD", null, this, Audio488453_PlaylistManager.class);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.FILENAME", "Audio488453_playlist.json");

        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMilliseconds);

        startService(intent);
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. A builder-made playlist
     * with this screen's name and modes is placed in the manager's static slot before the service
     * starts, and the service gets the array resource ids plus the file to save to afterwards. The
     * result arrives as PLAYLIST_EXPANDED, which stops the refresh animation this starts.
     */
    private void launchPlaylistExpand() {
        Intent intent;
        Playlist.Builder builder;

        // The application context is used for the intent, so the service target does not depend on
        // this activity instance.
        intent = new Intent("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio488453_PlaylistManager.class);

        builder = new Playlist.Builder(this);
        builder.name = "Audio488453/playlist_921499_408968_488453";
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio488453_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488453_track_files);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488453_track_titles);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488453_track_descriptions);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488453_track_types);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.FILENAME", "Audio488453_playlist.json");
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, resyncs cache states, scrolls back to the saved list
     * position and, when a service is bound, handles pending auto-play. Example: with
     * pendingTrackIndex 3 and a stopped service, track 3 plays; with a paused service on this same
     * playlist nothing plays, but the index is still cleared.
     */
    private void refreshPlaylistView() {
        LinearLayoutManager layoutManager;

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener. Later calls only swap the playlist so scroll state is kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The playlist may arrive after the cache service has loaded its file, so its entries are
        // checked here too.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();

        // listIndex comes from this activity's own preferences, written by savePlaybackState, and
        // defaults to the top.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            layoutManager = this.layoutManager;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (pendingTrackIndex >= 0) {
                AudioService audioService = this.audioService;
                boolean rendererPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play does not interrupt the service when it is playing or paused on this
                // same playlist; a paused service on another playlist is taken over.
                if ((audioService.isStopped())
                    || (audioService.isPaused() && (! rendererPlaylistMatches))) {
                    playTrack(pendingTrackIndex);
                }

                pendingTrackIndex = -1;
            } else if (! autoPlayPending) {
                // Without a pending index or auto-play request there is nothing more to do, and
                // autoPlayPending is left unchanged.
                return;
            } else {
                AudioService audioService = this.audioService;
                boolean rendererPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped())
                    || (audioService.isPaused() && (! rendererPlaylistMatches))) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Cancels any track-info fetch so its callback cannot post dialogs for a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the first fully visible list row, the playlist's player state and its current track
     * in this activity's own preferences. It runs only when the layout manager exists; onPause and
     * the refresh menu action call it.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            // NO_POSITION (no fully visible item, for example an empty list) is stored as 0, so the
            // restore scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Reads the repeat mode from shared preferences, defaulting to OFF. An unknown stored name
     * makes valueOf throw IllegalArgumentException. The fallbacks to the playlist, then the
     * service, then OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }


    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and
     * "PLAYLIST_MODE" as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Returns the preferences file that holds REPEAT_MODE and PLAYLIST_MODE for the getters and
     * setters above.
     */
    private SharedPreferences getPrefs() {
        // The file name is not specific to this activity, so anything using the same name shares
        // these settings.
        return this.getSharedPreferences("com.TelviLia.musik.rapper.BonezMC.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Binds the audio and cache services, registers the four local receivers and refreshes the
     * controls. Each registration is guarded by a null field, and onStop nulls the fields, so
     * receivers are registered once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound) {
            if (! serviceBindRequested) {
                // The flag is set before binding, so a second onStart before the connection
                // callback does not bind again.
                serviceBindRequested = true;

                Intent serviceIntent = new Intent("com.TelviLia.musik.rapper.BonezMC.audio.action.START", null, this, AudioService.class);
                // Player type 0 is passed along with the start action.
                serviceIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (! cacheBound) {
            // The cache service binding completes in cacheConnection, which selects the cache
            // files and starts a sync pass.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TelviLia.musik.rapper.BonezMC.broadcast.STATE_CHANGED");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.broadcast.POSITION_CHANGED");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.broadcast.TRACK_CHANGED");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service loads its file in the background, so the sync pass runs again once it
        // has loaded.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TelviLia.musik.rapper.BonezMC.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Controls are refreshed now, before the service connects, so a stale screen shows the "no
        // track" state until onServiceConnected refreshes it again.
        refreshControls();

    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * writing it, cancels the sync task, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipping the save while the manager is saving or expanding avoids replacing the
            // playlist in its static slot during its own write.
            if (! Audio488453_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached title and seek bar views are dropped so the next setTrackTitle and
        // refreshControls look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves the playlist through the manager. The Playlist object goes through the manager's
     * static slot, and only the file name travels in the intent, so setCurrentPlaylist must run
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.action.SAVE", null, this, Audio488453_PlaylistManager.class);
        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.FILENAME", "Audio488453_playlist.json");

        Audio488453_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Persists the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * On return to this screen, an expandable playlist is reread according to the manager's last
     * status: EXPANDED triggers a new expansion, SAVED a load with a one-day age, and any other
     * status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio488453_PlaylistManager.readStatus(Audio488453.this);

            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // The same one-day maximum age used in onCreate.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves what onCreate restores. The dialog's scroll offset is read from the live view only
     * while the info dialog is showing; otherwise no offset is stored and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * A background of -1 leaves the stored toolbar color unchanged. Otherwise the controls bar
     * takes the swatch color, and the foreground color becomes the accent used for all controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        LinearLayout layout;

        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    /**
     * Resolves the active accent color (from the given color, or from the toolbar theme when color
     * is -1) and a dimmer inactive variant, stores both, then tints the transport buttons and time
     * labels active and the shuffle and repeat indicators inactive. Later indicator updates may
     * re-tint those two by mode.
     */
    private void applyToolbarTheme(int color) {
        int accentColor;
        int toolbarAccentColor;
        ImageView imageView;
        TextView textView;

        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            } else {
                accentColor = this.accentColor;
            }
        } else {
            accentColor = color;
            this.accentColor = accentColor;
        }

        toolbarAccentColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }
        this.toolbarAccentColor = toolbarAccentColor;

        imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is reachable when the shared checker accepts this activity under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {

        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    // Callbacks for playlist items

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the context menu for a long-pressed row. Each item's id is the row position and
        // its group says the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share; onContextItemSelected dispatches on these. Invalid positions get no
        // items.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // The ringtone entry is offered only on devices with a phone radio, matching
                    // the check in setAsSound.
                    if (isPhoneAvailable()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and starts it
     * at the playlist's current index; previous and next go through the service only when it is
     * playing this playlist, and otherwise just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View sourceView) {
        AudioService audioService;
        Intent serviceIntent;

        if (sourceView == null) {
            return;
        }

        int id = sourceView.getId();
        if (id == R.id.play) {
            audioService = this.audioService;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // resumePosition 0 makes the service start the track from the beginning.
                audioService.resumePosition = 0;

                serviceIntent = new Intent(audioService.getPlayAction(), null, Audio488453.this, audioService.getClass());
                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TRACK_INDEX", playlistIndex);
                serviceIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYER_TYPE", 0);
                this.startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            audioService = this.audioService;
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, Audio488453.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            audioService = this.audioService;
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, Audio488453.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                audioService = this.audioService;
                serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio488453.this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio488453.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                audioService = this.audioService;
                serviceIntent = new Intent(audioService.getNextAction(), null, Audio488453.this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(ChangeReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio488453.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a confirming toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // showing a toast for each step.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info, and id 3 is the indeterminate
     * progress shown while that info is fetched. onPrepareDialog fills or drives each before it
     * appears.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the fetch and removes the dialog,
                        // so the next showDialog(3) builds it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2, copies the stored track-info strings into the dialog, hiding each optional section
     * (heading, rule and text) when its string is empty. For id 3, starts the fetch for
     * pendingItem, or shows the info dialog directly when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string instead of
                        // hiding the row.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream and description sections follow the same
                    // pattern: shown with text when non-empty, all three views hidden otherwise.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted because the new text has not been laid out yet,
                            // and scrollTo before layout would clamp to the old height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once the view has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses a fetch by track type: live streams fetch stream metadata unless their URL
            // last produced none, non-asset tracks use UrlInfoTask, and bundled assets use
            // AssetInfoTask on an opened file descriptor. Every path ends in showTrackInfo.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        InfoTask.InfoHandler callback = new InfoTask.InfoHandler() {
                            // The callback keeps its own copy of the item, so clearing or
                            // replacing pendingItem later does not change which track the result
                            // is shown for.
                            final AudioItem pendingItem = item;

                            @Override
                            public void run(StreamMetadata result) {
                                showTrackInfo(pendingItem, result);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        pendingTask = fetchTask;
                        fetchTask.execute(item.url);
                    } else {
                        // A stream known to give no metadata goes straight to the dialog with
                        // empty metadata, skipping the network request.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    InfoTask.InfoHandler callback = new InfoTask.InfoHandler() {
                        final AudioItem pendingItem = item;

                        @Override
                        public void run(StreamMetadata result) {
                            showTrackInfo(pendingItem, result);
                        }
                    };
                    if (!item.isAsset()) {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        pendingTask = urlTask;
                        urlTask.execute(item.url);
                    } else {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String path = item.url;
                            String folder = playlist.folder;

                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // URL "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the
                            // URL as is.
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog is still shown with
                            // empty metadata, so the title and description remain visible.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    final AudioItem pendingItem = item;

                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // No pending item, for example after recreation once a fetch has ended: the
                // progress dialog is replaced by the info dialog built from the saved fields. The
                // switch is posted, since it cannot happen inside this dialog's own prepare call.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        int position;

        // The item id carries the playlist position set when the menu was built, and -1 goes to
        // the superclass.
        position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            } else if (groupId == 1) {
                if (ringtoneEnabled) {
                    // Sound assignment needs the WRITE_SETTINGS grant first. Without it the user
                    // is sent to system settings, and onActivityResult resumes with the stored
                    // type and track.
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
            } else if (groupId == 2) {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
            } else if (groupId == 3) {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
            } else if (groupId == 11) {
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Download-then-play applies only to downloadable, non-live tracks. A PLAY
                    // intent for this position is wrapped in a PendingIntent that is fired once
                    // the download completes.
                    if ((audioItem != null) && (audioItem.isDownloadable() && (!audioItem.trackType.isLiveStream()))) {
                        // Separate request codes from NotificationIds keep this PendingIntent and
                        // the nested load PendingIntent distinct, since PendingIntents with equal
                        // request codes and intents match each other.
                        int requestCode = NotificationIds.nextId();
                        PendingIntent onDownloadedPendingIntent;
                        Intent playIntent;
                        Intent downloadIntent;
                        Playlist targetPlaylist = playlist;
                        String title = audioItem.title;

                        playIntent = new Intent("com.TelviLia.musik.rapper.BonezMC.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_ID", targetPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_MANAGER_PREFIX", Audio488453_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TITLE", title);
                        }

                        // A pending load intent is passed along so the playlist can be reloaded
                        // from its saved file when the play intent fires.
                        Intent loadIntent = Audio488453_PlaylistManager.createLoadIntent(this, "Audio488453_playlist.json");
                        playIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        onDownloadedPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (onDownloadedPendingIntent != null) {
                            // The bound cache service is called directly when available. Otherwise
                            // an equivalent DOWNLOAD intent with autoplay and the pending intent
                            // is sent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, onDownloadedPendingIntent);
                            } else {
                                downloadIntent = new Intent("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY_INTENT", onDownloadedPendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (groupId == 4) {
                if (shareEnabled) {
                    AudioItem audioItem;
                    Intent shareIntent = null;
                    String bodyText = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Shares the selected track's description built by
                            // buildNowPlayingText, falling back to the screen title when that text
                            // is empty.
                            bodyText = buildNowPlayingText(audioItem);
                            if (bodyText.length() == 0) {
                                bodyText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } else if (groupId == 14) {
                // Groups 14 and 15 both simply play the selected position.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == 15) {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == 16) {
                // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause acts only if the service plays this same playlist and the row is
                        // its current track; auto-resume is turned off so the pause holds.
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            serviceIntent = new Intent(audioService.getPauseAction(), null, Audio488453.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
            } else if (groupId == 17) {
                // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        // Stop applies the same check as pause: only the service's current track
                        // of this playlist can be stopped from a row.
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            serviceIntent = new Intent(audioService.getStopAction(), null, Audio488453.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
            } else if (groupId == 18) {
                // Rewind to the start of the track
                if (audioService != null) {
                    if (playlist != null) {
                        boolean progressReset = false;

                        // Rewind seeks the playing track to 0 and clears its saved progress. For
                        // any other row only the cached progress is cleared, which still needs the
                        // cache service; the list is redrawn if either happened.
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getTrackUri(position), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getTrackUri(position), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } else if (groupId == 12) {
                // Download for offline use
                AudioItem audioItem = null;
                Intent downloadIntent;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Queues a download for offline use, either on the bound cache service or
                    // through a DOWNLOAD intent without autoplay.
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.trackType.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.url);
                        } else {
                            downloadIntent = new Intent("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
            } else if (groupId == 19) {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = null;
                    Intent deleteIntent;

                    // Deletes the downloaded copy of the track through the bound cache service, or
                    // through a DELETE intent when unbound.
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);
                        } else {
                            deleteIntent = new Intent("com.TelviLia.musik.rapper.BonezMC.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", audioItem.url);

                            startService(deleteIntent);
                        }
                    }
                }
            } else if (groupId == 13) {
                // Cancel a queued or running download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String fromUri = audioItem.url;

                        // Cancelling is sent to FileDownloader only while the cache reports the
                        // URL as QUEUED or DOWNLOADING, with a timestamp and the cache file name
                        // so the request is tied to the active cache.
                        if ((service.cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
                            CacheItem.CacheState state = service.cache.getState(fromUri);
                            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.TelviLia.musik.rapper.BonezMC.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
            } else {
                // Group ids not handled here go to the superclass; every handled group returns
                // true even if its action did nothing.
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Action bar callbacks
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items matching the stored shuffle and repeat modes, so the menu
        // reflects changes made with the toolbar buttons.
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resourceId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode leave the repeat_mode_off item checked.
                int resourceId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareMenuItem;
        MenuInflater inflater = getMenuInflater();
        // After inflating, the share item is either pinned with an icon or removed, and the
        // refresh item is kept only for refreshable playlists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshMenuItem lets startRefreshAnimation expand its action view; when a
        // refresh was requested before the menu existed, it is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles options items. The shuffle entries leave bHandled false and so also reach the
     * superclass, and repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        Intent serviceIntent;
        int menuItemId = item.getItemId();
        // Scrolls to the playlist's current track, or shows a toast when there is none (index -1).
        if (menuItemId == R.id.goto_current_track) {
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(Audio488453.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            bHandled = true;
        } else if (menuItemId == R.id.refresh) {
            // Saves the list position first, since the expansion replaces the adapter's playlist.
            savePlaybackState();
            launchPlaylistExpand();

            getEventName();
            getActivityTitleForAnalytics();
            bHandled = true;
        } else if (menuItemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (menuItemId == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                bHandled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                bHandled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                bHandled = true;
            }
        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, Audio488453.this, audioService.getClass());
                startService(serviceIntent);
            }
            bHandled = true;
        } else if (menuItemId == R.id.share) {
            String bodyText = "";
            AudioItem audioItem;
            Intent shareIntent;
            // With a track loaded in the service, the service's now-playing text is shared, unless
            // it equals no_track, followed by the URL for remote items. Without a loaded track,
            // the local playlist's current item is described by buildNowPlayingText.
            if ((audioService != null) && (audioService.isTrackLoaded())) {
                String trackName = audioService.getNowPlayingText();
                if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                    bodyText = getString(R.string.listening_to, trackName);
                }

                audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.isRemote())) {
                    if (bodyText.length() > 0) {
                        bodyText = bodyText + " ";
                    }
                    bodyText = bodyText + audioItem.url;
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        audioItem = playlist.getCurrentItem();

                        bodyText = buildNowPlayingText(audioItem);
                    }
                }
            }

            // Empty text falls back to the screen title: for example, "listening to" formatted
            // with this activity's title from ActivityTitles.
            if (bodyText.length() == 0) {
                bodyText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

            startActivity(shareIntent);
            bHandled = true;
        }

        if (!bHandled) {
            if (super.onOptionsItemSelected(item)) {
                bHandled = true;
            }
        }

        return bHandled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488453_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettings. With the grant, the stored type and track continue into
     * saveWithPermission; without it the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        saveWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Sends a track to SetRingtoneService as the given sound type, after checking in order that
     * external storage is mounted, a playlist exists, the index is valid, the track is not a live
     * stream, and, for ringtones only, that the device has a phone radio. Each failed check shows
     * its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    Intent intent;

                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(Audio488453.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneAvailable() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            intent = new Intent(Audio488453.this, SetRingtoneService.class);
                            intent.putExtra("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            // The playlist folder travels with the item so the service can locate
                            // bundled asset files.
                            intent.putExtra("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        } else {
                            Toast.makeText(Audio488453.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio488453.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio488453.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio488453.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the track in the local playlist, then starts playback of that index in the service
     * if both the item and the service exist. The item is looked up through the adapter's
     * playlist, so the adapter must already show this playlist.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                audioService.setAutoResume(false);

                Intent serviceIntent;
                serviceIntent = new Intent(audioService.getPlayAction(), null, Audio488453.this, audioService.getClass());
                serviceIntent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TRACK_INDEX", trackIndex);
                this.startService(serviceIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // When unbound, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls; when bound, they are refreshed now.
                if (! serviceBound) {
                    serviceBindRequested = true;
                    this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as the local one by
     * isSameAs, not necessarily the same object. Most UI updates are gated on this.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    // Hands a newly loaded playlist to the service, keeping the playing track selected.
    private void syncRendererPlaylist(Playlist newPlaylist) {
        // The local playlist counts as unchanged when it is the service's own object, or when all
        // ten compared fields match. If it changed, and the service's playlist is the same
        // playlist as newPlaylist, the new one gets the service's current index, or, when that
        // index no longer holds the playing item, the index of the playing item found by equality
        // and then by case-insensitive URL. Example: playing "x/A.mp3" matches new item 4
        // "x/a.mp3", so index 4 is selected.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist rendererPlaylist = audioService.getPlaylist();
            if (rendererPlaylist != null) {
                Playlist.prepareComparison();
                Playlist current = playlist;
                boolean unchanged = true;

                if (current != rendererPlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(rendererPlaylist.name, current.name) || !ObjectUtils.equal(rendererPlaylist.playlistId, current.playlistId)
                                || !ObjectUtils.equal(rendererPlaylist.ownerClassName, current.ownerClassName) || !ObjectUtils.equal(rendererPlaylist.folder, current.folder)
                                || !ObjectUtils.equal(rendererPlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(rendererPlaylist.expansionMode, current.expansionMode)
                                || !ObjectUtils.equal(rendererPlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(rendererPlaylist.expanderState, current.expanderState)
                                || !ObjectUtils.equal(rendererPlaylist.items, current.items) || !ObjectUtils.equal(rendererPlaylist.shuffleOrder, current.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }

                if (!unchanged) {
                    if (!rendererPlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different playlist is left alone, and the new
                        // playlist is not handed to it.
                        return;
                    }

                    int trackIndex = rendererPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.isSameTrack(rendererPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (currentItem.equals(newPlaylist.items.get(index))) {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }

                            if (trackIndex == -1) {
                                String url = currentItem.url;
                                if ((newPlaylist.items != null) && (url != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
                                            trackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Index -1, when the playing item is not in the new list, leaves the new
                    // playlist's own current index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playback state before replacing the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded playlist replaces the local one, gets
     * the stored shuffle and repeat modes, is synced to the service and redrawn; a missing saved
     * playlist triggers an expansion; errors stop the refresh animation only for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            if ("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
                boolean rendererPlaylistMatches;
                Playlist newPlaylist = null;
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;

                // Whether the service still follows this screen's playlist is decided before the
                // playlist is replaced, because afterwards the comparison would be made against
                // the new list.
                rendererPlaylistMatches = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio488453_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever modes the saved file carried, so the
                    // toolbar choices win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncRendererPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again so the file holds the modes just applied.
                    savePlaylist();

                    if (rendererPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            // Blinking resumes after a load when the service is paused on this
                            // playlist, matching the paused state.
                            if (audioService.getState() == PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
                launchPlaylistExpand();
            } else if ("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {
                boolean rendererPlaylistMatches;
                Playlist newPlaylist = null;
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;

                rendererPlaylistMatches = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio488453_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncRendererPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save follows an expansion, since launchPlaylistExpand asked the manager
                    // to save after expanding.
                    if (rendererPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.TelviLia.musik.rapper.BonezMC.Audio488453.PlaylistManager.broadcast.ERROR".equals(intentName)) {
                String exceptionName;
                PlaylistStatus playlistStatus;

                // The STATUS extra names a PlaylistStatus constant; a name that is not a constant
                // makes valueOf throw. Only ERROR_EXPANDING has an effect.
                exceptionName = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.PlaylistManager.extra.STATUS");
                if (exceptionName != null) {
                    playlistStatus = PlaylistStatus.valueOf(exceptionName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();

            if ("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
            } else if ("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.ERROR".equals(intentName)) {
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service plays this
     * playlist; broadcasts about another playlist are dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            PlaybackState playbackState = null;

            if (! isServicePlayingPlaylist()) {
                return;
            }

            if ("com.TelviLia.musik.rapper.BonezMC.broadcast.STATE_CHANGED".equals(intentName)) {
                String stateText = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name; null or unknown names make valueOf
                // throw.
                playbackState = PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // clears the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button and
                    // resets progress before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Every state change redraws the list, so each row's state marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.TelviLia.musik.rapper.BonezMC.broadcast.POSITION_CHANGED".equals(intentName)) {
                int position;

                // Positions are applied only after refreshControls has found the seek bar; the
                // extra is in the same units as the seek bar's max, the duration.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.TelviLia.musik.rapper.BonezMC.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.TelviLia.musik.rapper.BonezMC.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
                String text = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.NOW_PLAYING_TEXT");
                if (text != null) {
                    // An empty or missing text shows no_track. While the service is stopped and
                    // the title already shows a real text, the title is blanked instead.
                    if (text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.TelviLia.musik.rapper.BonezMC.broadcast.TRACK_CHANGED".equals(intentName)) {

            } else if ("com.TelviLia.musik.rapper.BonezMC.broadcast.ERROR".equals(intentName)) {
                // Service errors replace the track title with the error message.
                String text = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Records the text in statusText first, so it is saved and compared even when the title view
     * cannot be found.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Posts the blinker's task once after its delay. The running flag prevents a second post while
     * one is active, and stopBlinking clears it.
     */
    private void startBlinking() {
        if (blinker != null) {
            Blinker blinker = this.blinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delay);
                blinker.running = true;
            }
        }
    }

    /**
     * Stops the blink only once the time view has been found, and leaves the time visible so it is
     * not stuck hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            Blinker blinker = this.blinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0) && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Background pass that reconciles each tracked cache entry with external storage and with the
     * service's player state, then redraws the list if anything changed. It runs after the
     * playlist view refresh, after the cache service connects, and after each cache LOADED
     * broadcast. The loops stop early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] value) {
            boolean dataChanged = false;

            if ((playlist != null) && (cacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                boolean storageReady;
                boolean cacheOnWiFi;

                // A read-only mount still counts as ready, since existing cached files can be
                // played.
                storageReady = (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

                // Queued downloads are resumed only on Wi-Fi.
                cacheOnWiFi = NetworkChecker.isWifiConnected();

                if (audioService != null) {
                    boolean rendererPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;

                    // When the service plays another playlist, its current item is replaced by an
                    // empty item so it cannot match any track here.
                    if (rendererPlaylistMatches) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;

                        // Compare with the service's current item, ignoring URL parameters.
                        boolean isCurrentTrack;
                        if ((currentItem != null) && (audioItem.url != null) && (currentItem.url != null)) {
                            // The comparison ignores case and runs on both URLs after
                            // AudioItem.stripParameters, so a track matches the service's item
                            // when only their URL parameters differ.
                            isCurrentTrack = AudioItem.stripParameters(audioItem.url).equalsIgnoreCase(AudioItem.stripParameters(currentItem.url));
                        } else {
                            isCurrentTrack = false;
                        }

                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            // Synchronize cache with external storage.
                            if (cacheItem.cached) {
                                // An entry marked cached whose file is gone or whose storage is
                                // unavailable loses its cached flag.
                                if (! (storageReady && isCachedFileAvailable(cacheItem.filename))) {
                                    cacheService.setItemFlag(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && isCachedFileAvailable(cacheItem.filename)) {
                                    cacheService.setItemFlag(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED downloadable, non-live tracks are queued again on Wi-Fi.
                            if (cacheOnWiFi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && (! audioItem.trackType.isLiveStream())) {
                                    cacheService.enqueueDownload(audioItem.url);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                || (cacheState == CacheItem.CacheState.STREAMING))
                                && ((! rendererPlaylistMatches) || (! isCurrentTrack))) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // Synchronize the current track with the player state.
                        if (rendererPlaylistMatches && isCurrentTrack) {
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the service's state. In any other state it is skipped without
                            // marking a change.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            dataChanged = true;
                        }
                    }
                } else {
                    // Without a service only the storage reconciliation runs; play markers are
                    // left untouched.
                    int trackCount = playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.url;

                        if (cacheService.isTracked(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);

                            if (cacheItem.cached) {
                                if (storageReady && isCachedFileAvailable(cacheItem.filename)) {
                                    continue;
                                }
                                cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && isCachedFileAvailable(cacheItem.filename)) {
                                    cacheService.setItemFlag(uri, true);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean dataChanged;

            dataChanged = (Boolean)value;

            // The list is redrawn on the main thread only if the task was not cancelled and some
            // entry changed.
            if ((!isCancelled()) && dataChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

    }

    /**
     * Each LOADED broadcast starts a new sync pass; the field then refers to the newest pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Rebuilds the controls from the service. When it plays this playlist, the seek bar is enabled
     * with the duration as max, the title and both times are filled, polling starts if playing,
     * and a drag listener is installed; otherwise everything returns to the no-track layout. The
     * seek bar is looked up again on each call.
     */
    private void refreshControls() {
        int currentTime;
        int totalTime;
        String timeString;

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isServicePlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text is used only when no real title is shown yet, so a title
                    // set by a broadcast is kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    currentTime = audioService.getCurrentPosition();
                    // -1 means the position is unknown, shown as 0 and "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);

                        timeString = TimeFormat.format(currentTime);
                    } else {
                        seekBar.setProgress(0);

                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeString = TimeFormat.format(totalTime);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        // The poller runs after one second and then reschedules itself while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player, so the poller's own setProgress calls
                        // cannot cause a seek.
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String text = TimeFormat.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Restore to "no track" layout.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The list is redrawn so no row keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the current-time view once and caches it; a missing view is skipped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing and the service plays this playlist; otherwise the
     * play button shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are skipped; otherwise the one Toast gets the new text and is shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);

                toast.show();
            }
        }
    }

    /**
     * The same handler serves OK and Cancel and tells them apart by the button id it receives; a
     * back-press cancel goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog dialogInstance;
        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, yesNoHandler);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, yesNoHandler);
        alertDialogBuilder.setOnCancelListener(cancelHandler);

        dialogInstance = alertDialogBuilder.create();
        dialogInstance.show();
    }

    // Writing the sound file needs WRITE_EXTERNAL_STORAGE; ask for it before setting the sound.
    private void saveWithPermission(int type, int track) {
        // Stores the type and track, then checks WRITE_EXTERNAL_STORAGE. If missing, the user
        // either sees an explanation first or is asked directly, with the type (1, 2 or 3) as the
        // request code answered in onRequestPermissionsResult. If granted, the type is mapped to
        // its RingtoneManager constant and the pending pair is cleared.
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining the request.
                DialogInterface.OnClickListener permissionHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio488453.this,
                                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }

                        return;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, permissionHandler, cancelListener);
            } else {
                // No explanation for user. Request the permission.
                ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from saveWithPermission; on a grant the stored
     * track is set as that sound. The pending pair is cleared afterwards for every code, including
     * those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Records the type and track, then asks for confirmation before opening the system screen that
     * grants this package WRITE_SETTINGS; its result arrives in onActivityResult with code 50.
     * Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        DialogInterface.OnClickListener permissionHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TelviLia.musik.rapper.BonezMC"));
                        startActivityForResult(intent, 50);

                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }

                return;
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, permissionHandler, cancelListener);
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * With the menu item available, its action view is expanded and nothing stays pending; without
     * it, refreshAnimating records the request for onCreateOptionsMenu. Example: called from
     * onCreate, before the menu exists, it sets refreshAnimating to true.
     */
    private void startRefreshAnimation() {
        boolean result = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            result = false;
        }

        refreshAnimating = result;
    }

    /**
     * Collapses the action view if the item exists and clears any pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * A null URL is never new, so such a live stream gets empty metadata without a fetch.
     */
    private boolean isNewHtml(String newHtml)
    {
        return (newHtml != null) && (! newHtml.equals(lastBadHtml));
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type except NONE
     * counts.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Blink step: shows or hides the current-time label according to timeVisible and then flips
     * the flag, so successive runs alternate.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = ! timeVisible;
            }

        }
    });

    /**
     * Called from fetch callbacks, possibly off the main thread. It clears the pending fetch at
     * once, then posts the dialog update to the main handler, which fills the track-info fields
     * and replaces the progress dialog with the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Run on UI thread to refresh UI.

        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String statusText;
                    String currentListeners;
                    String peakListeners;
                    String maxListeners;
                    String bitrate;

                    // The progress dialog is removed, not dismissed, so the next request rebuilds
                    // it and runs onPrepareDialog again.
                    removeDialog(3);

                    // With metadata, the title gets the stream's current song after a blank line,
                    // and, for a live stream, the listener and bitrate lines go into
                    // trackInfoShoutcast. A non-zero status means online.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line and the listener and bitrate lines each end in a line
                        // separator, so they stack in the stream section.
                        statusText = getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        statusText = statusText + lineSeparator;
                        currentListeners = getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        currentListeners = currentListeners + lineSeparator;
                        peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        peakListeners = peakListeners + lineSeparator;
                        maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        maxListeners = maxListeners + lineSeparator;
                        bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // Listener details appear only for live streams; other tracks with
                        // metadata keep an empty stream section.
                        trackInfoShoutcast = item.trackType.isLiveStream() ? statusText + currentListeners + peakListeners + maxListeners + bitrate : "";
                    } else {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are left blank here, so those sections are hidden in
                    // the dialog.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream whose fetch gave no metadata is recorded, so it is not fetched again.
                    if (((metadata == null) || (metadata == StreamMetadata.empty())) && item.trackType.isLiveStream() && isNewHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * On connect, the service's playlist is adopted when it is the same playlist as the local one,
     * or the local playlist is handed over when the service has none or an empty one. A pending
     * track index then plays, or track 0 if auto-play is pending, and both indicators are
     * refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // The binder exposes the service through serviceReference; the null checks below cover
            // a reference that returns null.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist rendererPlaylist = audioService.getPlaylist();

                    boolean rendererPlaylistIsLoaded = (rendererPlaylist != null) && (rendererPlaylist.size() != 0);
                    if (rendererPlaylistIsLoaded) {
                        boolean rendererPlaylistMatches = playlist.isSameAs(rendererPlaylist);

                        if (rendererPlaylistMatches) {
                            // Adopting the service's own object lets the list and the service
                            // share one current index and state.
                            playlist = rendererPlaylist;

                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(rendererPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    }

                    if (pendingTrackIndex >= 0) {
                        playTrack(pendingTrackIndex);
                        pendingTrackIndex = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared cache file "audio_cache.dat" is made the active cache, then this
     * screen's own cache file is merged into it and deleted, and a sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;

            String filename;
            filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // With no cache selected yet, the shared file is selected directly.
                if (cacheService.cache == null) {
                    cacheService.selectCache(filename, false);
                } else {
                    if (!filename.equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.selectCache(filename, true);
                        } else {
                            // A different cache already active is registered and saved under its
                            // own name before switching, so its entries are not lost.
                            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cache);

                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCache(filename, false);
                        }
                    }
                }
            }
            filename = "Audio488453_cache.dat";
            if (filename.length() > 0) {
                // The merge runs only when the per-screen file is not marked as missing and is not
                // already the active cache.
                if (! AudioCacheService.isNotFound(cacheService, filename)) {
                    if (! filename.equals(cacheService.currentFilename)) {
                        // Merge this activity's own cache file into the shared one.
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.FILENAME", filename);
                        intent.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Both fields are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Polls the service position every second while playing and mirrors it in the seek bar and
     * current time; once the service stops playing, it stops rescheduling until refreshControls
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
