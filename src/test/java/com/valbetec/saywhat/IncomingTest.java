/*
 * Checks how the app handles incoming calls announced over XMPP. A peer account sends a request
 * message, the phone rings, and the tests check the window shown over the call, what reaches the
 * peer, an SMS fallback, notifications and the screens opened. Each test starts from an empty
 * DeviceProvider, a fresh Device whose user is registered and online, and a new peer with a fresh
 * number. Requests travel as "MSG: " plus ChatMessage.formatMsg. The helpers wait on the app's
 * call log or views before a test goes on, since messages arrive on other threads.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.model.User;
import com.valbetec.saywhat.phone.ChatMessage;
import com.valbetec.saywhat.screens.InnerCallerActivity;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingTest {

    private Device device;
    private Peer peer;
    /**
     * The peer's number without the 972 country code; myNum holds the full number that
     * registeredUser returns.
     */
    private String peerNum;
    private String myNum;

    @Before
    public void setUp() throws Exception {
        DeviceProvider.install();
        device = new Device();
        myNum = device.registeredUser();
        peerNum = Peer.newLocalNum();
        peer = new Peer("972", peerNum, "Rina", "Tal");
        // The activity manager then reports the phone app's in-call screen as the top task for the
        // whole test.
        device.phoneAppOnTop();
        // Forgets any SMS sent before this point, so the fallback test reads only the message it
        // caused.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    @After
    public void tearDown() {
        peer.close();
    }

    /** The peer's phone asks for a call with a message, as the app does. */
    private ChatMessage request(int category, String text) {
        ChatMessage request = ChatMessage.createRequestMessage(Device.app(), myNum + "@localhost", category, text);
        peer.send(myNum, "MSG: " + request.formatMsg());
        // Returns only once the call log holds the peer's user with at least one message, so a
        // ring that follows finds the request already stored.
        device.waitFor("the request in the call log", () -> {
            User user = SayWhatApp.getInstance().getCallLogsDb().getUserByUserName("972" + peerNum);
            return user != null && !SayWhatApp.getInstance().getCallLogsDb().getMessagesByUser(user).isEmpty();
        }, 10000);
        return request;
    }

    private View ring() {
        device.callState(TelephonyManager.CALL_STATE_RINGING, "+972" + peerNum);
        View overlay = Device.overlay();
        assertNotNull(overlay);
        // The name may be filled in after the overlay appears, so the view is polled for up to 10
        // s.
        device.waitFor("the peer's name", () -> "Rina".equals(
                ((TextView) overlay.findViewById(R.id.small_firts_name)).getText().toString()), 10000);
        return overlay;
    }

    private void pickReply(View overlay, int position) {
        MsgCategoryGallery gallery = (MsgCategoryGallery) overlay.findViewById(R.id.gallery);
        ListView list = (ListView) gallery.getSelectedView().findViewById(R.id.listMessage);
        // A fresh item view from the adapter is passed, as a tap on the list would supply one;
        // idle then runs what the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        device.idle();
    }

    private int pickIcon(View overlay) {
        MsgCategoryGallery gallery = (MsgCategoryGallery) overlay.findViewById(R.id.gallery);
        View icon = ((ViewGroup) gallery.getSelectedView().findViewById(R.id.motionGallery)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN, at (1,1) on the selected page's first icon, is sent. The gallery's
        // selected index is read right after, and the tests map it into ICONS and ICON_STRINGS.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        return gallery.getSelectedIconIndex();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void aRingShowsThePeersMessageAndTheReplyGoesOutOnAnswer() throws Exception {
        ChatMessage request = request(2, "Guess what happened!");
        View overlay = ring();
        assertEquals("Guess what happened!", text(overlay, R.id.incoming_message));
        // Before the call is answered, the request's text is shown and the send button stays
        // hidden.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.incoming_message_frame).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.send_button).getVisibility());

        pickReply(overlay, 1);
        // The reply picked while ringing is expected at the peer once the call is answered;
        // position 1 corresponds to recipient_msg_2.
        device.callState(TelephonyManager.CALL_STATE_OFFHOOK, "+972" + peerNum);
        ChatMessage reply = peer.nextChat("chat_msg", 10000);
        assertTrue(request.equelSession(reply));
        assertEquals(Device.app().getString(R.string.recipient_msg_2), reply.getMsgBody());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.length_of_conversation_frame).getVisibility());

        View send = overlay.findViewById(R.id.send_button);
        // The button shows after the answer but stays disabled until an icon is chosen.
        assertTrue(send.getVisibility() == View.VISIBLE && !send.isEnabled());
        int icon = pickIcon(overlay);
        assertTrue(send.isEnabled());
        send.performClick();
        ChatMessage sent = peer.nextChat("chat_msg", 10000);
        // The icon goes out as the resource name of its drawable in ICONS.
        assertEquals(Device.app().getResources().getResourceName(MsgCategoryGallery.ICONS[icon]), sent.getMsgBody());
        device.waitFor("delivered", () -> Device.app().getString(R.string.title_message_delivered)
                .equals(text(overlay, R.id.message_status)), 10000);

        device.callState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(Device.overlay());
        User user = SayWhatApp.getInstance().getCallLogsDb().getUserByUserName("972" + peerNum);
        // Three messages are stored for the peer: the request, the reply and the icon.
        assertEquals(3, SayWhatApp.getInstance().getCallLogsDb().getMessagesByUser(user).size());
    }

    @Test
    public void aRejectWithAMessageReachesThePeer() throws Exception {
        ChatMessage request = request(1, "Call me back");
        View overlay = ring();
        pickReply(overlay, 2);
        // Hanging up without answering turns the reply picked at position 2 into a chat_reject
        // carrying recipient_msg_3.
        device.callState(TelephonyManager.CALL_STATE_IDLE, null);
        ChatMessage reject = peer.nextChat("chat_reject", 10000);
        assertTrue(request.equelSession(reject));
        assertEquals(Device.app().getString(R.string.recipient_msg_3), reject.getMsgBody());
        assertNull(Device.overlay());
    }

    @Test
    public void anIconLeftAfterTheCallGoesBySmsWhenJabberFails() throws Exception {
        request(1, "Call me back");
        View overlay = ring();
        device.callState(TelephonyManager.CALL_STATE_OFFHOOK, "+972" + peerNum);
        int icon = pickIcon(overlay);
        // Closing the peer leaves the XMPP message for the picked icon undeliverable, so after the
        // call ends the test expects an SMS instead.
        peer.close();
        device.callState(TelephonyManager.CALL_STATE_IDLE, null);
        // Runs, in two steps, the main looper's tasks due within the next 61 and then 16 seconds,
        // so work the app delayed after the hang-up gets its turn without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The multipart parts are joined before they are compared with the text PhoneUtils builds
        // from ICON_STRINGS[icon]. The destination keeps the + and the country code.
        org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+972" + peerNum, sms.getDestinationAddress());
        assertEquals(com.valbetec.saywhat.util.PhoneUtils.prepareRejectWithMessage(Device.app().getResources(),
                MsgCategoryGallery.ICON_STRINGS[icon]), String.join("", sms.getParts()));
    }

    @Test
    public void aMessageThatNoCallTakesOpensTheMissedCallScreen() throws Exception {
        request(3, "About the meeting");
        // With no ring, 31 seconds of main-looper time pass so tasks the app scheduled for that
        // span run; one missed-call notification is then awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        device.waitFor("the notification", () -> notifications().size() == 1, 10000);
        Notification missed = notifications().get(0);
        // The title is the string resource, a space, then the peer's first and last names.
        assertEquals(Device.app().getString(R.string.msg_missed_call_from) + " Rina Tal",
                shadowOf(missed).getContentTitle().toString());

        Intent open = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(InnerCallerActivity.class.getName(), open.getComponent().getClassName());
        // Device.start takes the saved intent through the activity lifecycle, as a tap on the
        // notification would; opening the screen must also clear the notification.
        Activity screen = device.start(open);
        assertEquals("About the meeting", text(screen.getWindow().getDecorView(), R.id.missed_message));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.missed_message_frame).getVisibility());
        assertEquals("Rina", text(screen.getWindow().getDecorView(), R.id.firts_name));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void canYouTalkOpensItsScreenAndTheAnswerReachesThePeer() throws Exception {
        ChatMessage request = ChatMessage.createRequestMessage(Device.app(), myNum + "@localhost", 5,
                Device.app().getString(R.string.msg_can_you_talk));
        peer.send(myNum, "MSG: " + request.formatMsg());
        device.waitFor("the can-you-talk screen", () -> {
            // peek leaves the intent queued, so getNextStartedActivity below still returns it.
            Intent next = shadowOf(Device.app()).peekNextStartedActivity();
            return next != null && next.getBooleanExtra("CAN_YOU_TALK", false);
        }, 10000);
        assertEquals(1, notifications().size());
        Activity screen = device.start(shadowOf(Device.app()).getNextStartedActivity());
        // Category 5 replaces the reply gallery with the can-you-talk buttons; the second button's
        // answer keeps the request's session and category.
        assertEquals(View.GONE, screen.findViewById(R.id.gallery).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message_cyt_2).getVisibility());
        screen.findViewById(R.id.message_cyt_2).performClick();
        ChatMessage answer = peer.nextChat("chat_msg", 10000);
        assertTrue(request.equelSession(answer));
        assertEquals(5, answer.getCategory());
        assertEquals(Device.app().getString(R.string.can_talk_msg_2), answer.getMsgBody());
    }

    @Test
    public void aSecondCallDuringACallMakesLaterMessagesNotifications() throws Exception {
        request(1, "Call me back");
        View overlay = ring();
        device.callState(TelephonyManager.CALL_STATE_OFFHOOK, "+972" + peerNum);
        Intent second = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        second.putExtra(Intent.EXTRA_PHONE_NUMBER, "+972541234567");
        // A second, outgoing call placed while the first is off-hook arrives as the system's
        // ordered broadcast, and the overlay must close.
        Device.app().sendOrderedBroadcast(second, null);
        device.idle();
        assertNull(Device.overlay());

        request(2, "Drinks after work?");
        // A later request then raises a notification instead of an overlay.
        device.waitFor("the notification", () -> notifications().size() == 1, 10000);
        assertNull(Device.overlay());
    }

    @Test
    public void aRingTakesTheCallersMessageFromThoseWaiting() throws Exception {
        Peer other = new Peer("972", Peer.newLocalNum(), "Other", "Phone");
        try {
            // Another peer's request arrives first and is awaited in the call log under
            // other.number(), so two requests are waiting when the ring comes.
            other.send(myNum, "MSG: " + ChatMessage.createRequestMessage(Device.app(), myNum + "@localhost", 1,
                    "Not for this call").formatMsg());
            device.waitFor("the other request", () -> SayWhatApp.getInstance().getCallLogsDb()
                    .getUserByUserName(other.number()) != null, 10000);
            request(2, "Guess what happened!");
            // The ring from this peer's number must show this peer's text, not the earlier
            // request's.
            assertEquals("Guess what happened!", text(ring(), R.id.incoming_message));
        } finally {
            other.close();
        }
    }
}
