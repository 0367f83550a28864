/*
 * Abstract base for the app's screens, built on objects shared through the App instance. onCreate
 * takes the session, managers and REST client from App and registers this screen as a Handler
 * callback. Messages 1000–1004 sent to that handler drive alerts and the progress bar. onResume
 * sends the user back to sign-in when no user or dealer is selected, and can also return to the
 * menu or resume a multi-step video flow through the continueWork and goToNextScreen hooks. The UI
 * helpers post their work to uiHandler, so they can be called from other threads. App.performShow
 * runs from the first onStart and App.performDestroy from every finish.
 */
package com.dormetia.activities.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.SettingsActivity;
import com.dormetia.activities.apps.crms.CRMsActivity;
import com.dormetia.activities.apps.crms.CRMsLoginActivity;
import com.dormetia.activities.apps.crms.CRMsOpportunitiesActivity;
import com.dormetia.activities.apps.crms.CRMsSendEmailActivity;
import com.dormetia.activities.auth.ForgotPasswordActivity;
import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.activities.auth.TermsActivity;
import com.dormetia.activities.contact.ContactUsActivity;
import com.dormetia.activities.init.PermissionsActivity;
import com.dormetia.activities.init.SplashActivity;
import com.dormetia.activities.profile.ProfileActivity;
import com.dormetia.activities.quickvideo.CameraUseActivity;
import com.dormetia.activities.texting.AOVSMSActivity;
import com.dormetia.activities.texting.AOVSMSMessagesActivity;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.activities.texting.TextingContactsActivity;
import com.dormetia.activities.tutorials.TutorialsActivity;
import com.dormetia.activities.tutorials.TutorialsManager;
import com.dormetia.activities.video.Step2Activity;
import com.dormetia.activities.video.Step3Activity;
import com.dormetia.activities.video.Step4Activity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.activities.video.VideoPlayerActivity;
import com.dormetia.enums.Constant;
import com.dormetia.logic.Session;
import com.dormetia.logic.SessionManager;
import com.dormetia.logic.SilhouettesManager;
import com.dormetia.network.RestUtils;
import com.dormetia.restful.AOVRestful;
import com.dormetia.support.CustomProgressbar;
import com.dormetia.support.SignedUsers;
import com.dormetia.support.View360Manager;
import com.jaltelix.util.Crashlytics;
import com.jaltelix.util.ImagePreviewActivity;

import java.util.List;

