/*
 * Covers the stock part of the app against the test backend in SERVER: the menu that opens new or
 * used stock and pending uploads, the searchable stock list, the item hub that routes to video,
 * photo and detail screens, and the add form. scan() and photographVin() answer the form's barcode
 * and camera requests with a result, using Robolectric's shadowOf(...).receiveResult. fill()
 * writes one fixed vehicle whose model the save test then finds in the backend.
 */
package com.dormetia.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.AddStockItemActivity;
import com.dormetia.activities.apps.EditPhotosActivity;
import com.dormetia.activities.apps.StockItemActivity;
import com.dormetia.activities.apps.UploadVideosActivity;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.aov.InventoryActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.StockItem;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;

public class StockJobTest extends StockTestBase {

    private static final String DEALER = "Harborview Motors";

    @Test
    public void menuOpensTheChosenStockAndThePendingUploads() throws Exception {
        ActivityController<AOVActivity> menu = launch(openAOV(DEALER));
        View banner = menu.get().findViewById(R.id.videos_to_upload_dialog);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // Both buttons open InventoryActivity; only the app's isStockNew flag tells new stock from
        // pre-owned.
        menu.get().findViewById(R.id.btnNewVehicle).performClick();
        assertEquals(InventoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(app.isStockNew());
        menu.get().findViewById(R.id.btnPreOwned).performClick();
        assertEquals(InventoryActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(app.isStockNew());

        File folder = new File(app.getPathToAOVFolder());
        folder.mkdirs();
        // Two empty upload files, one plain and one v360, are enough for the menu to count two
        // pending videos.
        assertTrue(new File(folder, "upload_20260101120000000.json").createNewFile());
        assertTrue(new File(folder, "upload_v360_20260101120500000.json").createNewFile());
        // The banner updates only on resume, so the menu is paused and resumed to read the folder
        // again.
        menu.pause().resume();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("You have 2 videos to upload.\nUpload now?",
                ((TextView) menu.get().findViewById(R.id.video_to_upload_message)).getText().toString());
        menu.get().uploadVideosAction(null);
        assertEquals(UploadVideosActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The upload screen receives both files in app.getToUpload().
        assertEquals(2, app.getToUpload().size());
    }

    @Test
    public void stockListComesFromTheBackendIsSearchedAndOpensItemsAndTheAddForm() throws Exception {
        ActivityController<InventoryActivity> stock = openStock(launch(openAOV(DEALER)), false);
        ListView list = stock.get().findViewById(R.id.stockList);
        int used = 0;
        // The used-stock list holds every item in set 11 whose isNewCar is not "1".
        for (JsonElement item : SERVER.stock(11)) {
            if (!"1".equals(item.getAsJsonObject().get("isNewCar").getAsString())) used++;
        }
        assertEquals(used, list.getAdapter().getCount());

        ((EditText) stock.get().findViewById(R.id.search)).setText("u1002");
        assertEquals(1, list.getAdapter().getCount());
        StockItem item = (StockItem) list.getAdapter().getItem(0);
        assertEquals("U1002", item.getStockNumber());
        assertEquals(StockItemActivity.class.getName(), tapStock(stock, "U1002").getComponent().getClassName());
        // The session holds the same StockItem object as the list row, not a copy.
        assertSame(item, app.getSession().getCurrentStockItem());

        stock.get().findViewById(R.id.right_button).performClick();
        assertEquals(AddStockItemActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void stockItemShowsTheItemAndRoutesToItsJobs() throws Exception {
        ActivityController<InventoryActivity> stock = openStock(launch(openAOV(DEALER)), false);
        ActivityController<StockItemActivity> hub = launch(tapStock(stock, "U1001"));
        StockItem item = app.getSession().getCurrentStockItem();
        assertEquals("U1001", text(hub.get(), R.id.stockId));
        assertEquals(item.getVin(), text(hub.get(), R.id.vin));
        assertEquals(item.getMake(), text(hub.get(), R.id.make));

        hub.get().takeVideoAction(null);
        assertEquals(VideoActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Both video buttons open VideoActivity; only the session's camera-roll flag tells them
        // apart.
        assertFalse(app.getSession().isVideoFromCameraRoll());
        hub.get().videoFromCameraRollAction(null);
        assertEquals(VideoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(app.getSession().isVideoFromCameraRoll());
        hub.get().editPhotosAction(null);
        assertEquals(EditPhotosActivity.class.getName(), nextStarted().getComponent().getClassName());
        hub.get().editDetailsAction(null);
        ActivityController<AddStockItemActivity> edit = launch(nextStarted());
        // The edit-details button opens the add form in edit mode, titled "EDIT" and filled from
        // the item.
        assertEquals("EDIT", text(edit.get(), R.id.title));
        assertEquals(item.getVin(), text(edit.get(), R.id.vin));
    }

    @Test
    public void addedItemIsSavedAndListedAndAFailedSaveShowsTheError() throws Exception {
        ActivityController<InventoryActivity> stock = openStock(launch(openAOV(DEALER)), false);
        stock.get().findViewById(R.id.right_button).performClick();
        ActivityController<AddStockItemActivity> form = launch(nextStarted());
        // The nanoTime suffix gives a new stock number on each run against the same backend. The
        // second save below reuses this number and must fail.
        String number = "T13-" + System.nanoTime() % 1000000;
        fill(form.get(), number);
        // The list is paused before the save, so its resume afterwards reloads it and the new item
        // appears.
        stock.pause();
        form.get().findViewById(R.id.btnCommit).performClick();
        assertTrue(waitFor(() -> form.get().isFinishing()));
        boolean saved = false;
        for (JsonElement item : SERVER.stock(11)) {
            // The item is saved only if an item in set 11 has both the number and the model
            // written by fill().
            saved |= number.equals(item.getAsJsonObject().get("stockNumber").getAsString())
                    && "Ranger".equals(item.getAsJsonObject().get("model").getAsString());
        }
        assertTrue(saved);
        stock.resume();
        assertTrue(waitFor(() -> stockItem(number) != null));

        ActivityController<AddStockItemActivity> again = launch(new Intent(app, AddStockItemActivity.class));
        fill(again.get(), number);
        again.get().findViewById(R.id.btnCommit).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        // Saving the same stock number a second time shows "Error saving." and leaves the form
        // open.
        assertEquals("Error saving.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(again.get().isFinishing());
    }

    @Test
    public void vinComesFromTheBarcodeScanAndFromTheOcrPhoto() throws Exception {
        launch(openAOV(DEALER));
        ActivityController<AddStockItemActivity> form = launch(new Intent(app, AddStockItemActivity.class));
        scan(form.get(), "2T1BURHE0JC043821");
        assertTrue(waitFor(() -> "2T1BURHE0JC043821".equals(text(form.get(), R.id.vin))));
        photographVin(form.get(), "1HGCM82633A004352");
        // The OCR photo replaces the VIN that the scan put in the field.
        assertTrue(waitFor(() -> "1HGCM82633A004352".equals(text(form.get(), R.id.vin))));
    }

    @Test
    public void aScanAfterAnOcrPhotoKeepsTheScannedVin() throws Exception {
        launch(openAOV(DEALER));
        ActivityController<AddStockItemActivity> form = launch(new Intent(app, AddStockItemActivity.class));
        long start = System.currentTimeMillis();
        photographVin(form.get(), "1HGCM82633A004352");
        assertTrue(waitFor(() -> "1HGCM82633A004352".equals(text(form.get(), R.id.vin))));
        // The wait is twice the OCR time plus 1 s; for example, an OCR that took 500 ms gives 2000
        // ms after this line. The VIN is read only after that.
        long end = System.currentTimeMillis() + 2 * (System.currentTimeMillis() - start) + 1000;
        scan(form.get(), "3VWDB7AJ5HM123456");
        // The result of waitFor is not asserted, because this call is only a delay.
        waitFor(() -> System.currentTimeMillis() > end);
        // No late OCR result may overwrite the scanned VIN.
        assertEquals("3VWDB7AJ5HM123456", text(form.get(), R.id.vin));
    }

    @Test
    public void aSearchMatchingNothingShowsNoStockUntilCleared() throws Exception {
        ActivityController<InventoryActivity> stock = openStock(launch(openAOV(DEALER)), false);
        ListView list = stock.get().findViewById(R.id.stockList);
        int all = list.getAdapter().getCount();
        EditText search = stock.get().findViewById(R.id.search);
        search.setText("zzqx-none");
        // A search that matches nothing empties the list, and clearing it brings back every row.
        assertEquals(0, list.getAdapter().getCount());
        search.setText("");
        assertEquals(all, list.getAdapter().getCount());
    }

    /** Taps Barcode and answers the scanner with the VIN. */
    private static void scan(Activity form, String vin) {
        form.findViewById(R.id.btnBarcode).performClick();
        // The scanner is started for a result, so the test replies through receiveResult rather
        // than launching it.
        Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", vin).putExtra("SCAN_RESULT_FORMAT", "CODE_39"));
    }

    /** Taps OCR and answers the camera with a photo of the VIN printed. */
    private void photographVin(Activity form, String vin) throws Exception {
        form.findViewById(R.id.btnOCR).performClick();
        // The camera intent carries the EXTRA_OUTPUT URI where the form expects the photo.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Black monospace text, 90 px, on a white 1600x300 bitmap, stored as JPEG at quality 95
        // and meant to be readable by OCR.
        Bitmap photo = Bitmap.createBitmap(1600, 300, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(90);
        paint.setTypeface(Typeface.MONOSPACE);
        new Canvas(photo).drawText(vin, 60, 190, paint);
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result intent is null, so the form must read the photo from the EXTRA_OUTPUT URI it
        // supplied.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /**
     * Fills the six fields the form saves. The "Ranger" model is what the save test looks for in
     * the backend.
     */
    private static void fill(Activity form, String number) {
        ((EditText) form.findViewById(R.id.stockNumber)).setText(number);
        ((EditText) form.findViewById(R.id.year)).setText("2019");
        ((EditText) form.findViewById(R.id.make)).setText("Ford");
        ((EditText) form.findViewById(R.id.model)).setText("Ranger");
        ((EditText) form.findViewById(R.id.vin)).setText("1FTER4FH5KLA12345");
        ((EditText) form.findViewById(R.id.mileage)).setText("41000");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
