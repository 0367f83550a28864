/*
 * Holds the app-wide state and services that every screen shares, reached through the static
 * getInstance once onCreate has run. onCreate sets up a background job handler, a file cache, the
 * default preference store, session, silhouette and signed-user state loaded from storage, and a
 * greenDAO session on the "aov-db" database. Activities started through showActivity or
 * showModalActivity push a mode onto a stack; performShow and performDestroy read the top mode to
 * pick slide transitions, and performDestroy pops it. UI messages go through dispatchMessage to
 * whichever handler was registered last, and the file helpers build timestamped paths under
 * external storage, returning null when a folder cannot be made.
 */
package com.dormetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.multidex.MultiDexApplication;

import com.dormetia.activities.common.BaseActivity;
import com.dormetia.db.DaoMaster;
import com.dormetia.db.DaoSession;
import com.dormetia.exception.AOVExceptionHandler;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.MediaHelpers;
import com.dormetia.helpers.Utils;
import com.dormetia.logic.PhotoItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.SessionManager;
import com.dormetia.logic.SilhouettesManager;
import com.dormetia.support.ActivityMode;
import com.dormetia.support.SignedUsers;
import com.dormetia.support.Silhouettable;
import com.dormetia.support.View360Manager;
import com.jaltelix.cache.FileCache;
import com.jaltelix.util.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.greendao.database.Database;

public class App extends MultiDexApplication {

    private static final String TAG = "App";

    public static final boolean ENCRYPTED = false;

    /**
     * Assigned in onCreate, so getInstance returns null before the application object is created.
     */
    private static App instance;

    /**
     * May stay null until setSilhouettes is called; getSilhouettables treats null as an empty
     * list.
     */
    private List<PhotoItem> silhouettes;

    private Session session;
    private SessionManager sessionManager;
    private SilhouettesManager silhouettesManager;
    private SignedUsers signedUsers;
    private DaoSession daoSession;
    /**
     * One entry per launch made through showActivity or showModalActivity; the last element is the
     * mode of the topmost screen and performDestroy removes it.
     */
    private List<ActivityMode> stack = new LinkedList<ActivityMode>();
    /**
     * Receives everything sent through dispatchMessage; replaced by each registerHandler call, so
     * only the most recently registered handler gets messages.
     */
    private Handler uiHandler;
    /**
     * Runs posted work on the "jobThread" background looper created in startJobHandler; nothing in
     * this class stops that thread.
     */
    private Handler jobHandler;
    private SharedPreferences preferences;
    private LayoutInflater layoutInflater;
    private FileCache fileCache;
    private Camera.Size cameraSize;
    /**
     * Path of the latest recording; getNewAudioFileName deletes the file at this path before
     * replacing it.
     */
    private String audioFileName;
    private boolean goBackToMenu;
    private String outlookCode;
    private boolean exported;
    private boolean cancel;
    private boolean isGoingBackToLoginScreen;
    private boolean isStockNew;

    private boolean retakeQuickVideo;

    private String deviceUuid;

    private Bitmap nextSilhouette;

    private boolean selfie;

    // 360 video
    private View360Manager view360Manager;


    private boolean isTakeShot;

    /**
     * Files queued for upload, kept free of duplicates by addToUpload.
     */
    private List<File> toUpload = new LinkedList<File>();


    @Override
    public void onCreate() {
        super.onCreate();


        // Set before the rest of setup, so anything called later in onCreate can already reach
        // getInstance.
        instance = this;
        startJobHandler();
        fileCache = new FileCache(getApplicationContext());
        goBackToMenu = false;

        Crashlytics.log(Log.INFO, TAG, Build.MODEL);

        // From here on, every thread without its own handler reports uncaught exceptions to
        // AOVExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new AOVExceptionHandler(App.this));

        Log.d(TAG, Environment.getExternalStorageState());

        // A Handler built without a Looper binds to the calling thread, and Application.onCreate
        // runs on the main thread, so this default target posts to the UI thread.
        uiHandler = new Handler();
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Must be assigned before the getPreferenceString call below reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        sessionManager = new SessionManager();
        session = sessionManager.load(getApplicationContext());
        silhouettesManager = SilhouettesManager.load(getApplicationContext());
        signedUsers = SignedUsers.load(getApplicationContext());
        // Initialize 360 video
        view360Manager = new View360Manager();
        Crashlytics.log(Log.INFO, TAG, "last_logged_user" + getPreferenceString("last_logged_user", ""));

        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version changes,
        // so stored rows do not survive a schema upgrade.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "aov-db");
        Database db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();
    }


