/*
 * Adds, replaces or mixes soundtracks, joins clips, fades, compresses and thumbnails videos on
 * Android. Most work is done by building ffmpeg argument arrays and running them through LoadJNI
 * in the app's work folder, while clip joining first tries mp4parser track appending and falls
 * back to an ffmpeg concat filter when that throws and a callback is present. The methods share
 * on-disk state rather than fields: ffmpeg writes vk.log in the work folder, hasEncoder reads it
 * afterwards and ffmpegProgress deletes and then polls it, so progress tracking must be started
 * just before the matching vk.run call. addSoundTrack reports its outcome through
 * MediaProcessCallback, whereas the combine methods throw and compressVideo returns null on
 * failure.
 */
package com.dormetia.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.network.RestUtils;
import com.dormetia.support.MediaMetadata;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static methods and constants; it keeps no state between calls, so every result comes
 * from the arguments, the App singleton and files on disk.
 */
public class MediaHelpers {

    private static final String TAG = "MediaHelpers";
    /**
     * Kind codes for App.newFileName; setSilentAudio passes MEDIA_TYPE_VIDEO when it asks for an
     * output name.
     */
    public static final int MEDIA_TYPE_AUDIO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_PICTURE = 2;
    public static final int MEDIA_TYPE_JSON = 3;

    /**
     * Returns null for a null uri; otherwise a new MediaMetadata is built on each call, so
     * repeated lookups read the media again.
     */
    public static MediaMetadata getMediaMetadata(Uri uri, Activity context) {
        if (uri == null) {
            return null;
        }

        return new MediaMetadata(uri, context);
    }



    /**
     * Callers treat the result as milliseconds and divide by 1000 for whole seconds; the uri must
     * not be null, because the metadata object is used directly.
     */
    public static long getDuration(Uri uri, Activity context) {
        return getMediaMetadata(uri, context).getDuration();
    }



