/*
 * Serializable photo record for one image file, which can be linked to a Silhouette through the
 * Silhouettable interface. Setting the image path also updates the linked silhouette and marks the
 * item checked. Photo state comes from the file on disk, which is decoded fresh on each call,
 * while the transient bitmap field is a separate cache that only its own setter fills.
 */
package com.dormetia.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dormetia.support.Silhouettable;

import java.io.File;
import java.io.Serializable;

public class PhotoItem implements Serializable, Silhouettable {
    private int id;
    private int imageSequence;
    private String path;
    private boolean checked;
    private Silhouette silhouette;
    /**
     * Bitmap is not Serializable, so this cache is left out when an item is serialized.
     */
    private transient Bitmap bitmap;

    public PhotoItem(Silhouette silhouette, String path) {
        this.silhouette = silhouette;
        this.path = path;
        checked = false;
    }

    /**
     * Leaves silhouette null, so isSilhouette() is false and the silhouette-based methods cannot
     * be used on this item.
     */
    public PhotoItem(String path) {
        this.path = path;
        checked = false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public void setImagePath(String imagePath) {
        // getSilhouette() is dereferenced, so this needs an item built with a Silhouette.
        getSilhouette().setImagePath(imagePath);
        setPath(imagePath);
        setCheck(true);
    }

    @Override
    public Bitmap getSilhouetteBitmap() {
        return getSilhouette().getBitmap();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSilhouette() {
        return silhouette != null;
    }

    public void setCheck(boolean isChecked) {
        this.checked = isChecked;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public Silhouette getSilhouette() {
        return silhouette;
    }

    public int getImageSequence() {
        return imageSequence;
    }

    public void setImageSequence(int imageSequence) {
        this.imageSequence = imageSequence;
    }

    @Override
    public boolean hasPhoto() {
        // A path alone is not enough: the file must also exist on disk at the time of the call.
        return path != null && new File(path).exists();
    }

    @Override
    public Bitmap getPhotoBitmap() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = false;
        // RGB_565 uses 2 bytes per pixel and inSampleSize 2 halves each side, so a 4000x3000 photo
        // decodes to 2000x1500, about 6 MB.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inSampleSize = 2;
        return BitmapFactory.decodeFile(path, opt);
    }

    public String getFilename() {
        if(path != null) {
            // "/sdcard/a/b.jpg" gives "b.jpg"; with no slash, lastIndexOf returns -1 and the whole
            // path is returned.
            return path.substring(path.lastIndexOf("/") + 1);
        }

        return null;
    }
}
