/*
 * Runs a three-step password reset on one screen: request a code for a username, verify that code,
 * then set a new password. currentState decides both how updateState lays out the description,
 * fields and button, and which request performAction sends. Each successful response advances the
 * state and redraws on the UI thread. The verified code is kept in mCode for the final change
 * request, and a successful change closes the activity.
 */
package com.dormetia.activities.auth;

import android.os.Bundle;
import android.os.Debug;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Utils;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.ForgotPasswordResponse;

public class ForgotPasswordActivity extends BaseActivity {

	private TextView description;
	private Button buttonAction;
	private EditText field1;
	private EditText field2;

	/**
	 * The steps only move forward, 1 to 2 to 3; nothing returns to an earlier step except leaving
	 * the screen.
	 */
	private static final int STATE_1_RESET = 1;
	private static final int STATE_2_CODE = 2;
	private static final int STATE_3_NEW_PASS = 3;

	private int currentState = STATE_1_RESET;

	/**
	 * Stays empty until checkCode succeeds; changePassword sends it and is reachable only from
	 * step 3, which is entered only after that success.
	 */
	private String mCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		// The debug label is visible only while a debugger is attached.
		findViewById(R.id.textDebug).setVisibility(
				Debug.isDebuggerConnected() ? View.VISIBLE : View.GONE);

		findViewById(R.id.buttonAction).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performAction();
					}
				});

		findViewById(R.id.buttonCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		description = (TextView) findViewById(R.id.textDescription);

		field1 = (EditText) findViewById(R.id.field1);
		field2 = (EditText) findViewById(R.id.field2);
		buttonAction = (Button) findViewById(R.id.buttonAction);

		// The first call lays out step 1, the state's initial value.
		updateState();
	}

	/**
	 * Hides the keyboard and clears both fields on every transition, so text typed in one step
	 * never carries into the next.
	 */
	private void updateState() {
		Utils.hideKeyboard(this);

		field1.clearFocus();
		field2.clearFocus();

		field1.setText("");
		field2.setText("");

		switch (currentState) {
		case STATE_1_RESET:
			description
					.setText("Fill in your username below to recover your password.");
			field1.setHint("USERNAME");
			field1.setInputType(InputType.TYPE_CLASS_TEXT);
			field2.setVisibility(View.GONE);
			buttonAction.setText("RESET PASSWORD");
			break;
		case STATE_2_CODE:
			description
					.setText("We sent a code to your email and phone number. Check the code and fill it in below.");
			field1.setHint("RECOVER CODE");
			field1.setInputType(InputType.TYPE_CLASS_NUMBER);
			field2.setVisibility(View.GONE);
			buttonAction.setText("RESET PASSWORD");
			break;
		case STATE_3_NEW_PASS:
			description.setText("Set a new password");
			field1.setHint("NEW PASSWORD");
			// Masking comes from the PasswordTransformationMethod set on the next line.
			field1.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			field1.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			field2.setHint("NEW PASSWORD AGAIN");
			field2.setVisibility(View.VISIBLE);
			field2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			field2.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			buttonAction.setText("CHANGE PASSWORD");
			break;
		}
	}

	/**
	 * An unrecognised state does nothing.
	 */
	private void performAction() {

		switch (currentState) {
		case STATE_1_RESET:
			requestCode();
			break;
		case STATE_2_CODE:
			checkCode();
			break;
		case STATE_3_NEW_PASS:
			changePassword();
			break;
		}
	}

	private void requestCode() {

		// The input is trimmed, so whitespace alone counts as empty and sends no request.
		final String username = field1.getText().toString().trim();

		if (username.length() == 0) {
			showError("Please, provide your username.");
		} else {
			showProgressDialog("");
			SessionManager
					.shared()
					.forgotPasswordGenCode(username,
							new SessionManager.RequestCallback<ForgotPasswordResponse>() {
								@Override
								public void onResponse(
										ForgotPasswordResponse object) {
									dismissProgressDialog();
									// runOnUiThread makes updateState, which touches views, run on
									// the UI thread whichever thread delivers the callback.
									if (object.isSuccess()) {
										currentState = STATE_2_CODE;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												updateState();
											}
										});
									} else {
										showError("Error reseting password.");
									}
								}

								@Override
								public void onFailure(Throwable e) {
									// showError hides the progress dialog on network failure.
									showError(e.getMessage());
								}
							});
		}
	}

	private void checkCode() {
		final String code = field1.getText().toString().trim();

		if (code.length() == 0) {
			showError("Please, provide the code you received in your email (also, check your spam folder). If you didn't receive it, cancel the process and start again.");
		} else {
			showProgressDialog("");
			SessionManager
					.shared()
					.forgotPasswordCheckCode(code,
							new SessionManager.RequestCallback<ForgotPasswordResponse>() {
								@Override
								public void onResponse(
										ForgotPasswordResponse object) {
									dismissProgressDialog();
									if (object.isSuccess()) {
										// The code is kept only once the server accepts it, so
										// step 3 always has a code to send.
										mCode = code;
										currentState = STATE_3_NEW_PASS;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												updateState();
											}
										});
									} else {
										showError("Error: it was not possible to validate your code. Check the code on your e-mail and try again.");
									}
								}

								@Override
								public void onFailure(Throwable e) {
									showError(e.getMessage());
								}
							});
		}
	}

	private void changePassword() {
		// Both entries are trimmed, so leading and trailing spaces are neither compared nor sent.
		final String pass1 = field1.getText().toString().trim();
		String pass2 = field2.getText().toString().trim();

		if (pass1.length() == 0 || pass2.length() == 0) {
			showError("Please, provide a new password and repeat to continue.");
		} else {
			// A mismatch is caught locally, with no request made.
			if (!pass1.equals(pass2)) {
				showError("The passwords are different. Please, check and type again.");
			} else {
				showProgressDialog("");
				SessionManager
						.shared()
						.forgotPasswordChange(mCode, pass1,
								new SessionManager.RequestCallback<ForgotPasswordResponse>() {
									@Override
									public void onResponse(
											ForgotPasswordResponse object) {
										dismissProgressDialog();
										// On failure the screen stays in step 3 with the typed
										// fields intact, so the user can retry.
										if (object.isSuccess()) {
											finish();
										} else {
											showError("Error re-setting password (changing).");
										}
									}

									@Override
									public void onFailure(Throwable e) {
										showError(e.getMessage());
									}
								});
			}
		}
	}
}
