/*
 * Runs a photo capture screen in one of two modes chosen by the launching intent. With an "output"
 * extra, the first photo goes to that file and the screen returns RESULT_OK. Without it, each
 * photo is attached to the silhouette on screen and stored in the session, and the screen steps to
 * the next silhouette until the last one is filled. The listener given to CameraManager drives
 * this: nextPhotoFile picks the target file, and onPhotoSaved records it and advances
 * currentSilhouette, which the arrow buttons and setupSilhouette share. Flash choices go through
 * setupFlashButton, which sets the icon, saves the mode in the session and toggles the flash
 * panel.
 */
package com.dormetia.activities.camera2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.camera.CameraManager;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.support.Silhouettable;
import com.jaltelix.camera.BSCameraManager.BSCameraManagerListener;
import com.jaltelix.camera.BSCameraManager.FlashMode;
import com.jaltelix.dialog.AlertDialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AOVCameraActivity extends BaseActivity{

    View flashButtonsView;
    ImageButton flashImageButton;
    TextView silhouetteCountTextView;
    ImageView silhouetteImageView;
    ImageView previewImageView;
    CameraManager bsCameraManager;

    /**
     * Tracks whether the flash panel is open; flashModeAction flips it, and setupFlashButton calls
     * flashModeAction, so every flash choice also toggles the panel.
     */
    boolean showFlash = false;

    /**
     * Index into silhouettes of the silhouette on screen; the arrow actions keep it between 0 and
     * size - 1.
     */
    int currentSilhouette = 0;
    /**
     * Target file path from the intent; when it is set, silhouettes are not shown and the first
     * saved photo ends the screen.
     */
    String output;
    boolean isView360 = false;
    List<Silhouettable> silhouettes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_photo);

        flashButtonsView = findViewById(R.id.layout_flash);
        flashButtonsView.setVisibility(View.GONE);

        // version
        try {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            setTextViewValue(R.id.text_version, "v. " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Extras are read before the silhouette list is loaded, because output decides below
            // whether silhouettes are shown at all.
            currentSilhouette = intent.getIntExtra("silhouetteIndex", 0);
            output = intent.getStringExtra("output");
            isView360 = intent.getBooleanExtra("isView360", false);
        }

        View zoomTextView = findViewById(R.id.text_zoom);
        zoomTextView.setVisibility(View.INVISIBLE);

        silhouetteImageView = (ImageView) findViewById(R.id.image_silhouette);

        previewImageView = (ImageView) findViewById(R.id.image_preview);
        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Silhouettable silhouettable = silhouettes.get(currentSilhouette);
                if (silhouettable.hasPhoto()) {
                    Intent intent = new Intent(AOVCameraActivity.this, AOVCameraPhotoPreviewActivity.class);
                    intent.putExtra("path", silhouettable.getPath());
                    app.showModalActivity(AOVCameraActivity.this, intent);
                }
            }
        });

        // Must be found before the first setupFlashButton call below, which sets this button's
        // image.
        flashImageButton = (ImageButton) findViewById(R.id.button_flash);
        silhouetteCountTextView = (TextView) findViewById(R.id.text_silhouette_count);

        // showFlash is still false here, so this call opens the flash panel; the second call
        // further down sets showFlash to true first, so its toggle closes the panel again, leaving
        // it hidden with the icon matching the saved mode.
        setupFlashButton(FlashMode.valueOf(session.getFlashMode()));

        View silhouetteLayoutView = findViewById(R.id.layout_silhouettes);
        silhouetteLayoutView.setVisibility(View.GONE);

        if (isView360) {
            silhouettes = view360Manager.getAllSilhouettes();
        } else {
            silhouettes = app.getSilhouettables();
        }

        // Silhouettes are shown only when there is no output file and the list is non-empty;
        // otherwise the silhouette layout stays hidden.
        if (this.output == null) {
            if (silhouettes != null && silhouettes.size() > 0) {
                silhouetteLayoutView.setVisibility(View.VISIBLE);
                setupSilhouette();
            }
        }

        showFlash = true;
        setupFlashButton(FlashMode.valueOf(session.getFlashMode()));

        bsCameraManager = new CameraManager(this, FlashMode.valueOf(session.getFlashMode()), (ViewGroup) findViewById(R.id.camera_preview), new BSCameraManagerListener() {
            // Cleared by the first nextPhotoFile call, so in output mode the output file is handed
            // out only once.
            boolean initialization = true;

            @Override
            public void willSavePhoto() {
                showProgressDialog(null);
            }

            @Override
            public void onPhotoSaved(File photoFile) {
                dismissProgressDialog();
                setButtonsEnabled(true);
                if (photoFile != null && photoFile.exists()) {

                    Log.d(TAG, "Photo saved to: " + photoFile.getAbsolutePath());

                    // Output mode: the photo was already written to the requested file, so only
                    // the result code is returned.
                    if (output != null) {
                        setResult(RESULT_OK);
                        finish();

                    } else if (silhouettes.isEmpty()) {
                        // No silhouette to hold the photo: the screen closes without storing it.
                        finish();

                    } else {
                        Silhouettable silhouettable = silhouettes.get(currentSilhouette);
                        silhouettable.setImagePath(photoFile.getAbsolutePath());

                        if (silhouettable.getSilhouette() != null) {
                            // The session entry is keyed by the silhouette's id; a Silhouettable
                            // without a silhouette object only gets its image path set.
                            session.putSilhouettePicture(silhouettable.getSilhouette().getId(), silhouettable.getSilhouette());
                        }

                        // Finish after the last silhouette, else move on to the next one for
                        // the next photo
                        if (currentSilhouette == silhouettes.size() - 1) {
                            finish();
                        } else {
                            // With 3 silhouettes at index 1, this moves to index 2 and redraws it;
                            // a photo saved at index 2 finishes the screen instead.
                            nextSilhouetteAction(null);
                        }
                    }
                }
            }

            @Override
            public File nextPhotoFile() {
                if (output != null) {
                    if (initialization) {
                        initialization = false;
                        return new File(output);
                    }

                    // Any later request in output mode gets null rather than a new file.
                    return null;

                } else {
                    // The photo goes to the silhouette on screen; onPhotoSaved moves on after a
                    // saved photo, so a silhouette picked with the buttons is the one filled.
                    initialization = false;

                    File file = new File(app.newFileName("pic_v", MediaHelpers.MEDIA_TYPE_PICTURE));
                    try {
                        // If creation fails, the error is shown but the file is still returned to
                        // the camera manager.
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        AlertDialogUtils.showError(AOVCameraActivity.this, e.toString());
                    }

                    return file;
                }
            }

            @Override
            public void onZoomChanged(int zoomLevel) {
                TextView zoomTextView = (TextView) findViewById(R.id.text_zoom);
                zoomTextView.setText("x"+zoomLevel);
                // For example, zoom 3 shows "x3"; levels of 1 or less hide the label.
                if (zoomLevel <= 1) {
                    zoomTextView.setVisibility(View.INVISIBLE);

                } else {
                    zoomTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onException(Exception e) {
                AlertDialogUtils.showError(AOVCameraActivity.this, e.getMessage());
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera manager is resumed after the activity here and paused before it in onPause.
        bsCameraManager.onResume();
    }

    @Override
    protected void onPause() {
        bsCameraManager.onPause();
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the camera manager first; only those it does not consume reach the default
        // handling.
        if (bsCameraManager.onTouch(event)) {
            return true;

        } else {
            return super.onTouchEvent(event);
        }
    }

    public void backAction(View view){
        finish();
    }

    public void takeAction(View view){

        Log.d(TAG, "takeAction");
        setButtonsEnabled(false);
        bsCameraManager.takePicture();
    }

    public void flashModeAction(View view) {
        this.showFlash = !showFlash;
        if (showFlash) {
            flashButtonsView.setVisibility(View.VISIBLE);
        } else {
            flashButtonsView.setVisibility(View.GONE);
        }
    }

    public void flashAutoAction(View view) {
        // Each mode button applies the mode to the camera; setupFlashButton then saves it and,
        // through flashModeAction, closes the panel that was open.
        bsCameraManager.setFlashMode(FlashMode.auto);
        setupFlashButton(FlashMode.auto);
    }

    public void flashOnAction(View view) {
        bsCameraManager.setFlashMode(FlashMode.on);
        setupFlashButton(FlashMode.on);
    }

    public void flashOffAction(View view) {
        bsCameraManager.setFlashMode(FlashMode.off);
        setupFlashButton(FlashMode.off);
    }

    private void setupFlashButton(FlashMode flashMode) {
        switch (flashMode) {
            case auto:
                flashImageButton.setImageResource(R.drawable.ic_flash_auto);
                break;
            case off:
                flashImageButton.setImageResource(R.drawable.ic_flash_off);
                break;
            case on:
                flashImageButton.setImageResource(R.drawable.ic_flash_on);
                break;
        }

        // Stored as the enum name, which onCreate reads back with FlashMode.valueOf.
        session.setFlashMode(flashMode.toString());
        flashModeAction(null);
    }

    public void previousSilhouetteAction(View view) {
        // Clamped at 0: pressing previous on the first silhouette keeps index 0 and just redraws
        // it.
        currentSilhouette--;
        if (currentSilhouette < 0) {
            currentSilhouette = 0;
        }

        setupSilhouette();
    }

    public void nextSilhouetteAction(View view) {
        currentSilhouette++;
        // With 4 silhouettes, next at index 3 gives 4, which is clamped back to 3.
        if (currentSilhouette >= silhouettes.size()) {
            currentSilhouette = silhouettes.size()-1;
        }

        setupSilhouette();
    }


    private void setupSilhouette() {
        Silhouettable silhouettable = silhouettes.get(currentSilhouette);

        silhouetteImageView.setImageBitmap(silhouettable.getSilhouetteBitmap());
        findViewById(R.id.button_previous_silhouette).setVisibility(View.VISIBLE);
        findViewById(R.id.button_next_silhouette).setVisibility(View.VISIBLE);

        // Previous is hidden on the first silhouette and next on the last; because of the else-if,
        // the last-index check runs only when the index is not 0.
        if (currentSilhouette == 0) {
            findViewById(R.id.button_previous_silhouette).setVisibility(View.INVISIBLE);

        } else if (currentSilhouette == silhouettes.size() -1) {
            findViewById(R.id.button_next_silhouette).setVisibility(View.INVISIBLE);
        }

        if (silhouettable.hasPhoto()) {
            previewImageView.setImageBitmap(silhouettable.getPhotoBitmap());
            previewImageView.setVisibility(View.VISIBLE);

        } else {
            previewImageView.setImageBitmap(null);
            previewImageView.setVisibility(View.GONE);
        }

        // Shows a 1-based position, so index 2 of 5 gives "3/5".
        silhouetteCountTextView.setText((currentSilhouette+1) + "/" + silhouettes.size());
    }

    private void setButtonsEnabled(boolean value){
    }


}
