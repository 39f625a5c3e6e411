/*
 * Measures AspectRatioImageView under Robolectric with a 100x50 drawable, a 2:1 aspect, and checks
 * which side the adjust attribute lets it derive from the other. A second test hangs the view
 * under an ancestor whose id is given as parentId, and checks that widthRatio then caps the width
 * by that ancestor's size.
 */
package com.alveTra;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * One set-up Activity is the context of every view the tests build.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view with the given attributes showing a 100x50 drawable, measured with the given specs. */
	private AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec, FrameLayout parent)
	{
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		if (parent != null) {
			// The view is attached before it is measured, so its chain of ancestors is in place
			// when it measures; with a null parent it is measured alone.
			parent.addView(view);
		}
		view.measure(widthSpec, heightSpec);
		return view;
	}

	/**
	 * Builds attributes that hold only adjust, with flags combined as in layout XML, for example
	 * "width|height".
	 */
	private static AttributeSet attrs(String adjust)
	{
		return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
	}

	@Test
	public void adjustsTheOtherSideFromTheDrawablesAspect()
	{
		AspectRatioImageView width = measure(attrs("width"), MeasureSpec.makeMeasureSpec(280, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), null);
		// Width 280 is exact and height is at most 500, so the height follows the 2:1 aspect: 280
		// / 2 = 140.
		assertEquals(280, width.getMeasuredWidth());
		assertEquals(140, width.getMeasuredHeight());

		AspectRatioImageView height = measure(attrs("height"), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(140, MeasureSpec.EXACTLY), null);
		// Here the exact 140 height sets the width: 140 x 2 = 280, which is within the 500 bound.
		assertEquals(280, height.getMeasuredWidth());
		assertEquals(140, height.getMeasuredHeight());

		// both: the smaller stretch keeps the image inside both bounds
		AspectRatioImageView both = measure(attrs("width|height"), MeasureSpec.makeMeasureSpec(280, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), null);
		// The stretches are 280 / 100 = 2.8 across and 500 / 50 = 10 down; the smaller, 2.8, gives
		// 280x140.
		assertEquals(280, both.getMeasuredWidth());
		assertEquals(140, both.getMeasuredHeight());
	}

	@Test
	public void theAncestorWithTheParentIdLimitsTheSizeByItsRatio()
	{
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = measure(attrs, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), parent);
		// the width is limited to 400 x 0.5 = 200, the height follows the aspect
		assertEquals(200, view.getMeasuredWidth());
		// 100 is the capped width of 200 halved by the 2:1 aspect.
		assertEquals(100, view.getMeasuredHeight());

		// without the ratio the ancestor is not looked for
		AspectRatioImageView unlimited = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.parentId, "@id/recycler").build(), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), new FrameLayout(activity));
		// This view sits in a fresh FrameLayout outside the ancestor and has no widthRatio, so the
		// exact 300 width stands.
		assertEquals(300, unlimited.getMeasuredWidth());
	}
}
