package com.dormetia.activities.init;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Utils;

import java.util.List;

/**
 * Shown modally while permissions are missing: asks for the runtime permissions the app needs and
 * closes once the user has answered, whatever the answer.
 */
public class PermissionsActivity extends BaseActivity {

    /**
     * Must not be negative for requestPermissions. onRequestPermissionsResult matches against it.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 24 dp in pixels; a density of 3.0 gives 72 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Please allow access to the camera, microphone, storage, contacts and phone so the app can record, save and share your videos.");
        setContentView(text);

        // A recreated screen still has its request pending, so it is not asked again.
        if (savedInstanceState != null) {
            return;
        }

        // Before Android 6 the permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish();
            return;
        }

        List<String> missing = Utils.missingPermissions(this);

        if (missing.isEmpty()) {
            finish();
            return;
        }

        // This API exists only from Android 6, which the SDK check above guarantees.
        requestPermissions(missing.toArray(new String[missing.size()]), PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request arrives with empty results and closes the screen as well.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The screen that opened this one checks the permissions again when it resumes.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            finish();
        }
    }
}
