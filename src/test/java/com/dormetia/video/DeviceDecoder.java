package com.dormetia.video;

import android.media.MediaMetadataRetriever;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * The device's media decoder: what a test registered is reported as registered; any other MP4
 * file on storage (a copy the app made) is read from its boxes, as the device would read it.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceDecoder extends ShadowMediaMetadataRetriever {

    /**
     * Kept from setDataSource so extractMetadata can open the same file.
     */
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        String registered = super.extractMetadata(key);
        // the shadow answers "0" for any rotation not registered, so a file's turn comes from its boxes
        if (registered != null && key != MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION || path == null || !new File(path).isFile()) {
            return registered;
        }
        try {
            Movie movie = MovieCreator.build(path);
            for (Track track : movie.getTracks()) {
                if (track.getHandler().equals("vide")) {
                    switch (key) {
                        case MediaMetadataRetriever.METADATA_KEY_DURATION:
                            // Track units to milliseconds, multiplied first to keep the fraction:
                            // 180000 units at timescale 90000 give 2000.
                            return String.valueOf(track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
                        case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                            return String.valueOf((int) track.getTrackMetaData().getWidth());
                        case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                            return String.valueOf((int) track.getTrackMetaData().getHeight());
                        case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                            Matrix turn = track.getTrackMetaData().getMatrix();
                            // Any other matrix, mirrored ones included, reports "0".
                            return turn.equals(Matrix.ROTATE_90) ? "90" : turn.equals(Matrix.ROTATE_180) ? "180" : turn.equals(Matrix.ROTATE_270) ? "270" : "0";
                    }
                }
            }
        } catch (Exception e) {
            // A file whose boxes cannot be parsed answers null for every key.
            return null;
        }
        // No video track, or a key not handled above, also gives null.
        return null;
    }
}
