/*
 * Signs the user in by posting the typed credentials, device details and app version to an
 * authentication endpoint, then fills the shared session from the reply. On success, a chain of
 * steps follows: an optional logo download, View360 caching, a profile fetch, a template fetch
 * (only after a successful profile), silhouette caching one dealer at a time, and then tutorials.
 * The chain ends in continueFlow, which opens either the app selector or the terms screen. Each
 * step starts the next from its own callback or finally block, so those callbacks fix the order.
 * The screen also loops an intro video on a surface sized to the screen width, and on every resume
 * it checks permissions and the terms flag that was set before the terms screen opened.
 */
package com.dormetia.activities.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.init.PermissionsActivity;
import com.dormetia.db.EmailAccountDaoImpl;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.Utils;
import com.dormetia.logic.Dealer;
import com.dormetia.logic.Silhouette;
import com.dormetia.network.RestUtils;
import com.dormetia.support.Theme;
import com.dormetia.support.Tutorial;
import com.dormetia.support.User;
import com.dormetia.support.View360Manager;
import com.dormetia.support.ZipwhipCredential;
import com.jaltelix.cache.FileCache;
import com.jaltelix.logger.Logger;
import com.jaltelix.util.Crashlytics;
import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements SurfaceHolder.Callback
{
    private Timer gcmTimeout;
    private TextView username;
    private TextView password;
    private TextView linkLogin;
    /**
     * Set from "device_is_registered" in the login reply. continueFlow reads it to decide whether
     * a user who has already accepted the terms still goes through TermsActivity.
     */
    private boolean isDeviceRegistered;
    /**
     * Set true just before TermsActivity is opened. When the screen returns, onResume clears it
     * and checks the accepted-terms preference for the current build, so the outcome of the terms
     * screen is handled there.
     */
    private boolean waitingTerms;
    private boolean waitingTermsNotAccepted;
    /**
     * A new player is created on every onResume, and onPause stops and releases it. surfaceCreated
     * loads the raw video into it and starts playback.
     */
    private MediaPlayer mp = null;
    private SharedPreferences preferences;
    SurfaceView mSurfaceView = null;

    /**
     * Remembers that PermissionsActivity was shown, so that the first resume after all permissions
     * are granted rebuilds the file cache once and then clears the flag.
     */
    private boolean waitingPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int sdkVersion = Build.VERSION.SDK_INT;
        Log.i(TAG, "OS Version: " + sdkVersion);
        Crashlytics.log(Log.INFO, TAG, "OS Version: " + sdkVersion);

        String ffmpegVersion = GeneralUtils.getVersionName(this);
        Log.d(TAG, "View360Manager ffmpeg4android version: " + ffmpegVersion);

        loginTries = 0;

        // Clears any user left from an earlier session. Only a successful reply in doLogin sets a
        // new one.
        session.setUser(null);

        setContentView(R.layout.activity_login);

        // Debug message to alert that this is a DEBUG version.
        findViewById(R.id.textDebug).setVisibility(Debug.isDebuggerConnected() ? View.VISIBLE : View.GONE);

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Restores the username that the login click saved last time. An empty string is used when
        // none was stored.
        String username = preferences.getString("username", "");

        this.username = (TextView) findViewById(R.id.username);
        this.username.setText(username);

        password = (TextView) findViewById(R.id.password);

        if (Debug.isDebuggerConnected())
        {
            this.username.setText("sampleUser");
            password.setText("YOUR_TEST_PASSWORD");
        }

        // Pressing Go on the keyboard while in the password field runs the same path as tapping
        // the login link. Returning false leaves the event to the default handling as well.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_GO)
                    linkLogin.performClick();
                return false;
            }
        });

        findViewById(R.id.linkForgotPassword).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                app.showModalActivity(SignInActivity.this, ForgotPasswordActivity.class);
            }
        });

        linkLogin = (TextView) findViewById(R.id.linkLogin);

        linkLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Crashlytics.log(Log.INFO, TAG, "linkLogin clicked");
                // Disabling the link stops a second tap from queuing another authenticate run
                // while one is in progress. The finally block in doLogin turns it back on through
                // uiHandler, whatever the outcome.
                linkLogin.setEnabled(false);
                showProgressDialog("Signing In");

                // The username is stored before the network call, so it is remembered even when
                // the login fails.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("username", SignInActivity.this.username.getText().toString());
                editor.apply();

                // Dealers from a previous attempt are cleared here because a successful reply adds
                // each dealer to the session one by one with addDealer.
                session.clearDealers();

                goAhead = true;
                // doLogin is not called directly here. It runs as the authenticate job on the
                // app's job handler, and it posts its one UI change, re-enabling the link, back
                // through uiHandler.
                app.getJobHandler().post(authenticate);
            }
        });

        // ChangeIdentityActivity reopens this screen with a remembered account, which signs in at
        // once.
        if (getIntent().hasExtra("password"))
        {
            this.username.setText(getIntent().getStringExtra("username"));
            password.setText(getIntent().getStringExtra("password"));
            // This works only because the click listener on linkLogin is attached above. Clicking
            // before that point would do nothing.
            linkLogin.performClick();
        }

        // setup white label logo if it is available.
        if (App.getInstance().getFileCache().containsKey("white_label_logo"))
        {
            ImageView imageView = (ImageView) findViewById(R.id.logo);
            Bitmap bitmap = App.getInstance().getFileCache().getBitmap("white_label_logo");
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        goAhead = false;
        loginTries = 0;

        if (waitingTerms)
        {
            waitingTerms = false;
            // The key includes the build number, so acceptance is tracked per build. For build 57
            // the key is "HasAcceptedTerms-57", and acceptance on an older build does not carry
            // over.
            String preferenceName = "HasAcceptedTerms-" + Helpers.getBuildNumber(this);

            if (app.getPreferenceBoolean(preferenceName, false))
                app.showActivity(this, SelectAppActivity.class);
            else
                showAlert("You must accept the terms to continue.");
        }

        // After a logout, the username stays in the field but the password is cleared.
        if (session.isLogout())
        {
            session.setIsLogout(false);
            password.setText("");
        }

        // A fresh player is needed because onPause released the previous one. Registering the
        // surface callback lets surfaceCreated prepare and start it once the surface exists.
        mp = new MediaPlayer();
        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
        mSurfaceView.getHolder().addCallback(this);

        // When any permission is missing, the permissions screen opens modally. The rebuild in the
        // else branch then runs on the next resume that finds all permissions granted.
        if (!Utils.hasAllNecessaryPermissions(this))
        {
            waitingPermissions = true;
            app.showModalActivity(this, PermissionsActivity.class);
        }
        else
        {
            if (waitingPermissions)
            {
                waitingPermissions = false;
                app.rebuildFileCache();
            }
        }

        // Delete the default intro video from the profile directory.
        String introPath = App.getInstance().getProfileDir() + "default_intro.mp4";
        // The default intro file in the profile directory is deleted on every resume, if it
        // exists.
        File introFile = new File(introPath);
        if (introFile.exists())
            introFile.delete();

        // Clear stored text messages.
        TextMessageDaoImpl textDao = new TextMessageDaoImpl();
        // Stored text messages are wiped on every resume of this screen, not only after a logout.
        textDao.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The returned URI is resolved to a file path, and the path is only logged.
        Uri selectedUri = data.getData();
        String source = Helpers.getFilePath(selectedUri, this);
        try
        {
            Log.d(TAG, source);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        // Stopping and releasing the player here pairs with the new MediaPlayer created in
        // onResume.
        if (mp != null)
        {
            mp.stop();
            mp.release();
        }

        if (mSurfaceView != null)
            mSurfaceView.getHolder().removeCallback(this);

        super.onPause();
    }

    boolean goAhead = false;

    /**
     * This is posted to the app job handler by the login click, so doLogin runs there rather than
     * inside the click handler.
     */
    private Runnable authenticate = new Runnable()
    {
        @Override
        public void run()
        {
            doLogin();
        }
    };

    private int loginTries;

    private void doLogin()
    {
        // The counter goes up by one per attempt. Both onCreate and onResume reset it to zero.
        loginTries++;

        String u = username.getText().toString();
        String p = password.getText().toString();

        int sdkVersion = Build.VERSION.SDK_INT;
        String sdkStr = String.valueOf(sdkVersion);

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // If the package lookup below fails, both fields stay as empty strings and are still sent
        // in the payload.
        String app_version_name = "";
        String app_version_code = "";

        try
        {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            app_version_code = String.valueOf(pInfo.versionCode);
            app_version_name = pInfo.versionName;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "Problems getting version Code Jordan fault");
        }

        // Besides the credentials, the body carries the device identity, the platform, the OS
        // version, the manufacturer, the model and both forms of the app version, plus fixed
        // values for app, role, service and format.
        JSONObject obj = new JSONObject();

        try
        {
            obj.put("UserID", u);
            obj.put("Password", p);
            obj.put("role", "customer");
            obj.put("DeviceID", app.getDeviceUuid());
            obj.put("Device", app.getDeviceModel());
            obj.put("App", "aov_all");
            obj.put("regid", "abcd1234");
            obj.put("service", "GOOGLE");
            obj.put("dealership_data_new_format", true);
            obj.put("os", "Android");
            obj.put("app_os_version", sdkStr);
            obj.put("app_manufacture", manufacturer);
            obj.put("app_model", model);
            obj.put("app_version_name", app_version_name);
            obj.put("app_version_code", app_version_code);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }

        String json = "";

        try
        {
            StringEntity stringEntity = new StringEntity(obj.toString(), "UTF-8");

            String url = "https://appadmin.sample-host.example/res-tful/aovoauth";
            // The reply body is parsed as a JSON object right away. A body that is not a JSON
            // object throws, and the catch block then reports the raw text in its message.
            json = RestUtils.doPost(stringEntity, url, "application/json; charset=UTF-8");

            JSONObject jObject = new JSONObject(json);

            // Success is decided by the "response" key. The error branches below read "status"
            // instead. A reply that has no "response" at all gives the plain "Login error"
            // message.
            if (!jObject.isNull("response"))
            {
                // The comparison ignores case, so "success" and "Success" count as success too.
                if ("SUCCESS".equalsIgnoreCase(jObject.getString("response")))
                {
                    // The previous session is closed before the new token, user and flags are
                    // stored in it.
                    session.close();

                    Crashlytics.log(Log.INFO, TAG, "goAhead response success");
                    app.savePreferenceString("last_logged_user", u);
                    Crashlytics.setUserId(u);

                    String logo = null;

                    // Token, dealership, view360 and logo come from the nested "data" object. The
                    // user fields and access flags come from the top level of the reply.
                    JSONObject data = jObject.getJSONObject("data");

                    session.setToken(data.getString("token"));

                    // Only the signature, mail subject and default intro URL are checked with
                    // isNull, so a JSON null becomes a Java null for those three. The other
                    // getString and getInt calls throw if their key is missing, which sends the
                    // whole login to the catch block.
                    User user = new User(
                            jObject.getInt("userID"),
                            u,
                            p,
                            jObject.isNull("dealer_signature") ? null : jObject.getString("dealer_signature"));
                    user.setDealerName(jObject.getString("dealer_name"));
                    user.setPhoneNumber(jObject.getString("phone_number"));
                    user.setTwilioNumber(jObject.getString("twilio_number"));
                    user.setMailSubject(jObject.isNull("dealer_mail_subject") ? null : jObject.getString("dealer_mail_subject"));
                    user.setDefaultVideoUrl(jObject.isNull("default_intro_url") ? null : jObject.getString("default_intro_url"));

                    // The new user is also added to the list of signed-in users, and that list is
                    // saved to storage.
                    session.setUser(user);
                    signedUsers.addUser(session.getUser());
                    signedUsers.save(getApplicationContext());

                    // All five app-access flags are required. A missing one throws before the
                    // dealers are read.
                    JSONObject appsAccess = jObject.getJSONObject("apps_access");

                    session.setHasAOVAccess(appsAccess.getBoolean("aov"));
                    session.setHasCMAAccess(appsAccess.getBoolean("cma_pro"));
                    session.setHasOMRAccess(appsAccess.getBoolean("omr_pro"));
                    session.setHasCMHAccess(appsAccess.getBoolean("cmh_pro"));
                    session.setHasSendCustomVideoLibraryAccess(appsAccess.getBoolean("send_custom_video_library"));
                    // This value is read here but only used further down, after the optional
                    // blocks. By then the session already holds the user and the flags, even if
                    // access is refused.
                    boolean has_app_access = jObject.getBoolean("has_app_access");
                    isDeviceRegistered = jObject.getBoolean("device_is_registered");

                    session.setHasHtmlEmail(jObject.getBoolean("has_html_email"));
                    session.setHasTextMessage(jObject.getBoolean("has_text_message"));
                    session.setHasZipWhip(jObject.getBoolean("has_zipwhip"));
                    session.setHasView360(jObject.getBoolean("has_view_360"));
                    session.setHasCrmFirstContact(jObject.getBoolean("has_crm_first_contact"));

                    // Email accounts are saved to the local database only when the reply includes
                    // them.
                    if (!jObject.isNull("email_accounts"))
                    {
                        JSONArray emailAccounts = jObject.getJSONArray("email_accounts");

                        EmailAccountDaoImpl db = new EmailAccountDaoImpl();
                        db.saveFromJson(emailAccounts);
                    }

                    // The session's Zipwhip credentials are set only when the key is present. One
                    // ZipwhipCredential is built from each array element.
                    if (!jObject.isNull("zipwhip_credentials"))
                    {
                        JSONArray array = jObject.getJSONArray("zipwhip_credentials");
                        List<ZipwhipCredential> credentials = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++)
                        {
                            JSONObject block = array.getJSONObject(i);
                            credentials.add(new ZipwhipCredential(block));
                        }

                        session.setZipwhipCredentials(credentials);
                    }

                    // The logger preference is written only when the server sends a value for it.
                    // Otherwise the stored value is left as it was.
                    if (!jObject.isNull("logger_enabled"))
                    {
                        boolean loggerEnabled = jObject.getBoolean("logger_enabled");
                        app.savePreferenceBoolean("logger_enabled", loggerEnabled);
                    }

                    // The fallback "NA" is logged when the package lookup fails. Otherwise the
                    // value looks like "2.3 (57)", which is the name followed by the code in
                    // brackets.
                    String appVersion = "NA";

                    try
                    {
                        PackageManager pm = app.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
                        appVersion = pi.versionName + " (" + pi.versionCode + ")";
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        e.printStackTrace();
                    }

                    Logger.log(TAG, u + " app-version: " + appVersion, null);

                    // Without app access the message is shown and no dealers, caching or
                    // navigation follow. showError hides the progress dialog on this path.
                    if (!has_app_access)
                    {
                        showError(jObject.getString("message"));
                    }
                    else
                    {
                        // Each dealer object in the array is added to the session in turn.
                        // getSilhouettes later walks this list by index.
                        JSONArray array = jObject.getJSONArray("dealers");

                        for (int x = 0; x < array.length(); x++)
                        {
                            JSONObject dealerObject = array.getJSONObject(x);

                            session.addDealer(dealerObject);
                        }

                        JSONObject dealer = data.getJSONObject("dealership");

                        // The user's own dealership is taken from data, not from the top-level
                        // dealers array. Its sms_signature and email_subject can each be null.
                        session.setUserDealership(new Dealer(
                                dealer.getInt("id"),
                                dealer.getString("name"),
                                dealer.isNull("sms_signature") ? null : dealer.getString("sms_signature"),
                                dealer.isNull("email_subject") ? null : dealer.getString("email_subject")
                        ));

                        JSONObject view360Data = data.getJSONObject("view360");

                        // The View360 data must be set up here, before continueCachingItems runs
                        // the caching that uses it.
                        view360Manager.setupData(view360Data);

                        // With a logo URL, the download runs asynchronously, and its callback both
                        // sets the image on the UI thread and continues the chain. Without one,
                        // the cached logo is removed so the old branding does not show next time,
                        // and the chain continues at once. Either way, continueCachingItems is
                        // reached.
                        if (!data.isNull("logo"))
                            logo = data.getString("logo");

                        if (logo != null)
                        {
                            App.getInstance().getFileCache().downloadAsync("white_label_logo", logo, new FileCache.FileCacheCallback()
                            {
                                @Override
                                public void onDownloadDone(String key, final Bitmap bmp)
                                {
                                    SignInActivity.this.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            ((ImageView)findViewById(R.id.logo)).setImageBitmap(bmp);
                                        }
                                    });

                                    continueCachingItems();
                                }
                            });
                        }
                        else
                        {
                            App.getInstance().getFileCache().remove("white_label_logo");

                            continueCachingItems();
                        }
                    }
                }
                else if ("ERROR".equalsIgnoreCase(jObject.getString("status")))
                {
                    Crashlytics.log(Log.INFO, TAG, "goAhead response error: " + jObject.toString());
                    if (!jObject.isNull("message"))
                        app.dispatchMessage(1001, jObject.getString("message"));
                    else
                        app.dispatchMessage(1001, "Login failed");
                }
                else
                {
                    Crashlytics.log(Log.INFO, TAG, "goAhead response error: " + jObject.toString());
                    // Here the message is passed as a plain Object from get, which throws if
                    // "message" is absent.
                    app.dispatchMessage(1001, jObject.get("message"));
                }
            }
            else
            {
                Crashlytics.log(Log.INFO, TAG, "goAhead response error: " + json);
                app.dispatchMessage(1001, "Login error");
            }

            System.out.println("Login end");
        }
        catch (Exception ex)
        {
            // The dialog is dismissed here on an exception. On the success path continueFlow
            // dismisses it, and on the error-status paths the 1001 message handler does.
            dismissProgressDialog();
            logError(ex);
            app.dispatchMessage(1001, "Received from server: " + json);
        }
        finally
        {
            // The link is re-enabled on every outcome. That includes success, where the caching
            // chain is still running in the background.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    linkLogin.setEnabled(true);
                }
            });
        }
    }

    /**
     * Progress is shown as, for example, "Caching View360 items 3/10". The completion callback
     * starts the profile fetch, which is the next step of the chain.
     */
    private void continueCachingItems()
    {
        view360Manager.cacheWithNotifier(new View360Manager.View360Notifier()
        {
            @Override
            public void notifier(int items, int totalItems)
            {
                setProgressDialogMessage("Caching View360 items " + items + "/" + totalItems);
            }

            @Override
            public void completion()
            {
                getUserProfile();
            }
        });
    }

    private void getUserProfile()
    {
        // The GET uses session.getAuthorization, which relies on the token that doLogin stored in
        // the session.
        app.getJobHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String json = RestUtils.doGet("https://appadmin.sample-host.example/res-tful/dealer", session.getAuthorization());
                    Log.d(TAG, json);
                    JSONObject obj = new JSONObject(json);

                    // If "status" is missing, the exception goes to the catch block, which goes on
                    // with the silhouettes.
                    if (obj.getString("status").equalsIgnoreCase("success"))
                    {
                        JSONObject data = obj.getJSONObject("user");
                        JSONObject dataTemplate = obj.getJSONObject("template");

                        // This updates the same User object that doLogin put in the session. It
                        // does not create a new one. A null profile field becomes an empty string,
                        // and a null template id becomes 0.
                        User user = session.getUser();

                        user.setEmail(data.isNull("email") ? "" : data.getString("email"));
                        user.setDealerName(data.isNull("dealer_name") ? "" : data.getString("dealer_name"));
                        user.setPhoneNumber(data.isNull("phone_number") ? "" : data.getString("phone_number"));
                        user.setJobTitle(data.isNull("job_title") ? "" : data.getString("job_title"));
                        user.setVideoScrollingText(data.isNull("video_scrolling_text") ? "" : data.getString("video_scrolling_text"));
                        user.setMailSubject(data.isNull("email_subject") ? "" : data.getString("email_subject"));
                        user.setSignature(data.isNull("signature") ? "" : data.getString("signature"));
                        user.setTemplateId(dataTemplate.isNull("id") ? 0 : dataTemplate.getInt("id"));
                        user.setContactText(dataTemplate.isNull("contact_text") ? "" : dataTemplate.getString("contact_text"));
                        user.setContactEmail(dataTemplate.isNull("contact_mail") ? "" : dataTemplate.getString("contact_mail"));
                        user.setContactPhone(dataTemplate.isNull("contact_phone") ? "" : dataTemplate.getString("contact_phone"));
                        user.setContactPhotoUrl(dataTemplate.isNull("contact_photo") ? "" : dataTemplate.getString("contact_photo"));
                        user.setContactName(dataTemplate.isNull("contact_name") ? "" : dataTemplate.getString("contact_name"));
                        user.setUrlSite(dataTemplate.isNull("url_site") ? "" : dataTemplate.getString("url_site"));

                        // Templates are fetched only on this path. GetTemplates then starts
                        // getSilhouettes(0) itself, so silhouettes start once on every path
                        // through this method.
                        new GetTemplates().execute();
                    }
                    else
                    {
                        getSilhouettes(0);
                    }
                }
                catch (Exception e)
                {
                    // If the profile request throws, or its status is not "success", the flow
                    // still goes on with silhouettes but skips templates.
                    getSilhouettes(0);
                    logError(e);
                }
            }
        });
    }

    /**
     * Processes one dealer per call, then posts the call for the next index from the finally
     * block. With three dealers, indices 0, 1 and 2 are fetched, and index 3 starts
     * TutorialRequest. Without AOV access, index 0 goes straight to the tutorials.
     */
    private void getSilhouettes(final int dealershipIndex)
    {
        app.getJobHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // An exception sets this flag, which ends the chain at this dealer. No later
                // dealer is fetched, TutorialRequest is not started, and only the 1001 message is
                // sent. An ERROR status does not set the flag, so the chain goes on.
                boolean failed = false;

                if (dealershipIndex < session.getAvailableDealers().size() && session.isHasAOVAccess())
                {
                    final int dealershipId = session.getAvailableDealers().get(dealershipIndex).getId();
                    // For index 1 of three dealers, this shows "Caching items 2/3".
                    setProgressDialogMessage("Caching items " + (dealershipIndex + 1) + "/" + session.getAvailableDealers().size());

                    JSONObject obj = new JSONObject();

                    try
                    {
                        obj.put("info", "SILHOUETTES");
                        obj.put("dealership_id", dealershipId);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    String result = "";

                    try
                    {
                        StringEntity stringEntity = new StringEntity(obj.toString(), "UTF-8");

                        String url = "https://appadmin.sample-host.example/res-tful/pulls";
                        result = RestUtils.doPost(stringEntity, url, session.getAuthorization(), "application/json; charset=UTF-8");

                        JSONObject jObject = new JSONObject(result);

                        if (!jObject.isNull("status"))
                        {
                            List<Silhouette> silhouettes = new ArrayList<>();

                            if ("SUCCESS".equalsIgnoreCase(jObject.getString("status")))
                            {
                                JSONArray array = jObject.getJSONArray("silhouettes");

                                for (int e = 0; e < array.length(); e++)
                                {
                                    JSONObject silhouetteObject = array.getJSONObject(e);
                                    silhouettes.add(new Silhouette(silhouetteObject));
                                }

                                // Remove the old from file cache silhouettes that no longer exist in the new silhouettes.
                                List<Silhouette> existingSilhouettes = silhouettesManager.getSilhouettes().get(dealershipId);
                                if (existingSilhouettes != null)
                                {
                                    for (Silhouette existingSilhouette : existingSilhouettes)
                                    {
                                        boolean found = false;

                                        for (Silhouette newSilhouette : silhouettes)
                                        {
                                            if (existingSilhouette.getUrl().equalsIgnoreCase(newSilhouette.getUrl()))
                                                found = true;
                                        }

                                        if (!found)
                                            app.getFileCache().remove(existingSilhouette.getImageKey());
                                    }
                                }

                                // The new list replaces this dealer's entry and is saved before
                                // the images are cached.
                                silhouettesManager.getSilhouettes().put(dealershipId, silhouettes);
                                silhouettesManager.save(SignInActivity.this);

                                // Cache the images if they're not present already.
                                List<Silhouette> silhouettes1 = silhouettesManager.getSilhouettes().get(dealershipId);

                                for (Silhouette silhouette: silhouettes1)
                                {
                                    // Only silhouettes with no cached bitmap are downloaded.
                                    // Because the downloads are synchronous, this job finishes
                                    // caching before the next dealer is posted.
                                    Bitmap bitmap = app.getFileCache().getBitmap(silhouette.getImageKey());
                                    if (bitmap == null)
                                    {
                                        app.getFileCache().downloadSync(silhouette.getImageKey(), silhouette.getUrl(), new FileCache.FileCacheCallback()
                                        {
                                            @Override
                                            public void onDownloadDone(String key, Bitmap bitmap)
                                            {
                                                Log.d(TAG, key);
                                            }
                                        });
                                    }
                                }
                            }
                            else if ("ERROR".equalsIgnoreCase(jObject.getString("status")))
                            {
                                if (!jObject.isNull("message"))
                                    app.dispatchMessage(1001, jObject.getString("message"));
                                else
                                    app.dispatchMessage(1001, "Error getting silhouettes");
                            }
                            else
                            {
                                // Covers a status other than SUCCESS or ERROR. get throws if
                                // "message" is missing, and the catch block then stops the chain.
                                app.dispatchMessage(1001, jObject.get("message"));
                            }
                        }
                        else
                        {
                            app.dispatchMessage(1001, "Error getting silhouettes[2]");
                        }
                    }
                    catch (Exception e)
                    {
                        failed = true;

                        logError(e);
                        app.dispatchMessage(1001, "Received from server: " + result);
                    }
                    finally
                    {
                        if (!failed)
                            getSilhouettes(dealershipIndex + 1);
                    }
                }
                else
                {
                    // Runs once the index passes the last dealer, or when the user has no AOV
                    // access. It leads on to continueFlow.
                    new TutorialRequest().execute();
                }
            }
        });
    }

    private void continueFlow()
    {
        // The progress dialog opened by the login click is dismissed here on the success path.
        dismissProgressDialog();

        // When a debugger is attached, the terms check is skipped and the app selector opens
        // directly.
        if (Debug.isDebuggerConnected())
            app.showActivity(this, SelectAppActivity.class);
        else
        {
            // Check if user has already accepted terms for this app version.
            String preferenceName = "HasAcceptedTerms-" + Helpers.getBuildNumber(this);

            if (app.getPreferenceBoolean(preferenceName, false))
            {
                // The app selector opens directly only when the terms for this build are accepted
                // and the device is registered. In every other case TermsActivity opens with
                // waitingTerms set, and onResume handles its result.
                if (isDeviceRegistered)
                    app.showActivity(this, SelectAppActivity.class);
                else
                {
                    waitingTerms = true;
                    app.showModalActivity(this, TermsActivity.class);
                }
            }
            else
            {
                waitingTerms = true;
                app.showModalActivity(this, TermsActivity.class);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        // The raw video is opened through a file descriptor with its offset and length. prepare
        // runs synchronously on this thread.
        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.login_iphone);

        try
        {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            mp.prepare();
        }
        catch (Exception ex)
        {
            Crashlytics.log(Log.ERROR, TAG, ex.getMessage());
            Log.e(TAG, null, ex);
        }

        int vWidth = mp.getVideoWidth();
        int vHeight = mp.getVideoHeight();
        int w = getWindowManager().getDefaultDisplay().getWidth();

        // The height is scaled to the screen width so the video keeps its aspect ratio. For
        // example, a 640x360 video on a 1080-wide screen gives a ratio of 0.5625 and a height of
        // 607.
        float ratio = (float) vHeight / vWidth;
        int h = (int) (ratio * w);

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        lp.width = w;
        lp.height = h;

        mSurfaceView.setLayoutParams(lp);

        // The display is attached only after the layout size is set. Playback then loops until
        // onPause stops the player.
        mp.setDisplay(mSurfaceView.getHolder());
        mp.setLooping(true);
        mp.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
    }

    /**
     * Runs after the last silhouette step. Whatever the outcome, onPostExecute ends in
     * continueFlow, so the caching chain always finishes there once it reaches this task.
     */
    private class TutorialRequest extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            JSONObject obj = new JSONObject();

            try
            {
                obj.put("info", "GET_TUTORIALS");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                StringEntity stringEntity = new StringEntity(obj.toString(), "UTF-8");
                String url = "https://appadmin.sample-host.example/res-tful/pulls";
                // Any exception is logged and null is returned, which onPostExecute treats as
                // nothing to load.
                return RestUtils.doPost(stringEntity, url, session.getAuthorization(), "application/json; charset=UTF-8", 15000);
            }
            catch (Exception ex)
            {
                logError(ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A null result skips parsing and goes straight on with the flow.
            if (result == null)
            {
                continueFlow();
                return;
            }

            try
            {
                JSONObject jObject = new JSONObject(result);

                if ("SUCCESS".equalsIgnoreCase(jObject.getString("status")))
                {
                    JSONArray array = jObject.getJSONArray("tutorials");

                    // Each tutorial in the array is added to the session. A status other than
                    // SUCCESS adds none.
                    for (int e = 0; e < array.length(); e++)
                    {
                        JSONObject tutorialObject = array.getJSONObject(e);
                        Tutorial tutorial = new Tutorial(tutorialObject);

                        session.addTutorial(tutorial);
                    }
                }
            }
            catch (JSONException ex)
            {
                logError(ex);
            }
            finally
            {
                // The finally block makes continueFlow run after both a successful parse and a
                // JSONException.
                continueFlow();
            }
        }
    }

    /**
     * Retrieve available templates from the server.
     */
    private class GetTemplates extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                // An IOException is printed and null is returned, which onPostExecute handles as a
                // failure.
                return RestUtils.doGet("https://dashboard.sample-host.example/res-tful/user-system-preferences?skip_disabled=1", session.getAuthorization());
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A parse failure or a status other than "success" stores an empty template list, as a
            // null body does, and the flow goes on with getSilhouettes.
            if (result != null)
            {
                Log.d(TAG, result);

                try
                {
                    JSONObject object = new JSONObject(result);

                    if (!object.isNull("status") && "success".equalsIgnoreCase(object.getString("status")))
                    {
                        object = object.getJSONObject("data");
                        JSONArray array = object.getJSONArray("themes_list");
                        List<Theme> templates = new ArrayList<>();

                        for (int x = 0; x < array.length(); x++)
                        {
                            JSONObject themeObject = array.getJSONObject(x);
                            templates.add(new Theme(themeObject));
                        }

                        // Sort the templates alphabetically.
                        Collections.sort(templates, new Comparator<Theme>()
                        {
                            @Override
                            public int compare(Theme theme1, Theme theme2)
                            {
                                return theme1.getName().compareTo(theme2.getName());
                            }
                        });

                        // The sorted list is stored before the silhouette chain starts at dealer
                        // index 0.
                        session.setTemplates(templates);
                        getSilhouettes(0);
                    }
                    else
                    {
                        session.setTemplates(new ArrayList<Theme>());
                        getSilhouettes(0);
                    }
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    session.setTemplates(new ArrayList<Theme>());
                    getSilhouettes(0);
                }
            }
            else
            {
                Crashlytics.log("GetTemplates error");
                session.setTemplates(new ArrayList<Theme>());
                getSilhouettes(0);
            }
        }
    }
}
