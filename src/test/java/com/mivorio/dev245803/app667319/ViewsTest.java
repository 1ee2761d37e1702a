/*
 * Renders custom views inside a plain Activity with native graphics and checks them by pixel or by
 * state. The scrim layout may paint only its inset strips, the tintable image must follow its
 * enabled state, and the divider decoration must draw only above selectable rows. The auto-hide
 * runnable must slide a banner off and detach it, and a flag helper and a repeating main-thread
 * task are also checked. render is the shared step: it measures with exact specs, lays out at the
 * origin and draws into a new ARGB_8888 bitmap. Pixels that nothing draws stay 0, which is
 * transparent.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * A new activity is built for each test, since JUnit makes a new instance per test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Bitmap render(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimCoversOnlyTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // The insets are left 5, top 10, right 0, bottom 20. On a 100 by 200 view that gives rows
        // 0–9 at the top, rows 180–199 at the bottom and columns 0–4 on the left. The probes sit
        // on the inner edge of each strip. True means the layout consumed the insets.
        assertTrue(layout.fitSystemWindows(new Rect(5, 10, 0, 20)));
        Bitmap bitmap = render(layout, 100, 200);
        assertEquals(Color.RED, bitmap.getPixel(50, 9));       // top strip
        assertEquals(Color.RED, bitmap.getPixel(50, 180));     // bottom strip
        assertEquals(Color.RED, bitmap.getPixel(4, 100));      // left strip
        assertEquals(0, bitmap.getPixel(50, 100));             // content
        assertEquals(0, bitmap.getPixel(99, 100));             // no right inset
    }

    @Test
    public void tintFollowsDrawableState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_dark").build());
        ColorStateList tint = activity.getColorStateList(android.R.color.primary_text_dark);
        int enabled = tint.getColorForState(new int[] { android.R.attr.state_enabled }, 0);
        int disabled = tint.getColorForState(new int[0], 0);
        // PorterDuffColorFilter compares by colour and mode, so equality shows that the filter was
        // built from the state's colour with SRC_IN.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling changes the drawable state, and the filter must follow it with no further
        // call.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * Odd adapter positions, 1 and 3, are selectable.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isSelectable() {
            return getAdapterPosition() % 2 == 1;
        }
    }

    @Test
    public void dividersOnlyAboveSelectableItems() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                // Four 30-pixel rows take 120 of the 400 pixels, so all four children are laid out
                // and getChildAt(0..3) exists.
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
                return new Holder(item);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        Bitmap bitmap = render(list, 100, 400);
        for (int i = 0; i < 4; i++) {
            int top = list.getChildAt(i).getTop();
            // The item views draw nothing, so any non-transparent pixel on a row's top edge comes
            // from a divider. That is expected for items 1 and 3 only.
            assertEquals("item " + i, i % 2 == 1, Color.alpha(bitmap.getPixel(50, top)) != 0);
        }
    }

    @Test
    public void autoHideSlidesTheBannerOutAndRemovesIt() {
        FrameLayout fill = new FrameLayout(activity);
        activity.setContentView(fill);
        View banner = new View(activity);
        fill.addView(banner);
        // Moves from no offset to one full own height downward.
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        slide.setDuration(500);
        slide.setAnimationListener(new RemoveOnAnimationEnd(banner));
        // Called directly rather than posted, so the animation starts now.
        new AutoHideRunnable(banner, slide).run();
        // One second of looper time outlasts the 500 ms animation, so it ends and its listener
        // must hide and detach the banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(banner.getParent());
    }

    @Test
    public void flag8IsBitThree() {
        // 12 is binary 1100, which has the 8 bit set; 7 is binary 0111, which does not.
        assertTrue(FlagUtils.isFlag8Set(12));
        assertFalse(FlagUtils.isFlag8Set(7));
    }

    @Test
    public void repeatingTaskRepeatsUntilStopped() {
        final int[] runs = new int[1];
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        task.start();
        // The second start must not add a second schedule; with one schedule the test expects
        // exactly 3 runs in 1.5 s of looper time.
        task.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs[0]);
        task.stop();
        // Two more seconds after stop must bring no further run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, runs[0]);
    }
}
