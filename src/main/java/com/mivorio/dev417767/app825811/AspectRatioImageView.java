/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the
 * parent allots. The constructor reads the aspect mode, the id of an ancestor view and two ratios
 * from XML attributes into final fields, and onMeasure uses them on every pass. Measuring first
 * takes the allotted size minus padding, may shrink it to a fraction of the named ancestor's size,
 * then scales the drawable from the width, from the height or to fit both. The scaled dimension is
 * handed to ImageView as an exact spec with padding added back.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set once from the layout attributes; a mode of 0 sets neither flag, and onMeasure then keeps
	 * ImageView's default measuring.
	 */
	private final boolean matchWidth, matchHeight;
	private final double widthRatio, heightRatio;
	private final int targetViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMode is a bit set: bit 1 scales from the width, bit 2 scales from the height, and
		// both bits (value 3) fit the image inside both.
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, ViewGroup.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthAllotted = MeasureSpec.getSize(widthMeasureSpec);
		final int heightAllotted = MeasureSpec.getSize(heightMeasureSpec);

		// Padding is taken off so scaling works on the content area, and added back in every exact
		// spec passed to ImageView.
		int predefinedWidth = getPaddingLeft() + getPaddingRight();
		int predefinedHeight = getPaddingTop() + getPaddingBottom();

		double imageWidth = widthAllotted - predefinedWidth;
		double imageHeight = heightAllotted - predefinedHeight;

		// The ancestor cap runs only when a target id is set and at least one ratio differs from
		// the default of 1.
		if (targetViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
			View targetView = null;
			// Walks up the parent chain and stops at the nearest ancestor with the id; if none
			// matches, no cap is applied.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				View v = (View) parent;
				if (v.getId() == targetViewId) {
					targetView = v;
					break;
				}
			}
			if (targetView != null) {
				ViewGroup.LayoutParams params = targetView.getLayoutParams();
				if (params != null) {
					double targetWidth;
					// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
					// negative, so they fall back to the ancestor's last measured width. Example:
					// measured 400, widthRatio 0.5, padding 20 gives a cap of 180.
					if (params.width > 0) {
						targetWidth = params.width;
					} else {
						targetWidth = targetView.getMeasuredWidth();
					}
					targetWidth *= widthRatio;
					targetWidth -= predefinedWidth;

					double targetHeight;
					if (params.height > 0) {
						targetHeight = params.height;
					} else {
						targetHeight = targetView.getMeasuredHeight();
					}
					targetHeight *= heightRatio;
					targetHeight -= predefinedHeight;

					// The cap can only shrink the content area, and a cap of zero or less is
					// ignored.
					if (targetWidth > 0 && imageWidth > targetWidth) {
						imageWidth = targetWidth;
					}

					if (targetHeight > 0 && imageHeight > targetHeight) {
						imageHeight = targetHeight;
					}
				}
			}
		}

		Drawable d = getDrawable();
		// Without a drawable there is no ratio to keep, so any cap computed above goes unused.
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (matchWidth && matchHeight) {
			double intrinsicWidth = d.getIntrinsicWidth();
			double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicWidth > 0 && intrinsicHeight > 0) {
				// Takes the smaller scale so both sides fit. Example: content 280x100 and drawable
				// 200x100 give min(1.4, 1.0) = 1.0, so 200x100.
				double scale = Math.min(Math.abs(imageWidth / intrinsicWidth), Math.abs(imageHeight / intrinsicHeight));
				int scaledWidth = (int) (intrinsicWidth * scale + 0.5);
				int scaledHeight = (int) (intrinsicHeight * scale + 0.5);
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(scaledWidth + predefinedWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(scaledHeight + predefinedHeight, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (matchWidth) {
			double intrinsicWidth = d.getIntrinsicWidth();
			if (intrinsicWidth > 0) {
				// Example: content width 280 and drawable 200x100 give (int)(0.5 + 280*100/200) =
				// 140, plus vertical padding as the exact height.
				int scaledHeight = (int) (0.5 + (imageWidth * d.getIntrinsicHeight()) / intrinsicWidth);
				super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(scaledHeight + predefinedHeight, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (matchHeight) {
			double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicHeight > 0) {
				int scaledWidth = (int) (0.5 + (imageHeight * d.getIntrinsicWidth()) / intrinsicHeight);
				// The width is made exact from the scaled value, while the parent's height spec is
				// passed through unchanged.
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(scaledWidth + predefinedWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
