package com.jaltelix.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmaps kept on disk by key, one file per key in a folder under the app's cache dir, so they
 * survive restarts until removed or the system clears the cache.
 */
public class FileCache {

    private static final String TAG = "FileCache";

    public interface FileCacheCallback {
        void onDownloadDone(String key, Bitmap bitmap);
    }

    private final File dir;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public FileCache(Context context) {
        // getCacheDir is app-private, and the system may empty it when storage runs low, so
        // containsKey can turn false without remove.
        dir = new File(context.getCacheDir(), "file_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private File fileFor(String key) {
        // The key is used as the file name unchanged, so it must be a valid single file name; a
        // key containing '/' points into a subfolder.
        return new File(dir, key);
    }

    public boolean containsKey(String key) {
        return fileFor(key).exists();
    }

    /**
     * Null when the key is not cached or its file cannot be decoded.
     */
    public Bitmap getBitmap(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        // Decodes the full image from disk on every call; nothing is kept in memory.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Stored as PNG so transparent images (silhouettes) keep their alpha.
     */
    public void put(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileFor(key));
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "put " + key, e);
        } finally {
            close(out);
        }
    }

    public void remove(String key) {
        // Removing a key that is not cached does nothing.
        fileFor(key).delete();
    }

    /**
     * Downloads on a background thread; the callback runs on the UI thread, and only when the
     * image was downloaded and cached.
     */
    public void downloadAsync(final String key, final String url, final FileCacheCallback callback) {
        // One new thread per call, with no queue or limit.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(key, url);
                if (bitmap != null && callback != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadDone(key, bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread until the download ends; the callback runs on that thread, and
     * only when the image was downloaded and cached.
     */
    public void downloadSync(String key, String url, FileCacheCallback callback) {
        Bitmap bitmap = download(key, url);
        if (bitmap != null && callback != null) {
            callback.onDownloadDone(key, bitmap);
        }
    }

    /**
     * Writes the body as it comes to the key's file, then decodes it; a failed request or an
     * undecodable body leaves no file behind.
     */
    private Bitmap download(String key, String url) {
        File file = fileFor(key);
        // The body goes to key + ".part" first and replaces the key's file only after it decodes,
        // so getBitmap never reads a half-written image.
        File tmp = new File(dir, key + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(30 * 1000);
            // HttpURLConnection still does not follow redirects that switch between http and
            // https.
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 is a failure, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + " response code " + connection.getResponseCode());
                return null;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Closed before decoding so every byte is on disk. Setting out to null keeps the
            // finally block from closing it again.
            out.close();
            out = null;
            Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath());
            // A failed rename is also a failure: the decoded bitmap is dropped, and the finally
            // block deletes the .part file.
            if (bitmap == null || !tmp.renameTo(file)) {
                Log.w(TAG, "download " + url + " is not a usable image");
                return null;
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "download " + url, e);
            return null;
        } finally {
            close(in);
            close(out);
            // Runs on every path. After a successful rename the .part file no longer exists, and
            // delete just returns false.
            tmp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }
}
