/*
 * Measures AspectRatioImageView with exact specs around a 200 by 100 image, with attributes built
 * in code. The tests check which side the aspectMode attribute lets follow the other, and that a
 * targetView outside the view's ancestors changes nothing.
 */
package com.mivorio.dev417767.app825811;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private AspectRatioImageView measure(String mode, int width, int height) {
        return measure(new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build()), width, height);
    }

    private AspectRatioImageView measure(AspectRatioImageView view, int width, int height) {
        GradientDrawable image = new GradientDrawable();
        // A 2:1 intrinsic size keeps every expected number easy to check.
        image.setSize(200, 100);
        view.setImageDrawable(image);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void heightFollowsTheWidthByTheImageRatio() {
        // Width mode overrides the 50 px height spec: a width of 400 gives a height of 400 / 2 =
        // 200.
        AspectRatioImageView view = measure("width", 400, 50);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsTheHeightByTheImageRatio() {
        // Height mode: a height of 300 gives a width of 300 × 2 = 600, and the 50 px width spec is
        // ignored.
        AspectRatioImageView view = measure("height", 50, 300);
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void fitBothKeepsTheImageInsideTheSpace() {
        // Both modes fit the image inside 300 by 300; the width limits, so the result is 300 wide
        // and 150 high.
        AspectRatioImageView view = measure("width|height", 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aTargetThatIsNoAncestorLeavesTheSpaceAsItIs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The recycler is not among the view's ancestors, so the 0.5 widthRatio has no effect and
        // the measure equals plain width mode: 400 by 200.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width").addAttribute(R.attr.targetView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);
        measure(view, 400, 50);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
