package com.dormetia.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.dormetia.JobTestBase;
import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.video.Step1Activity;
import com.dormetia.activities.video.StepBaseActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.Session;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the video jobs share: a landscape device with free storage, a signed-in user who picked
 * CMA and a dealer on the home menu, and clips as the camera or gallery hands them over.
 */
@Config(qualifiers = "land", shadows = DeviceDecoder.class)
public abstract class VideoJobBase extends JobTestBase {

    /**
     * Set by selectDealer, or by a test that does not pick a dealer.
     */
    protected Session session;
    /**
     * Static so numbers keep rising across the tests of a run: VID_1.mp4, VID_2.mp4, and so on.
     */
    private static int clips;

    @Before
    public void freeStorage() {
        // Block counts (total, free, available) for external storage, so space checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 200000, 200000);
    }

    /** Signs in, taps CMA on the home menu and picks the first dealer, as a user does. */
    protected void selectDealer() throws Exception {
        SelectAppActivity home = this.<SelectAppActivity>launch(signIn()).get();
        home.cmaAction(null);
        SelectDealerActivity dealers = this.<SelectDealerActivity>launch(nextStarted()).get();
        ListView list = dealers.findViewById(R.id.listViewDealer);
        shadowOf(list).performItemClick(0);
        // The screen after the dealer pick is launched so the session holds the dealer.
        launch(nextStarted());
        session = app.getSession();
    }

    protected <T extends Activity> T open(Class<T> screen) {
        // setup runs create, start and resume.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Copies a test clip where the camera would write it; the device's decoder reads it. */
    protected File clip(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, "VID_" + (++clips) + ".mp4");
        // Read from the test resources under /clips/.
        try (InputStream in = getClass().getResourceAsStream("/clips/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Registers the length of an audio track, as the device's decoder reports it. */
    protected static void media(String path, long durationMs) {
        // DeviceDecoder returns a registered value for every key but rotation, so this overrides
        // what the file's boxes say.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** Records clips of 2 s through the screen's camera button, as the camera hands them back. */
    protected List<File> record(StepBaseActivity screen, int count) throws Exception {
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Only these two screens have a camera button.
            if (screen instanceof VideoActivity) {
                ((VideoActivity) screen).takeVideoAction(null);
            } else {
                ((Step1Activity) screen).takeVideoAction(null);
            }
            files.add(clip("clip2s.mp4"));
            // Each clip is handed back as the result of its own camera start, in order.
            shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, result(files.get(i)));
        }
        // At least count items, since the session may already hold earlier ones; a timeout is not
        // checked here and is left to the caller's assertions.
        waitFor(() -> session.getCurrentWorkItems().size() >= count);
        return files;
    }

    /** Runs what the main thread has queued, giving the app's threads a moment. */
    protected static void settle() {
        // 300 ms of wall time, letting background threads post their results.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static Intent result(File file) {
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Taps an item of the options dialog on screen, once a dialog with a list shows. */
    protected static void choose(int item) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared before the click so a dialog opened by the click is seen as the latest, not this
        // one.
        ShadowAlertDialog.reset();
        shadowOf(dialog).clickOnItem(item);
    }

    /** The message of the latest dialog, once one shows. */
    protected static String dialogText() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog showed before the wait ended.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Lets the app's delayed jobs come due, as time passes on the device. */
    protected static void later(int seconds) {
        // Moves the main looper's clock forward, running the posts that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
