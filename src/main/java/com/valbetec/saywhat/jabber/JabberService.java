/*
 * An Android service that hands every bound caller one binder, which drives a single Jabber
 * connection through registration, login, online and offline to a final disconnect. State is one
 * int of bit flags, and checkState tests flags, so a composite state such as ONLINE also reads as
 * LOGGED_IN and REGISTERED. Registration and login go through asynchronous JabberClient calls.
 * Their callbacks set the state, keep the client, watch its connectivity and fan the result out to
 * the listener lists. A failed login retries after a delay or when the network returns. After
 * disconnect, adders throw, late results are dropped or closed, and the service stops itself.
 */
package com.valbetec.saywhat.jabber;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.NetworkConnectivityListener;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.PhoneNum;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.util.DebugUtils;
import com.valbetec.saywhat.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class JabberService extends Service {

    private static final String TAG_SAYWHAT_SERVICE = "SAYWHAT_SERVICE";

    private Handler mHandler;
    private JabberClientBinder mJabberClientBinder;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.DEBUG) {
            Log.d(TAG_SAYWHAT_SERVICE, "Invoked SayWhatService.onCreate callback.");
        }

        // A no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread for a service, so the delayed relogin runs there.
        mHandler = new Handler();

        Profile profile = SayWhatApp.getInstance().getProfile();

        // Without a saved profile the binder starts in STATE_NOT_REGISTERED; otherwise it starts
        // in STATE_LOGGED_OUT with the profile's phone number.
        mJabberClientBinder = new JabberClientBinder(profile == null ? null : profile.getPhoneNum());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Log.DEBUG) {
            Log.d(TAG_SAYWHAT_SERVICE, "Invoked SayWhatService.onStartCommand callback.");
        }

        // START_STICKY asks the system to recreate the service if it is killed; nothing connects
        // here, so callers must bind and call login or registerNewAccount.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        if (Log.DEBUG) {
            Log.d(TAG_SAYWHAT_SERVICE, "Invoked SayWhatService.onDestroy callback.");
        }

        // Disconnect from the server.
        mJabberClientBinder.disconnect();

        // The binder's disconnect above does nothing if it already ran; otherwise it closes the
        // client and also calls stopSelf.
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (Log.DEBUG) {
            Log.d(TAG_SAYWHAT_SERVICE, "Invoked SayWhatService.onBind callback.");
        }

        // Every bind returns the same binder instance, so all callers share one state and one set
        // of listener lists.
        return mJabberClientBinder;
    }

    public final class JabberClientBinder extends Binder {

        /**
         * Posted after a failed login while the network is up; disconnect does not remove it from
         * mHandler, so it checks for STATE_DISCONNECTED before calling login.
         */
        private final Runnable RELOGIN_RUNNER = new Runnable() {
            @Override
            public void run() {
                if (!checkState(STATE_DISCONNECTED)) {
                    login();
                }
            }
        };

        /**
         * Milliseconds, as postDelayed takes them: 15 seconds between a failed login and the
         * retry.
         */
        public static final int RELOGIN_DELAY = 15000;

        /**
         * Composite states include their parent bits: ONLINE is 64|32|4 = 100 and OFFLINE is
         * 128|32|4 = 164, so both pass checkState(STATE_LOGGED_IN), and REGISTRATION_ERROR is
         * 512|1 = 513, so it still passes checkState(STATE_NOT_REGISTERED).
         */
        public static final int STATE_NOT_REGISTERED = 1;
        public static final int STATE_REGISTERING = 1 << 1;  //2
        public static final int STATE_REGISTERED = 1 << 2; //4
        public static final int STATE_LOGGED_OUT = STATE_REGISTERED | (1 << 3); //12
        public static final int STATE_LOGGING_IN = STATE_REGISTERED | (1 << 4); //20
        public static final int STATE_LOGGED_IN = STATE_REGISTERED | (1 << 5); //36
        public static final int STATE_ONLINE = STATE_LOGGED_IN | (1 << 6); //100
        public static final int STATE_OFFLINE = STATE_LOGGED_IN | (1 << 7); //164
        /**
         * Shares no bit with any other state; the registration, login and retry paths check for it
         * before changing state.
         */
        public static final int STATE_DISCONNECTED = 1 << 8; //256
        public static final int STATE_REGISTRATION_ERROR = STATE_NOT_REGISTERED | (1 << 9); //513

        private final PhoneNum mPhoneNum;
        /**
         * The registration and login lists are copy-on-write, so their notify loops iterate a
         * snapshot and listeners may remove themselves inside a callback.
         */
        private final List<RegistrationListener> mRegistrationListeners = new CopyOnWriteArrayList<>();
        private final List<LoginListener> mLoginListeners = new CopyOnWriteArrayList<>();
        private final List<JabberConnectivityListener> mConnectivityListeners = new ArrayList<>();
        private final List<JabberDisconnectListener> mDisconnectListeners = new ArrayList<>();

        /**
         * Set only by a successful registration or login callback, and set back to null by
         * disconnect.
         */
        private JabberClient mJabberClient;
        private int mState;
        /**
         * Set on each failed registration for callers to read after STATE_REGISTRATION_ERROR;
         * nothing here clears it.
         */
        private Exception mLastRegistrationError;
        /**
         * Held while a retry waits for the network, so disconnect can unregister it.
         */
        private NetworkConnectivityListener mReloginOnNetwork;

        JabberClientBinder(PhoneNum phoneNum) {
            mPhoneNum = phoneNum;
            // A non-null number means the account already exists, so the binder can go straight to
            // login.
            mState = phoneNum == null ? STATE_NOT_REGISTERED : STATE_LOGGED_OUT;
        }

        // True when all bits of the given state are set in the current state.
        public boolean checkState(int state) {
            // Example: with mState = 100, checkState(36) gives 100 & 36 = 36, which is true, while
            // checkState(164) gives 100 & 164 = 36, which is false.
            return (mState & state) == state;
        }

        public Exception getLastRegistrationError() {
            return mLastRegistrationError;
        }

        public void registerNewAccount(final PhoneNum registeringPhoneNum, final String regionCode) {
            // Passes for NOT_REGISTERED (1) and REGISTRATION_ERROR (513), so registration can be
            // retried after an error.
            if (!checkState(STATE_NOT_REGISTERED)) {
                throw new IllegalStateException("state=" + mState);
            }
            if (checkState(STATE_DISCONNECTED)) {
                throw new IllegalStateException("STATE_DISCONNECTED");
            }
            // Set before the asynchronous call; REGISTERING (2) lacks bit 1, so a second call
            // throws until a result arrives.
            mState = STATE_REGISTERING;

            Properties config = SayWhatApp.getInstance().getConfig();
            // Integer.parseInt throws NumberFormatException if the port property is missing or not
            // a number; an empty map is passed as the extra argument.
            JabberClient.createNewAccount(
                DebugUtils.getJabberHost(getApplicationContext(), config),
                Integer.parseInt(config.getProperty(Consts.CONFIG_JABBER_PORT)),
                config.getProperty(Consts.CONFIG_JABBER_SERVICE),
                registeringPhoneNum,
                new HashMap<String, String>(0),
                new RegistrationListener() {
                    @Override
                    public void onRegistered(JabberClient jabberClient, AccountInfo accountInfo) {
                        // A late success after disconnect keeps STATE_DISCONNECTED final and closes
                        // the new connection, as a late login does.
                        if (checkState(STATE_DISCONNECTED)) {
                            jabberClient.disconnect();
                            return;
                        }
                        // A new account comes back already online, so the binder skips LOGGED_OUT
                        // and LOGGING_IN.
                        mState = STATE_ONLINE;
                        mJabberClient = jabberClient;
                        // This must follow the assignment above, because listenToConnection reads
                        // mJabberClient.
                        listenToConnection();

                        // The profile is built and saved before listeners are told of success, so
                        // they can read it through SayWhatApp.
                        Profile profile = SayWhatApp.getInstance()
                            .createProfile(registeringPhoneNum,
                                accountInfo.getFirstName(),
                                accountInfo.getLastName(),
                                true, false, null,
                                regionCode,
                                accountInfo.getAvatar());

                        SayWhatApp.getInstance().saveProfile(profile);

                        notifySuccessRegistration(jabberClient, accountInfo);
                    }

                    @Override
                    public void onRegistrationError(Exception ex) {
                        // After disconnect the error is dropped and the state stays
                        // STATE_DISCONNECTED.
                        if (!checkState(STATE_DISCONNECTED)) {
                            mLastRegistrationError = ex;
                            mState = STATE_REGISTRATION_ERROR;
                            notifyFailRegistration(ex);
                        }
                    }
                });
        }

        public void login() {
            // Passes only when bits 8 and 4 are both set, which means LOGGED_OUT (12); LOGGING_IN
            // (20) and ONLINE (100) lack bit 8, so repeat logins throw.
            if (!checkState(STATE_LOGGED_OUT) || checkState(STATE_DISCONNECTED)) {
                throw new IllegalStateException();
            }
            // Set before the asynchronous call so that a second login throws while this one is
            // pending.
            mState = STATE_LOGGING_IN;

            Properties config = SayWhatApp.getInstance().getConfig();
            JabberClient.login(
                DebugUtils.getJabberHost(getApplicationContext(), config),
                Integer.parseInt(config.getProperty(Consts.CONFIG_JABBER_PORT)),
                config.getProperty(Consts.CONFIG_JABBER_SERVICE),
                mPhoneNum,
                new LoginListener() {
                    @Override
                    public void onLoggedIn(JabberClient jabberClient) {
                        // The result can arrive after disconnect. Ignoring it keeps
                        // STATE_DISCONNECTED final, and its connection is closed.
                        if (!checkState(STATE_DISCONNECTED)) {
                            mState = STATE_ONLINE;
                            mJabberClient = jabberClient;
                            listenToConnection();

                            notifySuccessLogin(jabberClient);
                        } else {
                            // The late client has no owner once the binder is disconnected, so its
                            // connection is closed here.
                            jabberClient.disconnect();
                        }
                    }

                    @Override
                    public void onLoginError(Exception ex) {
                        if (!checkState(STATE_DISCONNECTED)) {
                            // Going back to LOGGED_OUT lets the retry's login() pass its state
                            // check.
                            mState = STATE_LOGGED_OUT;
                            notifyFailLogin(ex);

                            // With a network, the retry runs after RELOGIN_DELAY on mHandler;
                            // without one, it waits for the next connected event.
                            if (SayWhatApp.getInstance().isNetworkAvailable()) {
                                mHandler.postDelayed(RELOGIN_RUNNER, RELOGIN_DELAY);
                            } else {
                                // Retry once the network comes back, unless disconnect removes
                                // the listener first.
                                SayWhatApp.getInstance()
                                    .addNetworkConnectivityListener(
                                        mReloginOnNetwork = new NetworkConnectivityListener() {
                                            @Override
                                            public void onNetworkConnectivityChanged(boolean connected) {
                                                // Events reporting a lost connection are ignored,
                                                // and the listener stays registered for the next
                                                // one.
                                                if (connected) {
                                                    // Unregistering first means one reconnect triggers
                                                    // only one login; clearing the field stops
                                                    // disconnect from removing the listener again.
                                                    SayWhatApp.getInstance().removeNetworkConnectivityListener(this);
                                                    mReloginOnNetwork = null;

                                                    if (!checkState(STATE_DISCONNECTED)) {
                                                        login();
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });
        }

        public JabberClient getJabberClient() {
            return mJabberClient;
        }

        /**
         * Attached once per successful registration or login; maps the client's online and offline
         * events to ONLINE (100) or OFFLINE (164) and relays them to mConnectivityListeners.
         */
        private void listenToConnection() {
            mJabberClient.addConnectivityListener(
                new JabberConnectivityListener() {
                    @Override
                    public void onBecameOnline(JabberClient jabberClient) {
                        mState = STATE_ONLINE;
                        notifyJabberBecameOnline(jabberClient);
                    }

                    @Override
                    public void onBecameOffline(JabberClient jabberClient) {
                        mState = STATE_OFFLINE;
                        notifyJabberBecameOffline(jabberClient);
                    }
                }
            );
        }

        public void addRegistrationListener(RegistrationListener listener) {
            // Every adder throws after disconnect, while the removers below work in any state.
            if (checkState(STATE_DISCONNECTED)) {
                throw new IllegalStateException();
            }
            mRegistrationListeners.add(listener);
        }

        public void addLoginListener(LoginListener listener) {
            if (checkState(STATE_DISCONNECTED)) {
                throw new IllegalStateException();
            }
            mLoginListeners.add(listener);
        }

        public void addConnectionListener(JabberConnectivityListener listener) {
            if (checkState(STATE_DISCONNECTED)) {
                throw new IllegalStateException();
            }
            mConnectivityListeners.add(listener);
        }

        public void addDisconnectListener(JabberDisconnectListener listener) {
            if (checkState(STATE_DISCONNECTED)) {
                throw new IllegalStateException();
            }
            mDisconnectListeners.add(listener);
        }

        public void removeRegistrationListener(RegistrationListener listener) {
            mRegistrationListeners.remove(listener);
        }

        public void removeLoginListener(LoginListener listener) {
            mLoginListeners.remove(listener);
        }

        public void removeConnectionListener(JabberConnectivityListener listener) {
            mConnectivityListeners.remove(listener);
        }

        public void removeDisconnectListener(JabberDisconnectListener listener) {
            mDisconnectListeners.remove(listener);
        }

        public boolean isConnected() {
            // A null client, before any login or after disconnect, counts as not connected.
            return mJabberClient != null && mJabberClient.isConnected();
        }

        public void disconnect() {
            // Repeat calls do nothing, so onDestroy after an explicit disconnect does not notify
            // or stop the service twice.
            if (!checkState(STATE_DISCONNECTED)) {
                if (mJabberClient != null) {
                    mJabberClient.disconnect();
                    mJabberClient = null;
                }
                // Registration, login and connectivity listeners are dropped before the state
                // changes; disconnect listeners are kept until they have been notified.
                mRegistrationListeners.clear();
                mLoginListeners.clear();
                mConnectivityListeners.clear();
                if (mReloginOnNetwork != null) {
                    SayWhatApp.getInstance().removeNetworkConnectivityListener(mReloginOnNetwork);
                    mReloginOnNetwork = null;
                }

                // Set before notifying, so disconnect listeners see checkState(STATE_DISCONNECTED)
                // as true and any add call they make throws.
                mState = STATE_DISCONNECTED;

                notifyJabberDisconnected();

                mDisconnectListeners.clear();

                // This ends the started service; the system destroys it once no caller is still
                // bound.
                JabberService.this.stopSelf();
            }
        }

        /**
         * Registration and login listeners may remove themselves from inside the callback; those
         * loops run over a snapshot of their copy-on-write lists.
         */
        private void notifySuccessRegistration(JabberClient jabberClient, AccountInfo accountInfo) {
            // Listeners are called in the order they were added.
            for (RegistrationListener listener : mRegistrationListeners) {
                listener.onRegistered(jabberClient, accountInfo);
            }
        }

        private void notifyFailRegistration(Exception ex) {
            for (RegistrationListener listener : mRegistrationListeners) {
                listener.onRegistrationError(ex);
            }
        }

        private void notifySuccessLogin(JabberClient jabberClient) {
            for (LoginListener listener : mLoginListeners) {
                listener.onLoggedIn(jabberClient);
            }
        }

        private void notifyFailLogin(Exception ex) {
            for (LoginListener listener : mLoginListeners) {
                listener.onLoginError(ex);
            }
        }

        private void notifyJabberBecameOnline(JabberClient jabberClient) {
            for (JabberConnectivityListener listener : mConnectivityListeners) {
                listener.onBecameOnline(jabberClient);
            }
        }

        private void notifyJabberBecameOffline(JabberClient jabberClient) {
            for (JabberConnectivityListener listener : mConnectivityListeners) {
                listener.onBecameOffline(jabberClient);
            }
        }

        private void notifyJabberDisconnected() {
            for (JabberDisconnectListener listener : mDisconnectListeners) {
                listener.onDisconnected();
            }
        }
    }
}
