/*
 * Stand-in for the support library's GridLayoutManager (Google's repository can't be reached here):
 * it holds the span count that RecyclerView lays its item views out in.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;
    private RecyclerView recyclerView;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // Accepts counts below 1; the support class throws on them.
        this.spanCount = spanCount;
        if (recyclerView != null) recyclerView.requestLayout();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        recyclerView = null;
    }
}
