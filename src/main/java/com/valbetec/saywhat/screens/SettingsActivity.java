/*
 * Runs the account settings screen: the user's name, avatar photo, language, on/off state and
 * Facebook link, plus shortcuts to place a call, open the call log, the tutorial and outside
 * pages. onCreate either sends the user through registration first or builds the screen at once
 * with setupUI, and registration results chain through onActivityResult into a Facebook-connect
 * screen and then back into setupUI. Name, photo and Facebook-name changes share one flow: change
 * the shared profile, show DIALOG_PLEASE_WAIT, call uploadProfile, and let an
 * ApplyAccountInfoChangesListener dismiss the dialog and report the outcome. A binding to
 * JabberService is kept in mJabberClientBinder and is used after Facebook connect to send new-user
 * notifications.
 */
package com.valbetec.saywhat.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.valbetec.saywhat.facebook.SessionEvents;
import com.valbetec.saywhat.facebook.SettingsLoginButton;
import com.valbetec.saywhat.jabber.ApplyAccountInfoChangesListener;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.jabber.JabberService;
import com.valbetec.saywhat.profile.FbProfile;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.util.FacebookUtils;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.util.NotificationNewUser;
import com.valbetec.saywhat.util.PhoneUtils;
import com.valbetec.saywhat.widget.Avatar;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements Avatar.Croppable {

    /**
     * Request codes for the four activities started for a result; onActivityResult switches on
     * them to pick the follow-up step.
     */
    private static final int REQUEST_CODE_GET_PHOTO = 1;
    private static final int REQUEST_CODE_REGISTRATION = 2;
    private static final int REQUEST_CODE_FACEBOOK_CONNECT = 3;
    private static final int REQUEST_CODE_PICK_PHONE_NUMBER = 4;
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog; any other id, such as
     * DIALOG_PLEASE_WAIT or DIALOG_ERROR, falls through to the superclass, so these values must
     * not clash with those.
     */
    private static final int DIALOG_CHOOSE_LANGUAGE = 1;
    private static final int DIALOG_CHOOSE_STATE = 2;

    private ImageView mAvatar;
    private Button mEditNameButton;
    private Button mChoseLanguageButton;
    private Button mEnableSayWhatButton;
    private EditText mEditUserName;
    private TextView mUserName;
    private TextView mFacebookText;
    /**
     * True while the name edit field is shown instead of the name label; the edit button, the back
     * key and the keyboard Done action all read it to decide between entering edit mode, saving
     * and leaving.
     */
    private Boolean mEditOrDone;
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    /**
     * Kept as final fields so the same instances that setupUI registers with SessionEvents are the
     * ones onDestroy removes.
     */
    private final SettingsAuthListener mAuthListener = new SettingsAuthListener();
    private final SettingsLogoutListener mLogoutListener = new SettingsLogoutListener();
    /**
     * Display strings for the two choice dialogs; a position here matches the same position in
     * R.array.lang_codes and R.array.states_message_array.
     */
    private String[] mItems;
    private String[] mStates;
    /**
     * mSelectedIndex is a position in mItems and lang_codes; mSelectedState is 0 for disabled, 1
     * for enabled and 2 for enabled with call-someone.
     */
    private int mSelectedIndex;
    private int mSelectedState;
    /**
     * Null until the service connects and again after it disconnects, so every use checks it
     * first.
     */
    private JabberService.JabberClientBinder mJabberClientBinder;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binder is cleared first so later code sees the service as unavailable.
            mJabberClientBinder = null;
            if (mEnableSayWhatButton != null) {
                mEnableSayWhatButton.setEnabled(true);
            }
            // Rebinding with flags 0 does not create the service; the connection comes back only
            // when the service is started again.
            bindService(new Intent(SettingsActivity.this, JabberService.class), mServiceConnection, 0);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on JabberService returning its JabberClientBinder from onBind.
            mJabberClientBinder = (JabberService.JabberClientBinder) binder;
            if (mEnableSayWhatButton != null) {
                // The button may still be null here when registration runs first, because setupUI
                // has not yet looked up the views.
                mEnableSayWhatButton.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // Create Facebook Object
        mFacebook = new Facebook(SayWhatApp.getInstance().getConfig().getProperty(Consts.CONFIG_FACEBOOK_KEY));

        // A null profile means the user is not registered yet: the service is started for the
        // registration screen, setupUI is skipped, and the result comes back under
        // REQUEST_CODE_REGISTRATION.
        Profile profile = SayWhatApp.getInstance().getProfile();
        if (profile == null) {
            // Open Registration Activity
            startService(new Intent(this, JabberService.class));
            startActivityForResult(new Intent(this, RegistrationActivity.class),
                    REQUEST_CODE_REGISTRATION);
        } else {
            setupUI(profile);
            // The launch event is logged only on a fresh start, not when the activity is recreated
            // with saved state, such as after rotation.
            if (savedInstanceState == null) {
                handleEvent(AnalyticCategories.CATEGORY_SETING, AnalyticActions.ACTION_LAUNCHING, AnalyticLabels.LABEL_LAUNCHING);
            }
        }

        // bind to Jabber Service
        bindService(new Intent(this, JabberService.class), mServiceConnection, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bindService in onCreate and the listener registration in setupUI, so the
        // service and SessionEvents stop holding this activity.
        unbindService(mServiceConnection);
        SessionEvents.removeAuthListener(mAuthListener);
        SessionEvents.removeLogoutListener(mLogoutListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Splits the edited text at the first space and uploads the new name. The DIALOG_PLEASE_WAIT
     * dialog stays up until one of the two upload callbacks dismisses it.
     */
    private void onEditOrDone() {
        // Example of the split: "  Ann  Lee Smith " trims to "Ann  Lee Smith", the first space is
        // at 3, so firstName is "Ann" and the rest " Lee Smith" trims to lastName "Lee Smith";
        // text with no space becomes the first name with an empty last name.
        String userFirstLastName = mEditUserName.getText().toString();
        userFirstLastName = userFirstLastName.trim();
        String firstName;
        String lastName;
        if (TextUtils.isEmpty(userFirstLastName)
                || !userFirstLastName.contains(" ")
                || userFirstLastName.length() < 3) {
            firstName = userFirstLastName;
            lastName = "";
        } else {
            firstName = userFirstLastName.substring(0, userFirstLastName.indexOf(" "));
            lastName = userFirstLastName.
                    substring(userFirstLastName.indexOf(" ") + 1, userFirstLastName.length()).
                    trim();
        }

        // The shared profile object is changed in place before the upload is sent, and the label
        // is only rewritten when the upload reports success.
        Profile profile = SayWhatApp.getInstance().getProfile();
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        showDialog(DIALOG_PLEASE_WAIT);
        // Exactly one of the two callbacks is expected to dismiss the wait dialog; both reset
        // mEditOrDone.
        SayWhatApp.getInstance().uploadProfile(profile, new ApplyAccountInfoChangesListener() {
            @Override
            public void onApplyAccountInfoChangesError(Exception e) {
                // A failure to dismiss is only printed, so the rest of the callback still runs.
                try {
                    dismissDlg(DIALOG_PLEASE_WAIT);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                mEditOrDone = false;
                // No network and a switched-off service get a short toast; any other exception
                // opens the error dialog with the server-error text.
                if (e instanceof SayWhatApp.NoNetworkException) {
                    Toast.makeText(getApplicationContext(), R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
                } else if (e instanceof SayWhatApp.SayWhatIsOffException) {
                    Toast.makeText(getApplicationContext(), R.string.title_saywhat_off, Toast.LENGTH_SHORT).show();
                } else {
                    SettingsActivity.this.showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_server_error));
                }
            }

            @Override
            public void onAccountInfoChangesApplied() {
                mUserName.setText(firstName + " " + lastName);
                mEditOrDone = false;
                try {
                    dismissDlg(DIALOG_PLEASE_WAIT);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        });

        // The screen returns to display mode at once, before the upload finishes; the new name
        // shows only after the success callback.
        mEditUserName.setVisibility(View.INVISIBLE);
        mUserName.setVisibility(View.VISIBLE);
        mEditNameButton.setText(R.string.title_edit);
        Helper.hideSoftKeyboard(this, mEditUserName);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode without saving anything; only a second press leaves the
        // screen.
        if (mEditOrDone) {
            mEditUserName.setVisibility(View.INVISIBLE);
            mUserName.setVisibility(View.VISIBLE);
            mEditNameButton.setText(R.string.title_edit);
            Helper.hideSoftKeyboard(this, mEditUserName);
            mEditOrDone = false;
        } else {
            super.onBackPressed();
        }
    }

    public void onButtonClick(View target) {
        switch (target.getId()) {
            case R.id.call_someone:
                // Picking with the phone content type returns a single phone data row, which
                // handlePhoneNum reads under REQUEST_CODE_PICK_PHONE_NUMBER.
                Intent callSomeone = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                callSomeone.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(callSomeone, REQUEST_CODE_PICK_PHONE_NUMBER);
                break;

            case R.id.edit_name:
                // First press copies the label into the field, moves the cursor to the end, shows
                // the keyboard and sets edit mode; the next press saves through onEditOrDone.
                if (mEditOrDone) {
                    onEditOrDone();
                } else {
                    mEditUserName.setText(mUserName.getText().toString());
                    mEditUserName.setVisibility(View.VISIBLE);
                    mEditUserName.setFocusable(true);
                    mEditUserName.setSelection(mEditUserName.length());
                    mUserName.setVisibility(View.INVISIBLE);
                    mEditNameButton.setText(R.string.title_edit_done);
                    Helper.showSoftKeyboard(this, mEditUserName);
                    mEditOrDone = true;
                }
                break;

            case R.id.choose_language:
                showDialog(DIALOG_CHOOSE_LANGUAGE);
                break;

            case R.id.call_log:
                handlePage(AnalyticCategories.CATEGORY_CALL_LOG);
                Intent callLog = new Intent(this, CallLogListActivity.class);
                startActivity(callLog);
                break;

            case R.id.enable:
                showDialog(DIALOG_CHOOSE_STATE);
                break;

            case R.id.tutorial:
                handlePage(AnalyticCategories.CATEGORY_TUTORIAL);
                startActivity(new Intent(this, TutorialStepActivity.class));
                break;

            case R.id.btn_like:
                Intent setIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/pages/ExamplePage/000000000000000"));
                // NEW_TASK makes the page open as its own task rather than on top of this screen.
                setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(setIntent);
                break;

            case R.id.btn_about:
                handlePage(AnalyticCategories.CATEGORY_ABOUT);
                // The about link comes from the app config, so it can change without touching this
                // code.
                String url = SayWhatApp.getInstance().getConfig().getProperty(Consts.CONFIG_ABOUT_LINK);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;

            case R.id.btn_rate:
                // A market: URI built from this app's package name opens the store listing; it
                // needs an app on the device that handles that scheme.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=" + getApplicationContext().getPackageName()));
                startActivity(intent);
                break;
        }
    }

    /**
     * The picked image returns under REQUEST_CODE_GET_PHOTO and goes to handlePhoto.
     */
    private void choosePhotoFromGallary() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GET_PHOTO);
    }

    /**
     * A null URI is ignored; a path that cannot be read or shrunk ends in an error toast and
     * leaves the profile untouched.
     */
    private void handlePhoto(Uri photoPath) {
        if (photoPath != null) {
            // The picked image is resolved to a file path and shrunk to MAX_AVATAR_SIZE on each side
            // before it is stored or uploaded.
            final Bitmap newAvatar = Helper.shrinkBitmap(getRealPathFromURI(photoPath), Consts.MAX_AVATAR_SIZE,
                    Consts.MAX_AVATAR_SIZE);
            if (newAvatar == null) {
                Toast.makeText(getApplicationContext(), R.string.title_error, Toast.LENGTH_SHORT).show();
            } else {
                final Profile profile = SayWhatApp.getInstance().getProfile();
                // The photo is put on the shared profile before the upload; on success only the
                // avatar view is refreshed.
                profile.setPhoto(newAvatar);
                showDialog(DIALOG_PLEASE_WAIT);
                SayWhatApp.getInstance().uploadProfile(profile, new ApplyAccountInfoChangesListener() {
                    @Override
                    public void onApplyAccountInfoChangesError(Exception e) {
                        try {
                            // Same outcome handling as the name upload: the dialog goes, then a
                            // toast or the error dialog depending on the exception type.
                            dismissDlg(DIALOG_PLEASE_WAIT);
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        if (e instanceof SayWhatApp.NoNetworkException) {
                            Toast.makeText(getApplicationContext(), R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
                        } else if (e instanceof SayWhatApp.SayWhatIsOffException){
                            Toast.makeText(getApplicationContext(), R.string.title_saywhat_off, Toast.LENGTH_SHORT).show();
                        } else {
                            SettingsActivity.this.showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_server_error));
                        }
                    }

                    @Override
                    public void onAccountInfoChangesApplied() {
                        mAvatar.setImageDrawable(getAvatarDrawable(newAvatar));
                        try {
                            dismissDlg(DIALOG_PLEASE_WAIT);
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the phone number from the picked contact row, then places the call in the app's
     * calling mode when the profile is enabled, or as a plain call otherwise.
     */
    private void handlePhoneNum(Uri phoneNumUri) {
        if (phoneNumUri != null) {
            String num = null;
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(phoneNumUri, null, null, null, null);
                // moveToFirst is false for an empty result, which is reported with an error toast
                // and ends the method.
                if (cursor.moveToFirst()) {
                    int phoneNumIndex;
                    try {
                        // A missing DATA1 column gives -1 and leaves num null, which the empty
                        // check below reports.
                        phoneNumIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
                        if (phoneNumIndex >= 0) {
                            num = cursor.getString(phoneNumIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both the empty case and the no-row case return early; the finally block
                    // still closes the cursor on those paths.
                    if (TextUtils.isEmpty(num)) {
                        Toast.makeText(getApplicationContext(), R.string.title_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.title_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            } finally {
                cursor.close();
            }

            Profile profile = SayWhatApp.getInstance().getProfile();
            if (profile != null && profile.isEnabled()) {
                // Uri.encode escapes the number for the tel: URI, so "+1 555" becomes
                // "tel:%2B1%20555".
                PhoneUtils.callSayWhat(this, Uri.parse("tel:" + Uri.encode(num)));
            } else {
                PhoneUtils.call(this, Uri.parse("tel:" + Uri.encode(num)));
            }
        }
    }

    /**
     * Turns a content URI into a file path by reading the DATA column of its first row, so the
     * bitmap can be loaded from disk.
     */
    private String getRealPathFromURI(Uri contentURI) {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        try {
            // No row or no DATA column gives null, which handlePhoto reports as an error.
            if (!cursor.moveToFirst()) {
                return null;
            }
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return idx < 0 ? null : cursor.getString(idx);
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        // Managed dialogs are built once per id and reused, so each time one is shown the list is
        // scrolled back to the current choice here.
        switch (id) {
            case DIALOG_CHOOSE_LANGUAGE:
                ((AlertDialog) dialog).getListView().setSelection(mSelectedIndex);
                break;
            case DIALOG_CHOOSE_STATE:
                ((AlertDialog) dialog).getListView().setSelection(mSelectedState);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CHOOSE_LANGUAGE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_choose_your_language)
                        .setSingleChoiceItems(mItems, mSelectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {

                                // The chosen position indexes both the display names and
                                // R.array.lang_codes, so those two arrays must have the same order
                                // and length.
                                mSelectedIndex = which;
                                mChoseLanguageButton.setText(mItems[which]);
                                String languageCode = getResources().
                                        getStringArray(R.array.lang_codes)[which];
                                Profile profile = SayWhatApp.getInstance().getProfile();
                                // The dialog can only be opened from views set up by setupUI,
                                // which ran with a profile; a missing profile here is treated as a
                                // broken state.
                                if (profile == null) {
                                    throw new IllegalStateException();
                                }
                                profile.setLangCode(languageCode);
                                SayWhatApp.getInstance().saveProfile(profile);
                                // After saving, the activity finishes and starts again with its
                                // own intent and a fade, so the screen is rebuilt from scratch and
                                // setupUI reads the new language code.
                                dialogInterface.dismiss();
                                finish();
                                startActivity(getIntent());
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }).create();
                break;
            case DIALOG_CHOOSE_STATE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_choose_app_state)
                        .setSingleChoiceItems(mStates, mSelectedState, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                mSelectedState = which;
                                Profile profile = SayWhatApp.getInstance().getProfile();
                                if (profile == null) {
                                    throw new IllegalStateException();
                                }
                                // Example: choosing 1 sets enabled true and call-someone false and
                                // turns the caller activity on; choosing 2 enables both flags and
                                // turns it off; choosing 0 clears both flags and leaves the caller
                                // activity setting as it was.
                                switch (which) {
                                    case 0:
                                        profile.setEnabled(false);
                                        profile.setCallSomeoneEnabled(false);
                                        handleEvent(AnalyticCategories.CATEGORY_SETING, AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_DISABLE_SAYWHAT);
                                        break;
                                    case 1:
                                        profile.setEnabled(true);
                                        profile.setCallSomeoneEnabled(false);
                                        handleEvent(AnalyticCategories.CATEGORY_SETING, AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_ENABLE_SAYWHAT);
                                        SayWhatApp.getInstance().setCallerActivityEnabled(true);
                                        break;
                                    case 2:
                                        profile.setEnabled(true);
                                        profile.setCallSomeoneEnabled(true);
                                        SayWhatApp.getInstance().setCallerActivityEnabled(false);
                                        break;
                                }

                                dialogInterface.dismiss();
                                mEnableSayWhatButton.setText(mStates[which]);
                                // The confirmation text is picked by the same state index, so
                                // states_message_array must line up with states_array.
                                String[] messages = getResources().getStringArray(R.array.states_message_array);
                                String messageEnable = messages[mSelectedState];
                                // The profile is only saved locally here; unlike name and photo
                                // changes it is not uploaded.
                                SayWhatApp.getInstance().saveProfile(profile);
                                Toast.makeText(SettingsActivity.this, messageEnable, Toast.LENGTH_SHORT).show();
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook object first so a login started by the login button
        // can finish; the switch below handles this screen's own request codes.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_GET_PHOTO:
                if (data != null && resultCode == RESULT_OK) {
                    Uri photoUri = data.getData();
                    handlePhoto(photoUri);
                }
                break;
            case REQUEST_CODE_PICK_PHONE_NUMBER:
                if (data != null && resultCode == RESULT_OK) {
                    Uri phoneNumUri = data.getData();
                    handlePhoneNum(phoneNumUri);
                }
                break;
            case REQUEST_CODE_REGISTRATION:
                // A successful registration with no stored profile starts registration again; with
                // a profile the user is switched on, saved and sent to the Facebook-connect
                // screen.
                if (resultCode == RESULT_OK) {
                    Profile profile = SayWhatApp.getInstance().getProfile();
                    if (profile == null) {
                        // Open Registration Activity
                        startService(new Intent(this, JabberService.class));
                        startActivityForResult(new Intent(this, RegistrationActivity.class),
                                REQUEST_CODE_REGISTRATION);
                    } else {
                        profile.setEnabled(true);
                        SayWhatApp.getInstance().saveProfile(profile);
                        startActivityForResult(new Intent(this, FacebookConnectActivity.class), REQUEST_CODE_FACEBOOK_CONNECT);
                    }
                } else { // if cancelled
                    // Cancelling registration stops the service started for it and closes the
                    // settings screen, since it cannot be shown without a profile.
                    stopService(new Intent(this, JabberService.class));
                    finish();
                }
                break;
            case REQUEST_CODE_FACEBOOK_CONNECT:
                // The Facebook-connect result is handled the same way whatever its result code:
                // with a profile the screen is built and the end-of-registration screen follows.
                Profile profile = SayWhatApp.getInstance().getProfile();
                if (profile == null) {
                    // Open Registration Activity
                    startService(new Intent(this, JabberService.class));
                    startActivityForResult(new Intent(this, RegistrationActivity.class),
                            REQUEST_CODE_REGISTRATION);
                } else {
                    setupUI(profile);
                    handleEvent(AnalyticCategories.CATEGORY_SETING, AnalyticActions.ACTION_LAUNCHING, AnalyticLabels.LABEL_LAUNCHING);
                    // Notifications are sent only when the service is bound and its client exists;
                    // otherwise this step is skipped without retry.
                    if (mJabberClientBinder != null) {
                        JabberClient jabberClient = mJabberClientBinder.getJabberClient();
                        if (jabberClient != null) {
                            NotificationNewUser.sendAll(this, jabberClient);
                        }
                    }
                    startActivity(new Intent(this, EndRegistrationActivity.class));
                }
                break;

        }
    }

    /**
     * Builds the screen from the profile. It is called from onCreate and again after Facebook
     * connect.
     */
    private void setupUI(Profile profile) {
        // Finds the language position: the profile's code, or the device locale's language when
        // unset, is matched against R.array.lang_codes, and if nothing matches the index from
        // R.integer.def_lang_code_index is used; with duplicate codes the last match wins.
        mItems = getResources().getStringArray(R.array.lang_array);
        mStates = getResources().getStringArray(R.array.states_array);
        mSelectedState = 0;
        mSelectedIndex = -1;
        String[] languageCodes = getResources().getStringArray(R.array.lang_codes);
        String languageCode = profile.getLangCode();
        if (languageCode == null) {
            languageCode = Locale.getDefault().getLanguage();
        }
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(languageCode)) {
                mSelectedIndex = i;
            }
        }

        if (mSelectedIndex == -1) {
            mSelectedIndex = getResources().getInteger(R.integer.def_lang_code_index);
        }

        // 0: disabled, 1: enabled, 2: enabled with "call someone"
        if (profile != null) {
            // Maps the two flags to a state: enabled with call-someone gives 2, enabled alone
            // gives 1, neither gives 0; disabled with call-someone set matches no branch and keeps
            // the 0 set above.
            if (profile.isEnabled() &&
                    profile.isCallSomeoneEnabled()) {
                mSelectedState = 2;
            }
            if (profile.isEnabled() && !profile.isCallSomeoneEnabled()) {
                mSelectedState = 1;
            }
            if (!profile.isEnabled() && !profile.isCallSomeoneEnabled()) {
                mSelectedState = 0;
            }
        }

        TextView phoneNum = (TextView) findViewById(R.id.text_phonenum);
        phoneNum.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));

        TextView facebookTitle = (TextView) findViewById(R.id.facebook_title);
        facebookTitle.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

        SettingsLoginButton facebookLoginButton = (SettingsLoginButton) findViewById(R.id.facebook_login);
        facebookLoginButton.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

        Button callSomeone = (Button) findViewById(R.id.call_someone);
        callSomeone.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

        // Sizes the call-someone button to its text: the title is measured with the button's own
        // paint, and 20 converted by Helper.toPixels is added, so a title 180 px wide gives 180
        // plus that margin.
        Rect bounds = new Rect();
        Paint textPaint = callSomeone.getPaint();
        String text = getString(R.string.title_call_someone);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int width = bounds.width();
        ViewGroup.LayoutParams lp = callSomeone.getLayoutParams();
        lp.width = width + Helper.toPixels(20, this);
        callSomeone.setLayoutParams(lp);

        TextView callLogTitle = (TextView) findViewById(R.id.call_log_title);
        callLogTitle.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

        TextView enableTitle = (TextView) findViewById(R.id.enable_title);
        enableTitle.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

        TextView enableSayWhatTitle = (TextView) findViewById(R.id.enable_saywhat_title);
        enableSayWhatTitle.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));

        TextView tutorialTitle = (TextView) findViewById(R.id.tutorial_title);
        tutorialTitle.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

        Button aboutButton = (Button) findViewById(R.id.btn_about);
        aboutButton.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));

        mAvatar = (ImageView) findViewById(R.id.avatar);

        mFacebookText = (TextView) findViewById(R.id.facebook_text);
        mFacebookText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));

        mUserName = (TextView) findViewById(R.id.user_name);
        mUserName.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        mEditUserName = (EditText) findViewById(R.id.edit_username);
        mEditUserName.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        mEditNameButton = (Button) findViewById(R.id.edit_name);
        mEditNameButton.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        mChoseLanguageButton = (Button) findViewById(R.id.choose_language);
        mChoseLanguageButton.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        mEnableSayWhatButton = (Button) findViewById(R.id.enable);
        mChoseLanguageButton.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        mEnableSayWhatButton.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        // Only touches in the lower right corner of the avatar open the photo picker
        mAvatar.setOnTouchListener(new View.OnTouchListener() {

            // Only the bottom-right region counts: on a 90 by 90 view a touch needs x at least 60
            // and y at least 60.
            private static final float FACTOR = 2F / 3;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false on the down event outside the region means the rest of
                        // that gesture is not delivered to this listener.
                        if (event.getX() < v.getWidth() * FACTOR || event.getY() < v.getHeight() * FACTOR) {
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // The position is checked again on release, so a press that starts in the
                        // corner but is dragged out does not open the picker.
                        if (event.getX() >= v.getWidth() * FACTOR &&
                                event.getY() >= v.getHeight() * FACTOR) {
                            choosePhotoFromGallary();
                        }
                        break;
                }
                return true;
            }
        });

        // The runner wraps the same Facebook object and is used by SettingsAuthListener to request
        // the user's own data.
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);

        mEditOrDone = false;

        // Initialize UI
        mEnableSayWhatButton.setText(mStates[mSelectedState]);
        mChoseLanguageButton.setText(mItems[mSelectedIndex]);

        // restore Facebook session if possible
        SayWhatApp.getInstance().getFacebookSessionStore().restore(mFacebook, this);

        // These listeners update this screen on Facebook login and logout; setupUI may run again,
        // and SessionEvents keeps each once.
        SessionEvents.addAuthListener(mAuthListener);
        SessionEvents.addLogoutListener(mLogoutListener);

        // Login Facebook Button
        facebookLoginButton.init(this, mFacebook);

        // Show the stored account data
        Profile p = SayWhatApp.getInstance().getProfile();
        // Avatar falls back to the placeholder when the profile has no photo.
        if (p != null) {
            mAvatar.setImageDrawable(getAvatarDrawable(p.getPhoto()));
            mUserName.setText(Helper.getFullName(p));

            // Put a '0' in front of the number to make a local number
            String userLocalPhone = p.getPhoneNum().getLocalPhoneNum();
            // Example: "521234567" is shown as "0521234567"; a number already starting with 0 is
            // shown unchanged.
            if (!userLocalPhone.startsWith("0")) {
                userLocalPhone = "0" + userLocalPhone;
            }
            phoneNum.setText(userLocalPhone);
        }

        // Set the Facebook Profile
        FbProfile fbProfile = SayWhatApp.getInstance().getFbProfile();
        // With no stored Facebook profile the text keeps its layout default, as after a logout.
        if (fbProfile != null) {
            mFacebookText.setText(fbProfile.getFirstName() + " " + fbProfile.getLastName());
        }

        // The keyboard Done action saves the same way as the edit button; returning true marks the
        // action as handled, while other actions fall through to the default handling.
        mEditUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onEditOrDone();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * A null bitmap gives the placeholder drawable, so callers can pass a missing photo straight
     * through.
     */
    private Drawable getAvatarDrawable(Bitmap bitmap) {
        if (bitmap == null) {
            return getResources().getDrawable(R.drawable.no_avatar);
        } else {
            return new BitmapDrawable(bitmap);
        }
    }

    public class SettingsAuthListener implements SessionEvents.AuthListener {

        /**
         * After a successful login the wait dialog is shown and a request for the user's own data
         * is sent; SettingsRequestListener is what later dismisses the dialog.
         */
        public void onAuthSucceed() {
            Log.i("SettingsActivity", "You have logged in! ");
            handleEvent(AnalyticCategories.CATEGORY_SETING, AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_FACEBOOK_LOGIN_CLICK);
            // DIALOG_PLEASE_WAIT is only shown while the activity is not finishing.
            if (!isFinishing()) {
                // Showing a dialog on a finishing activity can fail, so the dialog is skipped then
                // while the request still goes out.
                showDialog(DIALOG_PLEASE_WAIT);
            }
            mAsyncRunner.request("me", new SettingsRequestListener());
        }

        public void onAuthFail(String error) {
            Log.i("SettingsActivity", "Login Failed: " + error);
        }
    }

    /**
     * Copies the Facebook name and picture into the profile and uploads it. JSON or Facebook
     * errors close the progress dialog and show the server error.
     */
    public class SettingsRequestListener extends BaseRequestListener {
        /**
         * Reads first_name, last_name and id from the response; a missing key throws JSONException
         * and goes to the error path, and the picture is fetched here, off the UI thread.
         */
        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
            try {
                // process the response here: (executed in background thread)
                if (Log.DEBUG) {
                    Log.d("SettingsActivity", "Response: " + response.toString());
                }
                jsonObject = Util.parseJson(response);
                final String firstName = jsonObject.getString("first_name");
                final String lastName = jsonObject.getString("last_name");
                final String userId = jsonObject.getString("id");
                final Bitmap avatar = FacebookUtils.getUserPic(userId);
                // Profile changes, the upload and all view updates are moved onto the UI thread.
                SettingsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Profile profile = SayWhatApp.getInstance().getProfile();
                        profile.setFirstName(firstName);
                        profile.setLastName(lastName);
                        profile.setPhoto(avatar);
                        SayWhatApp.getInstance().uploadProfile(profile, new ApplyAccountInfoChangesListener() {
                            @Override
                            public void onApplyAccountInfoChangesError(Exception e) {
                                try {
                                    dismissDlg(DIALOG_PLEASE_WAIT);
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                                if (e instanceof SayWhatApp.NoNetworkException) {
                                    Toast.makeText(getApplicationContext(), R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
                                } else if (e instanceof SayWhatApp.SayWhatIsOffException){
                                    Toast.makeText(getApplicationContext(), R.string.title_saywhat_off, Toast.LENGTH_SHORT).show();
                                } else {
                                    SettingsActivity.this.showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_server_error));
                                }
                            }

                            @Override
                            public void onAccountInfoChangesApplied() {
                                // On success the Facebook name is stored separately so setupUI can
                                // show it in the Facebook text on later visits.
                                FbProfile fbProfile = new FbProfile(firstName, lastName);
                                SayWhatApp.getInstance().saveFbProfile(fbProfile);
                                try {
                                    mUserName.setText(firstName + " " + lastName);
                                    mFacebookText.setText(firstName + " " + lastName);
                                    mAvatar.setImageDrawable(getAvatarDrawable(avatar));
                                    dismissDlg(DIALOG_PLEASE_WAIT);

                                } catch (Exception e) {
                                    Log.e("SettingsActivity", e.getMessage());
                                }
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                Log.w("SettingsActivity", "JSON Error in response");
                showErrorAfterLogin();
            } catch (FacebookError e) {
                Log.w("SettingsActivity", "Facebook Error: " + e.getMessage());
                showErrorAfterLogin();
            }
        }

        // As after a failed upload: the progress dialog goes and the error is shown.
        private void showErrorAfterLogin() {
            // onComplete runs on a background thread, so the dismiss and the error dialog are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissDlg(DIALOG_PLEASE_WAIT);
                    SettingsActivity.this.showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_server_error));
                }
            });
        }
    }

    public class SettingsLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
            Log.i("SettingsActivity", "Logging out...");
        }

        /**
         * Logout clears only the Facebook text and the stored Facebook profile; the name and photo
         * already copied into the account profile are left as they are.
         */
        public void onLogoutFinish() {
            Log.i("SettingsActivity", "You have logged out! ");
            handleEvent(AnalyticCategories.CATEGORY_SETING, AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_FACEBOOK_LOGOUT_CLICK);
            mFacebookText.setText("");
            SayWhatApp.getInstance().saveFbProfile(null);
        }
    }
}
