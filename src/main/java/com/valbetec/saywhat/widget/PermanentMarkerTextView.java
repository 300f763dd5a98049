/*
 * A text view whose font path is read from the app config under the permanent-marker key and
 * applied by the SWTextView base class, and whose background is ignored while it is measured.
 */
package com.valbetec.saywhat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;

/**
 * {@link TextView} which use PermanentMarker font.
 * 
 */
public final class PermanentMarkerTextView extends SWTextView {

	public PermanentMarkerTextView(Context context) {
		super(context);
		init(context);
	}

	public PermanentMarkerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PermanentMarkerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {}

	@Override
	protected String getFontPath() {
		// The base class constructor calls this, so it must not rely on fields of this class; it
		// reads only the app-wide config.
		return SayWhatApp.getInstance().getConfig().getProperty(Consts.CONFIG_FONT_PERMANENT_MARKER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Temporary save background drawable
		Drawable logo = getBackground();

		// Remove it so it does not affect measuring
		setBackgroundDrawable(null);

		// With no background set, the background's minimum size cannot enlarge the measured size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Restore background
		setBackgroundDrawable(logo);
	}
}
