/*
 * Launches with no setup and checks that settings, the first screen, leads through registration on
 * to the terms screen showing its title.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.valbetec.saywhat.screens.BeforeRegistrationActivity;
import com.valbetec.saywhat.screens.RegistrationActivity;
import com.valbetec.saywhat.screens.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserIsSentToRegistrationAndTheTerms() {
        Device device = new Device();
        assertTrue(device.launch() instanceof SettingsActivity);
        Activity shown = device.follow();
        // Registration must stay at index 1 of the device's stack beneath the terms screen, so it
        // is there again once the terms are accepted.
        assertEquals(RegistrationActivity.class, device.stack.get(1).get().getClass());
        assertTrue(shown instanceof BeforeRegistrationActivity);
        assertEquals(shown.getString(R.string.title_terms_and_conditions),
                ((TextView) shown.findViewById(R.id.terms_and_conditions)).getText().toString());
    }
}
