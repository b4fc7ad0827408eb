/*
 * Sizes an ImageView so its measured box keeps the drawable's intrinsic aspect ratio. The
 * constructor reads a constrain bit mask, an optional ancestor id and two ratio multipliers from
 * XML into final fields. onMeasure starts from the spec sizes minus padding, may shrink those
 * limits to a fraction of the first ancestor with the given id, and then passes EXACTLY specs
 * scaled from the drawable to super. With no drawable, no constraint flag or a non-positive
 * intrinsic size, it measures like a plain ImageView.
 */
package com.mivorio.dev455392.app971171;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean constrainWidth;
	private final boolean constrainHeight;
	/**
	 * Stays -1 when the attribute is absent, which skips the ancestor lookup in onMeasure.
	 */
	private final int ratioParentId;
	/**
	 * Multipliers applied to the ancestor's size; the lookup runs only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The TypedArray is pooled, so it must be recycled once all fields are read.
		TypedArray attributes = context.obtainStyledAttributes(attrs,
			StyleableIds.styleable.AspectRatioImageView, defStyle, 0);

		// Flag bits: 1 constrains the width, 2 constrains the height
		constrainWidth =
			(attributes.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
		// Both flags come from one attribute, so a value of 3 constrains both sides.
		constrainHeight =
			(attributes.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
		ratioParentId =
			attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio =
			attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio =
			attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int padding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();

		// These limits count content pixels only; padding is added back when the final specs are
		// built.
		double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Prevent the view from getting too large
		if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			View parentView;
			// Walks up the ancestors until one has the matching id, and stops at the first parent
			// that is no View (null, or the window's root).
			while (parent instanceof View) {
				parentView = (View) parent;
				if (parentView.getId() == ratioParentId) {
					double w = widthLimit;
					double h = heightLimit;
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// A positive LayoutParams size is used directly; MATCH_PARENT or
						// WRAP_CONTENT fall back to the measured size, which may come from an
						// earlier pass. Example: lp.width 400, widthRatio 0.5 and padding 20 give
						// w = 180.
						w = (lp.width > 0 ? lp.width : parentView.getMeasuredWidth()) * widthRatio - padding;
						h = lp.height > 0 ?
							lp.height * heightRatio - vPadding :
							parentView.getMeasuredHeight() * heightRatio - vPadding;
					}
					// Limits only shrink; a non-positive result leaves the spec-based limit in
					// place.
					if (w > 0 && widthLimit > w) widthLimit = w;
					if (h > 0 && heightLimit > h) heightLimit = h;
					// Only the nearest ancestor with the id is used.
					break;
				}
				parent = parentView.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (constrainWidth && constrainHeight) {
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();

				if (dw > 0 && dh > 0) {
					// Takes the smaller scale so both sides fit. Example: limits 300x300 and a
					// 100x50 drawable give min(3, 6) = 3, so the content is 300x150; the added 0.5
					// rounds to the nearest pixel.
					double ratio = Math.min(Math.abs(widthLimit / dw), Math.abs(heightLimit / dh));

					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(dw * ratio + 0.5) + padding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
							(int)(dh * ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (constrainWidth) {
				double dw = drawable.getIntrinsicWidth();

				if (dw > 0) {
					// The width spec passes through unchanged, while the height comes from
					// widthLimit, which the ancestor step may have reduced. Example: widthLimit
					// 200 with a 100x50 drawable gives a height of 100 plus the vertical padding.
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
							(int)(widthLimit * drawable.getIntrinsicHeight() / dw + 0.5) + vPadding,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (constrainHeight) {
				double dh = drawable.getIntrinsicHeight();

				if (dh > 0) {
					// Mirrors the width case: the width follows heightLimit times the drawable's
					// width-to-height ratio.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(heightLimit * drawable.getIntrinsicWidth() / dh + 0.5) + padding,
							MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
