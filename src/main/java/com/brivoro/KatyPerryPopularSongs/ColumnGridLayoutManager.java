/*
 * Adapts a grid's column count to the width its RecyclerView actually has. The count set through
 * setSpanCount is kept as the requested value. Each time the manager is attached to a window,
 * calculateSpanCount turns it into an adjusted count and passes that straight to the base class.
 * If the view has no width yet, a one-shot layout listener runs the same calculation once layout
 * has happened.
 */
package com.brivoro.KatyPerryPopularSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The requested count. Adjusted counts go to super.setSpanCount directly, so they never
     * overwrite it.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive. It is reset to an empty reference
     * on detach, and calculateSpanCount then returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView =
            new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        int maxSpanCount = calculateSpanCount(this.spanCount);
        super.setSpanCount(maxSpanCount);
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView view = this.recyclerView.get();
        if (view == null) {
            return spanCount;
        } else if (view.getWidth() == 0) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return spanCount;
        }

        Context context = view.getContext();
        if (DisplayUtil.shouldAdjustColumns(context)) {
            // find the number of columns whose width is closest to the screen width divided by the requested span count
            int realWidth = view.getWidth();
            int screenWidth = DisplayUtil.getScreenWidth(context);
            int targetWidth = screenWidth / spanCount;
            int maxSpanCount = spanCount;
            int distance = Integer.MAX_VALUE;
            int prevDistance = Integer.MAX_VALUE;
            // Tries at most nine counts. Example: realWidth 1000, screenWidth 600, spanCount 2
            // gives a target of 300. For i=2 the difference is 200, for i=3 it is 33, and for i=4
            // it is 50, which stops the loop, so the result is 3.
            for (int i = spanCount; i < spanCount + 9; i++) {
                int columnWidth = realWidth / i;
                int difference = Math.abs(columnWidth - targetWidth);
                if (difference < distance) {
                    maxSpanCount = i;
                    distance = difference;
                } else if (difference > prevDistance) {
                    // The difference grew from the previous step, so larger counts are assumed to
                    // drift further from the target.
                    break;
                }
                prevDistance = difference;
            }
            return maxSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view) {
            this.recyclerView = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed before recalculating so the adjustment runs only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // spanCount here is the outer manager's requested count, which the adjusted one
            // leaves in place.
            int maxSpanCount = calculateSpanCount(spanCount);
            ColumnGridLayoutManager.super.setSpanCount(maxSpanCount);
        }
    }
}
