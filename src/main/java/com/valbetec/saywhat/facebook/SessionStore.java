/*
 * Saves, restores and clears a Facebook session's access token and expiry in a private
 * SharedPreferences file named by the key passed to the constructor. The restore method fills the
 * session object it is given and reports whether that session is now valid.
 */
package com.valbetec.saywhat.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook token and its expiry in the shared preferences named by the key it is
 * given.
 */
public class SessionStore {

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	private final String mKey;

	public SessionStore(String key) {
		mKey = key;
	}

	public boolean save(Facebook session, Context context) {
		Editor editor = context.getSharedPreferences(mKey, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	public boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(mKey, Context.MODE_PRIVATE);
		// When nothing has been saved, the defaults give a null token and an expiry of 0, and the
		// result comes from isSessionValid on that session.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public void clear(Context context) {
		Editor editor = context.getSharedPreferences(mKey, Context.MODE_PRIVATE).edit();
		// clear removes every key in this preferences file, not only the two that save writes.
		editor.clear();
		editor.commit();
	}
}
