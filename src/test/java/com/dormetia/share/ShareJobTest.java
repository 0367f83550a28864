/*
 * Tests the share sheet (ShareDialog) that ShareController shows over the CMA inventory opened in
 * link mode, covering each channel: CRM, HTML mail with a template, texting, the plain mail
 * chooser, More, the video library and the SMS app. A share starts either through a VLR save or by
 * calling ShareController directly. listen() records what the controller reports. When a channel
 * ends without a send, resuming the host screen brings the sheet back; when a send counts as done,
 * the share ends. Other tests cover refused channels and backend failures, which must end in an
 * alert.
 */
package com.dormetia.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import com.dormetia.R;
import com.dormetia.activities.apps.EmailActivity;
import com.dormetia.activities.apps.cma.*;
import com.dormetia.activities.apps.crms.CRMsActivity;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.network.RestUtils;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;

public class ShareJobTest extends ShareJobBase {

    /**
     * The alert shown when the signed-in user lacks the right for a channel.
     */
    private static final String NO_ACCESS = "You don't have access to this functionality. Please contact the administrator for more information.";

    /**
     * Lets queued work run first, then reports whether any shown ShareDialog is still on screen.
     */
    private static boolean sheetShowing() {
        waitFor(() -> true);
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ShareDialog && d.isShowing()) return true;
        return false;
    }

    @Test
    public void linkShareOpensTheSheetAfterTheCrmCheckAndSendsEachChannel() throws Exception {
        ActivityController<CMAInventoryActivity> inv = linkInventory(signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS"));
        ListView stock = inv.get().findViewById(R.id.stockList);
        waitFor(() -> stock.getAdapter().getCount() > 0);
        click(stock, 0);
        ActivityController<VLRDetailsActivity> vlr = launch(nextStarted(VLRDetailsActivity.class));
        ((EditText) vlr.get().findViewById(R.id.customerFirstName)).setText("Ana Diaz");
        vlr.get().saveAction(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the completion comes half a second later
        ShareDialog sheet = shownDialog(ShareDialog.class);
        // The dealer has a CRM at this point, so the CRM button opens the CRM screen.
        assertEquals("DealerSocket", app.getSession().getCrms().get(0).getName());

        sheet.getButtonCrm().performClick();
        // The CRM screen receives the short share link, which is then reused to check the other
        // channels.
        String link = nextStarted(CRMsActivity.class).getStringExtra("videoUrl");
        assertTrue(link, link.startsWith(SERVER.url() + "/s/"));
        app.getSession().getCrms().clear(); // from here on as for a dealer without a CRM

        Dialog templates = dialogWith(R.id.button_done, () -> sheet.getButtonHtmlTextEmail().performClick());
        int sport = 0;
        while (!app.getSession().getTemplates().get(sport).getName().equals("Sport")) sport++;
        click(templates.findViewById(R.id.listView), sport);
        templates.findViewById(R.id.button_done).performClick();
        // Done on the templates dialog starts the compose screen with an HTML body built from the
        // chosen template.
        Intent email = nextStarted(EmailActivity.class);
        assertEquals("html", email.getStringExtra(EmailActivity.EXTRA_BODY_TYPE));
        assertTrue(email.getStringExtra(EmailActivity.EXTRA_BODY).contains("#b3261e")); // the Sport page
        inv.pause().resume(); // back at once: no mail went out, the sheet is offered again

        shownDialog(ShareDialog.class).getButtonTextMessage().performClick();
        // Picks the first texting option; the texting screen gets a text that contains the share
        // link.
        chooseItem(0);
        assertTrue(nextStarted(TextingActivity.class).getStringExtra("link").contains(link));

        ShareController.getInstance().setTextActivitySent(false); // TextingActivity cancelled
        inv.pause().resume();
        shownDialog(ShareDialog.class).getButtonPlainTextEmail().performClick();
        // Without a CRM, plain mail goes through a system chooser that wraps a mailto: intent.
        Intent mail = inner(nextStarted(Intent.ACTION_CHOOSER));
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Your video from Harborview Motors", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The plain body ends with the share link.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        Thread.sleep(5100); // the user writes the mail: a return after five seconds counts as sent
        inv.pause().resume();
        assertTrue(inv.get().isFinishing()); // the inventory's listener heard "completed"
    }

    @Test
    public void uploadShareOffersMoreVideoLibraryAndTheSmsApp() throws Exception {
        ActivityController<CMAInventoryActivity> host = linkInventory(signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS"));
        // Shares a video by its two ids together with one image URL, so the sent text gets an
        // image section.
        ShareController.getInstance().shareCmaOmrVideoImages(3101, 101, Arrays.asList("https://img.example/1.png"), host.get());
        // The listener is set after the share starts and hears every event from here on.
        List<String> heard = listen();
        shownDialog(ShareDialog.class).getButtonMore().performClick();
        Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
        Intent send = inner(chooser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/s/"));
        // Image URLs are listed after an "Images:" line, each followed by CRLF.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Images:\r\nhttps://img.example/1.png\r\n"));
        // A cancelled chooser counts as no send, so resuming shows the sheet again.
        shadowOf(host.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        host.pause().resume();

        shownDialog(ShareDialog.class).getButtonVideoLibrary().performClick();
        // The library send is reported through onCancel, and the listener's cancel(false) puts the
        // sheet back.
        waitFor(() -> heard.contains("cancelled"));
        // Queries the backend directly to confirm that video 101 is now in the dealer's library.
        String library = RestUtils.doPost(new StringEntity("{\"info\":\"GET_CUSTOM_VIDEO_LIBRARY\",\"dealership_id\":11}"),
                "https://x.example/res-tful/pulls", app.getSession().getAuthorization(), "application/json");
        assertTrue(library, library.contains("/media/video/stock-101.mp4"));

        shownDialog(ShareDialog.class).getButtonTextMessage().performClick();
        // The second texting option is the device's SMS app, opened through a chooser with an
        // smsto: intent.
        chooseItem(1);
        assertTrue(inner(nextStarted(Intent.ACTION_CHOOSER)).getDataString().startsWith("smsto:"));
        // Only the SMS hand-off reported completion; the library send before it came as a cancel.
        assertEquals(Arrays.asList("cancelled", "completed"), heard);
        host.pause().resume(); // back from the SMS app: the share is over
        assertFalse(sheetShowing());
    }

    @Test
    public void aTextThroughTheSmsAppEndsTheShare() throws Exception {
        ActivityController<CMAInventoryActivity> host = linkInventory(signInWithDealer("lee.morgan", "Lee#Sales22", "HARBORVIEW MOTORS NORTH"));
        // A share by one video id with no image list.
        ShareController.getInstance().shareCmaOmrVideoImages(111, null, host.get());
        List<String> heard = listen();
        ShareDialog sheet = shownDialog(ShareDialog.class);
        app.getSession().getCrms().clear(); // as for a dealer without a CRM; no Zipwhip either
        sheet.getButtonTextMessage().performClick();
        assertTrue(inner(nextStarted(Intent.ACTION_CHOOSER)).getDataString().startsWith("smsto:"));
        waitFor(() -> true);
        host.pause().resume();
        // Handing off to the SMS app completes the share, so the sheet does not return when the
        // host resumes.
        assertEquals(Arrays.asList("completed"), heard);
        assertFalse(sheetShowing());
    }

    @Test
    public void failedRequestsEndInAnErrorAndNotInAHangOrACrash() throws Exception {
        ActivityController<CMAInventoryActivity> host = linkInventory(signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS"));
        // a video the server has no page for: its reply holds no data
        assertEquals("Error getting the video.", alertOf(() -> ShareController.getInstance().shareAovUrl(SERVER.url() + "/media/video/gone.mp4", host.get())));
        ShareController.getInstance().shareCmaOmrVideoImages(3101, 101, null, host.get());
        ShareDialog sheet = shownDialog(ShareDialog.class);
        app.getSession().getCrms().clear();
        // Points the backend at a port where nothing listens, so every later request fails; the
        // finally block restores it so other tests are unaffected.
        System.setProperty("aov.server", "http://127.0.0.1:1"); // from here the backend cannot be reached
        try {
            assertEquals("Error sending the video to the library.", alertOf(() -> sheet.getButtonVideoLibrary().performClick()));
            // Each failing channel leaves the share open, so resuming offers the sheet again for
            // the next case.
            host.pause().resume();
            ShareDialog again = shownDialog(ShareDialog.class);
            assertEquals("Error getting the video link.", alertOf(() -> again.getButtonPlainTextEmail().performClick()));
            host.pause().resume();
            ShareDialog third = shownDialog(ShareDialog.class);
            Dialog templates = dialogWith(R.id.button_done, () -> third.getButtonHtmlTextEmail().performClick());
            // Template mail needs the link as well, so it fails with the same message as plain
            // mail.
            assertEquals("Error getting the video link.", alertOf(() -> templates.findViewById(R.id.button_done).performClick()));
            // Starting a page share also fails cleanly while the backend is unreachable.
            assertEquals("Error getting the video.", alertOf(() -> ShareController.getInstance().shareAovUrl(SERVER.url() + "/media/video/stock-101.mp4", host.get())));
        } finally {
            System.setProperty("aov.server", SERVER.url());
        }
    }

    @Test
    public void channelsTheUserLacksAreRefused() throws Exception {
        // This user lacks the rights for HTML mail, CRM and the library.
        ActivityController<CMAInventoryActivity> host = linkInventory(signInWithDealer("lee.morgan", "Lee#Sales22", "HARBORVIEW MOTORS NORTH"));
        ShareController.getInstance().shareCmaOmrVideoImages(111, null, host.get());
        ShareDialog first = shownDialog(ShareDialog.class);
        Dialog templates = dialogWith(R.id.button_done, () -> first.getButtonHtmlTextEmail().performClick());
        // The refusal comes only after a template is chosen and Done is pressed.
        assertEquals(NO_ACCESS, alertOf(() -> templates.findViewById(R.id.button_done).performClick()));
        // Each refusal closes the sheet, so the host is resumed before every button is tried.
        for (int button : new int[]{R.id.button_crm, R.id.button_video_library}) {
            host.pause().resume(); // back on the screen: the sheet again
            ShareDialog sheet = shownDialog(ShareDialog.class);
            assertEquals(NO_ACCESS, alertOf(() -> sheet.findViewById(button).performClick()));
        }
    }

    @Test
    public void aLinkShareAfterAVideoShareSendsNoVideoToTheLibrary() throws Exception {
        ActivityController<CMAInventoryActivity> host = linkInventory(signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS"));
        ShareController.getInstance().shareCmaOmrVideoImages(3103, 103, null, host.get()); // the Prius's video
        // No listener is set, so Cancel ends the share, and the next share starts fresh.
        shownDialog(ShareDialog.class).getButtonCancel().performClick(); // no listener: the share ends
        waitFor(() -> true);
        ShareController.getInstance().shareAovUrl(SERVER.url() + "/media/video/stock-101.mp4", host.get()); // the Civic's page
        ShareDialog sheet = shownDialog(ShareDialog.class);
        // A share started from a page URL cannot send a video to the library, and the earlier
        // video share must not carry over.
        assertEquals("This functionality is not available for Service.", alertOf(() -> sheet.getButtonVideoLibrary().performClick()));
    }
}
