/*
 * Shows and hides a message balloon made of views found under one parent view: a frame, a
 * timestamp, a tail, and either a text view or an icon. Each showMessage overload makes the frame,
 * timestamp and tail visible, shows its own content view and hides the other one; hide turns all
 * of them off.
 */
package com.valbetec.saywhat.widget;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.util.Helper;

/**
 * Controls "missed message" ballon.
 * 
 */
public class BallonController {
	private final FrameLayout mFrameOfBubble;
	private final TextView mTimeStamp;
	private final View mTail;
	private final TextView mMsgView;
	private final ImageView mIconView;

	/**
	 * All five views are looked up once here, so the given view must contain every listed id for
	 * the later calls to work.
	 */
	public BallonController(View missedMessage) {
		mFrameOfBubble = (FrameLayout) missedMessage.findViewById(R.id.missed_message_frame);
		mTimeStamp = (TextView) missedMessage.findViewById(R.id.missed_timestamp);
		mTail = missedMessage.findViewById(R.id.tail);
		mMsgView = (TextView) missedMessage.findViewById(R.id.missed_message);
		mIconView = (ImageView) missedMessage.findViewById(R.id.missed_icon);
	}
	
	/**
	 * Show text message in ballon
	 */
	public void showMessage(final String message, long dateTimeStamp) {
		setVisible();
		mMsgView.setVisibility(View.VISIBLE);
		mIconView.setVisibility(View.GONE);
		mTimeStamp.setText(Helper.getDateByLong(dateTimeStamp));
		mMsgView.setText(message);
	}
	
	/**
	 * Show image in ballon
	 */
	public void showMessage(final int imageResourse, long dateTimeStamp) {
		setVisible();
		mIconView.setVisibility(View.VISIBLE);
		mMsgView.setVisibility(View.GONE);
		mTimeStamp.setText(Helper.getDateByLong(dateTimeStamp));
		mIconView.setImageResource(imageResourse);
	}
	
	private void setVisible() {
		mFrameOfBubble.setVisibility(View.VISIBLE);
		mTimeStamp.setVisibility(View.VISIBLE);
		mTail.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		mFrameOfBubble.setVisibility(View.GONE);
		mTimeStamp.setVisibility(View.GONE);
		mTail.setVisibility(View.GONE);
		// Only views that are currently VISIBLE are changed; views already GONE or INVISIBLE are
		// left as they are.
		if (mMsgView.getVisibility() == View.VISIBLE) {
			mMsgView.setVisibility(View.GONE);
		}
		if (mIconView.getVisibility() == View.VISIBLE) {
			mIconView.setVisibility(View.GONE);
		}
	}
}
