/*
 * Grid layout manager that, on large screens, picks a column count so each column of the attached
 * RecyclerView is about as wide as it would be if the requested count filled the whole screen.
 * Attaching stores a weak reference to the view and recomputes the span count; if the view has no
 * width yet, a one-shot global layout listener repeats the computation after layout. Detaching
 * clears the reference, after which computeSpanCount returns its argument unchanged.
 */
package com.alriren.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its column count to the width
 * of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Latest value passed to setSpanCount, including counts computeSpanCount produced, and the
     * base for the next computation.
     */
    protected int columns;

    /**
     * Weak so the manager does not keep a detached view alive; empty before attach and after
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void setSpanCount(int value) {
        super.setSpanCount(value);
        columns = value;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Returns columns unchanged with no view, with a view not yet laid out, or on screens
     * DisplayUtils.isLargeScreen rejects.
     */
    protected final int computeSpanCount(final int columns) {
        final RecyclerView recyclerView = ColumnGridLayoutManager.this.recyclerView.get();
        if (recyclerView == null) {
            return columns;
        } else if (recyclerView.getWidth() == 0) {
            // A width of 0 means layout has not run yet; the listener repeats this computation
            // after the next global layout.
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            ColumnSpanListener onGlobalLayoutListener = new ColumnSpanListener(recyclerView);
            vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
            return columns;
        } else {
            final Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                final int screenWidth = DisplayUtils.getScreenWidth(context);

                final int recyclerViewWidth = recyclerView.getWidth();
                // The target is the column width the full screen would give. For example, a 1200
                // px screen with 3 columns gives 400 px. With an 800 px view, counts from 1 up are
                // tried: 1 gives 800, 2 gives 400, then 3 gives 266, which is worse, so 2 is kept.
                final int targetColumnWidth = screenWidth / columns;
                int result = columns;
                int lastDelta = Integer.MAX_VALUE;
                // Try column counts from 1 up and keep the one whose width is closest to the target
                int deltaTries = 9;
                for (int d = 1 - columns; d < deltaTries; d++) {
                    final int cols = columns + d;
                    final int colWidth = recyclerViewWidth / cols;
                    final int delta = Math.abs(colWidth - targetColumnWidth);
                    if (delta < lastDelta) {
                        result = cols;
                        lastDelta = delta;
                    } else if (delta > lastDelta) {
                        return result;
                    }
                }
                return result;
            } else {
                return columns;
            }
        }
    }

    protected final class ColumnSpanListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rView;

        public ColumnSpanListener(final RecyclerView rView){
            this.rView = rView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
            // deprecated name; removing first makes the listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                rView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager lm =
                    (GridLayoutManager)
                            rView.getLayoutManager();
            // Uses the outer manager's columns and view reference, so a detach before layout makes
            // this return columns unchanged.
            lm.setSpanCount(computeSpanCount(columns));
        }
    }
}
