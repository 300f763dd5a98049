/*
 * Drives a new user past the terms to registration, enters a phone number and waits until
 * Robolectric's shadow SmsManager has recorded a sent text; no reply is ever fed back. It then
 * waits for the progress dialog to give way and checks the alert text, that no profile was kept
 * and that registration stays open.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.valbetec.saywhat.app.SayWhatApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The SMS check gives up after its five minutes when the secret never comes back. */
@RunWith(RobolectricTestRunner.class)
public class SmsCheckTimeoutTest {

    @Test
    public void aSecretThatNeverArrivesFailsTheCheck() {
        DeviceProvider.install();
        Device device = new Device();
        device.launch();
        device.follow().findViewById(R.id.agree_and_continue).performClick();
        // Accepting the terms finishes that screen, so the registration screen beneath it comes
        // back.
        Activity registration = device.finishAndReturn();
        ((EditText) registration.findViewById(R.id.phone_num)).setText("2025550123");
        registration.findViewById(R.id.register).performClick();
        device.waitFor("the verification SMS",
                () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 10000);

        // The 6 * 60 * 1000 limit leaves a minute beyond the five-minute check; a null latest
        // dialog is not a ProgressDialog, so it also ends the wait.
        device.waitFor("the end of the check", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog),
                6 * 60 * 1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(registration.getString(R.string.msg_cannot_verify_phone_num),
                shadowOf(dialog).getMessage().toString());
        assertEquals(null, SayWhatApp.getInstance().getProfile());
        assertTrue(!registration.isFinishing());
    }
}
