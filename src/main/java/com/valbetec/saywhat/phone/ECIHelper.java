/*
 * Builds floating call overlays that the WindowManager draws above the phone screen during a call,
 * and keeps them current. Outgoing calls get the caller layout, which shows the contact and the
 * status of the message sent with the call. Incoming calls get the recipient layout, which shows
 * the received message and a category gallery; from it an icon reply can be sent over Jabber, or
 * by SMS as a fallback. Each overlay belongs to a Channel, which holds the root view, the account
 * and contact data and the lookup states. Async lookups store their results in the channel, then
 * re-render with updateECI and updateViewLayout only while the channel still has a root view.
 * Runnables posted on the root view poll the top task to show or hide the overlay, and stop once
 * that view is cleared.
 */
package com.valbetec.saywhat.phone;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.jabber.AccountInfoListener;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.jabber.SendMessageListener;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.model.User;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.util.AccountInfoCache;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.util.PhoneUtils;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Only static members; the private constructor below blocks instantiation.
 */
final class ECIHelper {

    private final static String TAG = "ECIHelper";

    /**
     * STATE_NONE, STATE_LOADING and STATE_LOADED track the InCallChannel account and contact
     * lookups, so each lookup starts only while its state is NONE. A lookup moves to LOADING once
     * the request is issued and to LOADED when its callback runs.
     */
    public static final int STATE_NONE = 0;

    public static final int STATE_LOADING = 1;

    public static final int STATE_LOADED = 2;

