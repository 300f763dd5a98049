/*
 * Static helpers for the app's screens and services: showing and hiding the soft keyboard,
 * decoding bitmaps at a reduced size, converting dips to pixels, checking, normalizing and
 * display-formatting phone numbers, retrying a task, switching the locale, sending SMS with sent
 * and delivered callbacks, building colored rectangle and triangle drawables, and tracking
 * analytics events. Phone number code parses with libphonenumber against the region code of the
 * profile held by the SayWhatApp singleton, so that profile must be loaded before those calls. The
 * same singleton supplies the config properties (font paths, jabber service), resources and
 * notification ids used by the other helpers. The SMS path has two steps: sendSMSMessage posts a
 * delayed task on the caller's looper, and that task registers one-shot receivers before handing
 * the text to SmsManager.
 */
package com.valbetec.saywhat.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.model.CategoryMessage;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.screens.CallerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Not instantiable: the constructor is private and every member is static.
 */
public final class Helper {

    private static final String TAG = "SayWhat.Helper";

    
    /**
     * Toggles the input method rather than forcing it open, so if the keyboard is already showing
     * this call hides it; the view argument plays no part.
     */
    public static void showSoftKeyboard(Context ctx, View textView) {
        InputMethodManager mgr = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideSoftKeyboard(Context ctx, View textView) {
        InputMethodManager mgr = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must be attached to a window for the
        // keyboard to be hidden.
        mgr.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    /**
     * Decodes in two passes: first only the dimensions, then the pixels with a sample size that
     * fits both requested sides. Example: a 1000x600 image with 300x300 requested gives
     * heightRatio 2 and widthRatio 4, so inSampleSize is 4 and the result is about 250x150. With
     * neither size positive it decodes at full size.
     */
    public static Bitmap shrinkBitmap(Context context, int resourseId,
            int deisreWidth, int desireHeight) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

        if (deisreWidth > 0 || desireHeight > 0) {
            // In bounds-only mode decodeResource returns no bitmap and only fills outWidth and
            // outHeight.
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(),
                    resourseId, bmpFactoryOptions);

            // A size that is not positive leaves that side free.
            int heightRatio = desireHeight > 0 ? (int) Math.ceil(bmpFactoryOptions.outHeight
                    / (float) desireHeight) : 0;
            int widthRatio = deisreWidth > 0 ? (int) Math.ceil(bmpFactoryOptions.outWidth
                    / (float) deisreWidth) : 0;

            // Ratios of 0 or 1 leave inSampleSize at its default, so an image already within
            // bounds is never scaled up or down. BitmapFactory may round the chosen value down to
            // a power of two.
            if (heightRatio > 1 || widthRatio > 1) {
                if (heightRatio > widthRatio) {
                    bmpFactoryOptions.inSampleSize = heightRatio;
                } else {
                    bmpFactoryOptions.inSampleSize = widthRatio;
                }
            }

            // Must be reset; otherwise the second decode would also return no pixels.
            bmpFactoryOptions.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeResource(context.getResources(),
                resourseId, bmpFactoryOptions);
    }

    /**
     * Same two-pass sizing as the resource overload, but reads from a file path; BitmapFactory
     * returns null if the file cannot be decoded.
     */
    public static Bitmap shrinkBitmap(String pathToFile, int deisreWidth,
            int desireHeight) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

        if (deisreWidth > 0 || desireHeight > 0) {
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathToFile,
                    bmpFactoryOptions);

            // A size that is not positive leaves that side free.
            int heightRatio = desireHeight > 0 ? (int) Math.ceil(bmpFactoryOptions.outHeight
                    / (float) desireHeight) : 0;
            int widthRatio = deisreWidth > 0 ? (int) Math.ceil(bmpFactoryOptions.outWidth
                    / (float) deisreWidth) : 0;

            if (heightRatio > 1 || widthRatio > 1) {
                if (heightRatio > widthRatio) {
                    bmpFactoryOptions.inSampleSize = heightRatio;
                } else {
                    bmpFactoryOptions.inSampleSize = widthRatio;
                }
            }

            bmpFactoryOptions.inJustDecodeBounds = false;
        }

