package com.alriren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private static ColumnGridLayoutManager layOut(Activity activity, int width) {
        ColumnGridLayoutManager manager = ControlsExample.attach(activity, width);
        // Attached before it is laid out: the manager waits for the layout.
        assertEquals(3, manager.getSpanCount());
        // Only running the main looper performs the layout that may change the count.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-large-mdpi")
    public void onALargeScreenTheColumnWidthNearestTheFullScreensWins() {
        // At mdpi a dp is a pixel, so w1200dp gives a 1200 px wide screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The comment's example: a 1200 px screen, 3 columns, an 800 px view takes 2 of 400 px.
        assertEquals(2, layOut(activity, 800).getSpanCount());
        // 2000 px: 5 columns of 400 px match the screen's 400 px columns.
        assertEquals(5, layOut(activity, 2000).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-normal-mdpi")
    public void onASmallScreenTheGivenCountStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A normal-sized screen is not large, so even a 2000 px view keeps the 3 columns asked
        // for.
        assertEquals(3, layOut(activity, 2000).getSpanCount());
    }

    @Test
    public void customCheckboxPreferenceLetsALongTitleWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(ControlsExample.bindLongTitle(activity).isSingleLine());
    }
}
