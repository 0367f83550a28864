/*
 * Tests the CMA inventory path for one dealer. The inventory() helper opens the module, applies
 * one source choice on the stock item screen and waits for the two stock rows. The tests then tap
 * stock U1001 and follow the result: a downloaded video with the details screen, a shared page
 * link through the CRM, or a first-contact mail that checks its price fields.
 */
package com.dormetia.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.apps.cma.CMAInventoryActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.cma.FirstLeadContactActivity;
import com.dormetia.activities.crm.CRMActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.share.ShareDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.Consumer;

public class CmaInventoryJobTest extends ModuleTestBase {

    /** Opens CMA for Harborview Motors, takes a source choice and waits for the stock list. */
    private ActivityController<CMAInventoryActivity> inventory(Consumer<CMAStockItemActivity> choice) throws Exception {
        // openModule uppercases the dealer name when it looks for the row, so the mixed-case name
        // here still matches.
        ActivityController<CMAStockItemActivity> cma = launch(openModule(home -> home.cmaAction(null), "Harborview Motors"));
        choice.accept(cma.get());
        ActivityController<CMAInventoryActivity> inventory = launch(nextStarted());
        ListView list = inventory.get().findViewById(R.id.stockList);
        // Stock arrives asynchronously, so the helper fails with a message instead of tapping an
        // empty list.
        assertTrue("stock not listed", waitFor(() -> list.getAdapter().getCount() == 2));
        return inventory;
    }

    @Test
    public void aTapDownloadsTheVideoIntoTheWorkItemsAndOpensTheDetails() throws Exception {
        ActivityController<CMAInventoryActivity> inventory = inventory(s -> s.useVideoFromInventoryAction(null));
        ListView list = inventory.get().findViewById(R.id.stockList);
        tapRow(list, "U1001");
        Intent next = nextStarted();
        assertEquals(VLRDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, app.getSession().getCurrentWorkItems().size());
        File video = new File(app.getSession().getCurrentWorkItems().get(0));
        // In video mode the tap downloads the clip into a cma_tmp_ file, which becomes the only
        // work item and must not be empty.
        assertTrue(video.getName().startsWith("cma_tmp_") && video.length() > 0);
        assertEquals("U1001", app.getSession().getCurrentStockItem().getStockNumber());
    }

    @Test
    public void choicesBackedOutOfDoNotCarryIntoTheNextPath() throws Exception {
        ActivityController<CMAStockItemActivity> cma = launch(openModule(home -> home.cmaAction(null), "Harborview Motors"));
        // Link mode and first contact are both chosen, but neither target screen is launched, as
        // if the user backed out.
        cma.get().useLinkFromInventoryAction(null);
        cma.get().crmFirstContactAction(null);
        // The pause and resume cycle returns the stock item screen to the foreground. Clearing the
        // queued intents makes the next nextStarted return the one from the video choice.
        cma.pause().resume();
        shadowOf(app).clearNextStartedActivities();
        cma.get().useVideoFromInventoryAction(null);
        ListView list = this.<CMAInventoryActivity>launch(nextStarted()).get().findViewById(R.id.stockList);
        assertTrue("stock not listed", waitFor(() -> list.getAdapter().getCount() == 2));
        tapRow(list, "U1001");
        assertEquals(VLRDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A single work item and the details screen show that neither earlier flag changed how the
        // tap was handled.
        assertEquals(1, app.getSession().getCurrentWorkItems().size());
    }

    @Test
    public void inLinkModeATapSharesThePageLink() throws Exception {
        ActivityController<CMAInventoryActivity> inventory = inventory(s -> s.useLinkFromInventoryAction(null));
        tapRow(inventory.get().findViewById(R.id.stockList), "U1001");
        ActivityController<VLRDetailsActivity> details = launch(nextStarted());
        // The session flag is polled before the form is filled.
        waitFor(() -> app.getSession().isHasVinSolutions());
        type(details.get(), R.id.customerFirstName, "Dana Fox");
        type(details.get(), R.id.customerEmail, "dana.fox@mail.example");
        // Earlier starts are dropped so the intent read after the share button is the one the
        // button started.
        shadowOf(app).clearNextStartedActivities();
        details.get().saveAction(null);
        // await moves the looper clock forward, so a dialog posted with a delay still appears.
        assertTrue("no sending options", await(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((ShareDialog) ShadowDialog.getLatestDialog()).getButtonPlainTextEmail().performClick();
        // The dealer has one CRM, so the link goes out through it.
        Intent crm = nextStarted();
        assertEquals(CRMActivity.class.getName(), crm.getComponent().getClassName());
        String body = crm.getStringExtra("body");
        // The body must contain an http link whose path has an /s/ segment.
        assertTrue(body, body.matches("(?s).*http\\S*/s/\\S+.*"));
    }

    @Test
    public void firstLeadContactMailsTheLetterWithThePageLink() throws Exception {
        ActivityController<CMAInventoryActivity> inventory = inventory(s -> s.crmFirstContactAction(null));
        tapRow(inventory.get().findViewById(R.id.stockList), "U1001");
        ActivityController<FirstLeadContactActivity> lead = launch(nextStarted());
        FirstLeadContactActivity screen = lead.get();
        type(screen, R.id.name, "Dana");
        // The retail price is given with a comma, and the mail later shows it as "$ 21,500". A
        // missing selling price raises the first alert.
        type(screen, R.id.retail, "21,500");
        type(screen, R.id.discount, "1000");
        screen.sendAction(null);
        assertEquals("Please provide internet selling price.", alertText());
        // Text mixed into the selling price raises the second alert.
        type(screen, R.id.selling, "20500 or less");
        screen.sendAction(null);
        assertEquals("Please provide the prices as numbers.", alertText());
        // Plain digits pass, and the mail shows 20500 as "$ 20,500".
        type(screen, R.id.selling, "20500");
        screen.sendAction(null);
        // unwrap takes the mail intent out of a chooser if there is one.
        Intent mail = unwrap(nextStarted());
        String html = mail.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // The HTML must begin with a centered link to the page for this mail.
        assertTrue(html, html.matches("(?s)<center>To check the video, please <a href=\"https://dashboard\\.vehicle-media\\.example/mail-html-ads/[^\"]+\">.*"));
        assertTrue(html, html.contains("Hi Dana") && html.contains("2019 Honda Civic") && html.contains("Retail: $ 21,500")
                && html.contains("e-Price: $ 20,500"));
        assertEquals("Your video from Harborview Motors", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The screen finishes itself once the mail has been started.
        assertTrue(screen.isFinishing());
    }
}
