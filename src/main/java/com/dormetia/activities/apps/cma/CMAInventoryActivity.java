/*
 * Inventory list limited to items with video. A tap is handled on the app's job handler according
 * to session flags: share the video's link, open the first-contact screen, or download the video
 * to a new file and open VLRDetailsActivity with it. Downloads copy the stream in 4096-byte chunks
 * and report percentage progress as app messages when the length is known. Sharing goes through
 * the ShareController singleton, which also receives this screen's onResume calls and activity
 * results.
 */
package com.dormetia.activities.apps.cma;

import android.content.Intent;

import com.dormetia.activities.apps.aov.InventoryActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.logic.StockItem;
import com.dormetia.share.ShareController;
import com.dormetia.support.ActivityCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nonnull;

public class CMAInventoryActivity extends InventoryActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ShareController.getInstance().onResume();
    }

    @Override
    protected void setup() {
        // Runs after the base onCreate sets this flag to false, so this value wins.
        session.setStockItemsOnlyWithVideo(true);
    }

    @Override
    protected void onListItemClicked(final StockItem item) {
        // The work is posted to the app's job handler rather than run inside the click callback.
        app.getJobHandler().post(new Runnable() {
            public void run() {
                String videoUrl = item.getVideo().getUrl();
                session.setCurrentStockItem(item);
                // Order sets precedence: the link flag is checked before the first-contact flag,
                // and downloading is used when neither is set.
                if (session.isUseLinkFromInventory()) {
                    useLinkFromInventory(videoUrl);
                } else if (session.isFirstContactAction()) {
                    app.showModalActivity(CMAInventoryActivity.this, FirstLeadContactActivity.class);
                } else {
                    // default behavior for CMA world, where user is downloading the video for use in next activity
                    app.dispatchMessage(1002, "Downloading");
                    downloadItem(videoUrl, item);
                }
            }
        });
    }

    private void useLinkFromInventory(final String videoUrl) {
        // When the details screen completes, the link is shared. A finished share clears the link
        // flag and sets go-back-to-menu, which makes inventory screens close on resume and the
        // menu wipe the session, and then closes this screen.
        VLRDetailsActivity.show(this, new ActivityCallback.Callback(ActivityCallback.CallbackType.completion) {
            @Override
            public void completion() {
                ShareController.getInstance().shareAovUrl(videoUrl, CMAInventoryActivity.this);
                ShareController.getInstance().setOnShareControllerListener(new ShareController.OnShareControllerListener() {
                    public void onCompleted() {
                        session.setUseLinkFromInventory(false);
                        app.setGoBackToMenu(true);
                        finish();
                    }

                    public void onCancel(@Nonnull ShareController.OnCancelResponseListener listener) {
                        // A cancel request is always answered with true.
                        listener.cancel(true);
                    }
                });
            }
        });
    }

    /**
     * Streams the file at url into a new temporary file, then hands it to afterDownload. A non-200
     * status or any exception shows an error and skips the hand-off.
     */
    private void downloadItem(String url, StockItem item) {
        int count;
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection con = null;

        try {
            URL u = new URL(url);
            con = (HttpURLConnection) u.openConnection();

            con.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                showError("There was a problem download video file.");
                return;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = con.getContentLength();

            // download the file
            in = con.getInputStream();

            // A new name with the cma_tmp_ prefix, so each download writes its own file.
            String fileName = app.newFileName("cma_tmp_", MediaHelpers.MEDIA_TYPE_VIDEO);

            out = new FileOutputStream(fileName);

            byte data[] = new byte[4096];
            long total = 0;
            while ((count = in.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) {// only if total length is known
                    // Example: 1,048,576 bytes read of 4,194,304 gives 25. total is a long, so
                    // total * 100 does not overflow an int on large files.
                    publishProgress((int) (total * 100 / fileLength));
                }

                out.write(data, 0, count);
            }

            afterDownload(fileName, item);
        } catch (Exception e) {
            showError(e.getMessage());
        } finally {
            // Errors while closing are ignored, and the connection is released even when the
            // download failed.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException ignored) {
            }

            if (con != null) con.disconnect();
        }
    }

    private void publishProgress(int percent) {
        // Sent as app message 1004 with text such as "Downloading 25%".
        app.dispatchMessage(1004, "Downloading " + percent + "%");
    }

    private void afterDownload(String fileName, StockItem item) {
        // The downloaded file is added to the session's video list, and the item is set as current
        // again before the details screen opens.
        session.addVideoUri(fileName);
        session.setCurrentStockItem(item);
        app.showActivity(this, VLRDetailsActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to ShareController, whatever the request code.
        ShareController.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
