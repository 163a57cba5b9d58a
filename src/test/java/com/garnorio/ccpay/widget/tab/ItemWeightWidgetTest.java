/*
 * Robolectric tests that build an ItemWeightWidget with three labels in a 300 by 48 px activity.
 * They check the drawn label order and colours, the proportional tab centres, and where the bottom
 * indicator drawable sits as setPoint moves it. They also check the ID set by the three-argument
 * TabWidget constructor and that only a clean tap reaches the action listener.
 */
package com.garnorio.ccpay.widget.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewConfiguration;

import com.garnorio.ccpay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemWeightWidgetTest {

    /** Keeps each label with the colour it was drawn in. */
    static class RecordingCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Float> xs = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        /**
         * Records the x position too, so the test can check that the labels are drawn left to
         * right.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            xs.add(x);
            colors.add(paint.getColor());
        }
    }

    private ItemWeightWidget widget;
    private ShapeDrawable indicator;
    private final List<Integer> taps = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The 10px attribute is expected to come out as an itemPadding of 20, and the width
        // arithmetic below depends on that.
        widget = new ItemWeightWidget(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ItemWeightWidget_Item_Padding_Width, "10px").build());
        // The selected tab is drawn red and the others grey, so the colour list shows which tab
        // starts selected.
        widget.setTextColor(new ColorStateList(
                new int[][] {{android.R.attr.state_selected}, {}}, new int[] {Color.RED, Color.GRAY}));
        indicator = new ShapeDrawable();
        indicator.setIntrinsicWidth(20);
        indicator.setIntrinsicHeight(4);
        indicator.setBounds(0, 0, 20, 4);
        // The bottom compound drawable is the indicator, and its bounds show where the widget
        // placed it.
        widget.setCompoundDrawables(null, null, null, indicator);
        widget.setOnTabWidgetAction(taps::add);
        widget.setStringArray(new String[] {"Day", "Week", "Month"});
        // The 300 px width feeds the scale in updateTabLayout, and idling the main looper lets
        // layout run before any test reads the bounds.
        activity.setContentView(widget, new ViewGroup.LayoutParams(300, 48));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecordingCanvas draw() {
        RecordingCanvas canvas = new RecordingCanvas();
        widget.draw(canvas);
        return canvas;
    }

    private float center(int index) {
        return widget.tabs.get(index).bounds.centerX();
    }

    @Test
    public void drawsLabelsSideBySideAndSlidesTheIndicator() {
        assertEquals(R.id.lion_tab_widget, widget.getId());
        assertEquals(20f, widget.itemPadding, 0f);

        RecordingCanvas canvas = draw();
        assertEquals(List.of("Day", "Week", "Month"), canvas.texts);
        assertTrue(canvas.xs.get(0) < canvas.xs.get(1) && canvas.xs.get(1) < canvas.xs.get(2));
        assertEquals(List.of(Color.RED, Color.GRAY, Color.GRAY), canvas.colors);
        // Widths share 300 px by label width (1 px a character here) plus padding: 23, 24, 25.
        float unit = 300f / 72;
        // With unit ≈ 4.1667, tab 0 spans 0 to about 95.83, so its centre is about 47.92.
        assertEquals(23 * unit / 2, center(0), 0.01f);
        // 59.5 units give about 247.92 for the centre of "Month".
        assertEquals((23 + 24 + 25 / 2f) * unit, center(2), 0.01f);
        assertEquals(center(0), indicator.getBounds().centerX(), 1f);

        // With a fraction of 0, the test expects the indicator to sit fully on the second index,
        // within 2 px.
        widget.setPoint(0, 2, 0f);
        draw();
        assertEquals(center(2), indicator.getBounds().centerX(), 2f);

        // A fraction of 0.5 should place the indicator halfway between the two tab centres, about
        // 147.92.
        widget.setPoint(0, 2, 0.5f);
        draw();
        assertEquals((center(0) + center(2)) / 2, indicator.getBounds().centerX(), 2f);
    }

    @Test
    public void styledConstructorPreparesTheTabs() {
        // The anonymous subclass has a no-op layout, so this test covers only what the
        // three-argument constructor and setStringArray set up, such as the view ID.
        TabWidget styled = new TabWidget(widget.getContext(), null, 0) {
            @Override
            protected void updateTabLayout() {
            }
        };
        styled.setStringArray(new String[] {"Day"});
        styled.draw(new RecordingCanvas());
        assertEquals(R.id.lion_tab_widget, styled.getId());
    }

    /**
     * y = 24 is the vertical middle of the 48 px view, and both timestamps are taken now because
     * only the action and x position matter here.
     */
    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        widget.onTouchEvent(MotionEvent.obtain(now, now, action, x, 24, 0));
    }

    @Test
    public void tapReachesTheListenerAndMoveOrCancelDropsIt() {
        // Drawing once first gives the tabs real bounds, so center() returns usable touch
        // positions.
        draw();
        touch(MotionEvent.ACTION_DOWN, center(1));
        touch(MotionEvent.ACTION_UP, center(1));
        // Advancing the clock by 200 ms lets any delayed tap delivery run before the listener's
        // record is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of(1), taps);

        touch(MotionEvent.ACTION_DOWN, center(2));
        // Moving one pixel past the touch slop turns the gesture into a drag, so this press should
        // not count as a tap.
        touch(MotionEvent.ACTION_MOVE, center(2) + ViewConfiguration.get(widget.getContext()).getScaledTouchSlop() + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        touch(MotionEvent.ACTION_DOWN, center(2));
        touch(MotionEvent.ACTION_CANCEL, center(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Only the first clean tap on index 1 is recorded; the dragged and cancelled presses add
        // nothing.
        assertEquals(List.of(1), taps);
    }
}
