/*
 * Exercises the profile screen, reached from home through settings. Fields, the default video
 * frame and the intro and outro lists must come from the backend, and edited fields must be saved
 * there and in the session. For photo, default video and intro uploads, saving first hits an
 * archive step that fails with an "Error compressing files: ... not unlocked" dialog, so each
 * upload test checks that refusal. It then builds the tar.bz2 itself with Python's tarfile and
 * starts the screen's DoUpload task by reflection with the metadata the screen builds. Video reads
 * are served by ShadowMediaMetadataRetriever entries keyed by the paths the screen will open.
 */
package com.dormetia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormetia.R;
import com.dormetia.activities.apps.SettingsActivity;
import com.dormetia.activities.profile.ProfileActivity;
import com.dormetia.support.User;
import com.google.gson.JsonObject;
import com.jaltelix.util.ImagePreviewActivity;
import com.jaltelix.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileJobTest extends HomeTestBase {

    /**
     * Start of the error the save shows when the archive step refuses; the tests match it with
     * startsWith.
     */
    private static final String LOCKED = "Error compressing files: ";

    private ActivityController<ProfileActivity> profile() throws Exception {
        return profile(USER, PASSWORD);
    }

    /**
     * Goes home as the user, opens settings, then profile settings; each hop launches the intent
     * the previous screen started.
     */
    private ActivityController<ProfileActivity> profile(String user, String password) throws Exception {
        home(user, password).get().settingsAction(null);
        SettingsActivity settings = this.<SettingsActivity>launch(nextStarted()).get();
        settings.profileSettingsAction(null);
        return launch(nextStarted());
    }

    /** What GET /res-tful/dealer gives for the signed-in user: {user, template}. */
    private JsonObject backendProfile() throws Exception {
        return backend("/res-tful/dealer");
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * Null when the image view has no drawable yet, which waitFor callers treat as not loaded.
     */
    private static Bitmap shown(Activity a, int id) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    /** Makes the tar.bz2 the locked CkTar would have written of the folder, at the app's archive name. */
    private String archive(String folder) throws Exception {
        // The path comes from the app's own newFileName so the archive sits where the app's
        // archives go. python3 must be runnable, the folder is added as "." so entries are
        // relative to it, and a non-zero exit fails the test.
        String path = app.newFileName("zip", 4);
        Process p = new ProcessBuilder("python3", "-c", "import sys,tarfile\nwith tarfile.open(sys.argv[1],'w:bz2') as t: t.add(sys.argv[2],'.')",
                path, folder).inheritIO().start();
        assertEquals(0, p.waitFor());
        return path;
    }

    /** Runs the profile screen's own DoUpload with the archive and the metadata the code builds. */
    private void doUpload(ProfileActivity profile, String archive, JSONObject meta) throws Exception {
        // The constructor takes the enclosing ProfileActivity as its only argument, and
        // setAccessible opens it from outside; execute gets the archive path first, then the
        // metadata JSON as a string.
        Constructor<?> c = Class.forName(ProfileActivity.class.getName() + "$DoUpload").getDeclaredConstructor(ProfileActivity.class);
        c.setAccessible(true);
        ((AsyncTask<String, ?, ?>) c.newInstance(profile)).execute(archive, meta.toString());
    }

    /**
     * Picks the clip from the gallery as an intro. The app names the moved file by the clock, so
     * the device's thumbnail is given for every name it may take in the next three seconds.
     */
    private void pickIntro(ProfileActivity profile, File clip) {
        profile.findViewById(R.id.button_add_intro).performClick();
        // Item 1 of the "Choose an option" dialog is the gallery pick, whose started intent is
        // answered below.
        shadowOf(dialog("Choose an option")).clickOnItem(1);
        Intent pick = nextStarted();
        Bitmap thumbnail = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        long now = System.currentTimeMillis();
        // One entry per millisecond for 3000 ms covers the clock-based name of the moved clip,
        // e.g. intro_<now+15>.mp4 for a move 15 ms later; a move after 3 s would find no metadata.
        for (long t = now; t < now + 3000; t++) {
            String target = app.getProfileDir() + "intro_" + t + ".mp4";
            ShadowMediaMetadataRetriever.addMetadata(target, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(target, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(target, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            // The frame is registered at 2 000 000 µs, that is 2 s into the 4000 ms clip.
            ShadowMediaMetadataRetriever.addFrame(target, 2000000, thumbnail);
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
    }

    private static JsonObject lastUpload() {
        // The most recent upload the server recorded; throws if there is none.
        List<JsonObject> ups = SERVER.uploads();
        return ups.get(ups.size() - 1);
    }

    @Test
    public void fieldsDefaultVideoAndIntrosOutrosComeFromTheBackend() throws Exception {
        signIn();
        String videoUrl = app.getSession().getUser().getDefaultVideoUrl();
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        // Registered for the default video URL at 1000 µs, so the screen's frame grab returns a
        // 32x18 bitmap whose size the test can recognize.
        ShadowMediaMetadataRetriever.addFrame(videoUrl, new HashMap<>(), 1000, frame);
        ProfileActivity profile = profile().get();

        JsonObject server = backendProfile();
        JsonObject user = server.getAsJsonObject("user"), template = server.getAsJsonObject("template");
        // Name comes from dealer_name under user; the contact fields and the site come from
        // template.
        assertEquals(user.get("dealer_name").getAsString(), text(profile, R.id.name));
        assertEquals(user.get("email").getAsString(), text(profile, R.id.email));
        assertEquals(user.get("job_title").getAsString(), text(profile, R.id.job_title));
        assertEquals(template.get("contact_name").getAsString(), text(profile, R.id.contact_name));
        assertEquals(template.get("url_site").getAsString(), text(profile, R.id.url_site));

        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutVideoFrame).getVisibility());
        assertTrue(waitFor(() -> shown(profile, R.id.imageVideoFrame) != null));
        assertEquals(32, shown(profile, R.id.imageVideoFrame).getWidth());
        assertEquals(18, shown(profile, R.id.imageVideoFrame).getHeight());
        LinearLayout intros = profile.findViewById(R.id.layout_add_intro_items);
        LinearLayout outros = profile.findViewById(R.id.layout_add_outro_items);
        // One intro row and one outro row match what the backend holds for this user.
        assertTrue(waitFor(() -> intros.getChildCount() == 1 && outros.getChildCount() == 1));
        assertEquals(View.GONE, profile.findViewById(R.id.text_intro_no_items).getVisibility());
    }

    @Test
    public void editedFieldsAreSavedToTheBackendAndKeptInTheSession() throws Exception {
        ProfileActivity profile = profile().get();
        ((EditText) profile.findViewById(R.id.job_title)).setText("Used Car Manager");
        ((EditText) profile.findViewById(R.id.contact_phone)).setText("+15555550111");
        profile.saveAction(null);
        // The toast is the only sign the save has finished; the session and backend are checked
        // after it.
        assertTrue(waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast())));

        User user = app.getSession().getUser();
        assertEquals("Used Car Manager", user.getJobTitle());
        assertEquals("+15555550111", user.getContactPhone());
        JsonObject server = backendProfile();
        assertEquals("Used Car Manager", server.getAsJsonObject("user").get("job_title").getAsString());
        assertEquals("+15555550111", server.getAsJsonObject("template").get("contact_phone").getAsString());
    }

    @Test
    public void photoIsPickedShownAndUploadedFromBehindTheArchiveLicence() throws Exception {
        ActivityController<ProfileActivity> controller = profile();
        ProfileActivity profile = controller.get();
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 800x600 JPEG so that decoding the picked file gives a bitmap.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.choosePhotoAction(null);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the pick the screen opens ImagePreviewActivity on a path of its own, read from the
        // "path" extra before OK so the shown image can be matched.
        Intent preview = nextStarted();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        String photo = preview.getStringExtra("path");
        ImagePreviewActivity previewScreen = this.<ImagePreviewActivity>launch(preview).get();
        ArrayList<View> ok = new ArrayList<>();
        previewScreen.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertTrue(previewScreen.isFinishing());
        // Robolectric does not deliver the preview's result to the profile by itself, so the
        // result code and intent are passed on by hand.
        shadowOf(profile).receiveResult(preview, shadowOf(previewScreen).getResultCode(), shadowOf(previewScreen).getResultIntent());
        // getCreatedFromPath shows the profile image was decoded from that same path.
        assertEquals(photo, shadowOf(shown(profile, R.id.profile_image)).getCreatedFromPath());

        profile.saveAction(null);
        String refusal = message("Error");
        assertTrue(refusal, refusal.startsWith(LOCKED) && refusal.contains("not unlocked"));

        // From behind the licence check: the archive of the photo folder, as WriteTarBz2 would write it.
        String archive = archive(Utils.photoDir());
        // The metadata the screen builds for a photo: the file name of that path and the user's
        // template id.
        JSONObject meta = new JSONObject().put("picture-file", new File(photo).getName())
                .put("id", app.getSession().getUser().getTemplateId());
        // Counting before lets the wait spot the new upload even when earlier tests added others.
        int before = SERVER.uploads().size();
        doUpload(profile, archive, meta);
        assertTrue(waitFor(() -> SERVER.uploads().size() > before && "Profile updated".equals(ShadowToast.getTextOfLatestToast())));
        JsonObject up = lastUpload();
        assertEquals(new File(photo).getName(), up.getAsJsonObject("metadata").get("picture-file").getAsString());
        assertTrue(up.getAsJsonObject("files").getAsJsonObject("payload-data").get("size").getAsInt() > 0);
        assertEquals(backendProfile().getAsJsonObject("template").get("contact_photo").getAsString(),
                app.getSession().getUser().getContactPhotoUrl());
        // After the upload the archive is gone and the photo folder is empty.
        assertFalse(new File(archive).exists());
        assertEquals(0, new File(Utils.photoDir()).list().length);
    }

    @Test
    public void defaultVideoIsPickedAndUploadedFromBehindTheArchiveLicence() throws Exception {
        ProfileActivity profile = profile().get();
        File clip = new File(app.getCacheDir(), "walkaround.mp4");
        // An empty file is enough, since the frame and size are served by the shadow entries keyed
        // by default_intro.mp4 in the profile folder.
        new FileOutputStream(clip).close();
        String target = app.getProfileDir() + "default_intro.mp4";
        ShadowMediaMetadataRetriever.addMetadata(target, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(target, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(target, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(target, 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        profile.findViewById(R.id.button_default_video).performClick();
        shadowOf(dialog("Choose an option")).clickOnItem(1);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // Handling the pick copies the clip to default_intro.mp4 before returning, and the
        // 320-pixel frame shows the shadow entries for that path were read.
        assertTrue(new File(target).exists());
        assertEquals(320, shown(profile, R.id.imageVideoFrame).getWidth());

        profile.saveAction(null);
        String refusal = message("Error");
        assertTrue(refusal, refusal.startsWith(LOCKED) && refusal.contains("not unlocked"));

        // From behind the licence check: the archive of the profile folder, as WriteTarBz2 would write it.
        String archive = archive(app.getProfileDir());
        int before = SERVER.uploads().size();
        doUpload(profile, archive, new JSONObject().put("video-file", "default_intro.mp4").put("is_default_video", true));
        assertTrue(waitFor(() -> SERVER.uploads().size() > before && !new File(archive).exists()));
        assertTrue(lastUpload().getAsJsonObject("metadata").get("is_default_video").getAsBoolean());
        String id = lastUpload().get("id").getAsString();
        // The new default video URL ends in "-<upload id>.mp4"; it is polled because the session
        // changes only after the reply.
        assertTrue(waitFor(() -> app.getSession().getUser().getDefaultVideoUrl().endsWith("-" + id + ".mp4")));
    }

    @Test
    public void introsAreUploadedOneAfterAnotherAndLeaveTheDefaultVideo() throws Exception {
        // Lee, whose intros no other case counts.
        ProfileActivity profile = profile("lee.morgan", "Lee#Sales22").get();
        // A different account, so the intro list starts empty whatever the other cases did.
        String defaultVideo = app.getSession().getUser().getDefaultVideoUrl();
        LinearLayout intros = profile.findViewById(R.id.layout_add_intro_items);
        assertTrue(waitFor(() -> profile.findViewById(R.id.text_intro_no_items).getVisibility() == View.VISIBLE));
        for (String name : new String[]{"welcome.mp4", "team.mp4"}) {
            File clip = new File(app.getCacheDir(), name);
            new FileOutputStream(clip).close();
            pickIntro(profile, clip);
        }
        // One row per picked clip.
        assertEquals(2, intros.getChildCount());

        profile.saveAction(null);
        assertTrue(message("Error").startsWith(LOCKED));
        // Dismissed so the next dialog check finds only the one raised when the second intro is
        // saved.
        dialog("Error").dismiss();

        // From behind the licence check: the first intro's archive; its reply starts the second intro.
        String archive = archive(app.getProfileDir());
        int before = SERVER.uploads().size();
        // Only the first intro's upload is run by hand; its reply makes the screen start the
        // second intro, which hits the same archive refusal.
        doUpload(profile, archive, new JSONObject().put("video-intro-file", "intro.mp4").put("is_intro", true));
        assertTrue(waitFor(() -> SERVER.uploads().size() > before && !new File(archive).exists()));
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertTrue(message("Error").startsWith(LOCKED));
        // Intro uploads leave the default video URL unchanged.
        assertEquals(defaultVideo, app.getSession().getUser().getDefaultVideoUrl());
    }

    @Test
    public void anUnreadableDefaultVideoLeavesNoSpinnerAndNoCrash() throws Exception {
        signIn();
        String videoUrl = app.getSession().getUser().getDefaultVideoUrl();
        // The shadow throws for the default video URL, so the screen's frame grab fails as it
        // would on a file it cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(videoUrl, new HashMap<>()), new IllegalArgumentException("not a video"));
        ProfileActivity profile = profile().get();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutVideoFrame).getVisibility());
        // The progress bar being hidden shows the failure path finished without leaving the
        // spinner up.
        assertTrue(waitFor(() -> profile.findViewById(R.id.progressBar).getVisibility() == View.GONE));
    }
}
