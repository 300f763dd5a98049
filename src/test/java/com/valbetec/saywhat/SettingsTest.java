/*
 * Tests the settings screen of a registered user against the local XMPP server, with a second Peer
 * reading the user's card to see what the app uploaded. setUp points HTTP at a local proxy, clears
 * the Facebook account, registers the user and launches straight into settings, which the tests
 * then use through the settings field. The tests cover the profile shown, name and photo uploads,
 * the enable-state dialog and the components it switches, the language dialog, Facebook sign-in
 * and sign-out, calling a picked contact, the links, and uploads refused when the app is off or
 * offline.
 */
package com.valbetec.saywhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.screens.CallerActivity;
import com.valbetec.saywhat.screens.FacebookConnectActivity;
import com.valbetec.saywhat.screens.InnerCallerActivity;
import com.valbetec.saywhat.screens.SettingsActivity;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Device device;
    private String localNum;
    private Peer other;
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        // Facebook's picture is asked through a proxy on this machine that answers nobody.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        // No Facebook account is set at the start, so any sign-in result comes from a test that
        // sets one.
        Facebook.setAccount(null, null, null, null);
        DeviceProvider.install();
        device = new Device();
        localNum = Peer.newLocalNum();
        device.registeredUser("972", localNum, "Dana", "Levi");
        other = new Peer("972", Peer.newLocalNum(), "Other", "Phone");
        // For a registered user the launcher lands on settings, so the tests act on this activity
        // directly.
        settings = device.launch();
    }

    @After
    public void tearDown() {
        other.close();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Loads the user's card as the other account sees it. Each call fetches it again from the
     * server, so repeated calls see the latest upload.
     */
    private VCard card() throws Exception {
        return other.card("972" + localNum);
    }

    /**
     * Runs the action, then waits up to 20 seconds for any sign that it ended: the stored first
     * name differs from the one set up, a toast exists, or an alert dialog exists that is not a
     * progress dialog. Because && binds tighter than ||, the last two dialog tests form one pair.
     */
    private void upload(Runnable action) {
        action.run();
        device.waitFor("the upload", () -> !SayWhatApp.getInstance().getProfile().getFirstName().equals("Dana")
                || ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 20000);
    }

    /**
     * The same button first switches the name field into editing and then submits it, so it is
     * clicked once before and once after setting the text.
     */
    private void editName(String name) {
        settings.findViewById(R.id.edit_name).performClick();
        ((EditText) settings.findViewById(R.id.edit_username)).setText(name);
        settings.findViewById(R.id.edit_name).performClick();
    }

    @Test
    public void aReturningUserSeesTheProfile() {
        assertTrue(device.online());
        assertEquals("Dana Levi", text(R.id.user_name));
        // The number is shown in local form, with a 0 before the local number.
        assertEquals("0" + localNum, text(R.id.text_phonenum));
        assertEquals(settings.getString(R.string.title_enable_saywhat_on), text(R.id.enable));
    }

    @Test
    public void aNewNameReachesTheServer() throws Exception {
        // The double space tests the split: the first word becomes the first name, the rest
        // becomes the last name, and the shown name has single spaces.
        upload(() -> editName("Noa  Bar Lev"));
        assertEquals("Noa", card().getFirstName());
        assertEquals("Bar Lev", card().getLastName());
        assertEquals("Noa Bar Lev", text(R.id.user_name));
        assertEquals("Noa", SayWhatApp.getInstance().getProfile().getFirstName());
    }

    /** The user taps the avatar and the gallery returns its image number n. */
    private void pickImage(int n) {
        View avatar = settings.findViewById(R.id.avatar);
        long now = SystemClock.uptimeMillis();
        // Both events land on the avatar's bottom-right pixel, width minus 1 and height minus 1,
        // which stays inside its bounds; the down and up events together make a tap.
        float x = avatar.getWidth() - 1;
        float y = avatar.getHeight() - 1;
        avatar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        avatar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The gallery's answer is a media content URI ending in n, which the app then looks up to
        // read the image.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + n)));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPickedImageThatTheGalleryCannotFindShowsAnError() {
        // No image was registered, so image 0 cannot be found: an error toast must appear and the
        // screen must stay open.
        pickImage(0);
        assertEquals(settings.getString(R.string.title_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!settings.isFinishing());
    }

    @Test
    public void aPickedPhotoIsShrunkAndReachesTheServer() throws Exception {
        File picked = File.createTempFile("picked", ".png");
        // A solid 400 by 300 bitmap, written to the file as PNG so the app can read it back.
        Bitmap big = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registering the path makes this file the image the gallery returns for pickImage(0).
        DeviceProvider.IMAGES.add(picked.getPath());

        pickImage(0);
        // Polls the card. A failed load counts as not yet uploaded, so a transient server error
        // only delays the wait.
        device.waitFor("the photo on the server", () -> {
            try {
                return card().getAvatar() != null;
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(card().getAvatar(), 0, card().getAvatar().length);
        // Shrinking 400 by 300 to a width of 100 keeps the 4:3 ratio, which gives a height of 75.
        assertEquals(100, sent.getWidth());
        assertEquals(75, sent.getHeight());
        assertEquals(100, SayWhatApp.getInstance().getProfile().getPhoto().getWidth());
    }

    @Test
    public void theStateDialogTurnsTheServiceSideOffAndOn() {
        PackageManager pm = settings.getPackageManager();
        ComponentName caller = new ComponentName(settings, CallerActivity.class);
        ComponentName boot = new ComponentName(settings, SayWhatApp.StartupLauncher.class);

        // Item 0 of the state dialog turns the app off: the service stops, both the caller and
        // boot components are disabled, and the toast shows the first state message.
        settings.findViewById(R.id.enable).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        device.idle();
        assertNull(device.service());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(caller));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
        assertEquals(settings.getResources().getStringArray(R.array.states_message_array)[0],
                ShadowToast.getTextOfLatestToast());
        assertTrue(!SayWhatApp.getInstance().getProfile().isEnabled());

        settings.findViewById(R.id.enable).performClick();
        // Item 2 turns the service back on with call-someone enabled but leaves the caller
        // component disabled; login can take up to 20 seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        device.waitFor("the login", device::online, 20000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(caller));
        assertTrue(SayWhatApp.getInstance().getProfile().isCallSomeoneEnabled());
        assertEquals(settings.getResources().getStringArray(R.array.states_array)[2], text(R.id.enable));

        // Running the application's onCreate again, as a restart would, must keep the caller
        // component disabled and the device online.
        Device.app().onCreate();
        device.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(caller));
        assertTrue(device.online());

        settings.findViewById(R.id.enable).performClick();
        // Item 1 enables the caller component; no wait is needed because the service is already
        // online.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(caller));
        assertTrue(device.online());
    }

    @Test
    public void theLanguageDialogStoresTheCodeAndReopensTheScreen() {
        settings.findViewById(R.id.choose_language).performClick();
        // Item 1 of the language list stores de, then the screen finishes and starts itself again
        // so the new locale applies when the started intent runs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(settings.isFinishing());
        Intent again = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("de", SayWhatApp.getInstance().getProfile().getLangCode());
        device.start(again);
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals(settings.getString(R.string.de),
                ((TextView) device.top().findViewById(R.id.choose_language)).getText().toString());
    }

    @Test
    public void facebookSignInFillsTheNameAndSignOutClearsIt() throws Exception {
        Profile profile = SayWhatApp.getInstance().getProfile();
        // A saved photo exists before sign-in so the test can check that it is removed.
        profile.setPhoto(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        SayWhatApp.getInstance().saveProfile(profile);
        // The account set here is what sign-in returns; the shown Facebook text joins its first
        // and last names, not its full-name value.
        Facebook.setAccount("4", "Mark Z", "Mark", "Zed");
        upload(() -> settings.findViewById(R.id.facebook_login).performClick());
        device.waitFor("the Facebook name", () -> text(R.id.facebook_text).length() > 0, 20000);
        assertEquals("Mark Zed", text(R.id.facebook_text));
        assertEquals("Mark", card().getFirstName());
        assertEquals("Mark", SayWhatApp.getInstance().getFbProfile().getFirstName());
        // Facebook gave no picture (nobody answers here), so the old photo is gone, on the phone too.
        assertNull(card().getAvatar());
        // No file left in the app's files directory may have the local number in its name.
        assertEquals(0, Device.app().getFilesDir().list((dir, name) -> name.contains(localNum)).length);
        assertEquals(settings.getString(R.string.title_facebook_logout), text(R.id.facebook_login));

        // The same button now signs out.
        settings.findViewById(R.id.facebook_login).performClick();
        device.waitFor("the sign-out", () -> SayWhatApp.getInstance().getFbProfile() == null, 5000);
        assertEquals("", text(R.id.facebook_text));
        assertEquals(settings.getString(R.string.title_facebook_login), text(R.id.facebook_login));
    }

    @Test
    public void aPickedContactIsCalledThroughTheApp() {
        // Only one contact is added, so the picked row id 1 resolves and id 7 below does not.
        DeviceProvider.CONTACTS.add(new String[] { "Yael Cohen", "+972541112233" });
        settings.findViewById(R.id.call_someone).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        Intent call = shadowOf(settings).getNextStartedActivity();
        assertEquals(InnerCallerActivity.class.getName(), call.getComponent().getClassName());
        // The number is encoded inside the tel URI, so the plus appears as %2B.
        assertEquals(Uri.parse("tel:" + Uri.encode("+972541112233")), call.getData());

        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals(settings.getString(R.string.title_error), ShadowToast.getTextOfLatestToast());
        // The failed pick must start no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void uploadsNeedTheServiceAndTheNetwork() {
        // With the app turned off through state item 0, a name edit is refused with the off toast
        // and nothing is uploaded.
        settings.findViewById(R.id.enable).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        device.idle();
        editName("Someone Else");
        device.idle();
        assertEquals(settings.getString(R.string.title_saywhat_off), ShadowToast.getTextOfLatestToast());

        // The service is still off, yet clearing the active network gives the no-internet toast,
        // so the network is checked first. Neither attempt changes the stored first name.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        editName("Someone Else");
        device.idle();
        assertEquals(settings.getString(R.string.msg_no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals("Dana", SayWhatApp.getInstance().getProfile().getFirstName());
    }

    @Test
    public void theLinksOpenTheirScreens() {
        settings.findViewById(R.id.btn_about).performClick();
        // Each click starts an activity, and the started intents are read off in the order they
        // were started.
        assertEquals(Uri.parse("http://localhost/about"), shadowOf(settings).getNextStartedActivity().getData());
        settings.findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=com.valbetec.saywhat",
                shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.call_log).performClick();
        assertEquals("com.valbetec.saywhat.screens.CallLogListActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFacebookAnswerWithoutANameClosesTheConnectScreen() {
        // The answer has no first name, which must make the connect screen finish on its own
        // within 10 seconds.
        Facebook.setAccount("5", "Solo", null, "Zed");
        Activity connect = device.start(new Intent(Device.app(), FacebookConnectActivity.class));
        connect.findViewById(R.id.login).performClick();
        device.waitFor("the connect screen to close", connect::isFinishing, 10000);
    }
}
