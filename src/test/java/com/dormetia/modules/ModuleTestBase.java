package com.dormetia.modules;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.dormetia.JobTestBase;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.common.SelectDealerActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListView;

import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/** Signs in, opens a module from the home menu and picks a dealer on the dealer screen. */
abstract class ModuleTestBase extends JobTestBase {

    /** The intent of the screen the module opens once the named dealer is picked. */
    protected Intent openModule(Consumer<SelectAppActivity> action, String dealer) throws Exception {
        // Each module passes through the dealer screen first; anything else started here fails the
        // check below.
        ActivityController<SelectAppActivity> home = launch(signIn());
        action.accept(home.get());
        Intent next = nextStarted();
        assertEquals(SelectDealerActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SelectDealerActivity> dealers = launch(next);
        // Dealer rows show names in upper case, so the name is matched upper-cased.
        tapRow(dealers.get().findViewById(com.dormetia.R.id.listViewDealer), dealer.toUpperCase());
        return nextStarted();
    }

    /** Like waitFor, but the main looper's clock moves on too, so delayed posts run. */
    protected static boolean await(java.util.function.BooleanSupplier condition) {
        return waitFor(() -> {
            // Each poll moves the clock on 100 ms, so posts delayed longer need several polls.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The message of the latest alert dialog, once one is showing; null if none comes. */
    protected static String alertText() {
        // A one-slot array lets the lambda hand its result out; it stays null if no dialog shows
        // in time.
        final String[] text = new String[1];
        await(() -> {
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog can be an old, dismissed one, so only a showing dialog counts.
            // Callers reset the shadow first when an earlier alert may still be showing.
            if (d == null || !d.isShowing()) return false;
            text[0] = String.valueOf(shadowOf(d).getMessage());
            return true;
        });
        return text[0];
    }

    /** The first item of a list view whose row text contains the text, clicked. */
    protected static void tapRow(ListView list, String text) {
        ShadowListView shadow = shadowOf(list);
        // Rows must be built before their text can be searched.
        shadow.populateItems();
        shadow.performItemClick(shadow.findIndexOfItemContainingText(text));
    }

    /** The intent inside a chooser the app started (or the intent itself). */
    protected static Intent unwrap(Intent intent) {
        // A chooser holds its target under EXTRA_INTENT; other intents have none, so they are
        // returned as they are.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? intent : inner;
    }

    protected static void type(android.app.Activity activity, int id, String text) {
        ((android.widget.TextView) activity.findViewById(id)).setText(text);
    }
}
