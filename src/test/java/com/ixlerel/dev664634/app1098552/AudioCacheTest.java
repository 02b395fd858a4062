/*
 * Drives the audio cache three ways: through the player screen's long-press row menu, through
 * intents started at AudioCacheService, FileDownloader and AudioCacheUpdater, and through direct
 * calls on the cache service. It then checks cache states, files on disk and the local broadcasts
 * the services send. Each test gets its own HTTP server on a free localhost port, a new AppHost
 * that creates the services and delivers their started intents, and a receiver that records the
 * cache and downloader broadcasts for got() to filter. Tests wait with await(), which runs the
 * host loop for up to 10 s. Downloads of /slow paths are held open by per-path latches that the
 * tests release, and tearDown releases any still held.
 */
package com.ixlerel.dev664634.app1098552;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.ixlerel.dev664634.app1098552.CacheItem.CacheState.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The cache jobs through the screen's row menu and the services' intents and bound calls, with
 * downloads from a server on localhost: /slow... paths hold their body open until released,
 * /page... paths are text/html.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action, extra and broadcast name used here; a short name like
     * "AudioCache.SAVED" becomes P + "AudioCache.broadcast.SAVED" in setUp and got().
     */
    private static final String P = "com.ixlerel.dev664634.app1098552.";
    /**
     * A cache file name that resetStatics clears. The last test writes it before starting the
     * screen and expects it merged into the cache, deleted, and recorded in preferences.
     */
    private static final String OLD = "Audioplayer_1609370021_1553490387_cache.dat";

    /**
     * One latch per /slow path, shared by the server's handler threads and the test thread, so it
     * must be a concurrent map.
     */
    private final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();
    /**
     * Each broadcast the receiver from setUp gets, in delivery order; got() filters it by action.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private AppHost host;
    private Application app;
    private String track;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1609370021_1553490387> screen;

    /**
     * Keeps the statics of other tests out of this one and this one's out of theirs: the receivers
     * in LocalBroadcastManager and the registered cache maps.
     */
    private static void resetStatics() throws Exception {
        // Clearing the static singleton drops the receivers that screens of other tests
        // registered, and the next getInstance builds a new one.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each cache file name these tests use is set back to null, so no map another test
        // registered under it is found here.
        for (String name : new String[]{"audio_cache.dat", "a.dat", "b.dat", OLD})
            AudioCacheService.putCacheMap(name, null);
    }

    @Before
    public void setUp() throws Exception {
        resetStatics();
        // Every media source reports a 1000 ms duration with no preparation delay, so playback can
        // start on any downloaded or streamed file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 0 lets the system pick a free port; url() reads the chosen one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool serves other requests while a /slow handler is blocked on its
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /page paths answer text/html, which htmlReplyIsRefused expects the cache to
            // refuse; every other path is sent as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // A response length of 0 means chunked encoding, so the body's end is known only when
            // the stream closes and a /slow download stays in progress until then.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 5000 zero bytes make the whole body; tests compare downloaded files against this
                // length.
                out.write(new byte[5000]);
                out.flush();
                // The bytes are flushed before waiting, so the client receives data and writes its
                // partial file, then the body is held until the test counts the path's latch down
                // or 10 s pass.
                if (path.startsWith("/slow"))
                    latch(path).await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor's thread sees it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // The plain 5000-byte track most tests download, play or delete.
        track = url("/track.mp3");
        // AppHost first lets the previous test's intent services finish, then resets the broadcast
        // singleton and creates and binds the services. The cache field is the same
        // AudioCacheService instance the host delivers intents to.
        host = new AppHost();
        app = host.app;
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Each short name gets ".broadcast" inserted after the sender's name, e.g.
        // "FileDownloader.DOWNLOADED" becomes P + "FileDownloader.broadcast.DOWNLOADED".
        for (String action : ("AudioCache.ALREADY_IN_CACHE AudioCache.DELETED AudioCache.ERROR AudioCache.SAVED AudioCache.LOADED"
                + " FileDownloader.DOWNLOADING FileDownloader.DOWNLOADED FileDownloader.CANCELLED FileDownloader.ERROR"
                + " AudioCacheUpdater.SAVED AudioCacheUpdater.ERROR").split(" "))
            filter.addAction(P + action.replace(".", ".broadcast."));
        // An intent carrying a category matches only a filter that lists that category, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after AppHost has reset the singleton, so this receiver hears only this
        // test's broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Releasing every latch lets any /slow handler still waiting finish its response instead
        // of sitting for up to 10 s after the test.
        for (CountDownLatch latch : latches.values())
            latch.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        // Reset again so maps this test registered cannot reach later tests.
        resetStatics();
    }

    private CountDownLatch latch(String path) {
        // computeIfAbsent hands the server thread and the test the same latch, whichever of them
        // asks first.
        return latches.computeIfAbsent(path, p -> new CountDownLatch(1));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The broadcasts received of an action named like "AudioCache.SAVED". */
    private List<Intent> got(String action) {
        // The action is transformed the same way as in setUp, so "AudioCache.SAVED" matches only P
        // + "AudioCache.broadcast.SAVED".
        return broadcasts.stream().filter(i -> (P + action.replace(".", ".broadcast.")).equals(i.getAction()))
                .collect(Collectors.toList());
    }

    private CacheItem.CacheState state(String url) {
        return cache.getCacheItem(url).state;
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // If the condition still fails after 10 s of running the host, the test fails here.
        assertTrue(host.runUntil(condition, 10000));
    }

    private Intent intent(String action, Class<?> service, String... extras) {
        // An explicit intent for the given service. Extras come as name/value pairs with each name
        // prefixed, e.g. ("FROM_URI", track) puts track under P + "extra.FROM_URI".
        Intent intent = new Intent(P + action, null, app, service);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        return intent;
    }

    /** Saves a playlist of this server's tracks as the screen's and starts it until they are shown. */
    private void start(String... paths) throws Exception {
        // The same URL array fills the first three arrays that expand takes, and every track is
        // typed remote.
        String[] urls = Arrays.stream(paths).map(this::url).toArray(String[]::new), types = new String[paths.length];
        Arrays.fill(types, "remote");
        Playlist playlist = new Playlist.PlaylistExpander("Audioplayer_1609370021_1553490387/playlist_0", "Cache")
                .expand(urls, urls, urls, types).build();
        // Saved before the screen is built, so the screen finds this playlist when it loads.
        new Playlist.PlaylistLoader(playlist).save(app, "Audioplayer_1609370021_1553490387_playlist.json");
        screen = Robolectric.buildActivity(Audioplayer_1609370021_1553490387.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Waits until the list has laid out one row per path, so tap() can reach any of them.
        await(() -> list.getChildCount() == paths.length);
    }

    private void tap(int row, int title) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Running 50 ms of delayed main-looper work first lets pending list updates settle before
        // the long press.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertTrue(list.getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows the row menu as an AlertDialog, the latest dialog shown, and its
        // list view holds the entries.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by the text of the title resource, not by position.
            if (screen.get().getString(title).equals(String.valueOf(menu.getItemAtPosition(i)))) {
                // Clicking the entry's position runs its action; no view is needed for that.
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no menu entry " + screen.get().getString(title));
    }

    @Test
    public void screenReconcilesTheCacheWhenTheServiceConnects() throws Exception {
        // kept has a real file and DOWNLOADED state, gone is marked cached but its b.mp3 is never
        // created, and played is left recorded as PLAYING.
        String kept = url("/a.mp3"), gone = url("/b.mp3"), played = url("/c.mp3");
        File file = new File(app.getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(kept, file.getPath());
        map.setState(kept, DOWNLOADED);
        map.setPath(gone, new File(app.getFilesDir(), "b.mp3").getPath());
        map.setCached(gone, true);
        map.setState(played, PLAYING);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        start("/a.mp3", "/b.mp3", "/c.mp3");
        // The first connection comes before the list is loaded; coming back connects again.
        screen.pause().stop().restart().resume();
        // After reconnecting, the cache keeps kept, drops gone whose file is missing, and turns
        // the leftover PLAYING into STOPPED.
        await(() -> cache.isCached(kept) && !cache.isCached(gone) && state(played) == STOPPED);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        start("/track.mp3");
        tap(0, R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        await(player::isPlaying);
        // Not streaming means the player took the downloaded file, whose length matches the
        // server's 5000-byte body.
        assertFalse(player.isStreaming());
        assertEquals(5000, new File(cache.getItemPath(track)).length());
    }

    @Test
    public void downloadIsKeptInTheCacheFileAcrossARestart() throws Exception {
        start("/track.mp3");
        tap(0, R.string.audio_context_menu_download);
        File saved = new File(app.getFilesDir(), "audio_cache.dat");
        // The cache file is written with the state's name in readable text, so the wait ends once
        // the download is recorded on disk.
        await(() -> saved.exists() && new String(Files.readAllBytes(saved.toPath())).contains("DOWNLOADED"));
        // With no download left running, the cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Destroys the screen and the service and drops the registered map, so the new host's
        // service must read audio_cache.dat again.
        screen.pause().stop().destroy();
        cache.onDestroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        start("/track.mp3");
        await(() -> cache.isCached(track));
        tap(0, R.string.audio_context_menu_play);
        AudioService player = host.service(AudioService.class);
        await(player::isPlaying);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelDownloadStopsItLeavesNoFileAndALaterDownloadStillWorks() throws Exception {
        String slow = url("/slow.mp3");
        start("/slow.mp3");
        tap(0, R.string.audio_context_menu_download);
        await(() -> state(slow) == DOWNLOADING);
        // The partial file lives at the item's final path; waiting for it makes sure bytes reached
        // disk before the cancel.
        File partial = new File(cache.getItemPath(slow));
        await(partial::exists);
        tap(0, R.string.audio_context_menu_cancel_download);
        await(() -> state(slow) == CANCELLED);
        // Releasing the latch closes the response, so the stopped download can finish its cleanup.
        latch("/slow.mp3").countDown();
        // One CANCELLED when asked, one when the download has stopped.
        await(() -> got("FileDownloader.CANCELLED").size() == 2);
        // The folder that held the partial file is left empty.
        assertEquals(0, partial.getParentFile().list().length);

        tap(0, R.string.audio_context_menu_download);
        await(() -> cache.isCached(slow));
        // The repeated download lands at the same path as the cancelled one, and the cancel was
        // never reported as an error.
        assertEquals(partial.getPath(), cache.getItemPath(slow));
        assertTrue(got("FileDownloader.ERROR").isEmpty());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadBeforeTheScreenBindsStaysCached() throws Exception {
        // Started before any screen exists; only AppHost's delivery hands it to the service.
        app.startService(intent("AudioCache.action.DOWNLOAD", AudioCacheService.class, "FROM_URI", track));
        await(() -> got("FileDownloader.DOWNLOADED").size() == 1);
        start("/track.mp3");
        tap(0, R.string.audio_context_menu_play);
        AudioService player = host.service(AudioService.class);
        await(player::isPlaying);
        assertTrue(cache.isCached(track));
        assertFalse(player.isStreaming());
    }

    @Test
    public void deleteDownloadRemovesTheFile() throws Exception {
        start("/track.mp3");
        cache.downloadFile(track);
        await(() -> cache.isCached(track));
        File file = new File(cache.getItemPath(track));
        tap(0, R.string.audio_context_menu_delete_download);
        await(() -> !file.exists() && !cache.isCached(track) && state(track) == READY);
        assertEquals(1, got("AudioCache.DELETED").size());

        // A delete that ends after the service is gone is still recorded and reported.
        cache.downloadFile(track);
        await(() -> cache.isCached(track));
        // Kept before onDestroy, so the check below reads the same map the late delete records
        // into.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // Returns true while the delete is still running; the service is destroyed before it ends.
        assertTrue(cache.deleteCachedFile(track));
        cache.onDestroy();
        await(() -> got("AudioCache.DELETED").size() == 2);
        assertFalse(file.exists() || map.isCached(track));
    }

    @Test
    public void playPauseRestartAndStopTheRow() throws Exception {
        start("/track.mp3");
        AudioService player = host.service(AudioService.class);
        tap(0, R.string.audio_context_menu_play);
        await(player::isPlaying);
        tap(0, R.string.audio_context_menu_pause);
        await(player::isPaused);
        // Restart sets the item's recorded size back, here from 99 to 0.
        cache.setItemSize(track, 99);
        tap(0, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getCacheItem(track).size);
        tap(0, R.string.audio_context_menu_stop);
        await(player::isReady);
    }

    @Test
    public void unboundScreenDownloadsAndDeletesThroughTheServiceIntents() throws Exception {
        // Binding to the cache service now fails, so the screen has to send it download and delete
        // intents.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        start("/track.mp3");
        tap(0, R.string.audio_context_menu_download);
        await(() -> cache.isCached(track));
        File file = new File(cache.getItemPath(track));
        tap(0, R.string.audio_context_menu_delete_download);
        await(() -> !file.exists() && !cache.isCached(track));
    }

    @Test
    public void saveCacheOnlyIfChangedAndLoadCache() throws Exception {
        String other = url("/other.mp3");
        // a.dat does not exist yet; switching to it sends one AudioCache.ERROR.
        cache.setCurrentFile("a.dat");
        await(() -> got("AudioCache.ERROR").size() == 1);
        cache.setItemState(track, READY);
        Intent save = intent("AudioCache.action.SAVE_CACHE", AudioCacheService.class).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // The first only-if-changed save follows the READY change and is answered with SAVED.
        app.startService(save);
        await(() -> got("AudioCache.SAVED").size() == 1);
        // Nothing changed since that save, so the same request starts no AudioCacheSaver.
        cache.onStartCommand(save, 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        // A change made while a save runs is not counted as saved by it.
        cache.onStartCommand(intent("AudioCache.action.SAVE_CACHE", AudioCacheService.class), 0, 2);
        // A short head start for the save begun on the line before, so the change below happens
        // while that save runs.
        Thread.sleep(5);
        cache.setItemState(url("/during.mp3"), READY);
        await(() -> got("AudioCache.SAVED").size() == 2);
        cache.onStartCommand(save, 0, 3);
        // The change made during the earlier save still counts as unsaved, so this only-if-changed
        // save starts AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        await(() -> got("AudioCache.SAVED").size() == 3);

        AudioCacheMap written = new AudioCacheMap();
        written.setState(other, DOWNLOADED);
        // a.dat now holds only other; loading it keeps track in the cache as well as adding other.
        written.save(app, "a.dat", new CancelableDownloadTask());
        app.startService(intent("AudioCache.action.LOAD_CACHE", AudioCacheService.class, "FILENAME", "a.dat"));
        await(() -> cache.hasItem(other) && cache.hasItem(track));
    }

    @Test
    public void oldestEntryPastCapacityIsEvictedWithItsFile() throws Exception {
        cache.downloadFile(track);
        await(() -> cache.isCached(track));
        File file = new File(cache.getItemPath(track));
        // defaultCacheSize more entries push the count one past capacity, so the oldest, track, is
        // evicted and its file deleted, with one DELETED broadcast.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            cache.setItemState(track + i, NONE);
        await(() -> got("AudioCache.DELETED").size() == 1);
        assertFalse(cache.hasItem(track) || file.exists());
    }

    @Test
    public void downloaderSavesIntoAFolderAndKeepsAFileWithoutOverwrite() throws Exception {
        File folder = app.getCacheDir();
        // TO_PATH naming a folder saves under the URL's last segment, here track.mp3.
        app.startService(intent("FileDownloader.action.DOWNLOAD", FileDownloader.class,
                "FROM_URI", track, "TO_PATH", folder.getPath()));
        await(() -> got("FileDownloader.DOWNLOADED").size() == 1);
        File file = new File(folder, "track.mp3");
        assertEquals(5000, file.length());
        Files.write(file.toPath(), new byte[1]);
        app.startService(intent("FileDownloader.action.DOWNLOAD", FileDownloader.class,
                "FROM_URI", track, "TO_PATH", file.getPath()).putExtra(P + "extra.OVERWRITE", false));
        await(() -> got("FileDownloader.DOWNLOADED").size() == 2);
        assertEquals(1, file.length());
        // A download of some gigabytes reads through a buffer of megabytes.
        FileDownloader.BroadcastProgressListener listener = new FileDownloader().new BroadcastProgressListener(track, null);
        // 4L << 30 is 4 GiB of total bytes; the buffer stays at most 8 << 20, which is 8 MiB.
        listener.setTotalBytes(4L << 30);
        assertTrue(listener.getBufferSize() <= 8 << 20);
    }

    @Test
    public void updaterRecordsADownloadThatEndedUnderAnotherCacheFile() throws Exception {
        String slow = url("/slow.mp3");
        cache.setCurrentFile("a.dat");
        cache.downloadFile(slow);
        await(() -> state(slow) == DOWNLOADING);
        // Switching files saves a.dat, hence one AudioCache.SAVED, while the slow download keeps
        // running.
        cache.setCurrentFile("b.dat");
        await(() -> got("AudioCache.SAVED").size() == 1);
        latch("/slow.mp3").countDown();
        // Once released, the finished download is written into a.dat by the updater, though b.dat
        // is now current.
        await(() -> got("AudioCacheUpdater.SAVED").size() == 1);
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "a.dat", new CancelableDownloadTask());
        assertTrue(saved.isCached(slow) && saved.getState(slow) == DOWNLOADED);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The same SET_DOWNLOADED request for an entry a.dat already records as downloaded is
        // answered with AudioCacheUpdater.ERROR.
        app.startService(intent("AudioCacheUpdater.action.SET_DOWNLOADED", AudioCacheUpdater.class,
                "AUDIO_CACHE_FILENAME", "a.dat", "KEY", slow));
        await(() -> got("AudioCacheUpdater.ERROR").size() == 1);
    }

    @Test
    public void eachDownloadIsCountedOnce() throws Exception {
        String first = url("/slow1.mp3"), second = url("/slow2.mp3");
        // first is asked for twice and second once; each call returns true.
        assertTrue(cache.downloadFile(first) && cache.downloadFile(first) && cache.downloadFile(second));
        await(() -> state(first) == DOWNLOADING);
        cache.cancelDownload(first);
        await(() -> state(first) == CANCELLED);
        // The downloader keeps running for the queued download: stopping itself would drop it.
        assertFalse(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        // Releasing first's stream lets its cancelled download end, so the queued download of
        // second starts.
        latch("/slow1.mp3").countDown();
        await(() -> state(second) == DOWNLOADING);
        assertFalse(shadowOf(cache).isForegroundStopped());
        latch("/slow2.mp3").countDown();
        await(() -> cache.isCached(second));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Two DOWNLOADING broadcasts, one per distinct URL, though three downloads were requested.
        assertEquals(2, got("FileDownloader.DOWNLOADING").size());

        assertTrue(cache.downloadFile(second));
        // A download of an already cached URL is answered with ALREADY_IN_CACHE and leaves the
        // service out of the foreground.
        await(() -> got("AudioCache.ALREADY_IN_CACHE").size() == 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOlderThanTheRunningDownloadIsIgnored() throws Exception {
        String slow = url("/slow.mp3");
        app.startService(intent("FileDownloader.action.DOWNLOAD", FileDownloader.class, "FROM_URI", slow,
                "TO_PATH", new File(app.getCacheDir(), "slow.mp3").getPath()).putExtra(P + "extra.TIMESTAMP", 1000L));
        await(() -> got("FileDownloader.DOWNLOADING").size() == 1);
        app.startService(intent("FileDownloader.action.CANCEL", FileDownloader.class, "FROM_URI", slow).putExtra(P + "extra.TIMESTAMP", 999L));
        // A cancel stamped 999, older than the running download's 1000, sends no CANCELLED within
        // 300 ms.
        assertFalse(host.runUntil(() -> got("FileDownloader.CANCELLED").size() > 0, 300));
        // The matching stamp 1000 does cancel it.
        app.startService(intent("FileDownloader.action.CANCEL", FileDownloader.class, "FROM_URI", slow).putExtra(P + "extra.TIMESTAMP", 1000L));
        await(() -> got("FileDownloader.CANCELLED").size() > 0);
        // A cancel with no extras at all cancels whatever runs.
        int cancels = got("FileDownloader.CANCELLED").size();
        app.startService(intent("FileDownloader.action.CANCEL", FileDownloader.class));
        await(() -> got("FileDownloader.CANCELLED").size() > cancels);
    }

    @Test
    public void htmlReplyIsRefused() throws Exception {
        String page = url("/page.mp3");
        cache.downloadFile(page);
        await(() -> state(page) == ERROR);
        Intent error = got("AudioCache.ERROR").get(0);
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        // The error message names the refused content type, and no file is left at the item's
        // path.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getItemPath(page)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception {
        cache.setCurrentFile("a.dat");
        await(() -> got("AudioCache.ERROR").size() == 1);
        cache.setItemState(track, READY);
        // Saving and then loading the same file: only the saver is started, and the load is not
        // answered yet.
        cache.onStartCommand(intent("AudioCache.action.SAVE_CACHE", AudioCacheService.class, "FILENAME", "a.dat"), 0, 1);
        cache.onStartCommand(intent("AudioCache.action.LOAD_CACHE", AudioCacheService.class, "FILENAME", "a.dat"), 0, 2);
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        // Running the saver's job lets the waiting load go ahead and send LOADED.
        host.service(AudioCacheSaver.class).onStartCommand(saver, 0, 1);
        await(() -> got("AudioCache.LOADED").size() == 1);
    }

    @Test
    public void oldCacheFileIsMergedThenDeletedAndMarkedNotFound() throws Exception {
        String other = url("/other.mp3");
        AudioCacheMap old = new AudioCacheMap();
        old.setState(other, DOWNLOADED);
        old.save(app, OLD, new CancelableDownloadTask());
        start("/track.mp3");
        // The old file's entries are merged into the cache and the file is removed; a preference
        // keyed "notfound_" plus its name records that it is gone.
        await(() -> cache.hasItem(other) && !app.getFileStreamPath(OLD).exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + OLD, false));
    }
}
