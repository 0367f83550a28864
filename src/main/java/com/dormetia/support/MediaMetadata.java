/*
 * Reads a video's duration, size and rotation once, from a file path or, when no path resolves,
 * from the URI text, and keeps the retriever open for frame grabs. Callers take frames by
 * millisecond or by frame index, and must call close to release the retriever.
 */
package com.dormetia.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.dormetia.helpers.Helpers;

import java.io.IOException;

public class MediaMetadata {

    private static final String TAG = MediaMetadata.class.getSimpleName();
    private long duration;
    private int width;
    private int height;
    private int rotation;

    /**
     * Returns null for a null URI instead of building an instance.
     */
    public static MediaMetadata instanceFor(Uri videoURI, Activity activity) {
        if (videoURI == null) {
            return null;
        }
        return new MediaMetadata(videoURI, activity);
    }

    private MediaMetadataRetriever retriever;

    public MediaMetadata(Uri videoURI, Activity activity) {
        String videoPath = Helpers.getFilePath(videoURI, activity);

        if (videoPath == null) {
            videoPath = videoURI.toString();
        }

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // A missing key makes the parse receive null and throw; the exception is logged, and
            // this field and every later one stay 0.
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (Exception ex) {
            Log.e(TAG, null, ex);
        }
    }

    public Bitmap getFrameAtTime(long milliseconds) {
        long microSeconds = milliseconds * 1000;

        // The bound is inclusive: with a 5000 ms duration, 5000 passes and 5001 throws. A duration
        // left at 0 allows only time 0.
        if (microSeconds > this.duration * 1000) {
            throw new RuntimeException("MediaMetadata tried to retrieve a frame beyond the limit: " + this.duration + " milliseconds");
        }

        return retriever.getFrameAtTime(microSeconds);
    }

    public Bitmap getFrameInSecond(int second, int framesPerSecond) {
        // Divides first, in integers: at 30 fps, 1000 / 30 = 33, so second 10 gives 330 ms, or
        // 330000 microseconds. A framesPerSecond of 0 throws ArithmeticException.
        long milliseconds = ((long) (1000 / framesPerSecond) * second);
        long microSeconds = milliseconds * 1000;

        Log.d(TAG, "getFrameInSecond: " + microSeconds);

        // Unlike getFrameAtTime, a time past the duration returns null instead of throwing.
        if (microSeconds > this.duration * 1000) {
            return null;
        }

        return retriever.getFrameAtTime(microSeconds);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    public int getRotation() {
        return rotation;
    }

    public void close() {
        try {
            retriever.release();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
