// Stand-in for the support library's android.support.v7.widget.RecyclerView, which no registry
// here serves. Only what this project calls: a view group that tells its layout manager when it is
// attached to or detached from a window.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private LayoutManager layoutManager;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null && isAttachedToWindow()) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
        layoutManager = layout;
        if (layoutManager != null && isAttachedToWindow()) {
            layoutManager.onAttachedToWindow(this);
        }
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    /**
     * Lays out nothing and never asks the layout manager to, unlike the library's RecyclerView.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public final class Recycler {
    }
}
