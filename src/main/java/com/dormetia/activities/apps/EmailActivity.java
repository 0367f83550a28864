/*
 * Composes and sends an e-mail through an account chosen from the locally stored list. show checks
 * the body type and packs recipients, subject and body into the intent. onCreate fills the form
 * from that intent, shows the body in an editable text box or, for HTML, in a web view, and picks
 * the sender from the saved account_id preference or else the first stored account. onResume
 * refreshes the local account list from SessionManager.accounts on every resume, and the
 * waitingNewEmail and showFromPopup flags carry an account-adding trip across that resume so the
 * sender chooser can open afterwards. sendAction validates the form, builds an EmailSendRequest
 * and, when the send fails, shows EmailErrorAlertDialog, whose save runs the send again.
 */
package com.dormetia.activities.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.db.EmailAccount;
import com.dormetia.db.EmailAccountDaoImpl;
import com.dormetia.dialog.EmailErrorAlertDialog;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.EmailAccountsResponse;
import com.dormetia.network.requests.EmailSendRequest;
import com.dormetia.network.requests.EmailSendResponse;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class EmailActivity extends BaseActivity {

    /**
     * Intent extra keys that onCreate reads through getIntentValue, where a missing extra reads as
     * an empty string.
     */
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_CC = "cc";
    public static final String EXTRA_BCC = "bcc";
    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_BODY_TYPE = "body_type";
    /**
     * The only two body types that show accepts; onCreate also treats an empty type as plain.
     */
    public static final String EXTRA_BODY_TYPE_PLAIN = "plain";
    public static final String EXTRA_BODY_TYPE_HTML = "html";

    EditText to;
    EditText cc;
    EditText bcc;
    EditText subject;
    EditText plainBody;
    /**
     * Shown in place of plainBody only when the body type is not plain; the HTML that is validated
     * and sent comes from the body field, not from this view.
     */
    WebView htmlBody;

    /**
     * Set just before an account-adding screen opens, so the next onResume knows to show progress
     * and to offer the chooser after the refresh.
     */
    boolean waitingNewEmail = false;
    /**
     * Tells the pending refresh in onResume to open the sender chooser, which it does only when
     * there are two or more accounts; it is cleared when that refresh ends, whether it succeeds or
     * fails.
     */
    boolean showFromPopup = false;

    /**
     * Local copy of the stored accounts, replaced after each successful refresh; fromAction builds
     * its choices from it.
     */
    List<EmailAccount> accounts;
    /**
     * The sender's account. It is null until one is picked, and while it is null sendAction opens
     * the help screen instead of sending.
     */
    EmailAccount account;

    /**
     * Raw body from the intent; for HTML it is the value that is validated and sent, whatever the
     * web view shows.
     */
    private String body;
    /**
     * Body type from the intent, or an empty string when the extra was missing.
     */
    private String type;

    /**
     * Kept so that a later failed send can dismiss the previous error dialog before it shows a new
     * one.
     */
    private EmailErrorAlertDialog emailErrorAlertDialog;

    public static void show(Context context,
                            String to,
                            String cc,
                            String bcc,
                            String subject,
                            String body,
                            String bodyType) {
        // Any other value, null included, throws before an intent is built; for example "text"
        // raises InvalidParameterException.
        if (!EXTRA_BODY_TYPE_PLAIN.equals(bodyType) && !EXTRA_BODY_TYPE_HTML.equals(bodyType)) {
            throw new InvalidParameterException("bodyType must be EmailActivity.EXTRA_BODY_TYPE_PLAIN or EmailActivity.EXTRA_BODY_TYPE_HTML");
        }
        Intent intent = new Intent(context, EmailActivity.class);
        intent.putExtra(EXTRA_TO, to);
        intent.putExtra(EXTRA_CC, cc);
        intent.putExtra(EXTRA_BCC, bcc);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_BODY, body);
        intent.putExtra(EXTRA_BODY_TYPE, bodyType);
        App.getInstance().showModalActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email);

        // The CC/BCC row starts hidden until ccAction reveals it, but its fields are still filled
        // from the intent and sent.
        findViewById(R.id.ccLayout).setVisibility(View.GONE);

        // Clears the sender box first so it stays empty when no account is stored; onResume later
        // fills an empty box with the first account.
        setEditTextValue(R.id.from, "");

        accounts = new EmailAccountDaoImpl().fetchAll();

        to = (EditText)findViewById(R.id.to);
        cc = (EditText)findViewById(R.id.cc);
        bcc = (EditText)findViewById(R.id.bcc);
        subject = (EditText)findViewById(R.id.subject);
        plainBody = (EditText)findViewById(R.id.text);
        htmlBody = (WebView)findViewById(R.id.text_html);

        to.setText(getIntentValue(EXTRA_TO));
        cc.setText(getIntentValue(EXTRA_CC));
        bcc.setText(getIntentValue(EXTRA_BCC));
        subject.setText(getIntentValue(EXTRA_SUBJECT));
        body = getIntentValue(EXTRA_BODY);

        type = getIntentValue(EXTRA_BODY_TYPE);
        // An empty type counts as plain; any other value, such as "html", goes to the web view.
        if (type.length() == 0 || type.equals("plain")) {
            plainBody.setText(body);
        }
        else {
            plainBody.setVisibility(View.GONE);
            htmlBody.setVisibility(View.VISIBLE);
            htmlBody.getSettings().setJavaScriptEnabled(true);
            htmlBody.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
                }
            });
            // With no base URL or history URL, the body is loaded as a UTF-8 HTML string.
            htmlBody.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
        }


        // With no stored account the help screen opens at once, and the flag makes the return trip
        // refresh the list and offer the chooser.
        if (accounts.size() == 0) {
            waitingNewEmail = true;
            app.showModalActivity(this, EmailHelpActivity.class);
        }
        else {

            // A saved id of 0 means none is stored. An id that is no longer in the list leaves
            // account null, so the code falls back to the first account, and that account's id
            // replaces the saved one.
            long accountId = app.getPreferenceLong("account_id", 0);
            if (accountId > 0) {
                for (EmailAccount account : accounts) {
                    if (account.getId() == accountId) {
                        this.account = account;
                        break;
                    }
                }
            }
            if (account == null) {
                account = accounts.get(0);
                app.savePreferenceLong("account_id", account.getId());
            }

            setEditTextValue(R.id.from, account.getEmail());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (waitingNewEmail) {
            waitingNewEmail = false;
            showFromPopup = true;
            // Progress is shown only for this refresh after an add, and onResponse dismisses it.
            showProgressDialog(null);
        }

        // Runs on every resume, not only after an add, so the local table tracks the server's
        // account list.
        SessionManager.shared().accounts(new SessionManager.RequestCallback<EmailAccountsResponse>() {
            @Override
            public void onResponse(EmailAccountsResponse response) {
                dismissProgressDialog();

                // A null, unsuccessful or account-less response leaves the local table as it was.
                if (response != null && response.isSuccess() && response.getAccounts() != null) {
                    EmailAccountDaoImpl dao = new EmailAccountDaoImpl();
                    //FIRST REMOVE ALL, SECOND SAVE ALL
                    dao.removeAll();
                    for (EmailAccount account: response.getAccounts()) {
                        dao.commit(account);
                    }

                    // Read back after saving, so the list holds what the table now stores rather
                    // than the response objects.
                    accounts = dao.fetchAll();

                    if (accounts.size() > 0) {
                        //First account as default if from box is empty:
                        String from = getEditTextValue(R.id.from).trim();
                        // Fills the sender only when the box is empty, so an account already
                        // picked is kept; this default is not written to the account_id
                        // preference.
                        if (from.length() == 0) {
                            setEditTextValue(R.id.from, accounts.get(0).getEmail());
                            account = accounts.get(0);
                        }
                    }

                    if (showFromPopup) {
                        if (accounts.size() > 1) {
                            // With a single account there is nothing to choose, so the sender
                            // stays whatever the empty-box check above set.
                            fromAction(null);
                        }
                    }
                }
                showFromPopup = false;
            }

            @Override
            public void onFailure(Throwable error) {
                showFromPopup = false;
                showError(error.getLocalizedMessage());
            }
        });
    }

    /**
     * Returns the string extra for extraTag, or an empty string when the intent or the extra is
     * missing, so callers never receive null.
     */
    private String getIntentValue(String extraTag) {
        String value = "";

        Intent intent = getIntent();
        if (intent != null) {
            String intentValue = intent.getStringExtra(extraTag);
            if (intentValue != null) {
                value = intentValue;
            }
        }

        return value;
    }

    /**
     * Lists every account address and then an add entry. Picking an address stores its id as
     * account_id and updates account and the sender box. Picking add opens the options screen with
     * waitingNewEmail set, so the return refreshes the list and offers the chooser again.
     */
    public void fromAction(View view) {
        List<String> options = new ArrayList<String>();
        for (EmailAccount account : accounts) {
            options.add(account.getEmail());
        }
        options.add("Add a new e-mail account");

        createOptionsDialog("Choose an account", options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position; it indexes options directly, with the add entry
                // last.
                String option = options.get(which);
                if ("Add a new e-mail account".equals(option)) {
                    waitingNewEmail = true;
                    app.showModalActivity(EmailActivity.this, EmailOptionsActivity.class);
                }
                else {
                    for (EmailAccount account : accounts) {
                        // Matches by address, so if two accounts share an address the first in the
                        // list is chosen.
                        if (account.getEmail().equals(option)) {
                            app.savePreferenceLong("account_id", account.getId());
                            EmailActivity.this.account = account;
                            break;
                        }
                    }
                    EditText from = findViewById(R.id.from);
                    from.setText(option);
                }
            }
        }).show();
    }

    /**
     * Reveals the CC/BCC row and hides its own button, so it can be tapped only once per screen.
     */
    public void ccAction(View view) {
        findViewById(R.id.ccLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonShowCc).setVisibility(View.GONE);
    }

    public void cancelAction(View view) {
        finish();
    }

    /**
     * Without a sender, opens the help screen instead of sending; waitingNewEmail then makes the
     * return trip refresh the accounts.
     */
    public void sendAction(View view) {
        if (account == null) {
            waitingNewEmail = true;
            app.showModalActivity(this, EmailHelpActivity.class);
            return;
        }

        if (isValidData()) {
            String to = this.to.getText().toString().trim();
            String cc = this.cc.getText().toString().trim();
            String bcc = this.bcc.getText().toString().trim();
            String subject = this.subject.getText().toString().trim();
            // For a plain body this edited, trimmed text is sent; for HTML it is replaced below
            // from the body field.
            String bodyP = plainBody.getText().toString().trim();
            if (type.equals("html")) {
                // For Google accounts an HTML body is sent as Base64 with no line breaks, and for
                // any other account as raw HTML.
                if ("google".equalsIgnoreCase(account.getType())) {
                    try {
                        // For example, an HTML body of "<b>" is sent as "PGI+".
                        bodyP = Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                    }
                    catch (Exception ex){
                        showError(ex.getLocalizedMessage());
                    }
                }
                else {
                    bodyP = body;
                }
            }

            showProgressDialog(null);
            // The request carries the account id, not the address shown in the sender box.
            EmailSendRequest request = new EmailSendRequest(to, cc, bcc, subject, bodyP, type, account.getId());

            SessionManager.shared().emailSend(request, new SessionManager.RequestCallback<EmailSendResponse>() {
                @Override
                public void onResponse(EmailSendResponse response) {
                    dismissProgressDialog();

                    if (response != null && response.isSuccess()) {
                        Toast.makeText(getApplicationContext(), "E-mail sent", Toast.LENGTH_SHORT).show();

                        finish();
                    }
                    else {
                        if (emailErrorAlertDialog != null) {
                            emailErrorAlertDialog.dismiss();
                        }
                        // The dialog receives the current account; when it reports the account
                        // saved, the whole sendAction, validation included, runs again.
                        emailErrorAlertDialog = new EmailErrorAlertDialog(EmailActivity.this, account, new EmailErrorAlertDialog.EmailErrorAlertDialogListener() {
                            @Override
                            public void onError() {
                                showError("Error updating your e-mail account. Please, verify your internet connection and try again.");
                            }
                            @Override
                            public void onSaved() {
                                sendAction(null);
                            }
                        });
                        emailErrorAlertDialog.show();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    dismissProgressDialog();
                    showError(error.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Checks TO, then SUBJECT, then BODY, and shows an alert for the first empty one. CC and BCC
     * are optional, and an empty HTML body passes because only a plain body is required.
     */
    private boolean isValidData() {
        String to = this.to.getText().toString().trim();
        String subject = this.subject.getText().toString().trim();
        // For HTML the raw intent body is checked untrimmed; for plain text the edited text is
        // trimmed.
        String bodyP = type.equals("html") ? body : plainBody.getText().toString().trim();


        if (to.length() == 0) {
            showAlert("Please, provide TO.");
            return false;
        }
        if (subject.length() == 0) {
            showAlert("Please, provide SUBJECT.");
            return false;
        }
        if (bodyP.length() == 0) {
            if (!type.equals("html")) {
                showAlert("Please, provide BODY.");
                return false;
            }
        }

        return true;
    }

}