    public String getOutlookCode() {
        return outlookCode;
    }

    public void setOutlookCode(String outlookCode) {

        this.outlookCode = outlookCode;
    }

    /**
     * Replaces the cache object; a caller still holding the old instance from getFileCache keeps
     * using that one.
     */
    public void rebuildFileCache() {
        fileCache = new FileCache(getApplicationContext());
    }

    public boolean isGoingBackToLoginScreen() {
        return isGoingBackToLoginScreen;
    }

    public void setGoingBackToLoginScreen(boolean isGoingBackToLoginScreen) {

        this.isGoingBackToLoginScreen = isGoingBackToLoginScreen;
    }

    public static App getInstance() {
        return instance;
    }



    public DaoSession getDaoSession() {
        return daoSession;
    }

    // Get 360 video manager
    public View360Manager getView360Manager() {
        return view360Manager;
    }

    public SignedUsers getSignedUsers() {
        return signedUsers;
    }

    public SilhouettesManager getSilhouettesManager() {
        return silhouettesManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }


    /**
     * SHOW is pushed before launching so the new activity's performShow finds it on top; it is
     * popped again if gotoActivity reports false.
     */
    public void showActivity(Context context, Class<? extends Activity> activityToLaunch) {
        stack.add(ActivityMode.SHOW);
        if (!gotoActivity(context, activityToLaunch))
            stack.remove(stack.size() - 1);
    }

    public void showActivity(Context context, Intent intent) {
        stack.add(ActivityMode.SHOW);
        if (!gotoActivity(context, intent))
            stack.remove(stack.size() - 1);
    }

    /**
     * Same as showActivity but pushes MODAL, which makes the screen slide in from the bottom and
     * leave downward.
     */
    public void showModalActivity(Context context, Class<? extends Activity> activityToLaunch) {
        stack.add(ActivityMode.MODAL);
        if (!gotoActivity(context, activityToLaunch))
            stack.remove(stack.size() - 1);
    }

    public void showModalActivity(Context context, Intent intent) {
        stack.add(ActivityMode.MODAL);
        if (!gotoActivity(context, intent))
            stack.remove(stack.size() - 1);
    }

    /**
     * With the stack empty, performShow and performDestroy do nothing until the next push.
     */
    public void clearActivities() {
        stack.clear();
    }

    /**
     * Reads the top mode without removing it. Example: after showModalActivity the top is MODAL,
     * so the entering screen uses slide_to_top and the leaving one has no animation; with an empty
     * stack the system default stays.
     */
    public void performShow(Activity activity) {
        if (stack.size() == 0)
            return;
        switch (stack.get(stack.size() - 1)) {
            case MODAL: {
                activity.overridePendingTransition(R.anim.slide_to_top, 0);
                break;
            }
            case SHOW: {
                activity.overridePendingTransition(R.anim.slide_to_left, 0);
                break;
            }
        }
    }

    /**
     * Plays the exit animation that matches the top mode, then pops it. Example: stack [SHOW,
     * MODAL] gives slide_to_bottom and leaves [SHOW].
     */
    public void performDestroy(Activity activity) {
        if (stack.size() == 0)
            return;
        switch (stack.get(stack.size() - 1)) {
            case MODAL: {
                activity.overridePendingTransition(0, R.anim.slide_to_bottom);
                break;
            }
            case SHOW: {
                activity.overridePendingTransition(0, R.anim.slide_to_right);
                break;
            }
        }
        stack.remove(stack.size() - 1);
    }


