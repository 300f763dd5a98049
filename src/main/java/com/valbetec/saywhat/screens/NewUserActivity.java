/*
 * Shows the account carried in the intent and cancels the notification whose id came with it. The
 * name shown is the account's own first and last name, or the name found for its phone number when
 * both are empty. The call button opens InnerCallerActivity for that number with the same account
 * info and then closes this screen. Back and the onClick view both record a dismiss event before
 * leaving.
 */
package com.valbetec.saywhat.screens;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.util.FindUserNameByPhoneNumber;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.widget.CallButton;

public class NewUserActivity extends BaseActivity implements CallButton.CallButtonHolder {

    public static final String EXTRA_ACCOUNT_INFO = "NEW_USER_PROFILE";

    public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";

    private AccountInfo mAccountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_user);

        final ImageView imgUserAvatar = (ImageView) findViewById(R.id.new_user_avatar);

        final TextView txtNewUserStarted = (TextView) findViewById(R.id.new_user_started_title);
        txtNewUserStarted.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));
        final TextView txtNewUserSaywhat = (TextView) findViewById(R.id.new_user_saywhat_title);
        txtNewUserSaywhat.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        final TextView txtCallAndText = (TextView) findViewById(R.id.new_user_call_and_text);
        txtCallAndText.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));
        final TextView txtNewUserText = (TextView) findViewById(R.id.new_user_text_now);
        txtNewUserText.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        final TextView txtUserName = (TextView) findViewById(R.id.new_user_name);
        txtUserName.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_BOLD_ITALIC));
        final TextView txtCallUser = (TextView) findViewById(R.id.txt_new_user_first_name);
        txtCallUser.setTypeface(Helper.getTypeface(this,
                Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));

        Intent i = getIntent();
        // Required: the code below calls methods on mAccountInfo without a null check.
        mAccountInfo = i.getParcelableExtra(EXTRA_ACCOUNT_INFO);
        // Defaults to 0 when the extra is absent, so notification 0 is cancelled in that case.
        int id = i.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
        if (Log.DEBUG) {
            Log.d("New User Activity", "Input Id =" + id);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);

        final String phone =  mAccountInfo.getPhoneNum().toString();
        String name = FindUserNameByPhoneNumber.findUserName(this, phone);
        // The looked-up name is used only when both names are exactly empty strings; for "First
        // Second" the call line shows "First" and the big name shows "First Second".
        if ("".equals(mAccountInfo.getFirstName()) && "".equals(mAccountInfo.getLastName())) {
            // Show the first word of the contact name, or the whole name if it has only one word.
            int space = name.indexOf(" ");
            txtCallUser.setText(space >= 0 ? name.substring(0, space) : name);
        } else {
            // Otherwise the account's own names are used; if only one of them is empty, the full
            // name gets a leading or trailing space.
            name = mAccountInfo.getFirstName() + " " + mAccountInfo.getLastName();
            txtCallUser.setText(mAccountInfo.getFirstName());
        }
        txtUserName.setText(name);

        imgUserAvatar.setScaleType(ImageView.ScaleType.FIT_XY);
        // Without an avatar, the image the layout sets stays in place.
        if (mAccountInfo.getAvatar() != null) {
            imgUserAvatar.setImageBitmap(mAccountInfo.getAvatar());
        }
    }

    /**
     * Goes through onBackPressed so the dismiss event is recorded on this path as well.
     */
    public void onClick(View target) {
        onBackPressed();
    }

    @Override
    public boolean isSingleCallButton() {
        return true;
    }

    public void onCallButtonClick(View callButton) {
        handleEvent(AnalyticCategories.CATEGORY_NOTIFICATION,
                AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_NOTIFICATION_CALL);
        Intent callIntent = new Intent(this, InnerCallerActivity.class);
        // A "+" is put in front of the stored number; for example, 15551234567 becomes
        // tel:+15551234567.
        callIntent.setData(Uri.parse("tel:+" +
                mAccountInfo.getPhoneNum().toString()));
        // The cast selects the Parcelable overload of putExtra, which matches how the account was
        // read with getParcelableExtra.
        callIntent.putExtra(CallerActivity.EXTRA_ACCOUNT_INFO, (Parcelable) mAccountInfo);
        startActivity(callIntent);
        // Finishing after starting the call screen means Back from there does not return here.
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Recorded before super.onBackPressed, which closes the activity.
        handleEvent(AnalyticCategories.CATEGORY_NOTIFICATION,
                AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_NOTIFICATION_DISMISS);
        super.onBackPressed();
    }
}
