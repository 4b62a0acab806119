/*
 * Robolectric tests of ColumnGridLayoutManager's span count on large and normal screens, and of
 * how CustomCheckboxPreference binds its title.
 */
package com.selrilin.lagubtsoffline.rasendria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Attaches a grid of the given width with a span of 2. */
    private static RecyclerView attachGrid(int width) {
        // Each call sets up a fresh activity whose whole content is the grid, at the given width
        // in pixels, and the manager starts with a span of 2.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(grid, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return grid;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenSpanFollowsTheWidthOnceItIsLaidOut() {
        // grid_width 360dp at mdpi: a column of 180px is the target.
        RecyclerView grid = attachGrid(900);
        GridLayoutManager narrow = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(2, narrow.getSpanCount());
        // Running the main looper lets layout happen, and the span changes only then.
        shadowOf(Looper.getMainLooper()).idle();
        // 900 px over a 180 px column gives 5.
        assertEquals(5, narrow.getSpanCount());

        // attached again, the span is worked out from the given 2 once more, not from 5
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid, new ViewGroup.LayoutParams(900, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, narrow.getSpanCount());

        GridLayoutManager wide = (GridLayoutManager) attachGrid(1200).getLayoutManager();
        shadowOf(Looper.getMainLooper()).idle();
        // 1200 / 180 is about 6.7, and the span asserted is 7.
        assertEquals(7, wide.getSpanCount());
    }

    @Test
    public void normalScreenKeepsTheGivenSpan() {
        // The default configuration is not large, so the span stays at the given 2.
        GridLayoutManager grid = (GridLayoutManager) attachGrid(900).getLayoutManager();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getSpanCount());
    }

    @Test
    public void checkboxTitleIsNoLongerSingleLine() {
        Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        LinearLayout view = new LinearLayout(context);
        view.addView(title);
        // Binding looks up the view with android.R.id.title, and afterwards that view must allow
        // more than one line.
        new CustomCheckboxPreference(context).onBindViewHolder(new PreferenceViewHolder(view));
        assertFalse(title.isSingleLine());
    }
}
