/*
 * Robolectric end-to-end tests of placing calls with a message. A simulated device with a
 * registered user dials a Peer, a chat account that the test controls, and picks a message from
 * the category gallery; the app then sends that message to the peer as a chat request. Phone
 * states are injected through device.callState, and time moves forward through the main looper.
 * The tests check the overlay during a call, delivery acknowledgements, the timer, the call log,
 * the SMS fallback when there is no acknowledgement or no account, replies, rejects and
 * notifications, and that one call's state does not carry into the next.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.model.User;
import com.valbetec.saywhat.phone.ChatMessage;
import com.valbetec.saywhat.screens.CallerActivity;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private Device device;
    private Peer peer;
    /**
     * Each test gets a fresh local number from Peer.newLocalNum, so tests do not share a peer
     * account.
     */
    private String peerNum;

    @Before
    public void setUp() throws Exception {
        DeviceProvider.install();
        device = new Device();
        device.registeredUser();
        peerNum = Peer.newLocalNum();
        peer = new Peer("972", peerNum, "Rina", "Tal");
        device.phoneAppOnTop();
    }

    @After
    public void tearDown() {
        peer.close();
    }

    /** The user dials the peer: the system hands the call intent to the activity that takes it. */
    private CallerActivity dial() {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+972" + peerNum));
        // Resolving the implicit intent shows that the manifest sends ACTION_CALL to
        // CallerActivity; the intent is then made explicit so the simulated device can start that
        // activity.
        ResolveInfo taker = Device.app().getPackageManager().resolveActivity(call, 0);
        assertEquals(CallerActivity.class.getName(), taker.activityInfo.name);
        call.setComponent(new ComponentName(taker.activityInfo.packageName, taker.activityInfo.name));
        CallerActivity dialer = (CallerActivity) device.start(call);
        long now = SystemClock.uptimeMillis();
        dialer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        return dialer;
    }

    /** Dials the peer and waits until the dialer shows the peer's account. */
    private CallerActivity dialPeer() {
        CallerActivity dialer = dial();
        // Waits up to 20000 ms for the first-name field to show "Rina", the peer's first name set
        // in setUp, which shows that the account lookup has finished.
        device.waitFor("the peer's account", () -> "Rina".equals(
                ((TextView) dialer.findViewById(R.id.firts_name)).getText().toString()), 20000);
        return dialer;
    }

    /** Picks a message, taps the call button, and lets the system dialer place the call. */
    private Intent callWith(CallerActivity dialer, int category, int position) {
        pickMessage(dialer, category, position);
        dialer.findViewById(R.id.call).performClick();
        return placeCall(dialer);
    }

    /**
     * Selects a category page by its index, lets the gallery lay that page out, then taps the
     * message at the given position and runs the resulting work.
     */
    private void pickMessage(CallerActivity dialer, int category, int position) {
        MsgCategoryGallery gallery = (MsgCategoryGallery) dialer.findViewById(R.id.gallery);
        gallery.setSelection(category);
        device.idle();
        ListView list = (ListView) gallery.getSelectedView().findViewById(R.id.listMessage);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        device.idle();
    }

    private View overlay() {
        return Device.overlay();
    }

    private void phoneState(int state) {
        // Reports the state for the peer's number in its plus-prefixed form.
        device.callState(state, "+972" + peerNum);
    }

    /** The system dialer places the call the app asked for. */
    private Intent placeCall(Activity dialer) {
        // Checks that the app asked to place an ACTION_CALL marked with the SAYWHAT_CALLING extra.
        // The test then acts as the system dialer and sends the ordered NEW_OUTGOING_CALL
        // broadcast with the peer's number, and idle runs the app's handling of it.
        Intent placed = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, placed.getAction());
        assertTrue(placed.getBooleanExtra("SAYWHAT_CALLING", false));
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "+972" + peerNum);
        Device.app().sendOrderedBroadcast(outgoing, null);
        device.idle();
        return placed;
    }

    @Test
    public void aCallCarriesThePickedMessageToThePeer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        CallerActivity dialer = dialPeer();
        // Page 1, position 2 arrives at the peer below as category 2 with the body pleasure_msg_3,
        // so the category is the page index plus one and the message is the third on the page.
        pickMessage(dialer, 1, 2);
        dialer.findViewById(R.id.call).performClick();
        assertTrue(dialer.isFinishing());

        Intent placed = placeCall(dialer);
        assertEquals(Uri.parse("tel:+972" + peerNum), placed.getData());
        View overlay = overlay();
        assertNotNull(overlay);
        TextView status = (TextView) overlay.findViewById(R.id.message_status);
        // The status first reads as sending and changes to delivered only after the peer
        // acknowledges the request.
        assertEquals(dialer.getString(R.string.title_message_sending), status.getText().toString());

        ChatMessage request = peer.nextChat("chat_req", 10000);
        assertEquals(2, request.getCategory());
        assertEquals(dialer.getString(R.string.pleasure_msg_3), request.getMsgBody());
        device.waitFor("the ack", () -> dialer.getString(R.string.title_message_delivered)
                .equals(status.getText().toString()), 10000);

        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        TextView timer = (TextView) overlay.findViewById(R.id.timer);
        // After off-hook the timer counts up; "00:02" means two seconds have been counted.
        device.waitFor("the timer", () -> "00:02".equals(timer.getText().toString()), 5000);

        // The call log keys the peer by 972 plus the number, without the plus sign, and holds one
        // outgoing message whose type is the request's category, 2.
        User peerUser = SayWhatApp.getInstance().getCallLogsDb().getUserByUserName("972" + peerNum);
        List<Message> log = SayWhatApp.getInstance().getCallLogsDb().getMessagesByUser(peerUser);
        assertEquals(1, log.size());
        assertEquals(Message.OUTCOMING, log.get(0).getCallType());
        assertEquals(2, log.get(0).getType());

        phoneState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds after the phone goes idle, the overlay is gone.
        assertEquals(null, overlay());
    }

    /**
     * The user drags the gallery one page by its category header: to the left for 1, back to the
     * right for -1.
     */
    private void swipe(MsgCategoryGallery gallery, int direction) {
        long t = SystemClock.uptimeMillis();
        float y = 1;
        // Starting at 90% of the width for a left drag, or at 10% for a right drag, keeps the
        // whole drag on screen. y = 1 keeps the touch on the category header at the top.
        float x = gallery.getWidth() * (direction > 0 ? 0.9f : 0.1f);
        float page = direction * gallery.getChildAt(0).getWidth();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each 20 ms apart, each shift the touch by a tenth of a page. For example,
            // with 480-pixel pages and direction 1, the touch starts at 432 and reaches -48 when
            // it is lifted at t + 220.
            gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x - page * 0.1f * i, y, 0));
        }
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - page, y, 0));
        // The gallery settles frame by frame; its runnable posts itself for the next frame.
        for (int frame = 0; frame < 100; frame++) {
            // 100 frames of 16 ms give the gallery 1.6 seconds of simulated time to settle.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        device.idle();
    }

    @Test
    public void anIconPickedAfterASwipeGoesWithTheSwipedCategory() throws Exception {
        CallerActivity dialer = dialPeer();
        MsgCategoryGallery gallery = (MsgCategoryGallery) dialer.findViewById(R.id.gallery);
        swipe(gallery, 1);
        int page = gallery.getSelectedItemPosition();
        assertEquals(1, page);
        // On a screen wider than a page the gallery also builds the next page.
        gallery.getAdapter().getView(page + 1, null, gallery);
        // A message added now goes to the selected page's category.
        assertEquals(page + 1, ((MsgCategoryGallery.MessageCategoryAdapter) gallery.getAdapter()).getCurrentCategoryId());
        // Touches the first icon on the selected page. The gallery records which entry of ICONS
        // was chosen, and the request body is that icon's resource name.
        View icon = ((android.view.ViewGroup) gallery.getSelectedView().findViewById(R.id.motionGallery)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        int selected = gallery.getSelectedIconIndex();
        dialer.findViewById(R.id.call).performClick();
        placeCall(dialer);

        ChatMessage request = peer.nextChat("chat_req", 10000);
        // The request goes out with the swiped-to page's category, page + 1, and not with category
        // 1 of the first page.
        assertEquals(page + 1, request.getCategory());
        assertEquals(dialer.getResources().getResourceName(MsgCategoryGallery.ICONS[selected]), request.getMsgBody());
    }

    @Test
    public void aSwipeBackDropsTheMessagePickedOnTheOtherPage() throws Exception {
        CallerActivity dialer = dialPeer();
        MsgCategoryGallery gallery = (MsgCategoryGallery) dialer.findViewById(R.id.gallery);
        pickMessage(dialer, 1, 2);
        swipe(gallery, -1);
        assertEquals(0, gallery.getSelectedItemPosition());
        // Nothing is picked on this page, so the call goes without a message.
        dialer.findViewById(R.id.call).performClick();
        placeCall(dialer);
        // No overlay appears because no message request goes out with this call.
        assertEquals(null, overlay());
    }

    private org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void aPeerThatNeverAcknowledgesGetsTheMessageBySms() throws Exception {
        // Clears the last SMS so that a message sent by an earlier test cannot satisfy the checks
        // below.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // The peer's account still exists, so the dialer still shows its name, but no one is
        // connected to acknowledge the request.
        peer.close();
        CallerActivity dialer = dialPeer();
        callWith(dialer, 0, 1);
        // No SMS has gone out after 59 seconds, but one has after 76, so the fallback fires in
        // that window. The body is category 0's second message, general_msg_2, formatted by
        // prepareCallWithMessage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(null, sms());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        assertEquals("+972" + peerNum, sms().getDestinationAddress());
        assertEquals(com.valbetec.saywhat.util.PhoneUtils.prepareCallWithMessage(dialer.getResources(),
                dialer.getString(R.string.general_msg_2)), String.join("", sms().getParts()));
    }

    @Test
    public void aNumberWithoutAnAccountIsCalledWithTheMessageBySms() throws Exception {
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // This number gets a contact but no chat account, so dial is used without waiting for a
        // name; the test instead polls the dialer's private mAccountInfoRetrieved flag.
        peerNum = Peer.newLocalNum();
        DeviceProvider.CONTACTS.add(new String[] { "Ann Marie Lee", "+972" + peerNum });
        CallerActivity dialer = dial();
        device.waitFor("the account lookup", () -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(
                dialer, "mAccountInfoRetrieved"), 20000);
        // The contact "Ann Marie Lee" puts everything after the first word into the last-name
        // field.
        assertEquals("Marie Lee", ((TextView) dialer.findViewById(R.id.last_name)).getText().toString());
        Intent placed = callWith(dialer, 2, 0);
        assertEquals(Uri.parse("tel:+972" + peerNum), placed.getData());
        // Without an account no request is sent, so no overlay appears. Within 16 seconds an SMS
        // goes out that starts with sms_called_to_say, a space and business_msg_1, which is
        // category 2's first message.
        assertEquals(null, overlay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("+972" + peerNum, sms().getDestinationAddress());
        assertTrue(String.join("", sms().getParts()).startsWith(
                dialer.getString(R.string.sms_called_to_say) + " " + dialer.getString(R.string.business_msg_1)));
    }

    @Test
    public void canYouTalkReachesThePeerAndShowsTheAnswer() throws Exception {
        CallerActivity dialer = dialPeer();
        dialer.findViewById(R.id.can_you_talk).performClick();
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.waiting).getVisibility());

        ChatMessage request = peer.nextChat("chat_req", 10000);
        // A can-you-talk request goes out as category 5 with the msg_can_you_talk body.
        assertEquals(5, request.getCategory());
        assertEquals(dialer.getString(R.string.msg_can_you_talk), request.getMsgBody());
        device.waitFor("the ack", () -> dialer.findViewById(R.id.delivered).getVisibility() == View.VISIBLE, 10000);

        // The peer answers to the user's number as 972 plus the local number. The answer is a
        // "MSG: " line holding a message in the request's session.
        peer.send("972" + SayWhatApp.getInstance().getProfile().getPhoneNum().getLocalPhoneNum(),
                "MSG: " + ChatMessage.createMessageInSession(request, 5, "In 5 minutes").formatMsg());
        TextView answer = (TextView) dialer.findViewById(R.id.missed_message);
        device.waitFor("the answer", () -> "In 5 minutes".equals(answer.getText().toString()), 10000);
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.missed_message_frame).getVisibility());
    }

    private List<android.app.Notification> notifications() {
        return shadowOf((android.app.NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void theCallerSeesThePeersReplyAndARejectBecomesANotification() throws Exception {
        CallerActivity dialer = dialPeer();
        callWith(dialer, 0, 0);
        ChatMessage request = peer.nextChat("chat_req", 10000);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        String me = SayWhatApp.getInstance().getProfile().getPhoneNum().toString();

        // A reply in the same session shows in the overlay without posting a notification.
        peer.send(me, "MSG: " + ChatMessage.createMessageInSession(request, 1, "In a meeting").formatMsg());
        TextView shown = (TextView) overlay().findViewById(R.id.sending_message);
        device.waitFor("the reply", () -> "In a meeting".equals(shown.getText().toString()), 10000);
        assertTrue(notifications().isEmpty());

        // A reject replaces the overlay text and posts exactly one notification.
        peer.send(me, "MSG: " + ChatMessage.createRejectMessage(request, 1, "Not now").formatMsg());
        device.waitFor("the reject", () -> "Not now".equals(shown.getText().toString()), 10000);
        device.waitFor("the notification", () -> notifications().size() == 1, 10000);
    }

    @Test
    public void aCallWhoseOverlayNeverShowedDoesNotBlockTheNextRing() throws Exception {
        // A second account, logged in directly through Smack with its user name as its password,
        // calls the user without going through the dialer; the off-hook and idle states are
        // reported with no number.
        String plainNum = Peer.newLocalNum();
        org.jivesoftware.smack.XMPPConnection plain = Peer.account("972" + plainNum, "972" + plainNum);
        plain.login("972" + plainNum, "972" + plainNum);
        try {
            Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
            outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, "+972" + plainNum);
            Device.app().sendOrderedBroadcast(outgoing, null);
            device.idle();
            device.callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
            String me = SayWhatApp.getInstance().getProfile().getPhoneNum().toString();
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(
                    me + "@localhost", org.jivesoftware.smack.packet.Message.Type.chat);
            m.setBody("MSG: " + ChatMessage.createRequestMessage(Device.app(), me + "@localhost", 1, "Hi").formatMsg());
            plain.sendPacket(m);
            // Waiting until the call log holds the sender shows that the app received and stored
            // the incoming request.
            device.waitFor("the message in the call log", () -> SayWhatApp.getInstance().getCallLogsDb()
                    .getUserByUserName("972" + plainNum) != null, 10000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            device.callState(TelephonyManager.CALL_STATE_IDLE, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

            // A later ringing call from the peer still gets an overlay, so the earlier call left
            // nothing that blocks it.
            device.callState(TelephonyManager.CALL_STATE_RINGING, "+972" + peerNum);
            assertNotNull(overlay());
        } finally {
            // Disconnecting in finally closes the extra connection even when an assertion fails.
            plain.disconnect();
        }
    }

    @Test
    public void aSecondCallAfterTheOverlayClosedEndsTheFirstCallsHandler() throws Exception {
        CallerActivity dialer = dialPeer();
        callWith(dialer, 0, 0);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Two off-hook reports in a row leave no overlay on screen.
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(null, overlay());

        Intent second = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        second.putExtra(Intent.EXTRA_PHONE_NUMBER, "+972541234567");
        Device.app().sendOrderedBroadcast(second, null);
        device.idle();
        // After a second outgoing call, the application's private mOutgoingCallReceiver, read by
        // reflection, is null.
        assertEquals(null, org.robolectric.util.ReflectionHelpers.getField(SayWhatApp.getInstance(),
                "mOutgoingCallReceiver"));
    }
}