    /**
     * Returns a new full-width, wrap-content window of the priority-phone type, so it sits over
     * the call screen. NOT_TOUCH_MODAL lets touches outside the overlay reach the windows below,
     * and LAYOUT_IN_SCREEN plus top gravity pin it to the top of the whole screen. The translucent
     * format lets transparent parts of the layout show through.
     */
    public static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        lp.gravity = Gravity.TOP;
        return lp;
    }


    /**
     * Replaces any overlay the channel already has with a fresh caller layout, fills it in, adds
     * it to the window and starts the visibility polling loop. The channel's account info must
     * carry a non-empty phone number, otherwise an IllegalStateException is thrown. When isReply
     * is false, chatMessage must be non-null, because its body is read to fill the sending area.
     */
    static void addOutCallView(final Context context, ChatMessage chatMessage,
            final OutCallChannel channel, boolean isReply) {

        final WindowManager winMgr = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);

        final WindowManager.LayoutParams params = createLayoutParams();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Removing the old view first keeps two overlays for the same call from stacking. The
        // channel then points at the new view, so late callbacks render into it.
        if (channel.getRootView() != null) {
            winMgr.removeView(channel.getRootView());
        }

        View rootView = inflater.inflate(R.layout.caller, null);

        channel.setRootView(rootView);

        // The window is laid out in screen coordinates, so the top frame is padded to the status
        // bar height to keep content below it. A size of 0 or less leaves the layout's own height.
        int statusBarSize = SayWhatApp.getInstance().getStatusBarSize();
        if (statusBarSize > 0) {
            View statusBarFrame = rootView.findViewById(R.id.statusBarFrame);
            ViewGroup.LayoutParams statusBarLP = statusBarFrame.getLayoutParams();
            statusBarLP.height = statusBarSize;
            statusBarFrame.setLayoutParams(statusBarLP);
        }

        ((TextView) rootView.findViewById(R.id.firts_name)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));

        ((TextView) rootView.findViewById(R.id.last_name)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));

        ((TextView) rootView.findViewById(R.id.phone_num)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));

        AccountInfo accountInfo = channel.getAccountInfo();

        final String phoneNum = accountInfo.getPhoneNum().toString();

        if (TextUtils.isEmpty(phoneNum)) {
            throw new IllegalStateException();
        }

        // The contact lookup runs only if the channel has no contact yet. Its callback may arrive
        // after the overlay is gone, so it re-renders only while the channel still has a root
        // view, using the params captured here.
        AccountInfo contactInfo = channel.getContactInfo();
        if (contactInfo == null) {
            PhoneUtils.executeContactTask(context, phoneNum,  new PhoneUtils.ContactInfoListener() {
                @Override
                public void onContactInfoRetrieved(AccountInfo contactInfo) {
                    if (contactInfo != null) {
                        channel.setContactInfo(contactInfo);
                        View rootView = channel.getRootView();
                        if (rootView != null) {
                            updateECI(rootView, channel, false);
                            winMgr.updateViewLayout(rootView, params);
                        }
                    }
                }
            });
        }

        // First render with whatever data the channel already holds; false selects the caller
        // layout's text views in updateECI.
        updateECI(rootView, channel, false);

        ((TextView) rootView.findViewById(R.id.calling_title)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));
        ((TextView) rootView.findViewById(R.id.saywhat_title)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));
        TextView msgStatus = (TextView) rootView.findViewById(R.id.message_status);
        msgStatus.setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));
        msgStatus.setVisibility(View.VISIBLE);

        // A reply shows "delivered" at once and leaves the sending area untouched. Otherwise the
        // sending area shows the message, animated while not yet delivered, and the status text
        // follows channel.isMsgDelivered().
        if (isReply) {
            msgStatus.setText(R.string.title_message_delivered);
        } else {
            setSendingMessage(context, channel, chatMessage, winMgr, true);
            if (channel.isMsgDelivered()) {
                msgStatus.setText(R.string.title_message_delivered);
            } else {
                msgStatus.setText(R.string.title_message_sending);
            }
        }

        // The view is added only after all its content is set, so its first frame is already
        // complete.
        winMgr.addView(rootView, params);

        // Periodically show the overlay only while the phone app is on top; remove it once the call has ended
        rootView.postDelayed(new Runnable() {

            final ActivityManager mActMngr = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);

            // Counts consecutive checks in which the overlay was hidden; any check with the phone
            // app on top resets it to 0.
            private int mHiddenTimeCounter;

            @Override
            public void run() {
                View rootView = channel.getRootView();
                // Nothing is reposted once the channel's root view is null, so clearing it
                // elsewhere ends this loop.
                if (rootView != null) {
                    // getRunningTasks(1) yields the front task; the package of its top activity
                    // decides whether the system phone app is showing.
                    ActivityManager.RunningTaskInfo rti = mActMngr.getRunningTasks(1).get(0);
                    ComponentName cName = rti.topActivity;
                    String runningPkg = cName.getPackageName();
                    boolean isCallerPkg = runningPkg != null && runningPkg.equals(Consts.SYSTEM_PHONE_APP_PACKAGE);
                    // Airplane mode counts as hidden, so the overlay is hidden and the counter
                    // advances even with the phone app on top.
                    boolean isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

                    isCallerPkg = isCallerPkg && !isAirplaneModeOn;
                    rootView.setVisibility(isCallerPkg ? View.VISIBLE : View.GONE);

                    mHiddenTimeCounter = isCallerPkg ? 0 : mHiddenTimeCounter + 1;
                    // After six hidden checks in a row (counter 1 through 6), the call state is
                    // consulted. If the call has ended, the view is removed, the channel forgets
                    // it and the loop returns without reposting. If the call is still active, the
                    // counter restarts at 0 and polling goes on.
                    if (mHiddenTimeCounter > 5) {
                        mHiddenTimeCounter = 0;
                        if (!channel.isCallActive()) {
                            WindowManager winMgr = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
                            winMgr.removeView(rootView);
                            channel.setRootView(null);
                            return;
                        }
                    }
                    rootView.postDelayed(this, Consts.CHECK_CALL_STATE_DELAY);
                }
            }
        }, Consts.CHECK_CALL_STATE_DELAY);
    }

    /**
     * Creates the recipient overlay, or reuses the one the channel already has. ringing selects
     * the large name and number view; otherwise the small header, call-length area and send button
     * are used. It can run more than once for one channel, for example while ringing and again
     * after the call is answered.
     */
    static void addInCallView(final Context context, final ChatMessage chatMessage,
            final InCallChannel channel, boolean ringing) {

        if (Log.DEBUG) {
            Log.d(TAG, "addInCallView: chatMessage" + (chatMessage == null ? "==null" : "!=null, ") + "ringing=" + ringing);
        }

        final WindowManager winMgr = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);

        final WindowManager.LayoutParams params = createLayoutParams();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // prevView records whether a view already existed, which decides between addView and
        // updateViewLayout at the end.
        View prevView = channel.getRootView();
        View rootView = prevView;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.recipient, null);
            // The key listener only logs and returns false, so every key event still reaches
            // default handling.
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (Log.DEBUG) {
                        Log.d(TAG, "keyCode=" + keyCode);
                    }
                    return false;
                }
            });
        }

        channel.setRootView(rootView);

        int statusBarSize = SayWhatApp.getInstance().getStatusBarSize();
        if (statusBarSize > 0) {
            View statusBarFrame = rootView.findViewById(R.id.statusBarFrame);
            ViewGroup.LayoutParams statusBarLP = statusBarFrame.getLayoutParams();
            statusBarLP.height = statusBarSize;
            statusBarFrame.setLayoutParams(statusBarLP);
        }

        ((TextView) rootView.findViewById(R.id.small_firts_name)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));
        ((TextView) rootView.findViewById(R.id.small_last_name)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));
        ((TextView) rootView.findViewById(R.id.small_phone_num)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));
         ((TextView) rootView.findViewById(R.id.big_firts_name)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));
         ((TextView) rootView.findViewById(R.id.big_phone_num)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_BOLD));

        // While ringing, the small header is made INVISIBLE and keeps its space, and the big
        // fields are shown. After answering, the big fields become GONE and drop out of the
        // layout.
        rootView.findViewById(R.id.small_firts_name).setVisibility(ringing ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(R.id.small_last_name).setVisibility(ringing ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(R.id.small_phone_num).setVisibility(ringing ? View.INVISIBLE : View.VISIBLE);
         rootView.findViewById(R.id.big_firts_name).setVisibility(ringing ? View.VISIBLE : View.GONE);
         rootView.findViewById(R.id.big_phone_num).setVisibility(ringing ? View.VISIBLE : View.GONE);

        ((TextView) rootView.findViewById(R.id.incoming_message)).setTypeface(Helper.getTypeface(context,
                Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

        // Every incoming-message container is hidden first, so a reused view does not keep the
        // previous message. Only the container matching the current message is shown again below.
        rootView.findViewById(R.id.incoming_message_frame).setVisibility(View.GONE);
        rootView.findViewById(R.id.incoming_icon_frame).setVisibility(View.GONE);
        rootView.findViewById(R.id.incoming_icon_frame_small).setVisibility(View.GONE);
        rootView.findViewById(R.id.length_of_conversation_frame).setVisibility(ringing ? View.GONE :
                View.VISIBLE);
        rootView.findViewById(R.id.tail).setVisibility(View.GONE);

        final MsgCategoryGallery gallery = (MsgCategoryGallery) rootView.findViewById(R.id.gallery);
        gallery.setVisibilityForHeader(View.GONE);

        // With no message, the big field shows the raw caller number and the gallery preselects
        // the general category.
        if (chatMessage == null) {
            ((TextView) rootView.findViewById(R.id.big_phone_num)).setText(channel.getRawPhoneNum());
            gallery.selectCategoryMessage(Message.GENERAL_MSG, true, false);
        } else {
            final String text = chatMessage.getMsgBody();
            // getIdentifier with a full resource name returns 0 when nothing matches, so a
            // plain-text body takes the else branch. An icon message carries the resource name of
            // one of the ICONS drawables. The matching index i then picks ICONS_SELECTED[i] for
            // display. A body that resolves to a resource outside ICONS shows neither the icon nor
            // the text.
            int msgResID = context.getResources().getIdentifier(text, null, null);
            if (msgResID > 0) {
                for (int i = 0; i < MsgCategoryGallery.ICONS.length; i++) {
                    if (msgResID == MsgCategoryGallery.ICONS[i]) {
                        Drawable icon = context.getResources().getDrawable(
                                MsgCategoryGallery.ICONS_SELECTED[i]);
                        ImageView iconView = (ImageView) rootView.findViewById(
                                ringing ? R.id.incoming_icon : R.id.incoming_icon_small);
                        iconView.setImageDrawable(icon);

                        rootView.findViewById(R.id.incoming_icon_frame).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.tail).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                TextView incomingMessage = (TextView) rootView.findViewById(R.id.incoming_message);
                incomingMessage.setText(chatMessage.getMsgBody());
                rootView.findViewById(R.id.incoming_message_frame).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tail).setVisibility(View.VISIBLE);
            }
            gallery.selectCategoryMessage(chatMessage.getCategory(), true, true);
            ((TextView) rootView.findViewById(R.id.big_phone_num)).setText(channel.getRawPhoneNum());
        }
        // Sending UI exists only after the call is answered. The send button's enabled state and
        // color follow the gallery's icon selection through the listener.
        if (!ringing) {
            final Button sendButton = (Button) rootView.findViewById(R.id.send_button);
            gallery.setVisibilityForMessagesLayout(View.GONE);
            gallery.setIconSelectionListener(new MsgCategoryGallery.IconSelectionListener() {
                @Override
                public void onIconSelected() {
                    sendButton.setEnabled(true);
                    sendButton.setTextColor(context.getResources().getColor(R.color.send_button));
                }

                @Override
                public void onIconDeselected() {
                    sendButton.setEnabled(false);
                    sendButton.setTextColor(context.getResources().getColor(
                            R.color.send_button_disabled));
                }
            });
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing while the channel has no Jabber client or its overlay has
                    // been removed.
                    if (channel.getJabberClient() == null || channel.getRootView() == null) {
                        return;
                    }

                    // The selected index is read before setSelectedIcontAtIndex(-1) clears the
                    // selection, so it has to come first. The button and gallery then stay hidden
                    // until addInCallView runs again.
                    final int iconIndex = gallery.getSelectedIconIndex();
                    sendButton.setEnabled(false);
                    sendButton.setVisibility(View.GONE);
                    sendButton.setTextColor(context.getResources().getColor(
                            R.color.send_button_disabled));
                    gallery.setVisibility(View.GONE);
                    gallery.setSelectedIcontAtIndex(-1);

                    setSendingMessage(context, channel, iconIndex);
                    sendIconMsg(context, channel, chatMessage, gallery, iconIndex);
                }
            });
        }

        // The Jabber user name for the account lookup comes from the channel number when there is
        // no message, and from the message's bare sender otherwise.
        final String phoneNum;
        if (chatMessage == null) {
            phoneNum = Helper.toJabberUName(channel.getPhoneNum());
        } else {
            phoneNum = chatMessage.getBareFrom();
        }
        // The lookup is started only from STATE_NONE; after the request, the state is set to
        // LOADING, so later calls for the same channel skip it.
        if (!TextUtils.isEmpty(phoneNum) && channel.getAccountInfoState() == ECIHelper.STATE_NONE) {
            AccountInfoCache.getInstance().getAccountInfo(context, phoneNum, channel.getJabberClient(), new AccountInfoCache.AccountInfoListener() {
                @Override
                public void onAccountInfoRetrieved(AccountInfo accountInfo, boolean fromCache) {
                    // LOADED is set even for a null result, so later addInCallView calls do not
                    // retry the lookup.
                    channel.setAccountInfoState(ECIHelper.STATE_LOADED);
                    channel.setAccountInfo(accountInfo);
                    if (accountInfo == null) {
                        if (Log.DEBUG) {
                            Log.d(TAG, "... addInCallView: onAccountInfoRetrieved: accountInfo == null");
                        }
                    } else {
                        // A cached entry may be stale, so refresh it from the server
                        if (fromCache) {
                            JabberClient jabberClient = channel.getJabberClient();
                            if (jabberClient != null) {
                                // A fresh server answer is written back to the cache with the
                                // application context, stored in the channel and re-rendered.
                                // Errors are ignored, so the cached data stays on screen.
                                jabberClient.getAccountInfo(phoneNum, new AccountInfoListener() {
                                    @Override
                                    public void onAccountInfoRetrieved(AccountInfo accountInfo) {
                                        if (accountInfo != null) {
                                            AccountInfoCache cache = AccountInfoCache.getInstance();
                                            cache.addAccountInfo(context.getApplicationContext(), accountInfo);
                                            channel.setAccountInfo(accountInfo);
                                            View rootView = channel.getRootView();
                                            if (rootView != null) {
                                                updateECI(rootView, channel, true);
                                                winMgr.updateViewLayout(rootView, params);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onAccountInfoRetrieveError(Exception e) {

                                    }
                                });
                            }
                        }

                        // Renders the result at once, whether it came from the cache or not; a
                        // cache hit may be redrawn again when the server answers.
                        View rootView = channel.getRootView();
                        if (rootView != null) {
                            updateECI(rootView, channel, true);
                            winMgr.updateViewLayout(rootView, params);
                        }
                    }
                }
            });

            channel.setAccountInfoState(ECIHelper.STATE_LOADING);
        }

        // The contact lookup by raw number is gated the same way as the account lookup, through
        // the contact state.
        String rawPhoneNum = channel.getRawPhoneNum();
        if (!TextUtils.isEmpty(rawPhoneNum) && channel.getContactInfoState() == ECIHelper.STATE_NONE) {
            PhoneUtils.executeContactTask(context, rawPhoneNum, new PhoneUtils.ContactInfoListener() {
                @Override
                public void onContactInfoRetrieved(AccountInfo contactInfo) {
                    channel.setContactInfoState(ECIHelper.STATE_LOADED);
                    if (contactInfo == null) {
                        if (Log.DEBUG) {
                            Log.d(TAG, "... addInCallView: onContactInfoRetrieved: contactInfo == null");
                        }
                    } else {
                        channel.setContactInfo(contactInfo);
                        View rootView = channel.getRootView();
                        if (rootView != null) {
                            updateECI(rootView, channel, true);
                            winMgr.updateViewLayout(rootView, params);
                        }
                    }
                }
            });
            channel.setContactInfoState(ECIHelper.STATE_LOADING);
        }

        // Initial render with the data already present; the async results above redraw later
        // through updateECI.
        updateECI(rootView, channel, true);

        // While the gallery animates, the window grows to full height so the animated content is
        // not clipped by the wrap-content window. When the animation ends, the window shrinks
        // back. These updates use the view's current layout params.
        gallery.setAnimatioListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View rootView = channel.getRootView();
                if (rootView != null) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) rootView.getLayoutParams();
                    lp.height = WindowManager.LayoutParams.FILL_PARENT;
                    winMgr.updateViewLayout(rootView, lp);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View rootView = channel.getRootView();
                if (rootView != null) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) rootView.getLayoutParams();
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    winMgr.updateViewLayout(rootView, lp);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {        }
        });

        // A view reused from an earlier call is already attached, so it is only relaid out.
        if (prevView == null) {
            winMgr.addView(rootView, params);
        } else {
            winMgr.updateViewLayout(rootView, params);
        }

        // While the call is active, show the overlay only when the phone app is on top
        rootView.postDelayed(new Runnable() {

            final ActivityManager mActMngr = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);

            @Override
            public void run() {
                View rootView = channel.getRootView();
                // The loop stops when the call is no longer active or the root view is cleared.
                // Unlike the outgoing loop, it never removes the view itself.
                if (rootView != null && channel.isCallActive()) {
                    ActivityManager.RunningTaskInfo rti = mActMngr.getRunningTasks(1).get(0);
                    ComponentName cName = rti.topActivity;
                    String runningPkg = cName.getPackageName();
                    boolean isCallerPkg = runningPkg != null && runningPkg.equals(Consts.SYSTEM_PHONE_APP_PACKAGE);
                    rootView.setVisibility(isCallerPkg ? View.VISIBLE : View.GONE);

                    rootView.postDelayed(this, Consts.CHECK_CALL_STATE_DELAY);
                }
            }
        }, Consts.CHECK_CALL_STATE_DELAY);

    }

    /**
     * Sends the chosen icon to the caller. iconIndex indexes the parallel arrays ICONS,
     * ICON_STRINGS and ICONS_SELECTED. Without account info, or when Jabber reports an error, it
     * sends an SMS built from ICON_STRINGS[iconIndex]. On the SMS path, handleAckMessage runs on
     * the delivery report, and also 15 seconds after the sent callback whatever its result.
     */
    private static void sendIconMsg(final Context context, final InCallChannel channel, ChatMessage inChatMsg,
            MsgCategoryGallery gallery,
            final int iconIndex) {

        final int categoryId = gallery.getSelectedCategoryId();

        final String incomingRawNumber = channel.getRawPhoneNum();
        final String incomingNumber = channel.getPhoneNum();

        // Without account info the recipient is not reachable over Jabber, so fall back to SMS
        if (channel.getAccountInfo() == null) {
            String text = PhoneUtils.prepareCallWithIcon(context.getResources(),
                    MsgCategoryGallery.ICON_STRINGS[iconIndex]);

            Helper.sendSMSMessage(context, incomingRawNumber, text, new Helper.MessageSendListener() {
                @Override
                public void messageSent(boolean result) {
                    channel.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channel.handleAckMessage();
                        }
                    }, 15000L);
                }

                @Override
                public void messageDelivered() {
                    channel.handleAckMessage();
                }
            }, Consts.SMS_SEND_DELAY);





        } else {
            // The message body is the icon's full resource name, which the receiving side resolves
            // back with getIdentifier.
            int resId = MsgCategoryGallery.ICONS[iconIndex];
            String res = context.getResources().getResourceName(resId);

            String toUName = null;
            ChatMessage chatMsg;
            // With no incoming message, a new request message is sent to the caller's Jabber name,
            // unless an earlier send exists; then the message continues that session. Otherwise
            // the reply goes into the incoming message's session. The result is saved as
            // lastSentMsg, so the next send continues it.
            if (inChatMsg == null) {
                ChatMessage lastSentMsg = channel.getLastSentMsg();
                toUName = Helper.toJabberUName(incomingNumber);
                if (lastSentMsg == null) {
                    chatMsg = ChatMessage.createRequestMessage(context, toUName, categoryId, res);
                } else {
                    chatMsg = ChatMessage.createMessageInSession(lastSentMsg, categoryId, res);
                }
            } else {
                toUName = inChatMsg.getBareFrom();
                chatMsg = ChatMessage.createMessageInSession(inChatMsg, categoryId, res);
            }

            channel.setLastSentMsg(chatMsg);

            // Only onError is overridden here; a Jabber failure falls back to the same SMS path as
            // the no-account case.
            channel.getJabberClient().sendTextMessage(new Handler(), toUName, chatMsg.formatMsg(), new SendMessageListener() {
                @Override
                public void onError(JabberClient jabberClient, Exception e) {
                    String text = PhoneUtils.prepareCallWithIcon(context.getResources(),
                            MsgCategoryGallery.ICON_STRINGS[iconIndex]);
                    Helper.sendSMSMessage(context, incomingRawNumber, text, new Helper.MessageSendListener() {
                        @Override
                        public void messageSent(boolean result) {
                            channel.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    channel.handleAckMessage();
                                }
                            }, 15000L);
                        }

                        @Override
                        public void messageDelivered() {
                            channel.handleAckMessage();
                        }
                    }, Consts.SMS_SEND_DELAY);
                }
            });

            // The analytics event and the call-log entry are recorded only on the Jabber path,
            // right after the send is queued, whatever its outcome. The log entry uses the profile
            // as sender and the caller number as both user id and first name, with an empty last
            // name and the current time.
            Helper.handleEvent(channel.getTracker(), AnalyticCategories.CATEGORY_RECIPIENT, AnalyticActions.ACTION_CALLING,
                    AnalyticLabels.LABEL_CALLING_WITH_ICON + " " + res);
            Profile profile = SayWhatApp.getInstance().getProfile();
            SayWhatApp.getInstance().getCallLogsDb().addMessage(new Message(
                    Message.OUTCOMING,
                    new User(profile.getPhoneNum().toString(),
                            profile.getFirstName(),
                            profile.getLastName()),
                    new User(incomingNumber, incomingNumber, ""),
                    new Date().getTime(),
                    res,
                    categoryId));
        }


    }

    /**
     * Answered-call variant: shows the sending frame with a "sending" status and the selected
     * icon. The Boolean.TRUE tag marks the icon as blinking.
     */
    private static void setSendingMessage(Context context, final Channel channel, int iconIndex) {
        View rootView = channel.getRootView();
        if (rootView != null) {
            rootView.findViewById(R.id.sending_message_frame).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.message_status_frame).setVisibility(View.VISIBLE);
            TextView msgStatus = (TextView) rootView.findViewById(R.id.message_status);
            msgStatus.setTypeface(Helper.getTypeface(context,
                    Consts.CONFIG_FONT_DIN_PRO_BOLD));
            msgStatus.setVisibility(View.VISIBLE);
            msgStatus.setText(R.string.title_message_sending);

            final ImageView iconView = (ImageView) rootView.findViewById(R.id.sending_icon);
            iconView.setVisibility(View.GONE);

            Drawable icon = context.getResources().getDrawable(MsgCategoryGallery.ICONS_SELECTED[iconIndex]);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(icon);
            iconView.setTag(Boolean.TRUE);
            // Blink the icon until its tag is cleared
            iconView.postDelayed(new Runnable() {

                // Even counts hide the icon and odd counts show it, one step per second. So after
                // one second it is hidden, after two it is shown, and so on.
                int mCounter;

                @Override
                public void run() {
                    // Blinking also stops silently once the channel's root view is cleared; a
                    // cleared tag leaves the icon visible.
                    View rootView = channel.getRootView();
                    if (rootView != null) {
                        if (iconView.getTag() == null) {
                            iconView.setVisibility(View.VISIBLE);
                        } else {
                            iconView.setVisibility(mCounter % 2 == 0 ? View.INVISIBLE : View.VISIBLE);
                            mCounter++;
                            iconView.postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Requires the channel to have a root view. All incoming containers are reset first. An icon
     * message shows its selected drawable and returns early; any other body is shown as text.
     */
    public static void setIncomingMessage(Context context, final Channel channel,
            ChatMessage chatMessage, WindowManager winMgr, boolean animated) {
        final View rootView = channel.getRootView();
        rootView.findViewById(R.id.incoming_message_frame).setVisibility(View.GONE);
        rootView.findViewById(R.id.incoming_icon_frame).setVisibility(View.GONE);
        rootView.findViewById(R.id.incoming_icon_frame_small).setVisibility(View.GONE);
        rootView.findViewById(R.id.tail).setVisibility(View.GONE);
        TextView incomingMessage = (TextView) rootView.findViewById(R.id.incoming_message);
        final ImageView iconView = (ImageView) rootView.findViewById(R.id.incoming_icon_small);

        final String text = chatMessage.getMsgBody();

        int msgResID = context.getResources().getIdentifier(text, null, null);
        if (msgResID > 0) {
            for (int i = 0; i < MsgCategoryGallery.ICONS.length; i++) {
                if (msgResID == MsgCategoryGallery.ICONS[i]) {
                    rootView.findViewById(R.id.incoming_icon_frame).setVisibility(View.VISIBLE);
                    Drawable icon = context.getResources().getDrawable(MsgCategoryGallery.ICONS_SELECTED[i]);
                    iconView.setImageDrawable(icon);
                    // Blinking starts only when animated is true and the message is not yet
                    // delivered; otherwise the icon stays still.
                    if (animated) {
                        if (!channel.isMsgDelivered()) {
                            iconView.setTag(Boolean.TRUE);
                            iconView.postDelayed(new Runnable() {

                                int mCounter;

                                @Override
                                public void run() {
                                    View rootView = channel.getRootView();
                                    if (rootView != null) {
                                        if (iconView.getTag() == null) {
                                            iconView.setVisibility(View.VISIBLE);
                                        } else {
                                            iconView.setVisibility(mCounter % 2 == 0 ? View.INVISIBLE : View.VISIBLE);
                                            mCounter++;

                                            iconView.postDelayed(this, 1000);
                                        }
                                    }
                                }
                            }, 1000);
                        }

                    }
                    return;
                }
            }

        }
        // Layouts without an incoming_message view skip the text case entirely.
        if (incomingMessage != null) {
            rootView.findViewById(R.id.incoming_message_frame).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tail).setVisibility(View.VISIBLE);
            incomingMessage.setVisibility(View.VISIBLE);

            incomingMessage.setText(chatMessage.getMsgBody());

            if (animated) {
                if (!channel.isMsgDelivered()) {
                    int parentWidht = winMgr.getDefaultDisplay().getWidth();

                    // shift is half the display width (integer division) plus half the rendered
                    // text width. The text moves from shift to the right of its laid-out place to
                    // shift to the left, over 5 s, repeating forever. Example: display 480 and
                    // text 200 wide give 240 + 100 = 340, so it runs from +340 to -340.
                    float shift = parentWidht / 2 + incomingMessage.getPaint().measureText(chatMessage.getMsgBody()) / 2;
                    TranslateAnimation slideToLeft = new TranslateAnimation(
                            Animation.ABSOLUTE, shift, Animation.ABSOLUTE, -shift,
                            Animation.ABSOLUTE, 0f,
                            Animation.ABSOLUTE, 0f);
                    slideToLeft.setInterpolator(new LinearInterpolator());
                    slideToLeft.setDuration(5000);
                    slideToLeft.setRepeatCount(Animation.INFINITE);
                    incomingMessage.startAnimation(slideToLeft);
                }
            }
        }
    }

    /**
     * Outgoing counterpart of setIncomingMessage, with the same icon-or-text logic and the same
     * blink and scroll rules. It requires a root view. The text view and icon are hidden first, so
     * only the one matching the message shows.
     */
    public static void setSendingMessage(Context context, final Channel channel, ChatMessage chatMessage,
            WindowManager winMgr, boolean animated) {
        final View rootView = channel.getRootView();
        rootView.findViewById(R.id.sending_message_frame).setVisibility(View.VISIBLE);
        TextView sendingMessage = (TextView) rootView.findViewById(R.id.sending_message);
        final ImageView iconView = (ImageView) rootView.findViewById(R.id.sending_icon);

        if (sendingMessage != null) {
            sendingMessage.setVisibility(View.GONE);
        }
        iconView.setVisibility(View.GONE);

        final String text = chatMessage.getMsgBody();

        int msgResID = context.getResources().getIdentifier(text, null, null);
        if (msgResID > 0) {
            for (int i = 0; i < MsgCategoryGallery.ICONS.length; i++) {
                if (msgResID == MsgCategoryGallery.ICONS[i]) {
                    Drawable icon = context.getResources().getDrawable(MsgCategoryGallery.ICONS_SELECTED[i]);
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(icon);
                    if (animated) {
                        if (!channel.isMsgDelivered()) {
                            iconView.setTag(Boolean.TRUE);
                            iconView.postDelayed(new Runnable() {

                                int mCounter;

                                @Override
                                public void run() {
                                    View rootView = channel.getRootView();
                                    if (rootView != null) {
                                        if (iconView.getTag() == null) {
                                            iconView.setVisibility(View.VISIBLE);
                                        } else {
                                            iconView.setVisibility(mCounter % 2 == 0 ? View.INVISIBLE : View.VISIBLE);
                                            mCounter++;

                                            iconView.postDelayed(this, 1000);
                                        }
                                    }
                                }
                            }, 1000);
                        }

                    }
                    return;
                }
            }

        }
        if (sendingMessage != null) {
            sendingMessage.setVisibility(View.VISIBLE);

            sendingMessage.setText(chatMessage.getMsgBody());

            if (animated) {
                if (!channel.isMsgDelivered()) {
                    int parentWidht = winMgr.getDefaultDisplay().getWidth();

                    float shift = parentWidht / 2 + sendingMessage.getPaint().measureText(chatMessage.getMsgBody()) / 2;
                    TranslateAnimation slideToLeft = new TranslateAnimation(
                            Animation.ABSOLUTE, shift, Animation.ABSOLUTE, -shift,
                            Animation.ABSOLUTE, 0f,
                            Animation.ABSOLUTE, 0f);
                    slideToLeft.setInterpolator(new LinearInterpolator());
                    slideToLeft.setDuration(5000);
                    slideToLeft.setRepeatCount(Animation.INFINITE);
                    sendingMessage.startAnimation(slideToLeft);
                }
            }
        }
    }


    /**
     * Starts an elapsed-call-time counter and returns the task; the caller must cancel it to end
     * the loop. The background loop publishes the seconds, starting at 0, and sleeps one second
     * per step. An interrupt is only logged, and the loop goes back to checking isCancelled.
     */
    public static AsyncTask<Void, Integer, Void> startTimer(final TextView timerView, final Channel channel) {
        AsyncTask<Void, Integer, Void> timer = new AsyncTask<Void, Integer, Void>() {

            private int mSeconds = 0;

            private Format mFormatter = new SimpleDateFormat("mm:ss", Locale.US);

            {
                // Elapsed time, so the formatter must not add the device's time zone offset.
                ((SimpleDateFormat) mFormatter).setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            // Seconds are turned into milliseconds on a Date counted from the epoch. In UTC, 75
            // seconds formats as "01:15".
            private Date mDate = new Date(0);


            @Override
            protected Void doInBackground(Void... params) {
                while (!isCancelled()) {
                    publishProgress(mSeconds);
                    mSeconds++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Updates are skipped once the overlay is gone, but the task keeps counting until
                // it is cancelled.
                if (channel.getRootView() != null) {
                    mDate.setTime(values[0] * 1000);
                    timerView.setText(mFormatter.format(mDate));
                }
            }
        };
        timer.execute();
        return timer;
    }

    /**
     * Fills name, number and avatar from the channel, with local contact data taking precedence.
     * Account first and last names each apply only when non-empty. A non-empty contact first name
     * replaces both names, with a null contact last name becoming "". A contact avatar replaces
     * the account avatar. Example: account "Ann"/"Lee" and contact "Anna"/null give "Anna" and "".
     */
    public static void updateECI(View rootView, Channel channel, boolean recipient) {
        String fname = "";
        String lname = "";
        String phoneNum = channel.getRawPhoneNum();

        Bitmap avatar = null;

        AccountInfo accountInfo = channel.getAccountInfo();
        if (accountInfo != null) {
            if (!TextUtils.isEmpty(accountInfo.getFirstName())) {
                fname = accountInfo.getFirstName();
            }
            if (!TextUtils.isEmpty(accountInfo.getLastName())) {
                lname = accountInfo.getLastName();
            }
            avatar = accountInfo.getAvatar();
        }
        // Local contact data takes precedence over the account data
        AccountInfo contactInfo = channel.getContactInfo();
        if (contactInfo != null) {
            if (!TextUtils.isEmpty(contactInfo.getFirstName())) {
                fname = contactInfo.getFirstName();
                lname = contactInfo.getLastName();
                if (lname == null) {
                    lname = "";
                }
            }
            if (contactInfo.getAvatar() != null) {
                avatar = contactInfo.getAvatar();
            }
        }

        if (Log.DEBUG) {
            Log.d(TAG, String.format("updateECI: fname=%s, lname=%s, phoneNum=%s, %s", fname, lname, phoneNum, avatar == null ? "avatar == null" : "avatar != null"));
        }


        String pn = Helper.removeZeroPrefix(phoneNum);

        // The recipient layout shows identity both in the gallery adapter's big fields and in the
        // small header. The caller layout has a single set of fields.
        if (recipient) {
            if (Log.DEBUG) {
                Log.d(TAG, "phoneNum>>>>>>>>>>Recipient>>>>>>>>>>>>>>>>>>>>>>>>:" + pn);
            }
            MsgCategoryGallery gallery = (MsgCategoryGallery) rootView.findViewById(R.id.gallery);
            MsgCategoryGallery.MessageCategoryAdapter adapter = (MsgCategoryGallery.MessageCategoryAdapter) gallery.getAdapter();
            // An empty last name leaves a trailing space, as in "Anna ".
            adapter.setBigFullName(fname + " " + lname);
            adapter.setBigPhoneNum(pn);
            adapter.notifyDataSetChanged();

             ((TextView) rootView.findViewById(R.id.small_firts_name)).setText(fname);
             ((TextView) rootView.findViewById(R.id.small_last_name)).setText(lname);
             ((TextView) rootView.findViewById(R.id.small_phone_num)).setText(pn);

        } else {
            if (Log.DEBUG) {
                Log.d(TAG, "phoneNum<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<:" + pn);
            }
            ((TextView) rootView.findViewById(R.id.firts_name)).setText(fname);
            ((TextView) rootView.findViewById(R.id.last_name)).setText(lname);
            ((TextView) rootView.findViewById(R.id.phone_num)).setText(pn);
        }
        ImageView imageView = ((ImageView) rootView.findViewById(R.id.avatar));
        // A null avatar also clears any image set earlier.
        imageView.setImageBitmap(avatar);

    }



    private ECIHelper() {

    }

    /**
     * State shared between this helper and the object that owns a call's overlay. A null root view
     * means no overlay exists; async callbacks and polling loops check it before touching views.
     */
    interface Channel {

        View getRootView();

        void setRootView(View rootView);

        AccountInfo getAccountInfo();

        AccountInfo getContactInfo();

        void setContactInfo(AccountInfo contactInfo);

        String getRawPhoneNum();

        boolean isMsgDelivered();

        TelephonyManager getTelMgr();

        boolean isCallActive();

    }

    interface OutCallChannel extends Channel {

    }

    /**
     * Adds the state needed for incoming calls: lookup states holding STATE_ values, the Jabber
     * client and the last sent message for session continuity. It also adds the acknowledgement
     * hook, which SMS sends call, and the handler that delays it.
     */
    interface InCallChannel extends Channel {

        String getPhoneNum();

        void setAccountInfoState(int state);

        int getAccountInfoState();

        void setContactInfoState(int state);

        int getContactInfoState();

        void setAccountInfo(AccountInfo accInfo);

        JabberClient getJabberClient();

        ChatMessage getLastSentMsg();

        void setLastSentMsg(ChatMessage chatMsg);

        void handleAckMessage();

        GoogleAnalyticsTracker getTracker();

        Handler getHandler();

    }
}
