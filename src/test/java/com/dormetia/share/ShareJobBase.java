package com.dormetia.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.*;

import com.dormetia.*;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.cma.*;
import com.dormetia.activities.auth.*;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.crm.CRMManager;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

/** What the share, e-mail, text and CRM job tests share. */
public abstract class ShareJobBase extends JobTestBase {

    /** The app keeps these per process; a test is a fresh process, so they start empty. */
    @Before
    public void freshSingletons() throws Exception {
        // Reflection clears each class's static "instance" field, so renaming that field makes
        // every test fail here with NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{ShareController.class, CRMManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Signs in, opens CMA on the home screen and picks the dealer; returns the next screen's intent. */
    protected Intent signInWithDealer(String user, String password, String dealerName) throws Exception {
        ActivityController<SelectAppActivity> home = launch(signIn(user, password));
        home.get().cmaAction(null);
        Intent next = nextStarted();
        // With one dealer the home screen goes straight on without selecting it; its list is opened as with several.
        if (!next.getComponent().getClassName().equals(SelectDealerActivity.class.getName())) {
            next = new Intent(app, SelectDealerActivity.class);
        }
        ActivityController<SelectDealerActivity> dealers = launch(next);
        ListView list = dealers.get().findViewById(R.id.listViewDealer);
        click(list, indexOf(list.getAdapter(), dealerName));
        // The list may show the name in another case, so the comparison is upper-cased.
        assertEquals(dealerName, app.getSession().getSelectedDealer().getName().toUpperCase());
        return nextStarted();
    }

    /** The CMA inventory in link mode, as CMAStockItemActivity opens it. */
    protected ActivityController<CMAInventoryActivity> linkInventory(Intent stockItemScreen) throws Exception {
        ActivityController<CMAStockItemActivity> cma = launch(stockItemScreen);
        cma.get().useLinkFromInventoryAction(null);
        return launch(nextStarted(CMAInventoryActivity.class.getName()));
    }

    protected static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    protected static int indexOf(ListAdapter adapter, String text) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched on their exact string form, and the first match wins.
            if (String.valueOf(adapter.getItem(i)).equals(text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    protected static void click(ListView list, int position) {
        // populateItems creates the row views, without which the item click has no child to act
        // on.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        waitFor(() -> true);
    }

    protected Intent nextStarted(Class<?> screen) {
        return nextStarted(screen.getName());
    }

    /** The next started intent whose component or action is the name, skipping others. */
    protected Intent nextStarted(String name) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each started intent is consumed as it is read, so intents skipped here are gone for
            // later calls.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // An intent without a component, such as a chooser or a view intent, can match
                // only by action.
                if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName())) found[0] = i;
                if (found[0] != null) return true;
            }
            return false;
        });
        // On a timeout the failure names what was expected.
        assertNotNull("not started: " + name, found[0]);
        return found[0];
    }

    /** The latest showing dialog of the type (the sheet may lie under an alert). */
    protected static <T extends Dialog> T shownDialog(Class<T> type) {
        final Object[] found = new Object[1];
        waitFor(() -> {
            // The loop keeps the last showing match, so the most recent dialog of the type wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) found[0] = d;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The dialog holding the view id that the action shows. */
    protected static Dialog dialogWith(int id, Runnable action) {
        // Resetting first means the dialog found can only be one the action showed.
        ShadowDialog.reset();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Listens to the current share, recording what it hears; on a cancel the sheet comes back. */
    protected static List<String> listen() {
        List<String> heard = new ArrayList<>();
        ShareController.getInstance().setOnShareControllerListener(new ShareController.OnShareControllerListener() {
            public void onCompleted() {
                heard.add("completed");
            }

            public void onCancel(ShareController.OnCancelResponseListener l) {
                heard.add("cancelled");
                l.cancel(false);
            }
        });
        return heard;
    }

    /** The message of the alert the action shows. */
    protected static String alertOf(Runnable action) {
        // Resetting first keeps an older alert from being taken as this action's alert.
        ShadowAlertDialog.reset();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Dismissing the alert keeps later lookups from finding it still showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    /** Picks the item of the list dialog (options, CRMs) the app shows. */
    protected static void chooseItem(int item) {
        // Waits for a list dialog, not just any alert, before clicking an item.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }
}
