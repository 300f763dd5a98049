/*
 * Draws a background image stretched over the whole view except a bottom strip, then draws the
 * children on top. The image is loaded and scaled through Helper on the first draw only, and the
 * destination rectangle and strip paint are fixed at that same moment.
 */
package com.valbetec.saywhat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.util.Helper;

/**
 * Recipient screen's background.
 * 
 */
public class RecipientBackground extends LinearLayout {

	/**
	 * Height of the bottom strip not covered by the background bitmap.
	 */
	private int mBottomShift = 50;

	private Rect mDestRect;
	private Bitmap mBackgroundBitmap;
	private Paint mPaint;

	public RecipientBackground(Context context) {
		super(context);
	}
	
	public RecipientBackground(Context c, AttributeSet style){
		super(c, style);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// LOAD BITMAP
		if (mBackgroundBitmap == null) {
			mBackgroundBitmap = Helper.loadBitmap(getResources(), R.drawable.small_background);
			if (mBackgroundBitmap != null) {
				// It is first scaled to the view width with its aspect ratio kept, then drawBitmap
				// stretches it into mDestRect, so its final height is the view height minus the
				// 50-pixel strip.
				mBackgroundBitmap = Helper.createScaledBitmap(mBackgroundBitmap, getWidth(), getWidth() * mBackgroundBitmap.getHeight()
						/ mBackgroundBitmap.getWidth());
				if (mBackgroundBitmap != null) { // might return null
					mDestRect = new Rect(0, 0, getWidth(), getHeight() - mBottomShift);
					mPaint = new Paint();
					mPaint.setColor(Color.TRANSPARENT);

				}
			}
		}
		// DRAW
		if (mBackgroundBitmap != null) {
			canvas.drawBitmap(mBackgroundBitmap, null, mDestRect, null);
			// bottom strip below the bitmap
			canvas.drawRect(0, getHeight() - mBottomShift, getWidth(), getHeight(), mPaint);
		}
		super.dispatchDraw(canvas);
	}

}
