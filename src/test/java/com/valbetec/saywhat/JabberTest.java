/*
 * Exercises the messaging service and its client against the XMPP server at localhost:5222, using
 * a peer's connection to watch the server. A ping from the peer to a user's Smack resource tells
 * whether that user has a session. waitServer polls such checks and decides whether the main
 * looper runs meanwhile. The tests check that a login or registration finishing after disconnect
 * is closed, that an acknowledged message stops being resent, and that a removed connectivity
 * listener hears nothing.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.jabber.JabberConnectivityListener;
import com.valbetec.saywhat.jabber.JabberService;
import com.valbetec.saywhat.jabber.JabberService.JabberClientBinder;
import com.valbetec.saywhat.jabber.LoginListener;
import com.valbetec.saywhat.model.PhoneNum;
import com.valbetec.saywhat.phone.ChatMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The messaging service against the XMPP server: late results after a stop, acks, listeners. */
@RunWith(RobolectricTestRunner.class)
public class JabberTest {

    private Device device;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        DeviceProvider.install();
        device = new Device();
        peer = new Peer("972", Peer.newLocalNum(), "Rina", "Tal");
    }

    @After
    public void tearDown() {
        peer.close();
    }

    /** Whether the server holds the user's session: a ping to a resource that is not there bounces. */
    private boolean online(String user) {
        IQ ping = new IQ() {
            public String getChildElementXML() {
                return "<ping xmlns='urn:xmpp:ping'/>";
            }
        };
        ping.setTo(user + "@localhost/Smack");
        // The collector is created before sending and keyed on the ping's packet id, so a fast
        // reply cannot be missed. cancel drops the collector once a reply came or 1 s passed.
        PacketCollector replies = peer.connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        peer.connection.sendPacket(ping);
        Packet reply = replies.nextResult(1000);
        replies.cancel();
        // The client itself answers that it does not know pings; with no session the server answers.
        return reply == null || reply.getError() == null
                || !"service-unavailable".equals(reply.getError().getCondition());
    }

    /** Waits on the server alone; the main looper runs only when asked to. */
    private void waitServer(String what, BooleanSupplier condition, boolean idleMainLooper) {
        // Fails after 15 s and polls every 200 ms. Without idling, work posted to the main looper
        // waits, so the server can be watched while the app's callbacks are held back.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (idleMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void aLoginThatEndsAfterTheServiceStoppedIsClosed() throws Exception {
        String localNum = Peer.newLocalNum();
        // The app's process starts with a saved profile. idle then starts the service and begins
        // the login, which is still running when disconnect is called.
        device.startsRegistered("972", localNum, "Dana", "Levi");
        device.idle();
        JabberClientBinder binder = device.binder();
        assertTrue(binder.checkState(JabberClientBinder.STATE_LOGGING_IN));
        binder.disconnect();
        // The late login is first seen reaching the server while the main looper is held. Then,
        // with the looper running, the session must end and the binder must report disconnected.
        waitServer("the login", () -> online("972" + localNum), false);
        waitServer("the session's end", () -> !online("972" + localNum), true);
        assertTrue(binder.checkState(JabberClientBinder.STATE_DISCONNECTED));
    }

    @Test
    public void aRegistrationThatEndsAfterTheServiceStoppedIsClosed() throws Exception {
        String localNum = Peer.newLocalNum();
        // The service is built directly rather than through Device, so it is bound by hand and
        // only this test drives it.
        JabberService service = Robolectric.buildService(JabberService.class).create().get();
        JabberClientBinder binder = (JabberClientBinder) service.onBind(null);
        binder.registerNewAccount(new PhoneNum("972", localNum), "IL");
        binder.disconnect();
        waitServer("the registration", () -> online("972" + localNum), false);
        waitServer("the session's end", () -> !online("972" + localNum), true);
        assertTrue(binder.checkState(JabberClientBinder.STATE_DISCONNECTED));
        // Besides closing the session, a registration that finishes after disconnect must leave no
        // profile saved.
        assertNull(com.valbetec.saywhat.app.SayWhatApp.getInstance().getProfile());
    }

    /** The copies of the app's message that reach the peer within the time given. */
    private int copies(long millis) throws InterruptedException {
        int copies = 0;
        // Each poll waits up to 100 ms, so the loop can overrun millis by about that much;
        // copies(4000) with nothing arriving makes about 40 polls.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (peer.next("MSG: t=chat_req", 100) != null) {
                copies++;
            }
        }
        return copies;
    }

    @Test
    public void theAckEndsTheResendingOfAMessageSentWithoutAListener() throws Exception {
        device.registeredUser();
        JabberClient client = device.binder().getJabberClient();
        ChatMessage request = ChatMessage.createRequestMessage(Device.app(), peer.jid(), 1, "Hi");
        // The null argument sends with no listener, the case whose resending the ack must end.
        client.sendTextMessage(new Handler(), peer.jid(), request.formatMsg(), null);
        assertNotNull(peer.nextChat("chat_req", 5000));
        // Copies arriving in the first 2.5 s are discarded, since resends may still be under way;
        // none may arrive in the 4 s after.
        copies(2500);
        assertEquals(0, copies(4000));
    }

    @Test
    public void aConnectivityListenerAddedAfterTheLastWasRemovedHearsTheConnectionClose() throws Exception {
        String localNum = Peer.newLocalNum();
        // Closing the peer leaves its account on the server for the direct login below, which runs
        // with no service.
        new Peer("972", localNum, "Dana", "Levi").close();
        // One-element arrays let the callbacks set values that the test reads.
        JabberClient[] client = { null };
        JabberClient.login("localhost", 5222, "localhost", new PhoneNum("972", localNum), new LoginListener() {
            public void onLoggedIn(JabberClient c) {
                client[0] = c;
            }

            public void onLoginError(Exception e) {
            }
        });
        device.waitFor("the login", () -> client[0] != null, 10000);
        boolean[] offline = { false, false };
        JabberConnectivityListener first = new JabberConnectivityListener() {
            public void onBecameOnline(JabberClient c) {
            }

            public void onBecameOffline(JabberClient c) {
                offline[0] = true;
            }
        };
        JabberConnectivityListener second = new JabberConnectivityListener() {
            public void onBecameOnline(JabberClient c) {
            }

            public void onBecameOffline(JabberClient c) {
                offline[1] = true;
            }
        };
        // After adding, removing and adding again, only the second listener may be told that
        // disconnect took the client offline.
        client[0].addConnectivityListener(first);
        client[0].removeConnectivityListener(first);
        client[0].addConnectivityListener(second);
        client[0].disconnect();
        device.waitFor("the close", () -> offline[1], 10000);
        assertTrue(!offline[0]);
    }
}
