/*
 * Measures the frame so its height keeps the aspect ratio of one fixed background drawable, with
 * the width taken from the width measure spec.
 */
package com.valbetec.saywhat.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.valbetec.saywhat.R;

public class FrameLayout2 extends android.widget.FrameLayout {
	private Drawable mDrawable;

	public FrameLayout2(Context context) {
		super(context);
	}

	public FrameLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDrawable == null) {
			mDrawable = getResources().getDrawable(R.drawable.caller_avatar_background);
		}
		// Only a bitmap drawable with a nonzero intrinsic width is used; otherwise the normal
		// frame measuring runs. A 200x100 drawable with a 600-pixel spec width gives 600x300.
		if (mDrawable != null && (mDrawable instanceof BitmapDrawable) && mDrawable.getIntrinsicWidth() != 0) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = width * mDrawable.getIntrinsicHeight() / mDrawable.getIntrinsicWidth();
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
