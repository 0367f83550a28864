/*
 * Shows the session's current stock item and routes its buttons to other screens: recording video,
 * editing photos, editing details or taking a video from the camera roll. Each action only sets
 * any needed session flag and opens the next screen through app.showActivity.
 */
package com.dormetia.activities.apps;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.StockItem;
import com.jaltelix.util.Crashlytics;

public class StockItemActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_item);

        StockItem item = session.getCurrentStockItem();
        // With no current item the whole process exits with status 1, rather than just this screen
        // finishing.
        if (item == null)
        {
            System.exit(1);
        }
        else
        {
            // Each field of the item is copied into its matching text view once, when the screen
            // is created.
            setTextViewValue(R.id.stockId, item.getStockNumber());
            setTextViewValue(R.id.year, item.getYear());
            setTextViewValue(R.id.make, item.getMake());
            setTextViewValue(R.id.model, item.getModel());
            setTextViewValue(R.id.vin, item.getVin());
            setTextViewValue(R.id.color, item.getColor());
            setTextViewValue(R.id.mileage, item.getMilage());
            setTextViewValue(R.id.trim, item.getTrimExtras());

        }
    }

    /**
     * The generic next-screen step goes to the video screen, the same as takeVideoAction.
     */
    @Override
    protected void goToNextScreen()
    {
        app.showActivity(this, VideoActivity.class);
    }

    public void takeVideoAction(View view)
    {
        app.showActivity(this, VideoActivity.class);
    }

    public void editPhotosAction(View view)
    {
        app.showActivity(this, EditPhotosActivity.class);
    }

    public void editDetailsAction(View view)
    {
        // The session's current item is flagged for editing before the add screen opens, so the
        // same item is shown there.
        session.getCurrentStockItem().setEdit(true);
        app.showActivity(this, AddStockItemActivity.class);
    }

    public void videoFromCameraRollAction(View view)
    {
        Crashlytics.log(Log.INFO, TAG, "USE VIDEO FROM CAMERA ROLL");
        // Setting this session flag is the only difference from takeVideoAction; both open the
        // same video screen.
        session.setVideoFromCameraRoll(true);
        app.showActivity(this, VideoActivity.class);
    }
}
