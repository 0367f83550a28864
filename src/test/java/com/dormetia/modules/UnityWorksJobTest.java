/*
 * Tests the video inventory screen reached from the CMA stock screen: the listing, search
 * filtering and what a row tap does. In video mode a tap downloads the clip into the session's
 * work items and opens the details form. In share mode saving that form raises a share dialog, and
 * its plain email opens the CRM form with a short link. A vehicle without a video starts nothing
 * in either mode.
 */
package com.dormetia.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.crm.CRMActivity;
import com.dormetia.activities.unityworks.UnityWorksInventoryActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.share.ShareDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.Consumer;

public class UnityWorksJobTest extends ModuleTestBase {

    /**
     * Opens the CMA screen for the first dealer and lets the caller press one of its inventory
     * buttons. It then launches whatever that press started and waits until both test videos are
     * listed, so callers can rely on exactly 2 rows.
     */
    private ListView videos(Consumer<CMAStockItemActivity> choice) throws Exception {
        ActivityController<CMAStockItemActivity> cma = launch(openModule(home -> home.cmaAction(null), "Harborview Motors"));
        choice.accept(cma.get());
        ActivityController<UnityWorksInventoryActivity> uw = launch(nextStarted());
        ListView list = uw.get().findViewById(R.id.stockList);
        assertTrue("videos not listed", waitFor(() -> list.getAdapter().getCount() == 2));
        return list;
    }

    @Test
    public void searchNarrowsAndATapDownloadsTheVideoIntoTheWorkItems() throws Exception {
        ListView list = videos(s -> s.useVideoFromUWMAction(null));
        // The list's context is the inventory activity, so the search box is typed on that screen.
        type((android.app.Activity) list.getContext(), R.id.search, "jeep");
        assertTrue("search did not narrow", waitFor(() -> list.getAdapter().getCount() == 1));
        tapRow(list, "UW502");
        assertEquals(VLRDetailsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(app.getSession().isUnityWorksVideo());
        assertEquals("UW502", app.getSession().getCurrentStockItem().getStockNumber());
        File video = new File(app.getSession().getCurrentWorkItems().get(0));
        assertTrue(video.getName().startsWith("cma_tmp_") && video.length() > 0);
    }

    @Test
    public void aVehicleWithoutAVideoOpensNothingInEitherMode() throws Exception {
        launch(openModule(home -> home.cmaAction(null), "Harborview Motors North"));
        // Both values of the shareLink extra are run against the other dealer, whose inventory
        // holds a single row.
        for (boolean share : new boolean[]{false, true}) {
            ActivityController<UnityWorksInventoryActivity> uw = launch(
                    new Intent(app, UnityWorksInventoryActivity.class).putExtra("shareLink", share));
            ListView list = uw.get().findViewById(R.id.stockList);
            assertTrue("videos not listed", waitFor(() -> list.getAdapter().getCount() == 1));
            // Clearing the queue first makes the null below depend only on this tap.
            shadowOf(app).clearNextStartedActivities();
            tapRow(list, "UW601");
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void inShareModeATapSharesTheVideoUrl() throws Exception {
        ListView list = videos(s -> s.useUrlFromUWMAction(null));
        tapRow(list, "UW501");
        ActivityController<VLRDetailsActivity> details = launch(nextStarted());
        // Gives the session's isHasVinSolutions flag time to be set before the name is typed; the
        // result of this wait is not asserted.
        waitFor(() -> app.getSession().isHasVinSolutions());
        type(details.get(), R.id.customerFirstName, "Dana Fox");
        shadowOf(app).clearNextStartedActivities();
        details.get().saveAction(null);
        // The share dialog appears only after save has run asynchronously, so the test polls until
        // it is both the latest dialog and showing.
        assertTrue("no sending options", await(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        ((ShareDialog) ShadowDialog.getLatestDialog()).getButtonPlainTextEmail().performClick();
        Intent crm = nextStarted();
        assertEquals(CRMActivity.class.getName(), crm.getComponent().getClassName());
        // The body must hold a URL with an /s/ path segment, and (?s) lets .* span line breaks.
        // The body itself serves as the failure message.
        assertTrue(crm.getStringExtra("body"), crm.getStringExtra("body").matches("(?s).*http\\S*/s/\\S+.*"));
    }
}
