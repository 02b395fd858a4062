/*
 * Checks that the package's launch intent opens the player screen and that, started with that
 * intent, the screen lists the titles of the shipped string array in their order. AppHost resets
 * what earlier tests left and runs services and the main looper while the test waits.
 */
package com.ixlerel.dev664634.app1098552;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    @Test
    public void launcherScreenListsTheShippedTracks() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audioplayer_1609370021_1553490387.class.getName(), launch.getComponent().getClassName());
        Audioplayer_1609370021_1553490387 activity =
                Robolectric.buildActivity(Audioplayer_1609370021_1553490387.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = host.app.getResources().getStringArray(R.array.Audioplayer_1609370021_1553490387_track_titles);
        // Waits up to 20 s until the adapter is set and holds one item per shipped title.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == titles.length, 20000));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
    }
}
