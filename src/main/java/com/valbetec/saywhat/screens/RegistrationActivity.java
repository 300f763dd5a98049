/*
 * Collects a country calling code and a local phone number, checks the number through the app-wide
 * phone-number verifier, and then asks the bound Jabber service to register a new account for it.
 * onCreate binds the service, loads the country list, preselects a country from the default locale
 * and may first show the terms screen. A register tap validates the input and starts the verifier.
 * onDone, or onServiceConnected when the verifier finished while no activity was attached, calls
 * register. The service then reports through onRegistered or onRegistrationError. The selected
 * index and entered number are saved across recreation, and the verifier is released only when the
 * activity really finishes.
 */
package com.valbetec.saywhat.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.jabber.JabberService;
import com.valbetec.saywhat.jabber.RegistrationListener;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.Country;
import com.valbetec.saywhat.model.PhoneNum;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.util.PhoneCodesParser;

import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Registration activity
 * 
 */
public class RegistrationActivity extends BaseActivity implements
        SayWhatApp.PhoneNumVerifier.Callback, RegistrationListener {

    /**
     * Bundle keys under which the chosen country index and the entered local number survive
     * activity recreation.
     */
    private static final String KEY_SELECTED_INDEX = "SELECTED_INDEX";
    private static final String KEY_ENTERED_PN = "ENTERED_PN";

    private static final String TAG_REGISTRATION = "REGISTRATION";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_NETWORK_SETTINGS = 1;
    private static final int REQUEST_CODE_TERMS_AND_CONDITIONS = 2;

    /**
     * Dialog ids built in onCreateDialog here; any other id falls through to the superclass.
     */
    private static final int DIALOG_CHOOSE_COUNTRY = 1;
    private static final int DIALOG_NO_INTERNET = 2;

    private EditText mPhoneNum;
    private Button mRegisterBtn;
    private List<Country> mCountries;
    private Button mChooseCountry;
    /**
     * Index into mCountries of the chosen country, or -1 when none is chosen. registerClick
     * refuses to go on at -1, and the country dialog uses it as the checked row.
     */
    private int mSelectedIndex = -1;
    private ArrayAdapter<Country> mAdapter;
    private Dialog mCountrySelDialog;
    private EditText mFilterText;
    /**
     * Verifier for the pending attempt, or null. It is cleared once its result has been consumed.
     */
    private SayWhatApp.PhoneNumVerifier mPhoneNumVerifier;
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; registration steps are
     * skipped while it is null.
     */
    private JabberService.JabberClientBinder mJabberClientBinder;
    /**
     * Local part of the number with one leading zero removed. It is kept so that register can
     * still use it after verification completes, even in a recreated instance.
     */
    private String mEnteredPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With flags 0 this bind does not create the service itself, so mServiceConnection is
        // called back only once the service exists.
        bindService(new Intent(this, JabberService.class),
                mServiceConnection, 0);

        setContentView(R.layout.registration);

        if (savedInstanceState == null) {
            handlePage(AnalyticCategories.CATEGORY_REGISTRATION);
        }

        // init titles
        TextView titlePlese = (TextView) findViewById(R.id.registration_please_title);
        titlePlese.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        TextView titlePhoneNumber = (TextView) findViewById(R.id.registration_phone_number);
        titlePhoneNumber.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        TextView titleToRegister = (TextView) findViewById(R.id.registration_to_register);
        titleToRegister.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        // init joint
        TextView joint = (TextView) findViewById(R.id.registration_joint);
        joint.setTypeface(Helper
                .getTypeface(this, Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        // init choose country button
        mChooseCountry = (Button) findViewById(R.id.choose_country);
        mChooseCountry.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

        // init register button
        mRegisterBtn = (Button) findViewById(R.id.register);
        mRegisterBtn.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        // prepare list with countries
        mCountries = PhoneCodesParser.parse(this);

        // choose default country code
        String countryCode = Locale.getDefault().getCountry();

        // Preselects the country whose code equals the default locale's country, ignoring case.
        // For example, locale country "de" matches a Country with code "DE". If nothing matches,
        // mSelectedIndex stays -1 and the button keeps its layout text.
        for (Country country : mCountries) {
            if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
                mSelectedIndex = mCountries.indexOf(country);
                mChooseCountry.setText(country.getPhoneCode());
                break;
            }
        }

        // restoring data
        if (savedInstanceState != null) {
            // A restored index overrides the locale choice and is applied to the freshly parsed
            // list.
            mSelectedIndex = savedInstanceState.getInt(KEY_SELECTED_INDEX);
            if (mSelectedIndex != -1) {
                Country country = mCountries.get(mSelectedIndex);
                mChooseCountry.setText(country.getPhoneCode());
            }
            mEnteredPhoneNum = savedInstanceState
                    .getString(KEY_ENTERED_PN);
        }

        // Fetches the verifier the app currently holds. A verification begun before recreation can
        // then be resumed once the service connects.
        mPhoneNumVerifier = SayWhatApp.getInstance().getPhoneNumVerifier();

        // phone number edit text
        mPhoneNum = (EditText) findViewById(R.id.phone_num);
        mPhoneNum.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        mPhoneNum
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            Helper.showSoftKeyboard(
                                    RegistrationActivity.this, mPhoneNum);
                        }
                    }
                });

        // Only on a fresh start with the terms not yet read: the terms screen is shown first, and
        // a non-OK result closes this activity in onActivityResult.
        if (savedInstanceState == null
                && !SayWhatApp.getInstance().isReadTermsAndConditions()) {
            startActivityForResult(new Intent(this,
                    BeforeRegistrationActivity.class),
                    REQUEST_CODE_TERMS_AND_CONDITIONS);
        }

        if (savedInstanceState == null) {
            handlePage(AnalyticCategories.CATEGORY_REGISTRATION);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The register button is enabled only while the window has focus. Because registerClick
        // also checks isEnabled, taps made while the window lacks focus are ignored.
        mRegisterBtn.setEnabled(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches from the binder and the verifier before dropping them, so neither calls back
        // into a destroyed activity.
        if (mJabberClientBinder != null) {
            mJabberClientBinder.removeRegistrationListener(this);
            mJabberClientBinder = null;
        }

        unbindService(mServiceConnection);

        if (mPhoneNumVerifier != null) {
            mPhoneNumVerifier.removeCallback(this);
            mPhoneNumVerifier = null;
        }

        // On a configuration change the app keeps the verifier so the next instance can fetch it
        // in onCreate; it is released only on a real finish.
        if (isFinishing()) {
            // activity is finishing, release verifier
            SayWhatApp.getInstance().releasePhoneNumVerifier();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_INDEX, mSelectedIndex);
        outState.putString(KEY_ENTERED_PN, mEnteredPhoneNum);
    }

    /**
     * Consumes the enter key
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_NETWORK_SETTINGS:
                // After returning from wireless settings, the no-internet dialog is shown again if
                // the network is still down, which lets the user retry.
                if (!SayWhatApp.getInstance().isNetworkAvailable()) {
                    showDialog(DIALOG_NO_INTERNET);
                }
                break;
            case REQUEST_CODE_TERMS_AND_CONDITIONS:
                // Declining the terms cancels registration: the caller gets RESULT_CANCELED and
                // this activity closes.
                if (resultCode != RESULT_OK) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles buttons click
     */
    public void onButtonClick(View btn) {
        // Dispatches on the clicked view's id; any other id is ignored.
        switch (btn.getId()) {
            case R.id.register:
                registerClick();
                break;
            case R.id.choose_country:
                showDialog(DIALOG_CHOOSE_COUNTRY);
                break;
        }
    }

    /**
     * Checks phone number and starts its verification
     */
    private void registerClick() {
        // Does nothing until the service is bound or while the button is disabled. The button is
        // disabled at once so a second tap cannot start another verification, and
        // onWindowFocusChanged enables it again when the window next gains focus.
        if (mJabberClientBinder != null && mRegisterBtn.isEnabled()) {
            mRegisterBtn.setEnabled(false);
            if (mSelectedIndex == -1) {
                showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_select_country_code));
            } else {

                mEnteredPhoneNum = mPhoneNum.getText().toString();

                // check for 0 at the beginning
                if (mEnteredPhoneNum.startsWith("0")) {
                    mEnteredPhoneNum = mEnteredPhoneNum.substring(1);
                }

                // The country code is the button text without its first character. The button text
                // always comes from getPhoneCode once mSelectedIndex is not -1; for example, "+44"
                // gives "44".
                String countryCode = mChooseCountry.getText().toString()
                        .substring(1);
                if (!Helper.validateShortPhoneNum(mEnteredPhoneNum)) {
                    showDialog(DIALOG_ERROR,
                            createErrorBundle(R.string.msg_incorrect_phone_num));
                    handleEvent(AnalyticCategories.CATEGORY_REGISTRATION, AnalyticActions.ACTION_ENTRYING, AnalyticLabels.LABEL_WRONG_PHONE_NUMBER);
                } else {
                    // try to verify phone number
                    String fullPhoneNum = countryCode + mEnteredPhoneNum;
                    Helper.hideSoftKeyboard(this, mPhoneNum);
                    showDialog(DIALOG_PLEASE_WAIT,
                            createWaitBundle(R.string.title_please_wait_for_phone_verification));
                    // A new verifier is created for each attempt. Its result reaches onDone, or it
                    // is read in onServiceConnected if the activity was recreated in the meantime.
                    mPhoneNumVerifier = SayWhatApp.getInstance()
                            .createPhoneNumVerifier(fullPhoneNum);
                    mPhoneNumVerifier.setCallback(this);
                    mPhoneNumVerifier.verify();
                }
            }
        }
    }

    /**
     * Proceeds only when the binder is present, not disconnected and in the not-registered state;
     * in any other case it shows the no-internet error and returns.
     */
    private void register(String countryCode, String enteredPhoneNum) {
        // try to register phone number
        if (mJabberClientBinder == null
                || mJabberClientBinder.checkState(JabberService.JabberClientBinder.STATE_DISCONNECTED)
                || !mJabberClientBinder.checkState(JabberService.JabberClientBinder.STATE_NOT_REGISTERED)) {
            showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_no_internet));
            return;
        }

        handleEvent(AnalyticCategories.CATEGORY_REGISTRATION, AnalyticActions.ACTION_ENTRYING,
                AnalyticLabels.LABEL_SUCCESSFUL_PHONE_NUMBER);

        // init status bar size
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView()
                .getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;
        SayWhatApp.getInstance().setStatusBarSize(statusBarHeight);

        showDialog(DIALOG_PLEASE_WAIT, createWaitBundle(R.string.title_please_wait_for_registration));

        // Reached only after registerClick accepted a country, so the index is set, either
        // directly or restored from saved state.
        Country country = mCountries.get(mSelectedIndex);

        // create user object
        PhoneNum registeringPhoneNum = new PhoneNum(countryCode, enteredPhoneNum);

        // register on server
        mJabberClientBinder.registerNewAccount(registeringPhoneNum,
                country.getCountryCode());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs each time the country dialog is shown. It re-checks and scrolls to the current
        // selection, stores the dialog so the item click handler can dismiss it, and lets the
        // dialog resize so the search box and list stay above the keyboard.
        super.onPrepareDialog(id, dialog, args);

        switch (id) {
            case DIALOG_CHOOSE_COUNTRY:
                AlertDialog alertDialog = (AlertDialog) dialog;
                ListView list = (ListView)alertDialog.findViewById(R.id.list);
                list.clearChoices();
                list.setItemChecked(mSelectedIndex, true);
                list.setSelection(mSelectedIndex);
                mCountrySelDialog = dialog;
                mCountrySelDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Each dialog is built once per id. The country dialog wraps the searchable list. The
        // no-internet dialog's OK opens wireless settings, and its result comes back to
        // onActivityResult as REQUEST_CODE_NETWORK_SETTINGS.
        Dialog result;
        switch (id) {
            case DIALOG_CHOOSE_COUNTRY:
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_choose_your_country)
                        .setView(getSearchListView()).create();
                break;
            case DIALOG_NO_INTERNET:
                result = new AlertDialog.Builder(this)
                        .setMessage(R.string.msg_no_internet)
                        .setPositiveButton(R.string.title_ok,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        startActivityForResult(
                                                new Intent(
                                                        android.provider.Settings.ACTION_WIRELESS_SETTINGS),
                                                REQUEST_CODE_NETWORK_SETTINGS);
                                    }
                                }).setNegativeButton(R.string.title_cancel, null).create();
                break;
            default:
                result = super.onCreateDialog(id, args);
                break;
        }
        return result;
    }

    /**
     * Creates view with search
     */
    private View getSearchListView() {
        // Builds the country picker: a search box plus a single-choice list backed by an adapter
        // over mCountries. Text typed in the box narrows the adapter through filterTextWatcher.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = inflater.inflate(R.layout.filter_country_list_view,
                null);

        ListView searchView = (ListView) result.findViewById(R.id.list);
        searchView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mFilterText = (EditText) result.findViewById(R.id.search_box);
        mFilterText.setOnKeyListener(new View.OnKeyListener() {

            // Enter in the search box hides the keyboard and is consumed rather than passed on.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                mFilterText.getWindowToken(), 0);
                        result = true;
                        break;
                }
                return result;
            }
        });

        mFilterText.addTextChangedListener(filterTextWatcher);

        mAdapter = new ArrayAdapter<Country>(this,
                android.R.layout.simple_list_item_single_choice, mCountries);

        searchView.setAdapter(mAdapter);

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position refers to the filtered adapter, so the item is read at that
                // position and then mapped back to its index in the full mCountries list. For
                // example, position 0 of a filtered list may be index 70 in mCountries.
                ListView listView = (ListView) parent;
                Country countryItem = (Country) listView
                        .getItemAtPosition(position);
                int index = mCountries.indexOf(countryItem);
                mSelectedIndex = index;

                mChooseCountry.setText(countryItem.getPhoneCode());
                // Clearing the search text triggers onTextChanged, which refilters with an empty
                // string, so the next opening starts from the whole list.
                mFilterText.setText("");
                mCountrySelDialog.dismiss();

                mPhoneNum.requestFocus();
            }
        });

        return result;
    }

    // we use TextWatcher here, because addTextChangedListener accepts it only
    // TextWatcher perform filtering of content
    private final TextWatcher filterTextWatcher = new TextWatcher() {

        // Only onTextChanged does work; this callback and beforeTextChanged just log when debug
        // logging is on.
        public void afterTextChanged(Editable s) {
            if (Log.DEBUG) {
                Log.d(TAG_REGISTRATION, "afterTextChanged");
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
            if (Log.DEBUG) {
                Log.d(TAG_REGISTRATION, "beforeTextChanged");
            }
        }

        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            // general filtering
            mAdapter.getFilter().filter(s);
        }
    };

    /**
     * Called through RegistrationListener once the service has registered the account.
     */
    public void onRegistered(JabberClient client, AccountInfo accountInfo) {
        finishRegistration();
    }

    /**
     * Reports success to the caller with RESULT_OK and closes. It is also reached from
     * onServiceConnected when the service is already registered.
     */
    private void finishRegistration() {
        handleEvent(AnalyticCategories.CATEGORY_REGISTRATION, AnalyticActions.ACTION_SUCCESSFUL, AnalyticLabels.LABEL_SUCCESSFUL_REGISTRATION);
        dismissDlg(DIALOG_PLEASE_WAIT);
        setResult(RESULT_OK);
        finish();
    }

    public void onRegistrationError(Exception exception) {
        handleRegistrationError(exception);
    }

    /**
     * An XMPPException whose error code is 500 is shown as too many attempts. Any other failure,
     * including a null exception, shows a server error if the network is available; otherwise it
     * shows the no-internet dialog with its settings shortcut.
     */
    private void handleRegistrationError(Exception exception) {
        handleEvent(AnalyticCategories.CATEGORY_REGISTRATION, AnalyticActions.ACTION_SUCCESSFUL, AnalyticLabels.LABEL_FAILED_REGISTRATION);
        dismissDlg(DIALOG_PLEASE_WAIT);
        if (exception != null && exception instanceof XMPPException) {
            XMPPError xmppError = ((XMPPException) exception)
                    .getXMPPError();
            if (xmppError != null && xmppError.getCode() == 500) {
                showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_too_many_attempts));
                return;
            }
        }

        if (SayWhatApp.getInstance().isNetworkAvailable()) {
            showDialog(DIALOG_ERROR,
                    createErrorBundle(R.string.msg_server_error));
        } else {
            showDialog(DIALOG_NO_INTERNET);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            // Unregisters this activity before the binder reference is dropped.
            if (mJabberClientBinder != null) {
                mJabberClientBinder.removeRegistrationListener(RegistrationActivity.this);
            }
            mJabberClientBinder = null;
        }

        public void onServiceConnected(ComponentName name,
                IBinder service) {
            mJabberClientBinder = (JabberService.JabberClientBinder) service;
            // The service state decides the path: already registered finishes at once, a stored
            // error is shown, and any other state subscribes to registration events and resumes a
            // pending verification.
            if (mJabberClientBinder
                    .checkState(JabberService.JabberClientBinder.STATE_REGISTERED)) {
                finishRegistration();
            } else if (mJabberClientBinder
                    .checkState(JabberService.JabberClientBinder.STATE_REGISTRATION_ERROR)) {
                handleRegistrationError(mJabberClientBinder
                        .getLastRegistrationError());
            } else {
                mJabberClientBinder
                        .addRegistrationListener(RegistrationActivity.this);
                if (mPhoneNumVerifier != null) {
                    // verifier states: 0 - not started, 1 - in progress, 2 - done
                    switch (mPhoneNumVerifier.getState()) {
                        // A verifier that finished while no activity was listening is consumed
                        // here, and mPhoneNumVerifier is cleared so onDestroy does not touch it
                        // again.
                        case SayWhatApp.PhoneNumVerifier.STATE_FINISHED:
                            boolean isVerified = mPhoneNumVerifier.isVerified();
                            boolean isRegistering = mJabberClientBinder
                                    .checkState(JabberService.JabberClientBinder.STATE_REGISTERING);
                            mPhoneNumVerifier = null;

                            String countryCode = mChooseCountry.getText()
                                    .toString().substring(1);

                            if (isVerified) {
                                dismissDlg(DIALOG_PLEASE_WAIT);
                                // If the service is already registering, only the wait dialog is
                                // restored and no second registration request is sent.
                                if (isRegistering) {
                                    showDialog(DIALOG_PLEASE_WAIT, createWaitBundle(R.string.title_please_wait_for_registration));
                                } else {
                                    register(countryCode, mEnteredPhoneNum);
                                }
                            } else {
                                dismissDlg(DIALOG_PLEASE_WAIT);
                                showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_cannot_verify_phone_num));
                            }
                            break;
                        case SayWhatApp.PhoneNumVerifier.STATE_NOT_STARTED:
                            // A verifier that was never started is treated as an illegal state and
                            // throws.
                            throw new IllegalStateException();
                        case SayWhatApp.PhoneNumVerifier.STATE_VERIFYING:
                            // Still verifying, so this instance takes over the callback and gets
                            // the result in onDone.
                            mPhoneNumVerifier.setCallback(RegistrationActivity.this);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Verifier callback. It detaches and clears the verifier first, then registers on success or
     * shows a cannot-verify error, closing the wait dialog in both cases.
     */
    public void onDone(Boolean verified) {
        mPhoneNumVerifier.removeCallback(this);
        mPhoneNumVerifier = null;

        String countryCode = mChooseCountry.getText().toString()
                .substring(1);

        if (verified) {
            dismissDlg(DIALOG_PLEASE_WAIT);
            register(countryCode, mEnteredPhoneNum);
        } else {
            dismissDlg(DIALOG_PLEASE_WAIT);
            showDialog(DIALOG_ERROR, createErrorBundle(R.string.msg_cannot_verify_phone_num));
        }
    }
}
