// Stand-in for FFmpeg4Android's LoadJNI (a licensed library whose licence file the app does not
// hold): it finds no valid licence, runs nothing, writes no output, logs the refusal to vk.log in
// the work folder and then throws an exception whose message is that refusal, so that each caller
// (every vk.run sits in a try ... catch (Exception)) hands the failure on. No licence file is made
// and nothing lets a run pass.
package com.netcompss.loader;

import android.content.Context;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.ffmpeg4android.ProgressCalculator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoadJNI {

    public void run(String[] complexCommand, String workFolder, Context ctx) {
        File licence = new File(workFolder, GeneralUtils.LICENSE_FILE_NAME);
        String reason = licence.exists() ? "the licence file is not valid" : "no licence file found in " + workFolder;
        String refusal = "License check failed: " + reason + ". The command was not run.";
        try (FileWriter log = new FileWriter(new File(workFolder, "vk.log"))) {
            log.write("ffmpeg4android " + GeneralUtils.VERSION_NAME + "\n");
            log.write("command: " + String.join(" ", complexCommand) + "\n");
            log.write(refusal + "\n");
            log.write(ProgressCalculator.END_OF_RUN + "\n");
        } catch (IOException e) {
            android.util.Log.e("LoadJNI", "vk.log", e);
        }
        throw new IllegalStateException(refusal);
    }
}
