/*
 * Grid layout manager that, on large screens, keeps or raises its column count so each column
 * comes close to a target width derived from the screen width. The count is recalculated on
 * attach; when the RecyclerView has no width yet, a one-shot global-layout listener runs the
 * recalculation again after layout. The view is held weakly and cleared on detach, and spanCount
 * mirrors each setSpanCount call so later recalculations start from the last count applied.
 */
package com.sydeZa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached view alive; while it is empty,
     * calculateSpanCount returns its input.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // If the width is not known yet, calculateSpanCount waits for the
        // layout pass before recalculating.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the input unchanged when detached, before measurement, or on screens ThemeUtils does
     * not report as large; only counts from spanCount to spanCount + 8 are tried. Example: view
     * width 1200, screen width 1600, spanCount 2 gives target 800; count 2 gives 600 (diff 200),
     * count 3 gives 400 (diff 400, above the previous), so the loop stops and 2 is kept.
     */
    protected final int calculateSpanCount(int spanCount) {
        int adjusted = spanCount;
        final RecyclerView view = recyclerViewRef.get();
        if (view != null) {
            if (view.getWidth() == 0) {
                // Width not measured yet: recalculate once layout is done.
                GridLayoutListener listener = new GridLayoutListener(view);
                // The listener later recalculates from the spanCount field, not from this call's
                // argument.
                view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            } else {
                Context context = view.getContext();
                if (ThemeUtils.isLargeScreen(context)) {
                    // Pick the column count whose width is closest to the
                    // target column width.
                    final int width = view.getWidth();
                    final int targetColumnWidth =
                            ThemeUtils.getScreenWidth(context) / spanCount;
                    int minDiff = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    // Try the given count and up to 8 more columns; stop
                    // once the difference starts growing.
                    int bestCount = spanCount;
                    for (int i = 0; i < 9; ++i) {
                        int count = spanCount + i;
                        final int columnWidth = width / count;
                        int diff = Math.abs(columnWidth - targetColumnWidth);
                        if (diff < minDiff) {
                            bestCount = count;
                            minDiff = diff;
                        } else if (diff > previousDiff) {
                            break;
                        }
                        previousDiff = diff;
                    }
                    adjusted = bestCount;
                }
            }
        }
        return adjusted;
    }


    protected final class GridLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it fires once; before JELLY_BEAN only the older
            // removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < 
                    Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Casts the view's layout manager to GridLayoutManager; for this class, setSpanCount
            // also updates the spanCount field.
            GridLayoutManager layoutManager =
                    (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

}
