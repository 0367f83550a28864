/*
 * Stock list screen: it shows the session's stock items through StockListAdapter, filters them as
 * the search text changes, and reloads them from a server on every resume. The reload runs as an
 * AsyncTask that posts dealer and device IDs as JSON. On the main thread it rebuilds the session's
 * item list from the response, sorts it and redraws the list. Tapping an item makes it the
 * session's current item and opens the item screen modally. Subclasses change behaviour through
 * the setup and onListItemClicked hooks.
 */
package com.dormetia.activities.apps.aov;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.VideoView;

import com.dormetia.R;
import com.dormetia.activities.adapters.StockListAdapter;
import com.dormetia.activities.apps.AddStockItemActivity;
import com.dormetia.activities.apps.StockItemActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.StockItem;
import com.dormetia.logic.Video;
import com.dormetia.network.RestUtils;

import java.util.Timer;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryActivity extends BaseActivity {

    private StockListAdapter adapter;
    private Timer applySearchTimer;
    /**
     * Last filter text applied; it is compared ignoring case, so a change in letter case alone
     * does not reapply the filter.
     */
    private String lastSearch = "";
    private ListView listView;
    private ImageButton newItem;
    private VideoView videoView;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock);

        // Defaults are no filter and all items, not only those with video; setup() runs after
        // this, so a subclass can override them.
        session.clearStockFilter();
        session.setStockItemsOnlyWithVideo(false);

        setup();

        listView = findViewById(R.id.stockList);

        newItem = findViewById(R.id.right_button);
        newItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.showModalActivity(InventoryActivity.this, AddStockItemActivity.class);
            }
        });

        // The progress text appears only when the session has no items yet; an existing list is
        // shown at once while the reload runs.
        if (session.getStockItems().size() == 0) showProgressDialog("Loading...");

        adapter = new StockListAdapter(app);
        // A play request from a row arrives as a URL and is passed to playVideo, which hands it to
        // an external viewer.
        adapter.setOnPlayVideo(new StockListAdapter.PlayVideoListener() {
            @Override
            public void onPlayVideo(String videoUrl) {
                playVideo(videoUrl);
            }
        });

        videoView = findViewById(R.id.videoView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StockItem item = (StockItem)adapter.getItem(position);
                onListItemClicked(item);
            }
        });

        final EditText search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any non-empty text that differs from lastSearch, ignoring case, reapplies the
                // filter; going from "ford" to "Ford" keeps the old one. An empty box clears both
                // the filter and lastSearch.
                if (search.getText().length() > 0) {
                    if (!search.getText().toString().equalsIgnoreCase(lastSearch)) {
                        lastSearch = search.getText().toString();
                        session.applyStockFilter(lastSearch);
                    }
                } else {
                    lastSearch = "";
                    session.clearStockFilter();
                }

                // Redrawn on every text change, even when the filter was not reapplied.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void goToNextScreen() {
        // When resuming work, opens the current item's screen if there is one; otherwise the
        // resume request is cancelled.
        StockItem item = session.getCurrentStockItem();
        if (item != null) {
            app.showModalActivity(this, StockItemActivity.class);
        } else {
            session.setContinueWorkInProgress(false);
        }
    }

    /**
     * Hook for subclasses, called from onCreate after the default filter settings; empty here.
     */
    protected void setup() {
    }

    /**
     * Default tap handling stores the item as current in the session before the item screen opens.
     */
    protected void onListItemClicked(StockItem item) {
        session.setCurrentStockItem(item);
        app.showModalActivity(this, StockItemActivity.class);
    }

    private void playVideo(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setDataAndType sets the data again together with the MIME type, so apps that play MP4
        // video can receive the intent.
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When a later screen asked to go back to the menu, this screen closes instead of
        // reloading, and the menu handles the request.
        if (app.isGoBackToMenu()) {
            finish();
            return;
        }

        // A new task on every resume, because an AsyncTask instance can run only once.
        StockData sd =new StockData();
        sd.execute();
    }

    private class StockData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // With no selected dealer nothing is sent, and the null result is handled in
            // onPostExecute like a failed request.
            if (session.getSelectedDealer() == null) return null;

            JSONObject data = new JSONObject();
            try {
                data.put("info", "get_stock");
                data.put("dealerID", String.valueOf(session.getSelectedDealer().getId()));
                data.put("deviceID", app.getDeviceUuid());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                StringEntity entity = new StringEntity(data.toString(), "UTF-8");
                return RestUtils.doPost(entity, "https://appadmin.vendor-portal.example/res-tful/pulls", session.getAuthorization(), "application/json; charset=UTF-8", 15000);
            } catch (Exception e) {
                // Any exception while building or sending the request is logged and becomes a null
                // result.
                Log.e(TAG, null, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                // A failed reload reports an error only when there is nothing to show; if items
                // are already present, it stays silent.
                if (session.getStockItems().size() == 0) app.dispatchMessage(1001, "No response from server");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // Only a "SUCCESS" result, in any letter case, replaces the list. Old items are
                // cleared first, so the session ends up with exactly the response's items.
                if ("SUCCESS".equalsIgnoreCase(jsonObject.getString("result"))) {
                    JSONArray items = jsonObject.getJSONArray("stockItems");

                    session.clearStockItems();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        Video video = null;
                        // isNull is true for both a missing and a JSON-null "video", so either
                        // leaves the item without a video.
                        if (!item.isNull("video")) video = new Video(item.getJSONObject("video"));

                        StockItem stockItem = new StockItem(session.getSelectedDealer(), item, video);
                        session.addStockItem(stockItem);
                    }
                } else {
                    // Any other result keeps the previous items; the raw response is logged and
                    // reported with a timestamp.
                    RestUtils.sendDebugLog(app, "ERROR: " + result);

                    app.dispatchMessage(1001, "Error result: " + result + " " + Helpers.getTimeStamp("yyyy-MM-dd HH:mm:ss.SSS"));
                }

                // Sorting runs after both the success and the error-result branch.
                session.sortStockItems();
            } catch (JSONException e) {
                logError(e);
                app.dispatchMessage(1001, e.toString());
            } finally {
                // Runs on every path past the null check, so message 1003 is sent and the list
                // redrawn even after a parse error.
                app.dispatchMessage(1003);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
