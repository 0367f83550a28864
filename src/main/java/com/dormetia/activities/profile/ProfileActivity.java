/*
 * Android screen that shows the signed-in user's profile, lets the user edit it, and saves it
 * through a chain of network calls. Saving first PUTs the form fields as JSON. On success it
 * uploads the picked photo if there is one; otherwise it starts the default video upload and the
 * intro/outro uploads. Each upload packs a whole directory into a tar.bz2 archive on the app's job
 * handler, and DoUpload posts it. DoUpload's reply handler uses the shared uploadingImage flag and
 * the sent metadata to pick the next upload. The introsOutros map is filled by reloadIntrosOutros
 * and passed to the intros/outros controller to build its rows.
 */
package com.dormetia.activities.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.network.RestUtils;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.UserIntrosOutrosResponse;
import com.dormetia.support.AOVFile;
import com.dormetia.support.User;
import com.jaltelix.cache.FileCache;
import com.jaltelix.util.Crashlytics;
import com.jaltelix.util.ImagePicker;
import com.jaltelix.util.ImagePreviewActivity;
import com.jaltelix.util.Utils;
import com.chilkatsoft.CkTar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one profile session: the photo picked but not yet uploaded, whether the photo
 * upload is in flight, and the intro/outro lists keyed "intros" and "outros".
 */
public class ProfileActivity extends BaseActivity {

	static {
		// Loads the native library behind CkTar before any instance of this class is created, so
		// the archive calls in the upload methods can run.
		System.loadLibrary("chilkat");
	}

	/**
	 * Set on the job handler thread just before the photo archive is built, and cleared in
	 * DoUpload.onPostExecute. A successful reply uses it to tell a photo reply from a video reply.
	 */
	private boolean uploadingImage = false;
	/**
	 * Set by the image picker callback and cleared after a successful photo upload. When it is
	 * non-null, saveAction uploads the photo before any video.
	 */
	private File profileImageFile;
	private ImageView profilePicture;
	/**
	 * Stays empty until a fetch returns at least one file. buildIntrosAndOutros treats an empty
	 * map as "no items" for both sections.
	 */
	private Map<String, List<AOVFile>> introsOutros = new HashMap<>();

	private ProfileDefaultVideoController defaultVideoController;
	private ProfileIntrosOutrosController introsOutrosController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// A missing session or user closes the screen at once, because every field fill below
		// reads from session.getUser().
		if(session == null || session.getUser() == null) {
			// no logged-in user
			finish();
			return;
		}

		profileImageFile = null;

		User user = session.getUser();

		// Once here, they have visited the profile screen
		user.setFirstLogin(false);

		// Main info
		setEditTextValue(R.id.name, user.getDealerName());
		setEditTextValue(R.id.email, user.getEmail());
		setEditTextValue(R.id.job_title, user.getJobTitle());
		setEditTextValue(R.id.phone_number, user.getPhoneNumber());

		// Video
		setEditTextValue(R.id.video_scrolling_text, user.getVideoScrollingText());

		// Email
		setEditTextValue(R.id.email_subject, user.getMailSubject());
		setEditTextValue(R.id.text_signature, user.getSignature());

		// Review info
		setEditTextValue(R.id.contact_name, user.getContactName());
		setEditTextValue(R.id.contact_email, user.getContactEmail());
		setEditTextValue(R.id.contact_phone, user.getContactPhone());
		setEditTextValue(R.id.url_site, user.getUrlSite());
		setEditTextValue(R.id.contact_text, user.getContactText());

		// Photo
		profilePicture = (ImageView) findViewById(R.id.profile_image);
		profilePicture.setImageBitmap(user.getProfileImage(this, new FileCache.FileCacheCallback() {
			@Override
			public void onDownloadDone(String filename, Bitmap bitmap) {
				profilePicture.setImageBitmap(bitmap);
			}
		}));

		// Both controllers look up views by id, so they are created only after setContentView.
		defaultVideoController = new ProfileDefaultVideoController(this, user);
		defaultVideoController.init();

		LinearLayout layoutAddIntro = (LinearLayout) findViewById(R.id.layout_add_intro_items);
		LinearLayout layoutAddOutro = (LinearLayout) findViewById(R.id.layout_add_outro_items);

		introsOutrosController = new ProfileIntrosOutrosController(this, introsOutros, layoutAddIntro, layoutAddOutro);
		introsOutrosController.init();

