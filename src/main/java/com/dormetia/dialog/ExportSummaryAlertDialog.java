/*
 * Shows a summary of the finished export, built from the same session figures that
 * ExportAlertDialog uses: total video length, silhouette progress and the count of checked photos.
 * Its two buttons both dismiss first, then call onView360 or onContinue. canCancel is set to
 * false, so the buttons are the intended way to leave.
 */
package com.dormetia.dialog;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.Silhouette;

import java.util.List;

public class ExportSummaryAlertDialog extends CustomDialog {

    public interface ExportSummaryAlertDialogListener {
        void onView360();

        void onContinue();
    }

    public ExportSummaryAlertDialog(Activity context, final ExportSummaryAlertDialogListener listener) {
        super(App.getInstance(), context, 0, App.getInstance().getLayoutInflater().inflate(R.layout.dialog_summary_alert, null));

        customView.findViewById(R.id.button_view360).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onView360();
            }
        });

        customView.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onContinue();
            }
        });

        // Set before the figures are filled in; nothing below depends on it.
        this.canCancel = false;

        TextView textDuration = customView.findViewById(R.id.text_duration);
        TextView textSilhouette = customView.findViewById(R.id.text_silhouette);
        TextView textPhotos = customView.findViewById(R.id.text_photos);

        long duration = getDuration();

        // Lengths of 60 seconds or more are split into whole minutes and leftover seconds, e.g. 61
        // gives 1 min 1 sec; shorter ones show seconds alone.
        if (duration < 60) {
            textDuration.setText(String.format("DURATION: %d sec", duration));
        } else {
            long min = duration / 60;
            long sec = duration - (min * 60);
            textDuration.setText(String.format("DURATION: %d min %d sec", min, sec));
        }

        // Defaults to NA; it is replaced only for the AOV app when the silhouettes map holds an
        // entry for the selected dealer's id.
        textSilhouette.setText("SILHOUETTES: NA");

        if (app.getSession().getSelectedApp() == Session.App.AOV) {
            List<Silhouette> silhouettesForDealer = app.getSilhouettesManager().getSilhouettes().get(app.getSession().getSelectedDealer().getId());

            if (silhouettesForDealer != null) {
                textSilhouette.setText(String.format("SILHOUETTES: %d / %d", app.getSession().getSilhouettePictures().size(), silhouettesForDealer.size()));
            }
        }

        textPhotos.setText(String.format("EXTRA PHOTOS: %d", getImagesCount()));
    }

    private long getDuration() {
        long duration = 0;

        // With a combined video URI the work item list is ignored; without one, each work item's
        // length is summed. Intro and outro are added on top in both branches when set.
        if (app.getSession().getVideoCombinedUri() != null) {
            Uri uri = Uri.parse(app.getSession().getVideoCombinedUri());
            duration = MediaHelpers.getDuration(uri, (Activity) context);
        } else {
            for (String path : app.getSession().getCurrentWorkItems()) {
                duration += MediaHelpers.getDuration(Uri.parse(path), (Activity) context);
            }
        }

        if (app.getSession().getVideoIntro() != null) {
            Uri uri = Uri.parse(app.getSession().getVideoIntro().getUri());
            duration += MediaHelpers.getDuration(uri, (Activity) context);
        }

        if (app.getSession().getVideoOutro() != null) {
            Uri uri = Uri.parse(app.getSession().getVideoOutro().getUri());
            duration += MediaHelpers.getDuration(uri, (Activity) context);
        }

        // Whole seconds from the millisecond total, rounded down, e.g. 125400 gives 125.
        return duration / 1000;
    }

    private int getImagesCount() {
        int count = 0;

        // Counts checked photos from the additional pictures and the main pictures together;
        // unchecked ones are skipped.
        for (PhotoItem item : app.getSession().getAdditionalPictures()) {
            if (item.isChecked())
                count++;
        }

        for (PhotoItem item : app.getSession().getPictures()) {
            if (item.isChecked())
                count++;
        }

        return count;
    }
}
