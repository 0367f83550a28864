/*
 * Exercises the vehicle details form reached from the CMA inventory. It fills from the current
 * stock item, refuses to save without a first name, takes a VIN from a returned scan and, with the
 * isHasVinSolutions flag set, opens a customer search when a name is typed. The chosen contact
 * travels through the session and survives a SessionManager save and load. It refills the form on
 * resume, and a final save writes the form back into the stock item before the video screen opens.
 * Two more tests drive the search screen alone.
 */
package com.dormetia.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.cma.CMAInventoryActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.activities.vlr.VLRDetailsVinSolutionCustomerSearchActivity;
import com.dormetia.activities.vlr.VinContact;
import com.dormetia.logic.SessionManager;
import com.dormetia.logic.StockItem;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class VehicleDetailsJobTest extends ModuleTestBase {

    /**
     * Reads an EditText's text by id; a cast to EditText fails with ClassCastException if the id
     * names another view type.
     */
    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** The row of the search results whose name line reads so. */
    private static View row(LinearLayout rows, String name) {
        // Walks the rows in order and returns the first whose name line matches, or null when none
        // does, which lets tests poll while results are still loading.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.vinSolutionsContactName)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    @Test
    public void theFormFillsFromTheItemTakesAScanAndACustomerFromTheSearchAndSavesBack() throws Exception {
        // A stock video taken from the CMA inventory makes its vehicle the current item.
        ActivityController<CMAStockItemActivity> cma = launch(openModule(home -> home.cmaAction(null), "Harborview Motors"));
        cma.get().useVideoFromInventoryAction(null);
        ActivityController<CMAInventoryActivity> inventory = launch(nextStarted());
        assertTrue(waitFor(() -> inventory.get().<android.widget.ListView>findViewById(R.id.stockList).getAdapter().getCount() == 2));
        tapRow(inventory.get().findViewById(R.id.stockList), "U1001");
        Intent open = nextStarted();
        // The CRM number is set on the session item after the tap but before the form is created.
        // The asserted value can therefore only come from the item the form reads when it starts.
        app.getSession().getCurrentStockItem().setCustomerCrmNumber("C-3302");
        ActivityController<VLRDetailsActivity> details = launch(open);
        VLRDetailsActivity form = details.get();
        assertEquals("U1001", text(form, R.id.stockNumber));
        assertEquals("C-3302", text(form, R.id.crmCustomerNumber));
        assertEquals("Honda", text(form, R.id.make));
        assertEquals("2HGFC2F59KH500101", text(form, R.id.vin));
        assertEquals("35200", text(form, R.id.mileage));
        // The flag loads asynchronously, and the name search step below relies on it.
        assertTrue(waitFor(() -> app.getSession().isHasVinSolutions()));

        form.saveAction(null);
        assertEquals("Please, provide customer's first name.", alertText());

        form.readAction(null);
        // readAction starts an activity for result. The test hands back a scan result the way that
        // activity would, and the VIN field is then updated from SCAN_RESULT.
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "2HGFC2F59KH999999").putExtra("SCAN_RESULT_FORMAT", "CODE_39"));
        assertTrue(waitFor(() -> text(form, R.id.vin).equals("2HGFC2F59KH999999")));

        // With VIN Solutions on, typing a name opens the customer search.
        shadowOf(app).clearNextStartedActivities();
        type(form, R.id.customerFirstName, "Jam");
        Intent search = nextStarted();
        assertEquals("Jam", search.getStringExtra("customerName"));
        ActivityController<VLRDetailsVinSolutionCustomerSearchActivity> searching = launch(search);
        searching.get().findViewById(R.id.searchButton).performClick();
        LinearLayout rows = searching.get().findViewById(R.id.listVinSolutionContacts);
        // A search for Jam returns both Jamie Lin and James Walker, and the rows arrive
        // asynchronously.
        assertTrue(await(() -> row(rows, "Name: Jamie Lin") != null && row(rows, "Name: James Walker") != null));
        row(rows, "Name: Jamie Lin").performClick();
        // Choosing a row closes the search screen; the save below shows the contact reached the
        // session.
        assertTrue(searching.get().isFinishing());

        // The work in progress saved now keeps the chosen contact.
        SessionManager store = new SessionManager();
        store.save(app, app.getSession());
        // The save runs on its own thread, named after the store.
        assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SessionManager"))));
        VinContact saved = store.load(app).getVinContact();
        assertEquals("Jamie", saved.FirstName);
        assertEquals("jamie.lin@mail.example", saved.EmailAddress);

        // Pausing and resuming refills the form from the session, spreading the contact over the
        // name, email and phone fields.
        details.pause().resume();
        assertEquals("Jamie Lin", text(form, R.id.customerFirstName));
        assertEquals("jamie.lin@mail.example", text(form, R.id.customerEmail));
        assertEquals("+15555550160", text(form, R.id.customerPhone));
        shadowOf(app).clearNextStartedActivities();
        form.saveAction(null);
        assertEquals(VideoActivity.class.getName(), nextStarted().getComponent().getClassName());
        StockItem item = app.getSession().getCurrentStockItem();
        // The saved item holds the contact's full name and the scanned VIN, while the model, stock
        // number and CRM number it had before are kept.
        assertEquals("Jamie Lin", item.getCustomerName());
        assertEquals("+15555550160", item.getCustomerPhone());
        assertEquals("2HGFC2F59KH999999", item.getVin());
        assertEquals("Civic", item.getModel());
        assertEquals("U1001", item.getStockNumber());
        assertEquals("C-3302", item.getCustomerCrmNumber());
    }

    @Test
    public void typingOnAfterASearchKeepsEveryResultBelowTheTypedRow() throws Exception {
        openModule(home -> home.cmaAction(null), "Harborview Motors");
        ActivityController<VLRDetailsVinSolutionCustomerSearchActivity> searching = launch(
                new Intent(app, VLRDetailsVinSolutionCustomerSearchActivity.class).putExtra("customerName", "Jam"));
        searching.get().findViewById(R.id.searchButton).performClick();
        LinearLayout rows = searching.get().findViewById(R.id.listVinSolutionContacts);
        // Searching Jam on its own gives three rows.
        assertTrue(await(() -> rows.getChildCount() == 3));
        // Typing more after a search puts the typed text in the top row, with a trailing space.
        // The row count stays 3, and both earlier results remain.
        type(searching.get(), R.id.customerFirstName, "James");
        assertTrue(await(() -> row(rows, "Name: James ") != null));
        assertEquals(3, rows.getChildCount());
        assertEquals(row(rows, "Name: James "), rows.getChildAt(0));
        assertTrue(row(rows, "Name: James Walker") != null && row(rows, "Name: Jamie Lin") != null);
    }

    @Test
    public void aNameInAnotherAlphabetFindsItsContact() throws Exception {
        openModule(home -> home.cmaAction(null), "Harborview Motors");
        ActivityController<VLRDetailsVinSolutionCustomerSearchActivity> searching = launch(
                new Intent(app, VLRDetailsVinSolutionCustomerSearchActivity.class).putExtra("customerName", "\u0141ucja"));
        searching.get().findViewById(R.id.searchButton).performClick();
        LinearLayout rows = searching.get().findViewById(R.id.listVinSolutionContacts);
        assertTrue(await(() -> row(rows, "Name: \u0141ucja Nowak") != null));
    }
}
