package com.alriren.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shows the two controls on the screen given by -Dqualifiers (Robolectric qualifiers, such as
 * w1200dp-large-mdpi): the span count a 3-column ColumnGridLayoutManager settles on for a
 * RecyclerView -Dwidth pixels wide, and whether a CustomCheckboxPreference lets its long title wrap.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsExample {
    /** Puts a RecyclerView of that width with a 3-column manager in the activity; not laid out yet. */
    static ColumnGridLayoutManager attach(Activity activity, int width) {
        // The view gets a fixed pixel width and the frame's height, so the manager sees exactly
        // the width asked for.
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        return manager;
    }

    /** Binds a preference with a long title and returns its title view. */
    static TextView bindLongTitle(Activity activity) {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that does not fit on one line of a narrow settings screen");
        // With no view to reuse, getView builds a fresh row; the title view is taken from it only
        // after binding.
        View row = preference.getView(null, new FrameLayout(activity));
        preference.onBindViewHolder(new PreferenceViewHolder(row));
        return row.findViewById(android.R.id.title);
    }

    @Test
    public void show() {
        // The qualifiers take effect only for activities built after this call, so they are set
        // first; an empty string leaves the runner's default screen.
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", ""));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without -Dwidth the view is 800 px wide; a non-numeric value throws
        // NumberFormatException.
        int width = Integer.parseInt(System.getProperty("width", "800"));
        ColumnGridLayoutManager manager = attach(activity, width);
        // Running the main looper lets the pending layout happen, so the count printed is the
        // settled one.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen " + DisplayUtils.getScreenWidth(activity) + " px, large: "
                + DisplayUtils.isLargeScreen(activity) + "; view " + width + " px, 3 columns asked: "
                + manager.getSpanCount() + " columns after layout");
        System.out.println("preference title single line: " + bindLongTitle(activity).isSingleLine());
    }
}
