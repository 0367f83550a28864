/*
 * Shows one conversation, with the number given in the "from" intent extra, as a chat list and
 * lets the user send a reply to that number. onCreate loads the thread from the local
 * TextMessageDaoImpl and marks its messages read on the app's job thread. A swipe, a handler
 * message whose what is 5001, or a successful send calls refreshData. refreshData fetches messages
 * through SessionManager, saves them as read on the job thread, reloads this number's thread and
 * swaps it into items on the UI thread before notifying the adapter. The adapter picks a sent or
 * received row layout per message, and the list is scrolled to its last row after a short delay.
 */
package com.dormetia.activities.texting;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dormetia.R;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.db.TextMessage;
import com.dormetia.db.TextMessageDaoImpl;
import com.dormetia.network.SessionManager;
import com.dormetia.network.requests.AOVSMSGetMessagesResponse;
import com.jaltelix.rest.Response;
import com.jaltelix.util.DateUtils;
import com.jaltelix.util.Utils;

import java.util.List;

public class AOVSMSActivity extends BaseActivity {

    /**
     * Renders whatever list items holds at the moment it is asked, so replacing items and then
     * notifying it is enough to show new data.
     */
    Adapter adapter;
    private ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Replaced wholesale on the UI thread in refreshData, right before the adapter is told to
     * refresh; the job thread only loads the new list.
     */
    List<TextMessage> items;
    /**
     * Local message store, used both for the initial load and for saving fetched messages.
     */
    TextMessageDaoImpl dao = new TextMessageDaoImpl();

    /**
     * Number that identifies this thread; read once in onCreate and used for every local lookup
     * and as the reply target.
     */
    String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aov_sms);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        from = getIntent().getStringExtra("from");
        // Assigned before the adapter is created, because the adapter's getCount and getItem read
        // items directly.
        items = dao.threadForNumber(from);

        // Must follow the load above, since markAsRead walks items.
        markAsRead();

        listView = (ListView) findViewById(R.id.listView);

        adapter = new Adapter();
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Hides the keyboard only when a finger starts dragging the list, not on fling or
                // when scrolling stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AOVSMSActivity.this.hideKeyboard();
            }
        });
        listViewToBottom();
    }

    /**
     * Waits 500 ms so the list has taken the adapter's rows, then selects the last index: with 12
     * messages it selects 11, and with none it passes -1.
     */
    private void listViewToBottom() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount() - 1);
            }
        }, 500);
    }

    /**
     * Posts the database writes to the job handler; each message currently in items is passed to
     * dao.markAsRead one at a time.
     */
    private void markAsRead() {
        app.getJobHandler().post(new Runnable() {
            @Override
            public void run() {
                for (TextMessage it: items) {
                    dao.markAsRead(it);
                }
            }
        });
    }

    private void refreshData() {
        SessionManager.shared().getTextMessages(new SessionManager.RequestCallback<AOVSMSGetMessagesResponse>() {
            @Override
            public void onResponse(AOVSMSGetMessagesResponse response) {
                // Both the swipe spinner and the progress dialog from sendAction are cleared on
                // any response, before its content is checked.
                swipeRefreshLayout.setRefreshing(false);
                dismissProgressDialog();
                // Needs a non-null, successful response with a non-null message list; anything
                // else shows the error below.
                if (response != null && response.isSuccess() && response.getMessages() != null) {
                    app.getJobHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            for(TextMessage tm: response.getMessages()) {
                                // Every fetched message, including those from other numbers, is
                                // stored with read set to 1.
                                tm.setRead(1);
                                // A failing save is printed and skipped, so the remaining messages
                                // are still stored.
                                try {
                                    dao.save(tm);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Reloads from the store rather than using the response, so the list
                            // holds only this number's messages, merged with those saved earlier.
                            final List<TextMessage> thread = dao.threadForNumber(from);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    items = thread;
                                    adapter.notifyDataSetChanged();
                                    listViewToBottom();
                                }
                            });
                        }
                    });
                } else {
                    showError("Error sending message. [3]");
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
                showError(throwable.getLocalizedMessage());
            }
        });
    }

    public void cancelAction(View view) {
        finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A message whose what is 5001 triggers a refresh; every message still goes on to the base
        // class.
        if (msg.what == 5001) {
            refreshData();
        }
        return super.handleMessage(msg);
    }

    /**
     * Blank or invalid text does nothing. Otherwise the field is cleared and a progress dialog
     * shown; on success refreshData runs, and its response callback dismisses the dialog.
     */
    public void sendAction(View view) {
        String message = getEditTextValue(R.id.textMessage);
        if (Utils.isValidNotEmpty(message)) {
            showProgressDialog(null);
            setEditTextValue(R.id.textMessage, "");
            SessionManager.shared().sendTextMessage(from, message,new SessionManager.RequestCallback<Response>() {
                @Override
                public void onResponse(Response response) {
                    if (response != null) {
                        if (response.isSuccess()) {
                            refreshData();
                        } else {
                            // Prefers the server's own message and falls back to the fixed text
                            // when it is empty.
                            String error = Utils.isValidNotEmpty(response.getMessage()) ? response.getMessage(): "Error sending message. [1]";
                            showError(error);
                        }
                    } else {
                        showError("Error sending message. [2]");
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    showError(throwable.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Serves the outer items list, so it must only be notified on the UI thread after items has
     * been replaced.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TextMessage getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh row is inflated on every call and the recycled view is ignored, because sent
            // and received messages use different layouts.
            TextMessage textMessage = getItem(position);
            String dateWhen = textMessage.getDateWhen();
            // Type "MT" in any letter case selects the sent layout; every other type, null
            // included, gets the received one.
            if ("MT".equalsIgnoreCase(textMessage.getType())) {
                view = app.getLayoutInflater().inflate(R.layout.list_item_aov_sms_sent, null);
            } else {
                view = app.getLayoutInflater().inflate(R.layout.list_item_aov_sms_received, null);
            }
            TextView textViewMessage = view.findViewById(R.id.message);
            TextView textViewDate = view.findViewById(R.id.dateTime);
            textViewMessage.setText(textMessage.getMessage());
            // The stored UTC string is converted for display, with DateUtils.isToday of the same
            // string passed as the second argument.
            textViewDate.setText(DateUtils.utcToLocalDate(dateWhen, DateUtils.isToday(dateWhen)));

            return view;
        }
    }
}
