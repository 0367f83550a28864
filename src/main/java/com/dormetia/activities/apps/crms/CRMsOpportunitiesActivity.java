/*
 * Searches CRM customers by last name, shows the matches and opens the email screen for the one
 * tapped. A search reads the field on the UI thread and posts the HTTP call to the app's job
 * handler. The parsed items array comes back through updateList, which swaps the customers array
 * on the UI thread. The inner adapter reads that shared array on every call, so assigning it and
 * notifying is all a refresh needs. The video URL from the intent is only passed on to the email
 * screen.
 */
package com.dormetia.activities.apps.crms;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRMsOpportunitiesActivity extends BaseActivity {
    private String videoUrl = "";

    private Adapter adapter = new Adapter();
    /**
     * Last search result, null until the first search succeeds; the adapter treats null as an
     * empty list.
     */
    private JSONArray customers;
    /**
     * Holds the last tapped customer, which is also handed to the email screen.
     */
    private JSONObject customer;

    /**
     * View lookups cached in each row's tag so recycled rows skip findViewById.
     */
    class Holder {
        TextView textViewName;
        TextView textViewEmail;
        TextView textViewPhone;
    }

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return customers != null ? customers.length() : 0;
        }

        @Override
        public JSONObject getItem(int position) {
            // Returns null instead of throwing when the position is outside the array, because
            // getJSONObject throws JSONException there; callers get that null.
            JSONObject obj = null;
            try {
                obj = customers.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_crms_opportunity, null);

                holder = new Holder();
                holder.textViewName = convertView.findViewById(R.id.textViewName);
                holder.textViewEmail = convertView.findViewById(R.id.textViewEmail);
                holder.textViewPhone = convertView.findViewById(R.id.textViewPhone);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Placeholders are reset on every bind because a recycled row still shows the previous
            // customer's text; fields missing from the JSON keep them.
            holder.textViewName.setText("Name: --");
            holder.textViewEmail.setText("Email: --");
            holder.textViewPhone.setText("Phone --");

            JSONObject obj = getItem(position);
            if (obj != null) {
                try {

                    String firstName = obj.isNull("firstName") ? "" : obj.getString("firstName");
                    String lastName = obj.isNull("lastName") ? "" : obj.getString("lastName");

                    // Null name parts become empty strings, so a customer with only lastName Lee
                    // shows as " Lee" with a leading space.
                    String name = firstName + " " + lastName;
                    holder.textViewName.setText(name);

                    // Only the first email address and first phone number are shown. An email
                    // entry lacking address throws, which skips the phone as well and leaves its
                    // placeholder.
                    JSONArray emails = !obj.isNull("emails") ? obj.getJSONArray("emails") : null;
                    if (emails != null && emails.length() > 0) {
                        JSONObject emailObj = emails.getJSONObject(0);
                        holder.textViewEmail.setText(emailObj.getString("address"));
                    }

                    JSONArray phones = !obj.isNull("phones") ? obj.getJSONArray("phones") : null;
                    if (phones != null && phones.length() > 0) {
                        JSONObject phoneObj = phones.getJSONObject(0);
                        holder.textViewPhone.setText(phoneObj.getString("number"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crms_opportunity);

        Bundle extras = getIntent().getExtras();
        videoUrl = extras.getString("videoUrl");

        EditText lastname = findViewById(R.id.lastname);
        lastname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Returning false lets the keyboard's default handling for the action continue
                    // after the search starts.
                    searchCustomers();
                }
                return false;
            }
        });

        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCustomers();
            }
        });

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                customer = adapter.getItem(position);
                CRMsSendEmailActivity.show(CRMsOpportunitiesActivity.this, customer, videoUrl);
            }
        });

    }

    private void searchCustomers() {
        // The text is read here before the job is posted, so the background runnable works on this
        // captured copy.
        final String lastname = ((EditText) findViewById(R.id.lastname)).getText().toString().trim();
        showProgressDialog(null);
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    String token = app.getPreferenceString("crm_token", null);

                    // The body is a JSON object with one field, for example {"lastName":"Lee"},
                    // and the stored token goes into the bearer header.
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject().put("lastName", lastname).toString());
                    Request request = new Request.Builder()
                            .url(com.dormetia.network.RestUtils.url("https://api.fortellis.io/sales/v1/elead/customers/search"))
                            .post(body)
                            .addHeader("Subscription-Id", "YOUR_SUBSCRIPTION_ID")
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Authorization", "Bearer " + token)
                            .build();

                    Response response = client.newCall(request).execute();

                    String responseString = response.body().string();

                    // A response without an items array, including an error body, throws here and
                    // ends in showError, and the list keeps its previous results.
                    JSONObject obj = new JSONObject(responseString);
                    updateList(obj.getJSONArray("items"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showError(ex.getMessage());
                } finally {
                    // Dismisses the dialog shown before posting whether the call succeeds or
                    // throws.
                    dismissProgressDialog();
                }
            }
        });
    }

    private void updateList(final JSONArray items) {
        // The adapter's data changes on the UI thread together with its notification, so the list
        // never sees a new count without it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customers = items;
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void cancelAction(View view) {
        finish();
    }

}
