/*
 * Lists the selected dealer's stock items from a remote JSON endpoint and narrows them by a search
 * term. A tap on an item with a video either downloads it and opens the details screen, or, in
 * share mode, opens the details screen and then shares the video URL. Each fetch runs in a
 * StockData task that posts the dealer id and optional term off the UI thread. On success that
 * task refills the shared items list and hands it to the adapter. Fetches start on every resume
 * and on each change of the search text, and the shareLink flag read in onCreate picks the tap
 * path.
 */
package com.dormetia.activities.unityworks;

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
import android.widget.ListView;

import com.dormetia.R;
import com.dormetia.activities.adapters.UnityWorksStockListAdapter;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.vlr.VLRDetailsActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.inventory.InventoryController;
import com.dormetia.logic.StockItem;
import com.dormetia.logic.Video;
import com.dormetia.network.RestUtils;
import com.dormetia.share.ShareController;
import com.dormetia.support.ActivityCallback;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityWorksInventoryActivity extends BaseActivity {
    /**
     * Read once in onCreate from the launching intent's "shareLink" extra, false when absent; it
     * chooses the branch taken in onListItemClicked.
     */
    private boolean shareLink;
    private ListView listView;
    private UnityWorksStockListAdapter adapter;
    /**
     * One list instance reused across fetches: only a successful response clears and refills it
     * before it goes to the adapter, so a failed fetch leaves the previous items in place.
     */
    private List<StockItem> items = new ArrayList<>();
    /**
     * Guards the one-time dispatch of message 1003 in onPostExecute; it flips after the first
     * fetch that returns a body, whatever that body's status.
     */
    private boolean firstTime = true;
    /**
     * Last term sent; the comparison is case-insensitive, so changing "ab" to "AB" starts no new
     * fetch.
     */
    private String lastSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unity_works);
        // Drops any stock filter left in the session, so the first list shown is unfiltered.
        session.clearStockFilter();
        shareLink = getIntent().getBooleanExtra("shareLink", false);
        listView = (ListView) findViewById(R.id.stockList);
        showProgressDialog(null);
        adapter = new UnityWorksStockListAdapter(app);
        // A row's play control opens the video in an external player and bypasses the tap handling
        // set up below.
        adapter.setOnPlayVideo(new UnityWorksStockListAdapter.PlayVideoListener() {
            @Override
            public void onPlayVideo(String uri) {
                playVideo(uri);
            }
        });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StockItem item = (StockItem) adapter.getItem(position);
                onListItemClicked(item);
            }
        });
        final EditText search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit with non-empty text posts the whole current text, e.g. typing "abc"
                // fetches "a", "ab" and "abc" in turn.
                if (search.getText().length() > 0) {
                    if (!search.getText().toString().equalsIgnoreCase(lastSearch)) {
                        lastSearch = search.getText().toString();
                        new StockData().execute(lastSearch);
                    }
                } else {
                    // Emptying the box resets lastSearch to "", so retyping the previous term
                    // fetches again, and clears the session filter before a fetch without a term.
                    lastSearch = "";
                    session.clearStockFilter();
                    new StockData().execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * In share mode the details screen is shown first and the share starts only when it completes;
     * otherwise the video is downloaded before the details screen opens. An item without a video,
     * which shows no video mark, opens nothing.
     */
    protected void onListItemClicked(final StockItem item) {
        if (!item.hasVideo()) {
            return;
        }
        if (shareLink) {
            VLRDetailsActivity.show(this, new ActivityCallback.Callback(ActivityCallback.CallbackType.completion) {
                @Override
                public void completion() {
                    // The share is started first and the listener attached afterwards; onCompleted
                    // marks the app to go back to the menu and closes this screen, whose onResume
                    // also finishes on that flag.
                    ShareController.getInstance().shareUnityWorksUrl(item.getVideo().getUrl(), UnityWorksInventoryActivity.this);
                    ShareController.getInstance().setOnShareControllerListener(new ShareController.OnShareControllerListener() {
                        @Override
                        public void onCompleted() {
                            app.setGoBackToMenu(true);
                            finish();
                        }

                        @Override
                        public void onCancel(@Nonnull ShareController.OnCancelResponseListener onCancel) {
                            // A cancelled share is answered with cancel(true) on the response
                            // listener handed in.
                            onCancel.cancel(true);
                        }
                    });
                }
            });
        } else {
            showProgressDialog("");
            InventoryController.getInstance().downloadVideoFromUrl(item.getVideo().getUrl(), new InventoryController.OnVideoDownloadListener() {
                @Override
                public void onCompleted(String videoUri) {
                    dismissProgressDialog();
                    // The session receives the video flag, the downloaded URI and the tapped item
                    // before the details screen is opened as a modal.
                    session.setUnityWorksVideo(true);
                    session.addVideoUri(videoUri);
                    session.setCurrentStockItem(item);
                    app.showModalActivity(UnityWorksInventoryActivity.this, VLRDetailsActivity.class);
                }

                @Override
                public void onProgress(int progress) {
                    // Progress is shown as a percentage, e.g. 42 becomes "Downloading 42%".
                    setProgressDialogMessage("Downloading " + progress + "%");
                }

                @Override
                public void onError(String error) {
                    showError(error);
                }
            });
        }

    }

    private void playVideo(String uri) {
        Uri path = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, path);
        // setDataAndType keeps the same URI but adds an explicit "video/mp4" type, so the intent
        // resolves to a video player whatever the URI looks like.
        intent.setDataAndType(path, "video/mp4");
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ShareController.getInstance().onResume();
        // Once a completed share has set the go-back flag, this screen closes instead of
        // refreshing; otherwise each resume refetches without a term, even if the search box still
        // holds text.
        if (app.isGoBackToMenu()) {
            finish();
        } else {
            new StockData().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only to the share controller; super is not called.
        ShareController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the raw response body or null; null means no dealer is selected or the request
     * threw, and onPostExecute then changes nothing.
     */
    private class StockData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String term = null;
            if (params != null && params.length > 0) {
                term = params[0];
            }
            // Without a selected dealer no request is made at all.
            if (session.getSelectedDealer() == null) {
                return null;
            }

            JSONObject payload = new JSONObject();
            try {
                payload.put("info", "UNITY_WORKS_VIDEOS");
                payload.put("dealership_id", String.valueOf(session.getSelectedDealer().getId()));
                if (term != null) {
                    payload.put("term", term);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final String authorization = session.getAuthorization();
            String result = null;
            try {
                // The payload is sent as UTF-8 JSON with the session's authorization; any
                // exception is logged and leaves result null.
                result = RestUtils.doPost(new StringEntity(payload.toString(), "UTF-8"), "https://appadmin.example/res-tful/pulls", authorization, "application/json; charset=UTF-8", 15000);
            } catch (Exception e) {
                logError(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                return;
            }
            Log.d(TAG, result);
            try {
                JSONObject jo = new JSONObject(result);
                // The status check is case-insensitive; only a success replaces the list, while
                // any other status goes to the debug log and is dispatched as message 1001 with a
                // millisecond timestamp.
                if ("SUCCESS".equalsIgnoreCase(jo.getString("status"))) {
                    JSONArray arr = jo.getJSONArray("uw_items");
                    items.clear();
                    for (int x = 0; x < arr.length(); x++) {
                        JSONObject o = arr.getJSONObject(x);
                        Video video = null;
                        // isNull is true both for a missing "video" key and for an explicit JSON
                        // null, so either case gives a null Video.
                        if (!o.isNull("video")) {
                            video = new Video(o.getJSONObject("video"));
                        }
                        // Every item is tied to the dealer selected at the moment the response is
                        // parsed.
                        StockItem item = new StockItem(session.getSelectedDealer(), o, video);
                        items.add(item);
                    }
                    adapter.setItems(items);
                } else {
                    RestUtils.sendDebugLog(app, "ERROR: " + result);
                    app.dispatchMessage(1001, "Error result: " + result + " " + Helpers.getTimeStamp("yyyy-MM-dd HH:mm:ss.SSS"));
                }
            } catch (JSONException e) {
                // A parse failure is logged and dispatched as message 1001 carrying the exception
                // text.
                logError(e);
                app.dispatchMessage(1001, e.toString());
            } finally {
                // This block runs after success, error status and parse failure alike, but not for
                // a null result, which returned before the try.
                if (firstTime) {
                    firstTime = false;
                    app.dispatchMessage(1003);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
