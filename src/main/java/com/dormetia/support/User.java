/*
 * Holds an account's profile fields, turns the editable ones into a JSON request body, and serves
 * two bitmaps kept in the app FileCache. getDefaultVideoFrame and getProfileImage each compare the
 * current URL with the last one saved in app preferences and drop the cached bitmap when the URL
 * has changed. Each then returns the cached bitmap, or starts a fetch that reports through a
 * FileCacheCallback. The first-login flag lives in app preferences and not in the object, so every
 * User instance reads and writes the same value. update copies the editable fields from another
 * instance, and getPayload serializes them together with templateId.
 */
package com.dormetia.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.R;
import com.jaltelix.cache.FileCache;
import com.jaltelix.util.Utils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    /**
     * All six of these fields must pass Utils.isValidNotEmpty; signature, job title, mail subject
     * and site URL are not checked.
     */
    public boolean isProfileFilled() {
        return Utils.isValidNotEmpty(dealerName) &&
                Utils.isValidNotEmpty(phoneNumber) &&
                Utils.isValidNotEmpty(email) &&
                Utils.isValidNotEmpty(contactName) &&
                Utils.isValidNotEmpty(contactEmail) &&
                Utils.isValidNotEmpty(contactPhone);

    }

    public boolean isFirstLogin() {
        // Defaults to true, so a user counts as on first login until setFirstLogin(false) has been
        // saved; the key holds no id, so all users share it.
        return App.getInstance().getPreferenceBoolean("first_login", true);
    }

    public void setFirstLogin(boolean firstLogin) {
        App.getInstance().savePreferenceBoolean("first_login", firstLogin);
    }

    private int id;
    private String username;
    private String password;
    private String dealerName;
    private String phoneNumber;
    private String signature;
    private String mailSubject;
    private String email;
    private String jobTitle;
    private String videoScrollingText;
    private String contactName;
    private String contactEmail;
    private String contactPhone;
    private String urlSite;
    private String contactText;
    private String contactPhotoUrl;
    /**
     * Sent as the template's "id" in getPayload; update does not copy it.
     */
    private int templateId;
    private String defaultVideoUrl;
    /**
     * Used as the fallback for getDefaultVideoUrl when the remote URL fails Utils.isValidNotEmpty.
     */
    private String defaultVideoLocalPath;
    private String twilioNumber;

    public User() {

    }

    /**
     * Sets only these four fields; the others stay null or 0 until setters or update fill them.
     */
    public User(int id, String username, String password, String signature) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.signature = signature;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDealerName() {
        return dealerName;
    }

    public void setDealerName(String dealerName) {
        this.dealerName = dealerName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean hasSignature() {
        return signature != null && signature.length() > 0;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getVideoScrollingText() {
        return videoScrollingText;
    }

    public void setVideoScrollingText(String videoScrollingText) {
        this.videoScrollingText = videoScrollingText;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getUrlSite() {
        return urlSite;
    }

    public void setUrlSite(String urlSite) {
        this.urlSite = urlSite;
    }

    public String getContactText() {
        return contactText;
    }

    public void setContactText(String contactText) {
        this.contactText = contactText;
    }

    public String getContactPhotoUrl() {
        return contactPhotoUrl;
    }

    public void setContactPhotoUrl(String contactPhotoUrl) {
        this.contactPhotoUrl = contactPhotoUrl;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public String getDefaultVideoUrl() {
        // For example, a remote URL of "" with a local path of "/sdcard/a.mp4" returns the local
        // path.
        return Utils.isValidNotEmpty(defaultVideoUrl) ? defaultVideoUrl : defaultVideoLocalPath;
    }

    public void setDefaultVideoUrl(String defaultVideoUrl) {
        this.defaultVideoUrl = defaultVideoUrl;
    }

    public String getDefaultVideoLocalPath() {
        return defaultVideoLocalPath;
    }

    public void setDefaultVideoLocalPath(String defaultVideoLocalPath) {
        this.defaultVideoLocalPath = defaultVideoLocalPath;
    }

    public boolean hasDefaultVideo() {
        // Checks only the remote URL, so a local path alone gives false even though
        // getDefaultVideoUrl returns it.
        return Utils.isValidNotEmpty(defaultVideoUrl);
    }

    public String getProfileImageKey() {
        // The id is appended, so id 42 gives "profile_image42" and each user has its own cache
        // entry, while the saved-URL preferences are shared.
        return "profile_image" + id;
    }

    public String getDefaultVideoImageKey() {
        return "default_video_image" + id;
    }

    /**
     * Returns the cached frame at once, or null while a frame is extracted in the background; the
     * callback then runs on the UI thread with the new frame, or with null when none can be read.
     */
    public Bitmap getDefaultVideoFrame(final FileCache.FileCacheCallback callback) {
        String existingVideoUrl = App.getInstance().getPreferenceString("default_video_url", "");
        // When the URL differs from the saved one, the stale frame is removed and the new URL
        // saved; for example, saved "a.mp4" and current "b.mp4" clears the entry, and the next
        // call with "b.mp4" keeps the cache. A null URL also clears the entry.
        if (defaultVideoUrl == null || existingVideoUrl == null || !existingVideoUrl.equals(defaultVideoUrl)) {
            App.getInstance().getFileCache().remove(getDefaultVideoImageKey());
            App.getInstance().savePreferenceString("default_video_url", defaultVideoUrl);
        }
        Bitmap bmImg = App.getInstance().getFileCache().getBitmap(getDefaultVideoImageKey());
        // Each call that misses the cache starts its own thread, so two calls made before the
        // first finishes both extract a frame.
        if (bmImg == null && defaultVideoUrl != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    Bitmap frame = null;
                    try {
                        mediaMetadataRetriever.setDataSource(defaultVideoUrl, new HashMap<String, String>());
                        // The time is in microseconds, so the frame is taken 1 ms into the video.
                        frame = mediaMetadataRetriever.getFrameAtTime(1000);
                    } catch (RuntimeException e) {
                        // An unreachable or unplayable URL gives no frame; the callback still
                        // runs, with null.
                        Log.e("User", null, e);
                    }
                    final Bitmap bmFrame = frame;
                    // The frame, even when null, is put under the key before the callback is
                    // posted, so the callback's key and the cache agree.
                    App.getInstance().getFileCache().put(getDefaultVideoImageKey(), bmFrame);
                    App.getInstance().getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadDone(getDefaultVideoImageKey(), bmFrame);
                        }
                    });
                }
            }).start();

        }

        // This is null while extraction is pending, and also when there is no URL at all.
        return bmImg;
    }

    public Bitmap getProfileImage(Context context, final FileCache.FileCacheCallback callback) {
        String profileLastUrl = App.getInstance().getPreferenceString("profile_photo_url", "");
        // Same invalidation as getDefaultVideoFrame, but keyed on the contact photo URL under
        // "profile_photo_url".
        if (contactPhotoUrl == null || profileLastUrl == null || !profileLastUrl.equals(contactPhotoUrl)) {
            App.getInstance().getFileCache().remove(getProfileImageKey());
            App.getInstance().savePreferenceString("profile_photo_url", contactPhotoUrl);
        }
        Bitmap bmImg = App.getInstance().getFileCache().getBitmap(getProfileImageKey());
        if (bmImg == null) {
            // On a cache miss the caller gets the placeholder drawable at once instead of null;
            // the callback later delivers the downloaded image.
            bmImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_profile_picture);
            if (contactPhotoUrl != null) {
                App.getInstance().getFileCache().downloadAsync(getProfileImageKey(), contactPhotoUrl, callback);
            }
        }
        return bmImg;
    }

    /**
     * Copies the twelve editable profile fields only; id, username, password, templateId,
     * contactPhotoUrl, the video fields and twilioNumber keep their current values.
     */
    public void update(User that) {
        dealerName = that.dealerName;
        email = that.email;
        jobTitle = that.jobTitle;
        phoneNumber = that.phoneNumber;
        videoScrollingText = that.videoScrollingText;
        mailSubject = that.mailSubject;
        signature = that.signature;
        contactName = that.contactName;
        contactEmail = that.contactEmail;
        contactPhone = that.contactPhone;
        urlSite = that.urlSite;
        contactText = that.contactText;
    }

    /**
     * Builds {"user":{...},"template":{...}}; signature, videoScrollingText and twilioNumber are
     * not included, and contactEmail goes out as "contact_mail".
     */
    public String getPayload() {
        JSONObject jsonUser = null;
        JSONObject jsonTemplate;
        try {
            JSONObject json = new JSONObject();
            jsonUser = new JSONObject();
            // With Android's JSONObject, putting a null value removes the key, so null fields are
            // left out rather than sent as null.
            jsonUser.put("dealer_name", dealerName);
            jsonUser.put("email", email);
            jsonUser.put("job_title", jobTitle);
            jsonUser.put("phone_number", phoneNumber);

            // A null or empty password leaves the key out instead of sending an empty string.
            if (password != null && password.length() > 0) {
                jsonUser.put("password", password);
            }
            jsonUser.put("email_subject", mailSubject);

            jsonTemplate = new JSONObject();
            jsonTemplate.put("id", templateId);
            jsonTemplate.put("contact_text", contactText);
            jsonTemplate.put("contact_name", contactName);
            jsonTemplate.put("contact_mail", contactEmail);
            jsonTemplate.put("contact_phone", contactPhone);
            jsonTemplate.put("url_site", urlSite);

            json.put("user", jsonUser);
            json.put("template", jsonTemplate);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON throws; callers get null instead of a body.
        return null;
    }

    public void setTwilioNumber(String twilioNumber) {
        this.twilioNumber = twilioNumber;
    }

    public String getTwilioNumber() {
        return twilioNumber;
    }
}
