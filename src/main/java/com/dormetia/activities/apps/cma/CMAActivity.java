/*
 * Form for entering a vehicle by hand, with a barcode scanner that can fill the VIN field. Saving
 * builds a StockItem from the fields, makes it the session's current item and opens
 * CMAStockItemActivity with "keepItem" set, so that screen shows this item instead of a new blank
 * one. The scan result comes back through onActivityResult and is written to the VIN field through
 * the UI handler. Other actions fade out an intro message or start the first-contact path through
 * CMAInventoryActivity.
 */
package com.dormetia.activities.apps.cma;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ToggleButton;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.logic.StockItem;
import com.jaltelix.util.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Timer;
import java.util.TimerTask;

public class CMAActivity extends BaseActivity {

    private Button barcode;
    private View formMessage;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cma);

        formMessage = findViewById(R.id.form_message);

        barcode = findViewById(R.id.btnBarcode);
        barcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Crashlytics.log(Log.INFO, TAG, "barcode");

                IntentIntegrator integrator = new IntentIntegrator(CMAActivity.this);
                // Only one-dimensional formats are accepted; the scan runs in another activity,
                // and its result returns in onActivityResult.
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                integrator.setBeepEnabled(true);
                integrator.setBarcodeImageEnabled(true);
                integrator.initiateScan();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the scanner's request code is handled; other results are ignored.
        switch (requestCode) {
        case IntentIntegrator.REQUEST_CODE: {
            if (resultCode == RESULT_OK) {
                final String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                // The field update is posted to the UI handler rather than set directly in this
                // callback.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setEditTextValue(R.id.vin, contents);
                    }
                });
                Crashlytics.log(Log.DEBUG, TAG, "OK, CONTENT: " + contents + ", FORMAT: " + format);
            } else if (resultCode == RESULT_CANCELED) {
                Crashlytics.log(Log.DEBUG, TAG, "CANCEL");
            }
        }
        }
    }

    public void showFormAction(View view) {
        // The fade and the timer start together; the view leaves the layout only when the timer
        // fires.
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.disapear_anim);
        formMessage.startAnimation(fadeOut);

        // 1000 + 5 gives a 1005 ms delay before GONE is set.
        long delay = 1000 + 5;

        Timer timer = new Timer();
        // The TimerTask runs on the timer's own thread, so the visibility change is posted to the
        // UI handler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        formMessage.setVisibility(View.GONE);
                    }
                });
            }
        }, delay);
    }

    @Override
    protected void goToNextScreen() {
        // Resuming work goes to the item screen when a current item exists; otherwise the resume
        // request is cancelled.
        StockItem item = session.getCurrentStockItem();
        if (item != null) {
            app.showActivity(this, CMAStockItemActivity.class);
        } else {
            session.setContinueWorkInProgress(false);
        }
    }

    public void saveAction(View view) {
        StockItem item = new StockItem();
        item.setStockNumber(this.getEditTextValue(R.id.stockNumber));
        // An empty stock number field is replaced by a generated number.
        if (item.getStockNumber().length() == 0) item.generateStockNumber();
        item.setMake(this.getEditTextValue(R.id.make));
        item.setModel(this.getEditTextValue(R.id.model));

        ToggleButton toggleNew = findViewById(R.id.isNew);
        // A checked toggle marks the item as a new car.
        item.setIsNewCar(toggleNew.isChecked());

        item.setYear(this.getEditTextValue(R.id.year));
        item.setVin(this.getEditTextValue(R.id.vin));
        item.setTrimExtras(this.getEditTextValue(R.id.trim));
        item.setColor(this.getEditTextValue(R.id.color));
        item.setMilage(this.getEditTextValue(R.id.mileage));

        Crashlytics.log(Log.INFO, TAG, "saveAction: " + item.getStockNumber());

        session.setCurrentStockItem(item);

        Intent intent = new Intent(this, CMAStockItemActivity.class);
        // keepItem makes CMAStockItemActivity show this item instead of replacing it with a new
        // blank one.
        intent.putExtra("keepItem", true);
        app.showActivity(this, intent);
    }

    public void firstContactAction(View view) {
        // With this flag set, a tap in CMAInventoryActivity opens the first-contact screen instead
        // of downloading, unless the link flag is also set.
        session.setFirstContactAction(true);
        app.showActivity(this, CMAInventoryActivity.class);
    }
}
