/*
 * Uploads tutorial viewing metrics stored in the local database and deletes them once the server
 * confirms. checkAndUploadMetrics reads all stored metrics on a new named thread, turns them into
 * one POST_TUTORIAL_METRICS request with toJson, and starts a PostRequest that carries the same
 * list. PostRequest posts the request and, on a SUCCESS status, deletes the metrics it was built
 * with.
 */
package com.dormetia.activities.tutorials;

import android.os.AsyncTask;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.db.TutorialMetric;
import com.dormetia.db.TutorialMetricDaoImpl;
import com.dormetia.helpers.Utils;
import com.dormetia.network.RestUtils;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialsManager {

    private static final String TAG = "TutorialsManager";

    public void checkAndUploadMetrics() {
        Thread thread= new Thread(new Runnable() {
            @Override
            public void run() {
                List<TutorialMetric> metrics = new TutorialMetricDaoImpl().fetchAll();
                // With no stored metrics nothing is sent.
                if (metrics.size() > 0) {
                    try {
                        JSONObject j = toJson(metrics);
                        new PostRequest(metrics).execute(j);
                    } catch (Exception e) {
                        // A failure to build the JSON or start the task is only printed, and the
                        // metrics stay stored for a later call.
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.setName("TutorialsManager");
        thread.start();
    }

    /**
     * Each metric becomes an object with users_customer_id, how_long, tutorial_id and dt_when,
     * with dt_when formatted as yyyy-MM-dd HH:mm:ss. Two stored metrics give one request holding
     * info and a two-element tutorial_metrics array.
     */
    private JSONObject toJson(List<TutorialMetric> metrics) throws JSONException {
        JSONArray metrics_array = new JSONArray();
        for (TutorialMetric m : metrics) {
            JSONObject jmetric = new JSONObject();
            jmetric.put("users_customer_id", m.getUserId());
            jmetric.put("how_long", m.getHowLong());
            jmetric.put("tutorial_id", m.getTutorialId());
            jmetric.put("dt_when", Utils.dateToString("yyyy-MM-dd HH:mm:ss", m.getDateWhen()));
            metrics_array.put(jmetric);
        }
        JSONObject jreq = new JSONObject();
        jreq.put("info", "POST_TUTORIAL_METRICS");
        jreq.put("tutorial_metrics", metrics_array);
        return jreq;
    }

    private class PostRequest extends AsyncTask<JSONObject, Void, String> {

        /**
         * The batch this request sends; only it is deleted when the reply arrives, so a newer
         * call cannot change what this reply deletes.
         */
        private final List<TutorialMetric> metrics;

        PostRequest(List<TutorialMetric> metrics) {
            this.metrics = metrics;
        }

        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            // Only the first argument is sent; checkAndUploadMetrics passes exactly one.
            JSONObject request = jsonObjects[0];

            String result = null;
            StringEntity entity = null;
            try {
                entity = new StringEntity(request.toString(), "UTF-8");
                result = RestUtils.doPost(entity, "https://service.example/res-tful/pulls",
                        App.getInstance().getSession().getAuthorization(),
                        "application/json; charset=UTF-8", 15000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The whole reply is logged, including null when the post failed.
            Log.d(TAG, "result: \n" + result);

            // A failed post deletes nothing, so the same metrics are sent again on the next call.
            if (result == null) {
                return;
            }
            try {
                JSONObject o = new JSONObject(result);
                // Metrics are deleted only when status equals "SUCCESS", ignoring case. Any other
                // status keeps them stored.
                if ("SUCCESS".equalsIgnoreCase(o.getString("status"))) {
                    TutorialMetricDaoImpl dao = new TutorialMetricDaoImpl();
                    for (TutorialMetric tm : metrics) {
                        dao.delete(tm);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
