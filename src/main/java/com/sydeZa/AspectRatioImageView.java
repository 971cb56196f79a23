package com.sydeZa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes one or both dimensions from its drawable's intrinsic aspect ratio,
 * optionally capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray styleArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// aspectMatch is a bit set: 0x01 enables width matching and 0x02 enables height matching,
		// so a value of 3 sets both.
		matchWidth = (0x01 & styleArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0)) == 0x01;
		matchHeight = (0x02 & styleArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0)) == 0x02;
		// View.NO_ID means no ancestor limit, and onMeasure checks for exactly this value.
		parentId = styleArray.getResourceId(R.styleable.AspectRatioImageView_limitAncestor, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor lookup is skipped.
		widthRatio = styleArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styleArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		styleArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		double availableWidth;
		double availableHeight;
		// Padding is taken off the available size here and added back in the exact specs, so the
		// ratio applies to the content area only.
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth;
		double maxHeight;
		View parentView;
		boolean found;

		availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// If an ancestor with the configured ID is found, limit the available size
		// to the configured fraction of that ancestor's size.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			found = false;
			
			parentView = getParent() instanceof View ? (View) getParent() : null;
			
			// Stops at the first ancestor with the ID, and only that one is used even if its
			// layout params are null. The walk ends at the window, which is not a View.
			while (parentView != null && !found) {
				if (parentView.getId() == parentId) {
					found = true;
					
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					
					if (layoutParams != null) {
						// A fixed size in layout params wins; MATCH_PARENT and WRAP_CONTENT are
						// negative and fall back to the measured size. Example: width 400, ratio
						// 0.5 and padding 20 give maxWidth 180.
						if (layoutParams.width > 0) {
							maxWidth = layoutParams.width * widthRatio - horizontalPadding;
						}
						else
							maxWidth = parentView.getMeasuredWidth() * widthRatio - horizontalPadding;
						
						if (layoutParams.height > 0) {
							maxHeight = layoutParams.height * heightRatio - verticalPadding;
						}
						else
							maxHeight = parentView.getMeasuredHeight() * heightRatio - verticalPadding;
						
						// A non-positive cap is ignored rather than forcing a zero or negative
						// size.
						if (maxWidth > 0 && availableWidth > maxWidth)
							availableWidth = maxWidth;
						
						if (maxHeight > 0 && availableHeight > maxHeight)
							availableHeight = maxHeight;
					}
				}
				else
					parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			if (matchWidth && matchHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1 and get ordinary measuring.
				if (drawableWidth > 0 && drawableHeight > 0) {
					double scale;

					// The smaller scale makes the image fit both ways. Example: 200x100 space and
					// a 400x100 drawable give min(0.5, 1.0) = 0.5, so 200x50 plus padding. An
					// unspecified dimension, as in a scrolling container, sets no limit.
					scale = Math.abs(availableWidth / drawableWidth);
					if (wMode == MeasureSpec.UNSPECIFIED)
						scale = Math.abs(availableHeight / drawableHeight);
					else if (hMode != MeasureSpec.UNSPECIFIED)
						scale = Math.min(scale, Math.abs(availableHeight / drawableHeight));
						
					// Adding 0.5 rounds to the nearest pixel before the int cast truncates.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (drawableWidth * scale + 0.5), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(verticalPadding + (int) (drawableHeight * scale + 0.5), MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				
				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// Example: 300 px available for a 600x400 drawable gives a height of 200 px.
					// The width spec passes through unchanged.
					double height = availableWidth * drawableHeight / drawableWidth;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(verticalPadding + (int) (height + 0.5), MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				
				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					// Example: 200 px available for a 600x400 drawable gives a width of 300 px.
					// The height spec passes through unchanged.
					double width = availableHeight * drawableWidth / drawableHeight;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (width + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
