/*
 * Lists the session's tutorials and plays the one tapped. onCreate binds an adapter that reads
 * straight from session.getTutorials(), then starts TutorialRequest, which posts a GET_TUTORIALS
 * request off the UI thread. On a success reply it adds each returned tutorial to the session and
 * refreshes the list. A tap opens VideoPlayerActivity with the tutorial's id and URL, and every
 * onResume asks tutorialsManager to upload stored viewing metrics.
 */
package com.dormetia.activities.tutorials;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.video.VideoPlayerActivity;
import com.dormetia.network.RestUtils;
import com.dormetia.support.Tutorial;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TutorialsActivity extends BaseActivity {

    private ListView listView;
    private TutorialsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials);

        listView = (ListView) findViewById(R.id.listView);
        // The adapter is set before the request, so tutorials already in the session show until
        // the reply arrives.
        listView.setAdapter(adapter = new TutorialsAdapter());
        new TutorialRequest().execute();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes the same session list the adapter reads, so row and
                // tutorial match.
                Tutorial t = session.getTutorials().get(position);
                Intent intent = new Intent(TutorialsActivity.this, VideoPlayerActivity.class);
                intent.putExtra("tutorial_id", t.getId());
                intent.putExtra("url", t.getUrl());
                app.showModalActivity(TutorialsActivity.this, intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the screen comes back to the front, including on return from the video
        // player.
        tutorialsManager.checkAndUploadMetrics();
    }

    /**
     * Holds no data of its own. Count and items come from the session on every call, so
     * notifyDataSetChanged after the session changes is enough to redraw.
     */
    class TutorialsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return session.getTutorials().size();
        }

        @Override
        public Tutorial getItem(int i) {
            return session.getTutorials().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call; the recycled view passed in is not reused.
            view = app.getLayoutInflater().inflate(R.layout.list_item_tutorial, null);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(getItem(i).getName());

            return view;
        }
    }

    private class TutorialRequest extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            JSONObject jrequest = new JSONObject();
            try {
                // The request body is {"info":"GET_TUTORIALS"}. A JSONException here is only
                // printed, and the request is still sent.
                jrequest.put("info", "GET_TUTORIALS");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = null;
            StringEntity entity = null;
            try {
                entity = new StringEntity(jrequest.toString(), "UTF-8");
                // Any failure to build or send the request is logged and leaves result null.
                result = RestUtils.doPost(entity, "https://service.example/res-tful/pulls", session.getAuthorization(),
                        "application/json; charset=UTF-8", 15000);
            } catch (Exception e) {
                logError(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // With no reply the list is redrawn from what the session already holds.
            if (result == null) {
                adapter.notifyDataSetChanged();
                return;
            }

            try {
                JSONObject o = new JSONObject(result);
                // Tutorials are added only when status equals "SUCCESS", ignoring case. Any other
                // status leaves the session unchanged.
                if ("SUCCESS".equalsIgnoreCase(o.getString("status"))) {
                    JSONArray array = o.getJSONArray("tutorials");
                    for (int i = 0; i < array.length(); i++) {
                        // o is reused to hold each array element in turn.
                        o = array.getJSONObject(i);

                        Tutorial t = new Tutorial(o);
                        // Each fetch appends to the session. A fetch runs in every onCreate, and
                        // addTutorial drops ids already in the session, so none is listed twice.
                        session.addTutorial(t);
                    }
                }
            } catch (JSONException e) {
                logError(e);
            } finally {
                // The list is refreshed after a success, another status, or a parse error alike.
                adapter.notifyDataSetChanged();
            }
        }
    }

}
