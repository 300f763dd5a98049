/*
 * Stores one profile and one Facebook profile per local phone number in private SharedPreferences
 * files, with the avatar in a private PNG file. The number is formatted into each name: "123"
 * gives preferences PROFILE_123 and FB_PROFILE_123 and the file profile_photo123.png. loadProfile
 * returns a Profile whose photo is a PhotoProxy on that file, so saving it back leaves the file
 * untouched. Profiles from createNew, or after setPhoto, get their photo written, or the file
 * deleted when the photo is null.
 */
package com.valbetec.saywhat.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.valbetec.saywhat.facebook.SessionStore;
import com.valbetec.saywhat.model.PhoneNum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Loads and saves user profiles and their Facebook profiles in shared preferences,
 * with the profile photo stored as a private file.
 * Obtain an instance with {@link #obtainInstance(ProfileContext)}.
 *
 */
public final class ProfileManager {
	
	private static final String KEY_COUNTRY_CODE = "COUNTRY_CODE";
	private static final String KEY_LOCAL_PHONE_NUM = "LOCAL_PHONE_NUM";
	
	private static final String KEY_FIRST_NAME = "FIRST_NAME";
	private static final String KEY_LAST_NAME = "LAST_NAME";
	
	private static final String KEY_FB_FIRST_NAME = "FB_FIRST_NAME";
	private static final String KEY_FB_LAST_NAME = "FB_LAST_NAME";
	
	private static final String KEY_ENABLED = "ENABLED";
	private static final String KEY_CALL_SAMEONE = "CALL_SAMEONE";
	
	private static final String KEY_LANG_CODE = "LANG_CODE";
	private static final String KEY_REGION_CODE = "REGION_CODE";
	
	private static final String AVATAR_FILE_NAME_PATTERN = "profile_photo%s.png";
	
	private static final String PREFS_PROFILE_PATTERN = "PROFILE_%s";
	private static final String PREFS_FB_PROFILE_PATTERN = "FB_PROFILE_%s";
	
	/**
	 * Set once by obtainInstance; every storage call reaches its Context through it.
	 */
	private ProfileContext mProfileContext;
	
	/**
	 * Creates an instance of ProfileManager bound to the given context.
	 */
	public static ProfileManager obtainInstance(final ProfileContext profileContext) {
		// Each call returns a new, independent instance bound to the given context.
		ProfileManager profileManger = new ProfileManager();
		profileManger.mProfileContext = profileContext;
		
		return profileManger;
	}
	
	private ProfileManager() {
	}
	
	/**
	 * Shallow copy: the result shares the photo objects with the original.
	 */
	public Profile clone(final Profile profile) {
		return (Profile) profile.cloneProfile();
	}
	
	/**
	 * Profiles made here have no proxy, so the next saveProfile writes the given photo, or deletes
	 * the stored file when it is null.
	 */
	public static Profile createNew(
			final PhoneNum phoneNum, 
			final String firstName,
			final String lastName,
			final boolean isEnabled,
			final boolean isCallSomeoneEnabled,
			final String langCode,
			final String regionCode,
			final Bitmap photo) {
		return new Profile(phoneNum, firstName, lastName, isEnabled, isCallSomeoneEnabled, langCode, regionCode, photo);
	}
	
	public Profile loadProfile(final String localPhoneNum) {
		SharedPreferences prefs = mProfileContext.getContext().getSharedPreferences(getProfilePrefsName(localPhoneNum), Context.MODE_PRIVATE);
		
		// The local number key marks a saved profile; without it null is returned, whatever other
		// keys exist.
		if(!prefs.contains(KEY_LOCAL_PHONE_NUM)) {
			return null;
		}	
		
		// The proxy gets the avatar path even when no file exists, in which case getPhoto later
		// yields null.
		return new Profile(new PhoneNum(prefs.getString(KEY_COUNTRY_CODE, null), prefs.getString(KEY_LOCAL_PHONE_NUM, null)), 
						prefs.getString(KEY_FIRST_NAME, null), 
						prefs.getString(KEY_LAST_NAME, null),
						prefs.getBoolean(KEY_ENABLED, false),
						prefs.getBoolean(KEY_CALL_SAMEONE, false),
						prefs.getString(KEY_LANG_CODE, null),
						prefs.getString(KEY_REGION_CODE, null),
						new PhotoProxy(mProfileContext.getContext().getFileStreamPath(getAvatarFileName(localPhoneNum)).getAbsolutePath()));
	}
	
	public void saveProfile(final String localPhoneNum, final Profile profile) {		
		// Photo work comes first: if writing the PNG fails, the method returns before any
		// preference is saved.
		if(profile.isPhotoUpdated()) {
			Bitmap photo = profile.getPhoto();
			
			if(photo==null) {
				File photoPath = mProfileContext.getContext().getFileStreamPath(getAvatarFileName(localPhoneNum));
				
				if(photoPath.exists()) {
					photoPath.delete();
				}
			} else {
				OutputStream out;
				
				try {
					out = mProfileContext.getContext().openFileOutput(getAvatarFileName(localPhoneNum), Context.MODE_PRIVATE);
	
					// PNG is lossless, so the quality value 100 does not change the output.
					photo.compress(CompressFormat.PNG, 100, out);
	
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		
		SharedPreferences prefs = mProfileContext.getContext().getSharedPreferences(getProfilePrefsName(localPhoneNum), Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		
		// getPhoneNum() must be non-null here. The names come through their getters, so unset
		// names are stored as empty strings.
		editor.putString(KEY_COUNTRY_CODE, profile.getPhoneNum().getCountryCode());
		editor.putString(KEY_LOCAL_PHONE_NUM, profile.getPhoneNum().getLocalPhoneNum());
		
		editor.putString(KEY_FIRST_NAME, profile.getFirstName());
		editor.putString(KEY_LAST_NAME, profile.getLastName());		
		
		editor.putBoolean(KEY_ENABLED, profile.isEnabled());
		editor.putBoolean(KEY_CALL_SAMEONE, profile.isCallSomeoneEnabled());
		
		editor.putString(KEY_LANG_CODE, profile.getLangCode());
		editor.putString(KEY_REGION_CODE, profile.getRegionCode());
			    
	    // commit() writes synchronously, and its result is not checked.
	    editor.commit();
	}
	
	public FbProfile loadFbProfile(final String localPhoneNum) {
		SharedPreferences prefs = mProfileContext.getContext().getSharedPreferences(getFbProfilePrefsName(localPhoneNum), Context.MODE_PRIVATE);
			
		// The first-name key alone marks presence, so the last name may come back null.
		return prefs.contains(KEY_FB_FIRST_NAME) ? new FbProfile(prefs.getString(KEY_FB_FIRST_NAME, null), prefs.getString(KEY_FB_LAST_NAME, null)) : null;
	}
	
	public void saveFbProfile(final String localPhoneNum, final FbProfile fbProfile) {
		SharedPreferences prefs = mProfileContext.getContext().getSharedPreferences(getFbProfilePrefsName(localPhoneNum), Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		
		// A null profile clears the whole Facebook preferences file for this number, after which
		// loadFbProfile returns null.
		if(fbProfile==null) {
			editor.clear();
		} else {
			editor.putString(KEY_FB_FIRST_NAME, fbProfile.getFirstName());
			editor.putString(KEY_FB_LAST_NAME, fbProfile.getLastName());
		}
		
		editor.commit();
	}
	
	/**
	 * Does not use the profile context; each call builds a new SessionStore.
	 */
	public SessionStore getFacebookSessionStore(final String applicationId) {
		return new SessionStore(applicationId);
	}
	
	private static String getProfilePrefsName(final String localPhoneNum) {
		// "123" gives PROFILE_123, and a null number gives PROFILE_null, because String.format
		// writes null as "null".
		return String.format(PREFS_PROFILE_PATTERN, localPhoneNum);
	}
	
	private static String getFbProfilePrefsName(final String localPhoneNum) {
		return String.format(PREFS_FB_PROFILE_PATTERN, localPhoneNum);
	}
	
	private static String getAvatarFileName(final String localPhoneNum) {
		return String.format(AVATAR_FILE_NAME_PATTERN, localPhoneNum);
	}
}
