/*
 * Tests sharing an interactive 360 item from the CMA stock screen. The inventory lists one item
 * with its image, and tapping the item offers four options. Because the dealer has one CRM, each
 * option starts the CRM form. Plain email, HTML email and text each carry a short link, and the
 * fourth option also opens a web page preview holding the HTML ad. A second test checks the search
 * filter.
 */
package com.dormetia.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.common.WebViewActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.cma.View360InventoryActivity;
import com.dormetia.activities.crm.CRMActivity;
import com.dormetia.support.View360;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class View360ShareJobTest extends ModuleTestBase {

    /** Taps the item, chooses the option and returns the screen the choice opens. */
    private Intent choose(ListView list, int option) {
        // Both queues are cleared first, so the returned Intent and the clicked dialog belong to
        // this tap.
        shadowOf(app).clearNextStartedActivities();
        ShadowAlertDialog.reset();
        tapRow(list, "U1001");
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The option indexes used are 0 plain email, 1 HTML email, 2 text and 3 preview.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return nextStarted();
    }

    @Test
    public void eachChannelSendsTheShortLinkAndPreviewShowsThePage() throws Exception {
        ActivityController<CMAStockItemActivity> cma = launch(openModule(home -> home.cmaAction(null), "Harborview Motors"));
        cma.get().useView360Interactive(null);
        ActivityController<View360InventoryActivity> screen = launch(nextStarted());
        ListView list = screen.get().findViewById(R.id.stockList);
        // Waits for the item's image as well as the row, since the image can arrive after the list
        // fills.
        assertTrue("no 360 items", await(() -> list.getAdapter().getCount() == 1
                && ((View360) list.getAdapter().getItem(0)).getImage() != null));
        View360 item = (View360) list.getAdapter().getItem(0);
        assertEquals(401, item.getView360Id());
        assertTrue(item.getImageUrl().endsWith("/media/img/v360-401-1.png"));

        // The dealer has one CRM, so every channel goes out through its form.
        Intent plain = choose(list, 0);
        assertEquals(CRMActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals("email", plain.getStringExtra("type"));
        // The plain body ends with the dealer name, a space and a link with an /s/ path.
        assertTrue(plain.getStringExtra("body").matches("(?s).*Harborview Motors http\\S*/s/\\S+"));
        Intent html = choose(list, 1);
        assertEquals("email", html.getStringExtra("type"));
        // For HTML mail the link sits in the warning extra as an href, while the body points at a
        // mail-html-ads page.
        assertTrue(html.getStringExtra("warning").matches("(?s).*href=\"http\\S*/s/[^\"]+\".*"));
        assertTrue(html.getStringExtra("body").contains("/mail-html-ads/"));
        Intent text = choose(list, 2);
        assertEquals("text", text.getStringExtra("type"));
        assertTrue(text.getStringExtra("body").matches("(?s).*http\\S*/s/\\S+.*"));

        // Preview opens the page, and the CRM form above it with the page as the mail body.
        assertEquals(CRMActivity.class.getName(), choose(list, 3).getComponent().getClassName());
        // The preview option starts two screens: the CRM form is taken first, then the web view.
        Intent preview = nextStarted();
        assertEquals(WebViewActivity.class.getName(), preview.getComponent().getClassName());
        assertNotNull(preview.getStringExtra("content"));
        assertTrue(preview.getStringExtra("content").contains("/mail-html-ads/"));
    }

    @Test
    public void theSearchNarrowsThe360ItemsShown() throws Exception {
        ActivityController<CMAStockItemActivity> cma = launch(openModule(home -> home.cmaAction(null), "Harborview Motors"));
        cma.get().useView360Interactive(null);
        ActivityController<View360InventoryActivity> screen = launch(nextStarted());
        ListView list = screen.get().findViewById(R.id.stockList);
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        type(screen.get(), R.id.search, "Prius");
        // Filtering runs at once on typing. No stock matches Prius, and the lowercase u1001 still
        // finds U1001, so matching ignores case.
        assertEquals(0, list.getAdapter().getCount());
        type(screen.get(), R.id.search, "u1001");
        assertEquals(1, list.getAdapter().getCount());
    }
}
