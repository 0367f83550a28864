package com.dormetia.activities.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the preview of an open camera. The preview starts when the surface is created and is
 * restarted when the surface changes; a failure goes to the listener. The activity owns the
 * camera and releases it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public interface CameraPreviewListener {
		void onException(Exception ex);
	}

	private final Camera mCamera;
	private final CameraPreviewListener mListener;

	public CameraPreview(Context context, Camera camera, CameraPreviewListener listener) {
		super(context);
		mCamera = camera;
		mListener = listener;
		// Registering here means the surface callbacks below start the preview once the surface
		// exists.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			mListener.onException(e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// With no surface, there is nothing to show the preview on.
		if (holder.getSurface() == null) {
			return;
		}
		try {
			// The preview is stopped before its display is set again. Stopping one that is not
			// running may throw, so that error is ignored.
			mCamera.stopPreview();
		} catch (Exception e) {
			// the preview was not running
		}
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			mListener.onException(e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
