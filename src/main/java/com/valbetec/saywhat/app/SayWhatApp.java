/*
 * Application object that acts as the hub of the whole process. At startup it loads
 * assets/config.properties, sets up the Smack XMPP library and loads the stored profile keyed by
 * the SIM phone number. When that profile is enabled, it starts and binds JabberService, holds a
 * Wi-Fi lock and listens for call-state changes and outgoing calls. Incoming XMPP commands and
 * messages, plus ringing calls, all funnel into handleIncomingMessage. That method hands each
 * event to the one live OutgoingCallReceiver or IncomingCallListener, or turns it into a
 * status-bar notification. Profile edits go through uploadProfile and saveProfile, which call
 * setEnabled to start or stop these services. The nested SmsReceiver and PhoneNumVerifier verify
 * the phone number by texting a random secret to it; they share the static SmsReceiver.SECRET
 * under a lock on SmsReceiver.class.
 */
package com.valbetec.saywhat.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.db.CallLogsDb;
import com.valbetec.saywhat.facebook.SessionStore;
import com.valbetec.saywhat.jabber.ApplyAccountInfoChangesListener;
import com.valbetec.saywhat.jabber.Commands;
import com.valbetec.saywhat.jabber.IncomingCommandListener;
import com.valbetec.saywhat.jabber.IncomingMessageListener;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.jabber.JabberService;
import com.valbetec.saywhat.jabber.LoginListener;
import com.valbetec.saywhat.jabber.SendMessageListener;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.model.PhoneNum;
import com.valbetec.saywhat.model.User;
import com.valbetec.saywhat.phone.ChatMessage;
import com.valbetec.saywhat.phone.IncomingCallListener;
import com.valbetec.saywhat.phone.OutgoingCallReceiver;
import com.valbetec.saywhat.profile.FbProfile;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.profile.ProfileContext;
import com.valbetec.saywhat.profile.ProfileManager;
import com.valbetec.saywhat.screens.CallerActivity;
import com.valbetec.saywhat.screens.InnerCallerActivity;
import com.valbetec.saywhat.screens.NewUserActivity;
import com.valbetec.saywhat.util.AccountInfoCache;
import com.valbetec.saywhat.util.DebugUtils;
import com.valbetec.saywhat.util.FindUserNameByPhoneNumber;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.util.PhoneUtils;
import com.valbetec.saywhat.widget.CallButton;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * The single instance registers itself with JabberClient as its login, command and message
 * listener. SMS_SEND_DELAY, used unqualified in startCall, is not declared in this class and comes
 * in through Consts.
 */
