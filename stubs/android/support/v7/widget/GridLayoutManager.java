// Stand-in for the support library's android.support.v7.widget.GridLayoutManager, which no
// registry here serves. Only what this project calls: the span count.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * Takes counts below 1; the library throws.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }
}
