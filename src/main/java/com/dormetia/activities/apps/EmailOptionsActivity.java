/*
 * Offers three ways to add a sending account: Google sign-in, an Outlook OAuth redirect through
 * the browser, or manual SMTP setup. The Google path launches the sign-in screen to get a server
 * auth code; onActivityResult hands that code to SessionManager and, when the server returns a
 * positive id, saves a "google" account locally. The Outlook path opens the authorize page with a
 * random state kept in preferences. EmailOutlookCallbackActivity stores the returned code on the
 * app object, and the next onResume takes it, clears it and registers it as an "outlook" account.
 * Every success finishes this screen.
 */
package com.dormetia.activities.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.db.EmailAccountDaoImpl;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.EmailAddGoogleResponse;
import com.dormetia.network.requests.EmailAddOutlookResponse;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.UUID;

public class EmailOptionsActivity extends BaseActivity {

    /**
     * Request code that ties the result in onActivityResult to the sign-in launched by
     * googleAction.
     */
    private static final int RC_SIGN_IN = 5000;
    /**
     * Set by googleAction, or in onActivityResult when the screen was recreated; used to sign out
     * once a result arrives.
     */
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_options);
    }

    public void googleAction(View view) {
        final String google_client_id = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
        // Requests the gmail.send scope, a server auth code for the given client id, and the
        // profile and e-mail; the server auth code is what gets passed to SessionManager.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/gmail.send"))
                .requestServerAuthCode(google_client_id)
                .requestProfile()
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // A code is present only after EmailOutlookCallbackActivity accepted a redirect whose
        // state matched. It is cleared before the request so that a second resume does not send it
        // again.
        if (app.getOutlookCode() != null) {
            String code = app.getOutlookCode();
            app.setOutlookCode(null);
            SessionManager.shared().addOutlookEmailAccount(code, new SessionManager.RequestCallback<EmailAddOutlookResponse>() {
                @Override
                public void onResponse(EmailAddOutlookResponse response) {
                    dismissProgressDialog();
                    // Error tags: [3] no response, [2] unsuccessful, [1] missing id or address.
                    if (response != null) {
                        if (response.isSuccess()) {
                            long id = response.getId();
                            String email = response.getEmail();

                            // Needs both a positive id and an address, because for Outlook the
                            // saved address comes from the response.
                            if (id > 0 && email != null) {
                                new EmailAccountDaoImpl().save(id, email, "outlook");
                                finish();
                            }
                            else {
                                showError("Error setting up Outlook account. [1]");
                            }
                        }
                        else {
                            showError("Error setting up Outlook account. [2]");
                        }
                    }
                    else {
                        showError("Error setting up Outlook account. [3]");
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    showError(error.getLocalizedMessage());
                }
            });
        }
    }

    public void outlookAction(View view) {
        // The redirect URI uses the app's own scheme, which routes the browser back to
        // EmailOutlookCallbackActivity. The random state is kept until then, and that screen
        // takes the code only from a redirect that returns it.
        String state = UUID.randomUUID().toString();
        // Overwrites any earlier state, so only a redirect from the latest authorize page is
        // accepted.
        app.savePreferenceString("outlook_state", state);
        // Asks for an authorization code with offline_access and Mail.Send, plus the OpenID
        // profile and e-mail scopes.
        String outlookAuthURL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=YOUR_OUTLOOK_CLIENT_ID" +
                "&redirect_uri=dormetia%3A%2F%2Foutlook.auth" +
                "&response_type=code" +
                "&scope=openid+profile+email+offline_access+Mail.Send+User.Read" +
                "&state=" + state;

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(outlookAuthURL)));
    }

    /**
     * Opens SMTP setup with an empty host and port, and closes this screen so it is not left
     * behind that one.
     */
    public void smtpAction(View view) {
        EmailSMTPSetupActivity.show(this, EmailSMTPSetupActivity.EXTRA_TYPE_OTHER);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // data can be null when the sign-in screen is cancelled; the task below then fails.
            Log.d(TAG, String.valueOf(data));
            // Logs each returned extra; nothing below depends on these values.
            final Bundle extras = data != null ? data.getExtras() : null;
            if (extras != null) {
                Set<String> keys = extras.keySet();

                for (String key : keys) {
                    Log.d(TAG, key + " - " + extras.get(key));
                }
            }

            // getResult throws ApiException when sign-in fails or is cancelled; the exception is
            // only logged and this screen stays open.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String googleCode = account.getServerAuthCode();
                final String emailAddress = account.getEmail();

                // Signing out of the local Google client keeps the next add prompting for an
                // account; the server auth code stays usable. A screen recreated while Google's
                // screen was open has no client yet.
                if (mGoogleSignInClient == null) {
                    mGoogleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN);
                }
                mGoogleSignInClient.signOut();

                showProgressDialog("Saving account");

                SessionManager.shared().addGoogleEmailAccount(googleCode, new SessionManager.RequestCallback<EmailAddGoogleResponse>() {
                    @Override
                    public void onResponse(EmailAddGoogleResponse response) {
                        dismissProgressDialog();
                        if (response != null) {
                            // Error tags: [3] no response, [1] unsuccessful, [2] id not positive.
                            if (response.isSuccess()) {
                                long id = response.getId();
                                if (id > 0) {
                                    // Saves the address taken from the sign-in, since only the id
                                    // comes from the response.
                                    new EmailAccountDaoImpl().save(id, emailAddress, "google");
                                    finish();
                                }
                                else {
                                    showError("Error setting up Google account. [2]");
                                }
                            }
                            else {
                                showError("Error setting up Google account. [1]");
                            }
                        }
                        else {
                            showError("Error saving Google account. [3]");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        showError(error.getLocalizedMessage());
                    }
                });
            } catch (ApiException e) {
                Log.e(TAG, "signInResult:failed code=" + e.getStatusCode());
                Log.e(TAG, null, e);
            }
        }
    }
}
