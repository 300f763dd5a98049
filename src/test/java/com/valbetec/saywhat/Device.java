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
 * follows the activities they start, and gives AsyncTask the pool executor that the platform
 * gives apps targeting API 12 or lower.
 */
public final class Device {

    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    private ServiceController<JabberService> mService;

    public Device() {
        AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        idle();
    }

    /**
     * Starts and stops JabberService as the system does when the app asks, and gives its binder
     * to the app's bindService calls while it runs.
     */
    public void services() {
        ShadowApplication system = shadowOf(app());
        ComponentName name = new ComponentName(app(), JabberService.class);
        if (mService != null && (system.getNextStoppedService() != null
                || shadowOf(mService.get()).isStoppedBySelf())) {
            mService.destroy();
            mService = null;
            system.setComponentNameAndServiceForBindService(name, null);
        }
        Intent started;
        while ((started = system.getNextStartedService()) != null) {
            if (mService == null) {
                mService = Robolectric.buildService(JabberService.class, started).create();
                system.setComponentNameAndServiceForBindService(name, mService.get().onBind(started));
            }
            mService.startCommand(0, 1);
        }
    }

    public JabberService service() {
        return mService == null ? null : mService.get();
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
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            stack.add(c);
            services();
            c.start().postCreate(null).resume().visible().topActivityResumed(true);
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
                if (i > 0) {
                    Activity parent = stack.get(i - 1).get();
                    Intent started = a.getIntent();
                    shadowOf(parent).receiveResult(started, shadowOf(a).getResultCode(),
                            shadowOf(a).getResultIntent());
                }
                c.pause().stop().destroy();
                idle();
            }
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
}
