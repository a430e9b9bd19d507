/*
 * Adjusts a GridLayoutManager's span count to fit the RecyclerView it is attached to. In landscape
 * it picks the count whose column width comes closest to the screen height divided by the
 * preferred count; in other orientations it keeps the preferred count. Attaching stores a weak
 * reference to the view and recomputes at once. If the view has no width yet, a one-shot global
 * layout listener recomputes after layout. Detaching clears the reference, so any later recompute
 * returns the preferred count unchanged.
 */
package com.lorlelor.ahmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirror of the count last passed to setSpanCount, kept in step by the override below.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor, from which every recompute starts.
     */
    protected final int preferredSpanCount;
    /**
     * Held weakly and replaced with an empty reference on detach, so this manager does not keep a
     * detached view alive; it is empty until onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        preferredSpanCount = spanCount;
    }

    /**
     * Tries preferredSpanCount plus 0 through 8 and stops at the first count whose distance grows,
     * since the column width never grows as the count rises; an equal distance keeps the earlier
     * count and continues. Example: width 1920, height 1080 and preferred 3 give a target of 360.
     * Counts 3, 4, 5 and 6 give widths 640, 480, 384 and 320, so the distances are 280, 120, 24
     * and 40, and 5 is returned.
     */
    protected final int computeSpanCount(int preferredSpanCount) {
        int spanCount = preferredSpanCount;
        final RecyclerView recyclerView = recyclerViewRef.get();
        // With no attached view there is nothing to measure, so the preferred count is returned.
        if (recyclerView == null) return spanCount;
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the layout is known.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLandscape(context)) {
                // Pick the span count whose item width is closest to the preferred one.
                int minimumDistanceFromPreferredWidth = Integer.MAX_VALUE;
                final int width  = recyclerView.getWidth();
                final int height = ScreenUtils.getScreenHeight(context);
                final int preferredItemWidth = height / preferredSpanCount;
                for (int i = 0; i < 9; ++i) {
                    int newSpanCount = preferredSpanCount+i;
                    int distanceFromPreferredWidth =
                            Math.abs(width / newSpanCount - preferredItemWidth);
                    if (distanceFromPreferredWidth < minimumDistanceFromPreferredWidth) {
                        minimumDistanceFromPreferredWidth = distanceFromPreferredWidth;
                        spanCount = newSpanCount;
                    } else if (distanceFromPreferredWidth > minimumDistanceFromPreferredWidth){
                        break;
                    }
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the preferred count, not from a value recomputed before.
        setSpanCount(computeSpanCount(preferredSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Listener added while the view is still zero-width; it fires after the next layout pass, when
     * getWidth() has a real value.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // It removes itself before recomputing, so later layout passes do not trigger it
            // again; below API 16 only the older removal method exists.
            final RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The result is applied through the view's current layout manager, which must be a
            // GridLayoutManager for the cast to succeed.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(
                    ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.preferredSpanCount));
        }
    }
}
