// Stand-in for Open Camera's MainActivity (a camera device screen, not rebuilt): a plain Activity
// with the views its subclass looks up; the shutter writes a plain placeholder JPEG and calls
// onPhotoSaved. A video capture result is handed back by a run, as the camera would.
package net.sourceforge.opencamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dormetia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built in code with four plain buttons and no camera preview, unlike the
        // real MainActivity.
        RelativeLayout root = new RelativeLayout(this);
        root.setId(R.id.opencamera_root_layout);
        root.setBackgroundColor(Color.DKGRAY);
        Button takePhoto = addButton(root, R.id.take_photo, "Take photo", RelativeLayout.ALIGN_PARENT_RIGHT);
        addButton(root, R.id.switch_video, "Video", RelativeLayout.ALIGN_PARENT_TOP);
        addButton(root, R.id.gallery, "Gallery", RelativeLayout.ALIGN_PARENT_LEFT);
        addButton(root, R.id.settings, "Settings", RelativeLayout.CENTER_HORIZONTAL);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                takePicture();
            }
        });
        setContentView(root);
    }

    private Button addButton(RelativeLayout root, int id, String text, int rule) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(rule);
        root.addView(button, params);
        return button;
    }

    private void takePicture() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // The shutter saves a flat-coloured 640x480 JPEG instead of a camera frame and reports it
        // at once through onPhotoSaved.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(70, 110, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("MainActivity", "saving photo", e);
            file = null;
        }
        onPhotoSaved(file, file == null ? null : Uri.fromFile(file));
    }

    protected void onPhotoSaved(File file, Uri photoUri) {
    }
}
