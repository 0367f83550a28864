/*
 * Holds one signed-in user's working state in memory: the user, API token and feature flags, the
 * dealer list and selection, the stock inventory with an optional text filter, and the media being
 * assembled for a message. Recording screens append clip paths to the work item list and may mark
 * some as informational. The combined video is either set directly or taken from the single
 * remaining non-informational clip. Photos, additional pictures and silhouette shots are kept as
 * file paths, and the clear methods delete those files before emptying the collections. Apart from
 * getCurrentWorkItemsNotInformational, the collection getters return the live fields, so callers
 * share and mutate the same lists.
 */
package com.dormetia.logic;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dormetia.activities.vlr.VinContact;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.VideoSender;
import com.dormetia.support.Theme;
import com.dormetia.support.Tutorial;
import com.dormetia.support.User;
import com.dormetia.support.VideoIntroOutro;
import com.dormetia.support.ZipwhipCredential;
import com.jaltelix.util.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields marked transient are skipped by Java serialization, so after deserialization they come
 * back as null or false; every other field is written with the session.
 */
public class Session implements Serializable {

    private static final String TAG = "Session";

    private User user;
    private App selectedApp;
    private Dealer userDealership;
    private boolean isLogout;
    /**
     * Ordered clip paths. addVideoUriAt and changeUrisPosition rearrange it, and a path here may
     * also appear in currentWorkItemsInformational.
     */
    private List<String> currentWorkItems = new LinkedList<>();
    /**
     * Marks paths as informational. Membership is tested by string equality against
     * currentWorkItems in getCurrentWorkItemsNotInformational.
     */
    private List<String> currentWorkItemsInformational = new LinkedList<>();
    private List<StockItem> stockItems = new LinkedList<>();

    private Dealer selectedDealer;
    private boolean hasVinSolutions;
    private String vinSolutionsAccessToken;

    private VideoIntroOutro videoIntro;
    private VideoIntroOutro videoOutro;
    /**
     * A null value means no combined video has been chosen yet; getVideoCombinedUri may fill it in
     * lazily from the work items.
     */
    private String videoCombinedUri;

    private boolean hasAOVAccess;
    private boolean hasCMAAccess;
    private boolean hasOMRAccess;
    private boolean hasCMHAccess;
    private boolean hasTextMessage;
    private boolean hasHtmlEmail;
    private boolean hasSendCustomVideoLibraryAccess;

    private List<Theme> templates;
    private Contact selectedContact;
    private boolean withAudio;
    private boolean audioRecorded = false;
    private StockItem currentStockItem;
    private String flashMode;
    private List<PhotoItem> pictures = new LinkedList<>();

    private String token;
    private boolean useFade;
    private boolean hasCrmFirstContact;
    private boolean hasZipWhip;

    private List<PhotoItem> additionalPictures = new LinkedList<>();

    private HashMap<Integer, Silhouette> silhouettePictures = new HashMap<>();

    private VideoSender.VideoSenderCallback videoSenderCallback;

    private List<CRM> crms = new ArrayList<>();

    private boolean firstContactAction;
    private boolean textingSent;

    public String getVinSolutionsAccessToken() {
        return vinSolutionsAccessToken;
    }

    public void setVinSolutionsAccessToken(String vinSolutionsAccessToken) {
        this.vinSolutionsAccessToken = vinSolutionsAccessToken;
    }

    public boolean isHasVinSolutions() {
        return hasVinSolutions;
    }

    public void setHasVinSolutions(boolean hasVinSolutions) {
        this.hasVinSolutions = hasVinSolutions;
    }

    private boolean voiceOverWithMusic;
    private boolean unityWorksVideo;

    private List<Tutorial> tutorials = new ArrayList<>();

    /**
     * Kept out of serialization, so it is null after a deserialized session is restored until
     * setCRMCustomer runs again.
     */
    private transient JSONObject crmCustomer;
    private VinContact vinContact;

    private List<ZipwhipCredential> zipwhipCredentials = new ArrayList<>();

    private boolean useLinkFromInventory;

    private int videoSenderStockId;
    private boolean hasView360;

    private int stepNumber;
    private int stepNumberBackup;

    private RepairItem repairItem;

    private List<Dealer> availableDealers = new LinkedList<>();

    private boolean appInBackgroud;