    /**
     * Chooses among three paths: with no audio it strips the video's sound; with narration it
     * loops short audio and then swaps the video's sound for it; otherwise it either mixes the
     * music with the video's sound (voice-over-with-music session) or re-encodes it to MP3 and
     * swaps it in. Errors inside each try go to the callback, while the durations and the sleeps
     * run outside those blocks and can throw to the caller.
     */
    public static void addSoundTrack(Uri video, Uri audio, final boolean isNarrated, final String output, final Activity activity, final MediaProcessCallback callback) throws IOException, InterruptedException {
        if (audio == null) {
            try {
                long startTime = System.currentTimeMillis();
                LoadJNI vk = new LoadJNI();
                String workFolder = App.getInstance().getPathToAOVFolder();
                // "-c:v copy" keeps the video stream without re-encoding, "-an" drops every audio
                // stream and "-y" overwrites an existing output file.
                vk.run(new String[]{"ffmpeg", "-y", "-i", Helpers.getFilePath(video, activity), "-c:v", "copy", "-an", "-preset", "ultrafast", output}, workFolder, activity.getApplicationContext());
                long endTime = System.currentTimeMillis();
                Log.i("test", "ffmpeg4android finished successfully " + ((endTime - startTime)/1000));
                callback.onSuccess();
            } catch (Exception e) {
                callback.onException(e);
            }
        } else {
            // Durations are truncated to whole seconds for the comparison and for the -t limit.
            // For example, 10.4 s of audio and 10.9 s of video both give 10, so no looping happens
            // even though the audio is half a second shorter.
            long video_millis = getDuration(video, activity);
            long audio_millis = getDuration(audio, activity);
            long video_duration = video_millis / 1000;
            long audio_duration = audio_millis / 1000;


            if (isNarrated) {
                // The audio must resolve to an existing local file; the bracketed numbers [0] to
                // [3] tell apart the checks that produce the same message.
                if (!new File(Helpers.getFilePath(audio, activity)).exists()) {
                    callback.onException(new Exception("Sound file was not found. - " + audio + " [0]"));
                    return;
                }

                // Looping runs only when the audio is shorter by at least a whole second after
                // truncation. That also means video_millis exceeds audio_millis, so scale is at
                // least 1 and the list below has at least two entries.
                if (audio_duration < video_duration) {

                    Log.d(TAG, "addSoundTrack - audioDuration: " + audio_duration + ", videoDuration: " + video_duration);


                    if (!new File(Helpers.getFilePath(audio, activity)).exists()) {
                        callback.onException(new Exception("Sound file was not found. [1]"));
                        return;
                    }



                    // The looped audio is first written to a fresh temp file so that the source
                    // audio, which is read once per entry, is not overwritten while it is still an
                    // input.
                    String tempAudioName = tempFile(".mp4");
                    // Integer division of the lengths in milliseconds, so one extra pass in the loop
                    // below covers the remainder. For example, a 25 s video with 10 s audio gives
                    // scale 2, and the loop adds 3 copies (30 s); audio under one second counts
                    // too, as 0.8 s in a 4 s video gives scale 5 and 6 copies.
                    long scale = video_millis / audio_millis;

                    // repeat the audio enough times to cover the whole video
                    List<String> audioFileSequances = new LinkedList<>();
                    // This second list also carries the video path, so the storage check counts
                    // the video's size on top of the repeated audio.
                    List<String> audioFileSequancesAll = new LinkedList<>();
                    for (int j = 0; j <= scale; j++) {
                        String audioPath = Helpers.getFilePath(audio, activity);
                        audioFileSequances.add(audioPath);
                        audioFileSequancesAll.add(audioPath);
                    }
                    audioFileSequancesAll.add(Helpers.getFilePath(video, activity));

                    // The byte count is used only for the message; haveSpaceForIt alone decides
                    // whether to stop.
                    long neededSpace = StorageHelper.getNeededSpaceForAll(audioFileSequancesAll);
                    boolean haveStorage = StorageHelper.haveSpaceForIt(audioFileSequancesAll);
                    if (!haveStorage) {
                        callback.onException(new Exception("No available storage to combine audio.\nStorage needed: " + StorageHelper.bytesToHuman(neededSpace) + "\nAvailable: " + StorageHelper.bytesToHuman(StorageHelper.getFreeExternalMemory())));
                        return;
                    }



                    try {
                        // Uses the overload without a callback, so an mp4parser failure is thrown
                        // here and reported as a combine error instead of falling back to ffmpeg.
                        combineSequences(audioFileSequances, tempAudioName, activity);
                    } catch (Exception e) {
                        callback.onException(new Exception("Error processing audio to combine."));
                        return;
                    }

                    if (!new File(tempAudioName).exists()) {
                        callback.onException(new Exception("Sound file was not found. [2]"));
                        return;
                    }


                    // The looped result replaces the original audio at the same path, so the
                    // checks and the mux below read the lengthened file and the caller's audio
                    // file is changed in place.
                    String combinedAudioName = Helpers.getFilePath(audio, activity);
                    Helpers.deleteFile(combinedAudioName);
                    // Fixed pauses of 0.5 s and 1 s; an interrupt during either one propagates as
                    // InterruptedException from this method.
                    Thread.sleep(500);
                    Helpers.moveFile(tempAudioName, combinedAudioName);

                    Thread.sleep(1000);
                }

                if (!new File(Helpers.getFilePath(video, activity)).exists()) {
                    callback.onException(new Exception("Video file was not found."));
                    return;
                }

                if (!new File(Helpers.getFilePath(audio, activity)).exists()) {
                    callback.onException(new Exception("Sound file was not found. - " + audio + " [3]"));
                    return;
                }


                // Starts empty so the catch block can log a command even if the failure happened
                // before the array was built.
                String[] command = {};
                try {


                    long startTime = System.currentTimeMillis();
                    LoadJNI vk = new LoadJNI();
                    String inputPath = Helpers.getFilePath(video, activity);
                    Log.d(TAG, "[CUSTOM VIDEO LIBRARY][addSoundTrack] Video path: " + inputPath);
                    String workFolder = App.getInstance().getPathToAOVFolder();
                    // "-map 0:v:0" and "-map 1:a:0" take the first video stream of the video and
                    // the first audio stream of the audio, discarding the video's own sound. "-t"
                    // with whole seconds cuts off looped audio that runs past the video. Video is
                    // copied and audio is encoded to AAC.
                    command = new String[]{"ffmpeg", "-i", inputPath, "-i", Helpers.getFilePath(audio, activity), "-t", String.valueOf(video_duration), "-c:v", "copy", "-c:a", "aac", "-strict", "experimental", "-map", "0:v:0", "-map", "1:a:0", "-preset", "ultrafast", output};
                    vk.run(command, workFolder, activity.getApplicationContext());
                    long endTime = System.currentTimeMillis();
                    Log.i("test", "ffmpeg4android finished successfully " + ((endTime - startTime)/1000));
                    callback.onSuccess();



                } catch (Exception e) {
                    // Sends the failing ffmpeg command line to the remote debug log before
                    // reporting the exception.
                    RestUtils.sendDebugLog(App.getInstance(), "vk.run: " + Helpers.stringArrayToLine(command));

                    callback.onException(e);
                }

            } else {

                // When the session asks for voice-over with music, the new track is mixed with the
                // video's own sound instead of replacing it. The return keeps the replacement path
                // below from also running.
                if (App.getInstance().getSession().isVoiceOverWithMusic()) {
                    doAddSoundTrack(video, Helpers.getFilePath(audio, activity), output, activity, callback);
                    return;
                }

                try {
                    long startTime = System.currentTimeMillis();
                    LoadJNI vk = new LoadJNI();
                    String workFolder = App.getInstance().getPathToAOVFolder();

                    // Derives the temp audio name from the output name. For example, "/d/out.mp4"
                    // becomes "/d/audiotmp_out.mp4" and then "/d/audiotmp_out.mp3".
                    String audioOutputTmpName = new File(output).getName();
                    audioOutputTmpName = output.replace(audioOutputTmpName, "audiotmp_" + audioOutputTmpName);
                    audioOutputTmpName = audioOutputTmpName.replace("mp4", "mp3");

                    // Re-encodes the music to 44.1 kHz stereo MP3 at 64 kbit/s before it is muxed
                    // with the video.
                    String[] command = {"ffmpeg", "-y", "-i", Helpers.getFilePath(audio, activity), "-ar", "44100", "-ac", "2", "-ab", "64k", "-f", "mp3", audioOutputTmpName};
                    Log.i(TAG, "REENCODING SOUND **********");
                    vk.run(command, workFolder, activity.getApplicationContext());

                    command = new String[]{"ffmpeg", "-y", "-i", Helpers.getFilePath(video, activity), "-i", audioOutputTmpName, "-t", String.valueOf(video_duration), "-c:v", "copy", "-c:a", "aac", "-strict", "experimental", "-map", "0:v:0", "-map", "1:a:0", "-preset", "ultrafast", output};
                    vk.run(command, workFolder, activity.getApplicationContext());
                    long endTime = System.currentTimeMillis();
                    Log.i("test", "ffmpeg4android finished successfully " + ((endTime - startTime)/1000));


                    // Reached only when both ffmpeg runs return without throwing, so the temporary
                    // MP3 is removed only on the success path.
                    Helpers.deleteFile(audioOutputTmpName);

                    callback.onSuccess();
                } catch (Exception e) {
                    callback.onException(e);
                }

            }


        }

    }

