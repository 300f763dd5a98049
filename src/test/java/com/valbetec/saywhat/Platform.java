package com.valbetec.saywhat;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Where Robolectric's shadows differ from the platform the app was written for. */
public final class Platform {

    private Platform() {
    }

    /**
     * Managed dialogs as the platform runs them: Robolectric's own showDialog asks only
     * onCreateDialog(int), where the platform asks onCreateDialog(int, Bundle), which the app
     * overrides.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {

        @RealObject
        private Activity mActivity;

        @Implementation
        @Override
        protected void showDialog(int id) {
            reflector(Direct_.class, mActivity).showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct_.class, mActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Direct_.class, mActivity).dismissDialog(id);
        }

        @ForType(Activity.class)
        interface Direct_ {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);
        }
    }

    /**
     * Hands the app's startService and stopService calls to Device at once, so that it runs the
     * service as the system does before the app's bindService asks for it. Robolectric lists
     * bindService calls among the started services, and looks up the binder when bindService is
     * called.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {

        static final ConcurrentLinkedQueue<String> CALLS = new ConcurrentLinkedQueue<>();

        /** The device that runs the services, as soon as the app asks. */
        static Device device;

        @Resetter
        public static void reset() {
            CALLS.clear();
            device = null;
        }

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            CALLS.add("start");
            ComponentName name = super.startService(service);
            if (device != null) {
                device.services();
            }
            return name;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            CALLS.add("stop");
            boolean stopped = super.stopService(service);
            if (device != null) {
                device.services();
            }
            return stopped;
        }
    }

    /**
     * The phone's SMS stack splits a long text: Robolectric's SmsManager asks a telephony service
     * that it does not have.
     */
    @Implements(android.telephony.SmsManager.class)
    public static class Sms extends org.robolectric.shadows.ShadowSmsManager {

        @Implementation
        protected java.util.ArrayList<String> divideMessage(String text) {
            java.util.ArrayList<String> parts = new java.util.ArrayList<>();
            int size = text.length() <= 160 ? 160 : 153;
            for (int i = 0; i < text.length(); i += size) {
                parts.add(text.substring(i, Math.min(text.length(), i + size)));
            }
            return parts;
        }
    }
}
