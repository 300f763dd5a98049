package com.valbetec.saywhat.profile;

/**
 * The name the user has on Facebook, kept beside the profile by ProfileManager.
 */
public class FbProfile {

	private final String mFirstName;
	private final String mLastName;

	public FbProfile(final String firstName, final String lastName) {
		mFirstName = firstName;
		mLastName = lastName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}
}
