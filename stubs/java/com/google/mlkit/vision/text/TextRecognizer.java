// Stand-in for ML Kit's TextRecognizer: hands the work to Debian's tesseract
// (`tesseract <file> stdout`) on a background thread and completes the Task with the Text, or
// fails it.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {

    public Task<Text> process(final InputImage image) {
        final TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fails when the tesseract command is missing, which ML Kit never needs.
                    Process process = new ProcessBuilder("tesseract", image.getFile().getAbsolutePath(), "stdout")
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    if (process.waitFor() != 0) {
                        throw new IOException("tesseract failed on " + image.getFile());
                    }
                    source.setResult(new Text(out));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }
}
