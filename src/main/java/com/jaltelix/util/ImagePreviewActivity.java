/*
 * Builds a full-screen image preview in code, with no layout resource. The image decoded from the
 * file path in the launching intent fills the space above a row of two equal-width buttons, and
 * whichever button is tapped ends the screen with a result for the caller. The path read in
 * onCreate is kept in a field so the OK listener can hand the same value back.
 */
package com.jaltelix.util;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormetia.activities.common.BaseActivity;

/**
 * Shows the image at the "path" extra with Cancel and OK. OK returns RESULT_OK with the same
 * "path"; Cancel or Back return RESULT_CANCELED.
 */
public class ImagePreviewActivity extends BaseActivity {

    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves path null, and OK still returns an intent whose "path" is null.
        path = getIntent().getStringExtra("path");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (path != null) {
            // BitmapFactory.decodeFile gives null for a file it cannot decode, which leaves the
            // view blank instead of failing.
            image.setImageBitmap(BitmapFactory.decodeFile(path));
        }
        // Height 0 with weight 1 gives the image all the vertical space left after the button row
        // takes its wrap-content height.
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Width 0 with weight 1 here and on OK splits the row into two equal halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("path", path);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
