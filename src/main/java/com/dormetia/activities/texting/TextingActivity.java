/*
 * Composes and sends one text message to the contact selected in the session. onCreate prefills
 * the text from a "link" extra and picks a sending credential. It takes the one whose id matches
 * the stored last-used preference, else the first in the session, and hides the selector when the
 * session has none. toAction opens TextingContactsActivity, and onResume copies the session's
 * selected contact phone into the to field. sendAction builds a JSON body on the job thread and
 * posts it with RestUtils.doPost. On a SUCCESS status it flags the send in ShareController and the
 * session and finishes; any other outcome hides the progress bar and shows an error.
 */
package com.dormetia.activities.texting;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.dialog.SelectZipwhipIdDialog;
import com.dormetia.logic.Session;
import com.dormetia.network.RestUtils;
import com.dormetia.share.ShareController;
import com.dormetia.support.CustomProgressbar;
import com.dormetia.support.ZipwhipCredential;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TextingActivity extends BaseActivity {

    SelectZipwhipIdDialog zipwhipIdDialog;
    /**
     * Stays null only when the session holds no credentials; the request then sends 0 as the
     * credential id.
     */
    ZipwhipCredential selectedCredential;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_texting);

        Intent intent = getIntent();
        if (intent != null) {
            String link = intent.getStringExtra("link");
            if (link != null) {
                setEditTextValue(R.id.text, link);
            }
        }
        if (session.getZipwhipCredentials().size() == 0) {
            findViewById(R.id.zipwhipLayout).setVisibility(View.GONE);
        } else {
            selectedCredential = null;
            // 0 means no id was saved, so the search is skipped.
            int lastId = app.getPreferenceInt("zipwhip_last_id", 0);
            if (lastId > 0) {
                for (ZipwhipCredential it: session.getZipwhipCredentials()) {
                    if (it.getId() == lastId) {
                        selectedCredential = it;
                        break;
                    }
                }
            }
            // Falls back to the first credential when nothing was saved or the saved id is no
            // longer in the session's list.
            if (selectedCredential == null) {
                selectedCredential = session.getZipwhipCredentials().get(0);
            }

            setTextViewValue(R.id.zipwhipText, "Zipwhip ID: " + selectedCredential.getZipwhipId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again after returning from the contact picker, so the chosen phone appears in the
        // to field.
        if (session.getSelectedContact() != null) {
            setEditTextValue(R.id.to, session.getSelectedContact().getPhone());
        }
    }

    public void sendAction(View view) {
        // The check uses the session's contact, not the to field, so typing a number alone is not
        // enough.
        if (session.getSelectedContact() == null) {
            showAlert("Please, provide a phone number to send.");

        } else {
            // Shown before the work is posted; every outcome path below hides it through
            // uiHandler.
            CustomProgressbar.showProgressBar(this, false,"Processing");
           app.getJobHandler().post(new Runnable() {
               @Override
               public void run() {
                   JSONObject jsonRequest = new JSONObject();
                   try {
                       jsonRequest.put("from", session.getUser().getPhoneNumber());
                       jsonRequest.put("name", session.getUser().getDealerName());
                       // The app key comes from the session: CMA gives cma_pro, OMR gives omr_pro,
                       // and any other value gives cmh_pro.
                       jsonRequest.put("app", session.getSelectedApp() == Session.App.CMA ? "cma_pro":
                               session.getSelectedApp() == Session.App.OMR ? "omr_pro": "cmh_pro");
                       jsonRequest.put("to", session.getSelectedContact().getPhone());
                       jsonRequest.put("text", getEditTextValue(R.id.text));
                       jsonRequest.put("stock_id", session.getVideoSenderStockId());
                       jsonRequest.put("zipwhip_credential_id", selectedCredential != null? selectedCredential.getId(): 0);
                       Log.d(TAG, "jsonRequest: " + jsonRequest.toString());System.out.println();
                       // The credential id is saved only when a send is attempted, so the next
                       // onCreate preselects it.
                       if (selectedCredential != null) {
                           app.savePreferenceInt("zipwhip_last_id", selectedCredential.getId());
                       }
                   } catch (JSONException ex) {
                       ex.printStackTrace();
                   }
                   String url = "https://dashboard.sms-gateway.example/res-tful/send-sms";
                   try {
                       // The body is encoded as UTF-8 and sent with the session's authorization
                       // value.
                       StringEntity jsonRequestEntity = new StringEntity(jsonRequest.toString(), "UTF-8");
                       String response = RestUtils.doPost(jsonRequestEntity, url,
                               session.getAuthorization(),
                               "application/json; charset=UTF-8");
                       JSONObject jsonResponse = new JSONObject(response);
                       String status = jsonResponse.getString("status");
                       // Status is compared ignoring case. A response without a status key throws
                       // and ends in the catch below.
                       if ("SUCCESS".equalsIgnoreCase(status)) {
                           uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   ShareController.getInstance().setTextActivitySent(true);
                                   CustomProgressbar.hideProgressBar();
                                   session.setTextingSent(true);
                                   // The contact is cleared so the next compose screen starts
                                   // without a recipient.
                                   session.setSelectedContact(null);
                                   finish();
                               }
                           });
                       } else {
                           uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   CustomProgressbar.hideProgressBar();
                                   showError("Error sending text message.");
                               }
                           });
                       }
                   } catch (Exception ex) {
                       logError(ex);
                       uiHandler.post(new Runnable() {
                           @Override
                           public void run() {
                               CustomProgressbar.hideProgressBar();
                               showError("Error sending text message. [2]");
                           }
                       });
                   }
               }
           });

        }
    }

    public void cancelAction(View view) {
        // Cancelling records in the session that no text was sent.
        session.setTextingSent(false);
        finish();
    }

    public void toAction(View view) {
        app.showActivity(this, TextingContactsActivity.class);
    }

    public void editZipwhipIdAction(View view) {
        // Any dialog still open is dismissed first, so only one is showing.
        if (zipwhipIdDialog != null) {
            zipwhipIdDialog.dismiss();
        }
        zipwhipIdDialog = new SelectZipwhipIdDialog(this, session.getZipwhipCredentials(),
                new SelectZipwhipIdDialog.SelectZipwhipIdDialogListener() {
            @Override
            public void onSelect(ZipwhipCredential credential) {
                // The choice changes only in memory; it reaches the preference only when a message
                // is sent.
                selectedCredential = credential;
                setTextViewValue(R.id.zipwhipText, "Zipwhip ID: " + selectedCredential.getZipwhipId());
            }
        });
        zipwhipIdDialog.show();
    }
}
