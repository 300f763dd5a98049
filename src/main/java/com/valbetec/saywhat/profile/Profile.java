/*
 * Mutable user profile holding a phone number, names, two flags, language and region codes, and a
 * photo. The photo is kept either as a direct Bitmap or as a lazily loaded PhotoProxy. Which of
 * the two is set decides what getPhoto() returns and whether ProfileManager.saveProfile writes the
 * photo file. Copies come from cloneProfile(), and recycle() releases the photo.
 */
package com.valbetec.saywhat.profile;

import android.graphics.Bitmap;

import com.valbetec.saywhat.model.PhoneNum;

/**
 * Represents a user profile
 *
 */
public class Profile implements Cloneable {
	
	private PhoneNum mPhoneNum;
	
	private String mFirstName;
	private String mLastName;
		
	private boolean mIsEnabled;
	private boolean mIsCallSomeoneEnabled;
	
	private String mLangCode;
	private String mRegionCode;
	
	private Bitmap mPhoto;
	/**
	 * Non-null only for profiles built with the proxy constructor. setPhoto clears it, after which
	 * mPhoto is the photo.
	 */
	private PhotoProxy mPhotoProxy;
	
	Profile(final PhoneNum phoneNum, 
			final String firstName,
			final String lastName,
			final boolean isEnabled,
			final boolean isCallSomeoneEnabled,
			final String langCode,
			final String regionCode,
			final Bitmap photo) {
		mPhoneNum = phoneNum;
		
		mFirstName = firstName;
		mLastName = lastName;
		
		mIsEnabled = isEnabled;
		mIsCallSomeoneEnabled = isCallSomeoneEnabled;
		
		mLangCode = langCode;
		mRegionCode = regionCode;	
		
		mPhoto = photo;
	}
	
	Profile(final PhoneNum phoneNum, 
			final String firstName,
			final String lastName,
			final boolean isEnabled,
			final boolean isCallSomeoneEnabled,
			final String langCode,
			final String regionCode,
			final PhotoProxy photoProxy) {
		mPhoneNum = phoneNum;
		
		mFirstName = firstName;
		mLastName = lastName;
		
		mIsEnabled = isEnabled;
		mIsCallSomeoneEnabled = isCallSomeoneEnabled;
		
		mLangCode = langCode;
		mRegionCode = regionCode;	
		
		mPhotoProxy = photoProxy;
	}
	
	/**
	 * super.clone() copies fields shallowly, so a clone shares the same Bitmap and PhotoProxy.
	 * Recycling one profile's photo therefore affects the other.
	 */
	Object cloneProfile() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * True for a photo given directly, through setPhoto or the Bitmap constructor, null included
	 * (that removes the stored avatar). A photo loaded from file through the proxy never counts
	 * as updated.
	 */
	boolean isPhotoUpdated() {
		return mPhotoProxy==null;
	}
	
	public boolean equalsPhoto(final Profile profile) {
		// Equal when both proxies point at the same file path, or when both hold the same non-null
		// Bitmap instance. Two profiles without photos, or one with a proxy and one without,
		// compare as not equal.
		if(mPhotoProxy!=null && profile.mPhotoProxy!=null
				&& mPhotoProxy.getPhotoPath().equals(profile.mPhotoProxy.getPhotoPath())) {
			return true;
		}
		 
		return mPhoto!=null && profile.mPhoto!=null && mPhoto==profile.mPhoto;
	}
	
	public PhoneNum getPhoneNum() {
		return mPhoneNum;
	}
	
	public String getFirstName() {
		// Never returns null: a missing name reads as an empty string, which saveProfile then
		// stores.
		return mFirstName==null ? "" : mFirstName;
	}
	
	public String getLastName() {
		return mLastName==null ? "" : mLastName;
	}
	
	public boolean isEnabled()  {
		return mIsEnabled;
	}
	
	public boolean isCallSomeoneEnabled()  {
		return mIsCallSomeoneEnabled;
	}
	
	public String getLangCode() {
		return mLangCode;
	}
	
	public String getRegionCode() {
		return mRegionCode;
	}
	
	public Bitmap getPhoto() {
		// The proxy takes precedence over mPhoto, and with it the file is decoded on first access.
		return mPhotoProxy!=null ? mPhotoProxy.getPhoto() : mPhoto;
	}
	
	public void setPhoneNum(final PhoneNum phoneNum) {
		mPhoneNum = phoneNum;
	}
	
	public void setFirstName(final String firstName) {
		mFirstName = firstName;
	}
	
	public void setLastName(final String lastName) {
		mLastName = lastName;
	}
	
	public void setEnabled(final boolean isEnabled)  {
		mIsEnabled = isEnabled;
	}
	
	public void setCallSomeoneEnabled(final boolean isEnabled)  {
		mIsCallSomeoneEnabled = isEnabled;
	}
	
	public void setLangCode(final String langCode) {
		mLangCode = langCode;
	}
	
	public void setRegionCode(final String regionCode) {
		mRegionCode = regionCode;
	}
	
	public void setPhoto(final Bitmap photo) {
		mPhoto = photo;
		mPhotoProxy=null;
	}
	
	/**
	 * Recycles the photo Bitmap, so the photo must not be shared with a profile still in use,
	 * clones included.
	 */
	public void recycle() {
		mPhoneNum = null;
		
		mFirstName = null;
		mLastName = null;	
		
		if(mPhoto!=null) {
			mPhoto.recycle();
			mPhoto=null;
		}
		
		if(mPhotoProxy!=null) {
			mPhotoProxy.recycle();
			mPhotoProxy=null;
		}
	}
}
