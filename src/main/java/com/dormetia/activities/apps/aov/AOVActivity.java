/*
 * Entry menu for the inventory flow: two buttons set the app's new/pre-owned flag and open
 * InventoryActivity, and a cached logo, when present, replaces the layout's image. On every resume
 * it may first wipe the stored session if a later screen asked to return to the menu. It then
 * counts videos waiting for upload and either shows an upload prompt or, with no valid stored
 * session, clears the AOV folder. goToNextScreen resumes saved work by reopening inventory on the
 * same side as the current item.
 */
package com.dormetia.activities.apps.aov;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.UploadVideosActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.StockItem;

public class AOVActivity extends BaseActivity {

    private LinearLayout videosUploadDialog;
    private int uploadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inventory_menu);

        videosUploadDialog = findViewById(R.id.videos_to_upload_dialog);
        // Hidden until onResume finds pending videos; INVISIBLE keeps the prompt's layout space,
        // unlike GONE.
        videosUploadDialog.setVisibility(View.INVISIBLE);

        Button button = findViewById(R.id.btnPreOwned);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set on the shared app object before launching, so it is already in
                // place when the inventory screen starts.
                app.setStockNew(false);
                app.showActivity(AOVActivity.this, InventoryActivity.class);
            }
        });

        button = findViewById(R.id.btnNewVehicle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.setStockNew(true);
                app.showActivity(AOVActivity.this, InventoryActivity.class);
            }
        });

        // Applied only when the file cache holds this key; otherwise the image from the layout
        // stays.
        if (App.getInstance().getFileCache().containsKey("white_label_logo")) {
            ImageView imageView = findViewById(R.id.imgView);
            Bitmap bm = App.getInstance().getFileCache().getBitmap("white_label_logo");
            imageView.setImageBitmap(bm);
        }
    }

    @Override
    protected void goToNextScreen() {
        // With a current item, inventory reopens on that item's new/pre-owned side; without one
        // the resume request is dropped.
        StockItem item = session.getCurrentStockItem();
        if (item != null) {
            app.setStockNew(item.isNewCar());
            app.showActivity(this, InventoryActivity.class);
        } else {
            session.setContinueWorkInProgress(false);
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so the base class resumes against an already deleted session
        // and cleared work items. The flag is reset first so the wipe happens once per request.
        if (app.isGoBackToMenu()) {
            app.setGoBackToMenu(false);
            sessionManager.delete(getApplicationContext());
            session.clearWorkItems(this);
        }
        super.onResume();

        // Emptied on every resume, before the pending count is taken.
        app.getToUpload().clear();
        uploadCount = Helpers.getVideoCountToUpload(app);

        if (uploadCount > 0) {
            TextView textView = videosUploadDialog.findViewById(R.id.video_to_upload_message);
            // Example: a count of 3 gives "You have 3 videos to upload." with "Upload now?" on a
            // second line.
            textView.setText(String.format("You have %d videos to upload.\nUpload now?", uploadCount));
            videosUploadDialog.setVisibility(View.VISIBLE);
        } else {
            videosUploadDialog.setVisibility(View.INVISIBLE);

            // Reached only when nothing waits for upload; the folder is then cleared if no session
            // is stored or the stored one fails validation.
            if (!sessionManager.exists(getApplicationContext()) || !sessionManager.isSessionValid(session, this)) {
                Helpers.clearAOVFolder();
            }
        }

        // Unless saved work is being resumed, the step counter restarts at 0 on each visit.
        if (!session.isContinueWorkInProgress()) session.setStepNumber(0);
    }

    /**
     * Takes a View so it can act as a click handler; opens the upload screen.
     */
    public void uploadVideosAction(View view) {
        app.showActivity(this, UploadVideosActivity.class);
    }

    public void dismissUploadDialogAction(View view) {
        videosUploadDialog.setVisibility(View.INVISIBLE);
    }
}
