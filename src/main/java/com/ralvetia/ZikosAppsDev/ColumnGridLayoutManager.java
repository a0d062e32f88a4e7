/*
 * A grid layout manager that, on tablets, may raise the span count so each column comes close to
 * the width that one column would have across the whole screen at the base count; on phones the
 * count is kept as given. The count is recalculated each time the manager is attached to a
 * RecyclerView, and if the view has not been measured yet, the work is put off to a global layout
 * listener that runs once. setSpanCount is overridden so the field always holds the last applied
 * count, which becomes the base for the next calculation.
 */
package com.ralvetia.ZikosAppsDev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; detaching resets it to an empty
     * reference, and calculateSpanCount then returns its input.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * spansCount must be above zero because it divides the screen width. Example: a screen width
     * of 1200 and a base of 3 give a target of 400; with a view 1000 wide, 3 spans give 333 (diff
     * 67) and 4 spans give 250 (diff 150, larger), so the loop stops and returns 3. At most the
     * counts from spansCount to spansCount + 8 are tried.
     */
    protected final int calculateSpanCount(final int spansCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {

            return spansCount;
        }

        // A width of 0 means the view has not been laid out, so the input is returned now and the
        // count is worked out again after layout.
        if (recyclerView.getWidth() == 0) {

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSpanUpdater(recyclerView));

            return spansCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {

            // We have a tablet
            // get width
            final int w = recyclerView.getWidth();

            // Determine appropriate item width for original spansCount
            int bestWidth = ScreenUtils.getScreenWidth(context) / spansCount;

            // Interested in at most an additional nine spans
            int minSpansDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int bestSpansCount = spansCount;

            for (int i = 0; i < 9; i++) {

                int n = spansCount + i;
                int itemWidth = w / n;
                int widthDiff = Math.abs(itemWidth - bestWidth);
                if (widthDiff < minSpansDiff) {

                    bestSpansCount = n;
                    minSpansDiff = widthDiff;
                } else if (widthDiff > previousDiff) {

                    // Stop once the difference in width starts growing again
                    break;
                }

                previousDiff = widthDiff;
            }

            return bestSpansCount;
        }

        // We have a phone
        return spansCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // Starts from the field, so a re-attach builds on the count applied last time.
        setSpanCount(calculateSpanCount(spanCount));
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

    public ColumnGridLayoutManager(Context context, int spanCount) { super(context, spanCount); }

    protected final class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutSpanUpdater(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // removeOnGlobalLayoutListener exists only from API 16 on, so older versions use the
            // deprecated name; the listener removes itself first so it runs once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {

                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
