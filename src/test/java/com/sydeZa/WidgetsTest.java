/*
 * Robolectric tests pin down the behaviour of the app's custom views and its Glide setup. Each
 * test builds views on a fresh activity or the application context and drives measure, layout,
 * draw or detach, either by hand or by idling the main looper. It then checks one visible result:
 * a measured size, a span count, static texture limits, the list's adapter, or Glide's decode
 * format. Only the texture test reads state held outside the views, in the static fields of
 * TextureLimits.
 */
package com.sydeZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Runs a new activity through its lifecycle up to resumed, so views built on it have a live
     * context and, through setContentView, a window.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aspectRatioImageViewSizesFromRatioCappedByAncestor() {
        Activity activity = activity();
        FrameLayout ancestor = new FrameLayout(activity);
        // This id equals the limitAncestor value below, so this FrameLayout is the ancestor the
        // image should find.
        ancestor.setId(android.R.id.list);
        // The ancestor is never measured in this test, so these layout params are the only size it
        // has.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.limitAncestor, "@android:id/list")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        image.setImageDrawable(drawable);
        ancestor.addView(image);

        // The width is fixed at 400 while the height may be anything up to 400, so the drawable's
        // ratio decides the height.
        image.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));

        // Width capped to 0.5 x 400 = 200, so the 3:2 drawable is 133 high; the width spec passes.
        assertEquals(400, image.getMeasuredWidth());
        // 200 × 400 / 600 = 133.3, reported as 133.
        assertEquals(133, image.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewInAScrollingListAndWithoutItsAncestor() {
        Activity activity = activity();
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        AspectRatioImageView both = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "3").build());
        both.setImageDrawable(drawable);

        // A vertical scroller leaves the height unspecified: the width alone sets the scale.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 300 × 400 / 600 = 200.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // No ancestor has the id: the walk ends at the window without a cap.
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.limitAncestor, "@android:id/list")
                .build());
        capped.setImageDrawable(drawable);
        FrameLayout root = new FrameLayout(activity);
        root.addView(capped, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // Idling the main looper runs the pending layout pass, which measures the view inside the
        // real window hierarchy.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the same 200 px that the uncapped 300 px view gets above, so no 0.5 cap took
        // effect.
        assertEquals(200, capped.getMeasuredHeight());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnGridSpanCountFollowsLargeScreenWidth() {
        Activity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        // The 3 divides the screen width into a target column width; the expected count of 4 shows
        // that the span count is not simply this argument.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layoutManager);
        root.addView(list, new FrameLayout.LayoutParams(1600, 300));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // 1200 px screen / 3 = 400 px target; 1600 px of list fits 4 such columns.
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void maxTextureSizeLayoutRecordsHardwareLimitsAndStopsDrawing() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(
                RuntimeEnvironment.getApplication(), null);
        assertFalse(layout.willNotDraw());
        // Gives the view 10 × 10 bounds before it is drawn.
        layout.layout(0, 0, 10, 10);

        // This canvas claims hardware acceleration and reports different width and height limits,
        // so swapped fields would fail the asserts below.
        layout.draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });

        // The limits are read back from static fields, which hold whatever the last such draw
        // recorded.
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After recording the limits, the layout turns off its own drawing.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterOnDetach() {
        Activity activity = activity();
        FrameLayout root = new FrameLayout(activity);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Two empty items give the list content to lay out; binding needs to do nothing.
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        };
        list.setAdapter(adapter);
        root.addView(list);
        activity.setContentView(root);
        // Attaching to the window must leave the adapter as it was set.
        assertSame(adapter, list.getAdapter());

        // Removing the list from an attached parent detaches it from the window, which is the
        // event under test.
        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void glideLoadsGlideConfigurationFromManifest() throws Exception {
        // Glide.get builds the singleton from the application, which applies any GlideModule
        // declared in the manifest.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection and made accessible.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);

        // Glide 3's own default is PREFER_RGB_565.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
