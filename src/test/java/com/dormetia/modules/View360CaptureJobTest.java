/*
 * Covers the 360 capture workflow for the first dealer. A checklist opens the camera at the first
 * empty silhouette and blocks Next until all seven slots have photos. A panorama picker refuses
 * one gallery image size and accepts another, and the sequence step's packaging then fails with an
 * unlock message. A second test fills each sequence with JPEGs of distinct widths, so the
 * preview's bitmap width shows which photo is on screen while it rotates and follows hotspots. A
 * third test removes the dealer's stored silhouettes and checks that the camera still opens.
 */
package com.dormetia.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.dormetia.R;
import com.dormetia.activities.apps.v360.View360Activity;
import com.dormetia.activities.apps.v360.View360Select360Pic;
import com.dormetia.activities.apps.v360.View360SelectSequences;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.support.Silhouettable;

import com.dormetia.activities.apps.v360.Preview360Activity;
import com.dormetia.support.View360Item;
import com.dormetia.support.View360Manager;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

public class View360CaptureJobTest extends ModuleTestBase {

    /** A JPEG of the given size in the app's files, as a gallery hands it back. */
    private Intent picture(int width, int height) throws Exception {
        // The size is part of the file name, so each size gets its own file and the accepted path
        // can be checked by name.
        File file = new File(app.getFilesDir(), "pano_" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap's content is blank; the tests vary only its dimensions.
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A gallery result arrives as an Intent whose data is the picked file's Uri.
        return new Intent().setData(Uri.fromFile(file));
    }

    @Test
    public void detailPhotosAndAPanoramaArePackagedUpToTheLicenceCheck() throws Exception {
        ActivityController<View360Activity> checklist = launch(openModule(home -> home.v360Action(null), "Harborview Motors"));
        // The camera opens by itself at the first slot without a photo.
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent camera = nextStarted();
        assertEquals(AOVOpenCameraV2.class.getName(), camera.getComponent().getClassName());
        // The default of -1 would show the extra was missing; 0 is the first silhouette.
        assertEquals(0, camera.getIntExtra("silhouetteIndex", -1));
        checklist.get().nextAction(null);
        assertEquals("You must take photos for all silhouettes before continue.", alertText());

        ActivityController<AOVOpenCameraV2> shots = launch(camera);
        View shutter = shots.get().findViewById(R.id.take_photo);
        // Each shutter press fills one slot, and waiting for the button to be enabled before each
        // press keeps the presses one per capture.
        int slots = app.getView360Manager().getAllSilhouettes().size();
        assertEquals(7, slots);
        for (int i = 0; i < slots; i++) {
            assertTrue(await(shutter::isEnabled));
            shutter.performClick();
        }
        // After the last slot the camera screen finishes by itself.
        assertTrue(await(() -> shots.get().isFinishing()));
        for (Silhouettable slot : app.getView360Manager().getAllSilhouettes()) {
            assertTrue(new File(slot.getPath()).length() > 0);
        }
        // Pausing and resuming the checklist, as a return from the camera would, comes before Next
        // is tried again.
        checklist.pause().resume();
        checklist.get().nextAction(null);
        Intent next = nextStarted();
        assertEquals(View360Select360Pic.class.getName(), next.getComponent().getClassName());

        ActivityController<View360Select360Pic> pano = launch(next);
        pano.get().selectAction(null);
        Intent gallery = shadowOf(pano.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(pano.get()).receiveResult(gallery, Activity.RESULT_OK, picture(900, 600));
        // A 900x600 picture is refused with its size in the message, and no panorama path is
        // stored; the 1000x500 picture below is accepted.
        assertEquals("Invalid image file (900x600)[2].", alertText());
        assertNull(app.getView360Manager().getImage360FilePath());
        pano.get().selectAction(null);
        shadowOf(pano.get()).receiveResult(shadowOf(pano.get()).getNextStartedActivity(), Activity.RESULT_OK, picture(1000, 500));
        next = nextStarted();
        assertEquals(View360SelectSequences.class.getName(), next.getComponent().getClassName());
        assertTrue(app.getView360Manager().getImage360FilePath().endsWith("pano_1000x500.jpg"));

        ActivityController<View360SelectSequences> sequences = launch(next);
        // Clears earlier dialogs so that the next alert read belongs to this action.
        ShadowAlertDialog.reset();
        sequences.get().oneSequencesAction(null);
        String told = alertText();
        assertTrue(told, told.startsWith("Error compressing files: ") && told.toLowerCase().contains("unlock"));
        // The failed packaging leaves the screen open and keeps all seven photos.
        assertFalse(sequences.get().isFinishing());
        assertEquals(7, app.getView360Manager().getAllSilhouettes().stream().filter(Silhouettable::hasPhoto).count());
    }

    /** Gives each photo of the list a JPEG whose width tells it apart. */
    private void photos(java.util.List<View360Item> items, int width) throws Exception {
        for (View360Item item : items) {
            // The name is built before width++ runs, so each file's name matches its bitmap's
            // width. The widths rise by one per item, for example 100, 101 and 102 for the outside
            // sequence.
            File file = new File(app.getFilesDir(), "v360_" + width + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(width++, 90, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            item.setPhoto(file.getPath());
        }
    }

    private static int shown(Preview360Activity preview) {
        // Returns the width of the bitmap in the preview's image view, which identifies the photo
        // through the widths set by photos.
        return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void previewRotatesJumpsByHotspotAndItsUploadStopsAtTheLicenceCheck() throws Exception {
        openModule(home -> home.v360Action(null), "Harborview Motors");
        View360Manager photos = app.getView360Manager();
        photos(photos.getOutside(), 100);
        photos(photos.getInside(), 200);
        photos(photos.getEngine(), 300);
        photos(photos.getTrunk(), 400);
        ActivityController<Preview360Activity> controller = Robolectric.buildActivity(Preview360Activity.class).setup();
        Preview360Activity preview = controller.get();
        // Moves along the outside photos: one step left from width 100 shows 103, and two steps
        // right from there land on 101.
        assertEquals(100, shown(preview));
        preview.rotateLeftAction(null);
        assertEquals(103, shown(preview));
        preview.rotateRightAction(null);
        preview.rotateRightAction(null);
        assertEquals(101, shown(preview));
        // The driver side (sequence 2) opens the inside; its exit goes back to the same angle.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.hotspot2).getVisibility());
        preview.hotspot2Action(null);
        assertEquals(200, shown(preview));
        // Hotspot 3 on the inside photo returns to outside width 101, the angle the inside was
        // opened from.
        preview.hotspot3Action(null);
        assertEquals(101, shown(preview));
        preview.rotateLeftAction(null);
        // One step left from 101 gives 100, and hotspot 1 at that angle opens the first engine
        // photo.
        preview.hotspot1Action(null);
        assertEquals(300, shown(preview));

        ShadowAlertDialog.reset();
        // The right button starts the upload, which stops when compressing the files fails with a
        // message about unlocking.
        preview.findViewById(R.id.right_button).performClick();
        String told = alertText();
        assertTrue(told, told.startsWith("Error compressing files: ") && told.toLowerCase().contains("unlock"));

        // The photos moved into the upload folder are still shown, and a second try gets as far.
        preview.rotateRightAction(null);
        preview.rotateLeftAction(null);
        assertEquals(300, shown(preview));
        ShadowAlertDialog.reset();
        preview.findViewById(R.id.right_button).performClick();
        told = alertText();
        assertTrue(told, told.startsWith("Error compressing files: "));
    }

    @Test
    public void aDealerWithoutStoredSilhouettesStillOpensTheChecklist() throws Exception {
        Intent checklist = openModule(home -> home.v360Action(null), "Harborview Motors");
        java.util.Map<Integer, ?> stored = app.getSilhouettesManager().getSilhouettes();
        // Dealer 11's silhouettes load asynchronously, and removing them once they arrive leaves
        // that dealer with none stored.
        assertTrue(await(() -> stored.containsKey(11)));
        stored.remove(11);
        launch(checklist);
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        // The camera still opens at index 0 without the stored silhouettes.
        assertEquals(0, nextStarted().getIntExtra("silhouetteIndex", -1));
    }
}
