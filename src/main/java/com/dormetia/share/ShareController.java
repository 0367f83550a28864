/*
 * Runs one share of a vehicle or service video at a time from a single shared instance. A caller
 * starts with stock/video ids or a page link; a link is first turned into a stock id by a
 * background POST. CRMManager then runs its check, and ShareDialog shows buttons for plain email,
 * HTML email, CRM, text, a generic send or the video library. The fields hold the activity, ids,
 * images, cached link, listener and waiting flags between these async steps. The host must forward
 * onResume and onActivityResult so returns from outside apps end the share or reopen the options,
 * and closeSendingOptions clears the state.
 */
package com.dormetia.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.dormetia.App;
import com.dormetia.activities.apps.EmailActivity;
import com.dormetia.activities.apps.crms.CRMsActivity;
import com.dormetia.activities.crm.CRMManager;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.dialog.SelectTemplateDialog;
import com.dormetia.enums.Constant;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.Utils;
import com.dormetia.logic.Session;
import com.dormetia.network.RestUtils;
import com.dormetia.support.Theme;
import com.jaltelix.logger.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ShareController implements Constant {
    private static final String TAG = ShareController.class.getSimpleName();
    private int stockId;
    private int videoId;
    private SelectTemplateDialog templateDialog;
    OnShareControllerListener onShareControllerListener;
    /**
     * Set when a send falls back to the default mail client or when Share.url returns false;
     * onResume compares waitingDefaultMailActivityTime against the clock to decide whether the
     * mail app really ran.
     */
    private boolean waitingDefaultMailActivity;
    private long waitingDefaultMailActivityTime;
    /**
     * Set just before the in-app texting screen opens, so the next onResume reads textActivitySent
     * instead of treating the return as a failed send.
     */
    private boolean waitingTextActivity;
    /**
     * Holds the texting screen's outcome until onResume reads it once and resets it to false.
     */
    private boolean textActivitySent;

    private boolean waitingActionSend;

    public void setOnShareControllerListener(OnShareControllerListener onShareControllerListener) {
        this.onShareControllerListener = onShareControllerListener;
    }

    /**
     * Called from outside this class; the value only matters when waitingTextActivity is set, and
     * onResume consumes it on the next resume.
     */
    public void setTextActivitySent(boolean textActivitySent) {
        this.textActivitySent = textActivitySent;
    }

    private static ShareController instance;

    /**
     * Creates the instance lazily on first call; the constructor is private, so this is the only
     * way to obtain the controller.
     */
    public static ShareController getInstance() {
        if (instance == null)
            instance = new ShareController();
        return instance;
    }

    private App app;
    private Session session;
    private com.dormetia.activities.common.BaseActivity ctrl;
    private ShareDialog mShareDialog;

    /**
     * App and Session are captured once here and used by every later share made through this
     * instance.
     */
    private ShareController() {
        app = App.getInstance();
        session = app.getSession();
    }

    private View shareDialog;
    /**
     * Image links appended to plain-text bodies by getPlainBody; null or empty adds nothing.
     */
    private List<String> imagesUrl;
    /**
     * Cached share link: null means it has not been fetched yet, so the first option that needs it
     * calls getUrlToShare and later options reuse the result.
     */
    private String videoUrl;

    /**
     * Decides on each resume whether the outside activity just left finished the send. A pending
     * CRM return wins, then the texting screen, then the default mail client. If none is pending,
     * success is false and the options are shown again, which does nothing once
     * closeSendingOptions has cleared ctrl.
     */
    public void onResume() {
        boolean sendCompleted = false;
        boolean success = true;
        // Returns del CRM (prioridad)
        if (CRMManager.getInstance().isWaitingCRMActivity()) {
            CRMManager.getInstance().setWaitingCRMActivity(false);
            success = CRMManager.getInstance().isSent();
        } else if (waitingTextActivity) {
            waitingTextActivity = false;
            success = textActivitySent;
            textActivitySent = false;
        } else if (waitingDefaultMailActivity) {
            // A return within 5000 ms of opening the mail client counts as a failed launch. For
            // example, a resume 2 s after opening shows the options and an error, while one 8 s
            // after counts as sent. The flag stays set here, so a later resume is measured against
            // the same start time.
            if (System.currentTimeMillis() - waitingDefaultMailActivityTime < 5 * 1000) {
                success = false;
                showSendingOptions();
                ctrl.showError("There was an error sending email. If you selected \"Plain Text E-mail\", please make sure your device has an e-mail account setup. This option will use the defaults phone e-mail client.");
                return;
            } else {
                waitingDefaultMailActivity = false;
            }
        } else {
            success = false;
        }
        if (success) {
            sendCompleted = true;
        }

        if (sendCompleted) {
            if (onShareControllerListener != null) {
                onShareControllerListener.onCompleted();
            }
            closeSendingOptions();
        } else {
            showSendingOptions();
        }
    }

    /**
     * Only the request code used by Share is handled. RESULT_OK completes and closes the share;
     * any other result is just logged, and the share stays open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ShareController.onActivityResult");
        if (requestCode == Share.SHARE_ACTION_SEND_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "ACTION_SEND OK");
                if (onShareControllerListener != null) {
                    onShareControllerListener.onCompleted();
                }
                closeSendingOptions();
            } else {
                Log.d(TAG, "ACTION_SEND CANCELED");
            }
        }
    }

    /**
     * Stock-only shares pass videoId 0, which makes the video-library option refuse later.
     */
    public void shareCmaOmrVideoImages(int stockId, List<String> imagesUrl, com.dormetia.activities.common.BaseActivity activity) {
        shareCmaOmrVideoImages(0, stockId, imagesUrl, activity);
    }

    /**
     * Posted to the UI handler so the activity, the progress dialog and the ids are set on the UI
     * thread before the CRM check. videoUrl is reset so that a link cached by an earlier share is
     * not reused.
     */
    public void shareCmaOmrVideoImages(int videoId, int stockId, List<String> imagesUrl, com.dormetia.activities.common.BaseActivity activity) {
        app.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                ctrl = activity;
                ctrl.showProgressDialog(null);
                ShareController.this.stockId = stockId;
                ShareController.this.videoId = videoId;
                ShareController.this.imagesUrl = imagesUrl;
                videoUrl = null;
                checkCRM();
            }
        });
    }

    public void shareAovUrl(String url, com.dormetia.activities.common.BaseActivity activity) {
        getData("GET_VIDEO_PAGE", url, activity);
    }

    public void shareUnityWorksUrl(String url, com.dormetia.activities.common.BaseActivity activity) {
        getData("GET_VIDEO_PAGE_UW", url, activity);
    }

    /**
     * info picks the server-side lookup ("GET_VIDEO_PAGE" or "GET_VIDEO_PAGE_UW"). The stock_id it
     * returns replaces stockId before the CRM check. A link share has no video, so videoId is 0.
     */
    private void getData(String info, String url, final com.dormetia.activities.common.BaseActivity activity) {
        app.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                ctrl = activity;
                ctrl.showProgressDialog(null);
                videoId = 0;
                // The order of the arguments matters: doInBackground reads params[0] as info and
                // params[1] as url.
                new GetVideoData().execute(info, url);
            }
        });
    }

    /**
     * Posts dealer id, info and url as JSON in the background, then reads data.stock_id on the UI
     * thread. For example, {"data":{"stock_id":123}} sets stockId to 123 and continues to the CRM
     * check.
     */
    private class GetVideoData extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            ctrl.showProgressDialog(null);
        }

        @Override
        protected String doInBackground(String... params) {
            String info = params[0];
            String url = params[1];
            try {
                JSONObject json = new JSONObject();
                json.put("dealerID", session.getSelectedDealer().getId());
                json.put("info", info);
                json.put("url", url);

                StringEntity entity = new StringEntity(json.toString(), "UTF-8");

                // Timeout of 30 * 1000 = 30000 ms; any exception, including JSON building, returns
                // null, which onPostExecute turns into the error message.
                return RestUtils.doPost(entity, "https://appadmin.share-service.example/res-tful/pulls", session.getAuthorization(), "application/json", 30 * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d(TAG, String.valueOf(response));
            try {
                JSONObject mainObject = new JSONObject(response);
                JSONObject jsonData = mainObject.getJSONObject("data");
                stockId = jsonData.getInt("stock_id");
                checkCRM();
            } catch (Exception ex) {
                // A failed request (null response) or a reply without data ends in an error,
                // which also hides the progress dialog.
                ex.printStackTrace();
                ctrl.showError("Error getting the video.");
            }
        }
    }

    /**
     * The CRM check must finish before the options appear. On error with no activity set, the
     * message goes to App.dispatchMessage with code 1001 instead of a dialog.
     */
    private void checkCRM() {
        CRMManager.getInstance().checkCRM(new CRMManager.CRMManagerCheckListener() {
            @Override
            public void onDone() {
                showSendingOptions();
            }

            @Override
            public void onError(String errorMessage) {
                if (ctrl == null) {
                    App.getInstance().dispatchMessage(1001, errorMessage);
                } else {
                    ctrl.showError(errorMessage);
                }
            }
        });
    }

    /**
     * Does nothing once ctrl is null, which lets onResume and the cancel callback call it after
     * the share has closed. Each call shows a fresh dialog and binds every button again. All
     * buttons except CRM first post a hide of the dialog.
     */
    private void showSendingOptions() {
        if(ctrl == null) return;
        ctrl.dismissProgressDialog();
        mShareDialog = ShareDialog.showShare(ctrl);
        mShareDialog.getButtonPlainTextEmail().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeDialogView();
                plainTextEmail();
            }
        });
        mShareDialog.getButtonTextMessage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeDialogView();
                textMessage();
            }
        });

        // The link is fetched on the job handler to keep network work off the UI thread, then the
        // plain body is handed to Share.url on the UI thread. When Share.url returns false, the
        // same 5-second mail check applies on resume.
        mShareDialog.getButtonMore().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDialogView();
                ctrl.showProgressDialog(null);
                app.getJobHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoUrl == null) {
                            videoUrl = getUrlToShare();
                        }
                        // Without a link (the page could not be fetched) an error replaces the
                        // send; it also hides the progress dialog.
                        if (videoUrl == null) {
                            ctrl.showError("Error getting the video link.");
                            return;
                        }
                        ctrl.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ctrl.dismissProgressDialog();
                                final String urlToShare = getPlainBody(videoUrl, imagesUrl);
                                if (!Share.url(ctrl, urlToShare, "AOV", getSubject())) {
                                    waitingDefaultMailActivity = true;
                                    waitingDefaultMailActivityTime = System.currentTimeMillis();
                                }
                            }
                        });
                    }
                });

            }
        });
        // The listener decides the outcome through the callback: true ends the share, false shows
        // the options again. Without a listener the share simply ends.
        mShareDialog.getButtonCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialogView();
                        if (onShareControllerListener != null) {
                            onShareControllerListener.onCancel(new OnCancelResponseListener() {
                                @Override
                                public void cancel(boolean forceCancel) {
                                    if (forceCancel) {
                                        closeSendingOptions();
                                    } else {
                                        showSendingOptions();
                                    }
                                }
                            });
                        } else {
                            closeSendingOptions();
                        }
                    }
                });
            }
        });
        // The HTML email is only built after a template is picked in SelectTemplateDialog; closing
        // that dialog without a click sends nothing.
        mShareDialog.getButtonHtmlTextEmail().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDialogView();
                ctrl.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        templateDialog = new SelectTemplateDialog(ctrl, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                htmlEmail();
                            }
                        });

                        templateDialog.show();
                    }
                });
            }
        });

        // Unlike the other buttons, this one leaves the share dialog on screen while crm() runs.
        mShareDialog.getButtonCrm().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crm();
            }
        });

        mShareDialog.getButtonVideoLibrary().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDialogView();
                sendCustomVideoLibrary();
            }
        });
    }

    /**
     * Needs the library-access permission and a positive videoId. Link shares and the stock-only
     * overload set videoId to 0, so they get the "not available" alert instead of a request.
     */
    private void sendCustomVideoLibrary() {
        if (!session.isHasSendCustomVideoLibraryAccess()) {
            ctrl.showAlert("You don't have access to this functionality. Please contact the administrator for more information.");
            return;
        }
        if (videoId <= 0) {
            ctrl.showAlert("This functionality is not available for Service.");
            return;
        }
        ctrl.showProgressDialog(null);
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("info", "SET_VIDEO_FOR_SEND_TO_LIBRARY");
                    jsonObject.put("videoId", videoId);
                    StringEntity json = new StringEntity(jsonObject.toString());
                    String response = RestUtils.doPost(json, "https://appadmin.share-service.example/res-tful/pulls", session.getAuthorization(), "application/json");

                    // The response is logged only and not parsed. Afterwards the flow follows the
                    // same listener decision as Cancel, and a failure ends in an error, which also
                    // hides the progress dialog.
                    Log.d(TAG, response);

                    app.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ctrl.dismissProgressDialog();
                            if (onShareControllerListener != null) {
                                onShareControllerListener.onCancel(new OnCancelResponseListener() {
                                    @Override
                                    public void cancel(boolean forceCancel) {
                                        if (forceCancel) {
                                            closeSendingOptions();
                                        } else {
                                            showSendingOptions();
                                        }
                                    }
                                });
                            } else {
                                closeSendingOptions();
                            }
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    ctrl.showError("Error sending the video to the library.");
                }
            }
        });
    }

    /**
     * Posted, so the hide runs on the UI thread after the current click handler returns, whichever
     * thread calls it.
     */
    private void removeDialogView() {
        app.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                ShareDialog.hideShare();
            }
        });
    }

    /**
     * Ends the share: with ctrl null, showSendingOptions and onResume stop showing anything until
     * a new start. videoId and the waiting flags are left as they are; each start sets videoId
     * again.
     */
    public void closeSendingOptions() {
        videoUrl = null;
        imagesUrl = null;
        onShareControllerListener = null;
        stockId = 0;
        ctrl = null;
        mShareDialog = null;
    }

    /**
     * CRM options are offered first. Only when CRMManager does not take the email is the default
     * mail client opened, with the current stock item's customer email (null without an item) and
     * the dealer CC. The time is recorded for the onResume check.
     */
    private void plainTextEmail() {
        ctrl.showProgressDialog(null);
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                if (videoUrl == null) {
                    videoUrl = getUrlToShare();
                }
                if (videoUrl == null) {
                    ctrl.showError("Error getting the video link.");
                    return;
                }
                final String urlToShare = getPlainBody(videoUrl, imagesUrl);
                if (!com.dormetia.activities.crm.CRMManager.getInstance().showCRMOptions(ctrl, "email", getSubject(), "", urlToShare)) {
                    waitingDefaultMailActivity = true;
                    waitingDefaultMailActivityTime = System.currentTimeMillis();
                    String toAddress = session.getCurrentStockItem() != null ? session.getCurrentStockItem().getCustomerEmail() : null;
                    String ccAddress = session.getSelectedDealer().getCrmEmailCC();
                    Helpers.openDefaultMailClient(ctrl, toAddress, ccAddress, getSubject(), urlToShare);
                }
                app.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ctrl.dismissProgressDialog();
                    }
                });

            }
        });
    }

    /**
     * Uses the same permission flag as the CRM option. The template's HTML is sent as the body,
     * and a fallback "click here" link is passed as the separate link argument to the CRM options.
     */
    private void htmlEmail() {
        // HTML text email send
        if (session.isHasHtmlEmail()) {
            ctrl.showProgressDialog(null);
            app.getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (videoUrl == null) {
                        videoUrl = getUrlToShare();
                    }
                    String link = "<center>If you cannot read this email, please <a href=\"" + videoUrl + "\">click here</a></center><br>";
                    // getHtmlContent returns null on an IOException: then an error, which also
                    // hides the progress dialog, takes the place of the email.
                    String htmlContent = getHtmlContent();
                    if (htmlContent == null) {
                        ctrl.showError("Error getting the video link.");
                        return;
                    }
                    // Removes the marker comment from the fetched template before it is used as
                    // the email body.
                    htmlContent = htmlContent.replace("<!-- COPY ALL CODE BELOW -->", "");
                    if (!CRMManager.getInstance().showCRMOptions(ctrl, "email", getSubject(), link, htmlContent)) {
                        waitingDefaultMailActivity = true;
                        waitingDefaultMailActivityTime = System.currentTimeMillis();
                        String toAddress = session.getCurrentStockItem() != null ? session.getCurrentStockItem().getCustomerEmail() : null;
                        String ccAddress = session.getSelectedDealer().getCrmEmailCC();
                        // Without a CRM taking it, the HTML goes to the in-app EmailActivity with
                        // type "html", and the 5-second check is armed the same way as plain
                        // email.
                        EmailActivity.show(ctrl, toAddress, ccAddress, null, getSubject(), htmlContent, "html");
                    }
                    app.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ctrl.dismissProgressDialog();
                        }
                    });
                }
            });
        } else {
            ctrl.showAlert("You don't have access to this functionality. Please contact the administrator for more information.");
        }
    }

    /**
     * Opens the CRM list with the cached or freshly fetched link; a missing link shows an error
     * instead.
     */
    private void crm() {
        if (session.isHasHtmlEmail()) {
            ctrl.showProgressDialog(null);
            app.getJobHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (videoUrl == null) {
                        videoUrl = getUrlToShare();
                    }
                    if (videoUrl == null) {
                        ctrl.showError("Error getting the video link.");
                        return;
                    }
                    CRMsActivity.show(ctrl, videoUrl);
                    app.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ctrl.dismissProgressDialog();
                        }
                    });
                }
            });
        } else {
            ctrl.showAlert("You don't have access to this functionality. Please contact the administrator for more information.");
        }
    }

    private void textMessage() {
        // SMS Text - Twilio -
        Logger.log(TAG, "textMessage");
        if (!session.isHasTextMessage()) {
            ctrl.showAlert("You don't have access to this functionality. Please contact the administrator for more information.");
            return;
        }
        ctrl.showProgressDialog(null);
        // Kept for the last post below, since sending through the default SMS app ends the share
        // and clears ctrl first.
        final com.dormetia.activities.common.BaseActivity activity = ctrl;
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                if (videoUrl == null) {
                    videoUrl = getUrlToShare();
                }
                if (videoUrl == null) {
                    ctrl.showError("Error getting the video link.");
                    return;
                }
                // The text body is the user's signature combined with the link, built by Session.
                final String body = app.getSession().getFormattedSignatureWithLink(videoUrl);
                app.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // With isHasZipWhip set, a sheet offers in-app texting or the phone's app.
                        // Otherwise CRM options are tried, and then the default SMS app, addressed
                        // to the current stock item's customer phone when there is one.
                        if (app.getSession().isHasZipWhip()) {
                            textMessageSheet(body, "Text Message (Twilio/ZW)", new Runnable() {
                                @Override
                                public void run() {
                                    // Set before the modal opens, so the resume after the texting
                                    // screen reads textActivitySent.
                                    waitingTextActivity = true;
                                    Intent intent = new Intent(ctrl, TextingActivity.class);
                                    Logger.log(TAG, "textMessage putExtra link: " + body);
                                    intent.putExtra("link", body);
                                    app.showModalActivity(ctrl, intent);
                                }
                            });
                        } else if (!CRMManager.getInstance().showCRMOptions(ctrl, "text", getSubject(), "", body)) {
                            String phoneNo = session.getCurrentStockItem() != null ? session.getCurrentStockItem().getCustomerPhone() : null;

                            Helpers.openDefaultSmsClient(ctrl, phoneNo, body);
                            // The default SMS app gives no result, so opening it is reported as a
                            // completed send at once, and the share ends.
                            if (onShareControllerListener != null) {
                                onShareControllerListener.onCompleted();
                            }
                            closeSendingOptions();
                        }
                    }
                });
                app.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * Index 0 runs continueFlow; index 1 opens the default SMS app with an empty number and
     * completes the share at once, because that app gives no result. Any other index does nothing.
     */
    public void textMessageSheet(final String smsBody, String title, final Runnable continueFlow) {
        List<String> buttonTitles = Arrays.asList(new String[]{title, "Text Message (Default Phone App)"});
        Dialog dialog = ctrl.createOptionsDialog("TEXT OPTIONS", buttonTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        continueFlow.run();
                        break;
                    case 1:
                        Helpers.openDefaultSmsClient(ctrl, "", smsBody);
                        if (onShareControllerListener != null) {
                            onShareControllerListener.onCompleted();
                        }
                        closeSendingOptions();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * For example, an admin_name of "" falls back to the dealer name, while "Ann" replaces it.
     */
    private String getDealerName() {
        String name = session.getSelectedDealer().getName();
        String adminName = app.getPreferenceString("admin_name", null);
        // A configured admin name takes precedence over the dealer name
        return adminName != null && adminName.length() > 0 ? adminName : name;
    }

    /**
     * Outside service apps, the subject comes from the user setting, then the dealer setting, then
     * a fixed default. Service apps ignore those settings: OMR gets the repair wording and any
     * other service app gets the home wording, both with getDealerName.
     */
    private String getSubject() {
        String subject = Utils.isValidNotEmpty(session.getUser().getMailSubject()) ? session.getUser().getMailSubject() : Utils.isValidNotEmpty(session.getSelectedDealer().getMailSubject()) ? session.getSelectedDealer().getMailSubject() : "Video - CMA\u00ae Pro";
        if (session.isServiceApp()) {
            if (session.getSelectedApp() == Session.App.OMR) {
                subject = "Important repair video from " + getDealerName() + " - OKMyRepair\u00ae Pro";
            } else {
                subject = "Important video from " + getDealerName() + " - CMyHome\u00ae Pro";
            }
        }
        return subject;
    }

    /**
     * OMR replaces the sales sentence with the inspection text. Each image is added on its own
     * CRLF line. For example, images a and b give body + "\r\n\r\nImages:\r\na\r\nb\r\n"; a null
     * or empty list leaves the body unchanged.
     */
    private String getPlainBody(String urlToShare, List<String> images) {
        String body = "Please find a video for the vehicle you are interested in from " + getDealerName() + " " + urlToShare;
        if (session.getSelectedApp() == Session.App.OMR) {
            body = "Your Technician at " + getDealerName() +
                    " has sent you a Video Multi-point Inspection. Please click on the link below to view your personalized video. Your Service Advisor will be in touch shortly, if any additional work is recommended at this time.\r\n" + urlToShare;
        }

        String bodyWithImages = body;
        if (images != null && images.size() > 0) {
            bodyWithImages += "\r\n\r\n";
            bodyWithImages += "Images:" + "\r\n";

            for (String image : images) {
                bodyWithImages += image + "\r\n";
            }
        }
        return bodyWithImages;
    }

    /**
     * Fetches the template HTML, pulls the long link out of it and shortens it. If any step
     * throws, it returns the long link when extraction had succeeded and null otherwise; callers
     * treat null as "Error getting the video link."
     */
    public String getUrlToShare() {
        String longUrl = null;
        try {
            String html = getHtmlContent();
            longUrl = Utils.getLinkFromHtml(html);
            Logger.log(TAG, "getUrlToShare longLink: " + longUrl);
            String shortUrl = Utils.shortUrl(longUrl);
            Logger.log(TAG, "getUrlToShare shortUrl: " + shortUrl);
            return shortUrl;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, "getUrlToShare exception: " + e.getMessage());
            return longUrl;
        }
    }

    /**
     * Only IOException is mapped to null; other exceptions from the request reach the caller.
     */
    public String getHtmlContent() {
        try {
            String htmlUrl = getRequestUrl();
            Logger.log(TAG, "getHtmlContent html url: " + htmlUrl);
            return RestUtils.doGet(htmlUrl);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getRequestUrl() {
        return "https://dashboard.share-service.example/meov-email" + getRequestParams();
    }

    /**
     * If several templates are selected, the last one in the list wins, and theme_id is added only
     * when positive. appName is omr_pro for service OMR, cmh_pro for other service apps and
     * cma_pro otherwise. For example, dealer 7, stock 42, user 3, theme 5 and a sales app give
     * ?dealer_id=7&stock_id=42&user_id=3&app=cma_pro&theme_id=5. After closeSendingOptions,
     * stockId is 0.
     */
    private String getRequestParams() {
        int themeId = 0;
        for (Theme t : App.getInstance().getSession().getTemplates()) {
            if (t.isSelected()) {
                themeId = t.getId();
            }
        }
        String appName = session.isServiceApp() ? session.getSelectedApp() == Session.App.OMR ? "omr_pro" : "cmh_pro" : "cma_pro";
        String param;
        param = "?dealer_id=" + session.getSelectedDealer().getId() + "&stock_id=" + stockId
                + "&user_id=" + app.getSession().getUser().getId() + "&app=" + appName;
        if (themeId > 0) {
            param += "&theme_id=" + themeId;
        }
        return param;
    }

    /**
     * Answer to onCancel: true closes the share, false shows the sending options again.
     */
    public interface OnCancelResponseListener {
        void cancel(boolean forceCancel);
    }

    /**
     * onCompleted fires when a send counts as done, just before the state is cleared. onCancel
     * fires on Cancel and after a video-library request, and the controller waits for the
     * callback's answer before closing or reopening.
     */
    public interface OnShareControllerListener {
        void onCompleted();

        void onCancel(@Nonnull OnCancelResponseListener onCancelResponseListener);
    }
}
