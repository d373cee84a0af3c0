/*
 * Tests Playlist navigation, the playlist manager service's SAVE, LOAD, EXPAND and CANCEL actions,
 * the expansion of remote M3U lists, and how the screen loads, shows, selects and refreshes the
 * expanded list. Manager actions are explicit intents to Audio488453_PlaylistManager passed to
 * run(), which starts them and then settles the Host. Results are read back through the manager's
 * static current playlist, its stored status and the broadcasts it sends. setCurrentPlaylist and
 * getCurrentPlaylist share that one static slot, so a test sets it before acting on it.
 */
package com.TelviLia.musik.rapper.BonezMC;

import static com.TelviLia.musik.rapper.BonezMC.Audio488453_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * File in app-private storage (getFileStreamPath) that SAVE writes, LOAD reads, and the
     * screen's load intent names too.
     */
    private static final String FILE = "Audio488453_playlist.json";
    /**
     * Manager actions are formed as this prefix, then "action.", then the action name.
     */
    private static final String P = getActionPrefix();
    private Host host;
    private Application app;

    @Before
    public void setUp() {
        // A fresh Host before each test; its Application serves as the context for intents and
        // files.
        host = new Host();
        app = host.app;
    }

    /**
     * Name and owner class give each built playlist the screen's identity, both for fixed() and
     * for the empty playlist in the cancel test.
     */
    private Playlist.Builder builder() {
        Playlist.Builder b = new Playlist.Builder(app);
        b.name = "Audio488453/playlist_921499_408968_488453";
        b.ownerClassName = Audio488453.class.getName();
        return b;
    }

    /** The shipped tracks, unexpanded, as the screen builds a fixed playlist. */
    private Playlist fixed() {
        Resources r = app.getResources();
        Playlist.Builder b = builder();
        b.setTracks(r.getStringArray(R.array.Audio488453_track_files), r.getStringArray(R.array.Audio488453_track_titles),
                r.getStringArray(R.array.Audio488453_track_descriptions), r.getStringArray(R.array.Audio488453_track_types));
        return b.build();
    }

    /**
     * A null file leaves EXTRA_FILENAME unset, as for CANCEL.
     */
    private Intent manager(String action, String file) {
        Intent intent = new Intent(P + "action." + action, null, app, Audio488453_PlaylistManager.class);
        return file == null ? intent : intent.putExtra(EXTRA_FILENAME, file);
    }

    /**
     * EXPAND receives the resource ids of the four arrays rather than their contents, plus a flag
     * asking for a save once expanded, which is why a SAVED broadcast follows it.
     */
    private Intent expand() {
        return manager("EXPAND", FILE).putExtra(EXTRA_FILES_RES_ID, R.array.Audio488453_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio488453_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio488453_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio488453_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void run(Intent... intents) {
        // Every intent is started before the single settle, so CANCEL and EXPAND passed together
        // are both queued before either is handled.
        for (Intent intent : intents) app.startService(intent);
        host.settle();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) titles.add(item.title);
        return titles;
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /**
     * Reads the extra from the latest broadcast; throws on an empty list.
     */
    private static String last(List<Intent> seen, String extra) {
        return seen.get(seen.size() - 1).getStringExtra(extra);
    }

    @Test
    public void navigationFollowsShuffleAndRepeat() {
        Playlist p = fixed();
        // Four MANUAL moves from a new playlist end on index 3; with repeat off, COMPLETION there
        // does not advance.
        for (int i = 0; i < 4; i++) assertTrue(p.next(Playlist.ChangeReason.MANUAL));
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.next(Playlist.ChangeReason.COMPLETION));
        // Under ONE_TRACK, completion stays on index 3, yet a MANUAL next from 3 still returns
        // false.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.ChangeReason.COMPLETION));
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.next(Playlist.ChangeReason.MANUAL));
        // ALL_TRACKS wraps completion from 3 to 0, and previous from 0 wraps back to 3.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.ChangeReason.COMPLETION));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(3, p.getCurrentIndex());

        // SHUFFLE set as the screen sets it on a loaded playlist, with no order made yet.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The walk starts at index 3 and records each successful MANUAL next until it fails; equal
        // to shuffleOrder, it shows the order begins at the track that was current when shuffle
        // was turned on.
        List<Integer> visited = new ArrayList<>(Arrays.asList(3));
        while (p.next(Playlist.ChangeReason.MANUAL)) visited.add(p.getCurrentIndex());
        assertEquals(p.shuffleOrder, visited);
        // Reaching 0, 1 and 2 besides 3 shows the walk covers every track.
        assertTrue(visited.containsAll(Arrays.asList(0, 1, 2)));
        // previous steps back through the shuffle order, from the last visited entry to the one
        // before it.
        assertTrue(p.previous());
        assertEquals(visited.get(2).intValue(), p.getCurrentIndex());
        // Reshuffling puts the current track first in the new order.
        p.shuffle();
        assertEquals(visited.get(2), p.shuffleOrder.get(0));
    }

    @Test
    public void saveWritesWhatLoadGivesBack() {
        // Both broadcasts land in one list, which last() reads from its end.
        List<Intent> seen = host.broadcasts(BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_LOADED);
        Playlist saved = fixed();
        // Index, both modes, a shuffle order and one edited artist are set so the round trip can
        // check each survives.
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffle();
        saved.items.get(1).artist = "BonezMC";
        // SAVE writes the manager's current playlist; the intent carries only the file name.
        setCurrentPlaylist(saved);
        run(manager("SAVE", FILE));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertEquals(FILE, last(seen, EXTRA_FILENAME));

        // Cleared so the playlist read after LOAD can only come from the file.
        setCurrentPlaylist(null);
        run(manager("LOAD", FILE));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(saved.playlistId, last(seen, EXTRA_PLAYLIST_ID));
        // A different instance for which isSameAs still holds.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(titles(saved), titles(loaded));
        assertEquals("BonezMC", loaded.getItem(1).artist);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertArrayEquals(saved.trackTypes, loaded.trackTypes);
    }

    @Test
    public void loadReportsNotFoundEmptyNameStaleAndBadFile() throws Exception {
        List<Intent> seen = host.broadcasts(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED);
        // With no file, LOAD sends a not-loaded broadcast with NOT_FOUND; an empty file name sends
        // an ERROR broadcast with ERROR_LOADING instead.
        run(manager("LOAD", FILE));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, seen.get(0).getAction());
        assertEquals("NOT_FOUND", last(seen, EXTRA_STATUS));
        run(manager("LOAD", ""));
        assertEquals(BROADCAST_ERROR, seen.get(1).getAction());
        assertEquals("ERROR_LOADING", last(seen, EXTRA_STATUS));

        setCurrentPlaylist(fixed());
        run(manager("SAVE", FILE));
        // Back-dating the file by 2 × 86400000 = 172800000 ms, two days, makes a plain LOAD report
        // STALE although the file exists.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        run(manager("LOAD", FILE));
        assertEquals("STALE", last(seen, EXTRA_STATUS));
        // The screen's load for a restored track info asks for any age.
        run(createLoadIntent(app, FILE));
        // Index 3 counts one broadcast per run so far: NOT_FOUND, the empty-name error, STALE,
        // then this LOADED; SAVE broadcasts are not subscribed here.
        assertEquals(BROADCAST_PLAYLIST_LOADED, seen.get(3).getAction());

        // A truncated JSON array leaves a file that exists but cannot be parsed; this gives a
        // not-loaded broadcast with ERROR_LOADING, unlike the empty name, which gave an error
        // broadcast.
        FileOutputStream out = app.openFileOutput(FILE, 0);
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        run(manager("LOAD", FILE));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, seen.get(4).getAction());
        assertEquals("ERROR_LOADING", last(seen, EXTRA_STATUS));
    }

    @Test
    public void expandReplacesTheBundledListAndSavesAfter() {
        List<Intent> seen = host.broadcasts(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
        Playlist unexpanded = fixed();
        setCurrentPlaylist(unexpanded);
        // EXPAND acts on the playlist just made current, and the EXPANDED broadcast carries that
        // playlist's id.
        run(expand());
        Playlist p = getCurrentPlaylist();
        assertEquals(unexpanded.playlistId, seen.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // isSameAs still holds though the items now come from expansion.
        assertTrue(p.isSameAs(unexpanded));
        assertEquals(Arrays.asList("Intro", "Street Anthem", "BonezMC Radio", "Outro", "Night Session"), titles(p));
        // Item 3 keeps its bundled file name as its URL; item 4 is downloadable and item 2 is not,
        // so downloadability is set per item.
        assertEquals("outro.wav", p.getItem(3).url);
        assertTrue(p.getItem(4).isDownloadable());
        assertFalse(p.getItem(2).isDownloadable());
        assertEquals(Playlist.Builder.ExpanderState.EXPANDED, p.expanderState);
        assertArrayEquals(unexpanded.trackTypes, p.trackTypes);
        // The save asked for by EXTRA_SAVE_AFTER_EXPANDING follows the EXPANDED broadcast, leaving
        // status SAVED and the file on disk.
        assertEquals(BROADCAST_PLAYLIST_SAVED, seen.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsExpansion() throws Exception {
        List<Intent> seen = host.broadcasts(BROADCAST_ERROR, BROADCAST_PLAYLIST_EXPANDED);
        // An empty builder: no tracks set.
        Playlist unexpanded = builder().build();
        setCurrentPlaylist(unexpanded);
        run(manager("CANCEL", null), expand());
        // The manager reports the cancel, then (its own way) an expansion error; nothing expands.
        assertEquals("CANCELLED_EXPANDING", seen.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(unexpanded.playlistId, seen.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // Each collected broadcast is an error, so no EXPANDED arrives.
        for (Intent intent : seen) assertEquals(BROADCAST_ERROR, intent.getAction());
        // The very same object stays current and no file was written.
        assertSame(unexpanded, getCurrentPlaylist());
        assertFalse(app.getFileStreamPath(FILE).exists());

        // A remote list: relative entries resolve against its URL; a cancel during the fetch wins.
        final Playlist.PlaylistBuilder[] expander = new Playlist.PlaylistBuilder[1];
        // Port 0 binds any free local port; base is built from the port actually assigned.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request for cancel.m3u cancels the builder during the fetch, before the body is
            // sent.
            if (exchange.getRequestURI().getPath().endsWith("cancel.m3u")) expander[0].cancel();
            // Every path returns the same M3U body: a relative entry titled by its EXTINF line, a
            // blank line, then an absolute URL with no title.
            byte[] body = "#EXTM3U\n#EXTINF:10,One\nsongs/one.mp3\n\nhttp://example.com/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        try {
            // Two entries: a bundled file and a remote list typed PLAYLIST.
            String[] files = {"intro.wav", base + "all.m3u"};
            String[] titles = {"Intro", "Remote"};
            String[] types = {"FILE", "PLAYLIST"};
            expander[0] = new Playlist.PlaylistBuilder("id", null);
            // titles is passed both as titles and as descriptions, which is why the remote entries
            // get Remote as their description.
            Playlist remote = expander[0].expand(files, titles, titles, types).build();
            // After a completed expand, isFinished is false; only the cancelled run below makes it
            // true.
            assertFalse(expander[0].isFinished());
            // The untitled entry takes its URL as its title, and the relative songs/one.mp3
            // resolves against base, the /lists/ folder.
            assertEquals(Arrays.asList("Intro", "One", "http://example.com/two.mp3"), titles(remote));
            assertEquals(base + "songs/one.mp3", remote.getItem(1).url);
            assertEquals("Remote", remote.getItem(1).description);

            files[1] = base + "cancel.m3u";
            expander[0] = new Playlist.PlaylistBuilder("id", null);
            // Cancelled, build returns null rather than a partial playlist.
            assertNull(expander[0].expand(files, titles, titles, types).build());
            assertTrue(expander[0].isFinished());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void expandableStartExpandsListsAndSaves() {
        List<Intent> seen = host.broadcasts(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
        Audio488453 a = host.launch(null);
        // With no saved file, launch gives NOT_FOUND, then expands and saves: exactly three
        // broadcasts and no LOADED.
        assertEquals(3, seen.size());
        assertEquals("NOT_FOUND", seen.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, seen.get(1).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, seen.get(2).getAction());
        assertTrue(app.getFileStreamPath(FILE).exists());

        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // Scrolling lays out rows 3 and 4, since rows not laid out have no view holder.
        list.scrollToPosition(4);
        host.settle();
        View row = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Outro", text(row, R.id.track_item_title).getText().toString());
        assertEquals("More tracks", text(row, R.id.track_item_description).getText().toString());
        // The tapped track is marked as the current one.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        host.settle();
        row = list.findViewHolderForAdapterPosition(4).itemView;
        // Current shows as the row's selected state plus a bold title; the other row stays
        // unselected and normal.
        assertTrue(row.isSelected());
        assertEquals(Typeface.BOLD, text(row, R.id.track_item_title).getTypefaceStyle());
        View other = list.findViewHolderForAdapterPosition(3).itemView;
        assertFalse(other.isSelected());
        assertEquals(Typeface.NORMAL, text(other, R.id.track_item_title).getTypefaceStyle());
    }

    @Test
    public void refreshMenuExpandsAgainUnderTheSpinner() {
        Audio488453 a = host.launch(null);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        Playlist before = adapter.playlist;
        List<Intent> seen = host.broadcasts(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // performIdentifierAction returns true once the item is handled; the action view is
        // already expanded before settle and collapsed after it.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Refresh gives EXPANDED then SAVED, and a new playlist object that isSameAs the old one
        // with five items.
        assertEquals(2, seen.size());
        assertNotSame(before, adapter.playlist);
        assertTrue(adapter.playlist.isSameAs(before));
        assertEquals(5, adapter.getItemCount());
    }
}
