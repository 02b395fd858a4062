/*
 * Robolectric tests for the app's list, grid, preference and image-loading setup, each on its own
 * activity. The list test lets content load, then tears the screen down and checks the list has
 * let go of its adapter and rows. The grid test runs spanCounts three times: twice with a context
 * whose dynamic_grid is on, and once with it forced off. The last two tests check the preference's
 * title wrapping after binding and Glide's decode format.
 */
package com.ixlerel.dev664634.app1098552;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void theScreensListDropsItsAdapterWhenDetached() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Audioplayer_1609370021_1553490387> screen =
                Robolectric.buildActivity(Audioplayer_1609370021_1553490387.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        // The list must first hold an adapter and at least one row, within the limit of 20000.
        // Otherwise the null and zero checks below would pass even if nothing had ever loaded.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 20000));
        // Stepping through pause, stop and destroy in lifecycle order takes the list off the
        // screen, which is what makes it drop its adapter.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    /**
     * Span counts of a grid manager, before and after the first layout of a list that wide, and
     * after the list is taken off the screen and shown again.
     */
    private static int[] spanCounts(Activity activity, Context context, int columns, int width) {
        RecyclerView list = new RecyclerView(context);
        // The grid is built from the given context, so that context's resources decide whether the
        // span count may follow the width.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(context, columns);
        list.setLayoutManager(grid);
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 100));
        int beforeLayout = grid.getSpanCount();
        // Idling the main looper runs the pending layout pass, the first point at which the list
        // has a width.
        shadowOf(Looper.getMainLooper()).idle();
        int afterLayout = grid.getSpanCount();
        // Swapping in a plain view detaches the list, and setting it back attaches it again at the
        // same width.
        activity.setContentView(new View(activity));
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return new int[]{beforeLayout, afterLayout, grid.getSpanCount()};
    }

    @Test
    public void columnGridSpanCountFollowsTheListWidth() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // grid_width is 360dp, 360 px here: 3 columns want items 120 px wide. Until laid out the
        // list has no width and keeps 3; 1000 / 8 = 125 is then the nearest (9 gives 111). Shown
        // again, the list starts from the 3 columns asked for, not from the 8 it had.
        assertArrayEquals(new int[]{3, 8, 8}, spanCounts(activity, activity, 3, 1000));
        // At most nine counts are tried: 1 to 9, however wide the list.
        assertArrayEquals(new int[]{1, 9, 9}, spanCounts(activity, activity, 1, 100000));
        // Where the grid is not dynamic the column count stays.
        final Resources base = activity.getResources();
        final Resources fixed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Only dynamic_grid reads as false; every other id keeps its real value, so
                // nothing but the dynamic switch changes.
                return id != R.bool.dynamic_grid && super.getBoolean(id);
            }
        };
        // The activity still hosts the list, but the grid reads its resources through this
        // wrapper.
        Context notDynamic = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return fixed;
            }
        };
        assertArrayEquals(new int[]{3, 3, 3}, spanCounts(activity, notDynamic, 3, 1000));
    }

    @Test
    public void checkboxPreferenceTitleWrapsAfterBinding() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download tracks only over Wi-Fi, never over the mobile network");
        View row = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = row.findViewById(android.R.id.title);
        // Before binding, the inflated row's title is single-line, so the later check shows the
        // change comes from onBindViewHolder.
        assertTrue(title.isSingleLine());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }

    @Test
    public void glideStartsWithTheModulesDecodeFormat() throws Exception {
        Glide glide = Glide.get(Robolectric.buildActivity(Activity.class).get());
        // getDecodeFormat is not public, so it is reached by reflection with setAccessible.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