public class SayWhatApp extends Application implements LoginListener,
        IncomingCommandListener, IncomingMessageListener, Consts {

    private static final String TAG = "SayWhatApp";

    private static final String KEY_READ_TERMS_AND_CONDITIONS = "READ_TERMS_AND_CONDITIONS";

    /**
     * Name of the private SharedPreferences file that holds every app-level setting here: the
     * terms flag, the status bar size, the notification id counter and the last known SIM number.
     */
    private static final String PREFS_APP_SETTINGS = "APP_SETTINGS";

    /**
     * Asset path read once in onCreate; if the file is missing, onCreate throws and the process
     * cannot start.
     */
    private static final String CONFIG_FILE_PATH = "config.properties";

    private static final String KEY_STATUS_BAR_SIZE = "STATUS_BAR_SIZE";

    private static final String KEY_NOTIFICATION_ID = "NOTIFICATION_ID";

    /**
     * Persisted copy of the SIM number without a leading '+'. It is the fallback when the
     * telephony service reports no usable number.
     */
    private static final String KEY_LAST_SIM_PHONE_NUM = "LAST_SIM_PHONE_NUM";

    /**
     * Set at the start of onCreate and never cleared afterwards, so getInstance returns null only
     * before the Application has been created.
     */
    private static SayWhatApp INSTANCE;

    /**
     * Non-null only from onServiceConnected until onServiceDisconnected or a disabling setEnabled;
     * most callers null-check it before use.
     */
    private JabberService.JabberClientBinder mJabberClientBinder;

    /**
     * Handler for the session tied to the current outgoing call or a call-back request. onFinished
     * and clearECI reset it to null, so at most one exists at a time.
     */
    private OutgoingCallReceiver mOutgoingCallReceiver;

    /**
     * Handler for an incoming request or a ringing call. It is replaced only when absent or
     * finished, and cleared by its own onFinished, startCall, startUsualCall or clearECI.
     */
    private IncomingCallListener mIncomingCallListener;

    /**
     * True from the first call-state or outgoing-call event until the phone reports
     * CALL_STATE_IDLE.
     */
    private boolean mIsActiveCall;

    /**
     * Normalized form of mRawCallNumber. handleIncomingMessage matches it against a sender's bare
     * JID to pair a request with the ongoing call.
     */
    private String mCallNumber;

    private String mRawCallNumber;

    /**
     * Holds 72 lists, one per 5-degree sector around the call button, each listing the matching
     * pixel coordinates. Being a SoftReference, the GC may clear it under memory pressure, and
     * getYelowPoints then rebuilds it.
     */
    private SoftReference<ArrayList<ArrayList<Point>>> mYelowPointsArrayRef;

    /**
     * Set when a second call begins while one is active. While it is set, handleIncomingMessage
     * only logs and notifies; the flag resets on CALL_STATE_IDLE.
     */
    private boolean mConferenceCall;

    /**
     * Acquired only while the profile is enabled and released by setEnabled(false).
     */
    private WifiManager.WifiLock mWifiLocker;

    private Properties mConfig;

    private Profile mProfile;

    private ProfileManager mProfileManager;

    private CallLogsDb mCallLogsDb;

    private Handler mHandler;

    private ComponentName mLauncherComponent;

    private ComponentName mCallerActivityComponent;

    /**
     * Last verifier from createPhoneNumVerifier. It is kept here so a screen can fetch the running
     * verification again through getPhoneNumVerifier.
     */
    private PhoneNumVerifier mPhoneNumVerifier;

    private TelephonyManager mTelMgr;

    /**
     * Lazily filled cache behind getSimPhoneNum, overwritten by setSimPhoneNum whenever a profile
     * is saved.
     */
    private String mSimPhoneNum;

    private ConnectivityManager mConnectivityManager;

    public static SayWhatApp getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        // INSTANCE is assigned before any other setup, so code reached from the rest of onCreate,
        // such as the AsyncTask below, can already rely on getInstance().
        super.onCreate();
        INSTANCE = this;
        DebugUtils.replaceUncaughtExceptionHandler(this);

        // try-with-resources closes the asset stream whether or not load succeeds.
        try (InputStream config = getAssets().open(CONFIG_FILE_PATH)) {
            mConfig = new Properties();
            mConfig.load(config);
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrowing unchecked turns a missing or unreadable config into a startup crash
            // instead of a null mConfig later.
            throw new RuntimeException(e);
        }

        // Registers Smack's parser for IQ elements named vCard in the vcard-temp namespace, so
        // vCard replies arrive as parsed objects rather than unknown packets.
        ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",
                new VCardProvider());

        // Raises Smack's packet reply timeout to 60 s (60 * 1000 ms) for every request made after
        // this point.
        SmackConfiguration.setPacketReplyTimeout(60 * 1000);

        // Created on the thread running onCreate, so anything posted through mHandler later runs
        // on that same looper thread.
        mHandler = new Handler();
        mLauncherComponent = new ComponentName(getApplicationContext(),
                StartupLauncher.class);
        mCallerActivityComponent = new ComponentName(getApplicationContext(),
                CallerActivity.class);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        mProfileManager = ProfileManager.obtainInstance(new ProfileContext() {

            @Override
            public Context getContext() {
                return getApplicationContext();
            }
        });

        // With no SIM number from either the telephony service or preferences, no profile is
        // loaded; the app stays unregistered and mCallLogsDb stays null.
        String simPhoneNum = getSimPhoneNum();
        if (simPhoneNum != null) {
            mProfile = mProfileManager.loadProfile(simPhoneNum);
            if (mProfile == null) {
                // Called with a null mProfile; setEnabled only reads the profile after enabled is
                // checked, so the false value short-circuits that read.
                setEnabled(false);
            } else {
                // Applies the profile's language only when it differs from the default locale's
                // language, for example a stored code of "de" on a device whose default language
                // is "en".
                if (mProfile.getLangCode() != null
                        && !mProfile.getLangCode().equals(
                                Locale.getDefault().getLanguage())) {
                    Helper.updateConfig(getBaseContext(),
                            mProfile.getLangCode());
                }

                mCallLogsDb = new CallLogsDb(getApplicationContext(), mProfile
                        .getPhoneNum().toString());

                // These steps mirror the enabled branch of setEnabled. Bind flag 0 does not create
                // the service, so the preceding startService is what actually brings JabberService
                // up.
                if (mProfile.isEnabled()) {
                    Intent intent = new Intent(getApplicationContext(),
                            JabberService.class);
                    startService(intent);
                    bindService(intent, mServiceConnection, 0);

                    mWifiLocker = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL,
                                    "SayWhatApp");
                    mWifiLocker.acquire();

                    // Needs to be undone by setEnabled(false), which passes LISTEN_NONE for the
                    // same listener object.
                    mTelMgr.listen(mPhoneStateListener,
                            PhoneStateListener.LISTEN_CALL_STATE);

                    registerReceiver(
                            mOutgoingCallListener,
                            new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
                }

                // The caller activity is on when the profile is enabled and not in "call someone"
                // only.
                setCallerActivityEnabled(mProfile.isEnabled() && !mProfile.isCallSomeoneEnabled());
            }
        }

        // Forces a Jabber reconnect when connectivity returns, only while the binder exists and
        // checkState(STATE_LOGGED_IN) holds.
        addNetworkConnectivityListener(new NetworkConnectivityListener() {
            @Override
            public void onNetworkConnectivityChanged(boolean available) {
                if (Log.DEBUG) {
                    Log.d(TAG,
                            "Network became "
                                    + (available ? "available" : "unavailable"));
                }

                // A network-available event is ignored unless a session is already logged in; if
                // not logged in, no reconnect is attempted here.
                if (available && mJabberClientBinder != null
                        && mJabberClientBinder.checkState(JabberService.JabberClientBinder.STATE_LOGGED_IN)) {
                    mJabberClientBinder.getJabberClient().forceReconnect();
                }
            }
        });

        // Starts with an empty reference so getYelowPoints sees null until the background task
        // stores a result.
        mYelowPointsArrayRef = new SoftReference<ArrayList<ArrayList<Point>>>(
                null);
        calculateCallButtonPoints();

        loadIconStrings();
    }

    /**
     * Toggles whether CallerActivity can be launched at all. DONT_KILL_APP keeps the running
     * process alive across the component state change.
     */
    public void setCallerActivityEnabled(boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        getPackageManager().setComponentEnabledSetting(mCallerActivityComponent,
                state, PackageManager.DONT_KILL_APP);
    }

    /**
     * Fills a static field of MsgCategoryGallery, shared by every gallery instance, from the
     * icons_array resource.
     */
    private void loadIconStrings() {
        MsgCategoryGallery.ICON_STRINGS = getResources().getStringArray(
                R.array.icons_array);
    }

    /**
     * Sorts the call button bitmap's pixels by angle around a point just right of its centre,
     * keeping only pixels close to FROM_COLOR. The work runs on an AsyncTask thread and hands its
     * result to getYelowPoints through mLockObject.
     */
    private void calculateCallButtonPoints() {
        new AsyncTask<Void, Void, Void>() {

            private final int ANGLE_STEP = 5;

            private final int[] FROM_COLOR = { 0x8C, 0xC5, 0x00 };

            private final int THRESHOLD = 10;

            @Override
            protected Void doInBackground(Void... params) {
                // Holding mLockObject for the whole computation makes a waiting getYelowPoints see
                // either no result or a complete one, never a partial list.
                synchronized (mLockObject) {
                    ArrayList<ArrayList<Point>> result = mYelowPointsArrayRef
                            .get();
                    if (result == null) {
                        result = new ArrayList<ArrayList<Point>>();
                        Bitmap bgrBitmap = null;
                        // Tries up to five loads of the bitmap; if all five return null, the task
                        // throws IllegalStateException.
                        for (int i = 0; i < 5; ++i) {
                            bgrBitmap = CallButton
                                    .loadCallButtonBitmap(SayWhatApp.this);
                            if (bgrBitmap != null) {
                                break;
                            }
                        }
                        if (bgrBitmap == null) {
                            throw new IllegalStateException();
                        }
                        int w = bgrBitmap.getWidth();
                        int h = bgrBitmap.getHeight();
                        // The centre used for angles is shifted right by toPixels(ANGLE_STEP)
                        // pixels, with ANGLE_STEP (5) passed as the amount to convert.
                        int xShift = Helper
                                .toPixels(ANGLE_STEP, SayWhatApp.this);
                        // Creates one list per 5-degree sector: angles 5, 10, ..., 360 give 72
                        // lists, indexed 0 to 71.
                        for (int angle = ANGLE_STEP; angle <= 360; angle += ANGLE_STEP) {
                            result.add(new ArrayList<Point>());
                        }

                        for (int i = 0; i < w; ++i) {
                            for (int j = 0; j < h; ++j) {
                                int pixel = bgrBitmap.getPixel(i, j);
                                // atan2(dx, upward dy) measures clockwise from straight up. A
                                // pixel directly right of the centre gives 90 degrees and lands in
                                // list 18 (90 / 5). A pixel directly left gives -90, which becomes
                                // 270 and lands in list 54.
                                double vAngle = Math.toDegrees(Math.atan2(i
                                        - (w / 2 + xShift), -j + h / 2));
                                if (vAngle < 0) {
                                    vAngle += 360;
                                }
                                if (match(pixel)) {
                                    ArrayList<Point> someSegment = result
                                            .get((int) (vAngle / ANGLE_STEP));
                                    someSegment.add(new Point(i, j));
                                }
                            }
                        }

                        mYelowPointsArrayRef = new SoftReference<ArrayList<ArrayList<Point>>>(
                                result);
                        // Wakes every thread blocked in getYelowPoints. The else branch also
                        // notifies when another run already filled the cache.
                        mLockObject.notifyAll();
                    } else {
                        mLockObject.notifyAll();
                    }
                }
                return null;
            }

            // Each colour channel must be strictly within 10 of its target. A red of 0x95 is 9
            // away from 0x8C and passes; 0x96 is 10 away and fails.
            private boolean match(int pixel) {
                if (Math.abs(Color.red(pixel) - FROM_COLOR[0]) < THRESHOLD
                        && Math.abs(Color.green(pixel) - FROM_COLOR[1]) < THRESHOLD
                        && Math.abs(Color.blue(pixel) - FROM_COLOR[2]) < THRESHOLD) {
                    return true;
                }
                return false;
            }

        }.execute();
    }

    /**
     * Guards mYelowPointsArrayRef and is the monitor that getYelowPoints waits on and
     * calculateCallButtonPoints notifies.
     */
    private final Object mLockObject = new Object();

    /**
     * Blocks until the point buckets exist. When the soft reference is empty, it starts a
     * recalculation and waits, then loops, because the GC may clear the new result before the
     * reader runs. An InterruptedException is printed and the loop keeps waiting.
     */
    public ArrayList<ArrayList<Point>> getYelowPoints() {
        synchronized (mLockObject) {
            while (true) {
                ArrayList<ArrayList<Point>> result = mYelowPointsArrayRef
                        .get();
                if (result != null) {
                    return result;
                } else {
                    try {
                        if (Log.DEBUG) {
                            Log.d(TAG, "Requested calculateCallButtonPoints");
                        }

                        calculateCallButtonPoints();
                        // wait() releases mLockObject, which lets the background task take the
                        // lock, compute and call notifyAll.
                        mLockObject.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String getRawCallNumber() {
        return mRawCallNumber;
    }

    public String getCallNumber() {
        return mCallNumber;
    }

    public Properties getConfig() {
        return mConfig;
    }

    /**
     * Returns 0 until setStatusBarSize has stored a value.
     */
    public int getStatusBarSize() {
        return getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE).getInt(
                KEY_STATUS_BAR_SIZE, 0);
    }

    public void setStatusBarSize(int size) {
        SharedPreferences.Editor editor = getSharedPreferences(
                PREFS_APP_SETTINGS, MODE_PRIVATE).edit();
        editor.putInt(KEY_STATUS_BAR_SIZE, size);
        editor.commit();
    }

    /**
     * A profile exists once it has been loaded in onCreate or first passed to saveProfile.
     */
    public boolean isAccountRegistered() {
        return mProfile != null;
    }

    /**
     * Uses isAvailable; the connectivity receiver below uses isConnected instead, so the two
     * checks can disagree during a connection attempt.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo nInfo = mConnectivityManager.getActiveNetworkInfo();
        return nInfo != null && nInfo.isAvailable();
    }

    /**
     * Starts or stops everything a live profile needs, then sets the StartupLauncher and
     * CallerActivity component states to match. When disabling, the order matters: unbind and
     * disconnect the client first, then stop the service, release the lock, clear notifications
     * and stop listening.
     */
    private void setEnabled(boolean enabled) {
        if (enabled) {
            Intent intent = new Intent(getApplicationContext(),
                    JabberService.class);
            startService(intent);
            bindService(intent, mServiceConnection, 0);

            mWifiLocker = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "SayWhatApp");
            mWifiLocker.acquire();

            mTelMgr.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);

            // registerReceiver may throw here if the app is already registered; the exception is
            // only printed, so enabling continues.
            try {
                registerReceiver(mOutgoingCallListener, new IntentFilter(
                    Intent.ACTION_NEW_OUTGOING_CALL));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Unbinding only happens when a binder was received; the binder is then nulled so
            // later callers treat the client as gone.
            if (mJabberClientBinder != null) {
                unbindService(mServiceConnection);
                mJabberClientBinder.disconnect();
                mJabberClientBinder = null;
            }
            stopService(new Intent(getApplicationContext(), JabberService.class));

            if (mWifiLocker != null) {
                mWifiLocker.release();
                mWifiLocker = null;
            }

            NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification posted by this app, including missed-call and new-contact
            // ones.
            notifMgr.cancelAll();

            mTelMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

            try {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException; catching it lets disabling proceed on that path.
                unregisterReceiver(mOutgoingCallListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        getPackageManager().setComponentEnabledSetting(mLauncherComponent,
                state, PackageManager.DONT_KILL_APP);

        // In "call someone" only, the caller activity stays off and plain calls stay the phone's.
        setCallerActivityEnabled(enabled && !mProfile.isCallSomeoneEnabled());
    }

    /**
     * Returns the cached number, or reads the line number from the telephony service and caches
     * it. An empty or non-global number falls back to the last stored one, which may be null. A
     * valid "+12345" is stored and returned as "12345".
     */
    private String getSimPhoneNum() {
        String result = null;
        if (mSimPhoneNum != null) {
            result = mSimPhoneNum;
        } else {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr != null) {
                mSimPhoneNum = tMgr.getLine1Number();
                // When the fallback also yields null, mSimPhoneNum stays null, so the next call
                // queries the telephony service again.
                if (TextUtils.isEmpty(mSimPhoneNum)
                        || !PhoneNumberUtils.isGlobalPhoneNumber(mSimPhoneNum)) {
                    mSimPhoneNum = getSharedPreferences(PREFS_APP_SETTINGS,
                            MODE_PRIVATE).getString(KEY_LAST_SIM_PHONE_NUM,
                            null);
                    result = mSimPhoneNum;
                } else {
                    // Numbers are kept without '+'; code that dials or texts adds "+" back, as
                    // startCall and PhoneNumVerifier do.
                    if (mSimPhoneNum.startsWith("+")) {
                        mSimPhoneNum = mSimPhoneNum.substring(1);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences(
                            PREFS_APP_SETTINGS, MODE_PRIVATE).edit();
                    editor.putString(KEY_LAST_SIM_PHONE_NUM, mSimPhoneNum);
                    editor.commit();
                    result = mSimPhoneNum;
                }
            }
        }
        return result;
    }

    /**
     * Updates both the cache and the stored copy, so a later getSimPhoneNum returns the saved
     * profile's number even when the telephony service reports none.
     */
    private void setSimPhoneNum(String simPhoneNum) {
        mSimPhoneNum = simPhoneNum;
        SharedPreferences.Editor editor = getSharedPreferences(
                PREFS_APP_SETTINGS, MODE_PRIVATE).edit();
        editor.putString(KEY_LAST_SIM_PHONE_NUM, simPhoneNum);
        editor.commit();
    }

    public boolean isReadTermsAndConditions() {
        return getSharedPreferences(PREFS_APP_SETTINGS, MODE_PRIVATE)
                .getBoolean(KEY_READ_TERMS_AND_CONDITIONS, false);
    }

    /**
     * The flag can only be set to true here; no method in this class clears it.
     */
    public void setReadTermsAndConditions() {
        SharedPreferences.Editor editor = getSharedPreferences(
                PREFS_APP_SETTINGS, MODE_PRIVATE).edit();
        editor.putBoolean(KEY_READ_TERMS_AND_CONDITIONS, true);
        editor.commit();
    }

    /**
     * Callers receive the result of mProfileManager.clone rather than mProfile itself; changes
     * reach mProfile only through saveProfile or uploadProfile.
     */
    public Profile getProfile() {
        return mProfile == null ? null : mProfileManager.clone(mProfile);
    }

    public CallLogsDb getCallLogsDb() {
        return mCallLogsDb;
    }

    /**
     * Builds a profile through ProfileManager.createNew without storing it or touching mProfile;
     * call saveProfile or uploadProfile to make it current.
     */
    public Profile createProfile(PhoneNum phoneNum, String firstName,
            String lastName, boolean enabled, boolean isCallSomeoneEnabled,
            String langCode, String regionCode, Bitmap photo) {
        return ProfileManager.createNew(phoneNum, firstName, lastName, enabled,
                isCallSomeoneEnabled, langCode, regionCode, photo);
    }

    /**
     * Pushes the name and photo to the server, then saves locally only after the server confirms.
     * Failures go to the listener as NoNetworkException when offline, SayWhatIsOffException when
     * not logged in, or the client's own exception. A null profile throws
     * IllegalArgumentException.
     */
    public void uploadProfile(final Profile profile,
            final ApplyAccountInfoChangesListener listener) {
        if (profile == null)
            throw new IllegalArgumentException();

        if (!isNetworkAvailable()) {
            listener.onApplyAccountInfoChangesError(new NoNetworkException());
            return;
        }

        // Requires a bound service whose client has logged in; a connected but not logged-in
        // client is treated the same as no service.
        if (mJabberClientBinder != null
                && mJabberClientBinder.checkState(JabberService.JabberClientBinder.STATE_LOGGED_IN)) {
            JabberClient jabberClient = mJabberClientBinder.getJabberClient();
            jabberClient.setFirstName(profile.getFirstName());
            jabberClient.setLastName(profile.getLastName());

            jabberClient.setAvatar(profile.getPhoto());

            jabberClient
                    .applyAccountInfoChanges(new ApplyAccountInfoChangesListener() {

                        @Override
                        public void onApplyAccountInfoChangesError(Exception e) {
                            listener.onApplyAccountInfoChangesError(e);
                        }

                        @Override
                        public void onAccountInfoChangesApplied() {
                            // saveProfile runs before the caller's listener, so a listener that
                            // calls getProfile already sees the new values.
                            saveProfile(profile);
                            listener.onAccountInfoChangesApplied();
                        }
                    });
        } else {
            listener.onApplyAccountInfoChangesError(new SayWhatIsOffException());
        }
    }

    /**
     * The first save adopts a clone of the given profile, opens its call log and applies its
     * enabled flag. Later saves copy only the fields that changed, and change the running services
     * only when the enabled flag flips. Every path then stores the profile under its own phone
     * number, which also becomes the remembered SIM number.
     */
    public void saveProfile(Profile profile) {
        if (profile == null)
            throw new IllegalArgumentException();

        // After this first save, mCallLogsDb is keyed by the profile's phone number, just as in
        // onCreate.
        if (mProfile == null) {
            mProfile = mProfileManager.clone(profile);
            mCallLogsDb = new CallLogsDb(getApplicationContext(), mProfile
                    .getPhoneNum().toString());
            setEnabled(profile.isEnabled());
        } else {
            if (!mProfile.getFirstName().equals(profile.getFirstName())) {
                mProfile.setFirstName(profile.getFirstName());
            }
            if (!mProfile.getLastName().equals(profile.getLastName())) {
                mProfile.setLastName(profile.getLastName());
            }
            if (!mProfile.equalsPhoto(profile)) {
                mProfile.setPhoto(profile.getPhoto());
            }
            // The call-someone flag is copied first, because setEnabled reads it.
            if (mProfile.isCallSomeoneEnabled() != profile
                    .isCallSomeoneEnabled()) {
                mProfile.setCallSomeoneEnabled(profile.isCallSomeoneEnabled());
            }
            if (mProfile.isEnabled() != profile.isEnabled()) {
                mProfile.setEnabled(profile.isEnabled());
                setEnabled(mProfile.isEnabled());
            }
            if (mProfile.getLangCode() != profile.getLangCode()) {
                mProfile.setLangCode(profile.getLangCode());
            }
            if (mProfile.getRegionCode() != profile.getRegionCode()) {
                mProfile.setRegionCode(profile.getRegionCode());
            }
        }

        // Storing under the profile's number keeps the onCreate lookup consistent: the next start
        // reads this number back through getSimPhoneNum and loads the same profile.
        String simPhoneNum = mProfile.getPhoneNum().toString();
        setSimPhoneNum(simPhoneNum);
        mProfileManager.saveProfile(simPhoneNum, mProfile);
    }

    /**
     * Keyed by getSimPhoneNum, so the result depends on the same SIM lookup and fallback as the
     * main profile.
     */
    public FbProfile getFbProfile() {
        return mProfileManager.loadFbProfile(getSimPhoneNum());
    }

    public void saveFbProfile(FbProfile fbProfile) {
        mProfileManager.saveFbProfile(getSimPhoneNum(), fbProfile);
    }

    public SessionStore getFacebookSessionStore() {
        return mProfileManager.getFacebookSessionStore(getSimPhoneNum());
    }

    /**
     * The shared receiver is registered only when the list goes from empty to one entry. Adding
     * the same listener twice leaves two entries, so it is called twice per event.
     */
    public void addNetworkConnectivityListener(
            NetworkConnectivityListener listener) {
        mNetworkConnectivityListeners.add(listener);

        if (mNetworkConnectivityListeners.size() == 1) {
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(mNetworkConnectivityListener, filter);
        }
    }

    /**
     * Removes one occurrence; the receiver is unregistered when the last listener leaves, and the
     * next add registers it again.
     */
    public void removeNetworkConnectivityListener(
            NetworkConnectivityListener listener) {
        mNetworkConnectivityListeners.remove(listener);

        if (mNetworkConnectivityListeners.isEmpty()) {
            unregisterReceiver(mNetworkConnectivityListener);
        }
    }

    /**
     * Every listener added here, including the one from onCreate, is notified from the receiver
     * below on each connectivity or Wi-Fi state broadcast.
     */
    private final List<NetworkConnectivityListener> mNetworkConnectivityListeners = new ArrayList<NetworkConnectivityListener>();

    private final BroadcastReceiver mNetworkConnectivityListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each listener receives the same value, true only when an active network exists and
            // reports connected; a missing ConnectivityManager reports false.
            boolean networkAvailable = false;

            if (mConnectivityManager != null) {
                NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                    networkAvailable = true;
                }
            }

            for (NetworkConnectivityListener listener : mNetworkConnectivityListeners) {
                listener.onNetworkConnectivityChanged(networkAvailable);
            }
        }
    };

    /**
     * Called after a deferred login started in onServiceConnected, so the command and message
     * listeners are attached only once the session exists.
     */
    @Override
    public void onLoggedIn(JabberClient jabberClient) {
        jabberClient.addIncomingCommandListener(this);
        jabberClient.addIncomingMessageListener(this);
    }

    @Override
    public void onLoginError(Exception ex) {
    }

    public JabberClient getJabberClient() {
        return mJabberClientBinder == null ? null : mJabberClientBinder
                .getJabberClient();
    }

    /**
     * Returns the stored counter and saves counter + 1: the first call returns 0 and stores 1.
     * Past Integer.MAX_VALUE, the addition wraps to Integer.MIN_VALUE.
     */
    public int getNextNotificationId() {
        SharedPreferences prefs = getSharedPreferences(PREFS_APP_SETTINGS,
                MODE_PRIVATE);
        int id = prefs.getInt(KEY_NOTIFICATION_ID, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_NOTIFICATION_ID, id + 1);
        editor.commit();
        return id;
    }

    /**
     * Empty commands are ignored, and only NEW_USER is acted on. fromUserName must contain '@';
     * without one, indexOf returns -1 and substring(0, -1) throws.
     */
    @Override
    public void onIncomingCommandReceive(String fromUserName,
            final String incomingCommand) {
        if (TextUtils.isEmpty(incomingCommand)) {
            return;
        }

        if (incomingCommand.equals(Commands.NEW_USER)) {
            String contactsUserName = FindUserNameByPhoneNumber
                    .findUserName(
                            SayWhatApp.getInstance().getApplicationContext(),
                            fromUserName.substring(0, fromUserName
                                    .indexOf("@")));

            // Notification that user started using SayWhat
            final int notificationId = getNextNotificationId();
            // A notification is posted only when the sender's number matches a local contact, yet
            // the id above has already been consumed either way.
            if (contactsUserName != null) {
                AccountInfoCache.getInstance().getAccountInfo(
                        getApplicationContext(), fromUserName,
                        mJabberClientBinder.getJabberClient(),
                        new AccountInfoCache.AccountInfoListener() {
                            @Override
                            public void onAccountInfoRetrieved(
                                    AccountInfo accountInfo, boolean cached) {
                                if (accountInfo != null) {
                                    String newUserName = contactsUserName;

                                    // The server-side name replaces the contact name only when
                                    // both first and last names are non-empty; one empty part
                                    // keeps the contact's name.
                                    if (!"".equals(accountInfo.getFirstName())
                                            && !"".equals(accountInfo
                                                    .getLastName())) {
                                        newUserName = accountInfo.getFirstName()
                                                + " "
                                                + accountInfo.getLastName();
                                    }

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    int icon = R.drawable.ic_launcher;
                                    CharSequence tickerText = newUserName
                                            + " "
                                            + getString(R.string.title_new_user_started_used);
                                    CharSequence contentTitle = getString(R.string.msg_new_contact)
                                            + " " + newUserName;
                                    CharSequence contentText = newUserName
                                            + " "
                                            + getString(R.string.title_new_user_started_used);
                                    long when = System.currentTimeMillis();

                                    Intent intent = new Intent(SayWhatApp
                                            .getInstance()
                                            .getApplicationContext(),
                                            NewUserActivity.class);
                                    intent.putExtra(NewUserActivity.EXTRA_ACCOUNT_INFO,
                                            (Parcelable) accountInfo);
                                    intent.putExtra(NewUserActivity.EXTRA_NOTIFICATION_ID,
                                            notificationId);

                                    if (Log.DEBUG) {
                                        Log.d("Notification", "Id = "
                                                + notificationId);
                                    }
                                    // Using notificationId as the request code keeps each
                                    // PendingIntent distinct, so two new-user notifications do not
                                    // share one intent's extras.
                                    PendingIntent contentIntent = PendingIntent
                                            .getActivity(
                                                    SayWhatApp.getInstance()
                                                            .getApplicationContext(),
                                                    notificationId, intent, 0);

                                    Notification notification = new Notification(
                                            icon, tickerText, when);
                                    notification.setLatestEventInfo(
                                            SayWhatApp.getInstance()
                                                    .getApplicationContext(),
                                            contentTitle, contentText,
                                            contentIntent);
                                    notificationManager.notify(notificationId,
                                            notification);
                                }
                            }
                        });
            }

        }
    }

    /**
     * Stops and drops both call handlers; a second call starting during an active one triggers
     * this, ending the first call's session handling.
     */
    public void clearECI() {
        if (mIncomingCallListener != null) {
            mIncomingCallListener.stop();
            mIncomingCallListener = null;
        }

        if (mOutgoingCallReceiver != null) {
            mOutgoingCallReceiver.stop();
            mOutgoingCallReceiver = null;
        }
    }

    /**
     * Stops any incoming-call handler, then dials directly, with no XMPP request or SMS as
     * startCall would send.
     */
    public void startUsualCall(final Uri phoneNumUri) {
        if (Log.DEBUG) {
            Log.d(TAG, "Invoked startUsualCall: phoneNumUri="
                    + phoneNumUri.toString());
        }

        if (mIncomingCallListener != null) {
            mIncomingCallListener.stop();
            mIncomingCallListener = null;
        }

        PhoneUtils.call(getApplicationContext(), phoneNumUri);
    }

    // Start call from jabber client

    public void startCall(final String phoneNum, final String rawPhoneNum,
            final Uri phoneNumUri, final int category,
            final String mxppMsg, final String smsMsg,
            final AccountInfo accountInfo, final AccountInfo contactInfo) {
        // Sends the call request over XMPP when the contact has an account and a client exists,
        // falling back to SMS if sending fails; without an account it sends the SMS directly. It
        // then logs the outgoing message and always dials. The binder must be bound, because it is
        // dereferenced without a check.
        if (Log.DEBUG) {
            Log.d(TAG, "Invoked startCall: phoneNum = " + phoneNum
                    + ", phoneNumUri=" + phoneNumUri.toString());
        }

        if (mIncomingCallListener != null) {
            mIncomingCallListener.stop();
            mIncomingCallListener = null;
        }

        JabberClient client = mJabberClientBinder.getJabberClient();

        if (accountInfo != null && client != null) {
            // The OutgoingCallReceiver is created and started before the message is sent, so an
            // ACK or reply that arrives quickly already finds a receiver that holds this session.
            final String user = Helper.toJabberUName(phoneNum);
            final ChatMessage requestMsg = ChatMessage.createRequestMessage(
                    getInstance().getApplicationContext(), user, category,
                    mxppMsg);
            mOutgoingCallReceiver = new OutgoingCallReceiver(getInstance()
                    .getApplicationContext(), requestMsg, accountInfo,
                    contactInfo, rawPhoneNum, new OutgoingCallReceiver.OnFinishListener() {

                        @Override
                        public void onFinished() {
                            mOutgoingCallReceiver = null;
                        }
                    });
            mOutgoingCallReceiver.start();

            // Listener callbacks go through a new Handler on the calling thread, which therefore
            // needs a Looper.
            client.sendTextMessage(new Handler(), user,
                    requestMsg.formatMsg(), new SendMessageListener() {

                        @Override
                        public void onError(JabberClient jabberClient,
                                Exception e) {
                            // phoneNum is kept without '+', matching the stored SIM numbers, so
                            // "+" is added to form the SMS destination.
                            Helper.sendSMSMessage(
                                    SayWhatApp.this,
                                    "+" + phoneNum,
                                    smsMsg,
                                    new Helper.MessageSendListener() {

                                        @Override
                                        public void messageSent(
                                                boolean resultOk) {
                                        }

                                        @Override
                                        public void messageDelivered() {
                                        }
                                    }, SMS_SEND_DELAY);
                        }
                    });

            // Name for the log entry: the account's names come first, but a contact with a
            // non-empty first name overrides both parts. When no first name remains, the account's
            // display phone number is used.
            String fname = "";
            String lname = "";

            if (accountInfo != null) {
                if (!TextUtils.isEmpty(accountInfo.getFirstName()))
                    fname = accountInfo.getFirstName();
                if (!TextUtils.isEmpty(accountInfo.getLastName()))
                    lname = accountInfo.getLastName();
            }

            if (contactInfo != null
                    && !TextUtils.isEmpty(contactInfo.getFirstName())) {
                fname = contactInfo.getFirstName();
                if (TextUtils.isEmpty(contactInfo.getLastName()))
                    lname = "";
                else
                    lname = contactInfo.getLastName();
            }
            if (TextUtils.isEmpty(fname))
                fname = Helper.getDisplayPhoneNum(accountInfo.getPhoneNum()
                        .toString());

            // Requires mProfile and mCallLogsDb to exist, which holds once a profile has been
            // loaded or saved.
            if (!TextUtils.isEmpty(fname)) {
                mCallLogsDb.addMessage(new Message(Message.OUTCOMING, new User(
                        mProfile.getPhoneNum().toString(), mProfile
                                .getFirstName(), mProfile.getLastName()),
                        new User(accountInfo.getPhoneNum().toString(), fname,
                                lname), new Date().getTime(), mxppMsg, category));
            }
        } else {
            // Without both an account and a client, the SMS is the only notice the callee gets
            // before the call rings.
            Helper.sendSMSMessage(this, "+" + phoneNum, smsMsg,
                    new Helper.MessageSendListener() {

                        @Override
                        public void messageSent(boolean resultOk) {
                        }

                        @Override
                        public void messageDelivered() {
                        }
                    }, SMS_SEND_DELAY);
        }

        // Dials last, after the request or SMS has been queued, so the callee can receive the
        // message before the phone starts ringing.
        PhoneUtils.call(getApplicationContext(), phoneNumUri);
    }

    /**
     * Answers a received request within its session over XMPP. If sending fails, the reply is
     * reformatted as a reject text and sent by SMS with no delay to the sender's number. Nothing
     * is sent at all when the client is null.
     */
    public void replyCanYouTalk(final ChatMessage chatMessage,
            final int category, final String msg) {
        JabberClient client = mJabberClientBinder.getJabberClient();
        if (client != null) {
            ChatMessage replyMsg = ChatMessage.createMessageInSession(
                    chatMessage, category, msg);
            client.sendTextMessage(new Handler(), chatMessage.getBareFrom(),
                    replyMsg.formatMsg(), new SendMessageListener() {

                        @Override
                        public void onError(JabberClient jabberClient,
                                Exception e) {
                            String smsMsg = PhoneUtils.prepareRejectWithMessage(
                                    getResources(), msg);
                            Helper.sendSMSMessage(SayWhatApp.this, "+" //$NON-NLS-1$
                                    + chatMessage.getFrom(), smsMsg,
                                    new Helper.MessageSendListener() {

                                        @Override
                                        public void messageSent(boolean resultOk) {
                                        }

                                        @Override
                                        public void messageDelivered() {
                                        }
                                    }, 0L);
                        }
                    });
        }
    }

    /**
     * Can-you-talk requests always produce a notification. Later messages in that exchange produce
     * one only when no CallerActivity listener is registered, because that screen handles them
     * itself.
     */
    @Override
    public void onIncomingMessageReceive(JabberClient jabberClient,
            String from, final ChatMessage chatMsg) {
        if (chatMsg == null)
            return;

        if (chatMsg.getCategory() == Message.CATEGORY_CAN_YOU_TALK) {
            if (ChatMessage.TYPE_CHAT_REQUEST.equals(chatMsg.getMsgType())) {
                addNotification(chatMsg);
            } else if (!mJabberClientBinder.getJabberClient()
                    .hasIncomingMessageListener(CallerActivity.class)) {
                addNotification(chatMsg);
            }
        } else {
            // Other categories are handed to mHandler, so handleIncomingMessage and the call-state
            // callbacks touch the call fields on the same looper thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    handleIncomingMessage(chatMsg);
                }
            });
        }
    }

    /**
     * Routes one event to the current call handlers. A null chatMsg comes from a ringing call and
     * always ends in a new IncomingCallListener. A message that no live handler takes becomes a
     * notification, and non-ACK messages are written to the call log.
     */
    private void handleIncomingMessage(final ChatMessage chatMsg) {
        // During a conference call, handlers have already been cleared; ACKs and null events are
        // dropped, and every other message is logged and notified.
        if (mConferenceCall) {
            if (chatMsg == null
                    || ChatMessage.TYPE_CHAT_ACK.equals(chatMsg.getMsgType())) {
                return;
            }

            addNotification(chatMsg);
            mCallLogsDb.addMessage(new Message(Message.INCOMING, new User(
                    mProfile.getPhoneNum().toString(), mProfile.getFirstName(),
                    mProfile.getLastName()), new User(chatMsg.getFrom(),
                    Helper.getDisplayPhoneNum(chatMsg.getFrom()), ""),
                    new Date().getTime(), chatMsg.getMsgBody(), chatMsg
                            .getCategory()));

            return;
        }

        if (chatMsg != null) {
            // ACKs are not logged. The outgoing receiver gets one only when its session matches,
            // while a live incoming listener gets every ACK.
            if (ChatMessage.TYPE_CHAT_ACK.equals(chatMsg.getMsgType())) {
                if (mOutgoingCallReceiver != null) {
                    final ChatMessage cm = mOutgoingCallReceiver
                            .getChatMessage();
                    if (cm.equelSession(chatMsg)) {
                        mOutgoingCallReceiver.handleAckMessage(chatMsg);
                    }
                }

                if (mIncomingCallListener != null) {
                    mIncomingCallListener.handleAckMessage(chatMsg);
                }

                return;
            } else {
                mCallLogsDb.addMessage(new Message(Message.INCOMING, new User(
                        mProfile.getPhoneNum().toString(), mProfile.getFirstName(),
                        mProfile.getLastName()), new User(chatMsg.getFrom(),
                        Helper.getDisplayPhoneNum(chatMsg.getFrom()), ""),
                        new Date().getTime(), chatMsg.getMsgBody(), chatMsg
                                .getCategory()));
            }

            if (ChatMessage.TYPE_CHAT_REQUEST.equals(chatMsg.getMsgType())) {
                // While an outgoing call is active, a request from the same session counts as its
                // reply; any other request becomes a notification.
                if (mOutgoingCallReceiver != null
                        && mOutgoingCallReceiver.isCallActive()) {
                    ChatMessage cm = mOutgoingCallReceiver.getChatMessage();
                    if (cm.equelSession(chatMsg)) {
                        mOutgoingCallReceiver.handleReplyMessage(chatMsg);
                    } else {
                        addNotification(chatMsg);
                    }
                    return;
                } else if (mIncomingCallListener == null ||
                        mIncomingCallListener.isFinished()) {
                    // With no live incoming listener, a request from the number currently in a
                    // call starts an OutgoingCallReceiver built on that request. For example,
                    // mCallNumber "12345" inside a bare JID containing "12345" matches.
                    if (mCallNumber != null
                            && chatMsg.getBareFrom().contains(
                                    mCallNumber)) {

                        mOutgoingCallReceiver = new OutgoingCallReceiver(
                                getInstance().getApplicationContext(), chatMsg,
                                mCallNumber, mRawCallNumber,
                                mJabberClientBinder.getJabberClient(),
                                new OutgoingCallReceiver.OnFinishListener() {

                                    @Override
                                    public void onFinished() {
                                        mOutgoingCallReceiver = null;
                                    }
                                });
                        mOutgoingCallReceiver.start();
                        return;
                    }
                } else {
                    // A live incoming listener may refuse the message, and the refused message is
                    // then notified instead.
                    if (!mIncomingCallListener.addMsgRequest(chatMsg)) {
                        addNotification(chatMsg);
                    }
                    return;
                }
            } else if (ChatMessage.TYPE_CHAT_MESSAGE.equals(chatMsg.getMsgType())) {
                // With an outgoing receiver present, a plain message goes to it only for the same
                // session and only if handled. With no live incoming listener, it falls through to
                // the checks below.
                if (mOutgoingCallReceiver != null) {
                    ChatMessage cm = mOutgoingCallReceiver.getChatMessage();
                    if (!cm.equelSession(chatMsg)
                            || !mOutgoingCallReceiver
                                    .handleReplyMessage(chatMsg)) {
                        addNotification(chatMsg);
                    }
                    return;
                } else if (mIncomingCallListener == null
                        || mIncomingCallListener.isFinished()) {

                } else {
                    if (!mIncomingCallListener.addMsgRequest(chatMsg)) {
                        addNotification(chatMsg);
                    }
                    return;
                }
            } else if (ChatMessage.TYPE_CHAT_REJECT.equals(chatMsg.getMsgType())) {
                // A reject is forwarded to a matching outgoing session and also always notified.
                if (mOutgoingCallReceiver != null) {
                    ChatMessage cm = mOutgoingCallReceiver.getChatMessage();
                    if (cm.equelSession(chatMsg))
                        mOutgoingCallReceiver.handleReplyMessage(chatMsg);
                }
                addNotification(chatMsg);
                return;
            }

            // Reached by message types other than the four handled above, or by a request or
            // message with no live listener; in the latter case this test is false.
            if (mIncomingCallListener != null
                    && !mIncomingCallListener.isFinished()) {
                addNotification(chatMsg);
                return;
            }
        }

        // The new listener reports both messages it leaves unprocessed and ones it has processed
        // as notifications, and clears the field itself when it finishes.
        mIncomingCallListener = new IncomingCallListener(getApplicationContext(),
                chatMsg, new IncomingCallListener.OnFinishListener() {

                    @Override
                    public void onFinished(List<ChatMessage> unprocessedMessages) {
                        for (ChatMessage chatMessage : unprocessedMessages) {
                            addNotification(chatMessage);
                        }
                        mIncomingCallListener = null;
                    }

                    @Override
                    public void onMessageProcessed(List<ChatMessage> messages) {
                        for (ChatMessage chatMessage : messages) {
                            addNotification(chatMessage);
                        }
                    }
                });
        mIncomingCallListener.listen();
    }

    /**
     * Looks up the sender's account info asynchronously, then posts a notification with a fresh
     * id. It silently does nothing without a sender, a bound client or retrieved account info.
     */
    private void addNotification(final ChatMessage chatMsg) {
        if (chatMsg != null && chatMsg.getBareFrom() != null
                && mJabberClientBinder != null
                && mJabberClientBinder.getJabberClient() != null) {
            AccountInfoCache.getInstance().getAccountInfo(
                    getApplicationContext(), chatMsg.getBareFrom(),
                    mJabberClientBinder.getJabberClient(),
                    new AccountInfoCache.AccountInfoListener() {

                        @Override
                        public void onAccountInfoRetrieved(
                                AccountInfo accountInfo, boolean cached) {
                            if (accountInfo != null) {
                                addNotification(accountInfo, chatMsg);
                            }
                        }
                    });
        }
    }

    /**
     * Posts a missed-call or missed-reply notification whose tap opens InnerCallerActivity with
     * the message, account info, timestamp and id. For can-you-talk messages, it also opens that
     * screen at once when no call is active, then plays the notification sound.
     */
    public void addNotification(AccountInfo accountInfo,
            final ChatMessage chatMsg, final int notificationId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final long when = System.currentTimeMillis();

        String from = "";
        // Falls back to "+" and the raw sender number when the account has no first name; for
        // example "12345" becomes "+12345".
        if (TextUtils.isEmpty(accountInfo.getFirstName())) {
            from = "+" + chatMsg.getFrom();
        } else {
            from = accountInfo.getFirstName() + " " + accountInfo.getLastName();
        }

        final Intent intent = new Intent(getInstance().getApplicationContext(),
                InnerCallerActivity.class);

        intent.putExtra(CallerActivity.EXTRA_ACCOUNT_INFO, (Parcelable) accountInfo);
        intent.putExtra(CallerActivity.EXTRA_CHAT_MESSAGE, chatMsg);
        intent.putExtra(CallerActivity.EXTRA_LONG_TIME, when);
        intent.putExtra(CallerActivity.EXTRA_NOTIFICATION_ID, notificationId);

        final CharSequence tickerText;
        final CharSequence contentTitle;
        final CharSequence contentText;
        // The immediate screen is skipped if either handler reports an active call, so an ongoing
        // call is not interrupted; the notification is still posted.
        if (chatMsg.getCategory() == Message.CATEGORY_CAN_YOU_TALK) {
            if ((mIncomingCallListener == null || !mIncomingCallListener
                    .isCallActive())
                    && (mOutgoingCallReceiver == null || !mOutgoingCallReceiver
                            .isCallActive())) {
                showCanYouTalk(chatMsg, accountInfo, notificationId);
            }

            intent.putExtra(CallerActivity.EXTRA_CAN_YOU_TALK, true);

            if (ChatMessage.TYPE_CHAT_REQUEST.equals(chatMsg.getMsgType())) {
                tickerText =  getString(R.string.msg_can_you_talk);
                contentTitle = getString(R.string.msg_can_you_talk);
            } else {
                tickerText = from + " "
                        + getString(R.string.msg_user_reply_message);
                contentTitle = getString(R.string.msg_missed_reply_message)
                                + " " + from;
            }
        } else {
            if (ChatMessage.TYPE_CHAT_REQUEST.equals(chatMsg.getMsgType())) {
                tickerText = from + " "
                        + getString(R.string.msg_user_tried_to_call_you);
                contentTitle = getString(R.string.msg_missed_call_from) + " " +
                                from;
            } else {
                tickerText = from + " "
                        + getString(R.string.msg_user_reply_message);
                contentTitle = getString(R.string.msg_missed_reply_message)
                                + " " + from;
            }
        }

        contentText = getString(R.string.msg_select_to_call_back);

        // The request code equals notificationId, so each id gets its own PendingIntent; with
        // flags 0, reusing an id returns the existing one with its original extras.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                getInstance().getApplicationContext(), notificationId, intent,
                0);

        Notification notification = new Notification(R.drawable.ic_launcher,
                tickerText, when);
        notification.setLatestEventInfo(getInstance().getApplicationContext(),
                contentTitle, contentText, contentIntent);
        notificationManager.notify(notificationId, notification);

        PhoneUtils.playNotification(getApplicationContext());
    }

    /**
     * Allocates the next persistent id, so every call adds a separate notification rather than
     * replacing one.
     */
    public void addNotification(AccountInfo accountInfo,
            final ChatMessage chatMsg) {
        final int notificationId = getNextNotificationId();
        addNotification(accountInfo, chatMsg, notificationId);
    }

    /**
     * Opens InnerCallerActivity directly with the same extras a notification tap would supply,
     * including EXTRA_CAN_YOU_TALK.
     */
    private void showCanYouTalk(ChatMessage chatMsg, AccountInfo accountInfo,
            final int notificationId) {
        long when = System.currentTimeMillis();

        final Intent intent = new Intent(getInstance().getApplicationContext(),
                InnerCallerActivity.class);

        intent.putExtra(CallerActivity.EXTRA_ACCOUNT_INFO, (Parcelable) accountInfo);
        intent.putExtra(CallerActivity.EXTRA_CHAT_MESSAGE, chatMsg);
        intent.putExtra(CallerActivity.EXTRA_LONG_TIME, when);
        intent.putExtra(CallerActivity.EXTRA_CAN_YOU_TALK, true);
        intent.putExtra(CallerActivity.EXTRA_NOTIFICATION_ID, notificationId);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the Application
        // context, which has no task of its own.
        intent.setFlags(Intent.FLAG_FROM_BACKGROUND
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private final BroadcastReceiver mOutgoingCallListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
                // A second outgoing call while one is active marks a conference and stops the
                // handlers of the first call.
                if (mIsActiveCall) {
                    mConferenceCall = true;
                    clearECI();
                }

                mIsActiveCall = true;
                mRawCallNumber = intent
                        .getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // Both forms are kept: the raw number as dialled, and a normalized one for
                // matching against JIDs.
                mCallNumber = Helper.normalizePhoneNum(mRawCallNumber);

                if (Log.DEBUG) {
                    Log.d(TAG, "mOutgoingCallListener.onReceive: mCallNumber="
                            + mCallNumber + ", action=" + action);
                }
            }
        }

    };

    /**
     * Tracks the call number and active or conference state. A ringing call with no handler yet
     * starts an IncomingCallListener.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (Log.DEBUG) {
                Log.d(TAG, "mPhoneStateListener.onCallStateChanged: state="
                        + state + ", incomingNumber=" + incomingNumber);
            }

            // A second ringing call during an active one marks a conference and clears the
            // handlers. Otherwise a known number with no handlers starts a null-message listener
            // via handleIncomingMessage.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                mRawCallNumber = incomingNumber;
                mCallNumber = Helper.normalizePhoneNum(mRawCallNumber);

                if (mIsActiveCall) {
                    mConferenceCall = true;
                    SayWhatApp.getInstance().clearECI();
                } else {
                    if (mCallNumber != null && mOutgoingCallReceiver == null
                            && mIncomingCallListener == null) {
                        handleIncomingMessage(null);
                    }
                }
            }

            // Every state first sets the call active, RINGING and OFFHOOK included; only IDLE
            // below resets the flags and numbers.
            mIsActiveCall = true;

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                mRawCallNumber = null;
                mCallNumber = null;
                mIsActiveCall = false;
                mConferenceCall = false;
            }
        }

    };

    /**
     * When the profile exists, checkState(STATE_REGISTERED) holds and checkState(STATE_LOGGED_IN)
     * does not, the listeners are attached from onLoggedIn after login. Otherwise they are attached
     * at once.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mJabberClientBinder = (JabberService.JabberClientBinder) service;

            if (mProfile != null
                    && mJabberClientBinder.checkState(JabberService.JabberClientBinder.STATE_REGISTERED)
                    && !mJabberClientBinder.checkState(JabberService.JabberClientBinder.STATE_LOGGED_IN)) {
                mJabberClientBinder.addLoginListener(INSTANCE);
                mJabberClientBinder.login();
            } else {
                mJabberClientBinder.getJabberClient()
                        .addIncomingCommandListener(INSTANCE);
                mJabberClientBinder.getJabberClient()
                        .addIncomingMessageListener(INSTANCE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the binder gone, getJabberClient returns null and most senders skip their XMPP
            // step.
            mJabberClientBinder = null;
        }
    };

    /**
     * Manifest-level SMS receiver that is enabled only while a verification waits for its secret.
     * On a match, it swallows that SMS and tells PhoneNumVerifier through an in-app broadcast.
     */
    public static class SmsReceiver extends BroadcastReceiver {

        private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

        /**
         * Set and cleared by PhoneNumVerifier and by this receiver under the SmsReceiver.class
         * lock; null means no verification is waiting.
         */
        static String SECRET;

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (SmsReceiver.class) {
                // A delivery with no pending secret, for example after the process restarted and
                // the static field reset, just disables this receiver again.
                if (SECRET == null) {
                    setEnabled(context, false);
                } else if (ACTION_SMS_RECEIVED.equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // Only the first PDU is checked, and its body must equal the secret
                        // exactly; a message split across several PDUs does not match.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        if (pdus != null && pdus.length > 0) {
                            SmsMessage message = SmsMessage
                                    .createFromPdu((byte[]) pdus[0]);
                            String msg = message.getMessageBody();
                            if (SECRET.equals(msg)) {
                                // Clears the secret first, so the verifier loop stops scanning the
                                // inbox. abortBroadcast keeps lower-priority receivers from seeing
                                // the SMS when the broadcast is ordered.
                                SECRET = null;

                                abortBroadcast();

                                setEnabled(context, false);

                                Intent receivedIntent = new Intent(
                                        PhoneNumVerifier.ACTION_SMS_RECEIVED);
                                // setPackage restricts this in-app broadcast to this package,
                                // where the verifier's mSmsReceiver picks it up.
                                receivedIntent.setPackage(context
                                        .getPackageName());
                                receivedIntent.putExtra(
                                        PhoneNumVerifier.KEY_SECRET, msg);
                                context.sendBroadcast(receivedIntent);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Toggles whether the system delivers SMS broadcasts to this receiver at all;
         * DONT_KILL_APP keeps the process running.
         */
        static void setEnabled(Context context, boolean enabled) {
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, SmsReceiver.class),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Background task that texts a random UUID to the number being verified and then waits up to
     * five minutes for proof that the same text arrived. Proof comes either from SmsReceiver's
     * in-app broadcast or from a matching message in the SMS inbox. The result goes to the
     * Callback in onPostExecute; verify() must be called once to start it.
     */
    public static final class PhoneNumVerifier extends
            AsyncTask<Void, Void, Boolean> {

        private static final String KEY_SECRET = "SECRET";

        private static final String ACTION_SMS_RECEIVED = "com.valbetec.saywhat.SMS_RECEIVED";

        private static final String ACTION_SMS_SENT = "com.valbetec.saywhat.SMS_SENT";

        private static final String URI_SMS_INBOX = "content://sms/inbox";

        private static final String URI_SMS = "content://sms";

        /**
         * 5 minutes
         */
        private static final long WAIT_SMS_TIMEOUT = 5 * 60 * 1000;

        public static final int STATE_NOT_STARTED = 0;

        public static final int STATE_VERIFYING = 1;

        public static final int STATE_FINISHED = 2;

        private final BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_SMS_RECEIVED.equals(intent.getAction())) {
                    String secret = intent.getStringExtra(KEY_SECRET);
                    // Broadcasts carrying a different or missing secret, such as one from an
                    // earlier run, are ignored and leave this receiver registered.
                    if (secret == null || !secret.equals(mSecret)) {
                        return;
                    }
                    // Setting mVerified and notifying under the task's monitor wakes the
                    // one-second wait in doInBackground early, ending the loop on its next check.
                    synchronized (PhoneNumVerifier.this) {
                        mVerified = true;
                        PhoneNumVerifier.this.notify();
                    }
                    mContext.unregisterReceiver(this);
                }
            }

        };

        private final String mVerifyingPhoneNum;

        /**
         * volatile because the main-thread receiver reads it while the background thread assigns
         * it.
         */
        private volatile String mSecret;

        private Callback mCallback;

        /**
         * null while undecided, TRUE once the SMS is seen, FALSE after the timeout; guarded by
         * this task's monitor.
         */
        private Boolean mVerified;

        private int mState;

        Context mContext;

        PhoneNumVerifier(Context context, String verifyingPhoneNum) {
            mContext = context;
            mVerifyingPhoneNum = verifyingPhoneNum;
        }

        /**
         * Marks the task as verifying before execute. An AsyncTask executes only once, so a second
         * verification needs a new instance from createPhoneNumVerifier.
         */
        public void verify() {
            mState = STATE_VERIFYING;
            execute();
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        /**
         * Clears the callback only if it is the one currently set, so a screen detaching late
         * cannot remove a newer screen's callback.
         */
        public void removeCallback(Callback callback) {
            if (mCallback == callback) {
                mCallback = null;
            }
        }

        /**
         * Returns TRUE when the inbox holds a message whose body equals the secret, deleting the
         * newest such message first. It returns null rather than FALSE when nothing is found, so
         * the waiting loop keeps going.
         */
        private Boolean checkSmsInbox(String secret) {
            if (Log.DEBUG) {
                Log.d(TAG, "checkSmsInbox");
            }

            Uri smsInboxUri = Uri.parse(URI_SMS_INBOX);
            Uri smsUri = Uri.parse(URI_SMS);

            String address = null;
            long date = 0L;
            // Sorting by date descending makes moveToFirst pick the newest message with this body.
            Cursor cur = mContext.getContentResolver().query(smsInboxUri,
                    new String[] { "address", "date" },
                    "body = ?", new String[] { secret }, "date desc");
            try {
                if (cur.moveToFirst()) {
                    if (Log.DEBUG) {
                        Log.d(TAG,
                                "checkSmsInbox: found sms (phone num is verified)");
                    }

                    address = cur.getString(0);
                    date = cur.getLong(1);
                }
            } finally {
                cur.close();
            }

            if (address != null) {
                try {
                    // Deletion matches on address plus date; a failed delete is printed but still
                    // counts as verified.
                    int num = mContext.getContentResolver().delete(
                            smsUri,
                            "address=? and date=?",
                            new String[] { address, String.valueOf(date) });
                    if (Log.DEBUG) {
                        Log.d(TAG, "checkSmsInbox: remove sms, result=" + num);
                    }
                } catch (Exception e) {
                    if (Log.DEBUG) {
                        Log.d(TAG, "checkSmsInbox: cannot remove sms");
                    }
                    e.printStackTrace();
                }
                return Boolean.TRUE;
            } else {
                return null;
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // mSmsReceiver is registered before the SMS is sent, so a fast arrival is not missed.
            IntentFilter filter = new IntentFilter(ACTION_SMS_RECEIVED);
            filter.setPriority(999);
            mContext.registerReceiver(mSmsReceiver, filter);

            SmsManager smsMgr = SmsManager.getDefault();
            // The whole wait runs holding this task's monitor; wait(1000) releases it, which lets
            // mSmsReceiver set mVerified and notify.
            synchronized (this) {
                try {
                    mVerified = null;
                    // A fresh random UUID per run, so texts from earlier runs cannot satisfy this
                    // one.
                    String secret = UUID.randomUUID().toString();
                    mSecret = secret;

                    // Publishing the secret and enabling SmsReceiver together under the shared
                    // lock means the receiver never sees a half-set state.
                    synchronized (SmsReceiver.class) {
                        SmsReceiver.SECRET = secret;
                        SmsReceiver.setEnabled(mContext, true);
                    }

                    Intent sentIntent = new Intent(ACTION_SMS_SENT);
                    sentIntent.putExtra(KEY_SECRET, secret);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            mContext, 0, sentIntent, 0);

                    // The number is stored without '+', so "+" is added back; the SMS goes to the
                    // device's own claimed number and carries the secret as its body.
                    smsMgr.sendTextMessage("+" + mVerifyingPhoneNum, null,
                            secret, pendingIntent, null);

                    int i = 0;
                    // Each pass waits one second and adds 1000 to i, giving at most 300 passes
                    // (300000 / 1000) before timing out, whether the wait ended early or not.
                    while (i < WAIT_SMS_TIMEOUT) {
                        wait(1000);

                        synchronized (SmsReceiver.class) {
                            if (mVerified == null) {
                                if (SmsReceiver.SECRET != null) {
                                    // The inbox is scanned only while SmsReceiver still holds the
                                    // secret. Once it has consumed the SMS, it has cleared SECRET,
                                    // and the loop waits for its broadcast instead.
                                    mVerified = checkSmsInbox(SmsReceiver.SECRET);
                                }
                                if (mVerified == null) {
                                    i += 1000;
                                    continue;
                                } else {
                                    SmsReceiver.SECRET = null;
                                    SmsReceiver.setEnabled(mContext, false);
                                }
                            }
                        }

                        break;
                    }

                    // After the timeout, an undecided result becomes FALSE and SmsReceiver is
                    // cleared and disabled.
                    synchronized (SmsReceiver.class) {
                        if (mVerified == null) {
                            mVerified = Boolean.FALSE;

                            SmsReceiver.SECRET = null;
                            SmsReceiver.setEnabled(mContext, false);
                        }
                    }

                    if (Log.DEBUG) {
                        Log.d(TAG, "doInBackground: phone num verification result="
                                + mVerified);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

                return mVerified;
            }
        }

        @Override
        protected void onPostExecute(Boolean verified) {
            // A match unregisters mSmsReceiver itself; after a timeout or an inbox find it is
            // still registered.
            try {
                mContext.unregisterReceiver(mSmsReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            // The state becomes FINISHED before the callback, so a callback can already call
            // isVerified.
            mState = STATE_FINISHED;
            if (mCallback != null) {
                mCallback.onDone(verified);
            }
        }

        public int getState() {
            return mState;
        }

        public interface Callback {

            void onDone(Boolean verified);
        }

        /**
         * Throws IllegalStateException until onPostExecute has set STATE_FINISHED, then reports
         * whether mVerified is TRUE.
         */
        public boolean isVerified() {
            if (mState == STATE_FINISHED) {
                synchronized (this) {
                    return mVerified != null && mVerified.booleanValue();
                }
            } else {
                throw new IllegalStateException("Verification not finished");
            }
        }
    }

    /**
     * setEnabled enables or disables this receiver along with the profile. When it does receive a
     * broadcast, it only logs the action.
     */
    public static final class StartupLauncher extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log.DEBUG) {
                Log.d(TAG, String.format(
                        "StartupLauncher: Intercepted %s action.",
                        intent.getAction()));
            }
        }
    }

    /**
     * Passed to ApplyAccountInfoChangesListener by uploadProfile when isNetworkAvailable is false.
     */
    public final static class NoNetworkException extends RuntimeException {

        private static final long serialVersionUID = 1L;

    }

    /**
     * Replaces any earlier verifier reference without stopping it; the earlier task keeps running
     * on its own.
     */
    public PhoneNumVerifier createPhoneNumVerifier(String verifyingPhoneNum) {
        mPhoneNumVerifier = new PhoneNumVerifier(this, verifyingPhoneNum);
        return mPhoneNumVerifier;
    }

    public boolean isPhoneNumVerifierCreated() {
        return mPhoneNumVerifier != null;
    }

    public PhoneNumVerifier getPhoneNumVerifier() {
        return mPhoneNumVerifier;
    }

    /**
     * Only forgets the reference; a verification still running continues and still calls its
     * callback.
     */
    public void releasePhoneNumVerifier() {
        mPhoneNumVerifier = null;
    }

    /**
     * Passed to ApplyAccountInfoChangesListener by uploadProfile when no bound, logged-in client
     * exists.
     */
    public final static class SayWhatIsOffException extends RuntimeException {

        private static final long serialVersionUID = 1L;

    }
}
