/*
 * Obtains a push registration ID for the device and reports the result to a GCMManagerListener.
 * onSuccess fires when an ID arrives, onException when registration throws, and onTimeout if
 * neither happens within 20 seconds. An ID can come through the GCM callback or through a Message
 * with what 5000 passed to handleMessage. Each ID found is stored in preferences and kept in
 * regId. execute must run before handleMessage, because that path uses the gcm and timer that
 * execute creates.
 */
package com.dormetia.activities.auth;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.push.DeviceNotSupportedException;
import com.dormetia.push.GCM;
import com.dormetia.push.GooglePlayServicesNotFound;

import java.util.Timer;
import java.util.TimerTask;

public class GCMManager {

	private static final String TAG = "GCMManager";

	private GCM gcm;
	private Activity context;
	private Timer gcmTimeout;
	private GCMManagerListener listener;
	private String regId;

	public GCMManager(Activity context) {
		this.context = context;
	}

	public void execute(GCMManagerListener listener) {
		this.listener = listener;
		String googleProjectNumber = context.getString(R.string.google_api_sender_id);
		gcm = new GCM(googleProjectNumber);
		gcmTimeout = new Timer();
		// Fires onTimeout after 20 s unless a registration ID arrives first or registration throws,
		// either of which cancels the timer.
		gcmTimeout.schedule(new TimerTask() {
			public void run() {
				GCMManager.this.listener.onTimeout();
			}
		}, 20000L);

		try {
			getGoogleCloudMessagingId();
		} catch (Exception e) {
			gcmTimeout.cancel();
			listener.onException(e);
		}
	}

	/**
	 * Any message with what 5000 counts as consumed, even when ignored because regId is already
	 * set; other codes return false so other handlers can take them.
	 */
	public boolean handleMessage(Message msg) {
		if (msg.what != 5000) {
			return false;
		}
		if (regId != null) {
			return true;
		}
		String registrationId = (String) msg.obj;
		onGoogleCouldRegistrationFound(registrationId);
		return true;
	}

	private void getGoogleCloudMessagingId() throws GooglePlayServicesNotFound, DeviceNotSupportedException {
		gcm.getRegistrationId(context, App.getInstance().getPreferences(),
				new GCM.GCMCallback() {
					@Override
					public void onRegistrationFound(String registrationId) {
						Log.d(GCMManager.TAG, "Registration ID: " + registrationId);
						GCMManager.this.onGoogleCouldRegistrationFound(registrationId);
					}

					@Override
					public void onRegisterDone(String registrationId) {
						Log.d(GCMManager.TAG, "GCM Registration Done! Registration ID: " + registrationId);
						GCMManager.this.onGoogleCouldRegistrationFound(registrationId);
					}

					@Override
					public void onException(Exception ex) {
						// Errors reported through this callback are only logged and never reach
						// the listener, so in that case the 20-second timeout fires instead.
						Log.d(GCMManager.TAG, null, ex);
					}
				});
	}

	private void onGoogleCouldRegistrationFound(String registrationId) {
		gcm.storeRegistrationId(this.context, App.getInstance().getPreferences(), registrationId);

		this.regId = registrationId;

		Log.d(TAG, registrationId);

		// The timer is cancelled before onSuccess so onTimeout cannot follow; an exception thrown
		// by onSuccess is passed to onException.
		try {
			gcmTimeout.cancel();
			listener.onSuccess();
		} catch (Exception e) {
			listener.onException(e);
		}
	}

	public String getRegId() {
		return regId;
	}

	public interface GCMManagerListener {
		void onException(Exception e);

		void onSuccess();

		void onTimeout();
	}

}
