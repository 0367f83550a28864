/*
 * Drives the dealer picker that the home screen's CMA button opens. A lowercase search for "north"
 * narrows two uppercase names to one. Tapping the only row left stores dealer 12 in the session
 * and opens the CMA stock item screen.
 */
package com.dormetia.home;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.common.SelectDealerActivity;

import org.junit.Test;

public class SelectDealerJobTest extends HomeTestBase {

    @Test
    public void dealersAreListedFilteredAndATapOpensTheModule() throws Exception {
        home().get().findViewById(R.id.cma_button).performClick();
        SelectDealerActivity picker = this.<SelectDealerActivity>launch(nextStarted()).get();
        ListView list = picker.findViewById(R.id.listViewDealer);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("HARBORVIEW MOTORS", list.getAdapter().getItem(0));

        ((EditText) picker.findViewById(R.id.edit_search)).setText("north");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("HARBORVIEW MOTORS NORTH", list.getAdapter().getItem(0));

        // A null view is enough here. The click goes to position 0 of the filtered adapter, so the
        // dealer chosen is the NORTH entry, not the first row of the full list.
        list.performItemClick(null, 0, 0);
        assertEquals(12, app.getSession().getSelectedDealer().getId());
        assertEquals(CMAStockItemActivity.class.getName(), next());
    }
}
