/*
 * Activity that adds nothing beyond BaseActivity's own onCreate.
 */
package com.valbetec.saywhat.screens;

import android.os.Bundle;

public class TalkActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
