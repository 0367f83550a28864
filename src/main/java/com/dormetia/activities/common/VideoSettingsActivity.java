/*
 * Shows and edits two video preferences: whether to save to the camera roll, and the video
 * resolution. The checkbox is loaded from preferences when the screen is created and written back
 * only in finish. A resolution chosen in the dialog is saved at once, and its label is refreshed.
 * When nothing is stored, the defaults are true and "360".
 */
package com.dormetia.activities.common;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.dialog.ChooseResolutionDialog;

public class VideoSettingsActivity extends BaseActivity {

    private ChooseResolutionDialog dialog;
    private CheckBox checkBox;
    private TextView textResolution;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_settings);
        this.checkBox = (CheckBox) findViewById(R.id.checkbox);
        this.checkBox.setChecked(app.getPreferenceBoolean("save_to_camera_roll", true));
        this.textResolution = (TextView) findViewById(R.id.text_resolution);
        // The stored value is shown with a "p" suffix, so the default "360" displays as "360p".
        this.textResolution.setText(String.format("%sp", app.getPreferenceString("video_resolution", "360")));
    }

    @Override
    public void finish() {
        // The checkbox is saved only here, so a toggle persists when the activity ends through
        // finish(), not at the moment it is tapped.
        app.savePreferenceBoolean("save_to_camera_roll", this.checkBox.isChecked());
        super.finish();
    }

    public void chooseCompressionAction(View view) {

    }

    public void chooseResolution(View view) {
        // Dismisses any dialog already open before creating a new one, so only one is shown at a
        // time.
        if ( this.dialog != null )
            this.dialog.dismiss();

        this.dialog = new ChooseResolutionDialog(this, new ChooseResolutionDialog.ChooseResolutionDialogListener() {

            @Override
            public void onSelected(final String resolution) {

                VideoSettingsActivity.this.app.savePreferenceString("video_resolution", resolution);

                // The label update is posted to the UI thread because this code does not fix which
                // thread runs the listener callback.
                VideoSettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoSettingsActivity.this.textResolution.setText(String.format("%sp", resolution));
                    }
                });
            }
        });

        this.dialog.show();
    }
}
