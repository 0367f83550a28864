/*
 * Shows the captured 360 photos as a slide show the user can rotate, and uploads them. The viewer
 * starts on the outside set, and left and right step through the current set with wrap-around.
 * Hotspot buttons switch to the engine, trunk or inside set and save the outside position, so the
 * exit hotspot returns to it. The right button runs Upload, which moves every outside, inside,
 * trunk and engine photo into one folder, packs it as a bz2 tar and posts it with JSON metadata.
 * On success, Template asks for an email body for the returned id and opens the mail client with
 * it before the activity finishes.
 */
package com.dormetia.activities.apps.v360;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.ProgressHttpEntityWrapper;
import com.dormetia.helpers.Utils;
import com.dormetia.network.RestUtils;
import com.dormetia.support.View360Item;
import com.chilkatsoft.CkTar;

import java.io.File;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class Preview360Activity extends BaseActivity {
    static {
        System.loadLibrary("chilkat");
    }

    private enum Rotation {ZERO, FORWARD, BACKWARD}

    private ImageView imageView;
    private ImageButton hotspot1, hotspot2, hotspot3;

    /**
     * The set being shown, always one of the lists from view360Manager; comparing it with
     * getOutside tells whether the outside set is on screen.
     */
    private List<View360Item> slide;
    /**
     * Position in slide, which setupPreview keeps between 0 and size minus 1.
     */
    private int currentIndex;
    /**
     * Outside position saved before another set is entered; the exit hotspot restores it.
     */
    private int lastOutsideIndex;
    /**
     * Written by Upload in the background and read in onPostExecute, which deletes the archive
     * after a successful upload.
     */
    private String compressedFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view360_preview);

        imageView = (ImageView) findViewById(R.id.imageView);

        hotspot1 = (ImageButton) findViewById(R.id.hotspot1);
        hotspot2 = (ImageButton) findViewById(R.id.hotspot2);
        hotspot3 = (ImageButton) findViewById(R.id.hotspot3);

        slide = view360Manager.getOutside();
        currentIndex = 0;
        lastOutsideIndex = 0;

        setupPreview(Rotation.ZERO);

        findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog("Processing");
                new Upload().execute();
            }
        });
    }

    /**
     * Moves one step, wraps the index, decodes that item's photo and refreshes the hotspots. With
     * 8 items, FORWARD from 7 gives 8, which wraps to 0, and BACKWARD from 0 gives -1, which wraps
     * to 7. The slide must not be empty, or slide.get fails.
     */
    private void setupPreview(Rotation rotation) {

        switch (rotation) {
            case FORWARD:
                currentIndex++;
                break;
            case BACKWARD:
                currentIndex--;
                break;
            default:
                break;
        }

        if (currentIndex < 0) {
            currentIndex = slide.size() - 1;

        }

        if (currentIndex >= slide.size()) {
            currentIndex = 0;
        }

        View360Item item = slide.get(currentIndex);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // RGB_565 stores two bytes per pixel instead of four, which halves the bitmap memory;
        // dithering softens the colour banding this causes.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        // decodeFile returns null when the file cannot be decoded, which leaves the image view
        // empty.
        Bitmap bitmap = BitmapFactory.decodeFile(item.getPhoto(), options);

        imageView.setImageBitmap(bitmap);

        setupHotSpots(item);
    }

    /**
     * Hides all three hotspots first so none carry over from the previous item, then shows the
     * ones for this item's sequence. On the outside set, sequences 1, 3, 5 and 7 use hotspot1 and
     * hotspot3, while 2, 4, 6 and 8 use hotspot2. Each icon matches the set that its action opens,
     * and a sequence outside 1 to 8 shows none. Any other set shows only hotspot3, as the exit.
     */
    private void setupHotSpots(View360Item item) {
        hotspot1.setVisibility(View.INVISIBLE);
        hotspot2.setVisibility(View.INVISIBLE);
        hotspot3.setVisibility(View.INVISIBLE);

        if (slide.equals(view360Manager.getOutside())) {
            switch (item.getSequence()) {
                case 1:
                    hotspot1.setVisibility(View.VISIBLE);
                    hotspot1.setImageResource(R.drawable.open_engine);

                    hotspot3.setVisibility(View.VISIBLE);
                    hotspot3.setImageResource(R.drawable.open_car_door);
                    break;
                case 2:
                    hotspot2.setVisibility(View.VISIBLE);
                    hotspot2.setImageResource(R.drawable.open_car_door);
                    break;
                case 3:
                    hotspot1.setVisibility(View.VISIBLE);
                    hotspot1.setImageResource(R.drawable.open_car_door);

                    hotspot3.setVisibility(View.VISIBLE);
                    hotspot3.setImageResource(R.drawable.open_trunk);
                    break;
                case 4:
                    hotspot2.setVisibility(View.VISIBLE);
                    hotspot2.setImageResource(R.drawable.open_trunk);
                    break;
                case 5:
                    hotspot1.setVisibility(View.VISIBLE);
                    hotspot1.setImageResource(R.drawable.open_trunk);

                    hotspot3.setVisibility(View.VISIBLE);
                    hotspot3.setImageResource(R.drawable.open_car_door);
                    break;
                case 6:
                    hotspot2.setVisibility(View.VISIBLE);
                    hotspot2.setImageResource(R.drawable.open_car_door);
                    break;
                case 7:
                    hotspot1.setVisibility(View.VISIBLE);
                    hotspot1.setImageResource(R.drawable.open_car_door);

                    hotspot3.setVisibility(View.VISIBLE);
                    hotspot3.setImageResource(R.drawable.open_engine);
                    break;
                case 8:
                    hotspot2.setVisibility(View.VISIBLE);
                    hotspot2.setImageResource(R.drawable.open_engine);
                    break;
            }
        } else {
            hotspot3.setVisibility(View.VISIBLE);
            hotspot3.setImageResource(R.drawable.ic_exit);
        }
    }

    public void rotateLeftAction(View v) {
        setupPreview(Rotation.BACKWARD);
    }

    public void rotateRightAction(View v) {
        setupPreview(Rotation.FORWARD);
    }

    /**
     * Only the outside set shows hotspot1. Here sequence 1 carries the engine icon and 5 the trunk
     * icon, matching the sets chosen below, while 3 and 7 carry a door icon and open the inside
     * set.
     */
    public void hotspot1Action(View v) {
        View360Item item = slide.get(currentIndex);

        if (slide.equals(view360Manager.getOutside())) {
            lastOutsideIndex = currentIndex;
        }

        // Each inner set opens at its first photo.
        currentIndex = 0;

        if (item.getSequence() == 1) {
            slide = view360Manager.getEngine();
        } else if (item.getSequence() == 5) {
            slide = view360Manager.getTrunk();
        } else {
            slide = view360Manager.getInside();
        }

        setupPreview(Rotation.ZERO);
    }

    /**
     * Shown only for even outside sequences: 4 opens the trunk, 8 the engine, and 2 and 6, which
     * carry a door icon, open the inside set.
     */
    public void hotspot2Action(View v) {
        View360Item item = slide.get(currentIndex);

        // This hotspot appears only on the outside set, so the position saved here is an outside
        // one.
        lastOutsideIndex = currentIndex;
        currentIndex = 0;

        if (item.getSequence() == 4) {
            slide = view360Manager.getTrunk();
        } else if (item.getSequence() == 8) {
            slide = view360Manager.getEngine();
        } else {
            slide = view360Manager.getInside();
        }

        setupPreview(Rotation.ZERO);
    }

    /**
     * On the outside set this opens the trunk for sequence 3, the engine for 7 and the inside set
     * otherwise; on any other set it acts as the exit back to the outside set.
     */
    public void hotspot3Action(View v) {
        View360Item item = slide.get(currentIndex);

        if (slide.equals(view360Manager.getOutside())) {
            lastOutsideIndex = currentIndex;
            currentIndex = 0;

            if (item.getSequence() == 3) {
                slide = view360Manager.getTrunk();
            } else if (item.getSequence() == 7) {
                slide = view360Manager.getEngine();
            } else {
                slide = view360Manager.getInside();
            }
        } else {
            slide = view360Manager.getOutside();
        }

        // True only after the exit branch, so the view returns to the outside photo that was left:
        // index 4, saved on entering the trunk, brings the view back to index 4.
        if (slide.equals(view360Manager.getOutside())) {
            currentIndex = lastOutsideIndex;
        }

        setupPreview(Rotation.ZERO);
    }

    /**
     * Packs and uploads off the UI thread, returning the server's response text, or null after any
     * failure has been reported through dispatchMessage.
     */
    class Upload extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                //Request object
                JSONObject payloadObject = new JSONObject();
                // Metadata sent as a text part next to the archive: the dealer id plus one record
                // per photo.
                payloadObject.put("dealership_id", session.getSelectedDealer().getId());

                //Moving elements to the folder
                String newDirName = app.newDirUpload() + "/";
                JSONArray imageRecordsArray = new JSONArray();


                // Each record names the same file name the photo is moved to, so the metadata
                // matches the archive contents. The four loops differ only in the set they read
                // and its type string.
                for (View360Item item : view360Manager.getOutside()) {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("image_path", item.getPhotoFileName());
                    imageObject.put("type", "outside");
                    imageRecordsArray.put(imageObject);

                    //Moving element
                    boolean moved = Helpers.moveFile(item.getPhoto(), newDirName + item.getPhotoFileName());

                    if (!moved) {
                        // Every failure in this task is dispatched with the same code 1001 and
                        // ends the task with null before anything is sent.
                        app.dispatchMessage(1001, "Error moving file");
                        return null;
                    }

                    // Runs after a successful move, so the original path is deleted and the item
                    // follows its photo into the upload folder.
                    Helpers.deleteFile(item.getPhoto());
                    item.setPhoto(newDirName + item.getFilename());
                }

                for (View360Item item : view360Manager.getInside()) {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("image_path", item.getPhotoFileName());
                    imageObject.put("type", "inside");
                    imageRecordsArray.put(imageObject);

                    //Moving element
                    boolean moved = Helpers.moveFile(item.getPhoto(), newDirName + item.getPhotoFileName());

                    if (!moved) {
                        app.dispatchMessage(1001, "Error moving file");
                        return null;
                    }

                    Helpers.deleteFile(item.getPhoto());
                    item.setPhoto(newDirName + item.getFilename());
                }

                for (View360Item item : view360Manager.getTrunk()) {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("image_path", item.getPhotoFileName());
                    imageObject.put("type", "trunk");
                    imageRecordsArray.put(imageObject);

                    //Moving element
                    boolean moved = Helpers.moveFile(item.getPhoto(), newDirName + item.getPhotoFileName());

                    if (!moved) {
                        app.dispatchMessage(1001, "Error moving file");
                        return null;
                    }

                    Helpers.deleteFile(item.getPhoto());
                    item.setPhoto(newDirName + item.getFilename());
                }

                for (View360Item item : view360Manager.getEngine()) {
                    JSONObject imageObject = new JSONObject();
                    imageObject.put("image_path", item.getPhotoFileName());
                    imageObject.put("type", "engine");
                    imageRecordsArray.put(imageObject);

                    //Moving element
                    boolean moved = Helpers.moveFile(item.getPhoto(), newDirName + item.getPhotoFileName());

                    if (!moved) {
                        app.dispatchMessage(1001, "Error moving file");
                        return null;
                    }

                    Helpers.deleteFile(item.getPhoto());
                    item.setPhoto(newDirName + item.getFilename());
                }

                payloadObject.put("image_records", imageRecordsArray);

                // The archive is a bz2-compressed tar of the whole upload folder.
                CkTar tar = new CkTar();
                boolean status;

                tar.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");

                tar.AddDirRoot(newDirName);

                compressedFilePath = app.newFileName("zip", 4);
                status = tar.WriteTarBz2(compressedFilePath);

                // lastErrorText carries Chilkat's reason for the failed write.
                if (!status) {
                    app.dispatchMessage(1001, "Error compressing files: " + tar.lastErrorText());
                    return null;
                }

                //Multipart object to send to server
                File file = new File(compressedFilePath);
                FileBody archiveFileBody = new FileBody(file);

                // Two parts: PayloadMetaData holds the JSON text and payload-data holds the
                // archive file.
                MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
                multipartBuilder.addTextBody("PayloadMetaData", payloadObject.toString());
                multipartBuilder.addPart("payload-data", archiveFileBody);

                //Sending request; a failed upload gives null
                String uploaded = RestUtils.doPostFile(multipartBuilder.build(), "https://admin.carclips.example/res-tful/view360", session.getAuthorization(), new ProgressHttpEntityWrapper.ProgressCallback() {
                    @Override
                    public void progress(float progress) {
                        // The cast truncates the percentage, so 99.6 shows as 99; once it reaches
                        // 100, the text switches to Processing until the response arrives.
                        int per = (int) progress;

                        setProgressDialogMessage("Uploading " + per + "%");

                        if (per == 100) {
                            setProgressDialogMessage("Processing");
                        }
                    }
                });
                if (uploaded == null) {
                    app.dispatchMessage(1001, "Error uploading to the server. [360]");
                }
                return uploaded;

            } catch (Exception e) {
                Log.e(TAG, null, e);
                app.dispatchMessage(1001, "Error uploading to the server. [360] - Error: " + e.getMessage());
            }

            // Reached only after an exception, which has already been reported.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                dismissProgressDialog();

                // A null result from a failed upload throws here and is only logged, with the
                // dialog already closed; the failure was already shown to the user.
                JSONObject response = new JSONObject(result);
                // Expects an object with a status field and, on success, an integer id in data.
                String status = response.getString("status");

                if ("success".equalsIgnoreCase(status)) {
                    // The archive is removed only on success, so after a failed upload it stays on
                    // disk.
                    Helpers.deleteFile(compressedFilePath);

                    int newView360Id = response.getInt("data");
                    requestTemplate(newView360Id);
                } else {
                    String errorMessage = "";

                    // A missing message, or one set to JSON null, leaves the text empty.
                    if (!response.isNull("message")) {
                        errorMessage = response.getString("message");
                    }

                    showError("Error uploading to the server. [360] - Error: " + errorMessage);
                }
            } catch (Exception e) {
                Log.e(TAG, null, e);
            }
        }
    }

    /**
     * Posts the new 360 id as JSON and returns the response, which onPostExecute uses as the HTML
     * body of the email.
     */
    class Template extends AsyncTask<JSONObject, Void, String> {

        @Override
        protected String doInBackground(JSONObject... params) {
            try {
                // Only the first argument is used; requestTemplate passes exactly one object.
                JSONObject jsonObject = params[0];

                return RestUtils.doPost(new StringEntity(jsonObject.toString()), "https://portal.carclips.example/res-tful/view-image-slider", session.getAuthorization(), "application/json");
            } catch (Exception e) {
                // Closes the dialog and tells the user here because onPostExecute will get null.
                dismissProgressDialog();
                Log.e(TAG, null, e);
                app.dispatchMessage(1001, "Error requesting the template. [360] - Error: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String result) {

            try {
                //Default warning message
                final String warningHtml = "<center>If you cannot read this email, please <a href=\"" + getLinkFromHtml(result) + "\">click here</a></center><br>";
                // Uses the user's own subject when isValidNotEmpty accepts it, and a fixed default
                // otherwise.
                final String subject = Utils.isValidNotEmpty(session.getUser().getMailSubject()) ? session.getUser().getMailSubject() : "Video - CMA\u00ae Pro";

                // Posting defers opening the mail client, closing the dialog and finishing to a
                // later message on the UI handler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Helpers.openDefaultMailClientForHtml(Preview360Activity.this, "", subject, warningHtml, result);

                        dismissProgressDialog();

                        // Sets the go-back-to-menu flag before finishing, as the cancel action in
                        // View360Activity also does.
                        app.setGoBackToMenu(true);
                        finish();
                    }
                });
            } catch (Exception e) {
                dismissProgressDialog();

                Log.e(TAG, null, e);
            }
        }

        /**
         * Cuts the text from the known address prefix up to the next double quote. For
         * href="PREFIXa1.html" it returns PREFIXa1.html. It returns null when the prefix is not
         * found past the first character or when no quote follows it.
         */
        public String getLinkFromHtml(String html) {
            String result = null;
            String searchText = "https://portal.carclips.example/mail-html-ads/";

            int index = html.indexOf(searchText);

            if (index > 0) {
                result = html.substring(index);

                index = result.indexOf("\"");

                if (index > 0) {
                    return result.substring(0, index);
                }
            }

            return null;
        }
    }

    /**
     * Shows the dialog that Template later dismisses; put can throw JSONException, hence the try.
     */
    private void requestTemplate(int view360Id) {
        showProgressDialog("Processing");

        try {
            JSONObject payloadObject = new JSONObject();

            payloadObject.put("view360_id", view360Id);

            new Template().execute(payloadObject);
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }
    }
}
