/*
 * Builds a CRM message, either an email or a text, from intent extras and posts it as JSON to the
 * CRM REST endpoint. When the reply status is success, it hands the message to a mail, SMS or
 * in-app texting screen. onCreate stores the extras in fields that sendAction and sendUsingClient
 * read later. The POST runs in an AsyncTask background thread behind a progress dialog, and
 * onPostExecute dismisses that dialog on the UI thread and chooses the next step. After the
 * hand-off, the activity finishes, then fires and clears the session's video sender callback.
 */
package com.dormetia.activities.crm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.network.RestUtils;

import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CRMActivity extends BaseActivity {

    private String body;
    private String type;
    private String subject;
    private String warning;
    private int crmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_crm);

        Intent intent = this.getIntent();
        this.type = intent.getStringExtra("type");
        this.subject = intent.getStringExtra("subject");
        this.body = intent.getStringExtra("body");
        this.warning = intent.getStringExtra("warning");
        // Defaults to 0 when the extra is absent.
        this.crmId = intent.getIntExtra("crm_id", 0);

        this.setEditTextValue(R.id.subject, this.subject);

        // A non-empty warning replaces the plain text field with a WebView that renders the
        // warning followed by the body as HTML.
        if ( this.warning.length() > 0 ) {
            this.findViewById(R.id.text).setVisibility(View.GONE);
            this.findViewById(R.id.text_html).setVisibility(View.VISIBLE);
            ((WebView) this.findViewById(R.id.text_html)).loadDataWithBaseURL(null, this.warning + this.body, "text/html", "utf-8", null);
        }
        else {
            this.setEditTextValue(R.id.text, this.body);
        }
    }

    public void cancelAction(View view) {
        this.finish();
    }

    public void sendAction(View view) {
        // Only the TO field is checked; nothing is sent while it is empty.
        if ( this.getEditTextValue(R.id.to).length() == 0 ) {
            this.showAlert("Please, provide TO field.");
        }
        else {
            this.showProgressDialog("Processing");

            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("crm_id", CRMActivity.this.crmId);
                        // The dealer id comes from the session's selected dealer, so a dealer must
                        // be chosen before sending.
                        json.put("dealer_id", CRMActivity.this.session.getSelectedDealer().getId());
                        json.put("type", CRMActivity.this.type);
                        json.put("to", CRMActivity.this.getEditTextValue(R.id.to));
                        json.put("subject", CRMActivity.this.subject);
                        json.put("body", CRMActivity.this.body);
                    } catch (JSONException e) {
                        // A JSONException here is only printed, and the request is still posted
                        // with whatever fields were already added.
                        e.printStackTrace();
                    }

                    try {
                        return RestUtils.doPost( new StringEntity( json.toString(), "UTF-8" ),
                                "https://appadmin.vendor.example/res-tful/crm",
                                CRMActivity.this.session.getAuthorization(),
                                "application/json; charset=UTF-8" );
                    } catch (IOException e) {
                        e.printStackTrace();
                        CRMActivity.this.showError( "Error communicating with CRM. [3]" );
                    }

                    // A null return tells onPostExecute that the post failed, and it then shows
                    // the generic error.
                    return null;
                }

                @Override
                protected void onPostExecute(String response) {
                    CRMActivity.this.dismissProgressDialog();

                    if (response == null)
                        CRMActivity.this.showError("Error communicating with CRM.");
                    else {

                        try {
                            JSONObject json = new JSONObject(response);
                            // Only a "success" status, in any letter case, continues; any other
                            // status leaves the screen open with no message.
                            if ( "success".equalsIgnoreCase(json.getString("status")) ) {
                                CRMActivity.this.sendUsingClient();
                            }
                        } catch (JSONException e) {
                            // A response that is not JSON or has no "status" ends here, and the
                            // raw response is shown in the error.
                            e.printStackTrace();
                            CRMActivity.this.showError( "Error communicating with CRM. [2]\nResult: " + response + "\nError: " + e.toString());
                        }
                    }
                }
            };

            asyncTask.execute();
        }
    }

    /**
     * Marks the message as sent in both the session and CRMManager, then picks the client. With no
     * warning it opens a plain email with the dealer's CRM CC address; with a warning it opens an
     * HTML email. Any other type goes to TextingActivity when the session's isHasZipWhip flag is
     * set, and otherwise to the default SMS client.
     */
    public void sendUsingClient() {
        this.session.setTextingSent(true);
        CRMManager.getInstance().setSent(true);

        if ( this.type.equals( "email" ) && this.warning.length() == 0 ) {
            String cc = this.session.getSelectedDealer().getCrmEmailCC();
            Helpers.openDefaultMailClient(this, this.getEditTextValue(R.id.to), cc, this.subject, this.body);
        }
        else if ( this.type.equals( "email" ) && this.warning.length() > 0 ) {
            Helpers.openDefaultMailClientForHtml(this, this.getEditTextValue(R.id.to), this.subject, this.warning, this.body);
        }
        else {
            if ( this.app.getSession().isHasZipWhip() ) {
                Intent intent = new Intent(this, TextingActivity.class);
                // The message body is passed as the "link" extra.
                intent.putExtra( "link", body );
                this.app.showModalActivity( this, intent );
            }
            else {
                Helpers.openDefaultSmsClient(this, this.getEditTextValue(R.id.to), this.body);
            }
        }

        this.finish();

        // Runs after finish() has been requested, and the callback is cleared so that each
        // registered callback fires only once.
        if ( this.session.getVideoSenderCallback() != null ) {
            this.session.getVideoSenderCallback().onSent();
            this.session.setVideoSenderCallback(null);
        }
    }
}
