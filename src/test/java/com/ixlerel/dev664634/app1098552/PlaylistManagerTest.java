/*
 * Tests the four playlist manager services over the same served m3u, reaching each one by
 * reflection. Each parameter gives a screen name and a space-separated list of static method
 * names. The constructor turns these into the manager class, the action and broadcast prefix, and
 * the names of the accessors and status checks. Each test starts intents through the host app and
 * compares the broadcasts that ServedPlaylist records, in order. setUp clears the manager's static
 * playlist and starts the server on port 8000, and tearDown closes it.
 */
package com.ixlerel.dev664634.app1098552;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/**
 * Each of the four playlist managers, started with its intents, over the launcher's track arrays
 * whose remote m3u (http://localhost:8000/playlist.m3u) is served here with two entries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The screen, and the names of the manager's playlist accessors and of its two status checks.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The second column holds the suffix used with get/set for the playlist accessor, then the
        // two checks used as names[1] and names[2]; the last manager has plain isLoading and
        // isSaving checks.
        return Arrays.asList(new Object[][]{
                {"1609370021_1553490387", "LoadedPlaylist isLoadingOrExpanding isSavingOrExpanding"},
                {"1609432883_c2dfba0352", "CurrentPlaylist isLoadingOrExpanding isSavingOrExpanding"},
                {"1609450744_f8025a1428", "SharedPlaylist isLoadingOrExpanding isSavingOrExpanding"},
                {"1609453685_081ab2c20f", "CurrentPlaylist isLoading isSaving"}});
    }

    private static final String EXTRA = ServedPlaylist.EXTRA;
    private final Class<?> manager;
    /**
     * The prefix serves both as the start of every action (prefix + "action." + name) and as the
     * filter handed to ServedPlaylist for the broadcasts it records.
     */
    private final String prefix;
    private final String[] names;
    private final AppHost host = new AppHost();
    private ServedPlaylist served;

    public PlaylistManagerTest(String screen, String names) throws Exception {
        // A screen with no matching manager class makes Class.forName throw, so that parameter
        // fails at construction.
        manager = Class.forName("com.ixlerel.dev664634.app1098552.Audioplayer_" + screen + "_PlaylistManager");
        prefix = "com.ixlerel.dev664634.app1098552.Audioplayer_" + screen + ".PlaylistManager.";
        this.names = names.split(" ");
    }

    @Before
    public void setUp() throws Exception {
        // The accessor is static, so a playlist left by an earlier test would otherwise carry
        // over.
        setPlaylist(null);
        served = new ServedPlaylist(8000, prefix, "/playlist.m3u", "#EXTINF:-1,Radio\nlive\n#EXTINF:60,Song\nsong.mp3\n");
    }

    @After
    public void tearDown() {
        served.close();
    }

    /**
     * Matches by name only and invokes with a null receiver, so only static methods can be called,
     * and the arguments must suit the first method of that name that is found.
     */
    private Object call(String method, Object... arguments) throws Exception {
        for (Method declared : manager.getDeclaredMethods()) {
            if (declared.getName().equals(method))
                return declared.invoke(null, arguments);
        }
        throw new NoSuchMethodException(method);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        call("set" + names[0], playlist);
    }

    private Playlist playlist() throws Exception {
        return (Playlist) call("get" + names[0]);
    }

    private Intent intent(String action, String fileName) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
        // A null file name leaves the FILENAME extra out entirely, which the SAVE with no file
        // name relies on to get ERROR_SAVING.
        return fileName != null ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent;
    }

    /**
     * Expands from the launcher's track arrays and saves the result.
     */
    private Intent expand(String fileName) {
        // Every manager is fed the launcher screen's arrays, whichever screen the parameter names;
        // SAVE_AFTER_EXPANDING makes a successful expand report PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        return intent("EXPAND", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1609370021_1553490387_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1609370021_1553490387_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1609370021_1553490387_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1609370021_1553490387_track_types);
    }

    /**
     * Starts the intents and checks the broadcasts they bring.
     */
    private void expect(String broadcasts, Intent... intents) throws Exception {
        // Clearing first means only the broadcasts of these intents are compared.
        served.heard.clear();
        for (Intent intent : intents)
            host.app.startService(intent);
        // Waits up to 10000 for the exact list, and the assertEquals that follows shows the actual
        // list if the wait timed out.
        host.runUntil(() -> served.heard.toString().equals(broadcasts), 10000);
        assertEquals(broadcasts, served.heard.toString());
    }

    private static Playlist emptyPlaylist() {
        return new Playlist.PlaylistExpander("screen/playlist_0", "Screen").build();
    }

    @Test
    public void answersLoadSaveAndExpandWithTheirBroadcastsAndStatuses() throws Exception {
        // The broadcasts, in order, come from a LOAD of a missing file (NOT_FOUND), a LOAD with an
        // empty name, an EXPAND with no playlist set, and a SAVE with no playlist set.
        expect("[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_LOADING, ERROR ERROR_EXPANDING, ERROR ERROR_SAVING]",
                intent("LOAD", "list.json"), intent("LOAD", ""), expand("list.json"), intent("SAVE", "list.json"));
        setPlaylist(emptyPlaylist());
        expect("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", expand("list.json"));
        assertEquals(PlaylistStatus.SAVED, call("readStatus", host.app));
        Playlist expanded = playlist();
        // The m3u at index 3 of the four array tracks is replaced by its two entries, so the song
        // lands at index 4.
        assertEquals("http://localhost:8000/song.mp3", expanded.getUrl(4));
        expect("[ERROR ERROR_SAVING]", intent("SAVE", null));

        setPlaylist(null);
        // Clearing the playlist and loading the file saved by the expand must give back the same
        // tracks.
        expect("[PLAYLIST_LOADED]", intent("LOAD", "list.json"));
        assertTrue(expanded.hasSameTracks(playlist()));
    }

    private void stamp(long timestamp) throws Exception {
        // Rewrites only the "timestamp" field of the saved JSON, so the file's age can be set
        // without changing its playlist.
        Path file = host.app.getFileStreamPath("list.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), "UTF-8")).put("timestamp", timestamp);
        Files.write(file, json.toString().getBytes("UTF-8"));
    }

    @Test
    public void loadRejectsAFileOlderThanADayOrFromTheFutureUnlessMaxAgeIsZero() throws Exception {
        new Playlist.PlaylistLoader(emptyPlaylist()).save(host.app, "list.json");
        long day = 86400000L, now = System.currentTimeMillis();
        // A minute past a day old is reported STALE by a plain LOAD.
        stamp(now - day - 60000);
        expect("[PLAYLIST_NOT_LOADED STALE]", intent("LOAD", "list.json"));
        // The intent from createLoadIntent loads the same day-old file that a plain LOAD rejected.
        expect("[PLAYLIST_LOADED]", (Intent) call("createLoadIntent", host.app, "list.json"));
        // An hour in the future is rejected even when the maximum age is given explicitly as a
        // day.
        stamp(now + 3600000);
        expect("[PLAYLIST_NOT_LOADED STALE]", intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", day));
        // A minute under a day loads, and the status reads FRESH.
        stamp(now - day + 60000);
        expect("[PLAYLIST_LOADED]", intent("LOAD", "list.json"));
        assertEquals(PlaylistStatus.FRESH, call("readStatus", host.app));
        // A file that holds no playlist ends the load as an error, not as a load still running.
        Files.write(host.app.getFileStreamPath("list.json").toPath(), "no playlist".getBytes("UTF-8"));
        expect("[PLAYLIST_NOT_LOADED ERROR_LOADING]", intent("LOAD", "list.json"));
        // The first status check reports false once the failed load has ended.
        assertFalse((Boolean) call(names[1], host.app));
    }

    @Test
    public void cancelWinsOverAnExpandUnderWayAndOverALoadedFile() throws Exception {
        Playlist playlist = emptyPlaylist();
        setPlaylist(playlist);
        // Nothing counts this latch down in this test, so the served request stays held and the
        // expand stays under way.
        served.gate = new CountDownLatch(1);
        new Playlist.PlaylistLoader(playlist).save(host.app, "list.json");
        host.app.startService(expand("list.json"));
        assertTrue(host.runUntil(() -> served.requests == 1, 10000));
        assertEquals(PlaylistStatus.EXPANDING, call("readStatus", host.app));
        assertTrue((Boolean) call("isExpanding", host.app));
        // Both status checks report true while the expansion is held, for every manager.
        assertTrue((Boolean) call(names[1], host.app) && (Boolean) call(names[2], host.app));

        expect("[ERROR CANCELLED_EXPANDING]", intent("CANCEL", null));
        // The cancelled expand leaves the very same playlist object in place.
        assertSame(playlist, playlist());
        // A LOAD after the cancel reports CANCELLED_LOADING and does not replace the playlist from
        // the saved file.
        expect("[ERROR CANCELLED_LOADING]", intent("LOAD", "list.json"));
        assertSame(playlist, playlist());
    }
}