    private transient boolean videoFromCameraRoll;
    private transient boolean stockItemsOnlyWithVideo;

    private int videoSequencesDuration;

    private transient boolean continueWorkInProgress;

    public List<CRM> getCrms() {
        return crms;
    }

    public int getVideoSenderStockId() {
        return videoSenderStockId;
    }

    public void setVideoSenderStockId(int videoSenderStockId) {
        this.videoSenderStockId = videoSenderStockId;
    }

    public List<Tutorial> getTutorials() {
        return tutorials;
    }

    /**
     * Skips a tutorial whose getId matches, compared with ==, one already stored, so adding the
     * same id twice keeps only the first instance.
     */
    public void addTutorial(Tutorial tutorial) {
        boolean add = true;
        for (Tutorial t : tutorials) {
            if (t.getId() == tutorial.getId()) {
                add = false;
                break;
            }
        }
        if (add)
            tutorials.add(tutorial);
    }

    public List<ZipwhipCredential> getZipwhipCredentials() {
        return zipwhipCredentials;
    }

    public void setZipwhipCredentials(List<ZipwhipCredential> zipwhipCredentials) {
        this.zipwhipCredentials = zipwhipCredentials;
    }

    public Contact getSelectedContact() {
        return selectedContact;
    }

    public void setSelectedContact(Contact selectedContact) {
        this.selectedContact = selectedContact;
    }

    public boolean isTextingSent() {
        return textingSent;
    }

    public void setTextingSent(boolean textingSent) {
        this.textingSent = textingSent;
    }

    public void setContinueWorkInProgress(boolean continueWorkInProgress) {
        this.continueWorkInProgress = continueWorkInProgress;
    }

    public boolean isContinueWorkInProgress() {
        return continueWorkInProgress;
    }


    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public int getStepNumberBackup() {
        return stepNumberBackup;
    }

    public void setStepNumberBackup(int stepNumberBackup) {
        this.stepNumberBackup = stepNumberBackup;
    }

    /**
     * Sorts the full list in place, not the filtered one. Because Collections.sort is stable,
     * items with equal makes keep their insertion order.
     */
    public void sortStockItems() {
        Collections.sort(stockItems, new Comparator<StockItem>() {
            @Override
            public int compare(StockItem stockItemA, StockItem stockItemB) {
                // A null make is treated as the empty string, so such items sort before all named
                // makes.
                String makeA = stockItemA.getMake();
                if (makeA == null)
                    makeA = "";
                String makeB = stockItemB.getMake();
                if (makeB == null)
                    makeB = "";
                // Uppercasing both sides makes the order case-insensitive: makes "ford", null and
                // "BMW" end up as null, "BMW", "ford".
                return makeA.toUpperCase().compareTo(makeB.toUpperCase());
            }
        });
    }

    public void setRepairItem(RepairItem repairItem) {
        this.repairItem = repairItem;
    }

    public RepairItem getRepairItem() {
        return repairItem;
    }

    public void setVideoFromCameraRoll(boolean videoFromCameraRoll) {
        this.videoFromCameraRoll = videoFromCameraRoll;
    }

    public boolean isVideoFromCameraRoll() {
        return videoFromCameraRoll;
    }

    public void setStockItemsOnlyWithVideo(boolean stockItemsOnlyWithVideo) {
        this.stockItemsOnlyWithVideo = stockItemsOnlyWithVideo;
    }

    public boolean isStockItemsOnlyWithVideo() {
        return stockItemsOnlyWithVideo;
    }

    /**
     * Deletes the files behind the clips, the intro and outro, the additional pictures and the
     * silhouette shots, then resets the combined video and the audio flag. Informational items and
     * the main pictures list are not touched here; clearInformationalItems and clearPictures
     * handle those.
     */
    public void clearWorkItems(Activity activity) {
        for (String uri : getCurrentWorkItems())
            Helpers.deleteFile(uri);
        // The list is emptied only after every path in it has been passed to deleteFile.
        currentWorkItems.clear();
        if (videoIntro != null) {
            Helpers.deleteFile(videoIntro.getUri());
            videoIntro = null;
        }
        if (videoOutro != null) {
            Helpers.deleteFile(videoOutro.getUri());
            videoOutro = null;
        }
        if (additionalPictures != null) {
            for (PhotoItem photoItem : additionalPictures)
                Helpers.deleteFile(photoItem.getPath());
            additionalPictures.clear();
        }
        if (silhouettePictures != null) {
            for (Silhouette silhouette : silhouettePictures.values())
                Helpers.deleteFile(silhouette.getImagePath());
            silhouettePictures.clear();
        }
        // The combined path may have been adopted from one of the clips just deleted, so it is
        // dropped to avoid pointing at a removed file.
        setVideoCombined(null);
        setWithAudio(false);
    }

