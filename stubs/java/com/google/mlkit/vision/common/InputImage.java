// Stand-in for ML Kit's InputImage (its model cannot load on the JVM): it only resolves the image
// to a file that the stand-in text recognizer hands to Debian's tesseract.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class InputImage {

    private final File file;

    private InputImage(File file) {
        this.file = file;
    }

    /**
     * Decodes nothing; ML Kit's fromFilePath decodes the image here.
     */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new InputImage(new File(uri.getPath()));
        }
        File copy = File.createTempFile("ocr", ".jpg", context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new InputImage(copy);
    }

    public File getFile() {
        return file;
    }
}
