/*
 * Shows the profile's intro and outro videos as poster images in two vertical containers, and
 * collects newly recorded or picked videos for later upload. init wires the two add buttons to a
 * dialog that starts either the camera or the gallery picker with request codes that saveVideo
 * later maps back to intro or outro. build draws the server-provided items from the map after
 * fetching their posters off the UI thread. saveVideo moves a chosen video into the profile
 * directory, appends its thumbnail and queues the file. Callers then drain the queues through
 * hasVideosToUpload and getNextIntro/getNextOutro, and clear() deletes the queued files.
 */
package com.dormetia.activities.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.opencamera.AOVOpenCameraV2;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.support.AOVFile;
import com.jaltelix.dialog.AlertDialogUtils;
import com.jaltelix.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ProfileIntrosOutrosController {

    private static final String TAG = "ProfileIntrosOutros";

    private Activity activity;
    private LinearLayout introsContainer;
    private LinearLayout outrosContainer;

    /**
     * Server-side items under the keys "intros" and "outros"; only their posters are drawn, and
     * they are never uploaded from here.
     */
    private Map<String, List<AOVFile>> introsOutros;
    /**
     * Local video files that saveVideo has accepted, in the order they were added, waiting to be
     * handed out by getNextIntro and getNextOutro.
     */
    private List<File> intros = new ArrayList<>();
    private List<File> outros = new ArrayList<>();

    /**
     * Cursors into the queues. getNextIntro and getNextOutro move them forward, and clear() resets
     * them with the queues.
     */
    private int nextIntro = 0;
    private int nextOutro = 0;

    public ProfileIntrosOutrosController(Activity activity, Map<String, List<AOVFile>> introsOutros, LinearLayout introsContainer, LinearLayout outrosContainer) {
        this.activity = activity;
        this.introsContainer = introsContainer;
        this.outrosContainer = outrosContainer;
        this.introsOutros = introsOutros;
    }

    /**
     * Must run after the activity's layout is set, because both buttons are looked up by id on the
     * activity.
     */
    public void init() {
        this.activity.findViewById(R.id.button_add_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupVideoAction(true);
            }
        });

        this.activity.findViewById(R.id.button_add_outro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupVideoAction(false);
            }
        });

    }

    public void setIntrosOutros(Map<String, List<AOVFile>> introsOutros) {
        this.introsOutros= introsOutros;
    }

    /**
     * Call from the UI thread: the containers are emptied right away and refilled later on the UI
     * thread, once every poster has been loaded on a background thread.
     */
    public void build() {

        // Emptying first keeps repeated builds from stacking a second copy of every image.
        introsContainer.removeAllViews();
        outrosContainer.removeAllViews();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // These locals shadow the upload queues of the same name; they hold the server
                // items from the map.
                final List<AOVFile> intros = introsOutros.get("intros");
                final List<AOVFile> outros = introsOutros.get("outros");

                // If either key is missing, nothing is drawn and both containers stay empty.
                if(intros == null || outros == null) {
                    return;
                }

                // The downloaded poster is cached on the item, so later builds skip the network
                // until clear() drops it.
                for (AOVFile item : intros) {
                    if(item.getBitmap() == null) {
                        item.setBitmap(ImageUtils.bitmapFromUrl(item.getPoster()));
                    }
                }

                for (AOVFile item : outros) {
                    if(item.getBitmap() == null) {
                        item.setBitmap(ImageUtils.bitmapFromUrl(item.getPoster()));
                    }
                }

                // Views may only be changed on the UI thread; an exception while adding views is
                // printed and the rest are skipped.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            buildUI(intros, outros);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a full-width image row whose height and top margin come from dimension resources,
     * with the bitmap scaled down to fit inside it.
     */
    private ImageView inflate() {

        ImageView image = new ImageView(this.activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (int)activity.getResources().getDimension(R.dimen.list_item_profile_intros_outros_image_height)));
        params.setMargins(0, (int)this.activity.getResources().getDimension(R.dimen.list_item_profile_intros_outros_image_margin_top), 0, 0);
        image.setLayoutParams(params);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return image;
    }

    private void addToContainer(boolean intro, Bitmap bitmap) {
        ImageView image = inflate();
        image.setImageBitmap(bitmap);
        if(intro) {
            introsContainer.addView(image);
            return;
        }
        outrosContainer.addView(image);
    }

    private void addIntro(Bitmap capturedImageBitmap) {
        addToContainer(true, capturedImageBitmap);
    }

    private void addOutro(Bitmap capturedImageBitmap) {
        addToContainer(false, capturedImageBitmap);
    }

    private void buildUI(List<AOVFile> intros, List<AOVFile> outros) {

        for (AOVFile item: intros) {
                addIntro(item.getBitmap());
        }

        for (AOVFile item: outros) {
            addOutro(item.getBitmap());
        }

    }

    /**
     * Option 0 records with the camera using request code 8 or 9; any other choice opens the
     * gallery with 100 or 101. The activity must pass the result to saveVideo, whose switch maps
     * these codes back to intro or outro.
     */
    private void setupVideoAction(final boolean intro) {

        AlertDialogUtils.showOptionsDialog(activity, "Choose an option",  Arrays.asList("Shoot a video", "Get from gallery"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    AOVOpenCameraV2.captureVideo(activity, intro ? 8 : 9, 2, null);
                    return;
                }
                Intent pickVideoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                pickVideoIntent.setType("video/*");
                activity.startActivityForResult(pickVideoIntent, intro ? 100 : 101);
            }
        });
    }

    /**
     * The file name gets a millisecond timestamp, so each saved video gets its own path, for
     * example "intro_1700000000000.mp4" inside the profile directory.
     */
    public void saveVideo(int requestCode, Intent data) {

        String videoPath = Helpers.getFilePath(data.getData(), activity);
        String fullFileName = App.getInstance().getProfileDir();
        boolean intro = true;

        switch (requestCode) {
            case 8:
            case 100:
                fullFileName = fullFileName + "intro_" + System.currentTimeMillis() + ".mp4";
                break;
            case 9:
            case 101:
                fullFileName = fullFileName + "outro_" + System.currentTimeMillis() + ".mp4";
                intro = false;
                break;
        }

        File existingVideoFile = new File(fullFileName);

        if(existingVideoFile.exists()) {
            existingVideoFile.delete();
        }

        // Only after a successful move is the thumbnail added and the file queued; on failure
        // nothing changes.
        if (Helpers.moveFile(videoPath, fullFileName)) {
            Bitmap b = MediaHelpers.getVideoMiniThumbnail(Uri.parse(fullFileName), activity);
            Log.d(TAG, "Profile video w: " + b.getWidth() + ", h: " + b.getHeight());
            addToContainer(intro, b);
            if(intro) {
                // existingVideoFile now names the moved video, since it was built from the target
                // path.
                intros.add(existingVideoFile);
            } else {
                outros.add(existingVideoFile);
            }
        }
    }

    /**
     * True while either queue has a file not yet handed out; for example two intros with nextIntro
     * at 2 give false for intros, and the result then depends on outros.
     */
    public boolean hasVideosToUpload() {
        return (intros.size() > 0 && nextIntro < intros.size() || outros.size() > 0 && nextOutro < outros.size());
    }

    public File getNextIntro() {
        if(nextIntro < intros.size()) {
            return intros.get(nextIntro++);
        }
        return null;
    }

    public File getNextOutro() {
        if(nextOutro < outros.size()) {
            return outros.get(nextOutro++);
        }
        return null;
    }

    /**
     * Drops the cached poster data and deletes the local video files. The upload cursors go back
     * to the start, so queues refilled after a clear are handed out from their first file.
     */
    public void clear() {

        // The server items are cleared only when both keys are present; the local files and
        // cursors are reset either way.
        final List<AOVFile> intros = introsOutros.get("intros");
        final List<AOVFile> outros = introsOutros.get("outros");

        if (intros != null && outros != null) {

            for (AOVFile item : intros) {
                item.clear();
            }

            for (AOVFile item : outros) {
                item.clear();
            }
        }

        for(File temp: this.intros) {
            if(temp.exists()) {
                temp.delete();
            }
        }

        for(File temp: this.outros) {
            if(temp.exists()) {
                temp.delete();
            }
        }

        this.intros.clear();
        this.outros.clear();
        nextIntro = 0;
        nextOutro = 0;
    }
}
