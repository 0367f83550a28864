/*
 * Exercises the sound and export actions of the video screen once two recorded clips have been
 * joined into one combined video. combined() builds that starting state, refused() checks the
 * error dialog that the delayed sound-track job shows, and vkLog() reads the log where the tests
 * look for argument fragments of each run. Keeping the original audio replaces the combined file.
 * Music, voice-over, no-music and export each end in a licence-refusal message while the combined
 * video stays on disk. The last test packs an upload by hand, injects it into the screen, and
 * checks what the test server received and that the share dialog opens.
 */
package com.dormetia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.apps.VoiceOverActivity;
import com.dormetia.activities.video.StepBaseActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.Session;
import com.dormetia.logic.StockItem;
import com.dormetia.share.ShareController;
import com.dormetia.share.ShareDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class SoundExportJobTest extends VideoJobBase {

    /** A screen with two recorded sequences combined into one. */
    private VideoActivity combined() throws Exception {
        // selectDealer() has to come first because it assigns the session field that every later
        // waitFor condition reads.
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        record(screen, 2);
        // Lets the thumbnails for both clips be laid out before combining, so the combine step
        // sees both sequences.
        settle();
        screen.combineAction(screen.findViewById(R.id.video_button_combine));
        // Combining succeeds only once the two work items have collapsed into one and the session
        // reports a combined video.
        assertTrue(waitFor(() -> session.getCurrentWorkItems().size() == 1 && session.hasVideoCombined()));
        settle();
        return screen;
    }

    private static String vkLog() throws Exception {
        // Reads the whole log into one string with the platform charset; callers only test it with
        // contains, so the order of runs in it does not matter.
        return new String(Files.readAllBytes(new File(com.dormetia.App.getInstance().getPathToAOVFolder(), "vk.log").toPath()));
    }

    @Test
    public void keepOriginalAudioMakesTheCombinedVideoTheOneWithAudio() throws Exception {
        VideoActivity screen = combined();
        // Keeps the path from before the sound step so the test can show that this file is deleted
        // once the with-audio file replaces it.
        String merged = session.getVideoCombinedUri();
        screen.soundAction(screen.findViewById(R.id.video_button_sound));
        // Option 4 of the sound dialog is the choice this test treats as keeping the clips' own
        // audio.
        choose(4);
        settle();
        assertTrue(session.isWithAudio());
        assertTrue(session.getVideoCombinedUri().contains("with_audio"));
        assertTrue(new File(session.getVideoCombinedUri()).exists());
        assertFalse(new File(merged).exists());
        // The with-audio file becomes the only work item, so later steps work on it and not on the
        // deleted merged file.
        assertEquals(Arrays.asList(session.getVideoCombinedUri()), session.getCurrentWorkItems());
    }

    /** The sound-track error with the FFmpeg licence refusal, once it shows; the combined video stays. */
    private void refused(String merged) {
        // Advances the main looper by 3 seconds so the delayed error dialog comes due before
        // dialogText() waits for it.
        later(3);
        String told = dialogText();
        // Passes the message as the assertion text so a failure shows what the dialog actually
        // said.
        assertTrue(told, told.startsWith("Error adding the sound track.") && told.contains("License check failed"));
        assertTrue(new File(merged).exists());
        // Clears the dialog record so the next refused() call waits for a new dialog and does not
        // re-read this one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void musicVoiceOverAndNoMusicEndAtTheFfmpegLicenceRefusal() throws Exception {
        VideoActivity screen = combined();
        String merged = session.getVideoCombinedUri();
        screen.soundAction(screen.findViewById(R.id.video_button_sound));
        // Option 2 opens the music list, and the first track is tapped from the list view inside
        // that dialog.
        choose(2);
        ListView tracks = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(tracks).performItemClick(0);
        // A track of 60000 ms is far longer than the roughly 4 s combined video (two 2 s clips),
        // so this run needs no looping, unlike the 800 ms case below.
        media(app.getAudioFileName(), 60000);
        refused(merged);
        // The chosen track shows up in the logged run as an input argument.
        assertTrue(vkLog().contains("-i " + app.getAudioFileName()));

        // Voice-over on the same combined video: the voice-over screen hands back its recording.
        screen.soundAction(screen.findViewById(R.id.video_button_sound));
        // Option 0 starts the voice-over screen, whose intent is checked and then answered by
        // hand.
        choose(0);
        Intent voiceOver = nextStarted();
        assertEquals(VoiceOverActivity.class.getName(), voiceOver.getComponent().getClassName());
        String voice = app.getNewAudioFileName();
        // Places a clip at the new audio file name, standing in for the recording that the
        // voice-over screen would leave behind.
        Files.copy(clip("clip2s.mp4").toPath(), new File(voice).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // RESULT_OK with null data is enough for the screen to pick up the recording from the new
        // audio file name.
        shadowOf(screen).receiveResult(voiceOver, Activity.RESULT_OK, null);
        refused(merged);
        assertTrue(vkLog().contains("audiotmp_with_audio"));

        // No music: the sound-track step without an audio track (no option of the screens asks for it).
        ReflectionHelpers.callInstanceMethod(StepBaseActivity.class, screen, "combineAudio",
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, true));
        // The no-music run still ends at the same refusal, and its log shows the audio-dropping
        // flag.
        refused(merged);
        assertTrue(vkLog().contains(" -an "));

        // Music again with a track under a second: it is looped to cover the video first.
        screen.soundAction(screen.findViewById(R.id.video_button_sound));
        choose(2);
        tracks = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        shadowOf(tracks).performItemClick(0);
        // 800 ms is under a second, so the track is shorter than the 4 s video and has to be
        // looped.
        media(app.getAudioFileName(), 800);
        // Records the size after the track is chosen and before the job runs, so any growth of the
        // file shows that the loop was written over it.
        long single = new File(app.getAudioFileName()).length();
        refused(merged);
        assertTrue(new File(app.getAudioFileName()).length() > single);
    }

    @Test
    public void anAovVoiceOverEndsAtTheFfmpegLicenceRefusal() throws Exception {
        VideoActivity screen = combined();
        String merged = session.getVideoCombinedUri();
        // Switches the selected app to AOV before the sound action, so the voice-over goes through
        // that app's path.
        session.setSelectedApp(Session.App.AOV);
        screen.soundAction(screen.findViewById(R.id.video_button_sound));
        choose(0);
        Intent voiceOver = nextStarted();
        Files.copy(clip("clip2s.mp4").toPath(), new File(app.getNewAudioFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // the voice-over screen hands back no data
        shadowOf(screen).receiveResult(voiceOver, Activity.RESULT_OK, null);
        // The AOV voice-over, returned with no data, ends at the same refusal and also keeps the
        // combined video.
        refused(merged);
    }

    @Test
    public void exportEndsAtTheFfmpegLicenceRefusal() throws Exception {
        VideoActivity screen = combined();
        // exportAction accepts a null view; the confirm dialog's yes button is then pressed and
        // option 1 is chosen from the next dialog.
        screen.exportAction(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        choose(1);
        settle();
        // Two seconds of looper time let the delayed export job report its error.
        later(2);
        String told = dialogText();
        assertTrue(told, told.contains("License check failed"));
        // The export run's log names a file that starts with the current stock number followed by
        // an underscore.
        assertTrue(vkLog().contains(session.getCurrentStockItem().getStockNumber() + "_"));
        assertTrue(new File(session.getVideoCombinedUri()).exists());
    }

    @Test
    public void thePackageUploadsTheCrmsRefreshAndTheShareSheetOpens() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        // Behind the archive licence check: the test packs the upload as a run would.
        File dir = new File(app.newDirUpload());
        // The upload directory holds the video as final.mp4, the same name that the metadata's
        // video-file field points to.
        Files.copy(clip("clip2s.mp4").toPath(), new File(dir, "final.mp4").toPath());
        String zip = app.newFileName("zip", 4);
        // Packs the directory contents with tar and bzip2 compression (-j) and requires exit code
        // 0, so the host running the test needs a tar binary.
        assertEquals(0, new ProcessBuilder("tar", "-cjf", zip, "-C", dir.getPath(), ".").start().waitFor());
        StockItem item = session.getCurrentStockItem();
        // The metadata carries the stock, dealer and user ids that the server-side check reads
        // back as stockNumber.
        JSONObject meta = new JSONObject().put("Category", 1).put("stockID", item.getStockid())
                .put("stockNumber", item.getStockNumber()).put("dealerID", session.getSelectedDealer().getId())
                .put("userID", session.getUser().getId()).put("video-file", "final.mp4").put("imageRecords", new JSONArray());
        String descriptor = app.newFileName("upload", 3);
        JSONObject upload = new JSONObject().put("compressedfile", zip).put("videopath", dir + "/final.mp4")
                .put("stocknumber", item.getStockNumber()).put("metadata", meta).put("jsonfilename", descriptor);
        // Writes the descriptor to disk so that the later assertion about its removal tests a real
        // file.
        Files.write(new File(descriptor).toPath(), upload.toString().getBytes());
        // The three private fields make exportAction treat the upload as already prepared;
        // uploadDir ends with a slash.
        ReflectionHelpers.setField(screen, "mUploadJson", upload);
        ReflectionHelpers.setField(screen, "jsonFile", descriptor);
        ReflectionHelpers.setField(screen, "uploadDir", dir + "/");
        // The upload count before export is the index at which the new upload will appear in the
        // server's list.
        int before = SERVER.uploads().size();
        // Emptying the CRM list means a non-empty list afterwards can only come from the refresh
        // that follows the upload.
        session.getCrms().clear();

        screen.exportAction(null);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog));
        JsonObject sent = SERVER.uploads().get(before);
        assertEquals("/res-tful/android-cma-video-v2", sent.get("path").getAsString());
        assertEquals(item.getStockNumber(), sent.getAsJsonObject("metadata").get("stockNumber").getAsString());
        // A positive payload size shows that the archive was sent and not just the metadata.
        assertTrue(sent.getAsJsonObject("files").getAsJsonObject("payload-data").get("size").getAsInt() > 0);
        assertFalse(session.getCrms().isEmpty());
        // After the upload both the descriptor file and the upload directory are gone.
        assertFalse(new File(descriptor).exists() || dir.exists());
        // Finds this stock item in the server's stock for the dealer; if no entry matches, no
        // video id is compared.
        for (JsonElement stock : SERVER.stock(session.getSelectedDealer().getId())) {
            if (stock.getAsJsonObject().get("stockNumber").getAsString().equals(item.getStockNumber())) {
                int videoId = stock.getAsJsonObject().getAsJsonObject("video").get("videoid").getAsInt();
                // The share controller holds the video id that the server assigned to this stock
                // item.
                assertEquals(videoId, (int) ReflectionHelpers.getField(ShareController.getInstance(), "videoId"));
            }
        }
    }
}