    /**
     * Resolves the content Uri to a file path and reports a match only on exact string equality
     * with the intro or outro path. A path that differs only in form, such as a different prefix,
     * is not matched.
     */
    public boolean isIntroOrOutro(Uri data, Context context) {
        String path = Helpers.getFilePath(data, context);
        Log.d(TAG, path);
        if (videoIntro != null) {
            Log.d(TAG, videoIntro.getUri());
            if (videoIntro.getUri().equals(path))
                return true;
        }
        if (videoOutro != null) {
            Log.d(TAG, videoOutro.getUri());
            if (videoOutro.getUri().equals(path))
                return true;
        }
        return false;
    }

    public boolean isVoiceOverWithMusic() {
        return voiceOverWithMusic;
    }

    public void setVoiceOverWithMusic(boolean voiceOverWithMusic) {
        this.voiceOverWithMusic = voiceOverWithMusic;
    }

    public boolean isUseFade() {
        return useFade;
    }

    public void setUseFade(boolean useFade) {
        this.useFade = useFade;
    }

    public void setUseLinkFromInventory(boolean useLinkFromInventory) {
        this.useLinkFromInventory = useLinkFromInventory;
    }

    public boolean isUseLinkFromInventory() {
        return useLinkFromInventory;
    }

    public void setFirstContactAction(boolean firstContactAction) {
        this.firstContactAction = firstContactAction;
    }

    public boolean isFirstContactAction() {
        return firstContactAction;
    }

    public void setHasView360(boolean hasView360) {
        this.hasView360 = hasView360;
    }

    public boolean isHasView360() {
        return hasView360;
    }

    public void setVideoSenderCallback(VideoSender.VideoSenderCallback videoSenderCallback) {
        this.videoSenderCallback = videoSenderCallback;
    }

    public VideoSender.VideoSenderCallback getVideoSenderCallback() {
        return videoSenderCallback;
    }

    public void setTemplates(List<Theme> templates) {
        this.templates = templates;
    }

    public List<Theme> getTemplates() {
        return templates;
    }

    public void setUnityWorksVideo(boolean unityWorksVideo) {
        this.unityWorksVideo = unityWorksVideo;
    }

    public boolean isUnityWorksVideo() {
        return unityWorksVideo;
    }

    public void setCRMCustomer(JSONObject crmCustomer) {
        this.crmCustomer = crmCustomer;
    }

    public JSONObject getCrmCustomer() {
        return crmCustomer;
    }

    public void setVinContact(VinContact vinContact) {
        this.vinContact = vinContact;
    }

    public VinContact getVinContact() {
        return vinContact;
    }

    public void setIsAppInBackground(boolean isAppInBackgroud) {
        this.appInBackgroud = isAppInBackgroud;
    }

    public boolean isAppInBackgroud() {
        return appInBackgroud;
    }

    /**
     * The id and name keys are required: getInt and getString throw JSONException when they are
     * absent. The other keys are optional and stay unset or null when missing or JSON null. No
     * duplicate check is made, so the same object added twice gives two entries.
     */
    public void addDealer(JSONObject obj) throws JSONException {
        Dealer dealer = new Dealer(obj.getInt("id"), obj.getString("name"),
                obj.isNull("sms_signature") ? null : obj.getString("sms_signature"),
                obj.isNull("email_subject") ? null : obj.getString("email_subject")
        );
        if (!obj.isNull("static_images_count"))
            dealer.setStaticPhotosCount(obj.getInt("static_images_count"));
        if (!obj.isNull("crm_email_cc"))
            dealer.setCrmEmailCC(obj.getString("crm_email_cc"));
        availableDealers.add(dealer);
    }

    /**
     * Requires a selected dealer. The AOV limit is 50 minus the dealer's static photo count, for
     * example 50 − 12 = 38.
     */
    public int getAOVMaxPhotos() {
        return 50 - selectedDealer.getStaticPhotosCount();
    }

