/*
 * Tests the tutorial opened from settings for a registered user. The find helper searches the view
 * tree depth-first for a TextView with exactly the given text, and press uses it to tap a button
 * by its label, requires the screen to finish and moves on to the next screen. One test walks
 * every step with a contact whose number is the last call; the other shows that without a call the
 * user's own number is used.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.screens.InCallTutorialActivity;
import com.valbetec.saywhat.screens.TutorialStepActivity;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Entry i must appear on the step reached after i presses of next from the first step, so five
     * TutorialStepActivity screens come before the in-call screen.
     */
    private static final int[] STEP_TEXTS = { R.string.title_tutorial_0_top, R.string.title_tutorial_1,
            R.string.title_tutorial_2_top, R.string.title_tutorial_2_bottom, R.string.title_tutorial_3 };

    private Device device;

    @Before
    public void setUp() throws Exception {
        DeviceProvider.install();
        device = new Device();
        device.registeredUser();
    }

    private View find(View root, String text) {
        // Button extends TextView, so button labels match here too; the match is exact, and the
        // first hit in pre-order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity press(Activity screen, int text) {
        View button = find(screen.getWindow().getDecorView(), screen.getString(text));
        assertTrue(button instanceof Button);
        device.tap(button);
        // Each tutorial button must close its own screen before the device is moved on to the
        // screen after it.
        assertTrue(screen.isFinishing());
        device.finishAndReturn();
        return device.follow();
    }

    private Activity openFromSettings() {
        Activity settings = device.launch();
        settings.findViewById(R.id.tutorial).performClick();
        return device.follow();
    }

    @Test
    public void theTutorialWalksThroughEveryStepAndBack() {
        // The call matches the contact's number, so the first step shows only the first word of
        // that contact's name.
        DeviceProvider.CONTACTS.add(new String[] { "Yael Cohen", "+972541112233" });
        DeviceProvider.CALLS.add("+972541112233");
        Activity step = openFromSettings();
        assertTrue(step instanceof TutorialStepActivity);
        assertEquals("Yael", ((TextView) step.findViewById(R.id.firts_name)).getText().toString());

        MsgCategoryGallery gallery = (MsgCategoryGallery) step.findViewById(R.id.gallery);
        // Position 2 must carry over to the next step's gallery.
        gallery.setSelection(2);
        step = press(step, R.string.title_tutorial_next);
        assertTrue(find(step.getWindow().getDecorView(), step.getString(STEP_TEXTS[1])) != null);
        assertEquals(2, ((MsgCategoryGallery) step.findViewById(R.id.gallery)).getSelectedItemPosition());
        // Cancel goes back to the first step, whose top text is checked.
        step = press(step, R.string.title_cancel);
        assertTrue(find(step.getWindow().getDecorView(), step.getString(STEP_TEXTS[0])) != null);

        for (int i = 1; i < STEP_TEXTS.length; i++) {
            step = press(step, R.string.title_tutorial_next);
            assertTrue(step instanceof TutorialStepActivity);
            assertTrue(find(step.getWindow().getDecorView(), step.getString(STEP_TEXTS[i])) != null);
        }
        // After the last step, next opens the in-call tutorial, showing the title_tutorial_fname
        // text as the name and the first pleasure message.
        step = press(step, R.string.title_tutorial_next);
        assertTrue(step instanceof InCallTutorialActivity);
        assertEquals(step.getString(R.string.title_tutorial_fname),
                ((TextView) step.findViewById(R.id.big_firts_name)).getText().toString());
        assertEquals(step.getString(R.string.pleasure_msg_1),
                ((TextView) step.findViewById(R.id.incoming_message)).getText().toString());
        step = press(step, R.string.title_tutorial_next);
        assertTrue(find(step.getWindow().getDecorView(), step.getString(R.string.title_tutorial_5)) != null);
        Activity after = press(step, R.string.title_tutorial_done);
        assertTrue(!(after instanceof InCallTutorialActivity));
    }

    @Test
    public void withNoLastCallTheTutorialShowsTheUsersOwnNumber() {
        Activity step = openFromSettings();
        assertTrue(step instanceof TutorialStepActivity);
        assertTrue(!step.isFinishing());
        assertEquals(SayWhatApp.getInstance().getProfile().getPhoneNum().toString(),
                ((TextView) step.findViewById(R.id.firts_name)).getText().toString());
    }
}
