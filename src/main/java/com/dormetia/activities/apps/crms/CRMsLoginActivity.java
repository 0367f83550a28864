/*
 * Opens the CRM sign-in page in a Custom Tab. When the redirect comes back to this activity as a
 * new intent, it keeps the access token from the URL fragment in preferences under crm_token and
 * finishes. The list screen then reads that token on resume.
 */
package com.dormetia.activities.apps.crms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dormetia.activities.common.BaseActivity;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CRMsLoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // A random state goes with the sign-in page and is kept; onNewIntent takes only a token
        // whose redirect returns it.
        String state = UUID.randomUUID().toString();
        app.savePreferenceString("crm_state", state);
        customTabsIntent.launchUrl(this, Uri.parse("https://identity.fortellis.io/oauth2/aus1p1ixy7YL8cMq02p7/v1/authorize?client_id=YOUR_CLIENT_ID&response_type=token&scope=openid&redirect_uri=https://dashboard.sample-app.example/fortellis-callback&state=" + state + "&nonce=true"));
    }

    public void cancelAction(View view) {
        finish();
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        if (data != null) {
            if (data.getData() != null) {
                String url = data.getData().toString();
                // The state check takes the first state parameter after # or &. For a redirect
                // ending in #access_token=abc&state=s1 it yields s1, which must equal the value
                // saved in onCreate.
                Matcher stateMatcher = Pattern.compile("[#&]state=([^&]*)").matcher(url);
                if (url.contains("#access_token") && stateMatcher.find() && stateMatcher.group(1).equals(app.getPreferenceString("crm_state", null))) {
                    Pattern pattern = Pattern.compile("\\b(#access_token=)(?<token>[^&]*)");
                    Matcher matcher = pattern.matcher(url);
                    // The named group stops at the next &, so in the same example the token is
                    // abc. A blank token or any failed check leaves the activity open, and
                    // cancelAction is the way out.
                    if (matcher.find()) {
                        String token = matcher.group("token");
                        if (token != null && token.trim().length() > 0) {
                            app.savePreferenceString("crm_token", token);
                            finish();
                        }
                    }
                }
            } else {
                System.out.println("data is null");
            }
        } else {
            System.out.println("intent is null");
        }
    }
}
