package com.valbetec.saywhat.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.facebook.SessionEvents.AuthListener;
import com.valbetec.saywhat.facebook.SessionEvents.LogoutListener;

/** Login button shown to user */
public class SettingsLoginButton extends Button {
	/**
	 * One listener per button, registered with SessionEvents once however often init runs, and
	 * removed when the button leaves its window.
	 */
	final private SessionListener mSessionListener = new SessionListener();
	private Activity mActivity;
	private Facebook mFb;
	private Handler mHandler;
	private String[] mPermissions;
	/**
	 * Unlike LoginButton, login and logout default to different drawables, off and on.
	 */
	private int mLoginButtonImgResId = R.drawable.facebook_button_off;
	private int mLogoutButtonImgResId = R.drawable.facebook_button_on;	
	
	public SettingsLoginButton(Context context) {
		super(context);
	}

	public SettingsLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Initialize this button inside an activity context.
	 * @param activity the activity containing this button.
	 * @param fb the Facebook application object initialized with the app's
	 *            API key
	 */
	public void init(Activity activity, Facebook fb) {
		// Passes an empty array, not null, when no permissions are requested.
		init(activity, fb, new String[0]);
	}

	/**
	 * Initialize this button inside an activity context.
	 * @param activity the activity containing this button.
	 * @param fb the Facebook application instance initialized with the API key
	 * @param permissions the permissions this app requires
	 */
	public void init(Activity activity, Facebook fb, String[] permissions) {
		// The click and session callbacks read these fields, so they are set before those
		// listeners are attached.
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		// This Handler is bound to the Looper of the thread calling init, and logout completion is
		// posted back through it.
		mHandler = new Handler();

		setBackgroundColor(Color.TRANSPARENT);

		// set button background (and text)
		if (fb.isSessionValid()) {
			setBackgroundResource(mLogoutButtonImgResId);
			setText(R.string.title_facebook_logout);
		} else {
			setBackgroundResource(mLoginButtonImgResId);
			setText(R.string.title_facebook_login);
		}
		// refresh the drawable state
		drawableStateChanged();

		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		setOnClickListener(new ButtonOnClickListener());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SessionEvents.removeAuthListener(mSessionListener);
		SessionEvents.removeLogoutListener(mSessionListener);
	}
	
	/**
	 * set a different image resource for the login button
	 */
	protected void setLoginButtonImgResId(int resId) {
		// Only affects backgrounds set later; the background already shown is not refreshed.
		mLoginButtonImgResId = resId;
	}
	
	/**
	 * set a different image resource for the logout button
	 */	
	protected void setLogoutButtonImgResId(int resId) {
		mLogoutButtonImgResId = resId;
	}	

	private final class LoginDialogListener implements DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			// A cancelled dialog is reported as a login error with a fixed message.
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread, not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	private final class ButtonOnClickListener implements OnClickListener {
		public void onClick(View arg0) {
			// The toast only warns; login or logout is still attempted without a network.
			if (!SayWhatApp.getInstance().isNetworkAvailable()) {
				Toast.makeText(getContext(), R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
			}			
			// A valid session means the click logs out; otherwise it opens the authorization
			// dialog.
			if (mFb.isSessionValid()) {
				SessionEvents.onLogoutBegin();
				AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
				asyncRunner.logout(getContext(), new LogoutRequestListener());
			} else {
				mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
			}
		}
	}

	private class SessionListener implements AuthListener, LogoutListener {
		public void onAuthSucceed() {			
			// Background and text switch to the logout state before the session is saved.
			setBackgroundResource(mLogoutButtonImgResId);
			setText(R.string.title_facebook_logout);			
			// save session
			SayWhatApp.getInstance().getFacebookSessionStore().save(mFb, getContext());
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			// clear session
			SayWhatApp.getInstance().getFacebookSessionStore().clear(getContext());			
			setBackgroundResource(mLoginButtonImgResId);
			setText(R.string.title_facebook_login);
		}
	}
}
