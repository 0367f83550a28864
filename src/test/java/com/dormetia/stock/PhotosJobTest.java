/*
 * Drives the photo screens under Robolectric against the test backend in SERVER and checks every
 * change by reading the stock item's images back through images(). The first test loads, adds,
 * retakes and deletes photos on the edit screen. Three tests fill the video photo list: from
 * silhouette camera shots, from extra shots, and from frames of a combined video whose duration
 * and frames are registered with ShadowMediaMetadataRetriever. unreachable() sets the "aov.server"
 * system property to a dead address for one step. It restores the property in a finally block, so
 * later steps and tests reach SERVER again even when that step fails.
 */
package com.dormetia.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.EditPhotosActivity;
import com.dormetia.activities.apps.PhotosActivity;
import com.dormetia.activities.apps.StockItemActivity;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.time.Duration;

public class PhotosJobTest extends StockTestBase {

    @Test
    public void stockPhotosComeFromTheBackendAndNewRetakenAndDeletedOnesReachIt() throws Exception {
        // Each call in this chain returns what the next one needs: the menu, the stock list opened
        // with the true flag, and the started intent of the tapped N4001 item, which becomes the
        // hub activity.
        ActivityController<StockItemActivity> hub = launch(tapStock(openStock(launch(openAOV("Harborview Motors North")), true), "N4001"));
        // The backend's image list before any edit; images(112) searches dealer set 12, because
        // 112 is not below 111.
        JsonArray before = images(112);
        tap(hub.get(), "Edit photos");
        ActivityController<EditPhotosActivity> photos = launch(nextStarted());
        ListView list = photos.get().findViewById(R.id.listViewPictures);
        // The list is filled asynchronously, so the test waits until it holds one row per backend
        // image. A first row whose path starts with SERVER.url() shows that the rows are remote
        // images.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == before.size()));
        PhotoItem remote = (PhotoItem) list.getAdapter().getItem(0);
        assertTrue(remote.getPath().startsWith(SERVER.url()));

        tap(photos.get(), "Add photo");
        takePhoto(photos.get(), Color.RED);
        // Retake on row 0, answered with a blue shot, replaces that row's photo instead of adding
        // one. The red photo added just before is therefore the only extra row, which makes the
        // count before + 1.
        row(list, 0).findViewById(R.id.button_retake).performClick();
        takePhoto(photos.get(), Color.BLUE);
        assertEquals(before.size() + 1, list.getAdapter().getCount());
        tap(photos.get(), "Save");
        // The backend is read only after the screen finishes, so the save has completed by then.
        assertTrue(waitFor(() -> photos.get().isFinishing()));
        JsonArray after = images(112);
        assertEquals(before.size() + 1, after.size());
        JsonObject retaken = after.get(0).getAsJsonObject();
        // The retake keeps the first image's ImageID but gives it a new ImageURL, so it is stored
        // as a replacement and not as a new image.
        assertEquals(before.get(0).getAsJsonObject().get("ImageID"), retaken.get("ImageID"));
        assertNotEquals(before.get(0).getAsJsonObject().get("ImageURL"), retaken.get("ImageURL"));

        tap(hub.get(), "Edit photos");
        ActivityController<EditPhotosActivity> again = launch(nextStarted());
        ListView list2 = again.get().findViewById(R.id.listViewPictures);
        assertTrue(waitFor(() -> list2.getAdapter().getCount() == after.size()));
        // The last row is deleted, but only the positive button of the confirm dialog sends the
        // delete. After it, both the list and the backend are back to the original count, and the
        // retaken image is still first.
        row(list2, list2.getAdapter().getCount() - 1).findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> list2.getAdapter().getCount() == before.size()));
        assertEquals(before.size(), images(112).size());
        assertEquals(retaken.get("ImageID"), images(112).get(0).getAsJsonObject().get("ImageID"));
    }

    @Test
    public void silhouetteShotsAndExtraPhotosFillTheVideoPhotos() throws Exception {
        // The returned intent is not launched; tapping U1001 only makes it the session's current
        // item, which PhotosActivity below works on.
        tapStock(openStock(launch(openAOV("Harborview Motors")), false), "U1001");
        Session session = app.getSession();
        ActivityController<PhotosActivity> photos = launch(new Intent(app, PhotosActivity.class));
        ListView list = photos.get().findViewById(R.id.listViewPictures);
        // Three rows, which the three shots below fill in order.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        photos.pause();
        // No tap opens the camera: once the list is paused and the main looper has idled 600 ms,
        // the camera is the next started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ActivityController<AOVOpenCameraV2> camera = launch(nextStarted());
        for (int shot = 0; shot < 3; shot++) {
            View shutter = camera.get().findViewById(R.id.take_photo);
            shutter.performClick();
            // The next shot is taken only after the shutter is enabled again, so the shots do not
            // overlap; after the third shot the camera finishes by itself.
            assertTrue(waitFor(shutter::isEnabled));
        }
        assertTrue(camera.get().isFinishing());
        photos.resume();
        assertEquals(3, session.getSilhouettePictures().size());
        for (int i = 0; i < 3; i++) {
            PhotoItem item = (PhotoItem) list.getAdapter().getItem(i);
            assertTrue(item.hasPhoto());
            // Each row shows the same file that the session stores for that row's silhouette id.
            assertEquals(item.getPath(), session.getSilhouettePicture(item.getSilhouette().getId()).getImagePath());
        }

        photos.get().findViewById(R.id.btnCamera).performClick();
        // btnCamera followed by btnPlus opens the camera for one extra photo instead of a
        // silhouette shot.
        photos.get().findViewById(R.id.btnPlus).performClick();
        photos.pause();
        camera = launch(nextStarted());
        camera.get().findViewById(R.id.take_photo).performClick();
        assertTrue(waitFor(() -> session.getAdditionalPictures().size() == 1));
        tap(camera.get(), "BACK");
        photos.resume();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((PhotoItem) list.getAdapter().getItem(0)).isChecked());
        // The list now shows only the extra photo, checked. The selected count of 4 matches the
        // three silhouette shots plus this one.
        assertEquals("4", ((TextView) photos.get().findViewById(R.id.selectedCount)).getText().toString());
    }

    @Test
    public void framesComeOnePerSecondAndChecksStopAtTheLimit() throws Exception {
        tapStock(openStock(launch(openAOV("Harborview Motors")), false), "U1001");
        Session session = app.getSession();
        String video = app.newFileName("merged", 0);
        // The video is 40 s long, with a frame registered at each whole second from 0 to 40, 41
        // frames in all. Frame i is coloured red i*6, green 250 - i*6.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
        for (int i = 0; i <= 40; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(i * 6, 250 - i * 6, 90));
            ShadowMediaMetadataRetriever.addFrame(video, i * 1000000L, frame);
        }
        session.setVideoCombined(video);
        ActivityController<PhotosActivity> photos = launch(new Intent(app, PhotosActivity.class));
        // 39 pictures are expected, and the colour checks below show which frames they are.
        // Picture i - 1 matches frame i, so for example picture 0 is second 1 and picture 38 is
        // second 39. The frames at 0 s and 40 s are not used.
        assertTrue(waitFor(() -> session.getPictures().size() == 39));
        for (int i : new int[]{1, 2, 39}) {
            // The saved picture is read at (512, 384), outside the 64x48 source frame, so the
            // saved frame must be at least 513x385. The frames are one flat colour, so any pixel
            // works, and the tolerance of 12 absorbs colour drift from encoding.
            int pixel = BitmapFactory.decodeFile(session.getPictures().get(i - 1).getPath()).getPixel(512, 384);
            assertEquals(i * 6, Color.red(pixel), 12);
            assertEquals(250 - i * 6, Color.green(pixel), 12);
        }

        photos.get().findViewById(R.id.btnExtract).performClick();
        ListView list = photos.get().findViewById(R.id.listViewPictures);
        int limit = session.getAOVMaxPhotos();
        // There are limit + 1 clicks, one more than allowed. If limit were 10, rows 0 to 9 are
        // checked and the eleventh click is refused, which leaves the count at 10 and raises the
        // alert.
        for (int i = 0; i <= limit; i++) {
            row(list, i).performClick();
        }
        assertEquals(String.valueOf(limit), ((TextView) photos.get().findViewById(R.id.selectedCount)).getText().toString());
        assertTrue(session.getPictures().get(limit - 1).isChecked());
        assertFalse(session.getPictures().get(limit).isChecked());
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("You can use up to " + limit + " photos.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withTheBackendUnreachableTheSpinnerGoesAndPhotosAreStillTakenAndSaved() throws Exception {
        ActivityController<StockItemActivity> hub = launch(tapStock(openStock(launch(openAOV("Harborview Motors")), true), "N2001"));
        // Stock 103 is looked up in set 11, because 103 is below 111.
        int before = images(103).size();
        tap(hub.get(), "Edit photos");
        Intent edit = nextStarted();
        // The edit screen loads with no backend, so its spinner has to close by itself. The list
        // stays empty, which is why one added photo gives exactly one row. The property is back in
        // place before Save, so the save reaches SERVER.
        ActivityController<EditPhotosActivity> photos = unreachable(() -> launch(edit));
        ListView list = photos.get().findViewById(R.id.listViewPictures);
        tap(photos.get(), "Add photo");
        takePhoto(photos.get(), Color.RED);
        assertEquals(1, list.getAdapter().getCount());
        tap(photos.get(), "Save");
        assertTrue(waitFor(() -> photos.get().isFinishing()));
        assertEquals(before + 1, images(103).size());

        tap(hub.get(), "Edit photos");
        ActivityController<EditPhotosActivity> again = launch(nextStarted());
        ListView list2 = again.get().findViewById(R.id.listViewPictures);
        assertTrue(waitFor(() -> list2.getAdapter().getCount() == before + 1));
        row(list2, 0).findViewById(R.id.button_delete).performClick();
        // The delete is confirmed with the backend out of reach. The spinner must still close, and
        // the row must remain, because the delete never reached the backend.
        unreachable(() -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return null;
        });
        assertEquals(before + 1, list2.getAdapter().getCount());
    }

    /** Runs the step with the backend out of reach and waits until the spinner it shows is gone. */
    private <T> T unreachable(java.util.concurrent.Callable<T> step) throws Exception {
        // Nothing is expected to answer at port 1, so requests during the step fail.
        System.setProperty("aov.server", "http://localhost:1");
        try {
            T result = step.call();
            // The latest dialog is taken right after the step, so the step itself must be what
            // shows the spinner.
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue("the spinner stays", waitFor(() -> !spinner.isShowing()));
            return result;
        } finally {
            System.setProperty("aov.server", SERVER.url());
        }
    }

    @Test
    public void silhouetteShotsShowAfterGoingBackToTheSilhouettesTab() throws Exception {
        tapStock(openStock(launch(openAOV("Harborview Motors")), false), "U1001");
        ActivityController<PhotosActivity> photos = launch(new Intent(app, PhotosActivity.class));
        ListView list = photos.get().findViewById(R.id.listViewPictures);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        photos.get().findViewById(R.id.btnCamera).performClick();
        // btnSilhouette goes back to the silhouettes tab, and the shot taken from there must
        // appear in its first row after resume.
        photos.get().findViewById(R.id.btnSilhouette).performClick();
        photos.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ActivityController<AOVOpenCameraV2> camera = launch(nextStarted());
        View shutter = camera.get().findViewById(R.id.take_photo);
        shutter.performClick();
        assertTrue(waitFor(shutter::isEnabled));
        photos.resume();
        assertTrue(((PhotoItem) list.getAdapter().getItem(0)).hasPhoto());
    }

    @Test
    public void theExtractTabOpenedWhileFramesAreTakenGetsThemAll() throws Exception {
        tapStock(openStock(launch(openAOV("Harborview Motors")), false), "U1001");
        Session session = app.getSession();
        String video = app.newFileName("merged", 0);
        // A 60 s video with 61 frames; as with the 40 s case, the first and last seconds are
        // dropped, leaving 59.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i <= 60; i++) {
            ShadowMediaMetadataRetriever.addFrame(video, i * 1000000L, frame);
        }
        session.setVideoCombined(video);
        ActivityController<PhotosActivity> photos = launch(new Intent(app, PhotosActivity.class));
        // The extract tab is opened as soon as the first picture exists, while extraction is still
        // running, and must still end with all 59 frames.
        assertTrue(waitFor(() -> session.getPictures().size() > 0));
        photos.get().findViewById(R.id.btnExtract).performClick();
        ListView list = photos.get().findViewById(R.id.listViewPictures);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 59));
    }

    private static JsonArray images(int stockId) {
        // Dealer set 11 holds stock ids below 111 and set 12 the rest. The stockid is compared as
        // a string, and null is returned when no item matches.
        for (JsonElement item : SERVER.stock(stockId < 111 ? 11 : 12)) {
            if (item.getAsJsonObject().get("stockid").getAsString().equals(String.valueOf(stockId))) {
                return item.getAsJsonObject().getAsJsonArray("images");
            }
        }
        return null;
    }
}
