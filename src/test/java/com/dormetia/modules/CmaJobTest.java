/*
 * Tests the CMA stock item screen and the manual vehicle form. The first test opens the module for
 * a dealer, then presses each source button in turn on one screen instance. For each button it
 * checks the screen started and any session flag or extra the button sets. The other tests build
 * the manual form directly after sign-in and check the stock item it saves and shows.
 */
package com.dormetia.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dormetia.R;
import com.dormetia.activities.apps.cma.CMAActivity;
import com.dormetia.activities.apps.cma.CMAInventoryActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.cma.View360InventoryActivity;
import com.dormetia.activities.unityworks.UnityWorksInventoryActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.logic.StockItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CmaJobTest extends ModuleTestBase {

    /**
     * Reduces an intent to the class name of its target so it can be compared with
     * Class.getName().
     */
    private String opened(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachSourceChoiceOpensItsScreenWithItsFlag() throws Exception {
        Intent source = openModule(home -> home.cmaAction(null), "Harborview Motors");
        assertEquals(CMAStockItemActivity.class.getName(), opened(source));
        ActivityController<CMAStockItemActivity> cma = launch(source);
        CMAStockItemActivity screen = cma.get();
        StockItem item = app.getSession().getCurrentStockItem();
        // Opening the module creates a stock item whose stock number starts with "CMA".
        assertTrue(item.getStockNumber().startsWith("CMA"));
        // The dealer picked by this name is stored in the session with id 11.
        assertEquals(11, app.getSession().getSelectedDealer().getId());

        // No target screen is launched, so each nextStarted reads only the intent from the button
        // just pressed.
        screen.takeVideoAction(null);
        assertEquals(VLRDetailsActivity.class.getName(), opened(nextStarted()));
        screen.videoFromCameraRollAction(null);
        assertEquals(VLRDetailsActivity.class.getName(), opened(nextStarted()));
        assertTrue(app.getSession().isVideoFromCameraRoll());
        screen.useVideoFromInventoryAction(null);
        assertEquals(CMAInventoryActivity.class.getName(), opened(nextStarted()));
        assertFalse(app.getSession().isUseLinkFromInventory());
        screen.useLinkFromInventoryAction(null);
        assertEquals(CMAInventoryActivity.class.getName(), opened(nextStarted()));
        // Video and link from inventory open the same screen and differ only in this session flag.
        assertTrue(app.getSession().isUseLinkFromInventory());
        screen.useView360Interactive(null);
        assertEquals(View360InventoryActivity.class.getName(), opened(nextStarted()));
        screen.useVideoFromUWMAction(null);
        Intent uw = nextStarted();
        assertEquals(UnityWorksInventoryActivity.class.getName(), opened(uw));
        // Each default value is the opposite of the expected one, so a missing shareLink extra
        // fails the check.
        assertFalse(uw.getBooleanExtra("shareLink", true));
        screen.useUrlFromUWMAction(null);
        assertTrue(nextStarted().getBooleanExtra("shareLink", false));
        screen.crmFirstContactAction(null);
        assertEquals(CMAInventoryActivity.class.getName(), opened(nextStarted()));
        // First contact also opens the inventory screen, marked by its own session flag.
        assertTrue(app.getSession().isFirstContactAction());
    }

    @Test
    public void theManualFormBuildsTheStockItem() throws Exception {
        launch(signIn());
        // The form is built directly once sign-in has launched, without going through the dealer
        // picker.
        ActivityController<CMAActivity> form = Robolectric.buildActivity(CMAActivity.class).setup();
        CMAActivity screen = form.get();
        type(screen, R.id.make, "Mazda");
        type(screen, R.id.model, "CX-5");
        type(screen, R.id.year, "2021");
        type(screen, R.id.vin, "JM3KFBCM1M0000001");
        type(screen, R.id.mileage, "18000");
        screen.saveAction(null);
        assertEquals(CMAStockItemActivity.class.getName(), opened(nextStarted()));
        StockItem item = app.getSession().getCurrentStockItem();
        assertTrue(item.getStockNumber().startsWith("CMA"));
        assertEquals("Mazda", item.getMake());
        assertEquals("JM3KFBCM1M0000001", item.getVin());
        // Mileage is kept as the typed string, read through getMilage.
        assertEquals("18000", item.getMilage());

        screen.firstContactAction(null);
        assertEquals(CMAInventoryActivity.class.getName(), opened(nextStarted()));
        assertTrue(app.getSession().isFirstContactAction());
    }

    @Test
    public void theStockItemScreenKeepsTheManualFormsVehicle() throws Exception {
        launch(signIn());
        CMAActivity form = Robolectric.buildActivity(CMAActivity.class).setup().get();
        type(form, R.id.make, "Mazda");
        type(form, R.id.vin, "JM3KFBCM1M0000001");
        form.saveAction(null);
        CMAStockItemActivity cma = this.<CMAStockItemActivity>launch(nextStarted()).get();
        assertEquals("Mazda", app.getSession().getCurrentStockItem().getMake());
        // The stock item screen shows the VIN from the manual form, so it reads the session item
        // rather than creating a new one.
        assertEquals("JM3KFBCM1M0000001", ((android.widget.TextView) cma.findViewById(R.id.vin)).getText().toString());
    }
}
