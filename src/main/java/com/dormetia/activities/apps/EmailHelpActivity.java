/*
 * Help screen shown before an account is added; okAction opens the options screen and sets
 * waitingOptions, so onResume closes this screen too when the user comes back to it.
 */
package com.dormetia.activities.apps;

import android.os.Bundle;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;

public class EmailHelpActivity extends BaseActivity {

    boolean waitingOptions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_help);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (waitingOptions) {
            finish();
        }
    }

    public void okAction(View view) {
        waitingOptions = true;
        app.showActivity(this, EmailOptionsActivity.class);
    }

}
