/*
 * Runs the launcher activity under Robolectric against a served m3u of 30 entries, and waits for
 * both a named broadcast and the expanded list. Every started screen is kept in a list so that
 * tearDown can destroy those still alive. The tests cover the first start, which expands, saves,
 * and then loads the saved file on the next start. They also cover refresh, which remembers the
 * scroll position and shows a spinner until the expand ends.
 */
package com.ixlerel.dev664634.app1098552;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The launcher screen's playlist with its shipped arrays, whose remote m3u
 * (http://localhost:8000/playlist.m3u) is served here with 30 entries.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private final AppHost host = new AppHost();
    private final List<ActivityController<Audioplayer_1609370021_1553490387>> screens = new ArrayList<>();
    private ServedPlaylist served;

    @Before
    public void setUp() throws Exception {
        // Clears the static playlist so the first start finds nothing already loaded.
        Audioplayer_1609370021_1553490387_PlaylistManager.setLoadedPlaylist(null);
        // The first entry is a live radio, then 29 songs follow ("entry1.mp3" to "entry29.mp3"),
        // for 30 entries.
        StringBuilder m3u = new StringBuilder("#EXTINF:-1,Radio\nlive\n");
        for (int i = 1; i < 30; i++)
            m3u.append("#EXTINF:60,Entry ").append(i).append("\nentry").append(i).append(".mp3\n");
        served = new ServedPlaylist(8000, "com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.",
                "/playlist.m3u", m3u.toString());
    }

    @After
    public void tearDown() {
        served.close();
        // Screens destroyed by the test itself are skipped.
        for (ActivityController<Audioplayer_1609370021_1553490387> screen : screens) {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
    }

    /**
     * Starts the screen and runs it until the broadcast is heard and the expanded list shown.
     */
    private ActivityController<Audioplayer_1609370021_1553490387> start(String until) throws Exception {
        ActivityController<Audioplayer_1609370021_1553490387> screen =
                Robolectric.buildActivity(Audioplayer_1609370021_1553490387.class).setup();
        screens.add(screen);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // 33 rows means the four array tracks with the m3u among them replaced by its 30 entries;
        // the wait also needs the named broadcast, for up to 20000.
        assertTrue(host.runUntil(() -> served.heard.contains(until) && list.getAdapter().getItemCount() == 33, 20000));
        AudioItem entry = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3);
        // Row 3 is the m3u's first entry, with its relative "live" resolved against the server.
        assertEquals("Radio http://localhost:8000/live", entry.title + " " + entry.url);
        return screen;
    }

    @Test
    public void expandsTheServedPlaylistSavesItAndLoadsTheSavedFileOnTheNextStart() throws Exception {
        // With no saved file, the first start reports NOT_FOUND, then expands and saves.
        start("PLAYLIST_SAVED").pause().stop().destroy();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", served.heard.subList(0, 3).toString());
        // The saved file is named after the screen and lies in the app's files directory.
        assertTrue(host.app.getFileStreamPath("Audioplayer_1609370021_1553490387_playlist.json").isFile());

        // With the server stopped, the second start can only fill its list from the saved file.
        served.server.stop(0);
        served.heard.clear();
        start("PLAYLIST_LOADED");
        assertFalse(served.heard.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshKeepsTheListPositionAndExpandsAgainWithTheSpinnerTurning() throws Exception {
        Audioplayer_1609370021_1553490387 screen = start("PLAYLIST_SAVED").get();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Row 10 is placed at the top, and idling the main looper lets the layout apply the
        // scroll.
        layout.scrollToPositionWithOffset(10, 0);
        shadowOf(screen.getMainLooper()).idle();

        // Holds the refresh's request at the server, so the spinner can be checked while the
        // expand waits.
        served.gate = new CountDownLatch(1);
        served.heard.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Clicking refresh stores the first visible row in the activity's preferences under
        // "listIndex".
        assertEquals(10, screen.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
        // Scrolling away shows that the later position comes from the stored index.
        layout.scrollToPosition(0);
        // The second request is the refresh's, the first having come from the start.
        assertTrue(host.runUntil(() -> served.requests == 2, 10000));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Audioplayer_1609370021_1553490387_PlaylistManager.isExpanding(screen));

        // Releasing the held request lets the expand finish.
        served.gate.countDown();
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 10000));
        assertEquals("PLAYLIST_EXPANDED", served.heard.get(0));
        shadowOf(screen.getMainLooper()).idle();
        // The saved row is scrolled back into view.
        assertTrue(layout.findFirstCompletelyVisibleItemPosition() <= 10 && layout.findLastCompletelyVisibleItemPosition() >= 10);

        // An expand that fails (the manager has no playlist to expand) stops the spinner too.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Clearing the playlist before waiting makes the expand started by the click fail.
        Audioplayer_1609370021_1553490387_PlaylistManager.setLoadedPlaylist(null);
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 10000));
        assertTrue(served.heard.contains("ERROR ERROR_EXPANDING"));
    }
}
