package com.dormetia.share;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;

import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.crm.*;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.helpers.VideoSender;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

public class VideoSenderJobTest extends ShareJobBase {

    private final List<String> heard = new ArrayList<>();
    private CMAStockItemActivity host;

    private VideoSender sender(int stockId) {
        return new VideoSender(app, host, stockId, 11, "cma_pro", "Your video", "Watch it: VIDEO_URL",
                new VideoSender.VideoSenderCallback() {
                    public void onCanceled() {
                        // Records which thread delivered the cancel. The final check expects every
                        // cancel on the main looper.
                        heard.add(Looper.myLooper() == Looper.getMainLooper() ? "cancelled" : "cancelled off the UI thread");
                    }

                    public void onSent() {
                        heard.add("sent");
                    }
                });
    }

    /** Starts the sender and picks the option at the index. */
    private void choose(VideoSender sender, int option) {
        // Clearing old dialogs makes the chosen option come from the list this start opens.
        ShadowAlertDialog.reset();
        sender.start();
        chooseItem(option);
    }

    /** Picks the option of a send that fails: the cancel comes with the progress dialog closed. */
    private void chooseAndFail(int stockId, int option) {
        // Waits for a callback this send adds, then checks the progress dialog is no longer
        // showing.
        int before = heard.size();
        choose(sender(stockId), option);
        waitFor(() -> heard.size() > before);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void videoSenderHandsThePageToMailTextOrCrmAndCallsBack() throws Exception {
        host = this.<CMAStockItemActivity>launch(signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS")).get();
        choose(sender(101), 0); // plain e-mail
        Intent mail = inner(nextStarted(Intent.ACTION_CHOOSER));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Watch it: " + SERVER.url() + "/s/"));
        assertEquals("Your video", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        choose(sender(101), 1); // HTML e-mail: the page under a "click here" line to it
        String html = inner(nextStarted(Intent.ACTION_CHOOSER)).getStringExtra(Intent.EXTRA_HTML_TEXT);
        assertTrue(html.startsWith("<center>If you cannot read this email, please <a href=\"https://dashboard.videoapp.example/mail-html-ads/"));

        choose(sender(101), 2); // text, through Zipwhip
        assertTrue(nextStarted(TextingActivity.class).getStringExtra("link").contains(SERVER.url() + "/s/"));

        // The dealer's CRM must be known before the next e-mail choice, which then goes to the CRM
        // form.
        CRMManager.getInstance().checkCRM(new CRMManager.CRMManagerCheckListener() {
            public void onDone() {
                heard.add("crm");
            }

            public void onError(String errorMessage) {
            }
        });
        waitFor(() -> heard.contains("crm"));
        choose(sender(101), 0); // the dealer has a CRM: its form takes the e-mail
        Intent form = nextStarted(CRMActivity.class);
        assertEquals("email", form.getStringExtra("type"));
        assertTrue(form.getStringExtra("body").startsWith("Watch it: "));

        chooseAndFail(999, 0); // a stock item the server no longer has: its page holds no link
        // Port 1 on the loopback address refuses connections. The finally block restores the fake
        // server for later tests.
        System.setProperty("aov.server", "http://127.0.0.1:1"); // the backend cannot be reached
        try {
            for (int option = 0; option < 3; option++) chooseAndFail(101, option); // e-mail, HTML e-mail, text
        } finally {
            System.setProperty("aov.server", SERVER.url());
        }
        // Text and CRM hand-offs add no "sent". The four cancels are the missing link plus the
        // three unreachable sends.
        assertEquals(Arrays.asList("sent", "sent", "crm", "cancelled", "cancelled", "cancelled", "cancelled"), heard);
    }
}
