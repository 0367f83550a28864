/*
 * Lets the user pick a 2:1 panorama image from the gallery, or skip this step, before moving on to
 * View360SelectSequences. A picked image is checked for shape and shrunk to 2048x1024 when larger,
 * and its path is stored in view360Manager. The stored path is cleared on entry and when the user
 * skips.
 */
package com.dormetia.activities.apps.v360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.jaltelix.util.ImageUtils;

import java.io.File;

public class View360Select360Pic extends BaseActivity {
    private static final int ACTION_GET_360_PIC_FROM_GALLERY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view360_select_360_pic);

        // Clears any earlier choice so a path from a previous run does not carry over.
        view360Manager.setImage360FilePath(null);
    }

    public void selectAction(View v) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        galleryIntent.setType("image/*");

        startActivityForResult(galleryIntent, ACTION_GET_360_PIC_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_GET_360_PIC_FROM_GALLERY && resultCode == RESULT_OK) {
            String filePath = Helpers.getFilePath(data.getData(), this);

            //Validation by size
            Bitmap bitmap = ImageUtils.decodeFile(new File(filePath), true);

            // Portrait images fail check [1], and landscape ones must then be exactly twice as
            // wide as they are high. Integer halving lets an odd width pass: 4001x2000 halves to
            // 2000 and is accepted, while 4000x1999 fails check [2].
            if (bitmap.getWidth() < bitmap.getHeight()) {
                showError("Invalid image file (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")[1].");
            } else if ((bitmap.getWidth() / 2) != bitmap.getHeight()) {
                showError("Invalid image file (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")[2].");
            } else {
                //Resize only when it is over 2048x1024
                if (bitmap.getWidth() > 2048 || bitmap.getHeight() > 1024) {
                    // A larger image is resized into a new file, and that path replaces the
                    // gallery path; the gallery file itself is not changed.
                    Bitmap smallBitmap = ImageUtils.resize(bitmap, 2048, 1024);

                    filePath = app.newFileName("v360", MediaHelpers.MEDIA_TYPE_PICTURE);
                    ImageUtils.saveBitmap(smallBitmap, filePath);
                }

                view360Manager.setImage360FilePath(filePath);
                app.showActivity(this, View360SelectSequences.class);
            }
        } else {
            // Other requests and cancelled picks go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void addLaterAction(View v) {
        view360Manager.setImage360FilePath(null);
        app.showActivity(this, View360SelectSequences.class);
    }
}
