/*
 * Chooses a grid span count for a RecyclerView so that, on large screens, each column's width
 * stays close to the screen width divided by the requested count. The count is recomputed when the
 * manager is attached to a window. If the view has no width yet, a one-shot global layout listener
 * repeats the computation after layout. A weak reference holds the attached view and is cleared on
 * detach, and with no view attached the requested count is kept.
 */
package com.caldedex.gamgam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Implementation of {@link android.support.v7.widget.GridLayoutManager}
 * which auto-calculates the span count based on the column count and screen width.
 *
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * computeSpanCount tries offsets 0 through 8 added to the base count.
     */
    private static final int SPAN_CALC_MIN = 0;
    private static final int SPAN_CALC_MAX = 9;

    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the value last given to setSpanCount, so each recomputation starts from the
     * previously chosen count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use
            // removeGlobalOnLayoutListener. Removing the listener first makes it fire once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
             else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries counts upward from spanCount, looking for the one whose column width (width / count)
     * is nearest minWidth, and stops once the difference grows. Example: screen width 1200 and
     * spanCount 3 give minWidth 400. With a view width of 1000, count 3 gives 333 (diff 67) and
     * count 4 gives 250 (diff 150 > 67), so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;
        if (recyclerView.getWidth() == 0) {
            // initial width is 0, postpone until layout is complete
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        // On screens that are not large, the requested count is used unchanged.
        if (DisplayUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            int minWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int diffMin = Integer.MAX_VALUE;
            int spanCountWithMinDiff = spanCount;

            int i = SPAN_CALC_MIN;
            int prevDiff = Integer.MAX_VALUE;
            while (i < SPAN_CALC_MAX) {
                int diff = Math.abs(width / (spanCount + i) - minWidth);
                if (diff < diffMin) {
                    // found smaller difference
                    diffMin = diff;
                    spanCountWithMinDiff = spanCount + i;
                } else if (diff > prevDiff) {
                    // passed the minimum, further increments of span will only lead to higher diffs
                    break;
                }
                prevDiff = diff;
                ++i;
            }

            return spanCountWithMinDiff;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
