/*
 * The menu screen where the user picks a feature area. It plays a looping background video and
 * dims the buttons for areas the session grants no access to. Each tap goes to that area's screen,
 * passing through dealer selection when the session has more than one dealer. Each resume checks
 * for saved work in progress and, after one second, either offers to continue it or reports that
 * it could not be recovered. It also stores fetched text messages to show an unread badge, and
 * starts video capture whose result returns through onActivityResult with request code 0.
 */
package com.dormetia.activities.apps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.omr.OMRActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.common.ChangeIdentityActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.activities.quickvideo.CameraUseActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.db.TextMessage;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.Session;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.AOVSMSGetMessagesResponse;
import com.dormetia.share.ShareController;
import com.jaltelix.util.Crashlytics;

import java.util.Timer;
import java.util.TimerTask;

public class SelectAppActivity extends BaseActivity implements SurfaceHolder.Callback {
	/**
	 * Created anew in every onResume, loaded and started in surfaceCreated, then stopped and
	 * released in onPause; a released player cannot be reused, so each resume needs a fresh
	 * instance.
	 */
	private MediaPlayer mp = null;
	SurfaceView mSurfaceView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_app);

		// finish() does not return, so the logo and badge setup below still runs when the activity
		// is closing.
		if (session == null || session.getUser() == null) {
			finish();
		} else if (session.getUser().isFirstLogin() && !session.getUser().isProfileFilled()) {
			settingsAction(null);
		}

		if (App.getInstance().getFileCache().containsKey("white_label_logo")) {
			((ImageView) findViewById(R.id.logo)).setImageBitmap(App.getInstance().getFileCache().getBitmap("white_label_logo"));
		}

		// Hidden until checkMessages finds at least one unread message.
		findViewById(R.id.textBadge).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		// super.onResume must still be called before finishing, because Android throws if an
		// activity skips it.
		if (session == null || session.getUser() == null) {
			super.onResume();
			finish();
		} else {
			// The flag is reset at once, so the work data and informational items are cleared only
			// on the first resume after it was set.
			if (app.isGoBackToMenu()) {
				app.setGoBackToMenu(false);
				clearSessionData();
				session.clearInformationalItems();
			}

			super.onResume();
			if (session.isLogout()) {
				finish();
			}

			// Registering the callback is what triggers surfaceCreated, which loads this player;
			// onPause removes the callback again.
			mp = new MediaPlayer();
			mSurfaceView = (SurfaceView) findViewById(R.id.surface);
			mSurfaceView.getHolder().addCallback(this);

			// With no saved work, the step counter restarts at 0, and the AOV folder is deleted
			// only when no videos are waiting for upload, so pending uploads survive.
			if (!sessionManager.exists(getApplicationContext())) {
				session.setStepNumber(0);
				if (Helpers.getVideoCountToUpload(app) == 0) {
					Helpers.clearAOVFolder();
				}
			} else {
				showProgressDialog("Checking work in progress");

				if (sessionManager.isSessionValid(session, this)) {
					session.setStepNumberBackup(session.getStepNumber());

					// Timer runs on a background thread, so the dialog is posted to uiHandler;
					// views may only be touched on the UI thread.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									AlertDialog d = createDialog("Work In Progress", "There is a work in progress. Would you like to continue?", "Yes", "No", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											dialogInterface.dismiss();
											// The flag is set before continueWork runs, so
											// anything that continueWork triggers sees that work
											// is being resumed.
											session.setContinueWorkInProgress(true);
											continueWork();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {
											clearSessionData();
										}
									});
									// Cancelling the dialog, for example with back, discards the
									// saved work just as "No" does.
									d.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialogInterface) {
											clearSessionData();
										}
									});
									d.show();

									dismissProgressDialog();
								}
							});
						}
					}, 1000L);


				} else {
					// The unusable saved data is deleted on the job handler, off the UI thread,
					// while the user is told after one second.
					app.getJobHandler().post(new Runnable() {
						@Override
						public void run() {
							clearSessionData();
						}
					});

					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showMessage("There was a work in progress. However, some items are corrupted in file system. It was not possible to recover.", "Work In Progress");
									dismissProgressDialog();
								}
							});
						}
					}, 1000L);
				}
			}

			FrameLayout aovButton = (FrameLayout) findViewById(R.id.aov_button);
			FrameLayout cmaButton = (FrameLayout) findViewById(R.id.cma_button);
			FrameLayout omrButton = (FrameLayout) findViewById(R.id.omr_button);
			// Buttons without access are only dimmed to 0.6 alpha and stay tappable; their action
			// methods then show the access message.
			if (session.isHasAOVAccess()) {
				aovButton.setAlpha(1);
			} else {
				aovButton.setAlpha(0.6f);
			}

			if (session.isHasCMAAccess()) {
				cmaButton.setAlpha(1);
			} else {
				cmaButton.setAlpha(0.6f);
			}

			if (session.isHasOMRAccess()) {
				omrButton.setAlpha(1);
			} else {
				omrButton.setAlpha(0.6f);
			}

			TextView loggedIn = (TextView) findViewById(R.id.logged_as);
			if (session.getUser() == null) {
				System.exit(1);
				return;
			}

			loggedIn.setText("Logged as " + session.getUser().getUsername());

			tutorialsManager.checkAndUploadMetrics();

			checkMessages();

			// Every return to the menu drops any combined video and closes the sharing options.
			session.setVideoCombined(null);
			ShareController.getInstance().closeSendingOptions();

			// The retake flag is consumed once, so capture reopens only on the first resume after
			// it was set.
			if (app.isRetakeQuickVideo()) {
				app.setRetakeQuickVideo(false);
				recordQuickVideoAction(null);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 5001 refreshes the text messages and is still passed on to the base handler.
		if (msg.what == 5001) {
			checkMessages();
		}

		return super.handleMessage(msg);
	}

	private void checkMessages() {
		SessionManager.shared().getTextMessages(new SessionManager.RequestCallback<AOVSMSGetMessagesResponse>() {
			@Override
			public void onResponse(AOVSMSGetMessagesResponse response) {
				// Each message is saved separately, so one failed save is printed and the rest are
				// still stored. The badge then shows the total unread count, for example "3" when
				// three are unread. A failed request leaves the badge unchanged.
				if (response != null && response.isSuccess() && response.getMessages() != null) {
					TextMessageDaoImpl dao = new TextMessageDaoImpl();

					for (TextMessage message : response.getMessages()) {
						try {
							dao.save(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					int count = dao.unreadCount();
					if (count > 0) {
						TextView textBadge = (TextView) findViewById(R.id.textBadge);
						textBadge.setText(String.valueOf(count));
						textBadge.setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.textBadge).setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {

			}
		});
	}

	@Override
	protected void goToNextScreen() {
		// Re-enters the action for the app stored in the session. An app with no case here, such
		// as V360, only clears the continue flag.
		switch (session.getSelectedApp()) {
			case AOV:
				aovAction(null);
				break;
			case CMA:
				cmaAction(null);
				break;
			case CMH:
				cmhAction(null);
				break;
			case OMR:
				omrAction(null);
				break;
			default:
				session.setContinueWorkInProgress(false);
				break;
		}
	}

	/**
	 * Removes both the saved copy of the work and the in-memory work items.
	 */
	private void clearSessionData() {
		sessionManager.delete(getApplicationContext());
		session.clearWorkItems(this);
	}

	/**
	 * Left empty so the back button cannot leave the menu.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onPause() {
		// stop() can throw if the player was never prepared; catching it ensures the callback
		// removal and super.onPause still run.
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mSurfaceView != null) {
			mSurfaceView.getHolder().removeCallback(this);
		}

		super.onPause();
	}

	/**
	 * Every area action follows the same order: check access, record the selected app, then go to
	 * dealer selection unless exactly one dealer exists.
	 */
	public void aovAction(View view) {
		if (session.isHasAOVAccess()) {
			Crashlytics.log(Log.INFO, TAG, "Selected app AOV");

			session.setSelectedApp(Session.App.AOV);

			if (hasMoreThanOneDealer()) {
				app.showActivity(this, SelectDealerActivity.class);
			} else {
				app.showActivity(this, AOVActivity.class);
			}
		} else {
			showAccessMessage();
		}
	}

	public void cmaAction(View view) {
		if (session.isHasCMAAccess()) {
			Crashlytics.log(Log.INFO, TAG, "Selected app CMA");

			session.setSelectedApp(Session.App.CMA);

			if (hasMoreThanOneDealer()) {
				app.showActivity(this, SelectDealerActivity.class);
			} else {
				app.showActivity(this, CMAStockItemActivity.class);
			}
		} else {
			showAccessMessage();
		}
	}

	public void omrAction(View view) {
		if (session.isHasOMRAccess()) {
			Crashlytics.log(Log.INFO, TAG, "Selected app OMR");

			session.setSelectedApp(Session.App.OMR);

			if (hasMoreThanOneDealer()) {
				app.showActivity(this, SelectDealerActivity.class);
			} else {
				app.showActivity(this, OMRActivity.class);
			}
		} else {
			showAccessMessage();
		}
	}

	public void cmhAction(View view) {
		if (session.isHasCMHAccess()) {
			Crashlytics.log(Log.INFO, TAG, "Selected app CMH");

			// CMH shares the same access check, dealer handling and target screen as OMR.
			session.setSelectedApp(Session.App.CMH);

			if (hasMoreThanOneDealer()) {
				app.showActivity(this, SelectDealerActivity.class);
			} else {
				app.showActivity(this, OMRActivity.class);
			}
		} else {
			showAccessMessage();
		}
	}

	/**
	 * Always goes through dealer selection, even when only one dealer exists.
	 */
	public void v360Action(View view) {
		if (session.isHasView360()) {
			Crashlytics.log(Log.INFO, TAG, "Selected app View360");

			session.setSelectedApp(Session.App.V360);
			app.showActivity(this, SelectDealerActivity.class);
		} else {
			showAccessMessage();
		}
	}

	/**
	 * Has a side effect. With exactly one dealer, it selects that dealer and returns false. With
	 * zero or several dealers it returns true, so callers open dealer selection.
	 */
	private boolean hasMoreThanOneDealer() {
		if (session.getAvailableDealers().size() == 1) {
			session.selectDealer(session.getAvailableDealers().get(0));
			return false;
		}
		return true;
	}

	public void showAccessMessage() {
		// Clearing the flag stops a resumed work item from going on into an area the user cannot
		// open.
		session.setContinueWorkInProgress(false);
		showMessage("You don't have access to this functionality. Please contact the administrator for more information.", "Access");
	}

	public void settingsAction(View view) {
		app.showModalActivity(this, SettingsActivity.class);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.login_iphone);
		try {
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			mp.prepare();
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, TAG, e.getMessage());
			Log.e(TAG, null, e);
		}

		// The size is read after prepare; it scales the surface height to the video's aspect
		// ratio.
		int videoWidth = mp.getVideoWidth();
		int videoHeight = mp.getVideoHeight();

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = screenWidth;
		// For example, a 1280×720 video on a 1080-pixel-wide screen gives 720/1280 × 1080 = 607
		// pixels of height.
		lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);
		mSurfaceView.setLayoutParams(lp);
		mp.setDisplay(mSurfaceView.getHolder());
		mp.setLooping(true);
		mp.start();
	}

	public void changeIdentityAction(View view) {
		app.showModalActivity(this, ChangeIdentityActivity.class);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

	}

	/**
	 * Starts a CMA quick video from an existing file, with no stock item. With several dealers it
	 * opens dealer selection flagged as a quick video; with a single dealer, already selected by
	 * hasMoreThanOneDealer, it goes straight to the details screen.
	 */
	public void uploadExistingVideoAction(View view) {
		if (session.isHasCMAAccess()) {
			Crashlytics.log(Log.INFO, TAG, "Selected app CMA quick video (camera roll)");

			session.setSelectedApp(Session.App.CMA);
			session.setCurrentStockItem(null);
			session.setVideoFromCameraRoll(true);

			if (hasMoreThanOneDealer()) {
				app.showActivity(this, getQuickVideoIntent());
			} else {
				app.showActivity(this, VLRDetailsActivity.class);
			}
		} else {
			showAccessMessage();
		}
	}

	public void recordQuickVideoAction(View view) {
		if (session.isHasCMAAccess()) {
			// Request code 0 must match the case handled in onActivityResult.
			AOVOpenCameraV2.captureVideo(this, 0, app.isSelfie() ? 2 : 1, null);
		} else {
			showAccessMessage();
		}
	}

	private Intent getQuickVideoIntent() {
		Intent intent = new Intent(this, SelectDealerActivity.class);
		intent.putExtra("is_quick_video", true);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed captures are ignored; only a successful result with request code 0
		// is handled.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:
					handleCameraVideo(data);
					break;
			}
		}
	}

	protected void handleCameraVideo(Intent intent) {
		// With no returned intent there is no video URI, so nothing is shown.
		if (intent == null) {
			return;
		}

		CameraUseActivity.show(this, intent.getData());
	}
}
