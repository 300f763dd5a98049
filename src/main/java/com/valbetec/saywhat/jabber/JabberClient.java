/*
 * Wraps one Smack XMPP connection tied to a phone number. The static createNewAccount and login
 * methods connect on an AsyncTask, use the phone number's string form as both username and
 * password, and hand a new JabberClient to the caller's listener. Instance methods send chat,
 * command and presence packets and read or write the user's vCard, each on its own AsyncTask; they
 * share the connection under mLockObject and call reconnect when the link is down. Incoming chat
 * packets are split by the "MSG: " and "CMD: " body prefixes, and text messages are acknowledged,
 * de-duplicated for five minutes and passed to registered listeners.
 */
package com.valbetec.saywhat.jabber;

import static com.valbetec.saywhat.util.Log.DEBUG;
import static com.valbetec.saywhat.util.Log.d;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.PhoneNum;
import com.valbetec.saywhat.phone.ChatMessage;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.ValueHolder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster.SubscriptionMode;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

public final class JabberClient {
    /**
     * Values passed to UserAvailabilityListener by checkUserAvailability: an available presence
     * maps to PRESENCE_ONLINE, any other to PRESENCE_OFFLINE.
     */
    public static final int PRESENCE_ONLINE = 0;
    public static final int PRESENCE_OFFLINE = 1;

    private static final String TAG = "JabberClient";
    /**
     * vCard home-phone type under which the account's number is stored as "<countryCode>
     * <localPhoneNum>"; createAccountInfo splits it on the space and getAccountInfo treats its
     * absence as AccountInfoNotFound.
     */
    private static final String TYPE_PN = "PN";
    /**
     * Body prefixes that route a chat packet to mMessageListener or mCommandtListener; both are
     * stripped before the text reaches listeners or ChatMessage.parse.
     */
    private static final String TYPE_MESSAGE = "MSG: ";
    private static final String TYPE_COMMAND = "CMD: ";

    protected static final String PROPERTY_COUNTRY_CODE = "COUNTRY_CODE";
    protected static final String PROPERTY_LOCAL_PHONE_NUM = "LOCAL_PHONE_NUM";

    /**
     * One connection for the client's whole life; reconnect disconnects and reconnects this same
     * object rather than replacing it, so listeners registered here stay valid.
     */
    private final Connection mConnection;
    private final PhoneNum mPhoneNum;

    /**
     * Pending profile edits. The setters create it lazily, applyAccountInfoChanges saves and
     * clears it, and discardAccountInfoChanges just clears it.
     */
    private VCard mVCard;

    /**
     * Copy-on-write lists let Smack's delivery thread iterate while other threads add or remove
     * subscribers, as sendTextMessage's ack listener does when it removes itself during delivery.
     */
    private final List<JabberConnectivityListener> mJabberConnectivityListeners = new CopyOnWriteArrayList<JabberConnectivityListener>();
    private final List<IncomingMessageListener> mIncomingMessageListeners = new CopyOnWriteArrayList<IncomingMessageListener>();
    private final List<IncomingCommandListener> mIncomingCommandListeners = new CopyOnWriteArrayList<IncomingCommandListener>();

    /**
     * Only builds the connection, with the system default proxy; callers must call connect before
     * login or any packet traffic.
     */
    static final Connection createConnection(String host, int port, String service) {
        final ConnectionConfiguration config = new ConnectionConfiguration(host, port, service,
                ProxyInfo.forDefaultProxy());
        return new XMPPConnection(config);
    }

