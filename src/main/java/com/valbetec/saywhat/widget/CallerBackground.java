/*
 * Draws a background image under the layout's children, decoding it on the first draw only and
 * scaling it to the view's width with its aspect ratio kept.
 */
package com.valbetec.saywhat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valbetec.saywhat.R;

/**
 * Background of call screen.
 * {@link R.drawable#small_background}
 */
public class CallerBackground extends LinearLayout {

	private Bitmap mBackgroundBitmap;

	public CallerBackground(Context context) {
		super(context);
	}
	
	public CallerBackground(Context c, AttributeSet style){
		super(c, style);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// LOAD BITMAP
		if (mBackgroundBitmap == null) {
			mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.small_background);
			// The height follows the width: a 400x600 image in an 800-pixel-wide view becomes
			// 800x1200. The bitmap is then kept, so a later width change does not rescale it.
			if ((mBackgroundBitmap != null) && (mBackgroundBitmap.getWidth() != getWidth())) {
				mBackgroundBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap, getWidth(), getWidth() * mBackgroundBitmap.getHeight()
						/ mBackgroundBitmap.getWidth(), true);
			}
		}
		// DRAW
		if (mBackgroundBitmap != null) {
			canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		}
		super.dispatchDraw(canvas);
	}

}
