/*
 * Offers the user a menu of ways to share a video (plain email, HTML email or text message) and
 * hands the chosen message to a CRM form, a texting screen or the device's own mail or SMS app.
 * start posts the options dialog to the UI handler. Each send method shows a progress dialog and
 * fetches a page on a background AsyncTask. It pulls the video link out of that page, then posts
 * back to the UI thread to build the message. When the session lists any CRMs, showCRMOptions
 * takes over and the default client is skipped. The callback hears onSent or onCanceled, and fetch
 * failures end in cancelOnUiThread.
 */
package com.dormetia.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.activities.crm.CRMActivity;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.logic.CRM;
import com.dormetia.network.RestUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class VideoSender {

    private static final String TAG = "VideoSender";

    private App app;
    private Context context;
    private ProgressDialog progressDialog;


    private int dealerId;
    private int stockId;
    private String appName;

    private String subject;
    private String plainEmailText;
    private VideoSenderCallback callback;

    public interface VideoSenderCallback {
        void onCanceled();
        void onSent();
    }

    /**
     * Registers the callback and stock id with the session, so code holding only the session can
     * reach them while the send is in progress.
     */
    public VideoSender(App app, Context context, int stockId, int dealerId, String appName,String subject, String plainEmailText, VideoSenderCallback callback) {
        this.app = app;
        this.context = context;
        this.stockId = stockId;
        this.dealerId = dealerId;
        this.appName = appName;
        this.subject = subject;
        this.plainEmailText = plainEmailText;
        this.callback = callback;
        app.getSession().setVideoSenderCallback(callback);
        app.getSession().setVideoSenderStockId(stockId);
    }

    /**
     * Leaves subject, plainEmailText and callback unset and registers no callback with the
     * session; only the stock id is stored there.
     */
    public VideoSender(App app, Context context, int stockId, int dealerId, String appName) {
        this.app = app;
        this.context = context;
        this.stockId = stockId;
        this.dealerId = dealerId;
        this.appName = appName;
        app.getSession().setVideoSenderStockId(stockId);
    }

    public boolean isWatingCRMActivity() {
        return watingCRMActivity;
    }

    public void setWatingCRMActivity(boolean watingCRMActivity) {
        this.watingCRMActivity = watingCRMActivity;
    }

    /**
     * Set to true by presentCRMForm just before the CRM activity opens; it is not reset anywhere
     * in this class.
     */
    private boolean watingCRMActivity;

    public boolean isWatingTextActivity() {
        return watingTextActivity;
    }

    public void setWatingTextActivity(boolean watingTextActivity) {
        this.watingTextActivity = watingTextActivity;
    }

    /**
     * Set to true by sendSms before the CRM or texting choice is made, whichever path follows.
     */
    private boolean watingTextActivity;

    public void start() {
        showOptions();
    }

    /**
     * Posted rather than shown directly, so start may be called from any thread; the dialog is
     * built on the UI thread.
     */
    private void showOptions() {
        app.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                showOptionsDialog();
            }
        });
    }

    public void showOptionsDialog() {
        // The list order fixes the which index the listener switches on: 0 plain email, 1 HTML
        // email, 2 text message, 3 cancel.
        Dialog dia = createOptionsDialog("Options",
                Arrays.asList("Plain Text Email", "HTML Email", "Text Message", "Cancel"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                VideoSender.this.sendPlainEmail();
                            } break;
                            case 1: {
                                // The item dialog closes itself when an item is tapped, so the
                                // access alert's OK handler calls showOptionsDialog again to bring
                                // the menu back.
                                if (!app.getSession().isHasHtmlEmail()) {
                                    createDialog("Alert", "You do not have access to this functionality. Please, contact the administrator.", "OK", null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            showOptionsDialog();
                                        }
                                    }, null).show();
                                } else {
                                    VideoSender.this.sendHtmlEmail();
                                }
                            } break;
                            case 2: {
                                if (!app.getSession().isHasTextMessage()) {
                                    createDialog("Alert", "You do not have access to this functionality. Please, contact the administrator.", "OK", null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            showOptionsDialog();
                                        }
                                    }, null).show();
                                } else {
                                    VideoSender.this.sendSms();
                                }
                            } break;
                            case 3: {
                                // YES reports onSent rather than onCanceled, so the caller treats
                                // giving up as a finished send. NO reopens the menu.
                                createDialog("Alert", "You will return to apps screens without send the video. Your video will be available on dashboard. Are you sure to cancel?", "YES", "NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                       callback.onSent();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        showOptionsDialog();
                                    }
                                }).show();
                            } break;
                        }
                    }
                });

        // Back presses and outside taps no longer dismiss the menu, so the user must pick one of
        // the four items; the cancel listener runs only if the dialog is cancelled in code.
        dia.setCancelable(false);
        dia.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                VideoSender.this.callback.onCanceled();
            }
        });
        dia.show();
    }

    protected AlertDialog createDialog(String title, String message, String positiveText, String negativeText,
                                       DialogInterface.OnClickListener posListener, DialogInterface.OnClickListener negListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton(positiveText, posListener);

        // A null or empty label adds no negative button, so the access alerts, built with "OK" and
        // null, show a single button.
        if(negativeText!=null && negativeText.length()>0) {
            builder.setNegativeButton(negativeText, negListener);
        }

        return builder.create();
    }

    private void sendPlainEmail() {
        // The progress dialog is posted to the same UI handler that later receives the result
        // runnable, so it is queued first and progressDialog is usually set before the dismiss
        // check.
        app.getUiHandler().post(new Runnable() {
            public void run() {
                showProgressDialog("Processing...");
            }
        });

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // A page without the link turns into an IOException through linkOrFail, so it
                    // takes the same cancel path as a failed request.
                    final String resp = RestUtils.doGet(getAppAdminWithParams());
                    // Shortened here, off the UI thread, since shortening is a network request.
                    final String link = Utils.shortUrl(linkOrFail(resp));

                    app.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            // Every occurrence of the literal VIDEO_URL in the template becomes
                            // the short link. A template without that token is sent unchanged.
                            String finalLink = plainEmailText.replace("VIDEO_URL", link);
                            // When a CRM form or chooser opens instead, the progress dialog stays
                            // up and no callback fires here.
                            if(!showCRMOptions("email",subject,"",finalLink)) {
                                Helpers.openDefaultMailClient(context, "", "", subject, finalLink);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                callback.onSent();
                            }
                         }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    cancelOnUiThread();
                } catch (Exception e) {
                    // Anything other than an IOException is logged and rethrown on the background
                    // thread; no cancel is reported for it.
                    Log.e(TAG, null, e);
                    throw e;
                }

                return null;
            }
        }.execute();
    }

    private void sendHtmlEmail() {
        app.getUiHandler().post(new Runnable() {
            public void run() {
                showProgressDialog("Processing...");
            }
        });

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // The full page is kept as resp because it becomes the HTML email body, while
                    // only the extracted link goes into the warning header.
                    final String resp = RestUtils.doGet(getAppAdminWithParams());
                    final String link = linkOrFail(resp);

                    app.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The header gives readers whose mail app cannot render the HTML a
                            // link to the page. The link is used unshortened here, unlike in the
                            // plain email and text message paths.
                            String warning = "<center>If you cannot read this email, please <a href=\"" + link + "\">click here</a></center><br>";

                            if(!showCRMOptions("email",subject,warning,resp)) {
                                Helpers.openDefaultMailClientForHtml(context, "", subject, warning, resp);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                callback.onSent();
                            }

                         }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    cancelOnUiThread();
                }

                return null;
            }
        }.execute();
    }

    private void sendSms() {
        app.getUiHandler().post(new Runnable() {
            public void run() {
                showProgressDialog("Processing...");
            }
        });

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String resp = RestUtils.doGet(getAppAdminWithParams());
                    final String link = Utils.shortUrl(linkOrFail(resp));

                    app.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Both flags are set before the CRM check, so they apply to the CRM
                            // form and to the texting screen alike.
                            watingTextActivity = true;
                            app.getSession().setTextingSent(false);

                            // The session wraps the short link in the user's signature, and that
                            // text becomes the whole message body.
                            String finalLink = app.getSession().getFormattedSignatureWithLink(link);

                            if(!showCRMOptions("text",subject,"",finalLink)) {
                                // When this session flag is set, the in-app TextingActivity opens
                                // with the body as its "link" extra. The progress dialog is left
                                // up and no callback fires on this branch.
                                if (app.getSession().isHasZipWhip()) {
                                    Intent userIntent = new Intent(context, TextingActivity.class);
                                    userIntent.putExtra("link", finalLink);

                                    app.showModalActivity(context, userIntent);

                                } else {
                                    Helpers.openDefaultSmsClient(context, "", finalLink);
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    callback.onSent();
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    cancelOnUiThread();
                }

                return null;
            }
        }.execute();
    }


    /**
     * The page's link. A page without it, such as the server's error page, fails like a failed
     * request.
     */
    private String linkOrFail(String html) throws IOException {
        String link = getLinkFromHtml(html);
        if (link == null) {
            throw new IOException("No video link in the page");
        }
        return link;
    }

    /**
     * A failed request dismisses the progress dialog and reports the cancel on the UI thread.
     */
    private void cancelOnUiThread() {
        // Dismissing the dialog and calling onCanceled must run on the UI thread, while the
        // failure is caught on the AsyncTask's background thread.
        app.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                callback.onCanceled();
            }
        });
    }

    public String getAppAdminWithParams() {

        // Appends the query built by getRequestParams to the fixed endpoint; the GET response is
        // the HTML page that getLinkFromHtml searches.
        return "https://dashboard.videoapp.example/meov-email" + getRequestParams();
    }

    /**
     * Returns the text from the fixed link prefix up to the next double quote, or null. For a page
     * holding href="PREFIXabc" it returns PREFIXabc. A page whose very first character starts the
     * prefix, or one with no closing quote after it, gives null because both checks require an
     * index above zero.
     */
    public String getLinkFromHtml(String html) {
        String link = null;
        int start = html.indexOf("https://dashboard.videoapp.example/mail-html-ads/");
        if (start > 0) {
            String str = html.substring(start);
            int end = str.indexOf("\"");
            if (end > 0) {
                link = str.substring(0, end);

            }
        }

        return link;
    }


    private String getRequestParams() {

        if(app!=null && app.getSession()!=null){
            // For dealerId 7, stockId 42, user id 5 and appName demo this yields
            // ?dealer_id=7&stock_id=42&user_id=5&app=demo. The values are appended as they are,
            // without encoding.
            return "?dealer_id=" + dealerId
                    + "&stock_id=" + stockId
                    + "&user_id=" + app.getSession().getUser().getId()
                    + "&app=" + appName;
        }

        // Without a session the request cannot be built
        System.exit(1);
        return "";
    }

    protected Dialog createOptionsDialog(String title, List<String> options,
                                DialogInterface.OnClickListener listener) {

        // Copies the list into an array for setItems; item positions become the which values
        // passed to the listener.
        String[] items = new String[options.size()];
        options.toArray(items);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title)
                .setItems(items, listener);

        return builder.create();
    }

    protected void showProgressDialog(String message) {
        // The call creates and shows a cancelable, non-indeterminate dialog, and the next line
        // then makes it non-cancelable, so back presses cannot dismiss it during the fetch.
        progressDialog = ProgressDialog.show(context, "Wait", message, false, true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Returns true whenever the session has at least one CRM, even before the user picks one in
     * the chooser. Callers then skip the default client, the progress dialog dismissal and the
     * callback.
     */
    private boolean showCRMOptions(String type,String subject,String warning,String body){
        int i=0;

        if(app.getSession().getCrms().size()>0){

            // With exactly one CRM its form opens at once; with two or more, a chooser lists their
            // names in session order.
            if(app.getSession().getCrms().size()==1){
                presentCRMForm(type,subject,warning,body,app.getSession().getCrms().get(0).getId());
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String[] crmNames = new String[app.getSession().getCrms().size()];

                for(CRM crm:app.getSession().getCrms()){
                    // Names are written in list order, so a tap on position which maps back to
                    // getCrms().get(which). With CRMs A, B and C, tapping B opens the form for
                    // get(1). This holds only while the session list keeps that order.
                    crmNames[i++] = crm.getName();
                }

                builder.setTitle("CRM OPTIONS")
                        .setItems(crmNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                presentCRMForm(type,subject,warning,body,app.getSession().getCrms().get(which).getId());
                            }
                        });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            return true;
        }

        return false;
    }

    /**
     * Passes the message parts and the chosen CRM id as extras, marks this sender as waiting for
     * the CRM activity and clears the session's texting-sent flag before opening the activity
     * modally.
     */
    private void presentCRMForm(String type,String subject,String warning,String body,int crmId){
        Intent intent = new Intent(context,CRMActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("subject",subject);
        intent.putExtra("warning",warning);
        intent.putExtra("body",body);
        intent.putExtra("crm_id",crmId);
        this.setWatingCRMActivity(true);
        app.getSession().setTextingSent(false);
        app.showModalActivity(context, intent);
    }
}