		// Runs after the controller's init so that the fetched lists can be handed to an
		// initialised controller.
		reloadIntrosOutros();
	}

	@Override
	protected void onDestroy() {
		if(introsOutrosController != null) {
			introsOutrosController.clear();
		}
		super.onDestroy();
	}

	private void reloadIntrosOutros() {
		SessionManager.shared().getIntrosOutros(session.getUser().getId(), "",
				new SessionManager.RequestCallback<UserIntrosOutrosResponse>() {
					@Override
					public void onResponse(UserIntrosOutrosResponse result) {

						// Sorts the files into two lists by isIntro(): any file that is not an
						// intro counts as an outro. With no files, the map keeps its old contents,
						// which is empty on the first load.
						if (result != null && result.getFiles() != null && result.getFiles().size() > 0) {
							List<AOVFile> intros = new ArrayList<>();
							List<AOVFile> outros = new ArrayList<>();
							for (AOVFile file : result.getFiles()) {
								if(file.isIntro()) {
									intros.add(file);
								} else {
									outros.add(file);
								}
							}
							introsOutros.put("intros", intros);
							introsOutros.put("outros", outros);

							buildIntrosAndOutros();

						} else {

							// at least build the layout...
							buildIntrosAndOutros();
						}
					}

					@Override
					public void onFailure(Throwable t) {
						// A failed fetch still builds the section, so the progress bars are hidden
						// instead of spinning forever.
						showError(t.getMessage());
						buildIntrosAndOutros();
					}
				});
	}

	private void buildIntrosAndOutros() {
		// Hops to the UI thread, so this can be called from the network callback whatever thread
		// it arrives on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				findViewById(R.id.progress_bar_add_intro).setVisibility(View.GONE);
				findViewById(R.id.progress_bar_add_outro).setVisibility(View.GONE);

				if (introsOutros.size() == 0) {
					findViewById(R.id.text_intro_no_items).setVisibility(View.VISIBLE);
					findViewById(R.id.text_outro_no_items).setVisibility(View.VISIBLE);

				} else {

					List<AOVFile> intros = introsOutros.get("intros");
					List<AOVFile> outros = introsOutros.get("outros");

					// For example, two intros and zero outros hide the intro "no items" text and
					// show the outro one. Once the map is non-empty, both keys are present because
					// they are always put together.
					findViewById(R.id.text_intro_no_items).setVisibility(intros.size() > 0 ? View.GONE : View.VISIBLE);
					findViewById(R.id.text_outro_no_items).setVisibility(outros.size() > 0 ? View.GONE : View.VISIBLE);

					introsOutrosController.setIntrosOutros(introsOutros);
					introsOutrosController.build();
				}
			}
		});
	}

	public void choosePhotoAction(View view) {

		ImagePicker.getInstance(ProfileActivity.this)
						.pickUpSquared(new ImagePicker.ImagePickerListener() {
					@Override
					public void onImage(final File imageFile) {
						// Stored before the null check, so a null result also drops any photo
						// picked earlier.
						profileImageFile = imageFile;

						if (imageFile != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// Waits 100 ms on a Timer thread, then returns to the UI
									// thread, because the preview activity must be started from
									// the main thread.
									new Timer().schedule(
											new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Intent i = new Intent(ProfileActivity.this, ImagePreviewActivity.class);
															i.putExtra("path", imageFile.getAbsolutePath());
															// The request code 121212 is matched in
															// onActivityResult to show the previewed image.
															startActivityForResult(i, 121212);
														}
													});
												}
											},
											100
									);
								}
							});
						}
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "ImagePicker.onCancel");
					}
                }, 600);

	}

	public void saveAction(View view) {

		// A new User is filled only from the form and sent as the PUT payload. The template id is
		// copied from the session user because the form has no field for it.
		final User user = new User();
		user.setDealerName(getEditTextValue(R.id.name));
		user.setEmail(getEditTextValue(R.id.email));
		user.setJobTitle(getEditTextValue(R.id.job_title));
		user.setPhoneNumber(getEditTextValue(R.id.phone_number));
		user.setVideoScrollingText(getEditTextValue(R.id.video_scrolling_text));
		user.setMailSubject(getEditTextValue(R.id.email_subject));
		user.setSignature(getEditTextValue(R.id.text_signature));
		user.setTemplateId(session.getUser().getTemplateId());

		// Review info
		user.setContactName(getEditTextValue(R.id.contact_name));
		user.setContactEmail(getEditTextValue(R.id.contact_email));
		user.setContactPhone(getEditTextValue(R.id.contact_phone));
		user.setUrlSite(getEditTextValue(R.id.url_site));
		user.setContactText(getEditTextValue(R.id.contact_text));

		showProgressDialog("Saving");

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {

					return RestUtils.doPut(
							new StringEntity(user.getPayload(), "UTF-8"),
							"https://admin.service.example/res-tful/dealer",
							session.getAuthorization(),
							"application/json; charset=UTF-8");

				} catch (Exception e) {
					// Any failure, whether building the entity or the request itself, makes
					// doInBackground return null, which onPostExecute reports as a generic error.
					logError(e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if(result == null) {
					showError("Error updating profile.");
				} else {

					try {

						JSONObject j = new JSONObject(result);

						if(!j.isNull("status") && j.getString("status").equalsIgnoreCase("success")) {

							// The session user is updated only after the server reports success,
							// so a rejected save leaves the in-memory profile unchanged.
							session.getUser().update(user);

							if(profileImageFile != null) {
								// The photo goes first. The videos are started from
								// DoUpload.onPostExecute after the photo reply, so the photo's
								// cleanup happens before any video archive is sent.
								uploadImage();
							} else {
								if (defaultVideoController.hasVideoToUpload()) {
									// The default video upload and the first intro/outro upload
									// are started back to back without waiting for each other. The
									// progress dialog stays open until a DoUpload reply dismisses
									// it.
									uploadVideo(defaultVideoController.getVideoFile().getAbsolutePath(), true, false);
								}

								if(introsOutrosController.hasVideosToUpload()) {
									uploadIntrosOutros();
								} else {
									dismissProgressDialog();
									toastText("Profile updated");
								}
							}

						} else {

							String msg = j.isNull("message") ? "Error updating profile. [2]" : j.getString("message");
							showError(msg);

						}

					} catch (Exception e) {
						showError(e.toString());
						logError(e);
					}
				}

			}
		}.execute();
	}

	/**
	 * Uploads one file per call. Intros are taken while any remain, and only then outros. Each
	 * successful DoUpload reply calls this again while the controller still has videos to upload.
	 */
	private void uploadIntrosOutros() {

		File rVideo = introsOutrosController.getNextIntro();

		if(rVideo != null) {
			uploadVideo(rVideo.getAbsolutePath(), false, true);
		} else {

			rVideo = introsOutrosController.getNextOutro();
			if(rVideo != null) {
				uploadVideo(rVideo.getAbsolutePath(), false, false);
			}
		}
	}

	/**
	 * The two flags select the payload keys. isDefaultVideo wins over isIntro, and false/false
	 * means an outro. The file is named only in the metadata; the archive holds the whole profile
	 * directory.
	 */
	private void uploadVideo(final String path, final boolean isDefaultVideo, final boolean isIntro) {

		app.getJobHandler().post(new Runnable() {
			@Override
			public void run() {

				JSONObject payload = new JSONObject();

				try {

					if(isDefaultVideo) {
						payload.put("video-file", Utils.getFileName(path));
						payload.put("is_default_video", true);
					} else if(isIntro) {
						payload.put("video-intro-file", Utils.getFileName(path));
						payload.put("is_intro", true);
					} else {
						payload.put("video-outro-file", Utils.getFileName(path));
						payload.put("is_outro", true);
					}

					// Packs the directory into a new archive file. If writing fails, the app
					// message 1001 with the error text is dispatched and no upload is started.
					CkTar tarObj = new CkTar();
					tarObj.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
					tarObj.AddDirRoot(App.getInstance().getProfileDir());

					final String aPath = app.newFileName("zip", 4);

					if (!tarObj.WriteTarBz2(aPath))
						app.dispatchMessage(1001, "Error compressing files: " + tarObj.lastErrorText());
					else {

						DoUpload t = new DoUpload();
						t.execute(aPath, payload.toString());
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void uploadImage() {

		app.getJobHandler().post(new Runnable() {
			@Override
			public void run() {

				uploadingImage = true;

				JSONObject payload = new JSONObject();

				try {

					payload.put("picture-file", Utils.getFileName(profileImageFile.getAbsolutePath()));
					// The photo metadata carries the session user's template id along with the
					// file name.
					payload.put("id", session.getUser().getTemplateId());

					CkTar tarObj = new CkTar();
					tarObj.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
					// Archives the whole photo directory, not just the picked file.
					// DoUpload.onPostExecute empties that directory after a successful reply.
					tarObj.AddDirRoot(Utils.photoDir());

					final String aPath = app.newFileName("zip", 4);

					if (!tarObj.WriteTarBz2(aPath))
						app.dispatchMessage(1001, "Error compressing files: " + tarObj.lastErrorText());
					else {

						DoUpload t = new DoUpload();
						t.execute(aPath, payload.toString());
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This check is separate from the chain below. Code 7 (the controller's gallery pick) is
		// not matched in that chain, so it also falls through to the ImagePicker in the final
		// else.
		if ((requestCode == 0 || requestCode == 7) && resultCode == RESULT_OK) {

			defaultVideoController.saveProfileVideo(data);
		}

		if (requestCode == 8 && resultCode == RESULT_OK) {

			introsOutrosController.saveVideo(requestCode, data);

		} else if (requestCode == 9 && resultCode == RESULT_OK) {

			introsOutrosController.saveVideo(requestCode, data);

		}else if (requestCode == 100 && resultCode == RESULT_OK) {

			introsOutrosController.saveVideo(requestCode, data);

		} else if (requestCode == 101 && resultCode == RESULT_OK) {

			introsOutrosController.saveVideo(requestCode, data);

		} else if (requestCode == 121212) {

			if(resultCode == RESULT_OK) {
				String path = data.getStringExtra("path");
				// Shows the image returned by the preview screen. profileImageFile was already set
				// by the picker callback, so this only refreshes the view.
				profilePicture.setImageBitmap(BitmapFactory.decodeFile(path));
			}

		} else {

			// Any other request code is passed to the ImagePicker, which handles its own picker
			// results.
			ImagePicker.getInstance(ProfileActivity.this).onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Posts one archive as a multipart body. params[0] is the archive path and params[1] is the
	 * JSON metadata, sent as a text part next to the file part.
	 */
	protected class DoUpload extends AsyncTask<String, Void, String> {

		/** The metadata sent; onPostExecute reads it to tell which file the reply is for. */
		private String metaData;

		@Override
		protected String doInBackground(String... params) {

			Crashlytics.log(Log.INFO, TAG, "DoUpload.doInBackground");

			String aPath = params[0];
			metaData = params[1];

			try {

				final File file = new File(aPath);
				final FileBody fileBody = new FileBody(file);
				final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

				builder.addTextBody("PayloadMetaData", metaData);
				builder.addPart("payload-data", fileBody);

				final String result = RestUtils.doPostFile(
						builder.build(),
						"https://admin.service.example/res-tful/dealer",
						session.getAuthorization(),
						new ProgressHttpEntityWrapper.ProgressCallback() {
							@Override
							public void progress(float progress) {
								// Truncates the percentage, so 99.7 shows as "Processing 99%". At
								// exactly 100 the text drops the number while the server handles
								// the upload.
								int p = (int) progress;
								setProgressDialogMessage("Processing " + p + "%");
								if (p == 100) {
									setProgressDialogMessage("Processing");
								}
							}
						});

				final File f = new File(aPath);
				// The archive is deleted only when the post returns without throwing. On an
				// exception it stays on disk.
				f.delete();

				return result;

			} catch (Exception e) {
				Log.e(TAG, null, e);
				// Errors are also dispatched as the app message 1001, and null is returned so
				// onPostExecute shows its own error.
				app.dispatchMessage(1001, e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if(result == null) {
				showError("Error updating profile. [3]");
			} else {

				try {

					JSONObject j = new JSONObject(result);

					if(!j.isNull("status") && j.getString("status").equalsIgnoreCase("success")) {

						dismissProgressDialog();

						// A photo reply runs cleanup and then starts any pending video uploads;
						// a default video reply refreshes the default video URL, and an
						// intro/outro reply starts the next pending intro/outro upload.
						if (uploadingImage) {
							uploadingImage = false;

							// After a photo reply, the picked file and everything in the photo
							// directory are deleted, so the next photo archive starts from an
							// empty directory.
							profileImageFile.delete();
							profileImageFile = null;

							final File f = new File(Utils.photoDir());

							if (f.exists()) {
								for (File f2 : f.listFiles()) {
									f2.delete();
								}
							}

							session.getUser().setContactPhotoUrl(j.isNull("url") ? null : j.getString("url"));

							if (defaultVideoController.hasVideoToUpload()) {
								uploadVideo(defaultVideoController.getVideoFile().getAbsolutePath(), true, false);
							}

							if(introsOutrosController.hasVideosToUpload()) {
								uploadIntrosOutros();
							} else {
								toastText("Profile updated");
							}
						} else if (new JSONObject(metaData).optBoolean("is_default_video")) {

							if (!j.isNull("url")) {
								session.getUser().setDefaultVideoUrl(j.getString("url"));
							}
							toastText("Profile updated");
						} else if (introsOutrosController.hasVideosToUpload()) {
							uploadIntrosOutros();
						} else {
							toastText("Profile updated");
						}

					} else {

						String msg = j.isNull("message") ? "Error updating profile. [4]" : j.getString("message");
						showError(msg);

					}

				} catch (Exception e) {
					showError(e.toString());
					logError(e);
				}
			}
		}
	}

}