    /**
     * Returns a path inside the "aov" folder named with a timestamp and the given suffix, already
     * created as an empty file. It returns null only if the folder cannot be made; a failed file
     * creation is just printed and the name is still returned.
     */
    public static String tempFile(String format) {
        String tempName = Helpers.getExternalStorageAbsolutePath() + "/aov/";
        File dir = new File(tempName);
        if (!dir.exists()) {
            if (!dir.mkdirs())
                return null;
        }

        tempName += "temp_" + Helpers.getTimeStamp() + format;
        try {
            new File(tempName).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempName;
    }

    /**
     * Same two-step flow as the plain music path (re-encode to MP3, then mux), but the amix filter
     * mixes the audio of both inputs, so the video keeps its own sound under the new track. Every
     * failure, including the duration lookup, goes to the callback.
     */
    private static void doAddSoundTrack(Uri input, String audioFile, String output, Activity activity, MediaProcessCallback callback) throws IOException, InterruptedException {
        try {
            long video_duration = getDuration(input, activity) / 1000;
            long startTime = System.currentTimeMillis();
            LoadJNI vk = new LoadJNI();
            String workFolder = App.getInstance().getPathToAOVFolder();


            String audioOutputTmpName = new File(output).getName();
            audioOutputTmpName = output.replace(audioOutputTmpName, "audiotmp_" + audioOutputTmpName);
            audioOutputTmpName = audioOutputTmpName.replace("mp4", "mp3");

            String[] command = {"ffmpeg", "-y", "-i", audioFile, "-ar", "44100", "-ac", "2", "-ab", "64k", "-f", "mp3", audioOutputTmpName};
            Log.i(TAG, "REENCODING SOUND **********");
            vk.run(command, workFolder, activity.getApplicationContext());

            // The output is limited to the video length in whole seconds, the video stream is
            // copied and the mixed audio is downmixed to two channels and encoded as AAC.
            command = new String[]{"ffmpeg", "-y", "-i", Helpers.getFilePath(input, activity), "-i", audioOutputTmpName, "-t", String.valueOf(video_duration), "-filter_complex", "amix", "-ac", "2", "-c:v", "copy", "-c:a", "aac", "-strict", "experimental", "-preset", "ultrafast", output};
            vk.run(command, workFolder, activity.getApplicationContext());
            long endTime = System.currentTimeMillis();
            Log.i("test", "ffmpeg4android finished successfully " + ((endTime - startTime)/1000));


            Helpers.deleteFile(audioOutputTmpName);

            callback.onSuccess();
        } catch (Exception e) {
            callback.onException(e);
        }
    }


    /**
     * Receives the outcome of addSoundTrack and doAddSoundTrack; on the paths that catch errors,
     * exactly one of the two methods is called for each run.
     */
    public interface MediaProcessCallback {
        void onSuccess();
        void onException(Exception e);
    }

    /**
     * Returns the "tmp" folder path with a trailing slash, or null if it cannot be created; no
     * file is made inside it.
     */
    public static String createTempDir() {
        String dirName = Helpers.getExternalStorageAbsolutePath() + "/tmp/";
        File dir = new File(dirName);
        if (!dir.exists()) {
            if (!dir.mkdirs())
                return null;
        }
        return dirName;
    }


    /**
     * Runs "ffmpeg -codecs" and scans the vk.log that the run leaves in the work folder. The match
     * is a plain substring test on each line, so any line that mentions the text counts. Any
     * exception, including a missing log, yields false.
     */
    public static boolean hasEncoder(String encoder) {
        boolean hasEncoder = false;

        LoadJNI vk = new LoadJNI();
        App app = App.getInstance();

        String workFolder = app.getPathToAOVFolder();
        // Built by plain concatenation, so the log is found only if the work folder path ends with
        // a separator.
        String vkLogPath = workFolder + "vk.log";

        ArrayList<String> cmdList = new ArrayList<String>();
        cmdList.add("ffmpeg");
        cmdList.add("-codecs");
        String[] complexCommand = cmdList.toArray(new String[cmdList.size()]);
        try {
            vk.run(complexCommand, workFolder, app.getApplicationContext());
            BufferedReader reader = new BufferedReader(new FileReader(new File(vkLogPath)));

            String line;
            while ((line = reader.readLine()) != null) {
                Log.i(TAG, line);
                if (line.contains(encoder)) {
                    hasEncoder = true;
                    break;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, null, e);
        }

        return hasEncoder;
    }


    /**
     * Used by the combine and compress paths: progress receives percentages strictly between 0 and
     * 100 from ffmpegProgress, and onUsingFFmpeg is called once just before combineSequences falls
     * back to ffmpeg.
     */
    public interface CombineSequencesCallback {
        void progress(int progress);
        void onUsingFFmpeg();
    }

    /**
     * Joins clips with the ffmpeg concat filter, re-encoding video with libx264 and audio with
     * AAC. Before building the command it picks one target size for all clips and gives silent
     * audio to clips that have none; those clips are rewritten in place. Any exception is logged
     * and rethrown.
     */
    public static void combineSequencesFfmpeg(List<String> videoFileSequances, String output, Activity activity, final CombineSequencesCallback callback, boolean needRescale) throws Exception {
        try {
            long startTime = System.currentTimeMillis();
            LoadJNI vk = new LoadJNI();
            App app = App.getInstance();
            String workFolder = app.getPathToAOVFolder();

            // *ffmpeg concat filter:
            int w = 1920, h = 1080;

            if (needRescale) {
                switch (app.getPreferenceString("video_resolution", "360")) {
                    case "360":
                        w = 640;
                        h = 360;
                        break;
                    case "720":
                        w = 1280;
                        h = 720;
                        break;
                }
            }

            // The silent track is copied from a raw resource into a real file, because the
            // soundtrack code works on file paths.
            InputStream is = app.getResources().openRawResource(R.raw.silent);
            String silentAudioFile = app.getNewAudioFileName();
            FileOutputStream fos = new FileOutputStream(silentAudioFile);
            byte[] buffer = new byte[1024];
            int length;
            try {
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
            }  finally {
                is.close();
                fos.close();
            }

            // define resolution and set silent audio:
            for (String fileName : videoFileSequances) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(fileName);

                // A clip with no height or width metadata makes parseInt throw
                // NumberFormatException, which ends the whole join through the outer catch.
                int currentH = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int currentW = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                // The narrowest clip below the bound sets both sizes. For example, with a 1280x720
                // bound and clips of 1920x1080 and 640x480, the target becomes 640x480; if no clip
                // is narrower, the bound is kept.
                if (currentW < w) {
                    w = currentW;
                    h = currentH;
                }

                // The filter below refers to "[i:a]" for every input, so each clip needs an audio
                // stream; silent audio is added to those that lack one.
                if (!videoHasAudio(fileName)) {
                    setSilentAudio(fileName, silentAudioFile, activity);
                }
            }

            // Deleted only after the loop, since each clip without audio reuses the same silent
            // file.
            new File(silentAudioFile).delete();

            String widthStr = String.valueOf(w);
            String heightStr = String.valueOf(h);
            Log.d(TAG, "video: " + widthStr + " x " + heightStr);

            // generate input for scaling filter and concat filter
            String videoScale = "";
            String cmdSuffix = "";
            int i = 0;

            ArrayList<String> cmdList = new ArrayList<String>();
            cmdList.add("ffmpeg");
            cmdList.add("-y");
            for (String videoFile : videoFileSequances) {
                cmdList.add("-i");
                cmdList.add(videoFile);
                // For two inputs at 640x360, this builds
                // "[0:v]scale=640x360,setsar=1:1[v0];[1:v]scale=640x360,setsar=1:1[v1];" and the
                // suffix "[v0][0:a][v1][1:a]", followed by " concat=n=2:v=1:a=1". setsar 1:1 gives
                // every scaled stream the same square pixel shape.
                videoScale += "[" + i + ":v]scale=" + widthStr + "x" + heightStr + ",setsar=1:1" + "[v" + i + "];";

                cmdSuffix += "[v" + i + "][" + i + ":a]";

                i++;
            }

            cmdList.add("-strict");
            cmdList.add("experimental");

            cmdList.add("-filter_complex");
            cmdList.add(videoScale + cmdSuffix + " concat=n=" + videoFileSequances.size() + ":v=1:a=1");

            cmdList.add("-vcodec");
            cmdList.add("libx264");

            cmdList.add("-acodec");
            cmdList.add("aac");

            cmdList.add("-preset");
            cmdList.add("ultrafast");

            cmdList.add(output);
            String[] command = cmdList.toArray(new String[cmdList.size()]);

            // A single clip needs no concat filter; it is simply re-encoded and resized with "-s".
            if (videoFileSequances.size() == 1) {
                command = new String[]{"ffmpeg", "-y", "-i", videoFileSequances.get(0), "-strict", "experimental", "-s", widthStr + "x" + heightStr, "-vcodec", "libx264", "-acodec", "aac", "-preset", "ultrafast", output};
            }

            Log.d(TAG, "EXECUT: " + Helpers.stringArrayToLine(command));


            // Started before vk.run because ffmpegProgress deletes the old vk.log, and its thread
            // waits for the new log that this run creates.
            ffmpegProgress(callback);
            Log.d(TAG, "FFMPEG concat will start");
            vk.run(command, workFolder, activity.getApplicationContext());
            long endTime = System.currentTimeMillis();
            Log.i("test", "ffmpeg4android finished successfully " + ((endTime - startTime)/1000));
        } catch (Exception e) {
            Log.e(TAG, null, e);
            throw e;
        }
    }


    /**
     * Muxes the given audio onto a video through addSoundTrack with narration on, so the audio is
     * looped to the video length first. On success the original video is deleted and the new
     * output takes its name. Failures are only logged and the caller is not told. Looping writes
     * back to the audio path, so a shared silent file can grow longer for later clips.
     */
    public static void setSilentAudio(String videoFileName, String audioFileName, Activity activity) {
        App app = App.getInstance();
        final String outputName = app.newFileName("with_audio", MEDIA_TYPE_VIDEO);

        try {
            addSoundTrack(Uri.parse(videoFileName), Uri.parse(audioFileName), true, outputName, activity, new MediaProcessCallback() {
                @Override
                public void onSuccess() {
                    new File(videoFileName).delete();
                    new File(outputName).renameTo(new File(videoFileName));
                }

                @Override
                public void onException(Exception e) {
                    Log.e(TAG, null, e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }
    }

    /**
     * Does nothing without a callback. Otherwise it deletes the previous vk.log and starts a
     * thread that waits up to about 5 s, in 10 ms steps, for a new log to appear. It then reads
     * progress every 300 ms, forwards values strictly between 0 and 100, and ends when the
     * calculator reports 100 or throws. The calling thread is never blocked.
     */
    private static void ffmpegProgress(final CombineSequencesCallback callback) {
        if (callback == null) {
            return;
        }

        final App app = App.getInstance();
        final String vkLogPath = app.getPathToAOVFolder() + "vk.log";
        File vkLogFile = new File(vkLogPath);
        if (vkLogFile.exists()) {
            vkLogFile.delete();
        }

        Thread thread = new Thread() {
            public void run() {
                long timeStart = System.currentTimeMillis();
                while (true) {
                    File f = new File(vkLogPath);
                    if (f.exists()) {
                        break;
                    }
                    try {
                        sleep(10);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long timeElapsed = System.currentTimeMillis() - timeStart;
                    if (timeElapsed > 5000) {
                        break;
                    }
                }
                if (new File(vkLogPath).exists()) {
                    Log.d(TAG, "vk.log file exists");

                    // ProgressCalculator derives the percentage from the ffmpeg log at this path.
                    ProgressCalculator mProcessCalculator = new ProgressCalculator(vkLogPath);
                    try {
                        while (true) {
                            sleep(300);
                            int progress = mProcessCalculator.calcProgress();
                            // A reading of 0 is skipped, so the callback first hears from the
                            // thread once ffmpeg reports real progress.
                            if (progress != 0 && progress < 100) {
                                callback.progress(progress);
                            } else if (progress == 100) {
                                Log.i(TAG, "==== progress is 100, exiting Progress update thread");
                                mProcessCalculator.initCalcParamsForNextInter();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("threadmessage", e.getMessage());
                    }
                } else {
                    Log.d(TAG, "vk.log does not exist.");
                }
            }
        };
        thread.start();


    }

    /**
     * Joins clips with mp4parser only, with no single-clip shortcut and no ffmpeg fallback. Tracks
     * are grouped by handler type ("soun" for audio, "vide" for video), tracks of other types are
     * dropped, and the appended audio track is added before the video track.
     */
    public static void combineFinalSequences2(List<String> videoFileSequances, String output, Activity activity) throws Exception {
        List<Movie> movieList = new ArrayList<Movie>();
        for (String fileName : videoFileSequances) {
            movieList.add(MovieCreator.build(fileName));
        }

        List<Track> videoList = new LinkedList<Track>();
        List<Track> audioList = new LinkedList<Track>();
        AppendTrack appendAudioTrack;
        AppendTrack appendVideoTrack;
        for (Movie movie : movieList) {

            for (Track t : movie.getTracks()) {
                // Handler types are the four-character codes from each track's header, compared as
                // exact strings.
                if (t.getHandler().equals("soun")) {
                    audioList.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    videoList.add(t);
                }
            }

        }

        Movie outputMovie = new Movie();

        // An empty group is skipped, so clips with no audio at all produce a video-only file.
        if (!audioList.isEmpty()) {
            appendAudioTrack = new AppendTrack(audioList.toArray(new Track[audioList.size()]));
            outputMovie.addTrack(appendAudioTrack);
        }
        if (!videoList.isEmpty()) {
            appendVideoTrack = new AppendTrack(videoList.toArray(new Track[videoList.size()]));
            outputMovie.addTrack(appendVideoTrack);
        }
        Container mp4file = new DefaultMp4Builder().build(outputMovie);

        FileChannel fc = new RandomAccessFile(output, "rw").getChannel();
        mp4file.writeContainer(fc);
        fc.close();
    }

    /**
     * Passes a null callback, so a failed mp4parser join is thrown to the caller instead of
     * falling back to ffmpeg.
     */
    public static void combineSequences(List<String> videoFileSequances, String output, Activity activity) throws Exception {
        combineSequences(videoFileSequances, output, activity, null);
    }

    /**
     * Returns true when at least one track has the "soun" handler. An IOException while parsing
     * gives false, and other exceptions propagate to the caller.
     */
    public static boolean videoHasAudio(String videoFileName) {
        try {
            Movie movie = MovieCreator.build(videoFileName);
            List<Track> audioList = new LinkedList<Track>();

            for (Track t : movie.getTracks()) {
                if (t.getHandler().equals("soun")) {
                    audioList.add(t);
                }
            }

            return (audioList.size() > 0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A single clip is copied as it is. Otherwise the tracks of all clips are appended in list
     * order with mp4parser and written to the output. Any exception in parsing, appending or
     * writing is thrown again when there is no callback; with a callback it announces
     * onUsingFFmpeg and repeats the whole join with the ffmpeg concat filter, without rescaling.
     */
    public static void combineSequences(List<String> videoFileSequances, String output, Activity activity, final CombineSequencesCallback callback) throws Exception {
        if (videoFileSequances.size() == 1) {
            Helpers.copyFile(videoFileSequances.get(0), output);
            return;
        }

        try {
            List<Movie> movieList = new LinkedList<Movie>();
            for (String fileName : videoFileSequances) {
                Log.d(TAG, fileName);
                movieList.add(MovieCreator.build(fileName));
            }


            List<Track> videoList = new LinkedList<Track>();
            List<Track> audioList = new LinkedList<Track>();
            // Each clip adds all of its video tracks to one list and all of its audio tracks to
            // the other, so both appended tracks keep the clips in input order.
            for (Movie movie : movieList) {

                for (Track t : movie.getTracks()) {
                    if (t.getHandler().equals("vide")) {
                        videoList.add(t);
                    }
                }


                for (Track t : movie.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioList.add(t);
                    }
                }


            }

            Movie mergedMovie = new Movie();
            if (audioList.size() > 0) {
                AppendTrack appendAudioTrack = new AppendTrack(audioList.toArray(new Track[audioList.size()]));
                mergedMovie.addTrack(appendAudioTrack);
            }
            if (videoList.size() > 0) {
                AppendTrack appendVideoTrack = new AppendTrack(videoList.toArray(new Track[videoList.size()]));
                mergedMovie.addTrack(appendVideoTrack);
            }
            Container mp4file = new DefaultMp4Builder().build(mergedMovie);
            // Both the channel and the file are closed after writing so the output is released
            // before any later step reads it.
            RandomAccessFile randomAccessFile = new RandomAccessFile(output, "rw");

            FileChannel fc = randomAccessFile.getChannel();
            mp4file.writeContainer(fc);
            fc.close();
            randomAccessFile.close();

        } catch (Exception e) {
            if (callback == null) {
                throw e;
            } else {
                callback.onUsingFFmpeg();
            }
            MediaHelpers.combineSequencesFfmpeg(videoFileSequances, output, activity, callback, false);

        }

        if (App.getInstance().getSession().isUseFade()) {
            if (videoFileSequances.size() > 0) {
            }
        }
    }

    /**
     * Adds fades between consecutive clips in a video already built from them, using each clip's
     * length in whole seconds. ffmpeg writes to a "vtmp_" file, which then replaces the output.
     * Audio is copied, and video is re-encoded because "-vf" applies a filter. Any error is only
     * logged.
     */
    public static void setFade(List<String> videoFileSequances, String output, Activity activity) {
        try {
            List<Long> durations = new ArrayList<>();
            for (String fileName : videoFileSequances) {
                long duration = getDuration(Uri.parse(fileName), activity) / 1000;
                durations.add(duration);
            }

            String[] command;

            long startTime = System.currentTimeMillis();
            LoadJNI vk = new LoadJNI();
            String workFolder = App.getInstance().getPathToAOVFolder();

            String tmpOut = new File(output).getName();
            // For example, "/d/final.mp4" gives the temp name "/d/vtmp_final.mp4".
            tmpOut = output.replace(tmpOut, "vtmp_" + tmpOut);

            String fadeCommand = "";
            long offset = 0;
            // Clips are taken in pairs. Each pair adds a fade-out one second before the end of the
            // first clip and a fade-in at its end; offset is the length of the pairs before it.
            // Durations are in whole seconds. For example, with durations 5,4 and offset 0 this
            // gives "fade=t=out:st=4:d=1, fade=t=in:st=5:d=1", and the next pair starts at 9.
            for (int i = 0; i < durations.size(); i += 2) {
                Long duration1 = durations.get(i) + offset;
                // With an odd count the last clip forms a pair alone and gets only a fade-out. For
                // example, durations 5,4,6 give "fade=t=out:st=4:d=1, fade=t=in:st=5:d=1,
                // fade=t=out:st=14:d=1".
                Long duration2 = (i + 1 < durations.size() ? durations.get(i + 1) : null);

                if (fadeCommand.length() > 0) {
                    fadeCommand += ", ";
                }

                long fadeOutTimeStamp = duration1 - 1;
                fadeCommand += "fade=t=out:st=" + fadeOutTimeStamp + ":d=1";

                if (duration2 != null) {
                    long fadeInTimeStamp = duration1;
                    fadeCommand += ", fade=t=in:st=" + fadeInTimeStamp + ":d=1";
                }


                // The next pair starts after both clips of this pair; duration1 already includes
                // the earlier offset.
                offset = duration1 + (duration2 != null ? duration2 : 0);
            }
            command = new String[]{"ffmpeg", "-y", "-i", output, "-acodec", "copy", "-vf", fadeCommand, tmpOut};
            Log.d(TAG, Helpers.stringArrayToLine(command));

            vk.run(command, workFolder, activity.getApplicationContext());
            long endTime = System.currentTimeMillis();
            Log.i("test", "ffmpeg4android finished successfully " + ((endTime - startTime) / 1000));

            // The faded temp file replaces the original output, which is deleted only after ffmpeg
            // returns without throwing.
            Helpers.deleteFile(output);
            Helpers.moveFile(tmpOut, output);
            Helpers.deleteFile(tmpOut);
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }
    }

    /**
     * Returns a micro-kind thumbnail. When the resolver returns a cursor, the media row's _ID is
     * used to fetch MediaStore's stored thumbnail. When the query gives no cursor, a thumbnail is
     * decoded from the resolved file path, or from the URI string when no path resolves.
     */
    public static Bitmap getVideoThumbnail(Uri videoUri, Activity activity) {
        Bitmap bitmap = null;

        ContentResolver crThumb = activity.getContentResolver();
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA
        };

        // Select everything
        String[] mSelectionArgs = null;
        Cursor thumbCursor = crThumb.query(videoUri, projection, null, mSelectionArgs, null);

        if (thumbCursor != null) {
            // Only the first row is read; the ID lookup expects the query to have matched a row.
            thumbCursor.moveToFirst();

            int imageId = thumbCursor.getInt(thumbCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A sample size of 1 asks for the thumbnail at full size, without downsampling.
            opts.inSampleSize = 1;

            bitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, imageId, MediaStore.Video.Thumbnails.MICRO_KIND, opts);
        } else {
            String filePath = Helpers.getFilePath(videoUri, activity);
            if (filePath == null) filePath = videoUri.toString();
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
        }

        return bitmap;
    }

    /**
     * Works like getVideoThumbnail but asks for the larger mini kind, with default decode options.
     */
    public static Bitmap getVideoMiniThumbnail(Uri videoUri, Activity activity) {
        Bitmap bitmap = null;

        ContentResolver crThumb = activity.getContentResolver();
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA
        };
        String[] mSelectionArgs = null;
        Cursor cursor = crThumb.query(videoUri, projection, null, mSelectionArgs, null);

        if (cursor != null) {
            cursor.moveToFirst();
            int videoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, videoId, MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
        } else {
            String filePath = Helpers.getFilePath(videoUri, activity);
            if (filePath == null) filePath = videoUri.toString();
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        return bitmap;
    }

    /**
     * Re-encodes a clip so its shorter side is no larger than the "video_resolution" preference,
     * keeping its aspect ratio. The new file goes next to the input with "_compressed" before
     * ".mp4". The returned File is created before ffmpeg runs and is returned whenever vk.run does
     * not throw, without checking that it exists; any exception gives null.
     */
    public static File compressVideo(final File inputFile, Activity activity, CombineSequencesCallback progressCallback) {
        File f;
        try {
            MediaMetadata meta = MediaHelpers.getMediaMetadata(Uri.parse(inputFile.getAbsolutePath()),
                    activity);

            // A preference value that is not a number throws here and makes the method return
            // null.
            final int preferenceResolution = Integer.parseInt(App.getInstance().getPreferenceString("video_resolution", "360"));

            int rotation = meta.getRotation();
            // For clips turned a quarter (90 or 270 degrees), width and height are swapped so the
            // size follows the display orientation.
            int width = ((rotation % 180 == 0) ? meta.getWidth() : meta.getHeight());
            int height = ((rotation % 180 == 0) ? meta.getHeight() : meta.getWidth());

            System.out.println("compressVideo rotation: " + rotation);

            final int videoWidth;
            final int videoHeight;

            // For 1920x1080 with a preference of 360, the ratio is about 1.778, scaledWidth is 640
            // and the result is 640x360. A portrait 1080x1920 gives scaledWidth 202, so the width
            // becomes 360 and the height becomes (int)(360/0.5625) = 640. Clips whose shorter side
            // is already at or below the preference keep their size.
            if (Math.min(width, height) > preferenceResolution) {
                float aspectRatio = (float)width/(float)height;

                int scaledWidth = (int)(aspectRatio*preferenceResolution);
                if (preferenceResolution > scaledWidth) {
                    videoWidth = preferenceResolution;
                    videoHeight = (int)(preferenceResolution/aspectRatio);
                } else {
                    videoWidth = scaledWidth;
                    videoHeight = preferenceResolution;
                }
            } else {
                videoWidth = width;
                videoHeight = height;
            }

            // The reduced ratio, swapped for quarter-turned clips, is passed to "-aspect" so
            // players show the intended shape.
            String aspectR = MediaHelpers.aspectRatio(Uri.parse(inputFile.getAbsolutePath()), activity);

            LoadJNI vk = new LoadJNI();
            App app = App.getInstance();
            String workFolder = app.getPathToAOVFolder();
            String outputPath = inputFile.getAbsolutePath().replace(".mp4", "_compressed.mp4");


            // Encodes video with libx264 at CRF 24 and audio as 44.1 kHz stereo AAC at 96 kbit/s,
            // scaled to the size computed above.
            String[] command = {"ffmpeg", "-y", "-i", inputFile.getAbsolutePath(),
                    "-strict", "experimental",
                    "-vcodec", "libx264", "-preset", "ultrafast", "-crf", "24", "-acodec", "aac", "-ar", "44100", "-ac", "2", "-b:a", "96k",
                    "-s", videoWidth + "x" + videoHeight,
                    "-aspect", aspectR,
                    outputPath};

            System.out.println("ffmpeg command: " + Helpers.stringArrayToLine(command));

            f = new File(outputPath);
            // Started right before vk.run so the progress thread watches this run's vk.log.
            ffmpegProgress(progressCallback);
            vk.run(command, workFolder, activity.getApplicationContext());

        } catch (Exception e) {
            Log.e(TAG, "compressVideo exception: ", e);
            f = null;
        }
        return f;
    }

    /**
     * Converts the path to a Uri and uses the Uri overload.
     */
    public static String aspectRatio(String fileName, Activity activity) {
        return aspectRatio(Uri.parse(fileName), activity);
    }

    /**
     * Converts the file's absolute path to a Uri and uses the Uri overload.
     */
    public static String aspectRatio(File file, Activity activity) {
        return aspectRatio(Uri.parse(file.getAbsolutePath()), activity);
    }

    /**
     * Reduces width and height by their greatest common divisor. For example, 1920x1080 with gcd
     * 120 gives "16:9", swapped to "9:16" when the clip is turned a quarter (90 or 270 degrees).
     */
    public static String aspectRatio(Uri uriFile, Activity activity) {
        MediaMetadata meta = MediaHelpers.getMediaMetadata(uriFile, activity);
        int w = meta.getWidth();
        int h = meta.getHeight();
        // When both sizes are 0, gcd returns 0 and the divisions below throw ArithmeticException.
        int gcd = gcd(w, h);

        // check if video is turned a quarter
        if (meta.getRotation() % 180 == 0) {
            return meta.getWidth() / gcd + ":" + meta.getHeight() / gcd;
        } else {
            return meta.getHeight() / gcd + ":" + meta.getWidth() / gcd;
        }
    }

    /**
     * Euclid's algorithm: gcd(1920, 1080) goes through (1080, 840), (840, 240), (240, 120) and
     * (120, 0), and returns 120.
     */
    private static int gcd(int a, int b) {
        return (b == 0) ? a : gcd(b, a % b);
    }


    /**
     * A WritableByteChannel that collects writes in a 1,000,000-byte array and passes them to the
     * OutputStream only when an incoming chunk does not fit or on close. A single write larger
     * than the whole buffer throws BufferOverflowException.
     */
    private static class BufferedWritableFileByteChannel implements WritableByteChannel {

        private static final int BUFFER_CAPACITY = 1000000;

        private boolean isOpen = true;
        private final OutputStream out;
        private final ByteBuffer byteBuffer;
        private final byte[] rawBuffer = new byte[BUFFER_CAPACITY];

        private BufferedWritableFileByteChannel(OutputStream out) {
            this.out = out;
            byteBuffer = ByteBuffer.wrap(rawBuffer);
        }

        @Override
        public int write(ByteBuffer bb) throws IOException {
            int inputBytes = bb.remaining();

            // For example, with 900,000 bytes buffered, a 200,000-byte write first sends the
            // 900,000 bytes out, clears the buffer and then stores the new chunk.
            if (inputBytes > byteBuffer.remaining()) {
                dumpToFile();
                byteBuffer.clear();

                if (inputBytes > byteBuffer.remaining()) {
                    throw new BufferOverflowException();
                }
            }

            // Consumes all of bb, so the reported count equals its remaining bytes on entry.
            byteBuffer.put(bb);

            return inputBytes;
        }

        @Override
        public boolean isOpen() {
            return isOpen;
        }

        @Override
        public void close() throws IOException {
            // Writes the pending bytes and marks the channel closed; the wrapped OutputStream is
            // not closed here and stays with its owner.
            dumpToFile();
            isOpen = false;
        }

        private void dumpToFile() {
            try {
                // Writes the bytes from index 0 up to the current position; an IOException is
                // rethrown unchecked because this helper declares no checked exceptions.
                out.write(rawBuffer, 0, byteBuffer.position());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
