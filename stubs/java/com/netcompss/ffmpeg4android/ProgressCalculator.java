// Stand-in for FFmpeg4Android's ProgressCalculator: reads vk.log and reports 100 once the log
// marks the end of the run (the stand-in LoadJNI always ends it with its licence refusal).
package com.netcompss.ffmpeg4android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ProgressCalculator {

    public static final String END_OF_RUN = "vk.log: end of run";

    private final String vkLogPath;

    public ProgressCalculator(String vkLogPath) {
        this.vkLogPath = vkLogPath;
    }

    /**
     * Gives 0 or 100; the library reports partial progress.
     */
    public int calcProgress() {
        try {
            String log = new String(Files.readAllBytes(Paths.get(vkLogPath)), StandardCharsets.UTF_8);
            return log.contains(END_OF_RUN) ? 100 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    public void initCalcParamsForNextInter() {
    }
}
