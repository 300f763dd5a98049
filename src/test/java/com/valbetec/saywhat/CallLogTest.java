/*
 * Robolectric tests of the call-log list and detail screens on a simulated device with a contacts
 * provider and a registered user. Each test writes messages straight into CallLogsDb and opens the
 * list from the settings screen. The list loads asynchronously, so each test waits for the adapter
 * count before it checks rows, opens a user's messages, places a call from the menu or deletes a
 * message.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.db.CallLogsDb;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.model.User;
import com.valbetec.saywhat.screens.CallLogDetailActivity;
import com.valbetec.saywhat.screens.CallLogListActivity;
import com.valbetec.saywhat.screens.InnerCallerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    private Device device;
    private User me;

    /**
     * me is built after registeredUser, from the profile's phone number, and is used as the sender
     * of every logged message.
     */
    @Before
    public void setUp() throws Exception {
        DeviceProvider.install();
        device = new Device();
        device.registeredUser();
        me = new User(SayWhatApp.getInstance().getProfile().getPhoneNum().toString(), "Dana", "Levi");
    }

    /**
     * Stores one message between me and the given number. The other user's first name is the
     * number and the last name is empty, so a row with no matching contact reads "number " with a
     * trailing space. The time value sets the order of actions.
     */
    private void log(int callType, String number, long time, String text, int category) {
        CallLogsDb db = SayWhatApp.getInstance().getCallLogsDb();
        db.addMessage(new Message(callType, new User(me.getUserName(), "Dana", "Levi"),
                new User(number, number, ""), time, text, category));
    }

    /**
     * Opens the call log from the launched settings screen. The list loads in an AsyncTask, so the
     * method waits up to 5000 ms until the adapter holds the expected number of users.
     */
    private Activity openCallLog(int users) {
        Activity settings = device.launch();
        settings.findViewById(R.id.call_log).performClick();
        Activity list = device.follow();
        assertTrue(list instanceof CallLogListActivity);
        device.waitFor("the call log", () -> ((ListView) list.findViewById(R.id.callList)).getAdapter().getCount() == users,
                5000);
        return list;
    }

    /**
     * Builds a fresh view for that position and returns the title text that getView wrote into it.
     */
    private String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void theListShowsEachUserOnceAndOpensTheirMessages() {
        // The contact's number has a leading plus and the logged number does not, yet the row
        // still shows "Yael Cohen", so the lookup matches the two forms.
        DeviceProvider.CONTACTS.add(new String[] { "Yael Cohen", "+972541112233" });
        log(1, "972541112233", 1000, "Call me back", 1);
        log(0, "972549998877", 2000, "In a meeting", 3);
        log(0, "972541112233", 3000, "com.valbetec.saywhat:drawable/heart_off", 4);
        Activity list = openCallLog(2);
        ListView users = (ListView) list.findViewById(R.id.callList);
        // Row order is not asserted here; the test compares the two titles as a set and finds
        // Yael's position from the first row.
        java.util.Set<String> names = new java.util.HashSet<>(java.util.Arrays.asList(row(users, 0), row(users, 1)));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Yael Cohen", "972549998877 ")), names);
        int yael = row(users, 0).equals("Yael Cohen") ? 0 : 1;
        assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());

        users.performItemClick(users.getAdapter().getView(yael, null, users), yael, 0);
        Activity detail = device.follow();
        assertTrue(detail instanceof CallLogDetailActivity);
        ListView messages = (ListView) detail.findViewById(R.id.MsgListView);
        // Yael's two messages, logged at times 1000 and 3000, both appear on her detail screen.
        assertEquals(2, messages.getAdapter().getCount());
        View newest = messages.getAdapter().getView(0, null, messages);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.icon).getVisibility());

        assertTrue(shadowOf(detail).clickMenuItem(R.id.callItem));
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(InnerCallerActivity.class.getName(), call.getComponent().getClassName());
        // The menu call goes to InnerCallerActivity with the contact's number, plus sign included.
        assertEquals(Uri.parse("tel:+972541112233"), call.getData());
    }

    @Test
    public void anEmptyLogSaysSo() {
        // With zero users, the wait condition holds at once. The loop then lets time pass and the
        // looper run ten times, so a late load would have had time to fill the list before the
        // empty view is checked.
        Activity list = openCallLog(0);
        for (int i = 0; i < 10; i++) {
            device.waitFor("a while", () -> true, 100);
            device.idle();
        }
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
        assertEquals(list.getString(R.string.msg_empty_call_log),
                ((TextView) list.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void deletingTheLastMessageRemovesTheUser() {
        log(0, "972549998877", 2000, "In a meeting", 3);
        // The user ending in 8877 acts last, at time 2000 against 1000, so it sits at position 0
        // and is the one opened and emptied below; the survivor is the user ending in 2233.
        log(1, "972541112233", 1000, "Call me back", 1);
        Activity list = openCallLog(2);
        ListView users = (ListView) list.findViewById(R.id.callList);
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        Activity detail = device.follow();
        ListView messages = (ListView) detail.findViewById(R.id.MsgListView);
        // The long click opens a confirmation dialog, and its positive button deletes the message.
        // That was the user's only message, so the detail screen finishes.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        assertTrue(detail.isFinishing());

        // Returning to the list runs onResume again, and that reload drops the deleted user.
        Activity back = device.finishAndReturn();
        assertTrue(back instanceof CallLogListActivity);
        device.waitFor("the list again", () -> users.getAdapter().getCount() == 1, 5000);
        assertEquals("972541112233 ", row(users, 0));
    }

    @Test
    public void categoryMessagesKeepTheirCallType() {
        // This test logs nothing, so the messages it reads are already in the database after
        // setUp.
        CallLogsDb db = SayWhatApp.getInstance().getCallLogsDb();
        assertEquals(1, db.getMessagesByCategoryId(2, 1).get(0).getTypeCall());
        assertEquals(0, db.getMessagesByCategoryId(4, 0).get(0).getTypeCall());
    }
}
