/*
 * Collects SMTP settings for a manually configured sending account and registers it through
 * SessionManager. show passes a preset type, which onCreate uses to prefill the host and port.
 * saveAction checks the fields in order and stops at the first problem. It then sends an
 * EmailAddSmtpRequest and, when the server returns a positive id, stores the account locally as
 * "smtp" and closes the screen.
 */
package com.dormetia.activities.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.db.EmailAccountDaoImpl;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.EmailAddSmtpRequest;
import com.dormetia.network.requests.EmailAddSmtpResponse;

public class EmailSMTPSetupActivity extends BaseActivity {

    /**
     * Key for the preset; onCreate handles the three values defined below.
     */
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_TYPE_GMAIL = "extra_type_gmail";
    public static final String EXTRA_TYPE_OUTLOOK = "extra_type_outlook";
    public static final String EXTRA_TYPE_OTHER = "extra_type_other";

    public static void show(Activity callerActivity, String type) {
        Intent intent = new Intent(callerActivity, EmailSMTPSetupActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        App.getInstance().showModalActivity(callerActivity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_smtp_setup);

        String type = getIntent().getStringExtra(EXTRA_TYPE);

        // The gmail preset fills in smtp.gmail.com and port 587, other clears both fields, and
        // outlook keeps the layout's values.
        switch (type) {
            case EXTRA_TYPE_GMAIL:
                setEditTextValue(R.id.textSMTPHostName, "smtp.gmail.com");
                setEditTextValue(R.id.textSMTPPort, "587");
                break;
            case EXTRA_TYPE_OUTLOOK:
                break;
            case EXTRA_TYPE_OTHER:
                setEditTextValue(R.id.textSMTPHostName, "");
                setEditTextValue(R.id.textSMTPPort, "");
                break;
        }
    }

    public void saveAction(View view) {
        String accountName = getEditTextValue(R.id.textAccountName);
        final String emailAddress = getEditTextValue(R.id.textEmail);
        String smtpHostName = getEditTextValue(R.id.textSMTPHostName);
        String smtpPort = getEditTextValue(R.id.textSMTPPort);
        String smtpUsername = getEditTextValue(R.id.textUsername);
        String smtpPassword = getEditTextValue(R.id.textPassword);

        // Checks address, host, port, username and password in that order; the account name is
        // checked last only so it can take a default.
        if (emailAddress.length() == 0) {
            showAlert("Please, provide your e-mail address.");
            return;
        }

        if (smtpHostName.length() == 0) {
            showAlert("Please, provide SMTP host name.");
            return;
        }

        // Requires one to five digits: "587" passes, while "", "5a7" and "123456" are rejected.
        if (!smtpPort.matches("[0-9]{1,5}")) {
            showAlert("Please, provide SMTP port.");
            return;
        }

        if (smtpUsername.length() == 0) {
            showAlert("Please, provide the username for your email account. In most of the cases the username is your e-mail address.");
            return;
        }

        if (smtpPassword.length() == 0) {
            showAlert("Please, provide your password.");
            return;
        }

        // The account name is optional and defaults to the e-mail address.
        if (accountName.length() == 0) {
            accountName = emailAddress;
        }

        showProgressDialog("Saving e-mail account");
        // The port is checked above to be a number of at most five digits, so Integer.parseInt
        // cannot throw. The leading 0 id is sent for a new account, and the real id comes back in
        // the response.
        EmailAddSmtpRequest request = new EmailAddSmtpRequest(0L, accountName, emailAddress, smtpHostName, Integer.parseInt(smtpPort), smtpUsername, smtpPassword);
        SessionManager.shared().addSmtpEmailAccount(request, new SessionManager.RequestCallback<EmailAddSmtpResponse>() {
            @Override
            public void onResponse(EmailAddSmtpResponse response) {
                dismissProgressDialog();
                // Error tags: [1] unsuccessful, [2] id not positive; a null response gets the
                // untagged message.
                if (response != null) {
                    if (response.isSuccess()) {
                        long id = response.getId();
                        if (id > 0) {
                            // Stored under the id the server returned, with the address typed on
                            // this screen.
                            new EmailAccountDaoImpl().save(id, emailAddress, "smtp");
                            finish();
                        }
                        else {
                            showError("Error setting up e-mail account. [2]");
                        }
                    }
                    else {
                        showError("Error setting up e-mail account. [1]");
                    }
                }
                else {
                    showError("Error setting up e-mail account.");
                }
            }

            @Override
            public void onFailure(Throwable error) {
                showError(error.getLocalizedMessage());
            }
        });
    }
}