    /**
     * Connects, registers the account and logs in on a background thread, then stores the country
     * code and local number in the account's vCard. The listener gets either a ready JabberClient
     * with the AccountInfo built from that vCard, or the exception that stopped the process.
     */
    public static void createNewAccount(String host, int port, String service, PhoneNum phoneNum,
            Map<String, String> attributes, RegistrationListener listener) {
        if (DEBUG)
            d(TAG, "createNewAccount: %s, %s, %s, %s", host, String.valueOf(port), service, phoneNum.toString());

        new AsyncTask<Void, Void, Connection>() {
            private Exception mException;
            private AccountInfo mAccountInfo;

            @Override
            protected Connection doInBackground(Void... params) {
                try {
                    if (DEBUG)
                        d(TAG, "doInBackground");

                    final Connection connection = createConnection(host, port, service);
                    connection.connect();

                    if (DEBUG)
                        d(TAG, "doInBackground: connected");

                    try {
                        final String username = phoneNum.toString();
                        final String pass = phoneNum.toString();

                        try {
                            connection.getAccountManager().createAccount(username, pass, attributes);

                        } catch (XMPPException e) {
                            // Error code 409 means the account already exists, so registering the
                            // same number twice falls through to login. Any other error, or an
                            // exception with no XMPP error at all, is rethrown.
                            if (e.getXMPPError() == null || e.getXMPPError().getCode() != 409) // Not "account already exists"
                                throw e;
                        }

                        connection.login(username, pass);
                        // With accept_all, Smack approves incoming presence subscription requests
                        // automatically, so contacts can see this user's presence without a
                        // prompt.
                        connection.getRoster().setSubscriptionMode(SubscriptionMode.accept_all);

                        if (DEBUG)
                            d(TAG, "doInBackground: logged in");

                        final VCard vCard = new VCard();

                        // The vCard is loaded first so the save keeps any fields already on the
                        // server and only the PN phone entry changes. Failures are wrapped in a
                        // RuntimeException because run cannot throw XMPPException.
                        Helper.execute(new Runnable() {
                            public void run() {
                                try {
                                    vCard.load(connection);
                                    vCard.setPhoneHome(TYPE_PN, new StringBuilder()
                                            .append(phoneNum.getCountryCode()).append(" ")
                                            .append(phoneNum.getLocalPhoneNum()).toString());
                                    vCard.save(connection);
                                    if (DEBUG)
                                        d(TAG, "doInBackground: vCard saved");

                                } catch (XMPPException e) {
                                    e.printStackTrace();
                                    throw new RuntimeException(e);
                                }
                            }
                        }, 10, 1000);

                        // Built from whatever the local vCard object holds at this point; if it
                        // has no PN entry, the PhoneNum gets null country code and local number.
                        mAccountInfo = createAccountInfo(username, vCard);

                        return connection;

                    } catch (Exception e) {
                        // Closes the already opened socket before rethrowing, so a failed
                        // registration or login leaves no live connection; the outer catch then
                        // turns the exception into the null result.
                        e.printStackTrace();
                        connection.disconnect();
                        throw e;
                    }

                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            // Runs on the UI thread. A null connection is the only failure signal, and mException
            // then holds its cause.
            @Override
            protected void onPostExecute(Connection result) {
                if (DEBUG)
                    d(TAG, "onPostExecute: result=" + (result == null ? "null" : "[Connection]"));

                if (result == null)
                    listener.onRegistrationError(mException);

                else
                    listener.onRegistered(new JabberClient(phoneNum, result), mAccountInfo);
            }

        }.execute();
    }

    /**
     * Same connect-then-login sequence as createNewAccount, without registering or touching the
     * vCard. The listener gets a new JabberClient or the failure.
     */
    public static void login(String host, int port, String service, PhoneNum phoneNum, LoginListener listener) {
        new AsyncTask<Void, Void, Connection>() {
            private Exception mException;

            @Override
            protected Connection doInBackground(Void... params) {
                try {
                    final Connection connection = createConnection(host, port, service);
                    connection.connect();

                    try {
                        final String username = phoneNum.toString();
                        final String pass = phoneNum.toString();

                        connection.login(username, pass);

                        // The roster's subscription mode is only written when it differs from
                        // accept_all.
                        if (!SubscriptionMode.accept_all.equals(connection.getRoster().getSubscriptionMode()))
                            connection.getRoster().setSubscriptionMode(SubscriptionMode.accept_all);

                        return connection;

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Disconnects after a failed login so the socket opened above is not left
                        // open.
                        connection.disconnect();
                        throw e;
                    }

                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Connection result) {
                if (result == null)
                    listener.onLoginError(mException);

                else
                    listener.onLoggedIn(new JabberClient(phoneNum, result));
            }
        }.execute();
    }

    /**
     * Serialises every use of mConnection that sends or loads data, and the whole reconnect loop.
     * Callers take it before calling reconnect, and since Java locks are reentrant, reconnect's
     * own synchronized block does not deadlock.
     */
    private final Object mLockObject = new Object();
    /**
     * Set while a reconnect is running; a second caller that finds it set returns at once instead
     * of starting another disconnect/connect cycle.
     */
    private AtomicBoolean mReconnecting = new AtomicBoolean();
    /**
     * Turns Smack's connection events into the client's online and offline callbacks. Both kinds
     * of close report offline, a successful automatic reconnection reports online, and the other
     * two events are only logged.
     */
    private final ConnectionListener mConnectionListener = new ConnectionListener() {
        public void connectionClosed() {
            if (DEBUG)
                d(TAG, "connectionClosed");

            for (JabberConnectivityListener listener : mJabberConnectivityListeners)
                listener.onBecameOffline(JabberClient.this);
        }

        public void connectionClosedOnError(final Exception e) {
            if (DEBUG)
                d(TAG, "connectionClosedOnError: " + e.toString());

            for (JabberConnectivityListener listener : mJabberConnectivityListeners)
                listener.onBecameOffline(JabberClient.this);
        }

        public void reconnectingIn(int arg0) {
            if (DEBUG)
                d(TAG, "reconnectingIn. attempt: " + Integer.toString(arg0));
        }

        public void reconnectionFailed(Exception e) {
            if (DEBUG)
                d(TAG, "reconnectionFailed: " + e.toString());
        }

        public void reconnectionSuccessful() {
            if (DEBUG)
                d(TAG, "reconnectionSuccessful");

            for (JabberConnectivityListener listener : mJabberConnectivityListeners)
                listener.onBecameOnline(JabberClient.this);
        }
    };

    /**
     * Handles "MSG: " chat bodies. mMsgCache maps the bare sender plus the message text to the
     * last time that exact pair arrived, so a message resent by a sender whose ack was lost is
     * acknowledged again but delivered only once.
     */
    private final PacketListener mMessageListener = new PacketListener() {

        // REQ. KEY TO TIME
        private Map<String, Date> mMsgCache = new HashMap<String, Date>();

        @Override
        public void processPacket(Packet packet) {
            // The cast holds because this listener is only registered with a MessageTypeFilter for
            // chat messages.
            final Message msg = (Message) packet;

            if (msg.getBody() == null)
                return;

            else if (msg.getBody().startsWith(TYPE_MESSAGE)) {
                // parseBareAddress drops the resource, so "user@host/phone" becomes "user@host";
                // listeners and the de-duplication key therefore ignore which device sent the
                // message.
                final String from = StringUtils.parseBareAddress(msg.getFrom());
                final String txtMsg = msg.getBody().substring(TYPE_MESSAGE.length());
                final ChatMessage chatMsg = ChatMessage.parse(from, txtMsg);

                // Bodies that ChatMessage.parse rejects are dropped without an ack. Accepted ones
                // are delivered over a copy of the subscriber list, and each subscriber is checked
                // again before the call, so one removed by an earlier subscriber in the same pass
                // is skipped.
                if (chatMsg != null) {
                    final String reqKey = new StringBuilder().append(from).append(txtMsg).toString();
                    final Date curDate = new Date();

                    // Acks are neither acknowledged back nor de-duplicated; each one is delivered,
                    // which is how sendTextMessage's waiting listener sees it.
                    if (!ChatMessage.TYPE_CHAT_ACK.equals(chatMsg.getMsgType())) {
                        final ChatMessage ackMsg = ChatMessage.createAckMessage(chatMsg);

                        final Message message = new Message(from, Message.Type.chat);
                        message.setBody(TYPE_MESSAGE + ackMsg.formatMsg());

                        // SEND ACK MSG
                        synchronized (mLockObject) {
                            // The ack is sent before the duplicate check, so every copy of a
                            // resent message is acknowledged and the sender can stop retrying.
                            if (!mConnection.isConnected() || !mConnection.isAuthenticated())
                                reconnect();

                            mConnection.sendPacket(message);
                        }

                        // IF REPEATED MSG, DON'T DELIVER
                        if (mMsgCache.containsKey(reqKey)) {
                            // Refreshing the stored time stretches the window: a message repeated
                            // every two minutes stays suppressed for as long as the repeats
                            // continue.
                            mMsgCache.get(reqKey).setTime(curDate.getTime());
                            return;
                        }
                    }

                    // DELETE OLD ONES
                    Iterator<Entry<String, Date>> it = mMsgCache.entrySet().iterator();
                    // Entries older than 300000 ms are dropped; an entry stored at t=0 is still
                    // present at t=299000 and is removed at t=301000. Pruning only runs when a
                    // message gets past the duplicate check.
                    while (it.hasNext()) {
                        final Map.Entry<String, Date> entry = it.next();
                        // 5 minutes
                        if (curDate.getTime() - entry.getValue().getTime() > 5 * 60 * 1000)
                            it.remove();
                    }

                    // ADD MSG TO CACHE FOR THE NEXT RECEIVINGS
                    mMsgCache.put(reqKey, curDate);

                    // DELIVER MESSAGE
                    for (IncomingMessageListener listener : new ArrayList<IncomingMessageListener>(
                            mIncomingMessageListeners))
                        if (mIncomingMessageListeners.contains(listener))
                            listener.onIncomingMessageReceive(JabberClient.this, from, chatMsg);

                }
            }
        }
    };

    /**
     * Handles "CMD: " chat bodies: the text after the prefix goes to each command listener with
     * the bare sender address, without ack or de-duplication.
     */
    private final PacketListener mCommandtListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            final Message msg = (Message) packet;

            if (msg.getBody() == null)
                return;

            else if (msg.getBody().startsWith(TYPE_COMMAND)) {
                final String from = StringUtils.parseBareAddress(msg.getFrom());

                for (IncomingCommandListener listener : mIncomingCommandListeners)
                    listener.onIncomingCommandReceive(from, msg.getBody().substring(TYPE_COMMAND.length()));
            }
            
        }
    };

    /**
     * Attaches only the connection listener. The message and command packet listeners are added
     * when their first subscriber registers, or by reconnect.
     */
    JabberClient(PhoneNum phoneNum, Connection connection) {
        this.mPhoneNum = phoneNum;
        this.mConnection = connection;
        this.mConnection.addConnectionListener(mConnectionListener);
    }

    /**
     * Loads a vCard, the user's own when username is null, trying up to five times in a row with
     * no pause and reconnecting first whenever the connection is down or not authenticated. The
     * listener learns of failure through mException, not through a null result.
     */
    public void getAccountInfo(final String username, final AccountInfoListener listener) {
        new AsyncTask<Void, Void, AccountInfo>() {
            private Exception mException;

            @Override
            protected AccountInfo doInBackground(Void... params) {
                int count = 0;
                final VCard vCard = new VCard();

                while (true) {
                    try {
                        synchronized (mLockObject) {
                            if (!mConnection.isConnected() || !mConnection.isAuthenticated())
                                reconnect();

                            if (username == null)
                                vCard.load(mConnection);

                            else
                                vCard.load(mConnection, username);
                        }
                        break;

                    } catch (Exception e) {
                        if (++count >= 5) {
                            e.printStackTrace();
                            mException = e;
                            return null;
                        }
                    }
                }

                // A vCard without the PN phone entry counts as an account this app never set up,
                // reported as AccountInfoNotFound.
                if (vCard.getPhoneHome(TYPE_PN) == null) {
                    mException = new AccountInfoNotFound();
                    return null;

                } else
                    return createAccountInfo(username == null ? mPhoneNum.toString() : username, vCard);
            }

            @Override
            protected void onPostExecute(AccountInfo result) {
                if (mException == null)
                    listener.onAccountInfoRetrieved(result);

                else
                    listener.onAccountInfoRetrieveError(mException);
            }
        }.execute();
    }

    /**
     * Splits the PN entry on its space, so "34 600111222" gives country code "34" and local number
     * "600111222". Without that entry both parts stay null. Missing first or last names become
     * empty strings, and an avatar is decoded only when the vCard holds image bytes.
     */
    static AccountInfo createAccountInfo(final String username, final VCard vCard) {
        String countryCode = null;
        String localPhoneNum = null;

        final String phoneNum = vCard.getPhoneHome(TYPE_PN);
        if (phoneNum != null) {
            final String[] tokens = phoneNum.split(" ");
            countryCode = tokens[0];
            localPhoneNum = tokens[1];
        }

        String firstName = vCard.getFirstName();
        if (firstName == null)
            firstName = "";

        String lastName = vCard.getLastName();
        if (lastName == null)
            lastName = "";

        Bitmap avatar = null;
        final byte[] data = vCard.getAvatar();
        if (data != null)
            avatar = BitmapFactory.decodeByteArray(data, 0, data.length);

        return new AccountInfo(username, new PhoneNum(countryCode, localPhoneNum), firstName, lastName, avatar);
    }

    /**
     * Loads the logged-in user's own account info; the result is keyed by mPhoneNum's string form.
     */
    public void getAccountInfo(AccountInfoListener listener) {
        getAccountInfo(null, listener);
    }

    /**
     * Stores the bitmap as PNG bytes in the pending vCard; the quality of 100 has no effect on
     * lossless PNG. A null bitmap passes null avatar data.
     */
    public void setAvatar(Bitmap bitmap) {
        if (mVCard == null)
            mVCard = new VCard();

        byte[] data = null;
        if (bitmap != null) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            bitmap.compress(CompressFormat.PNG, 100, buffer);
            data = buffer.toByteArray();
        }

        mVCard.setAvatar(data);
    }

