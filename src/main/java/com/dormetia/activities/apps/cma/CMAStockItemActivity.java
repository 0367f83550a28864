/*
 * Hub screen for one stock item in the CMA flow: it shows the current item's fields and offers
 * ways to get a video for it. The options are recording one, picking one from the camera roll,
 * taking a video or its link from the inventory, using a 360 view, or using the UWM inventory.
 * Each action sets the session flags the next screen reads and then opens that screen.
 * goToNextScreen always opens VideoActivity.
 */
package com.dormetia.activities.apps.cma;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.unityworks.UnityWorksInventoryActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.logic.StockItem;
import com.jaltelix.util.Crashlytics;

public class CMAStockItemActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock_item_cma);

        // Unless CMAActivity hands over the item of its form or saved work is being resumed, a new
        // blank item with a generated stock number becomes the current item, replacing any earlier one.
        StockItem item = session.getCurrentStockItem();
        if (!getIntent().getBooleanExtra("keepItem", false) && !session.isContinueWorkInProgress()) {
            item = new StockItem();
            item.generateStockNumber();
            session.setCurrentStockItem(item);
        }

        // Values are shown as stored; for a new blank item, only the stock number has been set
        // here.
        setTextViewValue(R.id.stockId, item.getStockNumber());
        setTextViewValue(R.id.year, item.getYear());
        setTextViewValue(R.id.make, item.getMake());
        setTextViewValue(R.id.model, item.getModel());
        setTextViewValue(R.id.vin, item.getVin());
        setTextViewValue(R.id.color, item.getColor());
        setTextViewValue(R.id.mileage, item.getMilage());
        setTextViewValue(R.id.trim, item.getTrimExtras());

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on every return so a UnityWorks, link or first-contact choice made earlier does
        // not carry into the next path.
        session.setUnityWorksVideo(false);
        session.setUseLinkFromInventory(false);
        session.setFirstContactAction(false);
    }

    @Override
    protected void goToNextScreen() {
        app.showActivity(this, VideoActivity.class);
    }

    public void takeVideoAction(View view) {
        Crashlytics.log(Log.INFO, TAG, "TAKE NEW VIDEO");
        app.showActivity(this, VLRDetailsActivity.class);
    }

    public void videoFromCameraRollAction(View view) {
        Crashlytics.log(Log.INFO, TAG, "USE VIDEO FROM CAMERA ROLL");

        // Opens the same screen as takeVideoAction; this flag is the only difference between the
        // two paths.
        session.setVideoFromCameraRoll(true);
        app.showActivity(this, VLRDetailsActivity.class);
    }

    public void useVideoFromInventoryAction(View view) {
        Crashlytics.log(Log.INFO, TAG, "USE VIDEO FROM INVENTORY");
        // No flag is set, so with the flags cleared in onResume, a tap in the inventory downloads
        // the video.
        app.showActivity(this, CMAInventoryActivity.class);
    }

    public void useLinkFromInventoryAction(View view) {
        Crashlytics.log(Log.INFO, TAG, "USE LINK FROM INVENTORY");
        // With this flag set, a tap in CMAInventoryActivity shares the item's link instead of
        // downloading the video.
        session.setUseLinkFromInventory(true);
        app.showActivity(this, CMAInventoryActivity.class);
    }

    public void useView360Interactive(View view) {
        Crashlytics.log(Log.INFO, TAG, "USE VIEW 360 INTERACTIVE");
        app.showActivity(this, View360InventoryActivity.class);
    }

    public void useVideoFromUWMAction(View view) {
        Crashlytics.log(Log.INFO, TAG, "USE VIDEO FROM UWM");
        Intent intent = new Intent(this, UnityWorksInventoryActivity.class);
        // The two UWM actions differ only in this extra: false here and true in
        // useUrlFromUWMAction.
        intent.putExtra("shareLink", false);
        app.showActivity(this, intent);
    }

    public void useUrlFromUWMAction(View view) {
        Crashlytics.log(Log.INFO, TAG, "USE URL FROM UWM");
        Intent intent = new Intent(this, UnityWorksInventoryActivity.class);
        intent.putExtra("shareLink", true);
        app.showActivity(this, intent);
    }

    public void crmFirstContactAction(View view) {
        // Access depends on the session's CRM first-contact setting; without it a message is shown
        // and no screen opens.
        if (session.isHasCrmFirstContact()) {
            // Same first-contact path as CMAActivity.firstContactAction.
            session.setFirstContactAction(true);
            app.showActivity(this, CMAInventoryActivity.class);
        } else {
            showMessage("You don't have access to this functionality. Please contact the administrator for more information.", "CRM First Contact");
        }
    }
}
