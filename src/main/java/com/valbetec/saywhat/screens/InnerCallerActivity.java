/*
 * Adds nothing to CallerActivity; onCreate only defers to the parent class.
 */
package com.valbetec.saywhat.screens;

import android.os.Bundle;

public class InnerCallerActivity extends CallerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
