/*
 * Asks whether to export and summarises what will be exported: total video length, silhouette
 * progress and the number of checked extra photos, all read from the app session. Yes and no
 * dismiss the dialog first, then call onExport or onCancel. The figures are computed once, in the
 * constructor, so they reflect the session at the time the dialog is built.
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

public class ExportAlertDialog extends CustomDialog {

    public interface ExportAlertDialogListener {
        void onExport();

        void onCancel();
    }

    public ExportAlertDialog(Activity context, final ExportAlertDialogListener listener) {
        super(App.getInstance(), context, 0, App.getInstance().getLayoutInflater().inflate(R.layout.dialog_export_alert, null));

        customView.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onCancel();
            }
        });

        customView.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onExport();
            }
        });

        TextView textDuration = customView.findViewById(R.id.text_duration);
        TextView textSilhouette = customView.findViewById(R.id.text_silhouette);
        TextView textPhotos = customView.findViewById(R.id.text_photos);

        long duration = getDuration();

        // Under a minute shows seconds only. Otherwise the whole minutes and the remainder are
        // shown, e.g. 125 gives 2 min 5 sec.
        if (duration < 60) {
            textDuration.setText(String.format("DURATION: %d sec", duration));
        } else {
            long min = duration / 60;
            long sec = duration - (min * 60);
            textDuration.setText(String.format("DURATION: %d min %d sec", min, sec));
        }

        // NA stays unless the AOV app is selected and the selected dealer has a silhouette list.
        textSilhouette.setText("SILHOUETTES: NA");

        if (app.getSession().getSelectedApp() == Session.App.AOV) {
            List<Silhouette> silhouettesForDealer = app.getSilhouettesManager().getSilhouettes().get(app.getSession().getSelectedDealer().getId());

            if (silhouettesForDealer != null) {
                // Shows silhouette pictures taken over the silhouettes defined for the dealer,
                // e.g. 3 / 8.
                textSilhouette.setText(String.format("SILHOUETTES: %d / %d", app.getSession().getSilhouettePictures().size(), silhouettesForDealer.size()));
            }
        }

        textPhotos.setText(String.format("EXTRA PHOTOS: %d", getImagesCount()));
    }

    private long getDuration() {
        long duration = 0;

        // A combined video, when present, is used alone in place of the separate work items. The
        // intro and outro lengths are then added in either case.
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

        // The summed lengths are divided by 1000 and shown as seconds, so they are taken as
        // milliseconds; integer division drops the remainder, e.g. 59999 gives 59.
        return duration / 1000;
    }

    private int getImagesCount() {
        int count = 0;

        // Only checked items count, across both the additional and the regular picture lists.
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
