package com.jaltelix.util;

import android.os.Environment;
import android.util.Patterns;

import java.io.File;

public class Utils {

    /**
     * True for a non-null string with at least one non-blank character.
     */
    public static boolean isValidNotEmpty(String value) {
        // Trimming first means a string of only spaces counts as empty.
        return value != null && value.trim().length() > 0;
    }

    /**
     * Surrounding blanks are ignored, so "a@b.com, c@d.com" split on the comma passes.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The last segment of a path, e.g. "photo.jpg" for "/x/y/photo.jpg".
     */
    public static String getFileName(String path) {
        // A null path throws NullPointerException from the File constructor.
        return new File(path).getName();
    }

    /**
     * Folder that holds the picked profile photo; it is created when missing.
     */
    public static String photoDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "aov_photo");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing "/" lets callers append a file name directly.
        return dir.getAbsolutePath() + "/";
    }
}
