/*
 * Contract for objects that carry an image path, may have a photo, and supply a silhouette with
 * its bitmap.
 */
package com.dormetia.support;

import android.graphics.Bitmap;

import com.dormetia.logic.Silhouette;

public interface Silhouettable {
    void setImagePath(String imagePath);

    String getPath();

    boolean hasPhoto();

    Silhouette getSilhouette();

    Bitmap getSilhouetteBitmap();

    Bitmap getPhotoBitmap();
}
