package com.valbetec.saywhat.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valbetec.saywhat.app.SayWhatApp;

public class SWTextView extends TextView {

	public SWTextView(Context context) {
		super(context);
		init();
	}

	public SWTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SWTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Returns asset path of font which should be used for this view by default.
	 * 
	 * @return null if font should not be changed
	 */
	protected String getFontPath() {
		return null;
	}

	/**
	 * Runs from every constructor, so subclass overrides of getFontPath run before the subclass
	 * fields are set. It is skipped in edit mode, where the app singleton is missing.
	 */
	private void init() {
		if (!isInEditMode()) {
			String fontPath = getFontPath();
			if (fontPath != null) {
				Typeface typeFace = Typeface.createFromAsset(SayWhatApp.getInstance().getApplicationContext().getAssets(), fontPath);
				setTypeface(typeFace);
			}
		}
	}
}
