/*
 * Checks several small screens, most of them reached through settings. Video settings must keep
 * the camera roll box and the resolution when opened again. About shows the package version. The
 * web view loads either a URL or an HTML string. Contact us starts a phone call and a mail.
 */
package com.dormetia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.SettingsActivity;
import com.dormetia.activities.common.AboutActivity;
import com.dormetia.activities.common.VideoSettingsActivity;
import com.dormetia.activities.common.WebViewActivity;
import com.dormetia.activities.contact.ContactUsActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SmallScreensJobTest extends HomeTestBase {

    private SettingsActivity settings() throws Exception {
        home().get().settingsAction(null);
        return this.<SettingsActivity>launch(nextStarted()).get();
    }

    @Test
    public void videoSettingsKeepTheResolutionAndTheCameraRollBox() throws Exception {
        SettingsActivity settings = settings();
        settings.videoSettingsAction(null);
        // The intent is kept so the same screen can be launched a second time and read back what
        // it saved.
        Intent screen = nextStarted();
        VideoSettingsActivity video = this.<VideoSettingsActivity>launch(screen).get();
        ((CheckBox) video.findViewById(R.id.checkbox)).setChecked(false);
        video.chooseResolution(null);
        // Pressing the 720 button in the resolution dialog closes that dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_720).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        video.finish();

        // A new instance built from the same intent must restore both choices. The stored
        // preference is "720", while the label shows "720p".
        ActivityController<VideoSettingsActivity> again = launch(screen);
        assertFalse(((CheckBox) again.get().findViewById(R.id.checkbox)).isChecked());
        assertEquals("720p", ((TextView) again.get().findViewById(R.id.text_resolution)).getText().toString());
        assertEquals("720", app.getPreferenceString("video_resolution", null));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        settings().aboutAction(null);
        AboutActivity about = this.<AboutActivity>launch(nextStarted()).get();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The expected text is built from the installed package info: versionName 1.2 with
        // versionCode 5 would read "VERSION 1.2 (5)".
        assertEquals("VERSION " + info.versionName + " (" + info.versionCode + ")",
                ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void webViewShowsTheUrlOrTheHtmlItIsGiven() throws Exception {
        home();
        String url = SERVER.url() + "/media/video/tutorial-1.mp4";
        // With a "url" extra the page is loaded by URL. With a "content" extra the string is
        // loaded as data with a base URL and the text/html type.
        WebView web = launch(new Intent(app, WebViewActivity.class).putExtra("url", url)).get().findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        String html = "<html><body><h2>360 view</h2></body></html>";
        web = launch(new Intent(app, WebViewActivity.class).putExtra("content", html)).get().findViewById(R.id.webView);
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
    }

    @Test
    public void contactUsStartsTheCallAndTheMail() throws Exception {
        settings().contactAction(null);
        ContactUsActivity contact = this.<ContactUsActivity>launch(nextStarted()).get();
        contact.phoneAction(null);
        Intent call = nextStarted();
        // The call intent is started directly and carries a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());

        contact.emailAction(null);
        // The mail is started wrapped in a chooser, so the real SENDTO intent is read from
        // EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertEquals("Contact Us [App]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
