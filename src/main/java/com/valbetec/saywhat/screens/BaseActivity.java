/*
 * Shared base for the app's screens: on creation it applies the language chosen in the profile and
 * opens an analytics session, which onDestroy closes, and it tracks whether the screen is in the
 * foreground. It also supplies three dialogs whose text comes from Bundles built by the
 * createErrorBundle and createWaitBundle helpers. onCreateDialog reads that text when a dialog is
 * first shown, and onPrepareDialog reads it again on each later show. Analytics events and page
 * views are posted to the UI thread and use this screen's tracker.
 */
package com.valbetec.saywhat.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;

import java.util.Locale;

public abstract class BaseActivity extends Activity implements DialogInterface.OnClickListener {
    private static final String TAG = "SayWhatApp";

    /**
     * Dialog ids are negative, which leaves non-negative ids free for subclasses; onCreateDialog
     * throws for any id other than these three, so a subclass with its own dialogs must override
     * it.
     */
    protected static final int DIALOG_ERROR = -1;
    protected static final int DIALOG_INFO = -2;
    protected static final int DIALOG_PLEASE_WAIT = -4;

    /**
     * Bundle keys shared by the bundle helpers and the two dialog callbacks; the wait dialog reads
     * its message from KEY_TITLE, not from a message key.
     */
    protected static final String KEY_ERROR = "ERROR";
    protected static final String KEY_INFO = "INFO";
    protected static final String KEY_TITLE = "TITLE";

    private GoogleAnalyticsTracker _tracker;
    /**
     * True between onResume and onPause, so subclasses can tell whether the screen is in the
     * foreground.
     */
    private boolean _isActive;

    protected boolean isActive() {
        return _isActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * apply the language chosen in the profile
         */
        Profile profile = SayWhatApp.getInstance().getProfile();
        // The configuration is rewritten only when the profile names a language that differs from
        // the default locale's, e.g. profile "de" on an "en" device. This runs before a subclass
        // inflates its layout, so the subclass's strings load in that language.
        if (profile != null
                && profile.getLangCode() != null
                && !profile.getLangCode().equals(
                        Locale.getDefault().getLanguage())) {
            Helper.updateConfig(getBaseContext(), profile.getLangCode());
        }

        // Each screen starts its own session with the analytics key from the app config.
        _tracker = GoogleAnalyticsTracker.getInstance();
        _tracker.startNewSession(
                SayWhatApp.getInstance().getConfig()
                        .getProperty(Consts.CONFIG_GOOGLE_ANALYTICS_KEY),
                SayWhatApp.getInstance().getBaseContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isActive = true;
    }

    @Override
    protected void onPause() {
        _isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        _tracker.stopSession();
        // Once the tracker is null, handlePage does nothing, because it checks for null before
        // posting.
        _tracker = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before every show of a dialog that was already created, refreshing its text from
        // the new bundle; with no bundle the dialog keeps the text it had.
        if (args != null) {
            super.onPrepareDialog(id, dialog, args);
            switch (id) {
            case BaseActivity.DIALOG_PLEASE_WAIT:
                // Without a KEY_TITLE entry the wait dialog keeps its previous message.
                if (args.containsKey(KEY_TITLE)) {
                    ((ProgressDialog) dialog)
                            .setMessage(args.getString(KEY_TITLE));
                }
                break;
            // Title and message both come from the bundle; a missing key gives null text.
            case BaseActivity.DIALOG_INFO:
                ((AlertDialog) dialog).setTitle(args.getString(KEY_TITLE));
                ((AlertDialog) dialog).setMessage(args.getString(KEY_INFO));
                break;
            // The error dialog keeps its fixed title and only swaps the message.
            case BaseActivity.DIALOG_ERROR:
                ((AlertDialog) dialog).setMessage(args.getString(KEY_ERROR));
                break;
            }
        }
    }

    /**
     * Called once per id, on the first show; the bundle fills the initial text, and later shows go
     * through onPrepareDialog instead.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
        case BaseActivity.DIALOG_INFO:
            AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(
                    this).setPositiveButton(R.string.title_ok, null);
            if (args != null) {
                infoDialogBuilder.setTitle(args.getString(KEY_TITLE))
                        .setMessage(args.getString(KEY_INFO));
            }
            dialog = infoDialogBuilder.create();
            break;
        case BaseActivity.DIALOG_ERROR:
            AlertDialog.Builder errDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_error).setPositiveButton(
                            R.string.title_ok, null);
            if (args != null) {
                errDialogBuilder.setMessage(args.getString(KEY_ERROR));
            }
            dialog = errDialogBuilder.create();
            break;
        case BaseActivity.DIALOG_PLEASE_WAIT:
            // Not cancelable, so the screen itself must close it, for example with dismissDlg,
            // when the work ends.
            dialog = new ProgressDialog(this);
            if (args != null && args.containsKey(KEY_TITLE)) {
                ((ProgressDialog) dialog).setMessage(args.getString(KEY_TITLE));
            } else {
                ((ProgressDialog) dialog)
                        .setMessage(getString(R.string.msg_please_wait));
            }
            ((ProgressDialog) dialog).setCancelable(false);
            break;
        default:
            // Any id not handled above ends here, including an id that a subclass fails to handle
            // in its own override.
            throw new IllegalStateException();
        }
        return dialog;
    }

    /**
     * Posted to the UI thread so it can be called from background work; Helper handles the event
     * with this screen's tracker.
     */
    public void handleEvent(final String category, final String action,
            final String label) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Helper.handleEvent(_tracker, category, action, label);
            }
        });
    }

    /**
     * The page name gets a leading slash, e.g. "tutorial" is tracked as "/tutorial"; dispatch is
     * attempted only when the network is available.
     */
    public void handlePage(final String page) {
        if (_tracker != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _tracker.trackPageView("/" + page);
                    if (SayWhatApp.getInstance().isNetworkAvailable()) {
                        _tracker.dispatch();
                    }
                }
            });
        }

    }

    /**
     * Builds the bundle whose KEY_ERROR entry becomes the DIALOG_ERROR message.
     */
    protected Bundle createErrorBundle(String errorMsg) {
        Bundle errBundle = new Bundle();
        errBundle.putString(KEY_ERROR, errorMsg);

        return errBundle;
    }

    protected Bundle createErrorBundle(int errorMsgId) {

        return createErrorBundle(getString(errorMsgId));
    }

    /**
     * Builds the bundle whose KEY_TITLE entry becomes the DIALOG_PLEASE_WAIT message.
     */
    protected Bundle createWaitBundle(String waitMsg) {
        Bundle waitBindle = new Bundle();
        waitBindle.putString(KEY_TITLE, waitMsg);

        return waitBindle;
    }

    protected Bundle createWaitBundle(int waitMsgId) {
        return createWaitBundle(getString(waitMsgId));
    }

    /**
     * dismissDialog throws when the id was never shown by this activity, so failures are only
     * printed; callers can dismiss without tracking whether the dialog is up.
     */
    protected void dismissDlg(int id) {
        try {
            dismissDialog(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Log.DEBUG) {
            Log.d(TAG, String.format("On Click action."));
        }

    }
}
