package com.valbetec.saywhat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import com.valbetec.saywhat.jabber.JabberService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's part in tests: starts activities from the manifest as the system would,
 * follows the activities they start, runs the app's service, and gives AsyncTask a thread pool as
 * the platform does for apps targeting API 12 or lower.
 */
public final class Device {

    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

    private int indexOf(Activity activity) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get() == activity) {
                return i;
            }
        }
        return -1;
    }

    private ServiceController<JabberService> mService;

    private JabberService.JabberClientBinder mBinder;

    public Device() {
        // A pool of threads as the platform gives targets of API 12 and lower, fresh for each
        // test as for a new process: work left running by an earlier test does not hold it.
        AsyncTask.setDefaultExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        Platform.Services.device = this;
        idle();
    }

    /**
     * Starts and stops JabberService as the system does when the app asks, and gives its binder
     * to the app's bindService calls while it runs.
     */
    public void services() {
        ShadowApplication system = shadowOf(app());
        ComponentName name = new ComponentName(app(), JabberService.class);
        if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
            Platform.Services.CALLS.add("stop");
        }
        String call;
        while ((call = Platform.Services.CALLS.poll()) != null) {
            if ("start".equals(call) && mService == null) {
                Intent intent = new Intent(app(), JabberService.class);
                mService = Robolectric.buildService(JabberService.class, intent);
                // onCreate without the controller's idling, so that the app's pending bind gets
                // the binder
                mService.get().onCreate();
                mBinder = (JabberService.JabberClientBinder) mService.get().onBind(intent);
                system.setComponentNameAndServiceForBindService(name, mBinder);
            } else if ("stop".equals(call) && mService != null) {
                mService.get().onDestroy();
                mService = null;
                mBinder = null;
                system.setComponentNameAndServiceForBindService(name, null);
            }
        }
    }

    public JabberService service() {
        return mService == null ? null : mService.get();
    }

    /** The running service's binder, null while the service does not run. */
    public JabberService.JabberClientBinder binder() {
        return mBinder;
    }

    public boolean online() {
        return mBinder != null && mBinder.checkState(JabberService.JabberClientBinder.STATE_ONLINE);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity of the manifest. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            Activity below = top();
            ActivityController<? extends Activity> under = below == null ? null : stack.get(indexOf(below));
            if (under != null) {
                under.pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            stack.add(c);
            c.start().postCreate(null).resume().visible().topActivityResumed(true);
            if (under != null) {
                under.stop();
                stopped.add(under);
            }
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts, one after the other, the app's activities that the shown one starts. */
    public Activity follow() {
        Activity top = top();
        Intent next;
        while (top != null && (next = shadowOf(top).getNextStartedActivity()) != null) {
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(app().getPackageName())) {
                break;
            }
            top = start(next);
        }
        return top();
    }

    /** The topmost activity that is not finishing, after closing those that finished. */
    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Hands each finished activity's result to the activity that started it, and closes it. */
    public Activity finishAndReturn() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (a.isFinishing() && !a.isDestroyed()) {
                int j = i - 1;
                while (j >= 0 && stack.get(j).get().isDestroyed()) {
                    j--;
                }
                if (j >= 0) {
                    Activity parent = stack.get(j).get();
                    Intent started = a.getIntent();
                    shadowOf(parent).receiveResult(started, shadowOf(a).getResultCode(),
                            shadowOf(a).getResultIntent());
                }
                if (stopped.remove(c)) {
                    c.destroy();
                } else {
                    c.pause().stop().destroy();
                }
                idle();
            }
        }
        Activity shown = top();
        if (shown != null && stopped.remove(stack.get(indexOf(shown)))) {
            stack.get(indexOf(shown)).restart().start().resume().topActivityResumed(true);
            idle();
        }
        return top();
    }

    public void idle() {
        services();
        shadowOf(Looper.getMainLooper()).idle();
        services();
    }

    /** Lets the main looper run while background work goes on, until the condition holds. */
    public void waitFor(String what, java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An SMS reaches the phone: the inbox gets it and SMS_RECEIVED goes out as the system sends it. */
    public void receiveSms(String from, String body) {
        DeviceProvider.SMS_INBOX.add(new String[] { from, body, String.valueOf(System.currentTimeMillis()) });
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { deliverPdu(from, body) });
        intent.putExtra("format", "3gpp");
        app().sendOrderedBroadcast(intent, null);
        idle();
    }

    /** A GSM SMS-DELIVER PDU in the 7-bit default alphabet (ASCII digits, letters and '-'). */
    static byte[] deliverPdu(String from, String body) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        for (int i = 0; i < 7; i++) {
            pdu.write(i == 6 ? 0x00 : 0x11);
        }
        pdu.write(body.length());
        int bits = 0;
        int count = 0;
        for (char ch : body.toCharArray()) {
            bits |= (ch & 0x7F) << count;
            count += 7;
            while (count >= 8) {
                pdu.write(bits & 0xFF);
                bits >>>= 8;
                count -= 8;
            }
        }
        if (count > 0) {
            pdu.write(bits & 0xFF);
        }
        return pdu.toByteArray();
    }

    /**
     * A phone whose user registered before: the account is on the server, the SIM gives the
     * number, the app's saved profile is on the phone, and the app's process starts.
     */
    /** The phone of Dana Levi, registered before with a fresh number; returns her full number. */
    public String registeredUser() throws Exception {
        String localNum = Peer.newLocalNum();
        registeredUser("972", localNum, "Dana", "Levi");
        return "972" + localNum;
    }

    public void registeredUser(String countryCode, String localNum, String firstName, String lastName)
            throws Exception {
        startsRegistered(countryCode, localNum, firstName, lastName);
        waitFor("the login", this::online, 20000);
    }

    /** As registeredUser, but returns once the app's process has started, before the login ends. */
    public void startsRegistered(String countryCode, String localNum, String firstName, String lastName)
            throws Exception {
        new Peer(countryCode, localNum, firstName, lastName).close();
        shadowOf((android.telephony.TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setLine1Number("+" + countryCode + localNum);
        com.valbetec.saywhat.profile.ProfileManager.obtainInstance(() -> app()).saveProfile(countryCode + localNum,
                com.valbetec.saywhat.profile.ProfileManager.createNew(new com.valbetec.saywhat.model.PhoneNum(
                        countryCode, localNum), firstName, lastName, true, false, null, null, null));
        app().onCreate();
    }

    /** The phone's call state changes: listeners hear it, then the system's broadcast goes out. */
    public void callState(int state, String number) {
        shadowOf((android.telephony.TelephonyManager) app().getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setCallState(state, number);
        Intent changed = new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        changed.putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state == 0
                ? android.telephony.TelephonyManager.EXTRA_STATE_IDLE : state == 1
                ? android.telephony.TelephonyManager.EXTRA_STATE_RINGING
                : android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK);
        changed.putExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app().sendBroadcast(changed);
        idle();
    }

    /** The phone app is on top, as during a call. */
    public void phoneAppOnTop() {
        android.app.ActivityManager.RunningTaskInfo phone = new android.app.ActivityManager.RunningTaskInfo();
        phone.topActivity = new ComponentName("com.android.phone", "com.android.phone.InCallScreen");
        shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(phone));
    }

    /** The app's window shown over the phone app, or null. */
    public static android.view.View overlay() {
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(
                app().getSystemService(android.content.Context.WINDOW_SERVICE));
        for (android.view.View v : windows.getViews()) {
            if (v.findViewById(R.id.calling_title) != null || v.findViewById(R.id.send_button) != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * A finger's tap at the view's centre, dispatched to its window at that point; the view must
     * lie whole inside the window at its full height.
     */
    public void tap(android.view.View view) {
        android.view.View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        org.junit.Assert.assertTrue("whole inside the window: " + at[0] + "," + at[1] + " " + view.getWidth()
                + "x" + view.getHeight() + " in " + window.getWidth() + "x" + window.getHeight(), at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight()
                && view.getHeight() >= Math.max(view.getMinimumHeight(), view.getLayoutParams().height));
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
