/*
 * Tests the app's custom views under Robolectric, each built in code inside a bare Activity.
 * Covered are AspectRatioImageView sizing against its ratio parent, ScrollingTextView keeping
 * focus, SlidingPanel's speed and hiding, DetachingRecyclerView dropping its adapter, and
 * SelectiveDividerItemDecoration's offsets, drawing and orientation check. Rows and Holder provide
 * holders that report a divider from a given position on. Some checks read the private fields
 * slideAnimation and divider by reflection, so renaming those fields breaks these tests.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new test object for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewFitsTheDrawableInsideTheRatioParentCap() {
        // The ratio parent is referred to by the music_controls id, which the parent below is
        // given.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.ratioParent, "@id/music_controls")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.music_controls);
        parent.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        // A 200×100 bitmap, so the drawable is 2:1.
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(image);

        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        image.measure(spec, spec);
        // Limits 400 wide and 300 * 0.5 high: the 2:1 image scales by 1.5.
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeFocus() {
        // The text view is never attached and never asks for focus; it must still report focus
        // while another view holds it.
        ScrollingTextView text = new ScrollingTextView(activity);
        View other = new TextView(activity);
        other.setFocusable(true);
        other.requestFocus();
        assertTrue(text.isFocused());
    }

    @Test
    public void slidingPanelUsesItsSpeedAndHidesWhenItsAnimationEnds() throws Exception {
        // A speed of 120 must become an animation lasting 120 ms.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.speed, "120").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        activity.setContentView(panel);
        Field field = SlidingPanel.class.getDeclaredField("slideAnimation");
        field.setAccessible(true);
        Animation animation = (Animation) field.get(panel);
        assertEquals(120, animation.getDuration());

        panel.startAnimation(animation);
        // One second on the looper's clock is well past the 120 ms animation.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new Rows(3, 1));
        activity.setContentView(recycler);
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    /** Three rows, the last one divided, laid out in a list of the orientation. */
    private RecyclerView dividedRows(SelectiveDividerItemDecoration decoration, int orientation) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        // With count 3 and dividedFrom 2, only the holder at position 2 reports a divider.
        recycler.setAdapter(new Rows(3, 2));
        recycler.addItemDecoration(decoration);
        activity.setContentView(recycler);
        // Measured and laid out so that the children exist and have positions for the offset and
        // drawing checks.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    @Test
    public void dividerOffsetsOnlyHoldersThatAskForOne() {
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        RecyclerView recycler = dividedRows(decoration, LinearLayoutManager.VERTICAL);

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect rect = new Rect();
        // The same Rect is reused for each call, so getItemOffsets must set all four sides; the
        // middle child's empty result shows that nothing carries over from the first.
        decoration.getItemOffsets(rect, recycler.getChildAt(0), recycler, null);
        assertEquals(new Rect(0, padding, 0, 0), rect);
        decoration.getItemOffsets(rect, recycler.getChildAt(1), recycler, null);
        assertEquals(new Rect(), rect);
        decoration.getItemOffsets(rect, recycler.getChildAt(2), recycler, null);
        assertTrue(rect.top >= padding);
        assertEquals(padding, rect.bottom);
    }

    @Test
    public void dividerIsDrawnInTheGapBeforeItsItem() throws Exception {
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            RecyclerView recycler = dividedRows(decoration, orientation);
            // onDraw is called with a null state, and the divider's last bounds are read
            // afterwards.
            decoration.onDraw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), recycler, null);
            Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
            field.setAccessible(true);
            Rect bounds = ((Drawable) field.get(decoration)).getBounds();
            View divided = recycler.getChildAt(2);
            // The divider ends where the divided item begins: its bottom equals the item's top
            // when vertical, and its right equals the item's left when horizontal.
            assertEquals(orientation == LinearLayoutManager.VERTICAL ? divided.getTop() : divided.getLeft(),
                    orientation == LinearLayoutManager.VERTICAL ? bounds.bottom : bounds.right);
            assertTrue(bounds.height() > 0 && bounds.width() > 0);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void dividerRefusesAnUnknownOrientation() {
        // 7 is neither VERTICAL (1) nor HORIZONTAL (0).
        new SelectiveDividerItemDecoration(activity, null, 7);
    }

    /** Rows whose holders ask for a divider from the given position on. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int count;
        private final int dividedFrom;

        Rows(int count, int dividedFrom) {
            this.count = count;
            this.dividedFrom = dividedFrom;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(new TextView(parent.getContext()));
        }

        /**
         * Positions at or after dividedFrom are marked divided, e.g. dividedFrom 1 with count 3
         * marks positions 1 and 2.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((Holder) holder).divided = position >= dividedFrom;
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /**
     * Implements the interface through which the decoration asks each holder whether it wants a
     * divider.
     */
    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividableViewHolder {
        boolean divided;

        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividable() {
            return divided;
        }
    }
}
