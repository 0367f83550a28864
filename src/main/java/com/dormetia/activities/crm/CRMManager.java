package com.dormetia.activities.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dormetia.App;
import com.dormetia.logic.CRM;
import com.dormetia.logic.Session;
import com.dormetia.network.RestUtils;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the selected dealer's CRM list fresh and sends a message through a CRM form. The waiting
 * flag tells the screen that resumes after CRMActivity that it came back from there, and the sent
 * flag whether CRMActivity handed the message on.
 */
public class CRMManager {
    private static final String TAG = CRMManager.class.getSimpleName();

    /**
     * One instance, so the two flags outlive the screens that set and read them.
     */
    private static CRMManager instance;

    private boolean waitingCRMActivity;
    private boolean sent;

    public interface CRMManagerCheckListener {
        void onDone();

        void onError(String errorMessage);
    }

    /**
     * Lazily created with no synchronization, like ShareController.
     */
    public static CRMManager getInstance() {
        if (instance == null)
            instance = new CRMManager();
        return instance;
    }

    private CRMManager() {
    }

    public boolean isWaitingCRMActivity() {
        return waitingCRMActivity;
    }

    public void setWaitingCRMActivity(boolean waitingCRMActivity) {
        this.waitingCRMActivity = waitingCRMActivity;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    /**
     * Replaces the session's CRM list with the selected dealer's CRMs from the server. The
     * listener is called on the UI thread; on failure the previous list is kept.
     */
    public void checkCRM(final CRMManagerCheckListener listener) {
        // The session is taken on the calling thread, before the task starts.
        final Session session = App.getInstance().getSession();

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String response = null;
                try {
                    JSONObject jsonParam = new JSONObject();
                    // With no selected dealer this throws here. The logged error leaves the
                    // response null, and the listener then gets onError.
                    jsonParam.put("dealership_id", session.getSelectedDealer().getId());
                    jsonParam.put("info", "GET_CRM");
                    StringEntity entity = new StringEntity(jsonParam.toString());
                    response = RestUtils.doPost(entity,
                            "https://admin.dealervideo.example/res-tful/pulls",
                            session.getAuthorization(),
                            "application/json"
                    );
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray data = object.getJSONArray("data");
                    // The list is cleared only after the reply and its data array have parsed, so
                    // those failures keep the old list.
                    session.getCrms().clear();
                    for (int i = 0; i < data.length(); i++) {
                        CRM crm = new CRM(data.getJSONObject(i));
                        session.getCrms().add(crm);
                    }
                } catch (Exception e) {
                    // A null response (failed request) also ends here.
                    Log.e(TAG, null, e);
                    // onPostExecute runs on the UI thread, so the listener is called there.
                    listener.onError("Error getting the CRM list from the server.");
                    return;
                }
                listener.onDone();
            }
        }.execute();
    }

    /**
     * Returns true when the send is taken over by a CRM form: with one CRM its form opens at once,
     * with several a chooser comes first. With no CRMs nothing is shown and false is returned. May
     * be called off the UI thread; the dialog and the launch run on it.
     */
    public boolean showCRMOptions(final Activity activity, final String type, final String subject, final String warning, final String body) {
        // This is the session's live list. It is read again in the runnable and in the chooser's
        // click, so its size and order at those moments are what count.
        final List<CRM> crms = App.getInstance().getSession().getCrms();

        // The size is checked on the caller's thread, so the return value is known before any UI
        // work runs.
        if (crms.size() == 0) {
            return false;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (crms.size() == 1) {
                    presentCRMForm(activity, type, subject, warning, body, crms.get(0).getId());
                } else {
                    // Names are built in list order, so a chooser index maps back to the same CRM.
                    String[] crmNames = new String[crms.size()];
                    int i = 0;
                    for (CRM crm : crms) {
                        crmNames[i++] = crm.getName();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("CRM OPTIONS")
                            .setItems(crmNames, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which indexes the session's CRM list, in the order the
                                    // names were built.
                                    presentCRMForm(activity, type, subject, warning, body, crms.get(which).getId());
                                }
                            });
                    builder.create().show();
                }
            }
        });

        // True is returned before the form or the chooser shows. A chooser that is dismissed still
        // counts as taken over.
        return true;
    }

    /**
     * The flags are reset before the modal launch, so the screen that resumes afterwards knows it
     * comes back from a CRM form and that nothing was sent yet.
     */
    private void presentCRMForm(Activity activity, String type, String subject, String warning, String body, int crmId) {
        App app = App.getInstance();
        Intent intent = new Intent(activity, CRMActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("subject", subject);
        intent.putExtra("warning", warning);
        intent.putExtra("body", body);
        intent.putExtra("crm_id", crmId);
        waitingCRMActivity = true;
        sent = false;
        // The session's texting flag is reset along with the sent flag, so both start false for
        // this form.
        app.getSession().setTextingSent(false);
        app.showModalActivity(activity, intent);
    }
}
