/*
 * Shows the terms with a consent line naming the user's dealership. When the box is ticked and the
 * user accepts, it registers the device with a POST carrying terms_accepted, the device UUID and
 * the device model. A SUCCESS status saves a per-build acceptance flag and closes the screen; any
 * other status or error shows one message and leaves the screen open.
 */
package com.dormetia.activities.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.network.RestUtils;
import com.dormetia.support.CustomProgressbar;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsActivity extends BaseActivity {

	private CheckBox checkBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		
		TextView consentInfo = (TextView) findViewById(R.id.dealer_consent);
		// The user's dealership must already be set in session when this screen opens.
		consentInfo.setText(String.format("I am an authorized app end user from %s and licensed by Car Reel Media to use this app.", session.getUserDealership().getName()));
	}
	
	public void denyAction(View v) {
		finish();
	}

	public void acceptAction(View v) {
		// No request is sent until the box is checked.
		if (!checkBox.isChecked()) {
			showAlert("Please, read the message at the bottom and check the box if you agree.");
		} else {
			CustomProgressbar.showProgressBar(TermsActivity.this, false, "Processing");
			app.getJobHandler().post(new Runnable() {
				@Override
				public void run() {
					JSONObject payload = new JSONObject();
					try {
						payload.put("terms_accepted", true);
						payload.put("device_uuid", app.getDeviceUuid());
						payload.put("device_model", app.getDeviceModel());		
					} catch (JSONException e1) {
						// A JSONException is only printed, and the POST is still sent with
						// whatever fields were added.
						e1.printStackTrace();
					}
					
					try {
						// Runs on the job handler thread. The response must be JSON with a status
						// key, or parsing throws into the catch below.
						String response = RestUtils.doPost(new StringEntity(payload.toString(), "UTF-8"), "https://appadmin.carreel.example/res-tful/register", session.getAuthorization(), "application/json; charset=UTF-8");
						JSONObject json = new JSONObject(response);
						String status = json.getString("status");
						// The status is compared without regard to case, so "success" also counts.
						if ("SUCCESS".equalsIgnoreCase(status)) {
							TermsActivity.this.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									CustomProgressbar.hideProgressBar();
									// The key includes the build number, so acceptance is stored
									// per build; build 57 gives "HasAcceptedTerms-57".
									String key = "HasAcceptedTerms-" + Helpers.getBuildNumber(TermsActivity.this);
									app.savePreferenceBoolean(key, true);
									finish();
								}
							});
						} else {
							TermsActivity.this.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									CustomProgressbar.hideProgressBar();
									showError("Error registering device. Please try again later.");
								}
							});
						}						
					} catch (Exception e) {
						// Network or parse errors are logged and shown as the same error;
						// showError also hides the progress bar.
						logError(e);
						showError("Error registering device. Please try again later.");
					}
				}
			});
		}
	}
}
