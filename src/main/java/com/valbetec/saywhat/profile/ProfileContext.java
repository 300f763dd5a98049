package com.valbetec.saywhat.profile;

import android.content.Context;

/**
 * Entry point to access the context of this component (ProfileManager).
 * 
 */
public interface ProfileContext {

	/**
	 * Returns the context in which this ProfileManager is being used.
	 */
	public Context getContext();
}
