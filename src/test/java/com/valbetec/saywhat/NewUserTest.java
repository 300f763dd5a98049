/*
 * Tests how the app handles a contact who joins: a Peer on the local XMPP server sends the
 * NEW_USER command to the registered device's number, and the tests check the notification raised,
 * the screen its intent opens and the call that screen starts. setUp installs the provider,
 * registers the device user and logs a fresh peer in. tearDown disconnects the peer after each
 * test. The second test shows that the command is dropped when the sender matches no stored
 * contact.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.valbetec.saywhat.screens.InnerCallerActivity;
import com.valbetec.saywhat.screens.NewUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewUserTest {

    private Device device;
    private Peer newUser;
    /**
     * The registered user's number, used as the address the peer sends to; Peer.send turns it into
     * number@localhost.
     */
    private String myNum;

    @Before
    public void setUp() throws Exception {
        DeviceProvider.install();
        device = new Device();
        myNum = device.registeredUser();
        newUser = new Peer("972", Peer.newLocalNum(), "Omer", "Katz");
    }

    @After
    public void tearDown() {
        newUser.close();
    }

    /**
     * Reads every notification posted so far through Robolectric's NotificationManager shadow. The
     * command arrives on the network asynchronously, so callers poll this instead of reading it
     * once.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so the screen lays out as shown
    public void aContactWhoJoinedIsShownAndCanBeCalled() {
        // The stored contact has a leading plus that Peer.number lacks, so the test also checks
        // matching across that prefix.
        DeviceProvider.CONTACTS.add(new String[] { "Omer Katz", "+" + newUser.number() });
        newUser.send(myNum, "CMD: NEW_USER");
        // Waits up to 10 seconds for exactly one notification; a second one would keep the
        // condition false until the timeout.
        device.waitFor("the notification", () -> notifications().size() == 1, 10000);
        Notification joined = notifications().get(0);
        assertEquals(Device.app().getString(R.string.msg_new_contact) + " Omer Katz",
                shadowOf(joined).getContentTitle().toString());

        // The intent saved in the notification's PendingIntent is started directly, as a tap would
        // start it, and is kept so the screen can be reopened below.
        Intent open = shadowOf(joined.contentIntent).getSavedIntent();
        Activity screen = device.start(open);
        assertTrue(screen instanceof NewUserActivity);
        assertEquals("Omer Katz", ((TextView) screen.findViewById(R.id.new_user_name)).getText().toString());
        assertEquals("Omer", ((TextView) screen.findViewById(R.id.txt_new_user_first_name)).getText().toString());
        // Opening the screen must have cancelled the notification.
        assertTrue(notifications().isEmpty());
        // maybe_later only finishes the screen, so the same intent is started again to open a
        // fresh instance for the call path.
        device.tap(screen.findViewById(R.id.maybe_later));
        assertTrue(screen.isFinishing());

        screen = device.start(open);
        device.tap(screen.findViewById(R.id.call));
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(InnerCallerActivity.class.getName(), call.getComponent().getClassName());
        // The call target keeps the plus form of the contact's number.
        assertEquals(Uri.parse("tel:+" + newUser.number()), call.getData());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCommandFromANumberThatIsNoContactIsIgnored() {
        DeviceProvider.CONTACTS.add(new String[] { "Somebody", "+972540000000" });
        newUser.send(myNum, "CMD: NEW_USER");
        // No event signals that the command was dropped, so the main looper is advanced 30 times
        // by 100 ms (three seconds in all) before checking that nothing was posted.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(notifications().isEmpty());
    }
}
