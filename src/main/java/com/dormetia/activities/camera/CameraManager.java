/*
 * Builds the app's camera on BSCameraManager, giving it a preview texture view that is first
 * inserted into the caller's container, filling it and centred.
 */
package com.dormetia.activities.camera;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaltelix.camera.AutoFitTextureView;
import com.jaltelix.camera.BSCameraManager;

/**
 * The app's photo camera: a BSCameraManager whose preview view is created here and centred in the
 * given container.
 */
public class CameraManager extends BSCameraManager {

	public CameraManager(Activity activity, FlashMode flashMode, ViewGroup previewContainer,
						 BSCameraManagerListener listener) {
		// addPreview is a static call inside the super arguments, so it runs before the superclass
		// constructor and the preview is already in the container when handed on.
		super(activity, flashMode, addPreview(activity, previewContainer), listener);
	}

	private static AutoFitTextureView addPreview(Activity activity, ViewGroup previewContainer) {
		AutoFitTextureView textureView = new AutoFitTextureView(activity);
		// Index 0 puts the preview first among the container's children, so children already in it
		// are drawn over the preview.
		previewContainer.addView(textureView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		return textureView;
	}
}
