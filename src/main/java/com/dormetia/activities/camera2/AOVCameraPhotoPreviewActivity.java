/*
 * Shows one stored photo: the "path" extra is decoded with ImageUtils into a bitmap for the image
 * view, and closeAction ends the screen. Without an intent or a path, the image view is left
 * empty.
 */
package com.dormetia.activities.camera2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.jaltelix.util.ImageUtils;

public class AOVCameraPhotoPreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_photo_preview);

        Intent intent = getIntent();
        if (intent != null) {
            String path = intent.getStringExtra("path");
            if (path != null) {
                Bitmap bitmap = ImageUtils.decodeFile(path, true);

                ImageView imageView = (ImageView) findViewById(R.id.image);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public void closeAction(View view) {
        finish();
    }
}
