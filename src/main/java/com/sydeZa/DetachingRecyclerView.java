package com.sydeZa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Nothing in this class sets the adapter back, so after a reattach the list stays empty until
	 * a caller sets one again.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// drop the adapter so its views are recycled
		swapAdapter(null, true);
	}
}
