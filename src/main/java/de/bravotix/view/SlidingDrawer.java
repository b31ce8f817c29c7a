package de.bravotix.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Sliding drawer that layouts inflate; it keeps the behaviour of the framework's drawer.
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
