/*
 * Runs the AOV upload screen end to end against the test server. Each test writes pending
 * packages, an archive plus a JSON descriptor, into the AOV folder with pending(), opens the
 * upload list from the AOV menu, and then checks which descriptors were deleted, which stayed, and
 * what SERVER.uploads() recorded after the count taken before the first tap. Once the upload
 * screen is up, the app's AsyncTasks are only collected in tasks, and started() runs them on new
 * threads. That lets a test look at the progress dialog and the list between a tap and the upload
 * itself.
 */
package com.dormetia.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.UploadVideosActivity;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadJobTest extends StockTestBase {

    /** The app's upload tasks, started once the screen has shown its progress, as on a device. */
    private final List<Runnable> tasks = new ArrayList<>();

    @Test
    public void pendingPackagesUploadWithProgressAndAFailedOneStays() throws Exception {
        android.content.Intent aov = openAOV("Harborview Motors");
        // The remainder is below one million, so each run is unlikely to reuse a stock number left
        // over from another run.
        String number = "T13-UP-" + System.nanoTime() % 1000000;
        // A plain video package, so its descriptor carries this object under "metadata", not
        // "payload".
        File video = pending("upload_20261212100000000", number, false, new JSONObject()
                .put("dealerID", 12).put("stockID", 0).put("stockNumber", number).put("make", "Kia").put("model", "Soul")
                .put("isNew", false).put("year", "2020").put("userID", 7).put("video-file", "video.mp4")
                .put("RecordDate", "2026-12-12 10:00:00.000").put("ImportDate", "2026-12-12 10:00:00.000"));
        // A 360 package for stock id 112, the one the later assertions expect the backend to
        // accept.
        File pics = pending("upload_v360_20261212100500000", number, true, view360("112"));
        // A 360 package for a stock id the backend is expected to refuse; its descriptor has to
        // outlive the failed batch.
        File unknown = pending("upload_v360_20261212101000000", number, true, view360("999999"));
        ActivityController<AOVActivity> menu = launch(aov);
        // All three descriptors are counted as videos, the 360 ones included.
        assertEquals("You have 3 videos to upload.\nUpload now?",
                ((TextView) menu.get().findViewById(R.id.video_to_upload_message)).getText().toString());
        tap(menu.get(), "Upload");
        ActivityController<UploadVideosActivity> uploads = launch(nextStarted());
        // From here on, each AsyncTask the app executes is only added to tasks, and nothing runs
        // until started() is called.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ListView list = uploads.get().findViewById(R.id.listViewVideos);
        assertEquals(3, list.getAdapter().getCount());
        // All three packages share this stock number, so the label alone does not show which
        // package a row holds.
        assertEquals("STOCK NUMBER: " + number, ((TextView) row(list, 0).findViewById(R.id.stockNumber)).getText().toString());

        // Later requests are indexed from this count, so uploads from earlier tests are ignored.
        int before = SERVER.uploads().size();
        // Row 0 is the plain video package, as the deletion of its descriptor checked next shows.
        list.performItemClick(row(list, 0), 0, 0);
        // started() runs again on each poll, so tasks queued after the first poll are started too;
        // the wait ends when the descriptor is gone.
        assertTrue(waitFor(() -> started() && !video.exists()));
        ArrayList<View> shown = new ArrayList<>();
        // The progress dialog is still the latest one after the upload ended, and it must show the
        // "Processing" text exactly once.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.getWindow().getDecorView().findViewsWithText(shown, "Processing", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        JsonObject sent = SERVER.uploads().get(before);
        assertEquals("/res-tful/android-video", sent.get("path").getAsString());
        assertEquals(number, sent.getAsJsonObject("metadata").get("stockNumber").getAsString());
        // pending() names the archive by turning "upload_" into "zip_" and adding ".tar.bz2", so
        // upload_X.json pairs with zip_X.tar.bz2; the size sent must equal that file's length, 256
        // KB.
        assertEquals(new File(app.getPathToAOVFolder(), "zip_20261212100000000.tar.bz2").length(),
                sent.getAsJsonObject("files").getAsJsonObject("payload-data").get("size").getAsLong());
        // A finished upload takes its row off the list, so 3 rows become 2.
        assertEquals(2, list.getAdapter().getCount());

        // The batch covers the two 360 packages: the stock id 112 package is expected to go
        // through and the other to fail, which raises the alert.
        tap(uploads.get(), "Upload all");
        assertTrue(waitFor(() -> started() && ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Error uploading data to the server. Possible internet/bandwidth connection issues.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(pics.exists());
        assertTrue(unknown.exists());
        // The list and the app's own upload queue both keep only the refused package.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, app.getToUpload().size());
        // This test's second request, the one after the plain video, is the 360 upload for stock
        // id 112.
        JsonObject sent360 = SERVER.uploads().get(before + 1);
        assertEquals("/res-tful/view360v4", sent360.get("path").getAsString());
        assertEquals("112", sent360.getAsJsonObject("metadata").get("stock_id").getAsString());
        // The package for an unknown stock item was refused, so it is no upload of the backend's.
        assertEquals(before + 2, SERVER.uploads().size());
    }

    @Test
    public void aRowTapAfterAFailedUploadAllUploadsThatRowOnly() throws Exception {
        android.content.Intent aov = openAOV("Harborview Motors");
        // The refused package sorts first by its time in the name, and the one for stock id 112
        // comes after it.
        File unknown = pending("upload_v360_20261212101000000", "T19", true, view360("999999"));
        File pics = pending("upload_v360_20261212101500000", "T19", true, view360("112"));
        tap(launch(aov).get(), "Upload");
        ActivityController<UploadVideosActivity> uploads = launch(nextStarted());
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ListView list = uploads.get().findViewById(R.id.listViewVideos);
        int before = SERVER.uploads().size();
        tap(uploads.get(), "Upload all");
        assertTrue(waitFor(() -> started() && ShadowAlertDialog.getLatestAlertDialog() != null));
        // Row 1 holds the stock id 112 package, tapped after the batch has failed and its alert is
        // up.
        list.performItemClick(row(list, 1), 1, 1);
        // Starts only the tasks that the tap queued.
        started();
        assertTrue(waitFor(() -> !pics.exists()));
        // The tap must not restart the rest of the batch, so no new task may have been queued.
        assertTrue("another upload was started", tasks.isEmpty());
        assertTrue(unknown.exists());
        assertEquals(before + 1, SERVER.uploads().size());
    }

    @Test
    public void uploadAllDoesNothingWhenAPackageCannotBeRead() throws Exception {
        android.content.Intent aov = openAOV("Harborview Motors");
        File pics = pending("upload_v360_20261212102000000", "T43", true, view360("112"));
        // A descriptor cut off mid-object, with no archive beside it, so it cannot be parsed.
        try (FileOutputStream out = new FileOutputStream(new File(pics.getParent(), "upload_20261212102500000.json"))) {
            out.write("{\"compressedfile\":".getBytes("UTF-8")); // left half written
        }
        tap(launch(aov).get(), "Upload");
        ActivityController<UploadVideosActivity> uploads = launch(nextStarted());
        int before = SERVER.uploads().size();
        tap(uploads.get(), "Upload all");
        waitFor(() -> true);
        // The readable package stays pending and nothing reaches the server, because the batch
        // does not start at all.
        assertTrue(pics.exists());
        assertEquals(before, SERVER.uploads().size());
    }

    /** Starts the upload tasks the app has queued; true once there are none left. */
    private boolean started() {
        while (!tasks.isEmpty()) new Thread(tasks.remove(0)).start();
        // Always true, so inside a waitFor condition it just starts, on each poll, the tasks
        // queued since the last poll.
        return true;
    }

    /**
     * A 360 payload with dealer id 12, the given stock id, and one outside image record for
     * quarter 1.
     */
    private static JSONObject view360(String stockId) throws Exception {
        return new JSONObject().put("dealership_id", 12).put("stock_id", stockId).put("app", "AOV").put("image_records",
                new JSONArray().put(new JSONObject().put("image_path", "outside1.jpg").put("type", "outside").put("quarter", 1)));
    }

    /** Writes the archive and the descriptor the export step leaves behind its archive licence check. */
    private File pending(String name, String number, boolean v360, JSONObject metadata) throws Exception {
        File folder = new File(app.getPathToAOVFolder());
        // Each test has its own external storage, so the AOV folder may not exist yet.
        folder.mkdirs();
        File archive = new File(folder, name.replace("upload_", "zip_") + ".tar.bz2");
        try (FileOutputStream out = new FileOutputStream(archive)) {
            // 256 KB of zeros, which matches the "videosize" the descriptor reports.
            out.write(new byte[256 * 1024]);
        }
        File descriptor = new File(folder, name + ".json");
        try (FileOutputStream out = new FileOutputStream(descriptor)) {
            // The descriptor points at the archive by full path; 360 packages carry their data
            // under "payload" and plain video packages under "metadata".
            out.write(new JSONObject().put("compressedfile", archive.getPath()).put("stocknumber", number)
                    .put("videopath", new File(folder, "recorded/video_" + number + ".mp4").getPath())
                    .put("videosize", "256 KB").put("creationdate", "12 Dec 2026").put("jsonfilename", descriptor.getPath())
                    .put(v360 ? "payload" : "metadata", metadata).toString(2).getBytes("UTF-8"));
        }
        // Tests use this file's existence to tell whether the package is still pending.
        return descriptor;
    }
}
