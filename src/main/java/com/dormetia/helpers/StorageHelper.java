package com.dormetia.helpers;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Free space on the external storage, where the app keeps its work files.
 */
public class StorageHelper {

    public static long getFreeExternalMemory() {
        File path = Environment.getExternalStorageDirectory();
        try {
            StatFs stat = new StatFs(path.getPath());
            // Free bytes are available blocks times the block size. For example, 1000 blocks of
            // 4096 bytes give 4096000.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            // Thrown when the path cannot be read (storage not mounted): nothing is available.
            return 0;
        }
    }

    /**
     * For example 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
     */
    public static String bytesToHuman(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        long tb = gb * 1024;

        // Each unit is 1024 times the one before, so a size stays in a unit until it reaches 1024
        // of it.
        if (size < kb)
            return size + " B";
        if (size < mb)
            return String.format(Locale.US, "%.1f KB", (double) size / kb);
        if (size < gb)
            return String.format(Locale.US, "%.1f MB", (double) size / mb);
        if (size < tb)
            return String.format(Locale.US, "%.1f GB", (double) size / gb);
        return String.format(Locale.US, "%.1f TB", (double) size / tb);
    }

    /**
     * The sum of the sizes of the files; a path listed twice counts twice, and a missing file
     * counts as 0.
     */
    public static long getNeededSpaceForAll(List<String> paths) {
        long needed = 0;
        for (String path : paths) {
            // Null entries are skipped, and File.length() gives 0 for a missing file.
            if (path != null)
                needed += new File(path).length();
        }
        return needed;
    }

    public static boolean haveSpaceForIt(List<String> paths) {
        // An empty list, or one whose files are all missing, needs 0 bytes. It fits even when the
        // storage reports 0 free.
        return getNeededSpaceForAll(paths) <= getFreeExternalMemory();
    }
}
