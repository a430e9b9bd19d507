/*
 * Robolectric tests that check two custom views on a live activity. SlidingPanel must show,
 * animate and hide as slide is asked to, with the duration taken from an attribute.
 * ColumnGridLayoutManager must change its span count from the RecyclerView width in landscape and
 * keep the preferred count in portrait. Each test idles the main looper so that layout has run
 * before its assertions.
 */
package com.lorlelor.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets a freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds a panel with a 100x50 child inside a RelativeLayout and lays it out. A null duration
     * leaves the attribute unset, so the panel uses its default, which the second test expects to
     * be 300 ms.
     */
    private SlidingPanel panel(String duration) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (duration != null) {
            attrs.addAttribute(android.R.attr.duration, duration);
        }
        SlidingPanel panel = new SlidingPanel(activity, attrs.build());
        panel.addView(new View(activity), 100, 50);
        RelativeLayout parent = new RelativeLayout(activity);
        parent.addView(panel);
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    @Test
    public void slidingPanelSlidesInAndFadesOut() {
        SlidingPanel panel = panel("500");
        panel.slide(true, true);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(500, panel.getAnimation().getDuration());
        // Runs pending main-looper work before the hide starts.
        shadowOf(Looper.getMainLooper()).idle();

        panel.slide(false, true);
        AnimationSet hide = (AnimationSet) panel.getAnimation();
        assertTrue(hide.getAnimations().get(0) instanceof AlphaAnimation);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first call fixes the animation's start time at 1000. The second call comes 600 ms
        // later, after which the test expects the end of the fade to have set the panel GONE.
        hide.getTransformation(1000, new Transformation());
        hide.getTransformation(1600, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slidingPanelHidesAtOnceAndIgnoresItsOwnState() {
        SlidingPanel panel = panel(null);
        // Hiding a panel that was never shown starts no animation and leaves it visible.
        panel.slide(false, true);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(panel.getAnimation());
        panel.slide(true, true);
        assertEquals(300, panel.getAnimation().getDuration());
        // With the second argument false, the hide happens at once and no animation has to run.
        panel.slide(false, false);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void columnGridFollowsWidthInLandscape() {
        RecyclerView recyclerView = new RecyclerView(activity, Robolectric.buildAttributeSet().build());
        ColumnGridLayoutManager before = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(before);
        activity.setContentView(recyclerView);
        // Before any layout pass the span count is still the preferred 3.
        assertEquals(3, before.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, recyclerView.getWidth());
        // After layout at 1920 px wide in landscape, the span count becomes 5.
        assertEquals(5, before.getSpanCount());
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(before); // attached again: still from the preferred 3
        assertEquals(5, before.getSpanCount());

        // A manager attached to an already laid-out view gets the width-based count without
        // waiting for another layout pass.
        ColumnGridLayoutManager after = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(after);
        assertEquals(5, after.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void columnGridKeepsPreferredCountInPortrait() {
        RecyclerView recyclerView = new RecyclerView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // In portrait the span count stays at the preferred 3, even at a width of 1080.
        assertEquals(3, manager.getSpanCount());
    }
}
