/*
 * Checks that ColumnGridLayoutManager derives its span count from the laid-out width. In landscape
 * it raises the column count so columns stay close to the upright width, and when upright it keeps
 * the requested count.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The layout manager is attached while the view has no width yet; it sets its span count once
     * the view is laid out.
     */
    private RecyclerView laidOut() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView view = new RecyclerView(controller.get());
        view.setLayoutManager(new ColumnGridLayoutManager(controller.get(), 2));
        controller.get().setContentView(view);
        controller.start().resume().visible();
        // Running the main looper's pending tasks lets the layout pass happen, which is when the
        // span count gets set.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Reads the span count through GridLayoutManager, which the cast requires
     * ColumnGridLayoutManager to extend.
     */
    private int spanCount(RecyclerView view) {
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void landscapeColumnsAreAsWideAsUprightOnes() {
        RecyclerView view = laidOut();
        assertEquals(640, view.getWidth());
        // upright screen 360 wide, 2 columns of 180: 640 / 4 = 160 comes closest
        assertEquals(4, spanCount(view));
        // A new manager on a view that already has its width reaches 4 with no further layout
        // pass.
        view.setLayoutManager(new ColumnGridLayoutManager(view.getContext(), 2));
        assertEquals(4, spanCount(view));
        // detached and attached again, it still works from the requested 2
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        assertEquals(4, spanCount(view));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void uprightKeepsRequestedColumns() {
        // Width 360 split into the requested 2 gives columns of 180, the upright size, so the
        // count stays 2.
        assertEquals(2, spanCount(laidOut()));
    }
}
