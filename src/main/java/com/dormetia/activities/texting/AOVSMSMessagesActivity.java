/*
 * Lists the conversation threads kept by TextMessageDaoImpl and lets the user open one, start a
 * new text, or delete threads. onResume, a swipe, or a handler message whose what is 5001 calls
 * refreshData. refreshData fetches messages through SessionManager, saves each one locally and
 * reloads items from dao.getThreads(). An editing mode, entered by the edit button or a long
 * press, shows check boxes and collects threads in markedToDelete, and the create button turns
 * into delete while it lasts. Deleting gathers the stored message ids of the marked numbers on the
 * job thread, sends them to the server, then removes them locally and refreshes.
 */
package com.dormetia.activities.texting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.db.TextMessage;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.logic.Session;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.AOVSMSGetMessagesResponse;
import com.dormetia.support.TextMessageThread;
import com.jaltelix.dialog.AlertDialogUtils;
import com.jaltelix.rest.Response;
import com.jaltelix.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AOVSMSMessagesActivity extends BaseActivity {

    Adapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;

    List<TextMessageThread> items;
    /**
     * Threads chosen for deletion. Taps in editing mode toggle entries by contains and remove, and
     * setEditing(false) empties it.
     */
    List<TextMessageThread> markedToDelete = new ArrayList<>();
    TextMessageDaoImpl dao = new TextMessageDaoImpl();
    boolean editing = false;
    /**
     * Set by a long press. Because onItemLongClick returns false, the list also delivers a click
     * when the finger lifts, and this flag makes that click do nothing once.
     */
    boolean longClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aov_sms_messages);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);

        ListView listView = (ListView) findViewById(R.id.listView);

        adapter = new Adapter();

        // Loaded before setAdapter, because the adapter's getCount reads items directly.
        items = dao.getThreads();

        // The header shows the signed-in user's dealer name and texting number from the session.
        setTextViewValue(R.id.textUsername, session.getUser().getDealerName());
        setTextViewValue(R.id.textSmsNumber, session.getUser().getTwilioNumber());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Consumes the click that follows a long press, so a thread just marked is not
                // unmarked straight away.
                if (longClick) {
                    longClick = false;
                    return;
                }
                TextMessageThread thread = items.get(position);
                // Outside editing a tap opens the thread screen for that number; in editing it
                // toggles the thread's mark and redraws the check boxes.
                if (!editing) {
                    Intent intent = new Intent(AOVSMSMessagesActivity.this, AOVSMSActivity.class);
                    intent.putExtra("from", thread.getFrom());
                    app.showActivity(AOVSMSMessagesActivity.this, intent);
                } else {
                    if (!markedToDelete.contains(thread)) {
                        markedToDelete.add(thread);
                    } else {
                        markedToDelete.remove(thread);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longClick = true;
                // A thread already marked stays marked once.
                if (!markedToDelete.contains(items.get(position))) {
                    markedToDelete.add(items.get(position));
                }
                setEditing(true);
                // Returning false leaves the event unconsumed, which is why the longClick flag is
                // needed.
                return false;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the current rows at once, then fetches. This also runs right after onCreate, so
        // the first fetch happens here.
        adapter.notifyDataSetChanged();
        refreshData();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 5001) {
            refreshData();
        }
        return super.handleMessage(msg);
    }

    private void refreshData() {
        // The empty-list label is hidden and the spinner shown while loading; the response
        // callback sets the label again from the final items.
        findViewById(R.id.textNoItems).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        SessionManager.shared().getTextMessages(new SessionManager.RequestCallback<AOVSMSGetMessagesResponse>() {
            @Override
            public void onResponse(AOVSMSGetMessagesResponse response) {
                // Every indicator is cleared on any response, before its content is checked.
                dismissProgressDialog();
                swipeRefreshLayout.setRefreshing(false);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                if (response != null) {
                    if (response.isSuccess()) {
                        if (response.getMessages() != null) {
                            // A message that fails to save is printed and skipped, so the others
                            // are still stored.
                            for (TextMessage message : response.getMessages()) {
                                try {
                                    dao.save(message);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // Threads are rebuilt from the whole local store, not only from this
                        // response.
                        items = dao.getThreads();
                        adapter.notifyDataSetChanged();
                    } else {
                        String error = Utils.isValidNotEmpty(response.getMessage()) ? response.getMessage() : "Error retrieving text messages. [1]";
                        showError(error);
                    }
                } else {
                    showError("Error retrieving text messages. [2]");
                }
                // Runs on error responses too, judging emptiness by whatever items already holds.
                findViewById(R.id.textNoItems).setVisibility(items.size() > 0? View.GONE: View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                showError(throwable.getLocalizedMessage());
            }
        });
    }

    /**
     * While editing, the back button only leaves editing mode; a second press closes the screen.
     */
    public void cancelAction(View view) {
        if (!editing) {
            finish();
        } else {
            setEditing(false);
        }
    }

    /**
     * Swaps the edit button's visibility and the create button's icon between create and trash.
     * Leaving editing also drops every mark, and the notify redraws each row's check box.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        ImageButton buttonCreate = findViewById(R.id.buttonCreateDelete);
        if (editing) {
            findViewById(R.id.buttonEdit).setVisibility(View.GONE);
            buttonCreate.setImageResource(R.drawable.trash);
        } else {
            markedToDelete.clear();
            findViewById(R.id.buttonEdit).setVisibility(View.VISIBLE);
            buttonCreate.setImageResource(R.drawable.baseline_create_black_36);
        }
        adapter.notifyDataSetChanged();
    }

    public void createAction(View view) {
        if (!editing) {
            // Resets the session's stock id to 0 and the selected app to CMA before opening the
            // compose screen, which reads both when it builds its request.
            session.setVideoSenderStockId(0);
            session.setSelectedApp(Session.App.CMA);
            app.showActivity(this, TextingActivity.class);
        } else {
            // With nothing marked, the button just leaves editing mode without asking.
            if (markedToDelete.size() > 0) {
                // The count shown is markedToDelete.size(), the number of marked threads.
                AlertDialogUtils.createDialog(this, "Delete messages", "Are you sure you want to delete " +
                                markedToDelete.size() + " message(s)?", "Yes", "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteMessages();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).
                        show();
            } else {
                setEditing(false);
            }
        }

    }

    /**
     * Shows a progress dialog, reads ids off the UI thread, then returns to the UI thread for the
     * network call.
     */
    private void deleteMessages() {
        showProgressDialog(null);
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                // Every stored message of each marked number is collected, so whole threads are
                // deleted; a number with no stored messages adds no ids.
                final List ids = new ArrayList<>();
                for (TextMessageThread thread: markedToDelete) {
                    for (TextMessage tm: dao.threadForNumber(thread.getFrom())) {
                        ids.add(tm.getId());
                    }
                }
                // The network request is started from the UI thread once the ids have been
                // gathered.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SessionManager.shared().deleteThreads(ids, new SessionManager.RequestCallback<Response>() {
                            @Override
                            public void onResponse(Response response) {
                                // Local rows are removed only after the server answers.
                                // setEditing(false) then clears the marks, and refreshData reloads
                                // the list and clears the indicators.
                                TextMessageDaoImpl dao = new TextMessageDaoImpl();
                                dao.delete(ids);
                                setEditing(false);
                                refreshData();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // On failure nothing is deleted locally, and editing mode keeps
                                // its marks.
                                showError(throwable.getLocalizedMessage());
                            }
                        });
                    }
                });
            }
        });
    }

    public void editAction(View view) {
        setEditing(true);
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TextMessageThread getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Holder holder = null;
            // With a single row layout, recycled views are reused, and each one carries its Holder
            // in its tag.
            if (view == null) {
                view = app.getLayoutInflater().inflate(R.layout.list_item_aov_sms_messages, null);
                holder = new Holder();
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            holder.update(view, getItem(position));
            return view;
        }
    }

    /**
     * Keeps no view references: update looks up each child view on every call, so one Holder works
     * for whichever view it is given.
     */
    class Holder {
        public void update(View view, TextMessageThread thread) {
            TextView textViewWho = view.findViewById(R.id.textWho);
            TextView textViewDateTime = view.findViewById(R.id.textDateTime);
            TextView textViewMessage = view.findViewById(R.id.textMessage);

            textViewWho.setText(thread.getFrom());
            textViewDateTime.setText(thread.getFormattedDateTime());
            textViewMessage.setText(thread.getMessage());

            // Unread threads get a grey background and read ones white; both cases are set because
            // rows are recycled.
            if (thread.isRead()) {
                view.setBackgroundColor(Color.WHITE);
            } else {
                view.setBackgroundColor(Color.parseColor("#dddddd"));
            }

            // The check box shows whether the thread is marked and is only visible while editing.
            CheckBox box = view.findViewById(R.id.checkbox);
            if (markedToDelete.contains(thread)) {
                box.setChecked(true);
            } else {
                box.setChecked(false);
            }
            view.findViewById(R.id.checkbox).setVisibility(editing? View.VISIBLE: View.GONE);
        }
    }
}