public abstract class BaseActivity extends Activity implements Constant,
		Handler.Callback {

	/**
	 * Static, so all subclasses share it. Each onCreate overwrites it, so it holds the class name
	 * of the most recently created screen.
	 */
	protected static String TAG = BaseActivity.class.getSimpleName();

	protected App app;

	protected Session session;
	protected SessionManager sessionManager;

	protected SilhouettesManager silhouettesManager;
	protected SignedUsers signedUsers;

	/**
	 * Built per instance when the screen is constructed; the other managers come from App in
	 * onCreate.
	 */
	protected TutorialsManager tutorialsManager = new TutorialsManager();
	protected View360Manager view360Manager;
	protected Handler uiHandler;
	protected View navigationLeftButton;
	private MediaPlayer mediaPlayer;
	/**
	 * Resource id of the sound most recently started by playSound. It is reset to -1 when that
	 * sound is toggled off or finishes, and it starts at 0.
	 */
	private int playingSound;
	protected AOVRestful restful;

	/**
	 * True from onCreate until the first onStart, so App.performShow runs once per instance even
	 * though onStart repeats.
	 */
	private boolean performShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();
		app = (App) getApplication();
		// The returned handler carries all the posts below, and its messages arrive in
		// handleMessage.
		uiHandler = app.registerHandler(this);
		session = app.getSession();
		sessionManager = app.getSessionManager();
		silhouettesManager = app.getSilhouettesManager();
		signedUsers = app.getSignedUsers();
		restful = AOVRestful.getInstance(app);
		this.view360Manager = app.getView360Manager();
		performShow = true;
		// Later code dereferences session without a check (onResume reads the selected dealer
		// before any null test), so the whole process exits instead of continuing.
		if (session == null) {
			System.exit(1);
			return;
		}

	}

	protected void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			try {
				// Any exception while hiding the keyboard is printed and ignored.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d(TAG, "handleMessage");
		// msg.obj must be a String for 1000, 1001, 1002 and 1004, or the cast throws. Returning
		// false for other codes lets the Handler's own handleMessage process the message.
		switch (msg.what) {
		case 1000:
			// The hide is posted, so it runs after the dialog below has already been shown.
			dismissProgressDialog();
			createDialog("Alert", (String) msg.obj, "OK", null, null, null)
					.show();
			return true;
		case 1001:
			dismissProgressDialog();
			createDialog("Error", (String) msg.obj, "OK", null, null, null)
					.show();
			return true;
		case 1002:
			showProgressDialog((String) msg.obj);
			return true;
		case 1003:
			dismissProgressDialog();
			return true;
		case 1004:
			setProgressDialogMessage((String) msg.obj);
			return true;
		}
		Log.d(TAG, "Message not handled: " + msg.toString());
		return false;
	}

	@Override
	protected void onPause() {
		// Cleared again in onResume, so the flag is true only while no BaseActivity is in front.
		if (session != null)
			session.setIsAppInBackground(true);

		Crashlytics.log(TAG + " onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		// This runs before super.onResume and uses session without a null check. It only runs when
		// the layout contains textDealerName.
		TextView dealerName = (TextView) findViewById(R.id.textDealerName);
		if (dealerName != null) {
			if (session.getSelectedDealer() != null) {
				dealerName.setText(session.getSelectedDealer().getName());
			}
		}
		super.onResume();
		boolean isSignInActivity = this instanceof SignInActivity;
		// Screens listed here can be resumed without a signed-in user and selected dealer. A new
		// screen that must work without them has to be added here, or resuming it triggers the
		// return to sign-in.
		if (!isSignInActivity && !(this instanceof ForgotPasswordActivity)
				&& !(this instanceof SplashActivity)
				&& !(this instanceof PermissionsActivity)
				&& !(this instanceof TermsActivity)
				&& !(this instanceof SelectAppActivity)
				&& !(this instanceof SelectDealerActivity)
				&& !(this instanceof SettingsActivity)
				&& !(this instanceof AboutActivity)
				&& !(this instanceof ContactUsActivity)
				&& !(this instanceof ChangeIdentityActivity)
				&& !(this instanceof VideoSettingsActivity)
				&& !(this instanceof ProfileActivity)
				&& !(this instanceof ImagePreviewActivity)
				&& !(this instanceof TutorialsActivity)
				&& !(this instanceof VideoPlayerActivity)
				&& !(this instanceof AOVSMSMessagesActivity)
				&& !(this instanceof AOVSMSActivity)
				&& !(this instanceof TextingActivity)
				&& !(this instanceof TextingContactsActivity)
				&& !(this instanceof CameraUseActivity)
				&& !(this instanceof CRMsActivity)
				&& !(this instanceof CRMsLoginActivity)
				&& !(this instanceof CRMsOpportunitiesActivity)
				&& !(this instanceof CRMsSendEmailActivity)) {
			if (session == null || session.getUser() == null
					|| session.getSelectedDealer() == null) {
				// The flag is app-wide. Every BaseActivity resumed afterwards finishes at the
				// check below, so the back stack unwinds until SignInActivity resumes and clears
				// the flag.
				app.setGoingBackToLoginScreen(true);
				if (session != null)
					session.setIsLogout(true);
			}
		}
		if (isSignInActivity) {
			app.setGoingBackToLoginScreen(false);
		}
		if (app.isGoingBackToLoginScreen()) {
			finish();
			return;
		}

		Crashlytics.log(TAG + " onResume");
		Crashlytics.setString("last_ui_screen", this.getClass().getSimpleName());
		// Picks up whatever session App holds now, which may differ from the one read in onCreate.
		session = app.getSession();
		// The handler built in onCreate is registered again, so messages reach this screen once it
		// is back in front.
		if (uiHandler == null) {
			uiHandler = app.registerHandler(this);
		} else {
			app.registerHandler(uiHandler);
		}
		if (session != null) {
			session.setIsAppInBackground(false);
		}
		// Get left navigation button
		navigationLeftButton = findViewById(R.id.left_button);
		// The left button, present only in some layouts, closes the screen.
		if (navigationLeftButton != null) {
			navigationLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// The menu flag is not cleared here, so each screen resumed while it is set runs
		// willGoBackToMenu and finishes in turn.
		if (app.isGoBackToMenu()) {
			willGoBackToMenu();
			finish();
		}
		// The resume flag is cleared only by continueWork on the screen matching the saved step.
		if (session != null && session.isContinueWorkInProgress()) {
			continueWork();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (performShow) {
			performShow = false;
			app.performShow(this);
		}
	}

	@Override
	public void finish() {
		// App.performDestroy also runs for the finish calls made from onResume and from the left
		// button.
		super.finish();
		app.performDestroy(this);
	}

	/**
	 * Empty hook that subclasses override to act just before a return-to-menu finish.
	 */
	protected void willGoBackToMenu() {

	}

	/**
	 * Shorthand that builds an explicit Intent for the class and starts it with the given request
	 * code.
	 */
	protected void startActivityForResult(Class<? extends Activity> c,
			int requestCode) {
		Intent intent = new Intent(this, c);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Posted to uiHandler, so it may be called from any thread. show is guarded because it throws
	 * when the screen's window is no longer valid.
	 */
	public void showAlert(final String message) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = createDialog("Alert", message, "OK", null,
						null, null);
				try {
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, null, e);
				}
			}
		});
	}

	public void showMessage(final String message, final String title) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = createDialog(title, message, "OK", null,
						null, null);
				try {
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, null, e);
				}
			}
		});
	}

	public void toastText(final String text) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A negative button is added only for a non-null, non-empty title. A null positive listener
	 * still lets the button dismiss the dialog.
	 */
	public AlertDialog createDialog(String title, String message,
									String posBtnTitle, String nBtnTitle,
									DialogInterface.OnClickListener posBtnListener, DialogInterface.OnClickListener nBtnListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message).setPositiveButton(posBtnTitle,
				posBtnListener);
		if (nBtnTitle != null && nBtnTitle.length() > 0) {
			builder.setNegativeButton(nBtnTitle, nBtnListener);
		}
		return builder.create();
	}

	public void showError(final String error) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The progress bar is hidden directly here, because this runnable already runs on
				// the UI thread.
				CustomProgressbar.hideProgressBar();
				Dialog dialog = createDialog("Error", error, "OK", null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, null);
				try {
					dialog.show();
				} catch (Exception e) {
					Log.e(TAG, null, e);
				}
			}
		});
	}

	/**
	 * The list is copied to an array for setItems; the listener receives the index of the tapped
	 * title.
	 */
	public Dialog createOptionsDialog(String title, List<String> buttonTitles,
			DialogInterface.OnClickListener onClickListener) {
		String[] list = new String[buttonTitles.size()];
		buttonTitles.toArray(list);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setItems(list, onClickListener);
		return builder.create();
	}

	protected String getResourceString(int resourceId) {
		return getResources().getString(resourceId);
	}

	/**
	 * Builds and shows at once on the given activity without posting, so it must be called on the
	 * UI thread.
	 */
	protected void showOptionsDialog(Activity activity, String title,
			String[] array, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(title);
		b.setItems(array, onClickListener);
		b.show();
	}

	/**
	 * Posted, so the call may come from a worker thread; the 1002 message also routes here.
	 */
	public void showProgressDialog(final String message) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				CustomProgressbar.showProgressBar(BaseActivity.this, false,
						message);
			}
		});
	}

	/**
	 * Replaces the text of the progress bar currently shown; the 1004 message routes here.
	 */
	public void setProgressDialogMessage(final String message) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				CustomProgressbar.updateMessage(message);
			}
		});
	}

	/**
	 * Hiding runs later on the UI thread, and a failure there is logged to Crashlytics and logcat
	 * instead of being thrown.
	 */
	public void dismissProgressDialog() {
		Log.d(TAG, "dismissProgressDialog");
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					CustomProgressbar.hideProgressBar();
				} catch (Exception e) {
					Crashlytics.log(Log.ERROR, TAG, e.getMessage());
					Log.e(TAG, null, e);
				}
			}

		});
	}

	protected boolean isIntentAvailable(Context context, String action) {
		return true;
	}

	/**
	 * Sends the error through RestUtils and also writes it to logcat.
	 */
	protected void logError(Throwable error) {
		RestUtils.sendErrorLog(app, error);
		Log.e(TAG, null, error);
	}

	/**
	 * Does nothing when the layout has no view with this id.
	 */
	protected void setTextViewValue(int id, String value) {
		TextView textView = (TextView) findViewById(id);
		if (textView != null) {
			textView.setText(value);
		}
	}

	/**
	 * Returns "" when the view is missing, so callers cannot tell a missing view from an empty
	 * one.
	 */
	protected String getTextViewValue(int id) {
		TextView textView = (TextView) findViewById(id);
		if (textView != null) {
			return textView.getText().toString();
		}
		return "";
	}

	protected String getEditTextValue(int id) {
		EditText editText = (EditText) findViewById(id);
		if (editText != null) {
			return editText.getText().toString();
		}
		return "";
	}

	/**
	 * A null value clears the field, because it is stored as "".
	 */
	protected void setEditTextValue(int id, String value) {
		if (value == null) {
			value = "";
		}
		EditText editText = (EditText) findViewById(id);
		if (editText != null) {
			editText.setText(value);
		}
	}

	/**
	 * Stops and releases only a player that is still playing. A player that finished was already
	 * released by its completion listener.
	 */
	protected void stopSound() {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, TAG, e.getMessage());
			Log.e(TAG, null, e);
		}
	}

	/**
	 * Acts as a toggle. playSound(A) starts A; calling it again while A plays stops A and sets
	 * playingSound to -1; calling playSound(B) stops A and starts B. Once A has finished,
	 * playingSound is -1, so A plays again.
	 */
	protected void playSound(int soundId) {
		stopSound();
		if (playingSound == soundId) {
			playingSound = -1;
			return;
		}
		playingSound = soundId;
		try {
			// MediaPlayer.create returns null when the resource cannot be loaded, so the next line
			// throws and the catch below logs it.
			mediaPlayer = MediaPlayer.create(this, soundId);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Nothing is playing any more, so the next request for this sound plays it.
					playingSound = -1;
					// Signals through App that the sound finished, before the player is released.
					app.dispatchMessage(1006);
					mediaPlayer.release();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, TAG, e.getMessage());
			Log.e(TAG, null, e);
		}
	}

	/**
	 * Empty hook, called by continueWork to move toward the saved step.
	 */
	protected void goToNextScreen() {

	}

	protected void continueWork() {
		Log.d(TAG, "continueWork");
		// Saved steps 1–4 map to VideoActivity, Step2Activity, Step3Activity and Step4Activity.
		// Any other value does nothing and leaves the flag set. For step 3, a VideoActivity calls
		// goToNextScreen, and the flag is cleared only once a Step3Activity resumes.
		int stepNumber = session.getStepNumberBackup();
		switch (stepNumber) {
		case 1:
			if (this instanceof VideoActivity) {
				session.setContinueWorkInProgress(false);
			} else {
				goToNextScreen();
			}
			break;
		case 2:
			if (this instanceof Step2Activity) {
				session.setContinueWorkInProgress(false);
			} else {
				goToNextScreen();
			}
			break;
		case 3:
			if (this instanceof Step3Activity) {
				session.setContinueWorkInProgress(false);
			} else {
				goToNextScreen();
			}
			break;
		case 4:
			if (this instanceof Step4Activity) {
				session.setContinueWorkInProgress(false);
			} else {
				goToNextScreen();
			}
			break;
		}
	}

}
