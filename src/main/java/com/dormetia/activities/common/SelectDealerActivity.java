/*
 * Lets the user pick a dealer from the session's available dealers, with a search box that filters
 * the list by name, then records the choice in the session and opens the next screen. The search
 * method rebuilds the shown name array and currentItems together, so a tapped row index points at
 * the same position in currentItems, and the click handler depends on that pairing. The next
 * screen is the video details screen when the launching intent carries the quick-video flag;
 * otherwise the session's selected app chooses it.
 */
package com.dormetia.activities.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.apps.aov.AOVActivity;
import com.dormetia.activities.apps.cma.CMAStockItemActivity;
import com.dormetia.activities.apps.omr.OMRActivity;
import com.dormetia.activities.apps.v360.View360Activity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.logic.Dealer;
import com.jaltelix.util.Crashlytics;
import com.jaltelix.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectDealerActivity extends BaseActivity {

    /**
     * Dealers that match the latest search, in the same order as the names shown in the list;
     * every call to search replaces it.
     */
    private List<Dealer> currentItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_select_dealer);
        final ListView listView = (ListView) findViewById(R.id.listViewDealer);

        // A null query skips filtering, so this lists every available dealer and fills
        // currentItems before any row can be tapped.
        String[] keys = this.search(null);

        Intent intent = getIntent();
        boolean quickVideo = false;

        if ( intent != null && this.getIntent().getBooleanExtra( "is_quick_video", false ) ) {
            quickVideo = true;
        }
        // Copied into a final local so that the anonymous click listener can capture it.
        final boolean isQuickVideo = quickVideo;

        // With no available dealers, the list gets no adapter or click handler, and the search box
        // gets no watcher.
        if (keys.length > 0) {
            listView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item, keys));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long row) {
                    // index is the row position in the current adapter; it is valid because that
                    // adapter and currentItems came from the same search call.
                    Dealer dealer = currentItems.get(index);

                    Crashlytics.log(Log.INFO, BaseActivity.TAG, "dealer selected: " + dealer.getName() + ", id: " + dealer.getId());

                    session.selectDealer(dealer);
                    if ( isQuickVideo ) {
                        app.showActivity(SelectDealerActivity.this, VLRDetailsActivity.class);
                    } else {
                        // An app not listed in this switch causes no navigation, though the dealer
                        // has already been selected in the session.
                        switch (session.getSelectedApp()) {
                            case AOV:
                                app.showActivity(SelectDealerActivity.this, AOVActivity.class);
                                break;
                            case CMA:
                                app.showActivity(SelectDealerActivity.this, CMAStockItemActivity.class);
                                break;
                            case V360:
                                app.showActivity(SelectDealerActivity.this, View360Activity.class);
                                break;
                            case OMR:
                            case CMH:
                                app.showActivity(SelectDealerActivity.this, OMRActivity.class);
                                break;
                        }
                    }
                }
            });

            EditText editText = (EditText) findViewById(R.id.edit_search);
            editText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable text) {
                    String value = text.toString();
                    // Each edit searches again from the full dealer list rather than narrowing the
                    // previous result, so deleting characters widens the list again.
                    String[] items = SelectDealerActivity.this.search(value);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(SelectDealerActivity.this,
                            R.layout.simple_list_item, items);

                    listView.setAdapter(adapter);
                }

                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                }
            });
        }
    }

    /**
     * Keeps dealers whose name contains the query, ignoring case; for example "ford" keeps
     * "Bayside Ford". When Utils.isValidNotEmpty rejects the value, every dealer is kept. The
     * matches are stored in currentItems and their names are returned.
     */
    private String[] search(String value) {
        // Copied into a new list so that removing non-matches leaves the session's own list
        // untouched.
        List<Dealer> dealers = new ArrayList<>(session.getAvailableDealers());

        if ( Utils.isValidNotEmpty(value) ) {
            Iterator<Dealer> i = dealers.iterator();
            while (i.hasNext()) {
                Dealer dealer = i.next();

                if ( !dealer.getName().toUpperCase().contains(value.toUpperCase())) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that removing through the list during iteration would throw.
                    i.remove();
                }
            }
        }

        currentItems = dealers;

        String[] result = new String[dealers.size()];
        int index = 0;

        for (Dealer dealer : dealers) {
            // Display names are upper-cased, which matches the case-insensitive comparison above.
            result[index] = dealer.getName().toUpperCase();
            index ++;
        }

        return result;
    }

    /**
     * Uses the same app-to-screen mapping as the click handler, for a dealer already held in the
     * session; when none is selected, it clears the continue-work-in-progress flag instead of
     * navigating.
     */
    protected void goToNextScreen() {
        if (this.session.getSelectedDealer() != null) {
            switch (this.session.getSelectedApp()) {
                case AOV:
                    app.showActivity(this, AOVActivity.class);
                    break;
                case CMA:
                    app.showActivity(this, CMAStockItemActivity.class);
                    break;
                case V360:
                    app.showActivity(this, View360Activity.class);
                    break;
                case OMR:
                case CMH:
                    app.showActivity(this, OMRActivity.class);
                    break;
            }
        }
        else {
            this.session.setContinueWorkInProgress(false);
        }
    }
}
