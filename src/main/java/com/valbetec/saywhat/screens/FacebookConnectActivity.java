/*
 * Runs a Facebook sign-in screen. The login button starts authorization, onActivityResult hands
 * the result to the Facebook object, and the registered auth listener answers a successful login
 * by requesting the signed-in user's "me" object. The names and picture from that response are
 * copied into the app profile on the UI thread and uploaded. When the upload succeeds or fails, or
 * the response cannot be read, the wait dialog is dismissed and the screen closes. The skip button
 * closes the screen without signing in. The auth listener is added in onCreate and removed in
 * onDestroy, so its lifetime matches the activity.
 */
package com.valbetec.saywhat.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.facebook.BaseRequestListener;
import com.valbetec.saywhat.facebook.LoginButton;
import com.valbetec.saywhat.facebook.SessionEvents;
import com.valbetec.saywhat.jabber.ApplyAccountInfoChangesListener;
import com.valbetec.saywhat.profile.FbProfile;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.util.FacebookUtils;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnectActivity extends BaseActivity {

    /**
     * Built in onCreate from the configured key, and needed again by onActivityResult to complete
     * authorization.
     */
    private Facebook mFacebook;
    /**
     * Wraps mFacebook for graph requests; SampleRequestListener switches back to the UI thread
     * before it touches the profile, dialogs or the activity.
     */
    private AsyncFacebookRunner mAsyncRunner;
    private ImageView mSkipButton;
    /**
     * Created once with the activity so that the very same instance can be removed from
     * SessionEvents in onDestroy; removing a new instance would not match the registered one.
     */
    private final SampleAuthListener mAuthListener = new SampleAuthListener();

    public FacebookConnectActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_connect);
        TextView tv = (TextView) findViewById(R.id.fb_features_title);
        tv.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));
        tv = (TextView) findViewById(R.id.fb_login_via_title);
        tv.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));
        tv = (TextView) findViewById(R.id.registration_login);
        tv.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));
        tv = (TextView) findViewById(R.id.fb_login_no);
        tv.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        final LoginButton loginButton = (LoginButton) findViewById(R.id.login);
        mSkipButton = (ImageView) findViewById(R.id.skip);
        // The key is read from the app config, and Facebook is built from it before the session
        // store restores any saved session into it.
        final String fbKey = SayWhatApp.getInstance().getConfig().getProperty(Consts.CONFIG_FACEBOOK_KEY);
        mFacebook = new Facebook(fbKey);
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        SayWhatApp.getInstance().getFacebookSessionStore().restore(mFacebook, this);
        // Registered before loginButton.init, so a login started from the button reaches this
        // activity's listener.
        SessionEvents.addAuthListener(mAuthListener);
        loginButton.init(this, mFacebook);

        // Skipping records an analytics event and closes the screen without touching the profile
        // or the session.
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEvent(
                        AnalyticCategories.CATEGORY_FACEBOOK,
                        AnalyticActions.ACTION_CLICKING,
                        AnalyticLabels.LABEL_SKIP_CLICK);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addAuthListener call in onCreate; without it, SessionEvents could keep
        // calling into a destroyed activity on later logins.
        SessionEvents.removeAuthListener(mAuthListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the Facebook object, which completes an authorization
        // started from the login button; no request code is checked here.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Receives login outcomes from SessionEvents. On success it records the event, shows the wait
     * dialog and requests the "me" object; a failure is only logged and leaves the screen open.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {

        @Override
        public void onAuthSucceed() {
            Log.i("FacebookConnectActivity", "You have logged in! ");
            handleEvent(
                    AnalyticCategories.CATEGORY_FACEBOOK,
                    AnalyticActions.ACTION_CLICKING,
                    AnalyticLabels.LABEL_FACEBOOK_LOGIN_CLICK);
            // DIALOG_PLEASE_WAIT is dismissed by both upload callbacks below. It is not shown
            // once the activity is finishing.
            if (!isFinishing()) {
                showDialog(DIALOG_PLEASE_WAIT);
            }
            // A new SampleRequestListener handles the response, and the dialog shown above stays
            // up until that listener closes the screen.
            mAsyncRunner.request("me", new SampleRequestListener());
        }

        @Override
        public void onAuthFail(String error) {
            Log.i("FacebookConnectActivity", "Login Failed: " + error);
        }
    }

    /**
     * Reads name, first_name, last_name and id from the "me" response, fetches the picture for
     * that id, then updates and uploads the shared profile on the UI thread.
     */
    public class SampleRequestListener extends BaseRequestListener {
        @Override
        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
            try {
                if (Log.DEBUG) {
                    Log.d("FacebookConnectActivity", "Response: " + response.toString());
                }
                // parseJson throws FacebookError for an error response, and getString throws
                // JSONException if any of the four keys is missing; both cases end in
                // closeAfterError.
                jsonObject = Util.parseJson(response);

                final String name = jsonObject.getString("name");
                final String firstName = jsonObject.getString("first_name");
                final String lastName = jsonObject.getString("last_name");
                final String userId = jsonObject.getString("id");
                // Fetched before switching to the UI thread, so the Runnable only applies values
                // that are already loaded.
                final Bitmap avatar = FacebookUtils.getUserPic(userId);
                FacebookConnectActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("FacebookConnectActivity",
                                "Hello there, " + name + "!" + '\n' + " First Name: " + firstName +
                                        "" + '\n' + " Last Name: " + lastName);
                        // The shared profile is changed in place before the upload; the Facebook
                        // profile is saved only once the upload succeeds.
                        final Profile profile = SayWhatApp.getInstance().getProfile();
                        profile.setFirstName(firstName);
                        profile.setLastName(lastName);
                        profile.setPhoto(avatar);
                        SayWhatApp.getInstance().uploadProfile(profile,
                                new ApplyAccountInfoChangesListener() {
                                    @Override
                                    public void onApplyAccountInfoChangesError(Exception ex) {
                                        // Both upload callbacks skip everything if the screen is
                                        // already finishing; any exception from dismissing the
                                        // dialog is printed, and finish still runs.
                                        if (!isFinishing()) {
                                            try {
                                                dismissDlg(DIALOG_PLEASE_WAIT);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onAccountInfoChangesApplied() {
                                        // Built from the names read from the response, and saved
                                        // only on the success path.
                                        final FbProfile fbProfile = new FbProfile(firstName, lastName);
                                        SayWhatApp.getInstance().saveFbProfile(fbProfile);
                                        if (!isFinishing()) {
                                            try {
                                                dismissDlg(DIALOG_PLEASE_WAIT);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            finish();
                                        }
                                    }
                                });
                    }
                });
            } catch (JSONException e) {
                Log.w("FacebookConnectActivity", "JSON Error in response");
                closeAfterError();
            } catch (FacebookError e) {
                Log.w("FacebookConnectActivity", "Facebook Error: " + e.getMessage());
                closeAfterError();
            }
        }

        // As after a failed upload: the progress dialog goes and the screen closes.
        private void closeAfterError() {
            // Posted to the UI thread because onComplete is not assumed to run there; the
            // isFinishing check skips both steps if the screen is already closing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        dismissDlg(DIALOG_PLEASE_WAIT);
                        finish();
                    }
                }
            });
        }
    }
}
