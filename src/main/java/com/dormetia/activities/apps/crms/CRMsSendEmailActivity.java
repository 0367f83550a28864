/*
 * Composes and sends an email about the recorded video to a CRM customer, tied to one of that
 * customer's opportunities. show puts the customer into the app session rather than the intent.
 * onCreate reads it back, prefills the fields and starts a background lookup of the customer's
 * first opportunity id. sendAction later validates the address fields, builds the request from the
 * form and that id, and posts it from the job handler. A successful send flags the app to go back
 * to the menu and closes this screen.
 */
package com.dormetia.activities.apps.crms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.jaltelix.util.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRMsSendEmailActivity extends BaseActivity {
    private EditText from;
    private EditText to;
    private EditText cc;
    private EditText subject;
    private EditText message;

    /**
     * Taken from the session in onCreate; when it is null, no address is prefilled and no
     * opportunity lookup runs.
     */
    private JSONObject customer;
    /**
     * Written by the background lookup and read by sendAction. It stays empty when the lookup
     * finds no items or fails, and then the empty id is what gets sent.
     */
    private String opportunityId = "";
    private String videoUrl = "";
    /**
     * Read once in onCreate from the value the sign-in screen stored.
     */
    private String token;

    public static void show(Context context, JSONObject customer, String videoUrl) {
        Intent intent = new Intent(context, CRMsSendEmailActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        // The customer JSON travels through the shared session, not the intent; onCreate reads it
        // back with getCrmCustomer.
        App.getInstance().getSession().setCRMCustomer(customer);
        App.getInstance().showActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crms_send_email);

        Bundle extras = getIntent().getExtras();
        videoUrl = extras.getString("videoUrl");

        token = app.getPreferenceString("crm_token", null);

        from = findViewById(R.id.from);
        from.setText(session.getUser() != null && session.getUser().getEmail() != null ? session.getUser().getEmail() : "");

        to = findViewById(R.id.to);

        cc = findViewById(R.id.cc);
        cc.setText("");

        subject = findViewById(R.id.subject);
        subject.setText("We have an important video message for you");

        message = findViewById(R.id.message);
        // The video URL is appended after a blank line, so the default body ends with the link
        // itself.
        message.setText("We have recorded a video message for you.\n\n" + videoUrl);

        customer = session.getCrmCustomer();
        if (customer != null) {
            // Only the first email entry prefills To, and only if it has an address; a malformed
            // emails value is logged and To stays empty.
            if (!customer.isNull("emails")) {
                try {
                    JSONArray emails = customer.getJSONArray("emails");
                    if (emails.length() > 0) {
                        JSONObject emailObj = emails.getJSONObject(0);
                        if (!emailObj.isNull("address")) {
                            to.setText(emailObj.getString("address"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            showProgressDialog(null);
            app.getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder()
                                .url(com.dormetia.network.RestUtils.url("https://api.fortellis.io/sales/v2/elead/opportunities/search-by-customerId/" + customer.getString("id")))
                                .get()
                                .addHeader("Subscription-Id", "YOUR_SUBSCRIPTION_ID")
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Authorization", "Bearer " + token)
                                .build();

                        Response response = client.newCall(request).execute();

                        String responseString = response.body().string();

                        JSONObject obj = new JSONObject(responseString);

                        JSONArray items = obj.getJSONArray("items");
                        // Only the first opportunity returned is used for sending.
                        if (items.length() > 0) {
                            JSONObject first = items.getJSONObject(0);
                            opportunityId = first.getString("id");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showError(ex.getMessage());
                    } finally {
                        dismissProgressDialog();
                    }
                }
            });
        }
    }

    public void cancelAction(View view) {
        finish();
    }

    public void sendAction(View view) {
        // The whole send, from reading the form to the HTTP call, runs inside the job posted to
        // the handler.
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(null);
                try {
                    JSONArray recipients = new JSONArray();
                    String toString = to.getText().toString();
                    if (toString != null && toString.trim().length() > 0) {
                        String[] items = toString.split(",|;");
                        for (String e : items) {
                            if (Utils.isValidEmail(e)) {
                                recipients.put(e);
                            } else {
                                showError("Invalid email " + e);
                                return;
                            }
                        }

                        JSONArray carbonCopies = new JSONArray();
                        String ccString = cc.getText().toString();
                        // CC is optional; a blank field leaves carbonCopies empty, and then the
                        // key is left out of the message entirely.
                        if (ccString != null && ccString.trim().length() > 0) {
                            String[] ccItems = ccString.split(",|;");
                            for (String e : ccItems) {
                                if (Utils.isValidEmail(e)) {
                                    carbonCopies.put(e);
                                } else {
                                    showError("Invalid email " + e);
                                    return;
                                }
                            }
                        }

                        JSONObject messageObj = new JSONObject();
                        messageObj.put("from", from.getText().toString());
                        messageObj.put("recipients", recipients);
                        messageObj.put("subject", subject.getText().toString());
                        messageObj.put("body", message.getText().toString());
                        messageObj.put("isHtml", true);
                        if (carbonCopies.length() > 0) {
                            messageObj.put("carbonCopies", carbonCopies);
                        }

                        // The body nests the message beside opportunityId, for example
                        // {"opportunityId":"42","message":{"from":...,"recipients":[...],...}}.
                        JSONObject requestObj = new JSONObject();
                        requestObj.put("opportunityId", opportunityId);
                        requestObj.put("message", messageObj);

                        String json = requestObj.toString();

                        OkHttpClient client = new OkHttpClient();

                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                        Request request = new Request.Builder()
                                .url(com.dormetia.network.RestUtils.url("https://api.fortellis.io/sales/v2/elead/opportunities/sendEmail"))
                                .post(body)
                                .addHeader("Subscription-Id", "YOUR_SUBSCRIPTION_ID")
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Authorization", "Bearer " + token)
                                .build();

                        Response response = client.newCall(request).execute();
                        String responseString = response.body().string();
                        // The raw response is logged before the status check, so the log also
                        // holds the server's body for failed sends.
                        Log.d(TAG, responseString);
                        // A non-2xx status reports its code, for example "Error sending e-mail.
                        // [401]", and keeps the screen open for another try.
                        if (!response.isSuccessful()) {
                            showError("Error sending e-mail. [" + response.code() + "]");
                            return;
                        }
                        // Only a successful send sets the go-back flag and closes the screen.
                        app.setGoBackToMenu(true);
                        finish();
                    } else {
                        showError("Please, provide TO field.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showError(ex.getMessage());
                } finally {
                    // The early returns above still pass through here, so each failure path also
                    // dismisses the dialog.
                    dismissProgressDialog();
                }
            }
        });
    }
}
