/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service that is not rebuilt
 * here). Nobody is signed in unless a test gives an account with setAccount; authorize then sets
 * a token and reports onComplete, otherwise it reports onCancel.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

    private static final long SESSION_LENGTH = 60L * 60L * 1000L;

    private static String[] sAccount;

    private String mAccessToken;

    private long mAccessExpires;

    public Facebook(String appId) {
    }

    /**
     * Gives the stand-in an account (id, name, first name, last name), or null for nobody.
     */
    public static void setAccount(String id, String name, String firstName, String lastName) {
        sAccount = id == null ? null : new String[] { id, name, firstName, lastName };
    }

    static String[] getAccount() {
        return sAccount;
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (sAccount == null) {
            listener.onCancel();
            return;
        }
        mAccessToken = "token-" + sAccount[0];
        mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public interface DialogListener {

        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
