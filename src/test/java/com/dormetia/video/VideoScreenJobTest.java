/*
 * Covers the single video screen: clips from the camera and gallery becoming sequences, refusal of
 * clips under the minimum, a custom library download kept as an informational item, combine
 * failures, intro and outro capture, reordering, preview and deletion of sequences, and the
 * combined file's tracks. Clip results go in through receiveResult, options dialogs are tapped
 * through choose(), and drags are delivered straight to a thumbnail's drag listener. The final
 * test parses the combined file with mp4parser to check its tracks and their lengths.
 */
package com.dormetia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.activities.video.VideoActivity;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class VideoScreenJobTest extends VideoJobBase {

    @Test
    public void recordedAndGalleryClipsBecomeSequences() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        screen.takeVideoAction(null);
        Intent camera = nextStarted();
        // The camera button opens the app's own camera screen, not the system camera.
        assertEquals(AOVOpenCameraV2.class.getName(), camera.getComponent().getClassName());
        File recorded = clip("clip2s.mp4");
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, result(recorded));

        screen.libraryAction(null);
        // Option 0 of the library dialog starts a gallery pick.
        choose(0);
        Intent pick = nextStarted();
        File gallery = clip("clip2s.mp4");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result(gallery));
        assertTrue(waitFor(() -> session.getCurrentWorkItems().size() == 2));
        // Recorded and picked clips stay in the order they arrived.
        assertEquals(Arrays.asList(recorded.getPath(), gallery.getPath()), session.getCurrentWorkItems());
    }

    @Test
    public void aClipUnderTheMinimumIsRefused() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        screen.takeVideoAction(null);
        // The shorter test clip comes back from the camera and is refused before it becomes a work
        // item.
        shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, result(clip("clip1s.mp4")));
        assertEquals("Video is too small. Shoot a video with at least 2 seconds.", dialogText());
        assertTrue(session.getCurrentWorkItems().isEmpty());
    }

    /** Picks "Why buy from Harborview" from the custom video library; returns the file it downloads to. */
    private static String libraryClip(VideoActivity screen) throws Exception {
        screen.libraryAction(null);
        // Option 1 opens the custom library, whose rows fill in asynchronously, so the loop below
        // waits until at least one row exists.
        choose(1);
        ViewGroup rows = ShadowAlertDialog.getLatestDialog().findViewById(R.id.layout_items);
        assertTrue(waitFor(() -> rows.getChildCount() > 0));
        // There is no break, so every row whose name matches has its select button clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_name)).getText().toString().equals("Why buy from Harborview")) {
                row.findViewById(R.id.button_select).performClick();
            }
        }
        File[] got = {};
        // Polls the profile directory every 20 ms for up to 15 s until a file with the downloaded
        // clip's suffix appears.
        for (long end = System.currentTimeMillis() + 15000; got.length == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            got = new File(App.getInstance().getProfileDir()).listFiles((d, n) -> n.endsWith("_intro_outro_info.mp4"));
        }
        // If nothing appears in time, got stays empty and this index throws, failing the test.
        return got[0].getPath();
    }

    @Test
    public void aCustomLibraryClipIsAddedAsInformationalAndTheVideoCombines() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        List<File> recorded = record(screen, 2);
        String download = libraryClip(screen);
        assertTrue(waitFor(() -> session.getCurrentWorkItems().size() == 3));
        // The library clip is appended after the two recorded clips and is also the only
        // informational item.
        assertEquals(Arrays.asList(recorded.get(0).getPath(), recorded.get(1).getPath(), download), session.getCurrentWorkItems());
        assertEquals(Arrays.asList(download), session.getCurrentWorkItemsInformational());
        settle();
        screen.combineAction(screen.findViewById(R.id.video_button_combine));
        // Combining joins only the non-informational items, so one combined video remains besides
        // the library clip.
        assertTrue(waitFor(() -> session.hasVideoCombined() && session.getCurrentWorkItemsNotInformational().size() == 1));
        assertTrue(new File(session.getVideoCombinedUri()).exists() && new File(download).exists());
        // the library clip follows the combined video once, in the session and on screen
        assertEquals(Arrays.asList(session.getVideoCombinedUri(), download), session.getCurrentWorkItems());
        settle();
        // The screen shows two thumbnails: the combined video and the library clip.
        assertEquals(2, ReflectionHelpers.<List<?>>getField(screen, "mLayoutSequences").size());
    }

    private static boolean progressShown() {
        // Counts as progress any dialog still showing that is not an AlertDialog, since errors and
        // options use AlertDialogs.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && !(d instanceof AlertDialog));
    }

    @Test
    public void aFailedCombineKeepsTheSequencesAndEndsItsProgress() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        File recorded = record(screen, 1).get(0);
        // a second clip the device reports as 2 s long but whose file cannot be joined
        screen.takeVideoAction(null);
        File unreadable = new File(recorded.getParentFile(), "VID_unreadable.mp4");
        Files.write(unreadable.toPath(), new byte[4096]);
        // Registering 2000 ms lets the zero-filled file pass the 2 s minimum, so the failure comes
        // only when the files are joined.
        media(unreadable.getPath(), 2000);
        shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, result(unreadable));
        assertTrue(waitFor(() -> session.getCurrentWorkItems().size() == 2));
        settle();
        screen.combineAction(screen.findViewById(R.id.video_button_combine));
        // Only waits for the error dialog; its text is not checked here.
        dialogText();
        settle();
        assertFalse(session.hasVideoCombined());
        // A failed combine leaves both sequences, in order and on disk, with no combined video and
        // no progress dialog left open.
        assertEquals(Arrays.asList(recorded.getPath(), unreadable.getPath()), session.getCurrentWorkItems());
        assertTrue(recorded.exists() && unreadable.exists());
        assertFalse(progressShown());

        // a sequence file gone before combining: the error shows and the progress ends
        ShadowAlertDialog.reset();
        // Removing the file after it was accepted makes the next combine fail its existence check.
        unreadable.delete();
        screen.combineAction(screen.findViewById(R.id.video_button_combine));
        assertEquals("Video file does not exists at path " + unreadable.getPath(), dialogText());
        settle();
        assertFalse(progressShown());
    }

    @Test
    public void aRefusedLibraryClipLeavesTheNextCombineAlone() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        record(screen, 2);
        // The downloaded clip is registered as 1000 ms, which is under the 2 s minimum, so it is
        // refused.
        media(libraryClip(screen), 1000);
        assertEquals("Video is too small. Shoot a video with at least 2 seconds.", dialogText());
        screen.combineAction(screen.findViewById(R.id.video_button_combine));
        // The refused clip does not linger: combining yields one item and the informational list
        // is empty.
        assertTrue(waitFor(() -> session.getCurrentWorkItems().size() == 1 && session.hasVideoCombined()));
        assertTrue(session.getCurrentWorkItemsInformational().isEmpty());
    }

    @Test
    public void introFromTheLibraryAndOutroFromTheSelfieCamera() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        screen.findViewById(R.id.btnIntro).performClick();
        // For the intro, option 1 is a gallery pick using ACTION_PICK.
        choose(1);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File intro = clip("clip2s.mp4");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result(intro));

        screen.findViewById(R.id.btnOutro).performClick();
        // For the outro, option 0 starts a camera whose facing extra is 1.
        choose(0);
        Intent selfie = nextStarted();
        assertEquals(1, selfie.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        File outro = clip("clip2s.mp4");
        shadowOf(screen).receiveResult(selfie, Activity.RESULT_OK, result(outro));
        settle();
        // Intro and outro are stored in the session's own slots and are not added as work items.
        assertEquals(intro.getPath(), session.getVideoIntro().getUri());
        assertEquals(outro.getPath(), session.getVideoOutro().getUri());
        assertTrue(session.getCurrentWorkItems().isEmpty());
    }

    /** Drops the dragged inner view on the target thumbnail, as the drag framework delivers it. */
    private static boolean drop(View dragged, FrameLayout target) {
        DragEvent drop = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP);
        ReflectionHelpers.setField(drop, "mLocalState", dragged);
        Object listeners = ReflectionHelpers.getField(target, "mListenerInfo");
        View.OnDragListener onDrag = ReflectionHelpers.getField(listeners, "mOnDragListener");
        // Returns whatever the thumbnail's drag listener answers for the drop.
        return onDrag.onDrag(target, drop);
    }

    @Test
    public void draggingOneSequenceOntoAnotherSwapsThem() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        List<File> clips = record(screen, 2);
        settle();
        List<FrameLayout> frames = ReflectionHelpers.getField(screen, "mLayoutSequences");
        View dragged = frames.get(0).findViewById(R.id.videoFrame);
        // Dropping the first frame's view on the second swaps the two clips in the session and
        // moves the dragged view into frame 1 as its first child.
        assertTrue(drop(dragged, frames.get(1)));
        assertEquals(Arrays.asList(clips.get(1).getPath(), clips.get(0).getPath()), session.getCurrentWorkItems());
        assertEquals(dragged, frames.get(1).getChildAt(0));
    }

    @Test
    public void aSwappedSequenceIsPreviewedAndDeletedAsShown() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        List<File> clips = record(screen, 2);
        settle();
        List<FrameLayout> frames = ReflectionHelpers.getField(screen, "mLayoutSequences");
        // After the swap, frame 0 holds the second clip, so both preview and delete act on that
        // clip.
        drop(frames.get(0).findViewById(R.id.videoFrame), frames.get(1));
        frames.get(0).performClick();
        screen.previewAction(screen.findViewById(R.id.video_button_preview));
        // Preview plays the second clip's file URI, which is the clip frame 0 now shows.
        assertEquals(Uri.fromFile(clips.get(1)).toString(), shadowOf((VideoView) screen.findViewById(R.id.videoView)).getVideoURIString());
        screen.editAction(null);
        frames.get(0).findViewById(R.id.button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList(clips.get(0).getPath()), session.getCurrentWorkItems());
        // The deletion removed the clip shown in frame 0, and its file is gone from disk.
        assertFalse(clips.get(1).exists());
    }

    @Test
    public void aDeletedSequenceLeavesTheSessionAndTheDisk() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        List<File> clips = record(screen, 2);
        settle();
        // Edit mode makes each thumbnail's delete button visible.
        screen.editAction(null);
        List<FrameLayout> frames = ReflectionHelpers.getField(screen, "mLayoutSequences");
        View delete = frames.get(0).findViewById(R.id.button_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deleting only takes effect after the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList(clips.get(1).getPath()), session.getCurrentWorkItems());
        assertFalse(clips.get(0).exists());
    }

    @Test
    public void previewPlaysTheChosenSequence() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        List<File> clips = record(screen, 2);
        settle();
        List<FrameLayout> frames = ReflectionHelpers.getField(screen, "mLayoutSequences");
        frames.get(0).performClick();
        screen.previewAction(screen.findViewById(R.id.video_button_preview));
        VideoView player = screen.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, player.getVisibility());
        ShadowVideoView shadow = shadowOf(player);
        assertEquals(Uri.fromFile(clips.get(0)).toString(), shadow.getVideoURIString());
        // Preview both shows the player and starts playback of the chosen clip.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    @Test
    public void combineJoinsTheSequencesIntoTheCombinedVideo() throws Exception {
        selectDealer();
        VideoActivity screen = open(VideoActivity.class);
        List<File> clips = record(screen, 2);
        settle();
        screen.combineAction(screen.findViewById(R.id.video_button_combine));
        assertTrue(waitFor(() -> session.getCurrentWorkItems().size() == 1 && session.hasVideoCombined()));
        String merged = session.getVideoCombinedUri();
        assertEquals(Arrays.asList(merged), session.getCurrentWorkItems());
        // Combining deletes the source clips, leaving the merged file as the only work item.
        assertFalse(clips.get(0).exists() || clips.get(1).exists());
        Movie movie = MovieCreator.build(merged);
        assertEquals(2, movie.getTracks().size());
        for (Track track : movie.getTracks()) {
            // Each track's duration divided by its timescale gives seconds, for example 360000 /
            // 90000 = 4.0, matching two 2 s clips within 0.2 s.
            assertEquals(4.0, track.getDuration() / (double) track.getTrackMetaData().getTimescale(), 0.2);
        }
    }
}