        return BitmapFactory.decodeFile(pathToFile, bmpFactoryOptions);
    }

    /**
     * Scales by the screen density and truncates toward zero, e.g. 3 dips at density 1.5 is 4.5
     * and becomes 4 pixels.
     */
    public static final int toPixels(int sizeInDips, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sizeInDips, context.getResources().getDisplayMetrics());
    }

    /**
     * Only the length is checked, 7 to 15 characters inclusive, so separators and letters count
     * toward it; null or empty gives false.
     */
    public static final boolean validateShortPhoneNum(String enteredPhoneNum) {
        return !TextUtils.isEmpty(enteredPhoneNum)
                && enteredPhoneNum.length() >= 7
                && enteredPhoneNum.length() <= 15;
    }

    private Helper() {
    }

    /**
     * propName is a key in the app config whose value is a path inside the assets folder.
     */
    public static final Typeface getTypeface(Context ctx, String propName) {
        final Properties config = SayWhatApp.getInstance().getConfig();
        String fontPath = config.getProperty(propName);

        return Typeface.createFromAsset(ctx.getAssets(), fontPath);
    }

    public static final String getDateByLong(long aDate) {
        // The time is rendered in the device's default time zone; Locale.US keeps the digits ASCII
        // whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yy",
                Locale.US);
        Date date = new Date(aDate);

        return dateFormat.format(date);
    }

    /**
     * Returns the number as international digits without the plus, or null when the input is null,
     * cannot be parsed or has an impossible length. Example: "0123 456 789" loses its leading
     * zero, is parsed as a national number of the profile region, formatted as "+CC 123 456 789",
     * then stripped to "CC123456789".
     */
    public static final String normalizePhoneNum(String pn) {
        String phoneNumStr = null;

        if (Log.DEBUG) {
            Log.d("PNRecognizer", "before recognizing: pn=" + pn);
        }

        if (pn != null) {
            String rawPhoneNum = pn;

            // Removes every leading zero, so the parser always sees the rest as a national number
            // of the profile's region.
            while (rawPhoneNum.startsWith("0")) {
                rawPhoneNum = rawPhoneNum.substring(1);
            }

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNum;
            try {
                // Requires a loaded profile; a null profile would throw here, outside the catch.
                String countryCode = SayWhatApp.getInstance().getProfile()
                        .getRegionCode();
                phoneNum = phoneUtil.parse(rawPhoneNum, countryCode);
            } catch (NumberParseException e) {
                e.printStackTrace();

                if (Log.DEBUG) {
                    Log.d("PNRecognizer", "return null; reason: "
                            + e.toString());
                }

                return phoneNumStr;
            }

            // isPossibleNumber checks only the length for the parsed country, not whether the
            // number is assigned.
            if (!phoneUtil.isPossibleNumber(phoneNum)) {
                if (Log.DEBUG) {
                    Log.d("PNRecognizer",
                            "return null; reason: !phoneUtil.isPossibleNumber(phoneNum)");
                }

                return phoneNumStr;
            }

            phoneNumStr = phoneUtil.format(phoneNum,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // strip unnecessary symbols
            phoneNumStr = PhoneNumberUtils.stripSeparators(phoneNumStr);

            if (phoneNumStr.startsWith("+")) {
                phoneNumStr = phoneNumStr.substring(1);
            }

            if (Log.DEBUG) {
                Log.d("PNRecognizer", "after recognizing: pn=" + phoneNumStr);
            }
        }

        return phoneNumStr;
    }

    /**
     * Builds the jabber user name "<phone>@<service>", taking the service from the config key; the
     * phone string is used as given.
     */
    public static final String toJabberUName(String phoneNum) {
        final Properties config = SayWhatApp.getInstance().getConfig();
        return phoneNum + "@" + config.getProperty(Consts.CONFIG_JABBER_SERVICE);
    }

    /**
     * Runs the task up to tryNum times on the calling thread. The first tryNum-1 failures are
     * logged and each is followed by a tryDelay ms sleep, while the last attempt runs outside any
     * try, so its exception reaches the caller. Example: tryNum 3 gives two guarded attempts and
     * one unguarded; tryNum 1 skips the loop. Errors that are not Exceptions propagate at once.
     */
    public static final void execute(final Runnable task, int tryNum,
            int tryDelay) {
        if (tryNum <= 0) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < tryNum - 1; i++) {
            try {
                task.run();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(tryDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // last try. If exception will be occur - rethrow it to the client.
        task.run();
    }

    /**
     * Changes both the JVM default locale and this Resources configuration; newLocale is taken as
     * a language code, and only resources looked up afterwards through this object use it.
     */
    public static final void updateConfig(Context ctx, String newLocale) {
        Configuration config = ctx.getResources().getConfiguration();
        Locale locale = new Locale(newLocale);
        Locale.setDefault(locale);
        config.locale = locale;
        ctx.getResources().updateConfiguration(config,
                ctx.getResources().getDisplayMetrics());
    }

    public static String retrieveMessage(Context ctx, CategoryMessage msg) {
        // fall back to the string resource when the message has no text
        if (TextUtils.isEmpty(msg.getText())) {
            return ctx.getString(msg.getStringResourseId());
        }
        return msg.getText();
    }

    /**
     * Callbacks run on the main thread, where the receivers registered without a handler are
     * invoked. messageSent reports whether the sent result was RESULT_OK; messageDelivered fires
     * only for a successful delivery report.
     */
    public static interface MessageSendListener {

        public void messageSent(boolean ok);

        public void messageDelivered();
    }

    /**
     * Without a listener the text is sent with no pending intents and no receivers. With one, each
     * list holds a single intent, so one sent and one delivered broadcast are requested whatever
     * the number of parts.
     */
    private static void sendSMS(final Context ctx, final String phoneNum,
            final String msgText, MessageSendListener msgSendListener) {
        final int nitifId = SayWhatApp.getInstance().getNextNotificationId();
        // A fresh "sms:<id>" data URI per call keeps these PendingIntents distinct. With request
        // code 0 and the same action they would otherwise be one shared PendingIntent, and each
        // receiver could not tell its own broadcast apart.
        final Uri uri = Uri.parse("sms:" + Integer.toString(nitifId));

        SmsManager smsMgr = SmsManager.getDefault();
        ArrayList<String> parts = smsMgr.divideMessage(msgText);
        ArrayList<PendingIntent> sentPendingIntentList = null;
        ArrayList<PendingIntent> deliveredPendingIntentList = null;

        if (msgSendListener != null) {
            Intent sentIntent = new Intent(
                    CallerActivity.ACTION_SMS_SENT);
            sentIntent.setData(uri);
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(
                    ctx, 0, sentIntent, 0);

            // One-shot: it unregisters itself on the first broadcast carrying its own URI and
            // ignores broadcasts for other sends.
            BroadcastReceiver sentReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getData() != null
                            && intent.getData().equals(uri)) {
                        context.unregisterReceiver(this);
                        // The result code is the one the SMS service set when firing the sent
                        // intent.
                        msgSendListener.messageSent(getResultCode() == Activity.RESULT_OK);
                    }
                }
            };

            IntentFilter sentFilter = new IntentFilter(
                    CallerActivity.ACTION_SMS_SENT);
            // The data scheme is required: an intent that carries data does not match a filter
            // that declares no scheme.
            sentFilter.addDataScheme("sms");
            ctx.registerReceiver(sentReceiver, sentFilter);

            Intent deliveredIntent = new Intent(
                    CallerActivity.ACTION_SMS_DELIVERED);
            deliveredIntent.setData(uri);
            PendingIntent deliveredPendingIntent = PendingIntent
                    .getBroadcast(ctx, 0, deliveredIntent, 0);

            BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getData() != null
                            && intent.getData().equals(uri)) {
                        context.unregisterReceiver(this);

                        // Failed delivery reports unregister the receiver but call nothing on the
                        // listener.
                        if (getResultCode() == Activity.RESULT_OK) {
                            msgSendListener.messageDelivered();
                        }
                    }
                }
            };

            IntentFilter deliveredFilter = new IntentFilter(
                    CallerActivity.ACTION_SMS_DELIVERED);
            deliveredFilter.addDataScheme("sms");
            ctx.registerReceiver(deliveredReceiver, deliveredFilter);

            sentPendingIntentList = new ArrayList<PendingIntent>(
                    parts.size());
            sentPendingIntentList.add(sentPendingIntent);
            deliveredPendingIntentList = new ArrayList<PendingIntent>(
                    parts.size());
            deliveredPendingIntentList.add(deliveredPendingIntent);
        }

        // divideMessage splits long text into parts that fit one SMS each.
        smsMgr.sendMultipartTextMessage(phoneNum, null, parts,
                sentPendingIntentList, deliveredPendingIntentList);
    }

    /**
     * The send runs after delay ms on a Handler bound to the calling thread's looper, so this must
     * be called from a thread with a looper. msgText must be non-null, since the debug log reads
     * its length and shows only its first five characters.
     */
    public static void sendSMSMessage(Context context, final String phoneNum,
            final String msgText, final MessageSendListener msgSendListener,
            long delay) {
        if (Log.DEBUG) {
            Log.d(TAG, "sendSMSMessage: phoneNum=" + phoneNum + ", msgText="
                    + (msgText.length() > 5 ? msgText.substring(0, 5) + "..." : msgText));
        }

        DebugUtils.showDebugToast(SayWhatApp.getInstance(),
                "sendSMSMessage: phoneNum=" + phoneNum + ", msgText=" + msgText);

        // The application context is captured so the receivers registered by sendSMS belong to the
        // application rather than to the calling screen.
        final Context appContext = context.getApplicationContext();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendSMS(appContext, phoneNum, msgText, msgSendListener);
            }
        }, delay);
    }

    /**
     * The way the apex of a triangle from generateTriangleShape points.
     */
    public enum Direction {
        NORTH, SOUTH, EAST, WEST,
    }

    
    /**
     * color is a color resource id resolved through the application context; ctx only supplies the
     * window width used as the intrinsic width.
     */
    public static ShapeDrawable generateShapeDrawable(Context ctx, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setColor(
                SayWhatApp.getInstance().getApplicationContext().getResources()
                        .getColor(color));
        drawable.setIntrinsicWidth(getWindowWidth(ctx));

        return drawable;
    }

    public static int getWindowWidth(Context ctx) {
        WindowManager winMgr = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();

        // Width in pixels of the default display in its current orientation.
        return display.getWidth();
    }

    /**
     * The size comes from the triangle_height and triangle_width dimensions and the color is
     * resolved once, when the drawable is built.
     */
    public static ShapeDrawable generateTriangleShape(Context ctx, final Direction direction,
            int colorResourse) {
        final int color = SayWhatApp.getInstance().getApplicationContext()
                .getResources().getColor(colorResourse);
        final int height = (int) getResources().getDimension(R.dimen.triangle_height);
        final int width = (int) getResources().getDimension(R.dimen.triangle_width);
        Shape shape = new Shape() {

            @Override
            public void draw(Canvas canvas, Paint paint) {
                // The Paint passed in is not used; each draw builds its own fill paint in the
                // captured color.
                Paint p = new Paint();
                p.setStyle(Paint.Style.FILL);
                p.setColor(color);

                Path path = getEquilateralTriangle(width, height, direction);
                canvas.drawPath(path, p);
            }
        };
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        // Sizes the shape to the same box as the drawable's intrinsic size.
        shape.resize(width, height);

        return drawable;
    }

    /**
     * Resources of the application context, independent of any screen's context.
     */
    public static Resources getResources() {
        return SayWhatApp.getInstance().getApplicationContext().getResources();
    }

    /**
     * Will generate triangle
     * 
     * @param w
     *            - width
     * @param h
     *            - height
     */
    public static Path getEquilateralTriangle(int w, int h, Direction direction) {
        // The triangle fills the whole w x h box, with its base on one edge and its apex at the
        // middle of the opposite edge. Example with w=20, h=10 and NORTH: (0,10), (20,10) and apex
        // (10,0); EAST gives base (0,0)-(0,10) and apex (20,5).
        Point p1 = null;
        Point p2 = null;
        Point p3 = null;

        if (direction == Direction.NORTH) {
            p1 = new Point(0, h);
            p2 = new Point(p1.x + w, p1.y);
            p3 = new Point(p1.x + w / 2, p1.y - h);
        } else if (direction == Direction.SOUTH) {
            p1 = new Point(0, 0);
            p2 = new Point(p1.x + w, p1.y);
            p3 = new Point(p1.x + w / 2, p1.y + h);
        } else if (direction == Direction.EAST) {
            p1 = new Point(0, 0);
            p2 = new Point(p1.x, p1.y + h);
            p3 = new Point(p1.x + w, p1.y + h / 2);
        } else if (direction == Direction.WEST) {
            p1 = new Point(w, 0);
            p2 = new Point(p1.x, p1.y + h);
            p3 = new Point(p1.x - w, p1.y + h / 2);
        }

        // direction must not be null, or p1 stays null and the moveTo below throws. The path is
        // left open; a fill closes it.
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);

        return path;

    }

    /**
     * Returns "First Last", whichever of the two is non-empty, or the profile phone number when
     * both are empty. Example: an empty first name with last name "B" gives "B".
     */
    public static String getFullName(Profile profile) {
        // Formats name
        String fName = profile.getFirstName();
        String lName = profile.getLastName();
        String name = lName;
        if (TextUtils.isEmpty(fName) && TextUtils.isEmpty(lName)) {
            name = profile.getPhoneNum().toString();
        } else {
            if (!TextUtils.isEmpty(fName)) {
                if (TextUtils.isEmpty(lName)) {
                    name = fName;
                } else {
                    name = fName + " " + lName;
                }
            }
        }
        return name;
    }

    /**
     * Formats the phone number for display: national form for the user's own
     * country, international form otherwise.
     */
    public static String getDisplayPhoneNum(String pn) {

        // Empty input gives an empty string; without a profile the input is returned unchanged.
        String phoneNumberStr = "";
        if (!TextUtils.isEmpty(pn)) {
            phoneNumberStr = pn;

            // Get loggin country Code
            Profile profile = SayWhatApp.getInstance().getProfile();

            if (profile != null) {

                String rawPhoneNum = pn;

                // remove a leading 0000, keeping the plus if there is one

                if (rawPhoneNum.startsWith("+0000")) {
                    rawPhoneNum = "+"
                            + rawPhoneNum.substring("+0000".length());
                }

                // Runs after the plus case, so "+0000" input has already become "+" plus the rest
                // and is not stripped again.
                if (rawPhoneNum.startsWith("0000")) {
                    rawPhoneNum = rawPhoneNum.substring("0000".length());
                }

                // If it it contains the full region code then add the plus
                // infront
                if (pn.length() >= 8 && (rawPhoneNum.startsWith("+") == false && rawPhoneNum.startsWith("0") == false)) {
                    rawPhoneNum = "+" + rawPhoneNum;
                }

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber phoneNum;
                try {
                    phoneNum = phoneUtil.parse(
                            rawPhoneNum,
                            SayWhatApp.getInstance().getProfile()
                                    .getRegionCode());

                } catch (NumberParseException e) {
                    // Cant Parse, simple display it as it is
                    e.printStackTrace();
                    return pn;

                }

                // A number that fails validation keeps the unchanged input set above.
                if (phoneUtil.isValidNumber(phoneNum)) {

                    String cc = Integer.toString(phoneNum.getCountryCode());

                    // Same country as the user's own number: national digits, always starting with
                    // 0; any other country: international digits, always starting with +.
                    if (cc.equals(profile.getPhoneNum().getCountryCode())) {

                        phoneNumberStr = phoneUtil.format(phoneNum,
                                PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                        phoneNumberStr = PhoneNumberUtils
                                .stripSeparators(phoneNumberStr);

                        // Some national formats carry no leading zero, so one is added to make
                        // every same-country result start with 0.
                        if (phoneNumberStr.startsWith("0") == false) {
                            phoneNumberStr = "0" + phoneNumberStr;
                        }

                    } else {

                        phoneNumberStr = phoneUtil.format(phoneNum,
                                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        phoneNumberStr = PhoneNumberUtils
                                .stripSeparators(phoneNumberStr);

                        if (phoneNumberStr.startsWith("+") == false) {
                            phoneNumberStr = "+" + phoneNumberStr;
                        }
                    }

                }
            }
        }

        return phoneNumberStr;

    }

    /**
     * Separators are stripped only when a "0000" prefix is found; otherwise the input is returned
     * as given. Example: "0000-44-123" becomes "44123", while "12-34" stays "12-34".
     */
    public static String removeZeroPrefix(String phoneNumber) {
        // Remove from phone 0000 type
        if (!TextUtils.isEmpty(phoneNumber)) {
            String pn = PhoneNumberUtils.stripSeparators(phoneNumber);
            if (!TextUtils.isEmpty(pn)) {
                if (pn.startsWith("0000")) {
                    return pn.substring("0000".length());
                }
            }
        }

        return phoneNumber;
    }

    
    /**
     * A null tracker makes this a no-op. The event is always recorded with value 0, and dispatch
     * is called only when the app reports a network connection.
     */
    public static void handleEvent(GoogleAnalyticsTracker tracker, String category,
            String action, String label) {
        if (tracker != null) {
            tracker.trackEvent(category, action, label, 0);
            if (SayWhatApp.getInstance().isNetworkAvailable()) {
                tracker.dispatch();
            }
        }
    }

    // XXX: this is temporary solution. this is workaround to ensure that image
    // will be loaded correctly.
    // more adequate solution is required.
    public static Bitmap loadBitmap(Resources res, int resId) {
        // Makes up to five decode attempts; each OutOfMemoryError triggers a garbage collection
        // before the next one. After five failures it returns null, and other exceptions propagate
        // at once.
        for (int i = 0; i < 5; i++) {
            try {
                return BitmapFactory.decodeResource(res, resId);
            } catch (OutOfMemoryError e) {
                System.gc();
            }

            try {
                // Sleeping zero ms only gives other threads a chance to run between attempts.
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    // XXX: this is temporary solution. this is workaround to ensure that image
    // will be loaded correctly.
    // more adequate solution is required.
    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth,
            int dstHeight) {
        // Same five-attempt OutOfMemoryError retry as loadBitmap, returning null if every attempt
        // fails.
        for (int i = 0; i < 5; i++) {
            try {
                // true turns on filtering, which smooths the scaled pixels.
                return Bitmap.createScaledBitmap(src, dstWidth,
                        dstHeight, true);
            } catch (OutOfMemoryError e) {
                System.gc();
            }

            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
