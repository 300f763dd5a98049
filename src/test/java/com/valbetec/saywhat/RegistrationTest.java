/*
 * Runs registration end to end against the local XMPP server. The launcher leads to the terms,
 * agreeing leads to the registration screen, a country is picked from a filtered dialog, a number
 * is entered, and the verification SMS the app sends is delivered back to the device. The helpers
 * registrationScreen, pickCountry and register must run in that order, each acting on the activity
 * the one before it returned. The tests cover a successful sign-up with its card and NEW_USER
 * command, refused numbers, an account the server rejects, and leaving at the terms.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.screens.EndRegistrationActivity;
import com.valbetec.saywhat.screens.FacebookConnectActivity;
import com.valbetec.saywhat.screens.RegistrationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Device device;

    @Before
    public void setUp() {
        DeviceProvider.install();
        device = new Device();
    }

    /** From the launcher through the terms to the registration screen. */
    private Activity registrationScreen() {
        device.launch();
        Activity terms = device.follow();
        // Agreeing must lead, once the terms screen finishes, to the registration screen checked
        // below.
        terms.findViewById(R.id.agree_and_continue).performClick();
        Activity registration = device.finishAndReturn();
        assertTrue(registration instanceof RegistrationActivity);
        return registration;
    }

    private void pickCountry(Activity registration, String typed) {
        registration.findViewById(R.id.choose_country).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_box)).setText(typed);
        ListView list = (ListView) dialog.findViewById(R.id.list);
        // The adapter's filter runs asynchronously, so the item is clicked only after the typed
        // text has narrowed the list to one country; clicking earlier could pick a different
        // entry.
        device.waitFor("the filtered countries", () -> list.getAdapter().getCount() == 1, 5000);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Lets the main looper process the dialog's dismissal and the selection before the caller
        // types a number.
        device.idle();
    }

    private ShadowSmsManager.TextSmsParams register(Activity registration, String number) {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Clearing the last sent SMS first makes the wait below react only to a message sent by
        // this click, not to one from an earlier call.
        sms.clearLastSentTextMessageParams();
        ((EditText) registration.findViewById(R.id.phone_num)).setText(number);
        registration.findViewById(R.id.register).performClick();
        device.waitFor("the verification SMS", () -> sms.getLastSentTextMessageParams() != null, 10000);
        return sms.getLastSentTextMessageParams();
    }

    @Test
    public void newUserRegistersOnTheServer() throws Exception {
        Peer other = new Peer("972", Peer.newLocalNum(), "Other", "Phone");
        DeviceProvider.CONTACTS.add(new String[] { "Other Phone", "+" + other.number() });
        // Counted before the flow so that the later check measures only the listeners registration
        // leaves behind.
        int listeners = authListeners();
        Activity registration = registrationScreen();
        pickCountry(registration, "isr");
        String localNum = Peer.newLocalNum();
        // The number is typed with a leading 0, and the SMS must go to the international form: for
        // a local number 541234567 the destination is +972541234567.
        ShadowSmsManager.TextSmsParams secret = register(registration, "0" + localNum);
        assertEquals("+972" + localNum, secret.getDestinationAddress());

        // Delivering the app's own verification text back to the device completes the check the
        // registration screen waits for.
        device.receiveSms(secret.getDestinationAddress(), secret.getText());
        // On success the registration screen finishes itself; 30 seconds allows time for account
        // creation on the server.
        device.waitFor("the registration", registration::isFinishing, 30000);
        Activity facebook = device.finishAndReturn();
        facebook = device.follow();
        assertTrue(facebook instanceof FacebookConnectActivity);

        Profile profile = SayWhatApp.getInstance().getProfile();
        assertEquals("972" + localNum, profile.getPhoneNum().toString());
        assertTrue(profile.isEnabled());

        facebook.findViewById(R.id.skip).performClick();
        device.finishAndReturn();
        assertTrue(device.follow() instanceof EndRegistrationActivity);
        // Only the settings screen and its button still hear Facebook logins, once each.
        assertEquals(listeners + 2, authListeners());

        try {
            // The card stores the home phone as country code, a space and then the local number,
            // the same form Peer writes for its own account.
            assertEquals("972 " + localNum, other.card("972" + localNum).getPhoneHome("PN"));
            // The peer is among the device's contacts, so the new user must announce itself with
            // NEW_USER within 10 seconds.
            assertNotNull(other.next("CMD: NEW_USER", 10000));
        } finally {
            // Disconnects the peer even when an assertion fails, because this class has no
            // tearDown.
            other.close();
        }
    }

    /**
     * Reads the private static listener list by reflection; comparing its size before and after
     * registration catches listeners that screens leave registered.
     */
    private int authListeners() {
        return org.robolectric.util.ReflectionHelpers.<java.util.List<?>>getStaticField(
                com.valbetec.saywhat.facebook.SessionEvents.class, "mAuthListeners").size();
    }

    /**
     * Passes only if the most recent alert dialog is showing and its message matches the given
     * string resource.
     */
    private void assertError(Activity activity, int message) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void registrationNeedsACountryAndANumberOfSevenToFifteenDigits() {
        // Fixes the default locale so the country names searched by the filter do not depend on
        // the machine's locale.
        java.util.Locale.setDefault(java.util.Locale.ENGLISH);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Activity registration = registrationScreen();
        ((EditText) registration.findViewById(R.id.phone_num)).setText("0541234567");
        registration.findViewById(R.id.register).performClick();
        // With no country chosen, the number is refused first even though it has ten digits.
        assertError(registration, R.string.msg_select_country_code);

        registration.onWindowFocusChanged(true);
        pickCountry(registration, "isr");
        // The first value has seven digits and the second sixteen; both must be refused with the
        // incorrect-number message.
        for (String wrong : new String[] { "0123456", "1234567890123456" }) {
            ((EditText) registration.findViewById(R.id.phone_num)).setText(wrong);
            registration.findViewById(R.id.register).performClick();
            assertError(registration, R.string.msg_incorrect_phone_num);
            registration.onWindowFocusChanged(true);
        }
        // None of the refused attempts may have sent an SMS.
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void aNumberWhoseAccountTheServerRefusesShowsTheServerError() throws Exception {
        String localNum = Peer.newLocalNum();
        // Taking the account first with a different password means the app cannot use it, because
        // app accounts use the number itself as the password.
        Peer.account("972" + localNum, "another password").disconnect();

        Activity registration = registrationScreen();
        pickCountry(registration, "isr");
        // Typed here without the leading 0.
        ShadowSmsManager.TextSmsParams secret = register(registration, localNum);
        device.receiveSms(secret.getDestinationAddress(), secret.getText());
        // The progress dialog gives way to the error dialog when the server answers, so waiting
        // for it to go avoids checking too early.
        device.waitFor("the server's answer", () -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 30000);
        assertError(registration, R.string.msg_server_error);
        // A refused account leaves no saved profile and keeps the screen open for another try.
        assertEquals(null, SayWhatApp.getInstance().getProfile());
        assertTrue(!registration.isFinishing());
    }

    @Test
    public void leavingTheTermsWithoutAgreeingEndsRegistration() {
        // Backing out of the terms must close everything, leaving no top activity, no profile and
        // no running service.
        device.launch();
        Activity terms = device.follow();
        terms.onBackPressed();
        device.finishAndReturn();
        assertEquals(null, device.top());
        assertEquals(null, SayWhatApp.getInstance().getProfile());
        assertEquals(null, device.service());
    }
}
