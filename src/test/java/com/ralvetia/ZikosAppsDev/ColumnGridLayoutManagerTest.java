package com.ralvetia.ZikosAppsDev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static final String TABLET = "sw800dp-w1280dp-h800dp-land-mdpi";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A RecyclerView of the given width in pixels, with twenty one-line items, in the activity's
     * window; the layout manager is set before it is attached, so it first sees width 0.
     */
    private RecyclerView showGrid(int width, int spans) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Item " + position);
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, spans));
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, recyclerView.getWidth());
        return recyclerView;
    }

    private static int spans(RecyclerView recyclerView) {
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void phoneKeepsRequestedCount() {
        // A tablet would take 6 here: 360px / 3 = 120px wanted, 720px / 6 = 120px.
        assertEquals(3, spans(showGrid(720, 3)));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPicksCountAfterFirstLayout() {
        // Screen 1280px / 4 = 320px wanted; 2560px / 8 = 320px.
        assertEquals(8, spans(showGrid(2560, 4)));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSearchStopsWhenDifferenceGrowsOrRangeEnds() {
        // Narrower than the screen: more spans only widen the gap, so the search stops at once.
        assertEquals(4, spans(showGrid(640, 4)));
        // 3840px / 12 = 320px is the last of the nine counts tried; 13 is never reached.
        assertEquals(12, spans(showGrid(3840, 4)));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void laidOutViewGetsItsCountWhenManagerIsSet() {
        RecyclerView recyclerView = showGrid(1920, 4);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // 1280 / 2 = 640px wanted; 1920 / 3 = 640px.
        assertEquals(3, spans(recyclerView));
    }
}
