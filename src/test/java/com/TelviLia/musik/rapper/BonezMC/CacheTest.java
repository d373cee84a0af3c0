/*
 * Runs the cache service end to end against a local HTTP server that serves audio bytes, an HTML
 * page or a 404 reply. Each test launches the screen through Host and points the Street Anthem row
 * at a server path. It then picks context items on that row or starts the service with cache
 * actions, and checks the service state, the files on disk and the local broadcasts. The slow path
 * holds its reply after the first chunk until the release latch opens, so a test can act while a
 * download is still running.
 */
package com.TelviLia.musik.rapper.BonezMC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.TelviLia.musik.rapper.BonezMC.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** The offline cache: AudioCacheService and the context items 11, 12, 13 and 19. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action, broadcast and extra name the service uses.
     */
    private static final String P = "com.TelviLia.musik.rapper.BonezMC.";
    /**
     * The body served for every path except page.mp3; downloaded files are compared with it byte
     * for byte.
     */
    private final byte[] song = new byte[20000];
    /**
     * Opened in stop() or by a test; the slow.mp3 handler waits on it between its two writes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests, so a test can check that a repeated download made no new request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private Host host;
    private Audio488453 screen;
    private Playlist playlist;
    private int position;
    private String url;

    @Before
    public void serve() throws Exception {
        // With one non-zero byte, a file of 20000 zero bytes no longer equals song in the byte
        // comparisons.
        song[5] = 42;
        // Port 0 lets the system pick a free port; point() reads the port back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be served while a slow.mp3 handler is held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            // Paths ending in page.mp3 get a 9000-byte body labelled text/html; all others get
            // song labelled audio/mpeg.
            boolean page = path.endsWith("page.mp3");
            byte[] body = page ? new byte[9000] : song;
            ex.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = ex.getResponseBody()) {
                // missing.mp3 still sends a full body, but with status 404.
                ex.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
                // The first 8192 bytes go out and are flushed before any wait, so the cancel test
                // can see a partial file of exactly that size.
                out.write(body, 0, 8192);
                out.flush();
                // The handler waits at most 10 seconds, so a test that never opens the latch still
                // lets the server thread finish.
                if (path.endsWith("slow.mp3")) release.await(10, TimeUnit.SECONDS);
                out.write(body, 8192, body.length - 8192);
            } catch (Exception e) { // the client went away
            }
        });
        server.start();
        host = new Host();
    }

    @After
    public void stop() {
        // Opening the latch first ends any held handler before the server stops without delay.
        release.countDown();
        server.stop(0);
    }

    private AudioCacheService launch(String path) {
        screen = host.launch(null);
        return open(path);
    }

    /** Points the screen's remote FILE track at the test server's path. */
    private AudioCacheService open(String path) {
        playlist = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        // The loop has no end bound, so the playlist must hold a track whose URL contains
        // street_anthem.
        for (position = 0; !playlist.items.get(position).url.contains("street_anthem"); position++) { }
        point(path);
        return host.service(AudioCacheService.class);
    }

    private void point(String path) {
        url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Rewriting the item's URL in place makes later context items on this row fetch from the
        // test server.
        playlist.items.get(position).url = url;
    }

    private void select(int group) {
        // The item id is the row position and the group id picks the context action; the screen
        // must report the item as handled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private void tap(int group) {
        select(group);
        host.settle();
    }

    private void start(String action, boolean onlyIfChanged) {
        // Starts the cache service directly with an action and the audio_cache.dat file name;
        // settle() then delivers the intent.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat").putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged));
        host.settle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each time, so about
        // five seconds at most before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Writes a cache file holding each (url, file) pair as downloaded, creating the files. */
    private void write(String name, Object... entries) throws Exception {
        // Entries alternate a URL string and a File; an odd count runs past the array's end.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < entries.length; i += 2) {
            File file = (File) entries[i + 1];
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), song);
            map.setPath((String) entries[i], file.getPath());
            map.setFlag((String) entries[i], true);
        }
        map.save(host.app, name);
    }

    /**
     * Downloading one URL twice requests it once: the second selection broadcasts ALREADY_IN_CACHE
     * and the hit count stays 1.
     */
    @Test
    public void downloadEndsCachedAndRepeatIsAlreadyInCache() throws Exception {
        AudioCacheService s = launch("/bonez/song.mp3");
        List<Intent> seen = host.broadcasts(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        tap(12);
        assertTrue(s.hasFile(url));
        File file = new File(s.getFilePath(url));
        // The file is named after the last URL segment: /bonez/song.mp3 becomes song.mp3 in the
        // cache directory.
        assertEquals(new File(s.cache.getDirectory(), "song.mp3"), file);
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, s.getItem(url).state);

        tap(12);
        assertEquals(2, seen.size());
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", seen.get(1).getAction());
        assertEquals(1, hits.get());
        // The repeat request started nothing: the service leaves the foreground, and the end of
        // the next download still saves the cache file.
        assertTrue(shadowOf(s).isForegroundStopped());
        point("/bonez/later.mp3");
        tap(12);
        // The map is read back from disk, so this holds only if finishing the later download saved
        // the cache file.
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(url));
    }

    @Test
    public void downloadThenPlayPlaysTheCachedCopy() {
        AudioCacheService s = launch("/song.mp3");
        // Group 11 downloads and then plays; a player that is not streaming shows the cached copy
        // is used.
        tap(11);
        assertTrue(s.hasFile(url));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(url, player.getCurrentItem().url);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndRemovesItsFile() throws Exception {
        AudioCacheService s = launch("/slow.mp3");
        // Delivered by hand: settling would wait for the download, which the server holds back.
        select(12);
        FileDownloader downloader = host.service(FileDownloader.class);
        // Start id 1 for the download; the cancel gets id 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        File file = new File(s.getFilePath(url));
        // Waits until the first flushed chunk is on disk while the server still holds the rest.
        await(() -> s.getItem(url).state == CacheState.DOWNLOADING && file.length() == 8192);
        select(13);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Opening the latch after the cancel lets the held server thread finish its reply.
        release.countDown();
        await(() -> s.getItem(url).state == CacheState.CANCELLED);
        assertFalse(file.exists());
        assertFalse(s.hasFile(url));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        AudioCacheService s = launch("/song.mp3");
        tap(12);
        File file = new File(s.getFilePath(url));
        assertTrue(file.exists());
        List<Intent> deleted = host.broadcasts(P + "AudioCache.broadcast.DELETED");
        // Group 19 deletes: the file goes, the entry returns to READY and the DELETED broadcast
        // carries the removed path.
        tap(19);
        assertFalse(file.exists());
        assertFalse(s.hasFile(url));
        assertEquals(CacheState.READY, s.getItem(url).state);
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void htmlReplyAndHttpErrorAreRefusedLeavingNoFile() {
        // Each server reply is refused: a text/html body and then a 404 status both end in ERROR,
        // with the reason in the broadcast message.
        AudioCacheService s = launch("/page.mp3");
        List<Intent> errors = host.broadcasts(P + "AudioCache.broadcast.ERROR");
        tap(12);
        assertEquals(CacheState.ERROR, s.getItem(url).state);
        assertFalse(s.hasFile(url));
        assertFalse(new File(s.getFilePath(url)).exists());
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));

        point("/missing.mp3");
        tap(12);
        assertEquals(CacheState.ERROR, s.getItem(url).state);
        assertFalse(new File(s.getFilePath(url)).exists());
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void saveCacheThenLoadCacheGivesBackTheEntries() throws Exception {
        AudioCacheService s = launch("/song.mp3");
        s.cache.setPath(url, "/music/song.mp3");
        s.setItemFlag(url, true);
        s.updateProgress(url, 40);
        s.setItemStatus(url, CacheState.PAUSED);
        List<Intent> saved = host.broadcasts(P + "AudioCache.broadcast.SAVED");
        start("SAVE_CACHE", false);
        assertEquals(1, saved.size());
        start("SAVE_CACHE", true);
        // One SAVED so far: the second request found no change since the first.
        assertEquals(1, saved.size()); // nothing changed since: skipped
        // A change after the saver has written, before its reply, is saved by the next such save.
        s.saveCache("audio_cache.dat");
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        // The saver's start intent is handed over by hand with start id 1.
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits, with no time limit, until the saver has stopped itself for that start, that is,
        // until it has written.
        do Thread.sleep(5); while (shadowOf(saver).getStopSelfId() != 1);
        s.setItemStatus(url, CacheState.READY);
        host.settle();
        start("SAVE_CACHE", true);
        // Three in all: the first save, the hand-run one and this one, which still counts the
        // READY change made while the saver was running.
        assertEquals(3, saved.size());

        // The new Host clears the static cache maps, so LOAD_CACHE must read the file again.
        host = new Host(); // as after a restart: a new process, whose new service loads the file
        start("LOAD_CACHE", false);
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(loaded.isCached(url));
        assertEquals("/music/song.mp3", loaded.getFilePath(url));
        assertEquals(40, loaded.getItem(url).progress);
        assertEquals(CacheState.READY, loaded.getState(url));
    }

    @Test
    public void oldActivityCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        File dir = new File(new AudioCacheMap(null).getDirectory());
        File kept = new File(dir, "b.mp3"), twin = new File(dir, "b-2.mp3"), only = new File(dir, "c.mp3");
        write("audio_cache.dat", "http://h/b.mp3", kept);
        write("Audio488453_cache.dat", "http://h/b.mp3", twin, "http://h/c.mp3", only);
        List<Intent> deleted = host.broadcasts(P + "AudioCache.broadcast.DELETED");
        AudioCacheService s = launch("/song.mp3");

        assertSame(s.cache, AudioCacheService.getCache("audio_cache.dat"));
        assertEquals(kept.getPath(), s.getFilePath("http://h/b.mp3"));
        assertTrue(kept.exists());
        // For the URL in both files the shared file's path wins, and the old file's copy is
        // deleted and reported.
        assertFalse(twin.exists()); // one download per URL is kept
        assertEquals(twin.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(s.hasFile("http://h/c.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio488453_cache.dat").exists());
        // Once merged, the old cache file is gone and is reported as not found, so no map is kept
        // for its name.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio488453_cache.dat"));
        assertNull(AudioCacheService.getCache("Audio488453_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService s = launch("/song.mp3");
        // Queued while podcast.dat is selected; switching back before settle() makes the download
        // end under another selection.
        s.selectCache("podcast.dat", false);
        assertTrue(s.enqueueDownload(url));
        s.selectCache("audio_cache.dat", false);
        List<Intent> done = host.broadcasts(P + "AudioCache.broadcast.DOWNLOADED");
        host.settle();
        // The result goes only to podcast.dat on disk, not to the selected audio_cache.dat.
        assertFalse(s.hasFile(url));
        AudioCacheMap other = AudioCacheMap.load(host.app, "podcast.dat");
        assertTrue(other.isCached(url));
        assertEquals(CacheState.DOWNLOADED, other.getState(url));
        assertArrayEquals(song, Files.readAllBytes(new File(other.getFilePath(url)).toPath()));
        assertEquals(other.getFilePath(url), done.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void syncMarksAnEntryWhoseFileVanishedAsNotCached() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A controller is kept so the activity can be paused and resumed; external storage is
        // reported mounted first.
        ActivityController<Audio488453> c = Robolectric.buildActivity(Audio488453.class).setup();
        host.settle();
        screen = c.get();
        AudioCacheService s = open("/song.mp3");
        tap(12);
        // The first pass finds the file; after the delete, the next pass clears the cached flag
        // but keeps the entry.
        c.pause().stop().restart().start().resume(); // binds again: a new sync pass
        host.settle();
        assertTrue(s.hasFile(url));
        new File(s.getFilePath(url)).delete();
        c.pause().stop().restart().start().resume();
        host.settle();
        assertFalse(s.hasFile(url));
        assertTrue(s.isTracked(url));
    }

    @Test
    public void anEntryWhoseFileIsGoneIsUncachedOnceTheCacheHasLoaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String track = "https://media.example.com/bonezmc/street_anthem.mp3";
        File gone = new File(new AudioCacheMap(null).getDirectory(), "street_anthem.mp3");
        // A fresh start: the cache loads, and the playlist is shown after it.
        write("audio_cache.dat", track, gone);
        assertTrue(gone.delete());
        screen = host.launch(null);
        AudioCacheService s = host.service(AudioCacheService.class);
        assertTrue(s.isTracked(track));
        assertFalse(s.hasFile(track));

        // The cache loads while the playlist is shown.
        write("audio_cache.dat", track, gone);
        assertTrue(gone.delete());
        // Second case: the same cache is loaded again while the screen is up, and the entry is
        // still tracked but not cached.
        start("LOAD_CACHE", false);
        assertTrue(s.isTracked(track));
        assertFalse(s.hasFile(track));
    }
}
