/*
 * Downloads a video over HTTP to a local file and reports progress, errors and completion to a
 * listener, through one lazily created shared instance. Each download runs as a Runnable posted to
 * the app's job handler. Progress updates are posted to the UI handler, while onError and
 * onCompleted are called directly from the job runnable. The two-argument overload passes a null
 * output path, which makes the job ask the app for a new temporary video file name. The file
 * stream, input stream and connection are released in a finally block whether the download
 * succeeds, fails or returns early.
 */
package com.dormetia.inventory;

import com.dormetia.App;
import com.dormetia.enums.Constant;
import com.dormetia.helpers.MediaHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InventoryController implements Constant {
    public static InventoryController instance = null;

    private InventoryController() { }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InventoryController getInstance() {
        if(instance == null)
            instance = new InventoryController();

        return instance;
    }

    public void downloadVideoFromUrl(final String urlPath, final OnVideoDownloadListener listener) {
        downloadVideoFromUrl(urlPath, null, listener);
    }

    /**
     * Returns at once; the connection, reading and writing all happen later on the job handler.
     */
    public void downloadVideoFromUrl(final String urlPath, final String outputPath, final OnVideoDownloadListener listener) {
        App.getInstance().getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(urlPath);
                    connection = (HttpURLConnection) url.openConnection();
                    // Turning off caching makes the bytes come from the server rather than from a
                    // stored response.
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(false);
                    connection.connect();
                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Returning here still runs the finally block, so the connection is
                        // disconnected.
                        listener.onError("There was a problem downloading video file.");
                        return;
                    }

                    // getContentLength gives -1 when the server sends no length, and then no
                    // progress is reported.
                    int fileLength = connection.getContentLength();
                    // download the file
                    input = connection.getInputStream();
                    String filePath = outputPath;
                    // With no output path, a fresh name with the "cma_tmp_" prefix is generated
                    // for a video file.
                    if (filePath == null)
                        filePath = App.getInstance().newFileName("cma_tmp_", MediaHelpers.MEDIA_TYPE_VIDEO);
                    output = new FileOutputStream(filePath);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        if (fileLength > 0)
                        { // only if total length is known
                            // The running total is copied into a final local so the posted
                            // Runnable reports the count at this moment, not a later one.
                            final long downloadedSoFar = total;
                            App.getInstance().getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // total is a long, so the product does not overflow int; for
                                    // example, 50,000 of 200,000 bytes gives 50,000 * 100 /
                                    // 200,000 = 25.
                                    listener.onProgress((int) (downloadedSoFar * 100 / fileLength));
                                }
                            });
                        }
                        output.write(data, 0, count);
                    }

                    listener.onCompleted(filePath);
                } catch(Exception e) {
                    // Any failure, including a malformed URL or a failed connect, ends here, and
                    // getMessage may be null.
                    listener.onError(e.getMessage());
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) { }

                    if (connection != null)
                        connection.disconnect();
                }
            }
        });
    }


    /**
     * Callbacks for one download: percentages from 0 to 100, an error text, or the path of the
     * saved file.
     */
    public interface OnVideoDownloadListener {
        void onProgress(int progress);
        void onError(String errorMsg);
        void onCompleted(String localFilePath);
    }
}
