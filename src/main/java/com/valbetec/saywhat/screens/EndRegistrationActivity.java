/*
 * Final registration screen: it applies the app fonts to its labels and buttons and offers two
 * ways on, the tutorial or the system contacts list. Either choice logs the click and closes this
 * screen. The back key opens the settings screen instead of returning to the previous one.
 */
package com.valbetec.saywhat.screens;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.util.Helper;

public class EndRegistrationActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_registration);
        
        // Each label and button gets its font from Helper using a config font key, so every id
        // here must exist in the end_registration layout.
        TextView loginText = (TextView) findViewById(R.id.registration_login);
        loginText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));
        TextView heyText = (TextView) findViewById(R.id.registration_hey);
        heyText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        TextView youText = (TextView) findViewById(R.id.registration_you);
        youText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        TextView signedText = (TextView) findViewById(R.id.registration_signed);
        signedText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));
        TextView whatText = (TextView) findViewById(R.id.registration_what);
        whatText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        TextView sayText = (TextView) findViewById(R.id.registration_say);
        sayText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        Button viewTutorial = (Button) findViewById(R.id.view_tutorial);
        viewTutorial.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        Button call = (Button) findViewById(R.id.call_someone);
        call.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
    }
	
	/**
	 * Takes a View, so it overloads BaseActivity's dialog onClick rather than overriding it; ids
	 * other than the two below are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_tutorial:
			handleEvent(AnalyticCategories.CATEGORY_REGISTRATION, AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_VIEW_TUTORIAL);
			// finish only marks the screen for closing, so the page view and the tutorial launch
			// that follow still run.
			finish();
			handlePage(AnalyticCategories.CATEGORY_TUTORIAL);
			Intent showTutorial = new Intent(this, TutorialStepActivity.class);
			startActivity(showTutorial);
			break;
		case R.id.call_someone:
			handleEvent(AnalyticCategories.CATEGORY_REGISTRATION, AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_CALL_SOMEONE);
			// Opens the system contacts list so the user can pick someone to call.
			Intent goContacts = new Intent(Intent.ACTION_VIEW,
					ContactsContract.Contacts.CONTENT_URI);
			startActivity(goContacts);
			this.finish();
			// Called right after finish so the switch to the contacts list fades instead of using
			// the default animation.
			overridePendingTransition(
					android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}
		
	@Override
	public void onBackPressed() {
		finish();
		// open the settings screen
		Intent goSettings = new Intent(this, SettingsActivity.class);
		startActivity(goSettings);
	}
}