    public List<Dealer> getAvailableDealers() {
        return availableDealers;
    }

    public void clearDealers() {
        availableDealers.clear();
    }

    public void selectDealer(Dealer dealer) {
        this.selectedDealer = dealer;
    }

    public Dealer getSelectedDealer() {
        return selectedDealer;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Prefixes the stored token with a fixed word. If no token has been set, string concatenation
     * makes the result end in the text "null".
     */
    public String getAuthorization() {
        return "Value " + token;
    }

    public boolean isHasAOVAccess() {
        return hasAOVAccess;
    }

    public void setHasAOVAccess(boolean hasAOVAccess) {
        this.hasAOVAccess = hasAOVAccess;
    }

    public boolean isHasCMAAccess() {
        return hasCMAAccess;
    }

    public void setHasCMAAccess(boolean hasCMAAccess) {
        this.hasCMAAccess = hasCMAAccess;
    }

    public boolean isHasOMRAccess() {
        return hasOMRAccess;
    }

    public void setHasOMRAccess(boolean hasOMRAccess) {
        this.hasOMRAccess = hasOMRAccess;
    }

    public boolean isHasCMHAccess() {
        return hasCMHAccess;
    }

    public void setHasCMHAccess(boolean hasCMHAccess) {
        this.hasCMHAccess = hasCMHAccess;
    }

    public boolean isHasSendCustomVideoLibraryAccess() {
        return hasSendCustomVideoLibraryAccess;
    }

    public void setHasSendCustomVideoLibraryAccess(boolean hasSendCustomVideoLibraryAccess) {
        this.hasSendCustomVideoLibraryAccess = hasSendCustomVideoLibraryAccess;
    }

    public boolean isHasHtmlEmail() {
        return hasHtmlEmail;
    }

    public void setHasHtmlEmail(boolean hasHtmlEmail) {
        this.hasHtmlEmail = hasHtmlEmail;
    }

    public boolean isHasTextMessage() {
        return hasTextMessage;
    }

    public void setHasTextMessage(boolean hasTextMessage) {
        this.hasTextMessage = hasTextMessage;
    }

    public void setHasZipWhip(boolean hasZipWhip) {
        this.hasZipWhip = hasZipWhip;
    }

    public boolean isHasZipWhip() {
        return hasZipWhip;
    }

    public boolean isHasCrmFirstContact() {
        return hasCrmFirstContact;
    }

    public void setHasCrmFirstContact(boolean hasCrmFirstContact) {
        this.hasCrmFirstContact = hasCrmFirstContact;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public App getSelectedApp() {
        // A null selection reads as AOV here, while isServiceApp below tests the raw field.
        return selectedApp == null ? App.AOV : selectedApp;
    }

    public boolean isServiceApp() {
        // Only OMR and CMH count as service apps. An unset app returns false even though
        // getSelectedApp reports AOV.
        return selectedApp == App.OMR || selectedApp == App.CMH;
    }

    public void setSelectedApp(App selectedApp) {
        this.selectedApp = selectedApp;
    }

    public Dealer getUserDealership() {
        return userDealership;
    }

    public void setUserDealership(Dealer userDealership) {
        this.userDealership = userDealership;
    }

    public void setIsLogout(boolean isLogout) {
        this.isLogout = isLogout;
    }

    public boolean isLogout() {
        return isLogout;
    }

    public void addVideoUri(String uri) {
        currentWorkItems.add(uri);
    }

    /**
     * The index must lie between 0 and the current size inclusive, or the list throws
     * IndexOutOfBoundsException.
     */
    public void addVideoUriAt(int index, String uri) {
        currentWorkItems.add(index, uri);
    }

    public List<String> getCurrentWorkItems() {
        return currentWorkItems;
    }

    /**
     * Builds a new list each call, keeping the order of currentWorkItems. Example: items [a, b, c]
     * with b informational gives [a, c].
     */
    public List<String> getCurrentWorkItemsNotInformational() {
        List<String> items = new ArrayList<>();
        for (String uri : currentWorkItems) {
            if (!currentWorkItemsInformational.contains(uri))
                items.add(uri);
        }
        return items;
    }

    public void addVideoUriInformational(String uri) {
        Log.d(TAG, "[CUSTOM VIDEO LIBRARY][addVideoUriInformational] Video path: " + uri);
        currentWorkItemsInformational.add(uri);
    }

    public List<String> getCurrentWorkItemsInformational() {
        // Logs the size and every path on each call; the list returned is the live field.
        Log.d(TAG, "[CUSTOM VIDEO LIBRARY][getCurrentWorkItemsInformational] size: " + currentWorkItemsInformational.size());
        for (String uri : currentWorkItemsInformational) {
            Log.d(TAG, "[CUSTOM VIDEO LIBRARY][getCurrentWorkItemsInformational] Video path: " + uri);
        }
        return currentWorkItemsInformational;
    }

    /**
     * Deletes the informational files and forgets them. The same paths, if also present in
     * currentWorkItems, remain in that list.
     */
    public void clearInformationalItems() {
        for (String uri : currentWorkItemsInformational)
            Helpers.deleteFile(uri);
        currentWorkItemsInformational.clear();
    }

    public void setVideoIntro(VideoIntroOutro videoIntroOutro) {
        this.videoIntro = videoIntroOutro;
    }

    public void setVideoOutro(VideoIntroOutro videoIntroOutro) {
        this.videoOutro = videoIntroOutro;
    }

    public VideoIntroOutro getVideoIntro() {
        return videoIntro;
    }

    public VideoIntroOutro getVideoOutro() {
        return videoOutro;
    }

    public void setVideoCombined(String uri) {
        videoCombinedUri = uri;
    }

    public void setWithAudio(boolean state) {
        withAudio = state;
    }

    public boolean isWithAudio() {
        return withAudio;
    }

    /**
     * Tests the raw field only, so it stays false until setVideoCombined runs or
     * getVideoCombinedUri has cached a single clip.
     */
    public boolean hasVideoCombined() {
        return videoCombinedUri != null;
    }

    /**
     * When nothing is set and exactly one non-informational clip exists, that clip is stored as
     * the combined video, so later hasVideoCombined calls return true. With zero or several such
     * clips, null is returned and nothing is stored.
     */
    public String getVideoCombinedUri() {
        if (videoCombinedUri == null) {
            if (getCurrentWorkItemsNotInformational().size() == 1)
                videoCombinedUri = getCurrentWorkItemsNotInformational().get(0);
        }
        return videoCombinedUri;
    }

    public void setAudioRecorded(boolean audioRecorded) {
        this.audioRecorded = audioRecorded;
    }

    public boolean isAudioRecorded() {
        return audioRecorded;
    }

    public void addStockItem(StockItem stockItem) {
        stockItems.add(stockItem);
    }

    /**
     * While a filter is applied, the filtered list is returned instead of the full list, even
     * when it matched nothing.
     */
    public List<StockItem> getStockItems() {
        if (stockFilterApplied)
            return filteredStockItems;
        return stockItems;
    }

    public void clearStockItems() {
        stockItems.clear();
    }

    public void setCurrentStockItem(StockItem stockItem) {
        currentStockItem = stockItem;
    }

    public StockItem getCurrentStockItem() {
        return currentStockItem;
    }

    /**
     * Keeps a running total in milliseconds and returns it: adding 1500 and then 2000 from zero
     * returns 1500, then 3500. resetVideoSequencesDuration sets it back to zero.
     */
    public int addVideoSequencesDuration(int ms) {
        videoSequencesDuration += ms;
        return videoSequencesDuration;
    }

    public void resetVideoSequencesDuration() {
        videoSequencesDuration = 0;
    }

    public void printCurrentWorkItems() {
        if (currentWorkItems != null) {
            for (String w : currentWorkItems)
                Log.d(TAG, "" + w);
        }
    }

    /**
     * Swaps the first occurrences of the two paths. If either path is missing, indexOf returns -1
     * and the list is left unchanged.
     */
    public void changeUrisPosition(String uriA, String uriB) {
        int indexA = currentWorkItems.indexOf(uriA);
        int indexB = currentWorkItems.indexOf(uriB);
        Log.d(TAG, "changeUrisPosition indexA " + indexA + ", indexB " + indexB);
        if (indexA >= 0 && indexB >= 0)
            Collections.swap(currentWorkItems, indexA, indexB);
    }

    public void setFlashMode(String mode) {
        this.flashMode = mode;
    }

    public String getFlashMode() {
        // Lazily defaults to "auto" and stores it, so later calls return the same value until
        // setFlashMode replaces it.
        if (flashMode == null)
            flashMode = "auto";
        return flashMode;
    }

    public List<PhotoItem> getPictures() {
        return pictures;
    }

    public void addPicture(PhotoItem picture) {
        pictures.add(picture);
    }

    /**
     * Both branches place the photo at position 0; on an empty list an append has the same effect.
     */
    public void insertPictureFirst(PhotoItem photoItem) {
        if (pictures.size() == 0)
            pictures.add(photoItem);
        else
            pictures.add(0, photoItem);
    }

    /**
     * Each collection is cleared in its own try block, so an exception while deleting the main
     * pictures is logged and the additional and silhouette pictures are still processed. A
     * collection whose loop throws is not cleared.
     */
    public void clearPictures() {
        try {
            for (PhotoItem item : pictures)
                Helpers.deleteFile(item.getPath());
            pictures.clear();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        try {
            for (PhotoItem item : additionalPictures)
                Helpers.deleteFile(item.getPath());
            additionalPictures.clear();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        try {
            for (Silhouette item : silhouettePictures.values())
                Helpers.deleteFile(item.getImagePath());
            silhouettePictures.clear();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Stored by reference as given; its length is not checked against the pictures list.
     */
    private boolean[] picturesChecked;

    public void setPicturesChecked(boolean[] checks) {
        picturesChecked = checks;
    }

    public boolean[] getPicturesChecked() {
        return picturesChecked;
    }

    /**
     * A snapshot built by applyStockFilter. Items added to or cleared from stockItems later are
     * not reflected until the filter is applied again.
     */
    private List<StockItem> filteredStockItems = new LinkedList<>();
    private boolean stockFilterApplied;

    /**
     * Always filters the full list, never the previous result, so successive calls do not narrow
     * one another. Matching is delegated to StockItem.contains for each item.
     */
    public void applyStockFilter(String filter) {
        stockFilterApplied = true;
        filteredStockItems.clear();
        for (StockItem stockItem : stockItems) {
            if (stockItem.contains(filter))
                filteredStockItems.add(stockItem);
        }
    }

    /**
     * After this, getStockItems returns the full list again.
     */
    public void clearStockFilter() {
        stockFilterApplied = false;
        filteredStockItems.clear();
    }

    public void additionalPicture(PhotoItem photoItem) {
        additionalPictures.add(photoItem);
    }

    public List<PhotoItem> getAdditionalPictures() {
        return additionalPictures;
    }

    /**
     * Keyed by silhouette id; a second picture for the same silhouette replaces the first without
     * deleting its file.
     */
    public void putSilhouettePicture(int silhouetteId, Silhouette silhouette) {
        silhouettePictures.put(silhouetteId, silhouette);
    }

    public Silhouette getSilhouettePicture(int silhouetteId) {
        return silhouettePictures.get(silhouetteId);
    }

    public HashMap<Integer, Silhouette> getSilhouettePictures() {
        return silhouettePictures;
    }

    /**
     * Example: with a signature "Sales Team" the result is "Sales Team: " followed by the link.
     * With no signature, the link is returned alone.
     */
    public String getFormattedSignatureWithLink(String link) {
        String signature = getSignature();
        return signature != null ? String.format("%s: %s", signature, link) : link;
    }

    /**
     * The user's signature takes priority over the selected dealer's. The user must be set before
     * calling. A null result means neither has a signature.
     */
    public String getSignature() {
        if (user.hasSignature())
            return user.getSignature();
        else if (selectedDealer != null && selectedDealer.hasSignature())
            return selectedDealer.getSignature();
        return null;
    }

    /**
     * Resets only the logout and UnityWorks flags and empties the dealer and Zipwhip credential
     * lists. The token, user, media and other state keep their values.
     */
    public void close() {
        isLogout = false;
        unityWorksVideo = false;
        availableDealers.clear();
        zipwhipCredentials.clear();

    }

    /**
     * Selectable app modes. getSelectedApp falls back to AOV, and isServiceApp treats only OMR and
     * CMH as service apps.
     */
    public enum App implements Serializable {
        AOV,
        CMA,
        OMR,
        V360,
        CMH
    }

}