    protected boolean gotoActivity(Context context, Class<? extends Activity> activityToLaunch) {
        // Returns false without starting anything when the target class equals the runtime class
        // of this object; otherwise it delegates to the Intent overload.
        return !getClass().equals(activityToLaunch) && gotoActivity(context, new Intent(context, activityToLaunch));
    }

    protected boolean gotoActivity(Context context, Intent intent) {
        // Switches off the system launch animation, so the transition seen is the one chosen in
        // performShow.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
        return true;
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    /**
     * Later dispatchMessage calls go to this handler instead of the previous one.
     */
    public void registerHandler(Handler handler) {
        uiHandler = handler;
    }

    /**
     * Uses the Handler(Callback) constructor, so the activity handles the messages and the handler
     * binds to the calling thread's looper.
     */
    public Handler registerHandler(BaseActivity activity) {
        uiHandler = new Handler(activity);
        return uiHandler;
    }

    /**
     * start() must come before getLooper(), which waits until the new thread has prepared its
     * looper.
     */
    private void startJobHandler() {
        HandlerThread jobThread = new HandlerThread("jobThread");
        jobThread.start();
        jobHandler = new Handler(jobThread.getLooper());
    }

    public Handler getJobHandler() {
        return jobHandler;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /**
     * A copy is sent so the caller's Message is not enqueued itself; when no handler is registered
     * the message is dropped without any log.
     */
    public void dispatchMessage(Message msg) {
        if (uiHandler != null) {
            Message nMsg = new Message();
            nMsg.copyFrom(msg);
            // sendMessage returns false when the handler's looper is exiting, and that case is
            // only logged.
            if (!uiHandler.sendMessage(nMsg)) 
                Crashlytics.log(Log.ERROR, TAG, "could not send message for handler!");
        }
    }

    public void dispatchMessage(int action) {
        dispatchMessage(action, null);
    }

    /**
     * Wraps an action code and optional payload into a fresh Message; code 1003 is additionally
     * logged before sending.
     */
    public void dispatchMessage(int action, Object object) {
        if (action == 1003)
            Log.d(TAG, "ACTION_PROGRESS_DIALOG_DISMISS");
        Message message = new Message();
        message.what = action;
        message.obj = object;
        dispatchMessage(message);
    }

    public void setCameraSize(Camera.Size camera_size) {
        this.cameraSize = camera_size;
    }

    public Camera.Size getCameraSize() {
        return cameraSize;
    }

    /**
     * Deletes the previous recording before naming a new one, so at most one audio file from this
     * app instance is kept. If the file cannot be created the error goes to the UI handler but the
     * name is still returned; if no name can be made (the folder is missing and cannot be
     * created) the error goes there too and null is returned.
     */
    public String getNewAudioFileName() {
        // Deleting first keeps only one recording from this path field on disk between calls.
        if (audioFileName != null)
            Helpers.deleteFile(audioFileName);
        audioFileName = generateAudioFileName();
        if (audioFileName == null) {
            dispatchMessage(1001, getResources().getString(R.string.error_creating_audio_file));
            return null;
        }
        File file = new File(audioFileName);
        try {
            // createNewFile returns false when the file already exists; that result is ignored and
            // the same name is still returned.
            file.createNewFile();
        } catch (IOException e) {
            dispatchMessage(1001, getResources().getString(R.string.error_creating_audio_file));
        }
        return audioFileName;
    }

    public String getAudioFileName() {
        return audioFileName;
    }

    /**
     * Produces a path like ".../aov/audio_<timestamp>.mp4", or null when the folder cannot be
     * created.
     */
    private String generateAudioFileName() {
        return newFileName("audio", MediaHelpers.MEDIA_TYPE_AUDIO);
    }

    /**
     * Unlike newFileName, this only builds the path and does not create the folder.
     */
    public String getPathToAOVFolder() {
        return Helpers.getExternalStorageAbsolutePath() + "/aov/";
    }

    public String newFileName(String fileName, int fileType) {
        return newFileName(fileName, fileType, null);
    }

    /**
     * Worked example: newFileName("clip", MEDIA_TYPE_PICTURE, "front") gives root +
     * "clip_<timestamp>_front.jpg", and with a null suffix "clip_<timestamp>.jpg". A type not
     * matched by the switch keeps the ".mp4" default.
     */
    public String newFileName(String fileName, int fileType, String suffix) {
        String root = Helpers.getExternalStorageAbsolutePath() + "/aov/";
        File fileObj = new File(root);
        boolean missing = !fileObj.exists();
        // mkdirs runs only when the folder is missing, so an existing folder counts as success;
        // null comes back only when creation fails.
        boolean notCreated = missing && !fileObj.mkdirs();
        if (notCreated)
            return null;
        // file types: 0 audio, 1 video, 2 image, 3 metadata, 4 archive
        String extension = ".mp4";
        switch (fileType) {
            case MediaHelpers.MEDIA_TYPE_AUDIO: {
                extension = ".mp4";
                break;
            }
            case MediaHelpers.MEDIA_TYPE_VIDEO: {
                extension = ".mp4";
                break;
            }
            case MediaHelpers.MEDIA_TYPE_PICTURE: {
                extension = ".jpg";
                break;
            }
            case MediaHelpers.MEDIA_TYPE_JSON: {
                extension = ".json";
                break;
            }
            case 4: {
                extension = ".tar.bz2";
                break;
            }
        }
        if (suffix != null) {
            suffix = "_" + suffix;
        } else {
            suffix = "";
        }
        return root + fileName + "_" + Helpers.getTimeStamp() + suffix + extension;
    }

    /**
     * Creates the "recorded" subfolder if needed but not the video file; returns null when the
     * folder cannot be made.
     */
    public String finalVideoStore() {
        String root = Helpers.getExternalStorageAbsolutePath() + "/aov/recorded/";
        File fileObj = new File(root);
        boolean missing = !fileObj.exists();
        boolean notCreated = missing && !fileObj.mkdirs();
        if (notCreated)
            return null;
        return root + "video" + "_" + Helpers.getTimeStamp() + ".mp4";
    }

    /**
     * Creates the timestamp-named directory itself and returns its path without a trailing slash;
     * two calls that get the same timestamp return the same directory.
     */
    public String newDirUpload() {
        String root = Helpers.getExternalStorageAbsolutePath() + "/aov/" + Helpers.getTimeStamp();
        File fileObj = new File(root);
        boolean missing = !fileObj.exists();
        boolean notCreated = missing && !fileObj.mkdirs();
        if (notCreated)
            return null;
        return root;
    }

    /**
     * Sibling of the "aov" folder at the root of external storage, created on demand; null when
     * creation fails.
     */
    public String getProfileDir() {
        String root = Helpers.getExternalStorageAbsolutePath() + "/aov_profile/";
        File fileObj = new File(root);
        boolean missing = !fileObj.exists();
        boolean notCreated = missing && !fileObj.mkdirs();
        if (notCreated)
            return null;
        return root;
    }

    /**
     * Picks the camera folder in this order: DCIM missing creates DCIM/Camera; else Camera if
     * present, then 100ANDRO if present, else 100MEDIA, created if absent. Example: DCIM holding
     * only 100ANDRO returns .../DCIM/100ANDRO. Results of mkdirs are ignored, so the path comes
     * back even if creation failed.
     */
    public String getCameraRollDir() {
        File root = Utils.getExternalDir(this, Environment.DIRECTORY_DCIM);
        File res;
        if (!root.exists()) {
            res = new File(root, "Camera/");
            res.mkdirs();
        } else {
            res = new File(root, "Camera/");
            if (!res.exists()) {
                // fall back to DCIM/100ANDRO
                res = new File(root, "100ANDRO/");
                if (!res.exists()) {
                    // fall back to DCIM/100MEDIA
                    res = new File(root, "100MEDIA/");
                    if (!res.exists()) {
                        res.mkdirs();
                    }
                }
            }
        }
        return res.getAbsolutePath();
    }

    /**
     * Only true for an existing, non-empty file, so the empty placeholder made by
     * getNewAudioFileName does not count as audio.
     */
    public boolean hasAudio() {
        boolean hasAudio = false;
        if (audioFileName != null) {
            File file = new File(audioFileName);
            if (file.exists() && file.length() > 0)
                hasAudio = true;
        }
        return hasAudio;
    }

    public boolean isTakeShot() {
        return isTakeShot;
    }

    public void setTakeShot(boolean bool) {
        isTakeShot = bool;
    }

    /**
     * Assigned lazily on the first call and logged only then.
     */
    public String getDeviceUuid() {
        if (deviceUuid == null) {
            deviceUuid = "1234abcd";
            Crashlytics.log(Log.INFO, TAG, "DeviceID: " + deviceUuid);
        }
        return deviceUuid;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public void setStockNew(boolean isStockNew) {
        this.isStockNew = isStockNew;
    }

    public boolean isStockNew() {
        return isStockNew;
    }

    public void addToUpload(File file) {
        // File.equals compares abstract paths, so two File objects with the same path count as
        // one; the check scans the whole list.
        if (!toUpload.contains(file))
            toUpload.add(file);
    }

    /**
     * Returns the live list, so changes made by callers alter the queue itself.
     */
    public List<File> getToUpload() {
        return toUpload;
    }


    public void savePreferenceString(String name, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        // commit writes synchronously on the calling thread; its success flag is ignored here and
        // in the other save methods.
        editor.commit();
    }

    public void savePreferenceBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public void savePreferenceLong(String name, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    public void savePreferenceInt(String name, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public void savePreferenceFloat(String name, float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(name, value);
        editor.commit();
    }

    public void savePreferenceStringSet(String name, Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(name, value);
        editor.commit();
    }

    public String getPreferenceString(String name, String def) {
        return preferences.getString(name, def);
    }

    public long getPreferenceLong(String name, long def) {
        return preferences.getLong(name, def);
    }

    public int getPreferenceInt(String name, int def) {
        return preferences.getInt(name, def);
    }

    public boolean getPreferenceBoolean(String name, boolean def) {
        return preferences.getBoolean(name, def);
    }

    public float getPreferenceFloat(String name, float def) {
        return preferences.getFloat(name, def);
    }

    /**
     * The returned set belongs to the preference store; callers should copy it before changing it.
     */
    public Set<String> getPreferenceSet(String name, Set<String> def) {
        return preferences.getStringSet(name, def);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Passing true also deletes the stored session through sessionManager; the in-memory session
     * field is left as it is.
     */
    public void setGoBackToMenu(boolean bool) {
        goBackToMenu = bool;
        if (bool)
            sessionManager.delete(getApplicationContext());
    }

    public boolean isGoBackToMenu() {
        return goBackToMenu;
    }

    public void setSilhouettes(List<PhotoItem> silhouettes) {
        this.silhouettes = silhouettes;
    }

    public List<PhotoItem> getSilhouettes() {
        return silhouettes;
    }

    /**
     * Builds a new list on each call whose elements are shared with the silhouettes list; empty
     * when no silhouettes are set.
     */
    public List<Silhouettable> getSilhouettables() {
        List<Silhouettable> silhouettables = new ArrayList<>();
        if (silhouettes != null)
            for (Silhouettable s : silhouettes)
                silhouettables.add(s);
        return silhouettables;
    }

    public Bitmap getNextSilhouette() {
        return nextSilhouette;
    }

    public void setNextSilhouette(Bitmap nextSilhouette) {
        this.nextSilhouette = nextSilhouette;
    }

    public boolean isSelfie() {
        return selfie;
    }

    public void setSelfie(boolean selfie) {
        this.selfie = selfie;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public boolean isExported() {
        return exported;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setRetakeQuickVideo(boolean retakeQuickVideo) {
        this.retakeQuickVideo = retakeQuickVideo;
    }

    public boolean isRetakeQuickVideo() {
        return retakeQuickVideo;
    }
}
