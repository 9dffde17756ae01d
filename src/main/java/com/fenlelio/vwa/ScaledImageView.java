/*
 * Sizes the image view to the largest box that keeps the drawable's own height-to-width ratio and
 * fits the size the parent passes down, and measures it as a plain image view when there is no
 * drawable.
 */
package com.fenlelio.vwa;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenlelio.vwa.util.MLog;

/**
 * Maintains Aspect Ratio during image scaling
 */
public class ScaledImageView extends ImageView {
	public ScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Drawable d = getDrawable();
		if (d != null) {
			double mWidth;
			double mHeight;
			// overall current view size
			double vWidth = MeasureSpec.getSize(widthMeasureSpec);
			double vHeight = MeasureSpec.getSize(heightMeasureSpec);
			double nativeHeight = d.getIntrinsicHeight();
			double nativeWidth = d.getIntrinsicWidth();
			double ar_space = vHeight / vWidth;
			double ar_image = nativeHeight / nativeWidth;

			MLog.d("ScaledIV", "(" + (int) vWidth + "," + (int) vHeight
					+ " ) :::: (" + (int) nativeWidth + "," + (int) nativeHeight
					+ ")");
			double scaleFactor;

			// Compares height-to-width ratios: if the space is relatively taller than the image,
			// width is the limit, otherwise height. Example: space 1080x1920 (1.78) and image
			// 800x600 (0.75) give scale 1080/800 = 1.35, so the view measures 1080x810.
			if (ar_space >= ar_image) {
				// more space than image requires
				scaleFactor = vWidth / nativeWidth;
			} else {
				// more image than space requires
				scaleFactor = vHeight / nativeHeight;
			}
			mHeight = scaleFactor * nativeHeight;
			mWidth = scaleFactor * nativeWidth;
			// set new designed width
			setMeasuredDimension((int) Math.ceil(mWidth),
					(int) Math.ceil(mHeight));
		} else {
			MLog.d("ScaledIV", "scaling skipped");
			// Without a drawable there is no ratio to keep, so the default measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
