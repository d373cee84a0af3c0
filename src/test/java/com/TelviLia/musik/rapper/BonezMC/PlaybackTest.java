/*
 * Drives the player screen under Robolectric to check that tapping a track, the control buttons
 * and menu items, completion under each repeat mode, a playlist refresh, and a play request for a
 * playlist the service does not hold all reach AudioService and show on screen. Each test starts
 * with launch(), which opens the screen through Host and fetches the running AudioService. It then
 * acts through the view helpers below, each of which calls host.settle() before anything is
 * asserted. Broadcasts are gathered by action through host.broadcasts, and host.play advances
 * playback time, so progress and completion are checked without real audio.
 */
package com.TelviLia.musik.rapper.BonezMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playing a track, the music controls and the service's load-then-play request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaybackTest {

    /**
     * Actions of the service's broadcasts; host.broadcasts returns a list that then fills with the
     * intents received for them, in order.
     */
    static final String STATE_CHANGED = "com.TelviLia.musik.rapper.BonezMC.broadcast.STATE_CHANGED";
    static final String ERROR = "com.TelviLia.musik.rapper.BonezMC.broadcast.ERROR";

    /**
     * JUnit builds a new PlaybackTest for each test method, so this Host and the fields below
     * never carry state from one test to the next.
     */
    final Host host = new Host();
    /**
     * Set only by launch(); null until then, so every test calls launch() first.
     */
    Audio488453 a;
    AudioService service;

    /** The expanded list: Intro, Street Anthem, BonezMC Radio, Outro, Night Session. */
    private void launch() {
        a = host.launch(null);
        service = host.service(AudioService.class);
        // Guards every position used below, since the tests tap rows up to index 4.
        assertEquals(5, service.getPlaylist().size());
    }

    private void tapTrack(int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // relies on all five rows fitting on screen, which the h1000dp qualifier on the class
        // allows for.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /**
     * Checks that service and screen agree: the service plays the named item, the title view shows
     * it, and only pause is visible.
     */
    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    private void assertStopped() {
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappedTrackPlaysFromItsSourceAndTheScreenFollows() throws Exception {
        launch();

        // A bundled track plays from the playlist's asset folder.
        tapTrack(0);
        assertPlaying("Intro");
        assertFalse(service.isStreaming());
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // Bar maximum and total-time label agree: 60000 ms is one minute, shown as 1:00.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        host.play(3000);
        // After 3000 ms of play only 2000 is required, which leaves slack for progress updates
        // lagging the player.
        assertTrue(seekBar.getProgress() >= 2000);
        // The label must equal the bar's own progress passed through TimeFormat, so both show the
        // same position.
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        // A remote track streams from its URL ...
        String url = service.getPlaylist().getItem(1).url;
        tapTrack(1);
        assertPlaying("Street Anthem");
        assertTrue(service.isStreaming());
        // toDataSource wraps the URL the way ShadowMediaPlayer records sources, so this compares
        // the exact source handed to the player.
        assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());

        // ... unless the shared cache holds a downloaded copy on disk.
        File copy = new File(a.getCacheDir(), "street_anthem.mp3");
        // createNewFile returns true only if the file did not exist yet; the check below looks
        // only at the path, so an empty file suffices.
        assertTrue(copy.createNewFile());
        // The cache entry is keyed by the track's URL, and both path and flag are set before the
        // same row is tapped again.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setPath(url, copy.getPath());
        cache.setFlag(url, true);
        tapTrack(1);
        assertPlaying("Street Anthem");
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(service.player).getDataSource());
    }

    @Test
    public void pauseResumeNextPreviousAndStopFromTheControls() {
        launch();
        tapTrack(0);
        // Five seconds of play, so the paused position is clearly past zero.
        host.play(5000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 5000);

        // Play resumes the paused track where it was.
        click(R.id.play);
        assertPlaying("Intro");
        assertTrue(service.getCurrentPosition() >= pausedAt);

        // next and prev move the playlist index from 0 to 1 and back to 0.
        click(R.id.next);
        assertPlaying("Street Anthem");
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertPlaying("Intro");

        // Stop is an options-menu item, so it is clicked through the activity shadow, and settle
        // is called by hand because click() is not used.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.settle();
        assertStopped();
        // After stop the title is empty, unlike the no_track text of a freshly opened screen; the
        // bar returns to 0 and the service reports position -1.
        assertEquals("", text(R.id.track_title));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsRepeatOneRepeatAllAndStopsAtTheEnd() {
        launch();
        // Subscribed before the repeat clicks; the list is cleared later so it holds only what
        // completion causes.
        List<Intent> states = host.broadcasts(STATE_CHANGED);

        // Each tap on the repeat indicator moves the mode on: to ONE_TRACK, then ALL_TRACKS, then
        // OFF, as the three taps in this test show.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapTrack(4);
        assertPlaying("Night Session");
        states.clear();
        // One minute of play runs the 60000 ms track to its end; under ONE_TRACK the same item is
        // prepared again, so the first state broadcast afterwards is Preparing.
        host.play(60000);
        assertPlaying("Night Session");
        assertEquals("Preparing", states.get(0).getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.STATE"));

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Under ALL_TRACKS, completing the last item, index 4, wraps to index 0, Intro.
        host.play(60000);
        assertPlaying("Intro");

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // With repeat OFF, Intro's completion moves on to Street Anthem, while completion of index
        // 4 has no next, so playback stops and the index stays at 4.
        host.play(60000);
        assertPlaying("Street Anthem");
        tapTrack(4);
        host.play(60000);
        assertStopped();
        assertEquals(4, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void refreshWhileTheLastTrackPlaysKeepsItAndItsCompletionStops() {
        launch();
        tapTrack(4);
        // Kept to show that refresh swaps in a new playlist object.
        Playlist before = service.getPlaylist();
        shadowOf(a).clickMenuItem(R.id.refresh);
        host.settle();
        assertNotSame(before, service.getPlaylist());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // The new playlist keeps index 4 and its row stays selected, so the current track survives
        // the swap.
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        assertTrue(list.findViewHolderForAdapterPosition(4).itemView.isSelected());
        host.play(60000);
        assertStopped();
    }

    @Test
    public void playForAPlaylistTheServiceLacksIsPlayedAfterTheLoad() throws Exception {
        launch();
        Playlist shown = service.getPlaylist();
        // As after a restart, the service holds no playlist when the request arrives.
        service.setPlaylist(null);
        List<Intent> errors = host.broadcasts(ERROR);

        // Index 1 is Street Anthem's place in the saved list; the title sent with the request is
        // what an error message names.
        playlistRequest(shown.playlistId, 1, "Street Anthem").send();
        host.settle();
        // The service loaded a fresh playlist with the same id from the file, then started the
        // requested index.
        assertNotSame(shown, service.getPlaylist());
        assertEquals(shown.playlistId, service.getPlaylist().playlistId);
        assertPlaying("Street Anthem");
        assertTrue(errors.isEmpty());

        // A playlist the manager cannot load ends the request with an error naming the track.
        service.setPlaylist(null);
        // delete must return true, so the later failure comes from the missing file.
        assertTrue(a.getFileStreamPath("Audio488453_playlist.json").delete());
        playlistRequest(shown.playlistId, 3, "Outro").send();
        host.settle();
        // The message is the string resource, then a colon and a space, then the title from the
        // request.
        assertEquals(a.getString(R.string.error_unable_to_start_audio_service) + ": Outro",
                errors.get(0).getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.ERROR_MESSAGE"));
    }

    /** The play request that the "download, then play" context item leaves with the downloader. */
    private PendingIntent playlistRequest(String playlistId, int track, String title) {
        Intent play = new Intent(service.getPlayAction(), null, a, AudioService.class);
        play.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TRACK_INDEX", track);
        play.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYER_TYPE", 0);
        play.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_ID", playlistId);
        play.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_MANAGER_PREFIX", Audio488453_PlaylistManager.getActionPrefix());
        play.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TITLE", title);
        // The load intent is wrapped in its own PendingIntent and nested in the play intent, so
        // the service can start the playlist manager itself when it lacks the playlist.
        Intent load = Audio488453_PlaylistManager.createLoadIntent(a, "Audio488453_playlist.json");
        play.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(a, NotificationIds.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
        // Each PendingIntent gets a request code from NotificationIds.nextId(); FLAG_IMMUTABLE
        // stops the receiver from filling in or changing these extras.
        return PendingIntent.getService(a, NotificationIds.nextId(), play, PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void aTrackThatFailsToPrepareReportsTheError() {
        launch();
        List<Intent> errors = host.broadcasts(ERROR);
        String message = a.getString(R.string.error_unable_to_start_audio_service) + ": Street Anthem";

        // The player refuses the source at once ...
        host.unplayable(service.getPlaylist().getItem(1).url);
        tapTrack(1);
        assertStopped();
        // The error takes the title's place on screen, in the same form as the broadcast message.
        assertEquals(message, text(R.id.track_title));

        // ... or fails while preparing it.
        String url = service.getPlaylist().getItem(4).url;
        // MediaInfo of 60000 ms with a preparation delay of -1 means preparation never completes
        // by itself, so the error listener can fire while the track is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, -1));
        tapTrack(4);
        assertEquals("Night Session", text(R.id.track_title));
        shadowOf(service.player).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.settle();
        assertStopped();
        assertEquals(a.getString(R.string.error_unable_to_start_audio_service) + ": Night Session", text(R.id.track_title));
        // Two failures, two ERROR broadcasts; the first names Street Anthem.
        assertEquals(2, errors.size());
        assertEquals(message, errors.get(0).getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.ERROR_MESSAGE"));
    }
}
