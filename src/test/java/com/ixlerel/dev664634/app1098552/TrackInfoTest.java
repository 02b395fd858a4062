/*
 * Serves /7.html from a local JDK HttpServer that counts hits in pageHits, waits on hold, and
 * answers with page plus an icy-name header. Before each test, setUp saves a four-row playlist to
 * the playlist JSON file the screens load. Each test starts a screen, long-presses a row, taps its
 * first menu entry and reads the visible texts of the info dialog, with
 * ShadowMediaMetadataRetriever supplying tags or exceptions keyed by DataSource. Tests also check
 * the screens' own fields, such as trackInfoTask, trackInfoUrl and lastBadHtml, and use pageHits
 * to show that a station page was fetched once.
 */
package com.ixlerel.dev664634.app1098552;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Track info" in a row's menu: the progress dialog (3), then the info dialog (2), on the complete
 * screen and on the four screens that read it through their own callbacks. A live stream
 * is a JDK HttpServer on localhost serving 7.html.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class TrackInfoTest {

    /**
     * The lines expected for the default page. Each number in them also appears among the page's
     * comma-separated fields.
     */
    private static final String STATION = "Listeners: 5 (4 unique)\nPeak listeners: 12\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps";

    private AppHost host;
    private HttpServer server;
    /**
     * Atomic because it is incremented on the server's thread and read by the test.
     */
    private final AtomicInteger pageHits = new AtomicInteger();
    /**
     * Read on each request, so a test can swap it before the screen asks.
     */
    private volatile String page = "<html><body>5,1,12,100,4,128,Song, live</body></html>";
    /**
     * A count of 0 answers at once. A test sets a count of 1 to keep a request pending, and
     * tearDown counts down so a held handler ends before the server stops.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private String remoteUrl;
    private String streamUrl;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageHits.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and still answers.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        remoteUrl = base + "/track.mp3";
        // Only /7.html has a context, so requests for these two paths get the JDK server's 404.
        streamUrl = base + "/stream";
        // Saved before any screen starts, and saved again by tests that need a different stream
        // URL.
        savePlaylist(streamUrl);
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
    }

    /** Rows: the asset tone, a remote file, a live stream, an asset that is not there. */
    private void savePlaylist(String stream) throws Exception {
        // The four arrays are read by index, one entry each per row. Row 2 is the live stream at
        // the given URL, and row 3 names an asset that is not packaged.
        Playlist playlist = new Playlist.PlaylistExpander("Audioplayer_1609370021_1553490387/playlist_0", "Test")
                .expand(new String[]{"tone.wav", remoteUrl, stream, "missing.wav"},
                        new String[]{"Tone", "Remote", "Radio", "Missing"},
                        new String[]{"The tone", "A file", "A stream", "Gone"},
                        new String[]{"asset", "remote", "stream", "asset"}).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audioplayer_1609370021_1553490387_playlist.json");
    }

    private <T extends Audioplayer_1609370021_1553490387> ActivityController<T> start(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits for exactly four rows, one per playlist entry.
        assertTrue(host.runUntil(() -> list.getChildCount() == 4, 20000));
        return controller;
    }

    /** Long-presses the row, taps "Track info" in its menu and returns the progress dialog. */
    private ProgressDialog tapTrackInfo(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 0 is tapped only after it is checked to be "Track info".
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }

    /** Waits for the info dialog and returns its shown texts, one a line. */
    private String infoDialog() throws Exception {
        // Waits for a showing support AlertDialog. The row menu and the progress dialog are
        // android.app dialogs, so they never end the wait.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Only visible views count, but a visible view with empty text still adds an empty
            // line.
            if (view.getVisibility() == TextView.VISIBLE)
                texts.append(texts.length() > 0 ? "\n" : "").append(view.getText());
        }
        return texts.toString();
    }

    private void closeInfoDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Tags for the asset tone, matched by its offset in the app's assets. */
    private void tagAsset() throws Exception {
        // Robolectric keys an asset's file descriptor by this string, so the tags registered below
        // match the tone when the screen opens it through the same asset. The transform stays set
        // for the rest of the test.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audioplayer_1609370021_1553490387/tone.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        tag(source, "Tone Artist", "Tone Album", "Chimes");
    }

    private static void tag(DataSource source, String artist, String album, String genre) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, genre);
    }

    private static DataSource remoteSource(String url) {
        // Keys tags or exceptions by the URL with no headers.
        return DataSource.toDataSource(url, new HashMap<String, String>());
    }

    @Test
    public void completeScreenShowsAnAssetTracksInfo() throws Exception {
        Audioplayer_1609370021_1553490387 screen = start(Audioplayer_1609370021_1553490387.class).get();
        tapTrackInfo(screen, 0);
        // The asset row is read through an AssetTrackInfoTask.
        assertTrue(screen.trackInfoTask instanceof AssetTrackInfoTask);
        assertEquals("Tone\nThe tone", infoDialog());
    }

    @Test
    public void completeScreenShowsARemoteFilesInfo() throws Exception {
        Audioplayer_1609370021_1553490387 screen = start(Audioplayer_1609370021_1553490387.class).get();
        tapTrackInfo(screen, 1);
        assertTrue(screen.trackInfoTask instanceof RemoteTrackInfoTask);
        assertEquals("Remote\nA file", infoDialog());
    }

    @Test
    public void completeScreenShowsALiveStreamsStationData() throws Exception {
        Audioplayer_1609370021_1553490387 screen = start(Audioplayer_1609370021_1553490387.class).get();
        tapTrackInfo(screen, 2);
        // The live-stream row adds the server's icy-name, an online status and the STATION lines
        // between the title and the description.
        assertEquals("Radio\n\nTest Radio\nStatus: online\n" + STATION + "\nA stream", infoDialog());
    }

    @Test
    public void audioPlayerActivityShowsAnAssetsTags() throws Exception {
        tagAsset();
        AudioPlayerActivity screen = start(AudioPlayerActivity.class).get();
        tapTrackInfo(screen, 0);
        assertEquals("Tone\nTone Artist\nTone Album", infoDialog());
        // The genre is kept in a field rather than shown in the dialog.
        assertEquals("Chimes", screen.trackInfoGenre);
        assertEquals("tone.wav", screen.trackInfoUrl);
    }

    @Test
    public void screen1609432883ShowsARemoteFilesTags() throws Exception {
        tag(remoteSource(remoteUrl), "Remote Artist", "Remote Album", "Jazz");
        Audioplayer_1609432883_c2dfba0352 screen = start(Audioplayer_1609432883_c2dfba0352.class).get();
        tapTrackInfo(screen, 1);
        assertEquals("Remote\nRemote Artist\nRemote Album", infoDialog());
        assertEquals("Jazz", screen.trackInfoGenre);
        assertEquals(remoteUrl, screen.trackInfoUrl);
    }

    @Test
    public void screen1609450744ShowsALiveStreamsStationData() throws Exception {
        Audioplayer_1609450744_f8025a1428 screen = start(Audioplayer_1609450744_f8025a1428.class).get();
        tapTrackInfo(screen, 2);
        assertEquals("Radio\n\nTest Radio\nStatus: online\n" + STATION + "\nA stream", infoDialog());
    }

    @Test
    public void screen1609453685ShowsTheTitleOfAnUnreadableFileAndToastsAMissingOne() throws Exception {
        // Reading the remote file's tags fails, so only its title is shown.
        ShadowMediaMetadataRetriever.addException(remoteSource(remoteUrl), new IllegalArgumentException());
        Audioplayer_1609453685_081ab2c20f screen = start(Audioplayer_1609453685_081ab2c20f.class).get();
        tapTrackInfo(screen, 1);
        assertEquals("Remote", infoDialog());
        assertEquals(remoteUrl, screen.trackInfoUrl);
        closeInfoDialog();

        // Row 3's asset is missing, so the progress dialog closes with a toast and no info dialog
        // follows.
        ProgressDialog progress = tapTrackInfo(screen, 3);
        assertTrue(host.runUntil(() -> !progress.isShowing(), 5000));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedStationReadStillShowsTheTitleAndIsNotAskedAgain() throws Exception {
        // Binds a free port and then closes it, so the URL points at a port nothing listens on.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        savePlaylist(unreachable);
        Audioplayer_1609370021_1553490387 complete = start(Audioplayer_1609370021_1553490387.class).get();
        tapTrackInfo(complete, 2);
        // A station read that fails leaves only the title and description.
        assertEquals("Radio\nA stream", infoDialog());
        complete.finish();

        // A page the screen cannot read as station data; lastBadHtml then records the stream URL.
        page = "<html><body>not the page</body></html>";
        savePlaylist(streamUrl);
        AudioPlayerActivity screen = start(AudioPlayerActivity.class).get();
        tapTrackInfo(screen, 2);
        assertEquals("Radio\nA stream", infoDialog());
        assertEquals(streamUrl, screen.lastBadHtml);
        closeInfoDialog();
        tapTrackInfo(screen, 2);
        assertEquals("Radio\nA stream", infoDialog());
        // Only the first AudioPlayerActivity tap fetched the page. The unreachable URL's port was
        // never this server's, and the second tap did not ask again.
        assertEquals(1, pageHits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Keeps the station request waiting, so the task is still running when it is cancelled.
        hold = new CountDownLatch(1);
        Audioplayer_1609370021_1553490387 screen = start(Audioplayer_1609370021_1553490387.class).get();
        ProgressDialog progress = tapTrackInfo(screen, 2);
        TrackInfoTask task = screen.trackInfoTask;
        progress.cancel();
        // Runs the cancel listener queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackItem);
        // Releases the handler so the cancelled task can finish.
        hold.countDown();
        assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
        assertFalse(progress.isShowing());
        // No info dialog follows a cancelled task, so the latest dialog is still the progress
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !screen.showingTrackInfo);
    }

    @Test
    public void infoDialogComesBackAfterTheScreenIsRecreated() throws Exception {
        ActivityController<Audioplayer_1609370021_1553490387> controller = start(Audioplayer_1609370021_1553490387.class);
        tapTrackInfo(controller.get(), 2);
        String shown = infoDialog();
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreating shows a new dialog with the same texts, and pageHits at 1 shows the station
        // page was not fetched again.
        controller.recreate();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(shown, infoDialog());
        assertEquals(1, pageHits.get());
    }
}
