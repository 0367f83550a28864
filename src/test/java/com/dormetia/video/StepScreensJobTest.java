/*
 * Drives the four step screens as a user would, launching each next screen from the intent the
 * previous one started. step2() records clips on Step 1 and moves on. combinedThenNext() combines
 * on Step 2 and can mark the session as resumed work before the next screen is built. The tests
 * check each step's blocking message, the number of clip thumbnails per screen, the sound choice
 * carrying into Step 4, and Step 4's photos and upload buttons. The last test checks a drop on the
 * production layout.
 */
package com.dormetia.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormetia.R;
import com.dormetia.activities.apps.PhotosActivity;
import com.dormetia.activities.video.Step1Activity;
import com.dormetia.activities.video.Step2Activity;
import com.dormetia.activities.video.Step3Activity;
import com.dormetia.activities.video.Step4Activity;
import com.dormetia.activities.video.StepBaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class StepScreensJobTest extends VideoJobBase {

    /** Step 1 with clips recorded, then Next: the Step 2 screen. */
    private Step2Activity step2(int clips) throws Exception {
        selectDealer();
        Step1Activity step1 = open(Step1Activity.class);
        record(step1, clips);
        step1.nextAction(null);
        // nextStarted() returns the intent Step 1 started, and launching it builds the real Step 2
        // screen.
        return this.<Step2Activity>launch(nextStarted()).get();
    }

    /**
     * Combines on Step 2 and moves on; unless resumeAt is 0, the next screen opens as resumed work
     * at that step, as the home menu resumes it.
     */
    private Intent combinedThenNext(Step2Activity step2, int resumeAt) throws Exception {
        step2.findViewById(R.id.btnCombine).performClick();
        assertTrue(waitFor(() -> session.hasVideoCombined() && session.getCurrentWorkItems().size() == 1));
        // The session flags below are set after Next but before the caller launches the returned
        // intent, so the next screen reads them while it is created.
        step2.nextAction(null);
        if (resumeAt > 0) {
            session.setStepNumber(resumeAt);
            session.setStepNumberBackup(resumeAt);
            session.setContinueWorkInProgress(true);
        }
        return nextStarted();
    }

    private static int thumbs(StepBaseActivity screen) {
        // Waits for queued layout work so the thumbnail list is complete before it is counted.
        settle();
        return ReflectionHelpers.<List<?>>getField(screen, "mLayoutSequences").size();
    }

    @Test
    public void step1TakesRecordedAndLibraryClipsAndMovesOnWithOne() throws Exception {
        selectDealer();
        Step1Activity step1 = open(Step1Activity.class);
        // Pressing Next with no clips yields the blocking message instead of starting Step 2.
        step1.nextAction(null);
        assertTrue(dialogText().startsWith("You need to take one or more sequences before go to the next step."));
        File recorded = record(step1, 1).get(0);
        step1.findViewById(R.id.btnLibrary).performClick();
        File picked = clip("clip2s.mp4");
        // Answers the library pick with a second clip, which is added after the recorded one.
        shadowOf(step1).receiveResult(nextStarted(), Activity.RESULT_OK, result(picked));
        assertTrue(waitFor(() -> session.getCurrentWorkItems().size() == 2));
        assertEquals(recorded.getPath(), session.getCurrentWorkItems().get(0));
        step1.nextAction(null);
        assertEquals(Step2Activity.class.getName(), nextStarted().getComponent().getClassName());
        // Moving on with clips sets the session's step number to 2.
        assertEquals(2, session.getStepNumber());
    }

    @Test
    public void step2MovesOnOnlyOnceCombined() throws Exception {
        Step2Activity step2 = step2(2);
        // Before combining, Next on Step 2 only shows the review message.
        step2.nextAction(null);
        assertEquals("Please, review your sequences and press COMBINE button before go to the next step.", dialogText());
        // resumeAt 3 opens Step 3 as resumed work at step 3.
        Intent next = combinedThenNext(step2, 3);
        assertEquals(Step3Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(session.getVideoCombinedUri()).exists());
    }

    @Test
    public void step3KeepOriginalAudioLetsNextMoveOn() throws Exception {
        Step3Activity step3 = this.<Step3Activity>launch(combinedThenNext(step2(2), 3)).get();
        // Clears dialogs left over from earlier steps so dialogText() reads Step 3's own message.
        ShadowAlertDialog.reset();
        step3.nextAction(null);
        assertEquals("Please, press SOUND button to choose the audio before go to the next step.", dialogText());
        step3.findViewById(R.id.btnAudio).performClick();
        // Option 4 keeps the original audio, after which the combined video name carries
        // with_audio and Next can start Step 4.
        choose(4);
        settle();
        assertTrue(session.isWithAudio());
        assertTrue(session.getVideoCombinedUri().contains("with_audio"));
        step3.nextAction(null);
        assertEquals(Step4Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void eachStepScreenShowsEachClipOnce() throws Exception {
        Step2Activity step2 = step2(2);
        // Two clips give two thumbnails before combining, and one after combining on both Step 3
        // and Step 4.
        assertEquals(2, thumbs(step2));
        assertEquals(1, thumbs(this.<Step3Activity>launch(combinedThenNext(step2, 3)).get()));
        assertEquals(1, thumbs(open(Step4Activity.class)));
    }

    @Test
    public void soundSetOnStep3StaysForStep4sUpload() throws Exception {
        // resumeAt 0 leaves the session unmarked, so Step 3 opens as ordinary forward navigation.
        Step3Activity step3 = this.<Step3Activity>launch(combinedThenNext(step2(1), 0)).get();
        step3.findViewById(R.id.btnAudio).performClick();
        choose(4);
        settle();
        step3.nextAction(null);
        // Step 4 is launched from Step 3's intent, and the with-audio state and file are still
        // there.
        launch(nextStarted());
        assertTrue(session.isWithAudio());
        assertTrue(new File(session.getVideoCombinedUri()).exists());
    }

    @Test
    public void step4OpensPhotosAndItsUploadEndsAtTheFfmpegLicenceRefusal() throws Exception {
        Step2Activity step2 = step2(1);
        launch(combinedThenNext(step2, 3)).get().findViewById(R.id.btnAudio).performClick();
        choose(4);
        settle();
        // Marks the work as resumed at step 4 before opening Step 4 directly.
        session.setStepNumberBackup(4);
        session.setContinueWorkInProgress(true);
        Step4Activity step4 = open(Step4Activity.class);
        // The pictures button starts the photos screen.
        step4.findViewById(R.id.btnPictures).performClick();
        assertEquals(PhotosActivity.class.getName(), nextStarted().getComponent().getClassName());
        // right_button starts the upload, and the confirm dialog's positive button accepts it.
        step4.findViewById(R.id.right_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clears the confirm dialog so dialogText() waits for the error that the upload raises.
        ShadowAlertDialog.reset();
        String told = dialogText();
        assertTrue(told, told.contains("License check failed"));
        assertTrue(new File(session.getVideoCombinedUri()).exists());
    }

    @Test
    public void step4UploadBeforeCombiningAsksToCombine() throws Exception {
        selectDealer();
        Step4Activity step4 = open(Step4Activity.class);
        // Without a combined video, the confirmed upload only produces a toast asking to combine.
        step4.findViewById(R.id.right_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "Combine video and set audio before upload".equals(ShadowToast.getTextOfLatestToast())));
    }

    private static DragEvent drag(int action, View dragged) {
        // Builds a DragEvent by reflection and sets only its action and local state; every other
        // field keeps its default.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mLocalState", dragged);
        return event;
    }

    @Test
    public void step2SequenceDroppedOnTheProductionLayoutShowsAgain() throws Exception {
        Step2Activity step2 = step2(2);
        settle();
        // Takes the inner video frame of the first thumbnail as the dragged view.
        View dragged = ReflectionHelpers.<List<FrameLayout>>getField(step2, "mLayoutSequences").get(0).findViewById(R.id.videoFrame);
        // Hides the view as it is hidden during a drag, so a visible result can only come from the
        // drop.
        dragged.setVisibility(View.INVISIBLE);
        View production = step2.findViewById(R.id.videoProductionLayout);
        // The listener is read from View's internal listener info, because View offers no getter
        // for it.
        View.OnDragListener onDrag = ReflectionHelpers.getField(ReflectionHelpers.getField(production, "mListenerInfo"), "mOnDragListener");
        // as the drag framework does: the drop goes only to a view that took the drag's start
        if (onDrag.onDrag(production, drag(DragEvent.ACTION_DRAG_STARTED, dragged)))
            onDrag.onDrag(production, drag(DragEvent.ACTION_DROP, dragged));
        // Dropping on the production layout makes the dragged sequence visible again.
        assertEquals(View.VISIBLE, dragged.getVisibility());
    }
}
