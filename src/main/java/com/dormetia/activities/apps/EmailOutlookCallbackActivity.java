package com.dormetia.activities.apps;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;

/**
 * Receives the Outlook OAuth redirect, keeps the "code" query parameter in the app object for
 * EmailOptionsActivity.onResume when the redirect returns the state EmailOptionsActivity sent, and
 * closes right away.
 */
public class EmailOutlookCallbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_outlook_callback);

        if (getIntent() != null) {

            String action = getIntent().getAction();
            Uri data = getIntent().getData();

            // Log.d throws on a null message, so an intent without an action fails here.
            Log.d(TAG, action);

            String state = app.getPreferenceString("outlook_state", null);
            if (data != null && state != null && state.equals(data.getQueryParameter("state"))) {
                String code = data.getQueryParameter("code");
                // A redirect without a code stores null, which onResume treats as no pending
                // sign-in.
                app.setOutlookCode(code);
            }

            Log.d(TAG, "Intent OK");
        }
        else {
            Log.d(TAG, "Intent is null");
        }

        finish();
    }
}
