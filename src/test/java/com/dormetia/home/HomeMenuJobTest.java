package com.dormetia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.omr.OMRActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.video.VideoActivity;
import com.dormetia.logic.RepairItem;
import com.dormetia.logic.Session;
import com.dormetia.logic.StockItem;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

public class HomeMenuJobTest extends HomeTestBase {

    @Test
    public void moduleWithAccessOpensTheDealerPickerWhenThereAreSeveralDealers() throws Exception {
        ActivityController<SelectAppActivity> home = home();
        home.get().findViewById(R.id.aov_button).performClick();
        // Sam has two dealers, so the picker opens first.
        assertEquals(SelectDealerActivity.class.getName(), next());
        // The chosen module is recorded before any dealer is picked.
        assertEquals(Session.App.AOV, app.getSession().getSelectedApp());
    }

    @Test
    public void withOneDealerModulesOpenStraightOnAndOnesWithoutAccessAreRefused() throws Exception {
        // Lee has a single dealer, so modules skip the picker.
        ActivityController<SelectAppActivity> home = home("lee.morgan", "Lee#Sales22");
        home.get().findViewById(R.id.cma_button).performClick();
        assertEquals(CMAStockItemActivity.class.getName(), next());
        // That single dealer, id 12, is selected automatically.
        assertEquals(12, app.getSession().getSelectedDealer().getId());
        home.get().findViewById(R.id.omr_button).performClick();
        assertEquals(OMRActivity.class.getName(), next());

        // Called directly. Lee has no CMH access, so an Access dialog shows and no screen starts.
        home.get().cmhAction(null);
        assertEquals("You don't have access to this functionality. Please contact the administrator for more information.",
                message("Access"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void savedWorkInProgressIsOfferedOnReturnAndResumed() throws Exception {
        // AOV work resumes through the dealer picker, then AOV.
        File clip = resumeSavedWork(Session.App.AOV, "N4001");
        Intent picker = nextStarted();
        assertEquals(SelectDealerActivity.class.getName(), picker.getComponent().getClassName());
        launch(picker);
        assertEquals(AOVActivity.class.getName(), next());
        // The saved clip survives the resume.
        assertTrue(clip.exists());
    }

    @Test
    public void resumedCmaWorkKeepsTheSavedVehicle() throws Exception {
        resumeSavedWork(Session.App.CMA, "CMA-5150");
        // The first intent is the dealer picker. After it come the CMA vehicle screen and then
        // video.
        launch(nextStarted());
        Intent choice = nextStarted();
        assertEquals(CMAStockItemActivity.class.getName(), choice.getComponent().getClassName());
        launch(choice);
        assertEquals(VideoActivity.class.getName(), next());
        // The saved vehicle is restored into the session.
        assertEquals("CMA-5150", app.getSession().getCurrentStockItem().getStockNumber());
    }

    @Test
    public void resumedCmhWorkStaysInCmh() throws Exception {
        // CMH work reopens in OMR, but the selected app must stay CMH.
        resumeSavedWork(Session.App.CMH, "MLS-2207");
        launch(nextStarted());
        assertEquals(OMRActivity.class.getName(), next());
        assertEquals(Session.App.CMH, app.getSession().getSelectedApp());
    }

    /**
     * Saves work as the module's steps leave it (a dealer, a vehicle, for OMR and CMH a repair order
     * of that number, a recorded clip, step 1), returns to the home screen and answers Yes to
     * "Work In Progress". Returns the clip.
     */
    private File resumeSavedWork(Session.App module, String stockNumber) throws Exception {
        ActivityController<SelectAppActivity> home = home();
        Session session = app.getSession();
        session.setSelectedApp(module);
        // Index 1 needs at least two dealers. home() signs in Sam, who has two.
        session.selectDealer(session.getAvailableDealers().get(1));
        StockItem item = new StockItem(session.getSelectedDealer());
        item.setStockNumber(stockNumber);
        session.setCurrentStockItem(item);
        // Only service apps get a repair order, numbered like the vehicle.
        if (session.isServiceApp()) session.setRepairItem(new RepairItem(stockNumber, "Dana", "Fox", ""));
        File clip = new File(app.getFilesDir(), "clip1.mp4");
        // An empty file is enough, since only its existence is checked.
        new FileOutputStream(clip).close();
        session.addVideoUri(clip.getPath());
        session.setStepNumber(1);
        app.getSessionManager().save(app, session);
        // The save is waited for because it may finish after the call returns.
        assertTrue(waitFor(() -> app.getSessionManager().exists(app)));

        // Resuming the home screen makes it offer the saved work.
        home.pause().resume();
        dialog("Work In Progress").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return clip;
    }

    @Test
    public void badgeShowsTheUnreadTextsSyncedFromTheBackend() throws Exception {
        ActivityController<SelectAppActivity> home = home();
        TextView badge = home.get().findViewById(R.id.textBadge);
        int unread = 0;
        // Counts unread texts from the same endpoint the app syncs from.
        for (JsonElement text : backend("/res-tful/aovsmsmt?version=0").getAsJsonArray("messages")) {
            // A read value of 0 means unread.
            unread += text.getAsJsonObject().get("read").getAsInt() == 0 ? 1 : 0;
        }
        // Without unread texts the badge would stay hidden and the test would prove nothing.
        assertTrue(unread > 0);
        assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals(String.valueOf(unread), badge.getText().toString());
    }
}
