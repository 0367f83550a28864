package com.dormetia.push;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets the device's push registration id for one sender id: the one kept in the preferences, or
 * a new one from the push service.
 */
public class GCM {

	/**
	 * This is the preference key. Changing it makes stored ids unreadable, so every device
	 * registers again.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";

	private final String senderId;

	public GCM(String senderId) {
		this.senderId = senderId;
	}

	/**
	 * A stored id is handed to onRegistrationFound at once. Otherwise the device registers on a
	 * worker thread, since registering blocks, and the new id goes to onRegisterDone, or the
	 * error to onException, on the activity's UI thread. The new id is not stored here; the
	 * caller stores it with storeRegistrationId.
	 *
	 * @throws GooglePlayServicesNotFound when Play services is missing on the device
	 * @throws DeviceNotSupportedException when the device cannot receive push messages
	 */
	public void getRegistrationId(final Activity activity, SharedPreferences preferences,
			final GCMCallback callback) throws GooglePlayServicesNotFound, DeviceNotSupportedException {
		// With "" as the default, a missing key and an empty stored id both mean not registered.
		String registrationId = preferences.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() > 0) {
			callback.onRegistrationFound(registrationId);
			return;
		}

		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// register blocks on the network, which is why it runs on this worker thread
					// and not on the caller's.
					final String newId = gcm.register(senderId);
					// The results are posted to the UI thread, so the callbacks may touch views.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onRegisterDone(newId);
						}
					});
				} catch (final IOException e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onException(e);
						}
					});
				}
			}
		});
		thread.setName("GCM");
		thread.start();
	}

	public void storeRegistrationId(Activity activity, SharedPreferences preferences, String registrationId) {
		// apply writes to disk in the background. Later reads of the same preferences see the new
		// id at once.
		preferences.edit().putString(PROPERTY_REG_ID, registrationId).apply();
	}

	public interface GCMCallback {
		void onRegistrationFound(String registrationId);

		void onRegisterDone(String registrationId);

		void onException(Exception ex);
	}
}
