package com.valbetec.saywhat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.SayWhatApp;

import java.util.ArrayList;

/**
 * Call button with a circular yellow animation; clicks itself when the
 * animation is done.
 */
public class CallButton extends View {

	public interface CallButtonHolder {
		boolean isSingleCallButton();
	}

	public static final int ANGLE_STEP = 5;
	public static final long DELAY = 69;

	public static final long MAXDELAY = 5000;
	/**
	 * A full circle in 5-degree steps gives 72 frames. At 69 ms each the animation lasts about 5 s
	 * (72 × 69 = 4968 ms). The points list must hold at least 72 segments.
	 */
	public static final int MAXSTEPS = 360 / ANGLE_STEP;

	private ArrayList<ArrayList<Point>> mYelowPointsArray;
	/**
	 * -1 means no segment is drawn. Values 0 to MAXSTEPS-1 select the segment painted in this
	 * frame.
	 */
	private int mIndex;

	private Bitmap mBgrBitmap;

	private Handler mHandler;

	public CallButton(Context context) {
		super(context);
		init();
	}

	public CallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Starts the animation
	 */
	public void start() {
		if (mYelowPointsArray == null) {
			return;
		}
		// Restarting resets the bitmap and index, so a second start begins again from segment 0.
		// After a finished run there is nothing to stop, so the painted bitmap is dropped here and
		// onDraw loads it clean.
		stop();
		mBgrBitmap = null;
		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIndex++;
				if (mIndex >= CallButton.MAXSTEPS) {
					// The handler is cleared before performClick, so isRunning() is already false
					// inside the click handler.
					mIndex = -1;
					mHandler = null;
					// onClick called only in case animation done!
					performClick();
				} else {
					mHandler.postDelayed(this, CallButton.DELAY);
				}
				invalidate();
			}
		}, DELAY);
	}

	/**
	 * Returns `true` in case animation is running now
	 */
	public boolean isRunning() {
		return mHandler != null;
	}

	/**
	 * Stops animation
	 */
	public void stop() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
			mIndex = -1;
			int resID;
			// getContext() must implement CallButtonHolder, or this cast throws. Reloading the
			// bitmap wipes the yellow pixels painted during the animation.
			if (((CallButtonHolder) getContext()).isSingleCallButton()) {
				resID = R.drawable.call_active_2;
			} else {
				resID = R.drawable.call_active;
			}
			// In edit mode the app singleton is not available, so the view's own context is used.
			mBgrBitmap = loadCallButtonBitmap(isInEditMode() ? getContext() : SayWhatApp.getInstance(), getWidth(), getHeight(), resID);
			invalidate();
		}
	}

	private void init() {
		mIndex = -1;
		if (!isInEditMode()) {
			mYelowPointsArray = SayWhatApp.getInstance().getYelowPoints();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// For a single call button the height is forced to equal the width, so the button is
		// square.
		if (hasWindowFocus && (isInEditMode() || ((CallButtonHolder) getContext()).isSingleCallButton())) {
			ViewGroup.LayoutParams params = getLayoutParams();
			if (params != null && params.height != params.width) {
				params.height = params.width;
				setLayoutParams(params);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Loaded on first draw because the size is 0 before layout. A 0 size gives null, and the
		// load is tried again on the next draw.
		if (mBgrBitmap == null) {
			// Load the background bitmap scaled to the current button size
			int resID;
			if (isInEditMode() || ((CallButtonHolder) getContext()).isSingleCallButton()) {
				resID = R.drawable.call_active_2;
			} else {
				resID = R.drawable.call_active;
			}
			mBgrBitmap = loadCallButtonBitmap(isInEditMode() ? getContext() : SayWhatApp.getInstance(), getWidth(), getHeight(), resID);
		}
		if (mBgrBitmap != null) {
			// Pixels are written into the bitmap itself, so segments from earlier frames stay
			// yellow and the circle fills in.
			if (mYelowPointsArray != null && mIndex >= 0) {
				// Run animation on bitmap
				// Make yelow segment of pixels with mIndex number
				int color = Color.YELLOW;
				ArrayList<Point> someSegment = mYelowPointsArray.get(mIndex);
				for (int j = 0; j < someSegment.size(); j++) {
					Point currentPixel = someSegment.get(j);
					// Segment points must lie inside the scaled bitmap, or setPixel throws.
					mBgrBitmap.setPixel(currentPixel.x, currentPixel.y, color);
				}
			}
			canvas.drawBitmap(mBgrBitmap, 0, 0, null);
		}
	}

	public static Bitmap loadCallButtonBitmap(final Context context) {
		int width = context.getResources().getDimensionPixelSize(R.dimen.call_button_width);
		int height = context.getResources().getDimensionPixelSize(R.dimen.call_button_height);
		return loadCallButtonBitmap(context, width, height, R.drawable.call_active);
	}

	/**
	 * Decodes the given drawable and scales it to the given size.
	 * 
	 * @return scaled bitmap, or {@code null} if the size is not positive or
	 *         decoding fails
	 */
	public static Bitmap loadCallButtonBitmap(final Context context, final int width, final int height, int resID) {
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bgr;
		try {
			// On an exception or running out of memory the decode is retried once after a collection
			// hint. A second failure reaches the caller.
			bgr = BitmapFactory.decodeResource(context.getResources(), resID);
		} catch (Exception | OutOfMemoryError e) {
			// Retry once after garbage collection
			System.gc();
			bgr = BitmapFactory.decodeResource(context.getResources(), resID);
		}
		if (bgr != null) {
			bgr = Bitmap.createScaledBitmap(bgr, width, height, true);
		} else {
			return null;
		}
		return bgr;
	}

}
