// Stand-in for FFmpeg4Android's GeneralUtils (a licensed library): splits commands, names the
// stand-in's version and copies the licence file from the app's assets, which hold none.
package com.netcompss.ffmpeg4android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GeneralUtils {

    public static final String VERSION_NAME = "stand-in 1.0";
    public static final String LICENSE_FILE_NAME = "ffmpeglicense.lic";

    public static String[] utilConvertToComplex(String command) {
        return command.trim().split(" +");
    }

    public static String getVersionName(Context context) {
        return VERSION_NAME;
    }

    public static void copyLicenseFromAssetsToSDIfNeeded(Context context, String workFolder) {
        File target = new File(workFolder, LICENSE_FILE_NAME);
        if (target.exists()) {
            return;
        }
        try (InputStream in = context.getAssets().open(LICENSE_FILE_NAME);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            android.util.Log.w("GeneralUtils", "no licence file in the app's assets");
        }
    }
}
