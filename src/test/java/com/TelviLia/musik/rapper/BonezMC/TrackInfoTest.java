/*
 * Robolectric tests that drive the launched activity the way a user would, by long-pressing a
 * playlist row and tapping a context-menu item, then check the track info dialog, setting a track
 * as a notification or alarm sound, and sharing. A test launches the activity into `a` before any
 * helper runs, because `choose`, `item` and `playlist` all read the activity's recycler. Tests
 * that need a remote track point its url at `serve`, a local HTTP server. That server decides each
 * answer from the mutable `page` field at request time and logs every request's User-Agent.
 * `tearDown` stops that server and resets the shared DataSource registry so later tests start
 * clean.
 */
package com.TelviLia.musik.rapper.BonezMC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info, setting a sound, sharing. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Broadcast actions the setting service reports with; `results` collects both kinds in arrival
     * order, so the test reads success and failure by index.
     */
    private static final String SET = "com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.ERROR";
    /**
     * Asset path of the bundled tracks, opened directly to read the same offset and length the app
     * sees.
     */
    private static final String FOLDER = "Audio488453/playlist_921499_408968_488453";
    private final Host host = new Host();
    /**
     * Appended once per request, so index 0 is the first request made during the test.
     */
    private final List<String> userAgents = new ArrayList<>();
    private HttpServer server;
    /**
     * Read on every request, so changing it between menu taps changes the server's answer without
     * a restart; null makes every path a 404.
     */
    private String page;
    /**
     * Left null until a test launches the host; every helper dereferences it.
     */
    private Audio488453 a;

    @After
    public void tearDown() {
        // Null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
        // Clears the descriptor transform and any registered metadata, which otherwise would carry
        // over into later tests.
        DataSource.reset();
    }

    @Test
    public void liveStreamInfoShowsItsServersFigures() throws Exception {
        // The assertions below show how the fields are read: 12 listeners, 9 unique, 40 peak, 500
        // maximum, 128 kbps bitrate. Everything after the sixth comma, commas included, is the
        // song line; the second field does not appear in any asserted text.
        page = "<html><body>12,1,40,500,9,128,Bonez, MC - Live</body></html>";
        a = host.launch(null);
        // The server answers only the path /7.html, so the figures appear only if the app derives
        // that status path from this stream URL.
        item("BonezMC Radio").url = serve() + "/;";

        choose("BonezMC Radio", R.string.audio_context_menu_track_info);
        Dialog info = info();
        // The song title is joined to the item title after a blank line.
        assertEquals("BonezMC Radio\n\nBonez, MC - Live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 500\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("Live around the clock", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // SHOUTcast v1 answers only browsers with the status page.
        assertTrue(userAgents.get(0).startsWith("Mozilla/"));

        // A server answering anything else: the info shows without figures.
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Still a 200 response on /7.html, but the body is not comma figures, so the dialog falls
        // back to the bare title.
        page = "ICY 404 Resource Not Found";
        choose("BonezMC Radio", R.string.audio_context_menu_track_info);
        info = info();
        assertEquals("BonezMC Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void bundledTrackInfoShowsItsTitleTag() throws Exception {
        // The host's part: the retriever knows intro.wav's title tag (keyed by asset offset, as every
        // open of an asset gets a new descriptor). outro.wav has none.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor intro = host.app.getAssets().openFd(FOLDER + "/intro.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + intro.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro (Bonez Mix)");
        // Only the offset was needed; the key string stays valid after the descriptor is closed.
        intro.close();
        a = host.launch(null);

        choose("Intro", R.string.audio_context_menu_track_info);
        Dialog info = info();
        assertEquals("Intro\n\nIntro (Bonez Mix)", text(info, R.id.title_text));
        assertEquals("A short bundled intro", text(info, R.id.description_text));
        // A file has no server, so no stream figures.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // No metadata was registered for this asset, so the title gets no song line.
        choose("Outro", R.string.audio_context_menu_track_info);
        info = info();
        assertEquals("Outro", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackSetAsNotificationSoundBecomesTheDefault() throws Exception {
        // The host's part: storage mounted, storage permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before launch so that no broadcast sent afterwards is missed.
        List<Intent> results = host.broadcasts(SET, ERROR);
        a = host.launch(null);

        choose("Intro", R.string.audio_context_menu_notification_sound);
        // Exactly one broadcast after settling means the copy and the settings write finished
        // within the menu tap.
        assertEquals(1, results.size());
        assertEquals(SET, results.get(0).getAction());
        // The system setting holds a content URI; its media-store row gives the path of the copied
        // file.
        String sound = Settings.System.getString(a.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        Cursor row = a.getContentResolver().query(Uri.parse(sound), null, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        assertEquals("Notifications", copy.getParentFile().getName());
        AssetFileDescriptor intro = host.app.getAssets().openFd(FOLDER + "/intro.wav");
        // Equal lengths show the whole asset was copied, not just a prefix.
        assertEquals(intro.getLength(), copy.length());
        intro.close();
        assertEquals("Intro", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        // Only the notification flag is set on the copied row.
        assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)));
        row.close();

        // A live stream is refused.
        choose("BonezMC Radio", R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // Still one result, so a refused stream sends no broadcast at all.
        assertEquals(1, results.size());

        // A remote file the server does not have: ERROR, and the alarm is left as it was.
        page = null;
        item("Street Anthem").url = serve() + "/street_anthem.mp3";
        choose("Street Anthem", R.string.audio_context_menu_alarm_sound);
        // The second broadcast is the failure for this download.
        assertEquals(ERROR, results.get(1).getAction());
        // Null means the alarm setting was never written during the test.
        assertNull(Settings.System.getString(a.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void shareOfATrackSendsListeningTo() {
        a = host.launch(null);

        choose("Street Anthem", R.string.audio_context_menu_share);
        // The started intent is the SEND itself, not a chooser wrapping it.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The text is "Listening to ", then the title, a space and the item's url.
        assertEquals("Listening to Street Anthem https://media.example.com/bonezmc/street_anthem.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A local server: /7.html answers the page, anything else (or a null page) 404. Returns its base URL. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // getPath excludes any query string, so only the path itself must equal /7.html.
            byte[] body = (page != null) && exchange.getRequestURI().getPath().equals("/7.html")
                    ? page.getBytes(StandardCharsets.UTF_8) : null;
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The real port is known only once the server is bound.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private AudioItem item(String title) {
        return playlist().getItem(position(title));
    }

    private int position(String title) {
        // Linear scan that returns the first row whose title matches exactly.
        for (int i = 0; i < playlist().size(); i++) {
            if (title.equals(playlist().getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("No track " + title);
    }

    /** Long-presses the track's row and taps the context menu item, as a user would, then settles. */
    private void choose(String title, int itemText) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        int position = position(title);
        // A row far down the list has no bound holder until it is scrolled into view and laid out,
        // and findViewHolderForAdapterPosition returns null for it.
        list.scrollToPosition(position);
        host.settle();
        // True only if a long-click listener handled the press.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu entries are matched by their title text against the string resource, not by
            // position.
            if (a.getString(itemText).equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return;
            }
        }
        // Fails the test when the menu lacks that entry.
        throw new AssertionError("No menu item " + a.getString(itemText));
    }

    /**
     * The track info dialog the app shows. Android prepares a managed dialog on every showDialog,
     * Robolectric only when it creates it, so the host's part is to prepare it again.
     */
    private Dialog info() {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The id 2 is the dialog id whose prepare step fills the info fields.
        a.onPrepareDialog(2, info);
        return info;
    }

    private static String text(Dialog dialog, int id) {
        // String.valueOf turns the CharSequence into a String for assertEquals.
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }
}
