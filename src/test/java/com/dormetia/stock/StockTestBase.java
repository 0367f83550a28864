package com.dormetia.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dormetia.JobTestBase;
import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.aov.InventoryActivity;
import com.dormetia.activities.common.SelectDealerActivity;
import com.dormetia.logic.StockItem;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/** What the stock tests share: the way into AOV for a dealer, as a user takes it. Real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class StockTestBase extends JobTestBase {

    /** Each test has its own external storage; FileProvider keeps the roots of the first it saw. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Signs in, taps AOV on the home menu and picks the dealer; returns AOVActivity's intent. */
    protected Intent openAOV(String dealerName) throws Exception {
        ActivityController<SelectAppActivity> home = launch(signIn());
        home.get().aovAction(null);
        ActivityController<SelectDealerActivity> dealers = launch(nextStarted());
        ListView list = dealers.get().findViewById(R.id.listViewDealer);
        // Every row whose name matches, ignoring case, is clicked; if none matches, no AOV intent
        // follows and the check below fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (dealerName.equalsIgnoreCase((String) list.getItemAtPosition(i))) {
                // No row view is passed; position and id are both the index.
                list.performItemClick(null, i, i);
            }
        }
        Intent aov = nextStarted();
        assertEquals(AOVActivity.class.getName(), aov.getComponent().getClassName());
        return aov;
    }

    /** From the AOV menu, taps pre-owned or new and returns the stock list with the stock loaded. */
    protected ActivityController<InventoryActivity> openStock(ActivityController<AOVActivity> menu, boolean isNew) throws Exception {
        menu.get().findViewById(isNew ? R.id.btnNewVehicle : R.id.btnPreOwned).performClick();
        ActivityController<InventoryActivity> stock = launch(nextStarted());
        ListView list = stock.get().findViewById(R.id.stockList);
        // Stock comes in asynchronously; an empty stock fails here rather than in the test.
        assertTrue("no stock came", waitFor(() -> list.getAdapter().getCount() > 0));
        return stock;
    }

    /** Taps the stock list's row of that stock number; returns StockItemActivity's intent. */
    protected Intent tapStock(ActivityController<InventoryActivity> stock, String number) {
        ListView list = stock.get().findViewById(R.id.stockList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (number.equals(((StockItem) list.getAdapter().getItem(i)).getStockNumber())) {
                // A real row view from the adapter is passed instead of null.
                list.performItemClick(row(list, i), i, i);
            }
        }
        return nextStarted();
    }

    /** Clicks the view showing this text, as a user taps a button. */
    protected static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches parts of a text ignoring case, so the loop keeps only an
        // exact label: "Upload" does not click "Upload all".
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** Answers the camera intent the screen started for a result with a photo of that colour. */
    protected void takePhoto(Activity screen, int color) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 640x480 picture of one colour, saved as JPEG at quality 90.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** The session's stock item with this stock number, or null. */
    protected StockItem stockItem(String number) {
        for (StockItem item : app.getSession().getStockItems()) {
            if (number.equals(item.getStockNumber())) return item;
        }
        return null;
    }

    /** The row view the list's adapter makes for the position. */
    protected static View row(ListView list, int position) {
        // A new row each call, since no view is offered for reuse; it is not the row on screen.
        return list.getAdapter().getView(position, null, list);
    }
}
