package com.alveTra;

/** Names for the styleable arrays that aapt generates in R. */
final class StyleableResources
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
