/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (a sign-in service that is not
 * rebuilt here). "me" answers the account given to the Facebook stand-in as JSON, on a
 * background thread; with nobody signed in it fails with a FacebookError.
 */
package com.facebook.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    /**
     * Unlike the SDK, which sends any Graph path to the server, this answers only "me", from
     * Facebook.setAccount's account.
     */
    public void request(final String graphPath, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                String[] account = Facebook.getAccount();
                if (!mFacebook.isSessionValid() || account == null) {
                    listener.onFacebookError(new FacebookError("No user is signed in"), null);
                    return;
                }
                if (!"me".equals(graphPath)) {
                    listener.onFacebookError(new FacebookError("Unknown path " + graphPath), null);
                    return;
                }
                try {
                    JSONObject me = new JSONObject();
                    me.put("id", account[0]);
                    me.put("name", account[1]);
                    me.put("first_name", account[2]);
                    me.put("last_name", account[3]);
                    listener.onComplete(me.toString(), null);
                } catch (JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()), null);
                }
            }
        }.start();
    }

    /**
     * The SDK's logout also calls the server; this only clears the session.
     */
    public void logout(final Context context, final RequestListener listener) {
        mFacebook.setAccessToken(null);
        mFacebook.setAccessExpires(0);
        new Thread() {
            @Override
            public void run() {
                listener.onComplete("true", null);
            }
        }.start();
    }

    public interface RequestListener {

        void onComplete(String response, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
