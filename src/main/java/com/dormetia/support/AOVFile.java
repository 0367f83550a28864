/*
 * Gson-mapped record of a file or folder entry, with its snake_case JSON keys mapped through
 * SerializedName. Integer flags count as true only when equal to 1. A null flag reads as false,
 * and a null folder id reads as 0. A bitmap can be attached at runtime and freed with clear.
 */
package com.dormetia.support;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class AOVFile {

    private Integer id;
    @SerializedName("id_folder")
    private Integer idFolder;
    private String name;
    private String filename;
    @SerializedName("is_folder")
    private Integer isFolder;
    private String url;
    private String poster;
    @SerializedName("owner_id")
    private Integer ownerId;
    @SerializedName("is_intro")
    private Integer intro;
    @SerializedName("is_outro")
    private Integer outro;
    /**
     * Transient, so Gson skips it when serializing and deserializing.
     */
    private transient Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void clear() {
        // Recycles the pixels and drops the reference, so getBitmap returns null afterward.
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    public Integer getId() {
        return id;
    }

    public Integer getIdFolder() {
        return idFolder == null ? 0 : idFolder;
    }

    public String getName() {
        // Falls back to filename when name is null or empty, and intro wins over outro. Example:
        // name "", filename "clip.mp4" and is_intro 1 give "Intro: clip.mp4".
        String text = name != null && name.length() > 0 ? name : filename;

        if (this.isIntro()) {
            return String.format("Intro: %s", text);
        } else if (this.isOutro()) {
            return String.format("Outro: %s", text);
        }

        return text;
    }

    public String getFilename() {
        return filename;
    }

    public Boolean getFolder() {
        return isFolder != null && isFolder == 1;
    }

    public String getUrl() {
        return url;
    }

    public String getPoster() {
        return poster;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public Boolean isIntro() {
        return intro != null && intro == 1;
    }

    public Boolean isOutro() {
        return outro != null && outro == 1;
    }

    @Override
    public String toString() {
        return "AOVFile{" +
                "id=" + id +
                ", idFolder=" + idFolder +
                ", name='" + name + '\'' +
                ", filename='" + filename + '\'' +
                ", isFolder=" + isFolder +
                ", url='" + url + '\'' +
                ", poster='" + poster + '\'' +
                ", ownerId=" + ownerId +
                ", intro=" + intro +
                ", outro=" + outro +
                ", bitmap=" + bitmap +
                '}';
    }
}
