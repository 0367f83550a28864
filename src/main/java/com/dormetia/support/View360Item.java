/*
 * Holds one silhouette slot of a 360 view parsed from JSON, together with the path of the photo
 * taken for it. The silhouette image is read from the app FileCache under "view360item" plus
 * silhouetteId. setPhoto records the path at once but builds a 200x150 thumbnail on a background
 * thread, so getThumbnail returns the previous value or null until that thread finishes. The
 * Silhouettable methods are served through the photo path, and getSilhouette returns null.
 */
package com.dormetia.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.dormetia.App;
import com.dormetia.logic.Silhouette;
import com.jaltelix.cache.FileCache;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class View360Item implements Silhouettable {

    private int silhouetteId;
    private int sequence;
    private String description;
    private String url;
    private String photo;
    private Bitmap thumbnail;

    private FileCache fileCache;

    public View360Item(JSONObject json) throws JSONException {
        silhouetteId = json.getInt("silhouette_id");
        sequence = json.getInt("sequence");
        description = json.getString("description");
        url = json.getString("url");

        // The cache is captured once, at construction; getImage reads from it on every call and
        // returns whatever is stored under the key.
        fileCache = App.getInstance().getFileCache();
    }

    public Bitmap getImage() {
        return fileCache.getBitmap(getImageKey());
    }

    public String getImageKey() {
        return "view360item" + silhouetteId;
    }

    public int getSilhouetteId() {
        return silhouetteId;
    }

    public int getSequence() {
        return sequence;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * A non-null path starts a thumbnail thread, while null clears the thumbnail at once; the path
     * itself is stored right away in both cases.
     */
    public void setPhoto(final String photo) {
        if (photo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // extractThumbnail scales and center-crops the decoded photo to exactly
                    // 200x150.
                    thumbnail = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(photo), 200, 150);
                }
            }).start();
        } else {
            thumbnail = null;
        }
        this.photo = photo;
    }

    public String getPhotoFileName() {
        // Gives the name only when a file exists at the path; getFilename strips the path without
        // checking the disk.
        File file = new File(getPhoto());
        if (file.exists()) {
            return file.getName();
        }
        return null;
    }

    @Override
    public Bitmap getPhotoBitmap() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // The same half-size RGB_565 decode as View360 uses, which keeps memory at a quarter of
        // the pixels, 2 bytes each.
        opt.inSampleSize = 2;
        return BitmapFactory.decodeFile(photo, opt);
    }

    @Override
    public boolean hasPhoto() {
        // False for a null path and for a path whose file is gone.
        return photo != null && new File(photo).exists();
    }

    @Override
    public String getPath() {
        return photo;
    }

    @Override
    public void setImagePath(String imagePathFile) {
        setPhoto(imagePathFile);
    }

    @Override
    public Silhouette getSilhouette() {
        return null;
    }

    @Override
    public Bitmap getSilhouetteBitmap() {
        return getImage();
    }

    public String getFilename() {
        // For example, "/sdcard/p/img.jpg" gives "img.jpg", and a path with no slash is returned
        // whole, because lastIndexOf gives -1 and the substring then starts at 0.
        return photo != null ? photo.substring(photo.lastIndexOf("/") + 1) : null;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
