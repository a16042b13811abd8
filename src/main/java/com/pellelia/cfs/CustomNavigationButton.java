package com.pellelia.cfs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that looks disabled when it is disabled but still takes taps, so that its click
 * listener can tell the user why the page cannot be left.
 */
public class CustomNavigationButton extends Button {
	private static final float DISABLED_ALPHA = 0.4f;

	public CustomNavigationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		setAlpha(enabled ? 1f : DISABLED_ALPHA);
	}
}