    /**
     * Like setLastName and setAvatar, it only changes the pending vCard; nothing reaches the
     * server until applyAccountInfoChanges.
     */
    public void setFirstName(String fName) {
        if (mVCard == null)
            mVCard = new VCard();

        mVCard.setFirstName(fName);
    }

    public void setLastName(String lName) {
        if (mVCard == null)
            mVCard = new VCard();

        mVCard.setLastName(lName);
    }

    /**
     * Saves the pending vCard in the background and clears mVCard straight away. The task keeps
     * its own reference to the old object, so edits made before it finishes start a fresh vCard.
     * Throws IllegalStateException when no setter has run since the last apply or discard.
     */
    public void applyAccountInfoChanges(final ApplyAccountInfoChangesListener listener) {
        if (mVCard == null)
            throw new IllegalStateException();

        // Writes the PN entry again so the saved vCard keeps the account's phone number, which
        // getAccountInfo needs to find the account.
        mVCard.setPhoneHome(TYPE_PN, new StringBuilder().append(mPhoneNum.getCountryCode()).append(" ")
                .append(mPhoneNum.getLocalPhoneNum()).toString());

        new AsyncTask<VCard, Void, Exception>() {

            @Override
            protected Exception doInBackground(VCard... params) {
                // Up to five save attempts with a one-second sleep after each of the first four
                // failures. The fifth failure's exception becomes the result.
                int count = 0;

                while (true) {
                    try {
                        synchronized (mLockObject) {
                            if (!mConnection.isConnected() || !mConnection.isAuthenticated())
                                reconnect();

                            params[0].save(mConnection);
                        }
                        return null;

                    } catch (Exception e) {
                        if (++count < 5)
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException exp) {
                                exp.printStackTrace();
                            }
                        else {
                            e.printStackTrace();
                            return e;
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result == null)
                    listener.onAccountInfoChangesApplied();
                else
                    listener.onApplyAccountInfoChangesError(result);

            }
        }.execute(mVCard);

        mVCard = null;
    }

    public void discardAccountInfoChanges() {
        mVCard = null;
    }

    /**
     * Sends an available presence to one recipient without checking the connection first. The
     * listener, which may be null, is told only about errors.
     */
    public void sendPresenceMessage(final String recipient, final SendMessageListener listener) {
        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    final Presence presence = new Presence(Presence.Type.available);
                    presence.setTo(recipient);
                    synchronized (mLockObject) {
                        mConnection.sendPacket(presence);
                    }
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (listener != null)
                    if (result != null)
                        listener.onError(JabberClient.this, result);
            }
        }.execute();
    }

    /**
     * Sends a "MSG: " body and resends it until an ack whose request matches arrives, for at most
     * 25 rounds. deliveringStatus is shared by the ack listener, the optional timeout runnable and
     * the sending loop. The ack listener and the timeout each set it under its monitor, and only
     * the first to do so acts, so the caller gets at most one timeout error.
     */
    public void sendTextMessage(final Handler handler, final String recipient, final String txtMsg,
            final SendMessageListener listener) {
        final ValueHolder<Boolean> deliveringStatus = new ValueHolder<Boolean>(false);
        // A template ack built from the outgoing text, used only to match incoming acks against
        // this message's request.
        final ChatMessage ack = ChatMessage.createAckMessage(ChatMessage.parse(recipient, txtMsg));

        // WAITING FOR ACK LISTENER. RECIPIENT --> MSG LISTENER
        final IncomingMessageListener inMsgListener = new IncomingMessageListener() {
            public void onIncomingMessageReceive(JabberClient jabberClient, String from, ChatMessage msg) {
                // Only the ack of this message (its session and request id) marks it delivered.
                if (recipient.equals(from) && ack.equelRequest(msg)) {
                    // MARK AS DELIVERED
                    synchronized (deliveringStatus) {
                        deliveringStatus.setValue(true);
                    }

                    // STOP LISTENING FOR MSG
                    removeIncomingMessageListener(this);

                    // STOP ERROR DETECTION (this message's only; the handler may carry others)
                    handler.removeCallbacksAndMessages(this);
                }
            }
        };

        // Listens for the ack whether or not a listener is given; without it the message is
        // resent all 25 times.
        addIncomingMessageListener(inMsgListener);

        if (listener != null) {
            // ERROR DETECTION DUE TO ACK NOT RECEIVED
            handler.postAtTime(new Runnable() {
                public void run() {
                    synchronized (deliveringStatus) {
                        if (deliveringStatus.getValue())
                            return;
                        
                        // Marking the status here also ends the sending loop at its next check, so
                        // a timed-out message stops being resent.
                        deliveringStatus.setValue(true);
                    }
                    
                    removeIncomingMessageListener(inMsgListener);
                    listener.onError(JabberClient.this, new TimeoutException());
                }    
            }, inMsgListener, SystemClock.uptimeMillis() + Consts.XMPP_MSG_DELIVERY_TIMEOUT);
        }
        
        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    final Message msg = new Message(recipient, Message.Type.chat);
                    msg.setBody(TYPE_MESSAGE + txtMsg);
                    
                    // SEND UNTIL THE ACK IS RECEIVED 
                    boolean delivered = false;
                    // Each round sends once and then waits two seconds before checking for the
                    // ack, so 25 unanswered rounds take at least 50 seconds.
                    for (int i = 0; i < 25 && !delivered; i++) {
                        // On the seventh round the connection is rebuilt even if it reports itself
                        // connected, for the case where earlier sends went out on a link that
                        // reports connected but does not deliver.
                        if (i == 6)
                            synchronized (mLockObject) {
                                reconnect();
                            }
                        
                        Helper.execute(new Runnable() {
                            public void run() {
                                synchronized (mLockObject) {
                                    if (!mConnection.isConnected() || !mConnection.isAuthenticated())
                                        reconnect();

                                    mConnection.sendPacket(msg);
                                }
                            }
                        }, 5, 1 * 1000);
                        
                        // An interruption here ends the loop through the catch and is reported as
                        // an error.
                        Thread.sleep(2 * 1000);
                        
                        synchronized (deliveringStatus) {
                            delivered = deliveringStatus.getValue();
                        }
                    }
                    
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            // There is no success callback. Delivery is only visible through the timeout not
            // firing; on an exception the ack wait and the timeout are both cancelled before the
            // error is reported.
            @Override
            protected void onPostExecute(Exception result) {
                if (listener != null)
                    if (result != null) {
                        removeIncomingMessageListener(inMsgListener);
                        handler.removeCallbacksAndMessages(inMsgListener);
                        listener.onError(JabberClient.this, result);
                    }
            }
        }.execute();
    }

    /**
     * Sends one "CMD: " packet with no ack, resend or reconnect. A listener, if given, hears that
     * it was sent or gets the exception.
     */
    public void sendCommand(final String recipient, final String command, final SendCommandListener listener) {
        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    final Message msg = new Message(recipient, Message.Type.chat);
                    msg.setBody(TYPE_COMMAND + command);

                    synchronized (mLockObject) {
                        mConnection.sendPacket(msg);
                    }
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (listener != null)
                    if (result == null)
                        listener.onCommandeSent(JabberClient.this);
                    else
                        listener.onError(JabberClient.this, result);
            }
        }.execute();
    }

    /**
     * Reads the roster's current presence for the user under the lock and maps it to
     * PRESENCE_ONLINE or PRESENCE_OFFLINE. A null result is reported through onError with the
     * stored exception.
     */
    public void checkUserAvailability(final String user, final UserAvailabilityListener listener) {
        new AsyncTask<Void, Void, Presence>() {
            private Exception mException;

            @Override
            protected Presence doInBackground(Void... params) {
                try {
                    synchronized (mLockObject) {
                        return mConnection.getRoster().getPresence(user);
                    }
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Presence result) {
                if (result == null)
                    listener.onError(JabberClient.this, mException);
                else
                    listener.onUserAvailabilityReceived(JabberClient.this,
                            result.isAvailable() ? PRESENCE_ONLINE : PRESENCE_OFFLINE);
            }

        }.execute();
    }

    public String getUserName() {
        // Reads straight from the connection, so the value reflects the current login state.
        return mConnection.getUser();
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    /**
     * Runs reconnect on an AsyncTask because its connect, login and sleeps block.
     */
    public void forceReconnect() {
        if (DEBUG)
            d(TAG, "forceReconnect");
        
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                reconnect();
                return null;
            }
            
        }.execute();
    }
    
    /**
     * Rebuilds the session on the existing connection. Only one thread runs this at a time; others
     * return right away without waiting for it to finish.
     */
    private void reconnect() {
        if (!mReconnecting.compareAndSet(false, true)) {
            if (DEBUG)
                d(TAG, "reconnect(): is already reconnecting. Return");

        } else {
            if (DEBUG)
                d(TAG, "Jabber reconnecting...");

            try {
                boolean reconnected = false;
                synchronized (mLockObject) {
                    final String phoneNum = mPhoneNum.toString();
                    
                    // Up to five attempts, each with a full disconnect, connect and login, and a
                    // one-second sleep after a failure. An interrupted sleep leaves the loop
                    // through the outer catch.
                    for (int i = 0; i < 5; i++) {
                        try {
                            mConnection.disconnect();
                            mConnection.connect();
                            // Each listener is removed before it is added so repeated reconnects
                            // never register it twice. The packet listeners are attached here
                            // whether or not anyone is subscribed.
                            mConnection.removeConnectionListener(mConnectionListener);
                            mConnection.addConnectionListener(mConnectionListener);
                            mConnection.removePacketListener(mMessageListener);
                            mConnection.addPacketListener(mMessageListener, new MessageTypeFilter(Message.Type.chat));
                            mConnection.removePacketListener(mCommandtListener);
                            mConnection.addPacketListener(mCommandtListener, new MessageTypeFilter(Message.Type.chat));
                            mConnection.login(phoneNum, phoneNum);
                            reconnected = true;
                            break;

                        } catch (Exception e) {
                            if (DEBUG)
                                d(TAG, e.toString());

                            Thread.sleep(1000);
                        }
                    }
                }

                if (DEBUG)
                    d(TAG, reconnected ? "Jabber reconnected!" : "Jabber didn't reconnect after 5 attempts!");

            } catch (Exception e) {
                if (DEBUG)
                    d(TAG, e.toString());

            } finally {
                // Cleared in finally so a failed or interrupted reconnect does not block every
                // later one.
                mReconnecting.set(false);
            }
        }
    }

    /**
     * The disconnect waits for mLockObject on a background thread, so it only starts after any
     * in-progress send, vCard operation or reconnect is done.
     */
    public void disconnect() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                synchronized (mLockObject) {
                    mConnection.disconnect();
                }
                return null;
            }

        }.execute();
    }

    public void addConnectivityListener(JabberConnectivityListener l) {
        mJabberConnectivityListeners.add(l);
        // The connection listener goes when the last listener does; the first one brings it back
        // (Smack takes it only while connected; reconnect adds it again).
        if (mJabberConnectivityListeners.size() == 1 && mConnection.isConnected())
            mConnection.addConnectionListener(mConnectionListener);
    }

    public void removeConnectivityListener(JabberConnectivityListener l) {
        // Removing the last subscriber also removes the connection listener, so close and
        // reconnection events stop being forwarded until one subscribes again.
        mJabberConnectivityListeners.remove(l);
        if (mJabberConnectivityListeners.isEmpty())
            mConnection.removeConnectionListener(mConnectionListener);
    }

    /**
     * The first subscriber attaches mMessageListener to the connection; later ones are only added
     * to the list.
     */
    public void addIncomingMessageListener(IncomingMessageListener l) {
        mIncomingMessageListeners.add(l);
        if (mIncomingMessageListeners.size() == 1)
            mConnection.addPacketListener(mMessageListener, new MessageTypeFilter(Message.Type.chat));
    }

    /**
     * When the last subscriber goes, mMessageListener is removed, so incoming text messages are
     * then neither acknowledged nor cached.
     */
    public void removeIncomingMessageListener(IncomingMessageListener l) {
        mIncomingMessageListeners.remove(l);
        if (mIncomingMessageListeners.isEmpty())
            mConnection.removePacketListener(mMessageListener);
    }

    /**
     * Matches the exact runtime class only, so a subclass instance of listenerClass does not
     * count.
     */
    public boolean hasIncomingMessageListener(Class<?> listenerClass) {
        for (IncomingMessageListener m : mIncomingMessageListeners)
            if (listenerClass.equals(m.getClass()))
                return true;

        return false;
    }

    /**
     * Mirrors addIncomingMessageListener: the first subscriber attaches mCommandtListener.
     */
    public void addIncomingCommandListener(IncomingCommandListener l) {
        mIncomingCommandListeners.add(l);
        if (mIncomingCommandListeners.size() == 1)
            mConnection.addPacketListener(mCommandtListener, new MessageTypeFilter(Message.Type.chat));
    }

    /**
     * The last removal detaches mCommandtListener until a new subscriber registers or reconnect
     * attaches it again.
     */
    public void removeIncomingCommandListener(IncomingCommandListener l) {
        mIncomingCommandListeners.remove(l);
        if (mIncomingCommandListeners.isEmpty())
            mConnection.removePacketListener(mCommandtListener);
    }

    /**
     * @see JabberClient#getAccountInfo
     */
    public static final class AccountInfoNotFound extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
