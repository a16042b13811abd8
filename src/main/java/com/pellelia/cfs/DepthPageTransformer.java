package com.pellelia.cfs;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page leaving to the left slides away; the page coming from the right fades in and grows
 * from behind it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View view, float position) {
		if (position < -1 || position > 1) {
			view.setAlpha(0f);
		} else if (position <= 0) {
			view.setAlpha(1f);
			view.setTranslationX(0f);
			view.setScaleX(1f);
			view.setScaleY(1f);
		} else {
			view.setAlpha(1 - position);
			// Cancels the default slide so the page stays in place behind the leaving one.
			view.setTranslationX(view.getWidth() * -position);
			float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
			view.setScaleX(scale);
			view.setScaleY(scale);
		}
	}
}
