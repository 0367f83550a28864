/*
 * Asks for an email account's password again and sends it to the server as an SMTP account update.
 * The username field starts with the account's email. Save shows a progress bar, builds the
 * request from the fields and reports the outcome to the listener as onSaved or onError. The
 * dialog is not dismissed in this code.
 */
package com.dormetia.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.db.EmailAccount;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.EmailAddSmtpRequest;
import com.dormetia.network.requests.EmailAddSmtpResponse;
import com.jaltelix.dialog.BProgressDialog;

public class EmailErrorAlertDialog extends CustomDialog {

    public interface EmailErrorAlertDialogListener {
        void onSaved();

        void onError();
    }

    public EmailErrorAlertDialog(final Activity context, final EmailAccount account, final EmailErrorAlertDialogListener listener) {
        super(App.getInstance(), context, 0, App.getInstance().getLayoutInflater().inflate(R.layout.dialog_email_error_alert, null));
        final EditText textUsername = (EditText) customView.findViewById(R.id.textUsername);
        textUsername.setText(account.getEmail());

        customView.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar is shown before the request and hidden on every path of the
                // callback below.
                BProgressDialog.showProgressBar(context, false);

                EditText textPassword = (EditText) customView.findViewById(R.id.textPassword);
                // The account id goes first. The edited username text fills two positions and the
                // password one, while null, null and 0 fill the rest.
                EmailAddSmtpRequest request = new EmailAddSmtpRequest(
                        account.getId(),
                        null,
                        textUsername.getText().toString(),
                        null,
                        0,
                        textUsername.getText().toString(),
                        textPassword.getText().toString());

                SessionManager.shared().addSmtpEmailAccount(request, new SessionManager.RequestCallback<EmailAddSmtpResponse>() {
                    @Override
                    public void onResponse(EmailAddSmtpResponse response) {
                        BProgressDialog.hideProgressBar();

                        // Only a non-null response with isSuccess true counts as saved; a null
                        // response or a false flag both give onError.
                        if (response != null) {
                            if(response.isSuccess()) {
                                listener.onSaved();
                            } else {
                                listener.onError();
                            }
                        } else {
                            listener.onError();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        BProgressDialog.hideProgressBar();
                        // A transport failure is reported the same way as a rejected request, so
                        // the listener cannot tell the two apart.
                        listener.onError();
                    }
                });
            }
        });
    }
}
