/*
 * Drives the player screen's buttons, options menu, seek bar and row context items under
 * Robolectric, checking the service, the labels, the tints and the stored modes. Every test gets
 * its own Host, which clears the statics kept across runs and then settles the main looper after
 * each action. Media sources are reported as one minute long by Host, which sets the expected seek
 * values. Tracks are chosen by row position: 0 is Intro, 1 is Street Anthem and 4 is Night
 * Session.
 */
package com.TelviLia.musik.rapper.BonezMC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rest of the player screen's controls, menus and launch state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ControlsTest {

    /**
     * JUnit builds a new instance, and so a new Host, for each test.
     */
    final Host host = new Host();
    Audio488453 a;
    AudioService service;

    private void launch() {
        a = host.launch(null);
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        host.settle();
    }

    /** The context item of this group for the track at this position. */
    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(a.onContextItemSelected(item));
        host.settle();
    }

    private String text(int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /**
     * The colour of the view's PorterDuffColorFilter; a view with no such filter fails the cast.
     */
    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter()).getColor();
    }

    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
    }

    /** The mode is stored, and the options menu, shown again, checks its item. */
    private void assertMode(String key, String mode, int item) {
        // The modes are stored in this preferences file; rebuilding the options menu then checks
        // its item against the stored mode.
        assertEquals(mode, a.getSharedPreferences("com.TelviLia.musik.rapper.BonezMC.AudioActivity", 0).getString(key, null));
        a.supportInvalidateOptionsMenu();
        host.settle();
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(item).isChecked());
    }

    @Test
    public void shuffleButtonTogglesAndTheSubmenusSetShuffleAndRepeat() {
        launch();
        // The play button's tint stands for the accent colour, and the indicator's tint at launch
        // stands for the off colour.
        int accent = tint(R.id.play);
        int off = tint(R.id.indicator_shuffle);

        click(R.id.indicator_shuffle);
        assertMode("PLAYLIST_MODE", "SHUFFLE", R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(accent, tint(R.id.indicator_shuffle));
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertMode("PLAYLIST_MODE", "SEQUENTIAL", R.id.shuffle_mode_off);
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.shuffle_mode_on);
        assertMode("PLAYLIST_MODE", "SHUFFLE", R.id.shuffle_mode_on);
        menu(R.id.shuffle_mode_off);
        assertMode("PLAYLIST_MODE", "SEQUENTIAL", R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertMode("REPEAT_MODE", "ALL_TRACKS", R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(accent, tint(R.id.indicator_repeat));
        menu(R.id.repeat_mode_single);
        assertMode("REPEAT_MODE", "ONE_TRACK", R.id.repeat_mode_single);
        menu(R.id.repeat_mode_off);
        assertMode("REPEAT_MODE", "OFF", R.id.repeat_mode_off);
        assertEquals(off, tint(R.id.indicator_repeat));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        launch();
        // Group 14 on row 0 starts Intro, and two seconds of playback pass.
        context(14, 0);
        host.play(2000);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);

        // The user touches the bar three quarters along and lets go.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        int target = bar.getProgress();
        assertTrue(String.valueOf(target), target > 40000 && target < 50000);
        // The time label follows the bar at once, before the service has sought.
        assertEquals(TimeFormat.format(target), text(R.id.time_current));
        host.settle();
        // After settling, the service position lies within one second past the target.
        assertTrue(service.getCurrentPosition() >= target && service.getCurrentPosition() < target + 1000);

        host.play(3000);
        assertTrue(service.getCurrentPosition() >= target + 3000);
    }

    @Test
    public void nextAndPreviousOnlyMoveTheSelectionWhenTheServicePlaysSomethingElse() {
        // The user taps next before the playlist manager has answered: no playlist yet.
        a = Robolectric.buildActivity(Audio488453.class).setup().get();
        a.findViewById(R.id.next).performClick();
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        host.settle();
        service = host.service(AudioService.class);

        // The service holds another screen's playlist.
        Playlist.Builder other = new Playlist.Builder(a);
        other.name = other.ownerClassName = "Other";
        service.setPlaylist(other.build());
        Playlist held = service.getPlaylist();

        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        Playlist mine = ((PlaylistAdapter) list.getAdapter()).playlist;
        click(R.id.next);
        click(R.id.next);
        // Two nexts leave this screen's list at index 1 and one prev returns it to 0, while the
        // service stays stopped and keeps its own playlist.
        assertEquals(1, mine.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertTrue(service.isStopped());
        assertSame(held, service.getPlaylist());
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void menuShareSendsWhatPlaysAndGoToCurrentTrackShowsIt() {
        launch();
        menu(R.id.goto_current_track);
        // With nothing playing, going to the current track shows a toast.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        context(15, 4);
        assertPlaying("Night Session");
        menu(R.id.share);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is "Listening to", the title and the track URL.
        assertEquals("Listening to Night Session https://media.example.com/bonezmc/night_session.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));

        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.scrollToPosition(0);
        host.settle();
        // Scrolled to the top, row 4 has no view holder; going to the current track brings it back
        // selected.
        assertNull(list.findViewHolderForAdapterPosition(4));
        menu(R.id.goto_current_track);
        assertTrue(list.findViewHolderForAdapterPosition(4).itemView.isSelected());
    }

    @Test
    public void contextPlayPauseRewindAndStopActOnlyOnTheCurrentTrack() {
        launch();
        context(14, 1);
        assertPlaying("Street Anthem");
        context(15, 0);
        assertPlaying("Intro");
        host.play(5000);

        // Pause and stop of a track that is not the current one do nothing.
        context(16, 1);
        context(17, 1);
        assertPlaying("Intro");
        context(16, 0);
        assertTrue(service.isPaused());
        // Pausing keeps the position reached after five seconds.
        assertTrue(service.getCurrentPosition() >= 5000);

        // Group 18 on the current track returns the position and the time label to zero.
        context(18, 0);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));

        context(17, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndRecreationKeepsTheScreen() {
        // The AutoPlayTrack extra names row 1, Street Anthem.
        Intent intent = new Intent(host.app, Audio488453.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio488453> controller = Robolectric.buildActivity(Audio488453.class, intent).setup();
        host.settle();
        a = controller.get();
        service = host.service(AudioService.class);
        assertPlaying("Street Anthem");
        host.play(3000);

        // Group 6 on row 0 shows a dialog, which must be showing when the activity is recreated.
        context(6, 0);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());

        controller.recreate();
        host.settle();
        a = controller.get();
        // The same launch intent does not restart the track that is playing.
        assertPlaying("Street Anthem");
        // The position kept growing across the recreation, so the track was not started again.
        assertTrue(service.getCurrentPosition() >= 3000);

        // The host's part (Robolectric skips it): Android re-shows the managed dialog that was
        // showing, prepared from the restored track info.
        a.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(first, info);
        assertEquals("Intro", String.valueOf(((TextView) info.findViewById(R.id.title_text)).getText()));
        assertEquals("A short bundled intro",
                String.valueOf(((TextView) info.findViewById(R.id.description_text)).getText()));
    }
}
