package com.dormetia.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dormetia.JobTestBase;
import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.cma.CMAInventoryActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.activities.auth.TermsActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.activities.crm.CRMManager;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** What the share, e-mail, text and CRM job tests share. */
public abstract class ShareJobBase extends JobTestBase {

    /** The app keeps these per process; a test is a fresh process, so they start empty. */
    @Before
    public void freshSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{ShareController.class, CRMManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Signs in as the given user through the sign-in screen (accepting the terms) and returns the home intent. */
    protected Intent signInAs(String user, String password) throws Exception {
        ActivityController<SignInActivity> signIn = typeSignIn(user, password);
        Intent next = nextStarted();
        if (next.getComponent().getClassName().equals(TermsActivity.class.getName())) {
            ActivityController<TermsActivity> terms = launch(next);
            ((CheckBox) terms.get().findViewById(R.id.checkbox)).setChecked(true);
            terms.get().acceptAction(null);
            waitFor(() -> terms.get().isFinishing());
            signIn.pause().resume();
            next = nextStarted();
        }
        assertEquals(SelectAppActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Signs in (sam.carter through signIn()), opens CMA on the home screen and picks the dealer by its
     * listed name; returns the intent of the screen that follows.
     */
    protected Intent signInWithDealer(String user, String password, String dealerName) throws Exception {
        ActivityController<SelectAppActivity> home = launch(USER.equals(user) ? signIn() : signInAs(user, password));
        home.get().cmaAction(null);
        Intent next = nextStarted();
        // With one dealer the home screen goes straight on without selecting it; its list is opened as with several.
        if (!next.getComponent().getClassName().equals(SelectDealerActivity.class.getName())) {
            next = new Intent(app, SelectDealerActivity.class);
        }
        ActivityController<SelectDealerActivity> dealers = launch(next);
        ListView list = dealers.get().findViewById(R.id.listViewDealer);
        click(list, indexOf(list.getAdapter(), dealerName));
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
            if (String.valueOf(adapter.getItem(i)).equals(text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    protected static void click(ListView list, int position) {
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        waitFor(() -> true);
    }

    /** The next started intent whose component or action is the given name, skipping others. */
    protected Intent nextStarted(String name) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertNotNull("not started: " + name, found[0]);
        return found[0];
    }

    /** The latest showing dialog of the type (the sheet may lie under an alert). */
    protected static <T extends Dialog> T shownDialog(Class<T> type) {
        final Object[] found = new Object[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) found[0] = d;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The dialog holding the view id that the action shows. */
    protected static Dialog dialogWith(int id, Runnable action) {
        ShadowDialog.reset();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the alert the action shows. */
    protected static String alertOf(Runnable action) {
        ShadowAlertDialog.reset();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    /** Closes a launched screen: the app's activity stack returns to the one below. */
    protected static void close(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
    }
}
