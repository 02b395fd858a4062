package com.ixlerel.dev664634.app1098552;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// Allows for dynamic grid spanCount calculation based on screen width and column grid spanCount setting
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The column count asked for: set by the override below, also while the super constructor
     * runs, so it starts as columnCount. It has no initializer, which would overwrite that. The
     * counts computed from it bypass the override, so each recompute starts from this value.
     */
    protected int spanCount;

    /**
     * Weak, so the manager never keeps a detached RecyclerView alive. It is empty while detached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns the target unchanged when the view is detached, has no width yet, or the grid is not
     * dynamic.
     */
    protected final int computeSpanCount(int targetSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return targetSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The calculation doesn't work at this point, so we defer it until the layout has
            // been calculated.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return targetSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isDynamicGrid(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Example: a grid width of 1200 with a target of 3 gives a desired width of 400. In a
            // 1000-wide view, 3 columns gives 333 (delta 67) and 4 gives 250 (delta 150), so the
            // result is 3. A target of 0 would divide by zero.
            int desiredItemWidth = DisplayUtils.getGridWidth(context) / targetSpanCount;

            int bestColumnCount = targetSpanCount;
            int bestDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            // Try up to nine column counts, stopping once the item width moves away from the desired one
            for (int offset = 0; offset < 9; offset++) {
                int currentColumnCount = targetSpanCount + offset;
                int currentDelta = Math.abs(recyclerViewWidth / currentColumnCount - desiredItemWidth);
                if (currentDelta < bestDelta) {
                    bestColumnCount = currentColumnCount;
                    bestDelta = currentDelta;
                } else if (currentDelta > previousDelta) {
                    return bestColumnCount;
                }
                previousDelta = currentDelta;
            }
            return bestColumnCount;
        } else {
            recyclerView.getWidth();
            return targetSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);

        super.setSpanCount(computeSpanCount(spanCount));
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

    /**
     * This class is used to listen for layout changes in the RecyclerView. Once the layout is
     * calculated, the column count of the RecyclerView will be set.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Construct this Listener with the RecyclerView as the target of the resize.
         *
         * @param recyclerView the RecyclerView involved.
         */
        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * This is called when the layout is calculated. We then calculate the column count
         * and set it on the RecyclerView.
         */
        @Override
        public final void onGlobalLayout() {
            View target = this.recyclerView;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first, so each listener recomputes only once.
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
