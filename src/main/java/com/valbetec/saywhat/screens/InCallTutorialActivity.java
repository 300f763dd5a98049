/*
 * Shows one step of a two-step tutorial, choosing the layout from the step index passed in the
 * starting intent. Each step fills a sample incoming message and caller card with fixed strings.
 * goNext either starts a new instance for the following step or closes on the last one.
 */
package com.valbetec.saywhat.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

public class InCallTutorialActivity extends BaseActivity {

    /**
     * Holds the zero-based step; when the extra is missing, step 0 is shown.
     */
    private static final String EXTRA_STEP_NUM = "STEP_NUM";

    /**
     * Indexed by step number; goNext compares against this length, so adding a layout here adds a
     * step.
     */
    private static final int[] STEP_LAYOUTS = {
        R.layout.tutorial_4, R.layout.tutorial_5
    };

    private int mStepNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent starter = getIntent();
        mStepNum = starter.getIntExtra(EXTRA_STEP_NUM, 0);
        try {
            // A step outside the array, or a failure while inflating the layout, falls into the
            // catch below.
            setContentView(STEP_LAYOUTS[mStepNum]);
        } catch (Exception ex) {
            if (Log.DEBUG) {
                Log.d("InCallTutorialActivity", ex.toString());
            }
            finish();

            /* Free memory and start this activity again with the same intent. */
            System.gc();
            startActivity(starter);
            // Returns so that the view lookups below never run without a layout.
            return;
        }

        View incomingFrame = findViewById(R.id.incoming_message_frame);
        View tutorialIcon = findViewById(R.id.incoming_icon_frame);
        View tutorialTail = findViewById(R.id.tail);
        TextView tutorialMsg = (TextView) findViewById(R.id.incoming_message);
        tutorialMsg.setVisibility(View.VISIBLE);
        tutorialMsg.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        incomingFrame.setVisibility(View.VISIBLE);
        tutorialIcon.setVisibility(View.GONE);
        tutorialTail.setVisibility(View.VISIBLE);
        tutorialMsg.setText(R.string.pleasure_msg_1);

        MsgCategoryGallery msgCategoryGallery = (MsgCategoryGallery) findViewById(R.id.gallery);
        // The gallery starts on its first item.
        msgCategoryGallery.setSelection(0, true);

        TextView tvFirstName = (TextView) findViewById(R.id.big_firts_name);
        tvFirstName.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        TextView tvLastname = (TextView) findViewById(R.id.last_name);
        tvLastname.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        TextView tvPhoneNum = (TextView) findViewById(R.id.big_phone_num);
        tvPhoneNum.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));

        tvFirstName.setText(R.string.title_tutorial_fname);
        tvLastname.setText(R.string.title_tutorial_lname);
        tvPhoneNum.setText(R.string.title_tutorial_pn);
    }

    public void goNext(View btn) {
        // With two layouts, step 0 starts step 1 and closes itself, while step 1 only closes; both
        // paths apply the same slide animation after finish.
        if (mStepNum < STEP_LAYOUTS.length - 1) {
            final Intent stepNext = new Intent(this, InCallTutorialActivity.class);
            stepNext.putExtra(EXTRA_STEP_NUM, mStepNum + 1);
            startActivity(stepNext);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
}
