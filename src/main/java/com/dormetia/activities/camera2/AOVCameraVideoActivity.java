/*
 * Records a video and returns its location to the caller. Capture clicks start or stop recording
 * through BSVideoCameraManager, which asks the listener for a fresh file path for each recording
 * and reports back when one is saved. The saved path lives in mVideoFilePath. The Use button
 * appears only after a save and hides again on the next capture; pressing it returns that path as
 * the result's data URI with RESULT_OK.
 */
package com.dormetia.activities.camera2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.MediaHelpers;
import com.jaltelix.camera.AutoFitTextureView;
import com.jaltelix.camera.BSCameraManager.FlashMode;
import com.jaltelix.camera.BSVideoCameraManager;
import com.jaltelix.camera.BSVideoCameraManager.BSVideoCameraManagerListener;
import com.jaltelix.util.Crashlytics;

import java.io.File;

public class AOVCameraVideoActivity extends BaseActivity implements View.OnClickListener {

    ImageButton mButtonSwitchCamera;
    ImageButton mButtonFlash;
    ImageButton mButtonCapture;
    TextView mVideoTime;
    Button mButtonUse;
    BSVideoCameraManager bsVideoCameraManager;

    /**
     * Path of the latest recording; replaced for each new recording and sent back as the result.
     */
    String mVideoFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2_manager);



        mButtonFlash = findViewById(R.id.button_light);
        mButtonSwitchCamera = findViewById(R.id.button_switch_camera);
        mButtonCapture = findViewById(R.id.button_capture);
        mButtonUse = findViewById(R.id.button_use);
        mVideoTime = findViewById(R.id.videoTime);

        mButtonUse.setVisibility(View.INVISIBLE);

        mButtonFlash.setOnClickListener(this);
        mButtonSwitchCamera.setOnClickListener(this);
        mButtonCapture.setOnClickListener(this);
        mButtonUse.setOnClickListener(this);

        bsVideoCameraManager = new BSVideoCameraManager(this, FlashMode.valueOf(session.getFlashMode()), (AutoFitTextureView)findViewById(R.id.texture), new BSVideoCameraManagerListener() {
            @Override
            public String getVideoFilePath() {
                // The previous recording's file is deleted before a new name is made, so only the
                // newest video is kept on disk.
                if (mVideoFilePath != null) {
                    new File(mVideoFilePath).delete();
                }

                mVideoFilePath = App.getInstance().newFileName("video", MediaHelpers.MEDIA_TYPE_VIDEO);
                return mVideoFilePath;
            }

            @Override
            public void videoSaved(String videoFilePath) {

                // Use becomes pressable once a recording is saved, with mVideoFilePath naming that
                // file.
                Log.d(TAG, "videoSaved: " + videoFilePath);

                // Filename is held by mVideoFilePath
                mButtonUse.setVisibility(View.VISIBLE);
            }

            @Override
            public void onException(Exception e) {
                Log.e(TAG, null, e);
                showError(e.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is resumed after the activity here and paused before it in onPause.
        bsVideoCameraManager.onResume();
    }

    @Override
    protected void onPause() {
        bsVideoCameraManager.onPause();
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Only capture and use have cases; clicks on the flash and switch-camera buttons match no
        // case and do nothing here.
        switch (view.getId()) {
            case R.id.button_capture: {
                // Use is hidden whenever recording starts or stops, and videoSaved shows it again.
                mButtonUse.setVisibility(View.INVISIBLE);

                if (bsVideoCameraManager.isRecordingVideo()) {
                    bsVideoCameraManager.stopRecordingVideo();

                } else {
                    bsVideoCameraManager.startRecordingVideo();
                }
                break;
            }

            case R.id.button_use:
                Crashlytics.log(TAG + " button_use pressed");

                Intent intent = new Intent();
                intent.setData(Uri.parse(mVideoFilePath));

                setResult(RESULT_OK, intent);

                finish();
                break;
        }
    }

}
