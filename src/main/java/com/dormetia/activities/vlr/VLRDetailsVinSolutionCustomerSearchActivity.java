/*
 * Shows a screen where the user searches remote customer contacts by name and picks one of the
 * results, or picks the typed name itself. The choice is stored with session.setVinContact and the
 * screen finishes. Each keystroke in the first-name field puts a typed row at the head of
 * vinContacts and schedules a redraw after an 800 ms pause. The search button posts a JSON request
 * on the job handler and appends the parsed contacts to the same list. Both paths end in updateUI,
 * which rebuilds the whole list view from vinContacts inside a Runnable posted to uiHandler.
 */
package com.dormetia.activities.vlr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.network.RestUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class VLRDetailsVinSolutionCustomerSearchActivity extends BaseActivity  {
    /**
     * Prefill taken from the launching intent. It becomes null when the extra is absent, and
     * onCreate maps that to empty text.
     */
    private String customerName = "";
    /**
     * Holds the pending redraw for the typing pause. It is replaced on every keystroke, so only
     * the latest one fires.
     */
    private Timer typingTimer;
    /**
     * Entries with ContactId 0 are the "Just use:" rows built from typed text. The keyboard
     * watcher keeps at most one of them, at the front. The job-handler thread and the UI thread
     * both touch this list, so it is copied on write and each pass reads a whole copy.
     */
    List<VinContact> vinContacts = new CopyOnWriteArrayList<>();

    /**
     * Entry point for callers. It passes the starting name as the customerName extra, which
     * onCreate reads back to prefill the first-name field.
     */
    public static void show(Context context, String customerName) {
        Intent intent = new Intent(context, VLRDetailsVinSolutionCustomerSearchActivity.class);
        intent.putExtra("customerName", customerName);

        App.getInstance().showActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin_solution_customer_search);

        if (getIntent() != null) {
            customerName = getIntent().getStringExtra("customerName");
            // Draws the list once at start. vinContacts is still empty here, so this only empties
            // the container.
            updateUI();
        }

        // A missing extra leaves customerName null, so it is shown as empty text here.
        setEditTextValue(R.id.customerFirstName, customerName == null ? "" : customerName);

        final EditText firstName = (EditText)findViewById(R.id.customerFirstName);

        // Focus, caret placement and the soft keyboard are posted to run 100 ms later from the
        // field's own queue rather than directly inside onCreate.
        firstName.postDelayed(new Runnable() {

            @Override
            public void run() {
                firstName.requestFocus();
                // Moves the caret to the end of the prefilled name so new typing appends to it.
                firstName.setSelection(firstName.getText().length());

                showKeyboard(firstName);
            }
        }, 100);

        // The watcher is attached only after the prefill above, so setting the initial text fires
        // no callback here and the list starts with no typed row.
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typed rows carry ContactId 0 and only a first name. An empty field gives a blank
                // name, which updateUI skips.
                VinContact vinContact = new VinContact(0, s.toString(), "", "", "");

                // Drops every ContactId 0 row at the head and stops at the first real result. For
                // example, [typed "Jo", 101, 202] becomes [101, 202] after typing "h", and the
                // insert below then gives [typed "Joh", 101, 202].
                while (vinContacts.size() > 0) {

                    if (vinContacts.get(0).ContactId == 0) {

                        vinContacts.remove(0);
                    } else {

                        break;
                    }
                }

                // The typed row goes first, ahead of every result.
                vinContacts.add(0, vinContact);

                // Each change cancels the previous timer and schedules a new one. A burst of
                // keystrokes therefore redraws only 800 ms after the last one, while the list data
                // itself is updated at once.
                if (typingTimer != null) {

                    typingTimer.cancel();
                }

                typingTimer = new Timer();
                typingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Runs on the Timer's background thread. updateUI does its view work in a
                        // Runnable posted to uiHandler rather than on this thread.
                        updateUI();
                    }
                }, 800);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchCustomers();
            }
        });
    }

    private void showKeyboard (View view) {
        InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Runs one remote search for the typed names. It returns at once when the first name is blank.
     * Otherwise it empties vinContacts, shows a progress dialog and hands the request to the job
     * handler.
     */
    private void searchCustomers() {

        final String firstname = getEditTextValue(R.id.customerFirstName);
        String lastName = getEditTextValue(R.id.customerLastName);

        // A blank or whitespace-only last name is sent as empty. A non-blank one is sent
        // untrimmed, like the first name.
        final String lastname = lastName == null || lastName.trim().length() == 0 ? "" : lastName;

        if (firstname == null || firstname.trim().length() == 0 ) {

            return;
        }

        // Clearing also removes the typed row, so afterwards the list holds only what the response
        // adds.
        vinContacts.clear();

        showProgressDialog("Searching...");

        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {

                try {

                    String vinSolutionsAccessToken = session.getVinSolutionsAccessToken();

                    // A missing token is sent as an empty string, and a present one is trimmed
                    // first.
                    vinSolutionsAccessToken = vinSolutionsAccessToken == null ? "" : vinSolutionsAccessToken.trim();

                    JSONObject requestJson = new JSONObject();

                    requestJson.put("action", "SEARCH_CONTACT");
                    requestJson.put("search_first_name", firstname);
                    requestJson.put("search_last_name", lastname);
                    requestJson.put("aov_dealer_id", session.getSelectedDealer().getId());
                    requestJson.put("aov_user_id", session.getUser().getId());
                    requestJson.put("vin_contact_id", 0);
                    requestJson.put("vin_access_token", vinSolutionsAccessToken);

                    StringEntity params = new StringEntity(requestJson.toString(), "UTF-8");

                    String vinSolutionsUrl = "https://dashboard.dealer-portal.example/res-tful/vin-solutions";

                    // Blocking POST with the session authorization. It runs inside the job-handler
                    // Runnable.
                    String content = RestUtils.doPost(params, vinSolutionsUrl, session.getAuthorization(), "application/json; charset=UTF-8");

                    try {

                        JSONObject contentResponseJson = new JSONObject(content);

                        // A token returned in the response replaces the stored one, so the next
                        // search sends it.
                        if (!contentResponseJson.isNull("vin_access_token")) {

                            session.setVinSolutionsAccessToken(contentResponseJson.getString("vin_access_token"));
                        }

                        if (!contentResponseJson.isNull("contacts")) {

                            JSONArray contactsJson = contentResponseJson.getJSONArray("contacts");

                            // A typed row with both names is placed before the results so the user
                            // can still choose the typed name. It is added only when the response
                            // has a contacts array.
                            VinContact unofficialContact = new VinContact(0, firstname, lastname, "", "");

                            vinContacts.add(unofficialContact);

                            for (int i = 0; i < contactsJson.length(); i++) {

                                JSONObject contactJson = contactsJson.getJSONObject(i);

                                // Entries that lack ContactId or ContactInformation, or whose
                                // ContactId is 0 or below, are skipped.
                                if (!contactJson.isNull("ContactId") && !contactJson.isNull("ContactInformation")) {

                                    VinContact vinContact = new VinContact();

                                    vinContact.ContactId = contactJson.getInt("ContactId");

                                    if (vinContact.ContactId > 0) {

                                        JSONObject contactInfo = contactJson.getJSONObject("ContactInformation");

                                        vinContact.FirstName = contactInfo.isNull("FirstName") ? "" : contactInfo.getString("FirstName");
                                        vinContact.LastName = contactInfo.isNull("LastName") ? "" : contactInfo.getString("LastName");
                                        vinContact.EmailAddress = "";
                                        vinContact.PhoneNumber = "";

                                        if (!contactInfo.isNull("Emails")) {

                                            JSONArray emailsJson = contactInfo.getJSONArray("Emails");

                                            ew : for (int j = 0; j < emailsJson.length(); j++) {

                                                JSONObject emailJson = emailsJson.getJSONObject(j);

                                                if (!emailJson.isNull("EmailAddress")) {

                                                    String email = emailJson.getString("EmailAddress");

                                                    if (email.contains("@")) {

                                                        vinContact.EmailAddress = email;

                                                        break ew;
                                                    }
                                                }
                                            }
                                        }

                                        if (!contactInfo.isNull("Phones")) {

                                            JSONArray phonesJson = contactInfo.getJSONArray("Phones");

                                            pw : for (int j = 0; j < phonesJson.length(); j++) {

                                                JSONObject phoneJson = phonesJson.getJSONObject(j);

                                                // The phone is the first non-null Number, with no
                                                // format check.
                                                if (!phoneJson.isNull("Number")) {

                                                    vinContact.PhoneNumber = phoneJson.getString("Number");

                                                    break pw;
                                                }
                                            }
                                        }

                                        vinContacts.add(vinContact);
                                    }
                                }
                            }
                        }
                        else {

                            // If the contacts field is missing or null, the stored token is
                            // cleared, even one just saved above. The list then stays empty.
                            session.setVinSolutionsAccessToken(null);
                        }

                    }
                    catch (Exception ex) {

                        // Parsing failures get a message tagged [rp], kept apart from request
                        // failures below. Contacts parsed before the failure stay in the list.
                        showError("Error searching contacts [rp]");
                    }
                }
                catch (Exception ex) {

                    // Failures while building or sending the request are logged and reported.
                    Log.e(TAG, null, ex);
                    showError("Error searching contacts");
                }

                finally {

                    // The finally block runs on every outcome, so the dialog closes and the list
                    // is redrawn with whatever was added.
                    dismissProgressDialog();
                    updateUI();
                }
            }
        });
    }

    /**
     * Rebuilds every row from scratch. The container is emptied, then one inflated item is added
     * per contact, in list order.
     */
    private void updateUI() {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                LinearLayout listVinSolutionContacts = (LinearLayout)findViewById(R.id.listVinSolutionContacts);
                listVinSolutionContacts.removeAllViews();

                Iterator<VinContact> i = vinContacts.iterator();

                while (i.hasNext()) {

                    VinContact vinContact = i.next();

                    View viewVinSolutionContact = app.getLayoutInflater().inflate(R.layout.list_item_vin_solution_contact, null);

                    TextView view = (TextView)viewVinSolutionContact.findViewById(R.id.vinSolutionsContactId);

                    // ContactId 0 rows are labelled as typed text. They are dropped when the first
                    // name is blank, because the continue comes before addView.
                    if (vinContact.ContactId == 0) {

                        view.setText("Just use:");

                        if (vinContact.FirstName == null || vinContact.FirstName.trim().length() == 0) {

                            continue;
                        }
                    }
                    else {

                        view.setText("ID: " + vinContact.ContactId);
                    }

                    view = (TextView)viewVinSolutionContact.findViewById(R.id.vinSolutionsContactName);
                    // First and last name are joined by a space. A typed row from the keyboard has
                    // an empty last name, giving for example "Name: Joh ".
                    view.setText("Name: " + vinContact.FirstName + " " + vinContact.LastName);

                    view = (TextView)viewVinSolutionContact.findViewById(R.id.vinSolutionsContactEmail);
                    view.setText("E-mail: " + vinContact.EmailAddress);
                    // Typed rows have no email or phone, so those lines are hidden for them.
                    view.setVisibility(vinContact.ContactId == 0 ? View.GONE : View.VISIBLE);

                    view = (TextView)viewVinSolutionContact.findViewById(R.id.vinSolutionsContactPhone);
                    view.setText("Phone: " + vinContact.PhoneNumber);
                    view.setVisibility(vinContact.ContactId == 0 ? View.GONE : View.VISIBLE);

                    // The row's tag carries its contact, so the click listener reads the contact
                    // of the row that was tapped.
                    viewVinSolutionContact.setTag(vinContact);

                    viewVinSolutionContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            VinContact vinContact = (VinContact)v.getTag();

                            // Picking a row stores its contact in the session and closes the
                            // screen. A typed row passes along its ContactId of 0.
                            session.setVinContact(vinContact);

                            finish();
                        }
                    });

                    listVinSolutionContacts.addView(viewVinSolutionContact);
                }
            }
        });
    }
}
