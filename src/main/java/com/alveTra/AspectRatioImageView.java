/*
 * Sizes an image view so its drawable keeps its intrinsic aspect ratio, changing the width, the
 * height or both according to a bitmask attribute. The constructor reads the styled attributes
 * once into final fields. On each measure pass, onMeasure first removes padding from the offered
 * sizes. If a parent id and a ratio other than 1 are set, it caps those sizes by the matching
 * ancestor's size scaled by the ratios. It then builds EXACTLY specs for ImageView.onMeasure, or
 * passes the incoming specs through when there is no drawable, no adjust flag, or a non-positive
 * intrinsic size.
 */
package com.alveTra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Displays an image, adjusting its width or height dimension, or both, to match the aspect ratio
 * using a size taken from a specified parent, if any. */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Set from bit 1 of the adjust attribute; adjustHeight is set from bit 2.
	 */
	private final boolean adjustWidth;    
	private final boolean adjustHeight;
	/**
	 * -1 means no ancestor is searched for.
	 */
	private final int parentId;
	/**
	 * Multiplies the ancestor's width when capping; heightRatio does the same for height, and when
	 * both ratios are 1 the ancestor search is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;
    
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
        
		// Example: 3 sets both flags, 2 sets height only, and the default 0 sets neither, so
		// onMeasure keeps the incoming specs.
		int bitmask = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		adjustWidth = ((bitmask & 1) == 1);
		adjustHeight = ((bitmask & 2) == 2);
                
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// All values are copied into fields before recycling, so the TypedArray is not used
		// afterwards.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		@SuppressWarnings("unused")
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		@SuppressWarnings("unused")
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
        
		int padding = getPaddingLeft() + getPaddingRight();
		int vertpadding = getPaddingTop() + getPaddingBottom();
		// The spec size is taken whatever its mode, so an UNSPECIFIED spec can give 0 or a
		// negative value once padding is subtracted.
		double wSizeAdj = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double hSizeAdj = MeasureSpec.getSize(heightMeasureSpec) - vertpadding;
                
		// if a parent can be found, and either ratio differs from 1, adjust the maximum size
		if (parentId != -1
				&& (widthRatio != 1f || heightRatio != 1f))
		{
			ViewParent testParent = getParent();                                   
			// Climbs the ancestors until one has the id; the loop ends without a match once
			// getParent returns something that is not a View.
			while (testParent instanceof View)
			{
				View testView = (View) testParent;                        
				if (testView.getId() == parentId)                        
				{
					ViewGroup.LayoutParams testViewParams = testView
							.getLayoutParams();
                                
					// also adjust size as needed
					double testWidth = 0;
					if (testViewParams != null) {
						// A fixed positive layout width is preferred over the measured width.
						// Example: width 400, ratio 0.5, padding 20 gives 180.
						testWidth = testViewParams.width > 0 ? testViewParams.width
								* widthRatio
								- padding : testView.getMeasuredWidth()
								* widthRatio - padding;
					}
                                
					double testHeight = 0;
					if (testViewParams != null) {
						testHeight = testViewParams.height > 0 ? testViewParams.height
								* heightRatio
								- vertpadding
								: testView.getMeasuredHeight()
										* heightRatio - vertpadding;
					}

                                
					// Only shrinks the space. A non-positive cap, such as one from a
					// still-unmeasured ancestor, is ignored.
					if (testWidth > 0.0d && wSizeAdj > testWidth) {
						wSizeAdj = testWidth;
					}
                                
					if (testHeight > 0.0d && hSizeAdj > testHeight) {
						hSizeAdj = testHeight;
					}
                                
					// stop looking
					break;
				} else {
					// keep looking
					testParent = testView.getParent();
				}
			}
		}
        
		Drawable d = getDrawable();       
        
		// if there is any size we can look at, do a stretch...
		if (d != null)
		{                     
			if (adjustWidth && adjustHeight)
			{
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();                
				if (dWidth > 0.0d && dHeight > 0.0d)
				{
					// Takes the smaller scale so the image fits both ways. Example: space 300x200
					// and drawable 100x50 give factors 3 and 4, so 3 is used and the result is
					// 300x150 before padding.
					double stretchFactor = Math.min(
							Math.abs(wSizeAdj / dWidth),
							Math.abs(hSizeAdj / dHeight));
					// Adding 0.5 before the cast rounds positive values to the nearest pixel.
					int imageWidth = (int) ((dWidth * stretchFactor) + 0.5d);
					int imageHeight = (int) ((dHeight * stretchFactor) + 0.5d);
					imageWidth = imageWidth + padding;
					imageHeight = imageHeight + vertpadding;
					// EXACTLY specs make ImageView accept these sizes as given.
					imageWidth = MeasureSpec.makeMeasureSpec(imageWidth,
							MeasureSpec.EXACTLY);
					imageHeight = MeasureSpec.makeMeasureSpec(imageHeight,
							MeasureSpec.EXACTLY);
					super.onMeasure(imageWidth, imageHeight);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustWidth)
			{
				double dWidth = d.getIntrinsicWidth();
				if (dWidth > 0.0d)
				{
					double dHeight = d.getIntrinsicHeight();
					// Height follows the width. Example: width 300 and drawable 100x50 give 150
					// plus vertical padding, and the width spec is passed on unchanged.
					double imageHeight = ((wSizeAdj * dHeight) / dWidth);
					imageHeight = (imageHeight + 0.5d);
					imageHeight = (int) imageHeight + vertpadding;
					imageHeight = MeasureSpec.makeMeasureSpec((int) imageHeight,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, (int) imageHeight);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustHeight)
			{
				double dHeight = d.getIntrinsicHeight();
				if (dHeight > 0.0d)
				{
					double dWidth = d.getIntrinsicWidth();
					// Mirrors the width case: the width is derived from the available height, and
					// the height spec is kept.
					double imageWidth = ((hSizeAdj * dWidth) / dHeight);
					imageWidth = (imageWidth + 0.5d);
					imageWidth = (int) imageWidth + padding;
					imageWidth = MeasureSpec.makeMeasureSpec((int) imageWidth,
							MeasureSpec.EXACTLY);
					super.onMeasure((int) imageWidth, heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
