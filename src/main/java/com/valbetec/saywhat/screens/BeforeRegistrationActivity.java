/*
 * Terms-and-conditions step shown before registration: it applies the app fonts to its texts and
 * lets the user open the terms page in a browser. When the user agrees, it records that the terms
 * were read, returns RESULT_OK to the screen that started it and closes.
 */
package com.valbetec.saywhat.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.util.Helper;

import java.util.Locale;

public class BeforeRegistrationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.before_registration);
        TextView title = (TextView) findViewById(R.id.registration_wellcome);
        title.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_REGULAR_ITALIC_ALT));
        TextView readText = (TextView) findViewById(R.id.read);
        readText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        TextView termsText = (TextView) findViewById(R.id.terms_and_conditions);
        termsText.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
        Button continueBtn = (Button) findViewById(R.id.agree_and_continue);
        continueBtn.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        TextView text = (TextView) findViewById(R.id.copyrigt);
        text.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
        // The page view is logged only on first creation, so a recreated screen, such as after a
        // rotation, does not count the page twice.
        if (savedInstanceState == null)
            handlePage(AnalyticCategories.CATEGORY_BEFORE_REGISTRATION);

    }

    /**
     * Takes a View, so it overloads the dialog onClick from BaseActivity rather than overriding
     * it; ids not listed below are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the "read" text and the terms text open the same terms page.
            case R.id.read:
            case R.id.terms_and_conditions:
                handleEvent(AnalyticCategories.CATEGORY_REGISTRATION, AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_TERMS_AND_CONDITIONS);
                // The terms link from config gets the device language appended, e.g. with language
                // "fr" the URL ends in "?lang=fr".
                String url = SayWhatApp.getInstance().getConfig()
                        .getProperty(Consts.CONFIG_TERMS_LINK)
                        + "?lang="
                        + Locale.getDefault().getLanguage();
                Intent goTerms = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(goTerms);
                break;
            case R.id.agree_and_continue:
                handleEvent(AnalyticCategories.CATEGORY_REGISTRATION, AnalyticActions.ACTION_CLICKING, AnalyticLabels.LABEL_AGREE_AND_CONTINUE);
                // The flag is set before finishing, so it is already in place when the caller
                // receives RESULT_OK.
                SayWhatApp.getInstance().setReadTermsAndConditions();
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

}
