/*
 * Runs a camera screen that shows a live preview and either records a video or takes a still
 * picture, then hands the saved file's path back to its caller as the activity result. setupCamera
 * opens the front or back camera and picks its video size, flash, focus and zoom. It then puts the
 * preview on screen and re-enables the capture button. The capture button's first press prepares a
 * MediaRecorder through prepareVideoRecorder and starts it, and the next press stops it and shows
 * the Use button. onPause ends any recording and releases the recorder and then the camera, and
 * onResume rebuilds both through setupCamera. mCamera, mMediaRecorder, isRecording and mVideoPath
 * are the state these steps share, and logActions collects a trail that is sent with a debug log
 * when capture fails.
 */
package com.dormetia.activities.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.Utils;
import com.dormetia.network.RestUtils;
import com.jaltelix.util.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CameraManagerActivity extends BaseActivity {

	protected TextView videoTime;
	/**
	 * Written on the UI thread and polled by the timer loop on the job thread; clearing it is what
	 * ends that loop.
	 */
	protected boolean isRecording = false;
	/**
	 * Set by prepareVideoRecorder to the new output file; the Use button returns it, and the next
	 * recording passes it to Helpers.deleteFile first.
	 */
	protected String mVideoPath = null;
	/**
	 * Starting size, kept when the camera lists exactly 1280x720, or when it lists no sizes and
	 * the screen is not a selfie.
	 */
	protected int videoSizeWidth = 1280;
	protected int videoSizeHeight = 720;
	/**
	 * In bits per second, passed to setVideoEncodingBitRate and shown (hidden) in videoBitRate.
	 */
	protected int bitRate = 3500000;
	/**
	 * Built on the job thread and read on the UI thread by the posted runnable that shows it.
	 */
	protected String videoTimeText = "00:00";
	/**
	 * Holds the camera's supported sizes as "WxH," pairs, or a message when none are found; it is
	 * shown in the dialog when recording fails to start.
	 */
	protected String log = "";
	protected String logActions = "";
	protected ImageButton light;
	private ImageButton captureButton;
	protected boolean frontCamera;

	/**
	 * Kept between 0 and the camera's max zoom by the zoom listeners.
	 */
	protected int currentZoomLevel;
	
    protected Camera mCamera;
    protected CameraPreview mPreview;
    protected MediaRecorder mMediaRecorder;
    protected TextView videoBitRate;
	
    protected void setFlashImage(final ImageButton light, final String flashMode) {
 		// Only "torch", "off" and "auto" change the icon; any other mode, including null, leaves
 		// the current image but is still saved to the session.
 		if ("torch".equals(flashMode)) {
 			light.setImageResource(R.drawable.flash_on);
 		} else 	if ("off".equals(flashMode)) {
 			light.setImageResource(R.drawable.flash_off);
 		} else 	if ("auto".equals(flashMode)) {
 			light.setImageResource(R.drawable.flash_auto);
		} 		
 		
 		// The session holds the names the other camera screens read back (auto, on, off), so
 		// this screen's torch is saved as on.
 		session.setFlashMode("torch".equals(flashMode) ? "on" : flashMode);
	}	
	
	
    
    /**
     * Disables capture while a camera is opened and configured, and re-enables it only once the
     * preview is attached; when no camera can be opened the activity finishes.
     */
    protected void setupCamera() {
		setCaptureButtonEnabled(false);

		// Create an instance of Camera
		log = "";
		if (mCamera != null) {
			// A camera still held from a previous setup is released first, so the new open does
			// not fail on a busy device.
			releaseCamera();
		}

		// Read before getCameraInstance, which clears the app's selfie flag while opening.
		final boolean selfie = app.isSelfie();
		mCamera = getCameraInstance();
		if (mCamera == null) {
			finish();
		} else {
			logAction("Camera instance: " + mCamera);

			final Camera.Parameters params = mCamera.getParameters();
			// Android returns null here when a camera has no separate video sizes, so its preview
			// sizes are scanned instead.
			List<Camera.Size> supportedSizes = params.getSupportedVideoSizes();
			if (supportedSizes == null) {
				supportedSizes = params.getSupportedPreviewSizes();				
			}
			if (supportedSizes != null) {
				// Only logs the 16:9 sizes; the choice is made in the next loop.
				for (Camera.Size size : supportedSizes) {
					if (Utils.isSize16x9(size)) {
						Log.d(TAG, "Video size: " + size.width + "x" + size.height);
					}
				}
				Log.d(TAG, "***********");
				
				Camera.Size best16x9VideoSize = null;
				Camera.Size bestSquareVideoSize = null;

				boolean foundIt = false;
				// An exact 1280x720 stops the scan and keeps the current size fields. Otherwise
				// the widest size Utils.isSize16x9 accepts is kept, and also the widest it
				// rejects. For example, if it accepts 1920x1080 and 960x540 and there is no
				// 1280x720, 1920x1080 is used.
				for (Camera.Size pic : supportedSizes) {
					Crashlytics.log(Log.INFO, TAG, "Video size: " + pic.width + "x" + pic.height);
					log += pic.width + "x" + pic.height + ",";
					if (pic.width == 1280 && pic.height == 720) {
						foundIt = true;
						break;
					} else {
						if (Utils.isSize16x9(pic)) {
							if (best16x9VideoSize == null || pic.width > best16x9VideoSize.width) {
								best16x9VideoSize = pic;
								continue;
							} 
						} else {
							if (bestSquareVideoSize == null || pic.width > bestSquareVideoSize.width) {
								bestSquareVideoSize = pic;
								continue;
							}
						}
						continue;
					}
				}
				if (!foundIt) {
					// A 16:9 size is preferred; the other candidate is used only when no 16:9 size
					// was seen.
					if (best16x9VideoSize != null) {
						videoSizeWidth = best16x9VideoSize.width;
						videoSizeHeight = best16x9VideoSize.height;
					} else {
						videoSizeWidth = bestSquareVideoSize.width;
						videoSizeHeight = bestSquareVideoSize.height;
					}
				}
			} else {
				log = "Supported Video Sizes Not Found";
				// Without a size list a selfie records at 640x480, while the back camera keeps the
				// current size fields.
				if (selfie) {
					videoSizeWidth = 640;
					videoSizeHeight = 480;
				}
			}
			
			Crashlytics.log(Log.INFO, TAG, "Using video size: " + videoSizeWidth + "x" + videoSizeHeight);
			logAction("Using video size: " + videoSizeWidth + "x" + videoSizeHeight);
			logAction("Is selfie: " + selfie);
			

			// Create our Preview view and set it as the content of our activity.
			mPreview = new CameraPreview(this, mCamera, new CameraPreview.CameraPreviewListener() {
				
				@Override
				public void onException(Exception ex) {
					finish();
				}
			});

			// Light support
			String flashMode = session.getFlashMode();
			// A flash mode saved in the session wins over the camera's current one; a saved mode
			// this camera does not list (any mode on a camera without flash) is left unset, since
			// setParameters would reject it.
			if (flashMode == null) {
				flashMode = params.getFlashMode();
			}
			// The session's on is this screen's torch.
			if ("on".equals(flashMode)) {
				flashMode = "torch";
			}
			try {
				List<String> flashModes = params.getSupportedFlashModes();
				if (flashModes != null && flashModes.contains(flashMode)) {
					params.setFlashMode(flashMode);
				}
			} catch (Exception e) {
				Log.e(TAG, null, e);
			}
			setFlashImage(light, flashMode);
			
			// Focus, zoom and preview size all go into the same params object, applied together at
			// the later setParameters call.
			FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
			
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null) {
				// Continuous video focus is preferred, auto focus is the fallback, and otherwise
				// the camera's focus mode is left as it is.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				    // set the focus mode
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			}
			
			ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
			// Smooth zoom lets the camera step to the level itself; on cameras with only plain
			// zoom the listeners below set the level through parameters, and with no zoom at all
			// the controls are hidden.
			if (params.isZoomSupported() && params.isSmoothZoomSupported()) {
				final int maxZoomLevel = params.getMaxZoom();
				
				zoomControls.setIsZoomInEnabled(true);
				zoomControls.setIsZoomOutEnabled(true);
				
				zoomControls.setOnZoomInClickListener(new View.OnClickListener() {          
				    public void onClick(View v) {
				    	try {
				    		// Each press moves one level, never past maxZoomLevel.
				    		if (currentZoomLevel < maxZoomLevel) {
					            currentZoomLevel++;
								Crashlytics.log(TAG + " zoomControls - " + currentZoomLevel);
					            mCamera.startSmoothZoom(currentZoomLevel);
					            logAction(" zoomControls - " + currentZoomLevel);
					        }
				    	} catch (Exception e) {
							Log.e(TAG, null, e);
						}
				    }
				});

				zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
				    	try {
					        if (currentZoomLevel > 0) {
					            currentZoomLevel--;
								Crashlytics.log(TAG + " zoomControls - " + currentZoomLevel);
					            mCamera.startSmoothZoom(currentZoomLevel);
					            logAction(" zoomControls - " + currentZoomLevel);
					        }
				    	} catch (Exception e) {
							Log.e(TAG, null, e);
						}
				    }
				});
			} else 
			if (params.isZoomSupported() && !params.isSmoothZoomSupported()) {
				final int maxZoomLevel = params.getMaxZoom();
				
				// Not Smooth but we will mimic it
				
				zoomControls.setIsZoomInEnabled(true);
				zoomControls.setIsZoomOutEnabled(true);

				zoomControls.setOnZoomInClickListener(new View.OnClickListener() {          
				    public void onClick(View v) {
				    	try {
					        if (currentZoomLevel < maxZoomLevel) {
					            currentZoomLevel++;
								Crashlytics.log(TAG + " htc zoomControls - " + currentZoomLevel);
					            // Writes into the params object captured from setup, so flash and
					            // focus set there are sent again with each zoom step.
					            params.setZoom(currentZoomLevel);
					            mCamera.setParameters(params);
					            logAction(" htc zoomControls - " + currentZoomLevel);
					        }
					    } catch (Exception e) {
							Log.e(TAG, null, e);
						}
				    }
				});

				zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
				    	try {
					        if (currentZoomLevel > 0) {
					            currentZoomLevel--;
								Crashlytics.log(TAG + " htc zoomControls - " + currentZoomLevel);
					            params.setZoom(currentZoomLevel);
					            mCamera.setParameters(params);
					            logAction(" htc zoomControls - " + currentZoomLevel);
					        }
				    	} catch (Exception e) {
							Log.e(TAG, null, e);
						}
				    }
				});
			} else {
				zoomControls.setVisibility(View.GONE);
				Crashlytics.log(TAG + " zoomControls - no zoom");
			}			
			
			try {
				// A rejected preview size is logged and setup goes on, so the later setParameters
				// still applies flash and focus.
				params.setPreviewSize(videoSizeWidth, videoSizeHeight);
			} catch (Exception e) {
				Log.e(TAG, null, e);
				logAction("setPreviewSize failed");
			}
			mCamera.setParameters(params);
			
			// Clears any earlier preview so switching cameras does not stack two preview views.
			preview.removeAllViews();
			preview.addView(mPreview);
			
			setCaptureButtonEnabled(true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_manager);
		Window window = getWindow();
		// Keeps the screen awake while previewing and recording.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mVideoPath = null;

		videoTime = (TextView) (findViewById(R.id.videoTime));

		final Button use = (Button) findViewById(R.id.button_use);
		// Stays hidden until a recording has been stopped, so it never returns a path before a
		// file exists.
		use.setVisibility(View.INVISIBLE);
		use.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Crashlytics.log(TAG + " button_use pressed");
				Intent intent = new Intent();
				// Returns the recorded file path, parsed as a Uri, as the result data.
				intent.setData(Uri.parse(mVideoPath));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		final Button takePic = (Button) findViewById(R.id.button_take_pic);
		takePic.setEnabled(false);
		if (!app.isTakeShot() && session.getCurrentStockItem() != null)	{
			takePic.setVisibility(View.GONE);
		} else {
			takePic.setVisibility(View.GONE);
		}

		takePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					Crashlytics.log(TAG + " takePic pressed");
					mCamera.takePicture(null, null, mPicture);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Error trying to take a picture", Toast.LENGTH_SHORT).show();
				}
			}
		});

		light = (ImageButton) findViewById(R.id.button_light);

		light.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Crashlytics.log(TAG + " light pressed");
				// Between onPause and onResume, or after a failed open, there is no camera to
				// change.
				if (mCamera == null) {
					return;
				}

				createOptionsDialog("Flash", Arrays.asList("On", "Off", "Auto"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Camera.Parameters params = mCamera.getParameters();

						// The dialog's order maps 0 to torch, 1 to off and any other index to
						// auto.
						switch (which) {
							case 0:
								Crashlytics.log(TAG + " torch");
								params.setFlashMode("torch");
								break;
							case 1:
								Crashlytics.log(TAG + " off");
								params.setFlashMode("off");
								break;
							case 2:
							default:
								Crashlytics.log(TAG + " auto");
								params.setFlashMode("auto");
								break;
						}

						// A camera without this mode (or without flash) rejects it; the mode
						// shown and saved then stays as it was.
						try {
							mCamera.setParameters(params);
						} catch (Exception e) {
							Log.e(TAG, null, e);
							return;
						}

						// Read back from params so the icon and session show what was applied.
						final String flashMode = params.getFlashMode();
						setFlashImage(light, flashMode);

					}

				}).show();

			}
		});

		captureButton = (ImageButton) findViewById(R.id.button_capture);
		captureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// In take-shot mode the capture button takes a still picture instead of
					// recording, and mPicture returns it.
					if (app.isTakeShot()) {
						Crashlytics.log(TAG + " captureButton takePicture");
						mCamera.takePicture(null, null, mPicture);
					} else {
						Crashlytics.log(TAG + " captureButton");

						// The recorder is stopped before release; releaseMediaRecorder also locks
						// the camera again, and the camera is then locked once more before the
						// preview is used.
						if (isRecording) {
							Crashlytics.log(TAG + " captureButton stop recording - " + videoTimeText);
							logAction(" captureButton stop recording - " + videoTimeText);

							// stop recording and release camera
							mMediaRecorder.stop(); // stop the recording
							releaseMediaRecorder(); // release the MediaRecorder
													// object
							mCamera.lock(); // take camera access
							findViewById(R.id.panel).setBackgroundColor(getResources().getColor(R.color.cameraPanelBackgroundStopped));
							captureButton.setImageResource(R.drawable.ic_video_record);
							isRecording = false;

							takePic.setEnabled(false);
							use.setVisibility(View.VISIBLE);
						} else {
							Crashlytics.log(TAG + " captureButton start recording");
							logAction(" captureButton start recording");
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									videoTime.setText("00:00");
								}
							});

							// On the first recording mVideoPath is still null; after that this is
							// the previous take.
							Helpers.deleteFile(mVideoPath);

							// initialize video camera
							if (prepareVideoRecorder()) {
								// Camera is available and unlocked, MediaRecorder is prepared,
								// now you can start recording
								logAction("Camera is available and unlocked");
								try {
									// A failure here shows a dialog that finishes the activity, and
									// the screen never switches to recording.
									mMediaRecorder.start();
								} catch (Exception e) {
									Crashlytics.log(TAG + " captureButton start recording - " + e.toString());
									logError(e);
									createDialog("Error", "Error starting recording! " + e.toString() + "\n" + log, "OK", null, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											setResult(RESULT_OK, null);
											finish();
										}
									}, null).show();
									return;
								}

								findViewById(R.id.panel).setBackgroundColor(getResources().getColor(R.color.cameraPanelBackgroundRecording));
								captureButton.setImageResource(R.drawable.ic_video_stop);

								// Both buttons stay disabled for 2.5 seconds after start, so a
								// stop cannot follow at once, when MediaRecorder.stop can throw
								// because no data has been written yet.
								captureButton.setEnabled(false);
								takePic.setEnabled(false);
								uiHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										captureButton.setEnabled(true);
										takePic.setEnabled(true);
									}
								}, 2500);

								isRecording = true;

								use.setVisibility(View.INVISIBLE);

								// The timer runs on the job handler thread, starting one second
								// after recording begins. It refreshes the mm:ss text about once a
								// second until isRecording is cleared by a stop or by onPause.
								app.getJobHandler().postDelayed(new Runnable() {

									@Override
									public void run() {
										final long start = System.currentTimeMillis();
										while (isRecording) {
											try {
												long delta = System.currentTimeMillis() - start;
												// Elapsed milliseconds are formatted as a Date, so
												// only the minutes and seconds fields are shown.
												SimpleDateFormat df = new SimpleDateFormat("mm:ss");
												videoTimeText = df.format(new Date(delta));
												uiHandler.post(new Runnable() {

													@Override
													public void run() {
														videoTime.setText(videoTimeText);
													}
												});
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}, 1000);
							} else {
								// prepare didn't work, release the camera
								logAction("prepare didn't work, release the camera");
								// Frees any recorder left from the failed prepare and passes the
								// new file's path to Helpers.deleteFile before the error dialog
								// ends the activity.
								releaseMediaRecorder();
								Helpers.deleteFile(mVideoPath);
								createDialog("Error", "Error starting camera!", "OK", null, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_OK, null);
										finish();
									}
								}, null).show();
							}
						}
					}
				} catch (Exception e) {
					// Any other failure ends the activity after the dialog and sends the action
					// trail collected by logAction.
					createDialog("Error", "Camera error!\n" + e.toString(), "OK", null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK, null);
							finish();
						}
					}, null).show();
					logError(e);
					RestUtils.sendDebugLog(app, logActions);
				}
			}
		});
		
		TextView videoResolution = (TextView) (findViewById(R.id.videoResolution));
		// Set before setupCamera runs at the end of onCreate, so it shows the size fields as they
		// stand at this point.
		videoResolution.setText("" + videoSizeWidth + " x " + videoSizeHeight);

		videoBitRate = (TextView) (findViewById(R.id.videoBitRate));
		videoBitRate.setText("" + bitRate);
		videoBitRate.setVisibility(View.INVISIBLE);
		
		// Remembers the chosen side so the switch button and onResume can set it on the app again,
		// since getCameraInstance clears it.
		frontCamera = app.isSelfie();
		View button = findViewById(R.id.button_switch_camera);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The camera cannot change under a running recording.
				if (isRecording) {
					return;
				}
				frontCamera = !frontCamera;
				app.setSelfie(frontCamera);
				// setupCamera also disables and re-enables the button; these posts wrap that call
				// on the UI queue.
				setCaptureButtonEnabled(false);
				setupCamera();				
				setCaptureButtonEnabled(true);
			}
		});

		setupCamera();
	}

    /**
     * Appends one line to the trail sent by RestUtils.sendDebugLog when capture fails.
     */
    private void logAction(final String logString) {
        logActions += logString + "\n";
    }

    /**
     * Posted to uiHandler rather than set directly, so it takes effect in posting order on the UI
     * thread.
     */
    private void setCaptureButtonEnabled(final boolean enabled) {
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				captureButton.setEnabled(enabled);
			}
		});
	}
	
	/** A safe way to get an instance of the Camera object. */
	public Camera getCameraInstance() {
		Crashlytics.log(TAG + " getCameraInstance");
		Camera c = null;
		try {
			// The selfie flag is cleared as soon as it is read, so it must be set again before
			// each front-camera open. Each front-facing camera found is opened, and Camera.open()
			// is the fallback when none is found.
			if (app.isSelfie()) {
				Crashlytics.log(TAG + " selfie");
				app.setSelfie(false);
				Camera.CameraInfo info = new Camera.CameraInfo();
				int numCameras = Camera.getNumberOfCameras();
				boolean found = false;
				for (int i = 0; i < numCameras; i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						c = Camera.open(i);
						Crashlytics.log(TAG + " CAMERA_FACING_FRONT found");
						found = true;
					}
				}
				if (!found) {
					Crashlytics.log(TAG + " CAMERA_FACING_FRONT NOT found");
					c = Camera.open();
				}
			} else {
				c = Camera.open();
			}
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, TAG, e.getMessage());
			Log.e(TAG, null, e);
			RestUtils.sendErrorLog(app, e);
			createDialog("Error", "Error opening camera!" + e.toString(), "OK", null, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_OK, null);
					finish();
				}
			}, null).show();
		}
		return c; // returns null if camera is unavailable
	}

	protected Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The JPEG bytes are written to a new "pic_v" file. Write errors are only logged, so
			// no result is set for them.
			File pictureFile = new File(app.newFileName("pic_v", MediaHelpers.MEDIA_TYPE_PICTURE));
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				fos.write(data);
				fos.close();
				// In take-shot mode the picture's path becomes the result and the screen closes;
				// otherwise a toast is shown and the camera stays open.
				if (app.isTakeShot()) {
					Intent intent = new Intent();
					intent.setData(Uri.parse(pictureFile.toString()));
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "Picture taken", Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e) {
				Crashlytics.log(Log.ERROR, TAG, "File not found: " + e.getMessage());
			} catch (IOException e) {
				Crashlytics.log(Log.ERROR, TAG, "Error accessing file: " + e.getMessage());
			}
		}
	};

	/**
	 * Returns false when there is no camera or prepare fails, and true with mVideoPath set to the
	 * new output file. The calls follow MediaRecorder's required order: camera, then sources, then
	 * output format, then size and encoders, then file and preview surface, and finally prepare.
	 */
	protected boolean prepareVideoRecorder() {

		if (mCamera == null) {
			return false;
		}

		mMediaRecorder = new MediaRecorder();

		// Step 1: Unlock and set camera to MediaRecorder
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);

		// Step 2: Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

		// Step 3: Set output format and encoding
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setVideoSize(videoSizeWidth, videoSizeHeight);
		mMediaRecorder.setVideoEncodingBitRate(bitRate);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setVideoFrameRate(30);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		// Step 4: Set the output file
		String newFileName = app.newFileName("video", MediaHelpers.MEDIA_TYPE_VIDEO);
		mMediaRecorder.setOutputFile(mVideoPath = newFileName);

		// Step 5: Set the preview output
		mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

		// Step 6: Prepare configured MediaRecorder
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Crashlytics.log(Log.ERROR, TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			RestUtils.sendErrorLog(app, e);
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Crashlytics.log(Log.ERROR, TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			RestUtils.sendErrorLog(app, e);
			releaseMediaRecorder();
			return false;
		} catch (Exception e) {
			// Unlike the two cases above, this path does not release the recorder here; the
			// caller's else branch does that.
			Crashlytics.log(Log.ERROR, TAG, "Exception preparing MediaRecorder: " + e.getMessage());
			RestUtils.sendErrorLog(app, e);
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording in progress ends here: the flag is cleared so the timer loop on the job
		// thread stops, and the screen shows the record button again.
		if (isRecording) {
			isRecording = false;
			findViewById(R.id.panel).setBackgroundColor(getResources().getColor(R.color.cameraPanelBackgroundStopped));
			captureButton.setImageResource(R.drawable.ic_video_record);
		}
		// The recorder goes first because it holds the unlocked camera; releasing it locks the
		// camera back before releaseCamera frees it.
		releaseMediaRecorder(); // if you are using MediaRecorder, release it first
		releaseCamera(); // release the camera immediately on pause event
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera released in onPause is opened again, on the side last chosen.
		if (mCamera == null) {
			// Restores the selfie flag that getCameraInstance cleared, so the same side is
			// reopened.
			app.setSelfie(frontCamera);
			setupCamera();
		}
	}

	/**
	 * Safe to call twice, since the field is nulled, and the camera is relocked only if it is
	 * still held.
	 */
	protected void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			if (mCamera != null) {
				mCamera.lock(); // lock camera for later use
			}
		}
	}

	protected void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

}
