/*
 * Loads the selected dealer's View360 items from the server on every resume, keeps them in items,
 * and shows through the adapter those that match the search text. Tapping an item opens an options
 * dialog. A share goes through CRMManager.checkCRM, then getHtmlContent posts the item's id to
 * fetch its HTML, and then handleContent shortens the link found in it and builds a plain email,
 * an HTML email or a text. Each share offers the CRM options first and falls back to the mail,
 * texting or SMS screens. Background work runs on the app's job handler and results come back
 * through uiHandler.
 */
package com.dormetia.activities.apps.cma;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.dormetia.activities.adapters.View360StockListAdapter;
import com.dormetia.activities.apps.EmailActivity;
import com.dormetia.activities.common.BaseActivity;
import com.dormetia.activities.common.WebViewActivity;
import com.dormetia.activities.crm.CRMManager;
import com.dormetia.activities.texting.TextingActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.helpers.Utils;
import com.dormetia.network.RestUtils;
import com.dormetia.support.View360;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class View360InventoryActivity extends BaseActivity {
  /**
   * Holds only the filtered items, in the order shown, so list positions refer to it and not to
   * items.
   */
  private View360StockListAdapter adapter;
  private ListView listView;
  /**
   * The current filter text. It is compared ignoring case, so changing only the letter case keeps
   * the present filter.
   */
  private String lastSearch = "";
  /**
   * The full list from the last successful load; it is cleared and refilled on each success.
   */
  private List<View360> items = new ArrayList<>();
  /**
   * Set when the texting screen or the mail screen opens. Neither flag is cleared here, so once
   * one is set, every later resume finishes the activity.
   */
  private boolean waitingTextActivity;
  private boolean waitingDefaultMailActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_view360_stock);
    session.setStockItemsOnlyWithVideo(false);
    listView = (ListView) findViewById(R.id.stockList);
    adapter = new View360StockListAdapter(app);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The adapter holds the items the search left, in the order shown.
        onListItemClicked(adapter.getItem(position));
      }
    });
    final EditText search = (EditText) findViewById(R.id.search);
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (search.getText().length() > 0) {
          // For example, typing "Ford" after "ford" does nothing, and lastSearch keeps "ford".
          if (!search.getText().toString().equalsIgnoreCase(lastSearch)) {
            lastSearch = search.getText().toString();
            applyFilter();
          }
        } else {
          // Reset search
          lastSearch = "";
          applyFilter();
        }
        // The adapter is notified on every change, even when the filter did not run again.
        adapter.notifyDataSetChanged();
      }
    });
    showProgressDialog(null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // After a CRM screen, the app returns to the menu only if the CRM reports that it sent; the
    // CRM's waiting flag is cleared once it has been read.
    if (CRMManager.getInstance().isWaitingCRMActivity()) {
      // From CRM
      if (CRMManager.getInstance().isSent()) {
        app.setGoBackToMenu(true);
      }
      CRMManager.getInstance().setWaitingCRMActivity(false);
    }
    if (waitingTextActivity) {
      app.setGoBackToMenu(true); // from Texting
    }
    if (waitingDefaultMailActivity) {
      app.setGoBackToMenu(true); // from default mail app
    }
    // Any of the checks above, or a flag set elsewhere in the app, finishes the screen. Otherwise
    // the list is fetched again on each resume, including the first one after onCreate.
    if (app.isGoBackToMenu()) {
      finish();
    } else {
      new StockData().execute();
    }
  }

  protected void onListItemClicked(final View360 item) {
    // The index given to onClick follows this list's order, and indexes 0 to 2 are passed on
    // unchanged as the share type that handleContent switches on.
    createOptionsDialog("OPTIONS", Arrays.asList("PLAIN TEXT E-MAIL", "HTML E-MAIL", "TEXT MESSAGE", "PREVIEW", "CANCEL"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:  // PLAIN TEXT E-MAIL
          case 1:  // HTML E-MAIL
          case 2:  // TEXT MESSAGE
            // Plain text email has no access check, while HTML email needs isHasHtmlEmail and a
            // text needs isHasTextMessage.
            if (which == 1 && !session.isHasHtmlEmail()) {
              showAlert("You don't have access to this functionality. Please contact the administrator for more information.");
            } else if (which == 2 && !session.isHasTextMessage()) {
              showAlert("You don't have access to this functionality. Please contact the administrator for more information.");
            } else {
              share(item, which);
            }
            break;
          case 3:  // PREVIEW
            System.out.println();
            // Preview opens the web view with the fetched HTML and then also offers the CRM
            // options. Without CRM it falls back to the in-app email screen with that HTML, from
            // the stock item's customer email when there is one and to the dealer's CRM CC
            // address.
            getHtmlContent(item, new OnView360ContentListener() {
              @Override
              public void onContent(String content) {
                Intent i = new Intent(View360InventoryActivity.this, WebViewActivity.class);
                i.putExtra("content", content);
                app.showActivity(View360InventoryActivity.this, i);
                // CRM
                if (!CRMManager.getInstance().showCRMOptions(View360InventoryActivity.this, "email", getSubject(), "", content)) {
                  waitingDefaultMailActivity = true;
                  String from = null;
                  if (session.getCurrentStockItem() != null) {
                    from = session.getCurrentStockItem().getCustomerEmail();
                  }
                  String to = session.getSelectedDealer().getCrmEmailCC();
                  EmailActivity.show(View360InventoryActivity.this, from, to, null, getSubject(), content, "html");
                }
              }
              @Override
              public void onError(String err) {
                showError(err + " [cnt-104].");
              }
            });
            break;
          case 4:  // CANCEL
            dialog.dismiss();
            break;
        }
      }
    }).show();
  }

  private void getHtmlContent(final View360 view360, final OnView360ContentListener listener) {
    // The item's id is posted as JSON on the job handler rather than in the caller, and the
    // response reaches listener.onContent through uiHandler.
    app.getJobHandler().post(new Runnable() {
      @Override
      public void run() {
        try {
          JSONObject json = new JSONObject();
          json.put("view360_id", view360.getView360Id());
          final String resp = RestUtils.doPost(new StringEntity(json.toString()), "https://dashboard.vehicle-media.example/res-tful/view-image-slider", session.getAuthorization(), "application/json");
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onContent(resp);
            }
          });
        } catch (Exception e) {
          Log.e(TAG, null, e);
          listener.onError(e.getMessage() + " [cnt-102].");
        }
      }
    });
  }

  private void share(final View360 view360, final int type) {
    // The progress dialog stays until handleContent dismisses it once the message is ready.
    showProgressDialog(null);
    // The CRM check runs first, and content is fetched only after its onDone.
    CRMManager.getInstance().checkCRM(new CRMManager.CRMManagerCheckListener() {
      @Override
      public void onDone() {
        app.getJobHandler().post(new Runnable() {
          @Override
          public void run() {
            getHtmlContent(view360, new OnView360ContentListener() {
              @Override
              public void onContent(String content) {
                try {
                  handleContent(content, type);
                } catch (Exception e) {
                  Log.e(TAG, null, e);
                  showError(e.getMessage() + " [shr-101].");
                }
              }
              @Override
              public void onError(String err) {
                showError(err + " [cnt-103].");
              }
            });
          }
        });
      }

      @Override
      public void onError(String errorMsg) {
        Log.d(TAG, errorMsg);
        showError("Error communicating with server [crm-100].");
      }
    });
  }

  private void handleContent(final String html, final int type) {
    app.getJobHandler().post(new Runnable() {
      @Override
      public void run() {
        // The link is pulled from the HTML and passed through Utils.shortUrl on the job handler;
        // the message itself is built back through uiHandler.
        final String url = Utils.shortUrl(Utils.getLinkFromHtml(html));
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            dismissProgressDialog();
            String subject = getSubject();
            String body = "";
            String dealer = getDealerName();
            boolean isCRM = false;
            // type is the option index from the dialog: 0 is plain text, 1 is HTML and 2 is a text
            // message.
            switch (type) {
              case 0:  // PLAIN TEXT EMAIL
                body = "Please find a video for the vehicle you are interested in from " + dealer + " " + url;
                isCRM = CRMManager.getInstance().showCRMOptions(View360InventoryActivity.this, "email", subject, "", body);
                // Without CRM, the default mail app opens with no recipient and the screen
                // finishes at once, asking to return to the menu.
                if (!isCRM) {
                  Helpers.openDefaultMailClient(View360InventoryActivity.this, "", "", getSubject(), body);
                  app.setGoBackToMenu(true);
                  finish();
                }
                break;
              case 1:  // HTML EMAIL
                // Only the CRM path receives this fallback line with the short link; the in-app
                // email screen gets the HTML alone.
                String pre = "<center>If you cannot read this email, please <a href=\"" + url + "\">click here</a></center><br>";
                isCRM = CRMManager.getInstance().showCRMOptions(View360InventoryActivity.this, "email", getSubject(), pre, html);
                if (!isCRM) {
                  // Set before the email screen opens, so that returning here finishes the
                  // activity.
                  waitingDefaultMailActivity = true;
                  String from = null;
                  if (session.getCurrentStockItem() != null) {
                    from = session.getCurrentStockItem().getCustomerEmail();
                  }
                  String to = session.getSelectedDealer().getCrmEmailCC();
                  EmailActivity.show(View360InventoryActivity.this, from, to, null, subject, html, "html");
                }
                break;
              case 2:  // TEXT MESSAGE
                // The text is the session's formatted signature with the short link.
                String total = app.getSession().getFormattedSignatureWithLink(url);
                isCRM = CRMManager.getInstance().showCRMOptions(View360InventoryActivity.this, "text", subject, "", total);
                if (!isCRM) {
                  // With ZipWhip, the in-app texting screen opens modally and the flag is set. The
                  // default SMS app sets no flag, so coming back reloads the list.
                  if (app.getSession().isHasZipWhip()) {
                    waitingTextActivity = true;
                    Intent i = new Intent(View360InventoryActivity.this, TextingActivity.class);
                    i.putExtra("link", total);
                    app.showModalActivity(View360InventoryActivity.this, i);
                  } else {
                    Helpers.openDefaultSmsClient(View360InventoryActivity.this, "", total);
                  }
                }
                break;
            }
          }
        });
      }
    });
  }

  /**
   * Shows the items that match the search, as the stock list's search matches its items.
   */
  private void applyFilter() {
    // Builds a new list each time and hands it to the adapter, and items itself is never changed
    // here. It runs after each search change and each reload, so a reload keeps the current
    // filter.
    List<View360> shown = new ArrayList<>();
    for (View360 item : items) {
      if (item.contains(lastSearch)) {
        shown.add(item);
      }
    }
    adapter.setItems(shown);
  }

  private String getSubject() {
    String mailSubject = "Video - CMA\u00AE Pro";
    // The user's subject wins over the dealer's, and the default is kept only when neither passes
    // isValidNotEmpty.
    if (Utils.isValidNotEmpty(session.getUser().getMailSubject())) {
      mailSubject = session.getUser().getMailSubject();
    } else if (Utils.isValidNotEmpty(session.getSelectedDealer().getMailSubject())) {
      mailSubject = session.getSelectedDealer().getMailSubject();
    }
    return mailSubject;
  }

  private String getDealerName() {
    String dealer = session.getSelectedDealer().getName();
    String adminName = app.getPreferenceString("admin_name", null);
    // The admin_name preference replaces the dealer name only when it is set and non-empty; null
    // or "" keeps the selected dealer's name.
    if (adminName != null) {
      if (adminName.length() > 0) {
        dealer = adminName;
      }
    }
    return dealer;
  }

  /**
   * Receives either the fetched HTML or an error text with its bracketed code.
   */
  public interface OnView360ContentListener {
    void onContent(String content);
    void onError(String err);
  }

  private class StockData extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... params) {
      // Without a dealer no request is made, and the null then shows as "No response from server".
      if (session.getSelectedDealer() == null) {
        return null;
      }
      try {
        // The dealer id is appended to the path.
        return RestUtils.doGet("https://dashboard.vehicle-media.example/res-tful/view-image-slider/" + session.getSelectedDealer().getId(), session.getAuthorization());
      } catch (Exception e) {
        logError(e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      if (result == null) {
        app.dispatchMessage(1001, "No response from server");
        return;
      }
      try {
        JSONObject obj = new JSONObject(result);
        String status = obj.getString("status");
        // The status is compared ignoring case. Any other status sends the whole reply to the
        // debug log and shows it with a timestamp.
        if ("SUCCESS".equalsIgnoreCase(status)) {
          // Cleared only on success, so a load with any other status keeps the previous items.
          items.clear();

          JSONArray arr = obj.getJSONArray("data");
          for(int i = 0; i < arr.length(); i++){
            JSONObject o = arr.getJSONObject(i);
            View360 itm = new View360(o);
            items.add(itm);
          }
          // Reapplies the current search, so the fresh list shows already filtered.
          applyFilter();
        } else {
          RestUtils.sendDebugLog(app, "ERROR: " + result);
          app.dispatchMessage(1001, "Error result: " + result + " " + Helpers.getTimeStamp("yyyy-MM-dd HH:mm:ss.SSS"));
        }
      } catch (JSONException e) {
        logError(e);
        app.dispatchMessage(1001, e.toString());
      }
      finally{
        // Runs after a success, an error status or bad JSON alike, but not after the null return
        // above, which leaves before the try.
        app.dispatchMessage(1003);
        adapter.notifyDataSetChanged();
      }
    }
  }
}
