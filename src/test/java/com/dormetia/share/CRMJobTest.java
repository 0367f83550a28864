/*
 * Covers sending a share through a CRM. For a dealer with one CRM, the share dialog's plain email
 * goes through the CRM form, which requires a To address. The form relays the mail to the server,
 * opens the mail app with the dealer's CC address and lets the share listener hear completed. The
 * multi-CRM flow signs in through a browser redirect, finds a customer by last name and sends a
 * server-side email tied to that customer's opportunity, and a refused send keeps its screen open.
 * A last test checks that a non-ASCII subject survives the relay.
 */
package com.dormetia.share;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.*;

import com.dormetia.R;
import com.dormetia.activities.apps.cma.CMAInventoryActivity;
import com.dormetia.activities.apps.crms.*;
import com.dormetia.activities.crm.CRMActivity;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CRMJobTest extends ShareJobBase {

    @Test
    public void oneCrmTakesThePlainMailThroughTheRelayThenTheMailApp() throws Exception {
        ActivityController<CMAInventoryActivity> host = linkInventory(signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS"));
        // Starts a share from the inventory screen; listen then collects the events the share
        // reports.
        ShareController.getInstance().shareCmaOmrVideoImages(3101, 101, null, host.get());
        List<String> heard = listen();
        shownDialog(ShareDialog.class).getButtonPlainTextEmail().performClick();
        Intent form = nextStarted(CRMActivity.class);
        assertEquals(71, form.getIntExtra("crm_id", 0)); // the dealer's one CRM, DealerSocket
        ActivityController<CRMActivity> crm = launch(form);
        // With an empty To field the form refuses to send.
        assertEquals("Please, provide TO field.", alertOf(() -> crm.get().sendAction(null)));

        ((EditText) crm.get().findViewById(R.id.to)).setText("ana.diaz@mail.example");
        crm.get().sendAction(null);
        // The mail app is reached through a chooser, and inner unwraps the Intent inside it.
        Intent mail = inner(nextStarted(Intent.ACTION_CHOOSER));
        assertEquals("mailto:ana.diaz@mail.example", mail.getDataString());
        assertEquals("leads@harborview-motors.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        List<JsonObject> sent = SERVER.sentEmails();
        // The last recorded email is the one this send relayed, marked as going through the CRM
        // and naming it.
        JsonObject relayed = sent.get(sent.size() - 1);
        assertEquals("crm", relayed.get("via").getAsString());
        assertEquals("DealerSocket", relayed.get("crm_name").getAsString());
        assertTrue(crm.get().isFinishing());
        host.pause().resume(); // back from the CRM form: the share is done
        assertEquals(Arrays.asList("completed"), heard);
    }

    @Test
    public void fortellisFlowFindsTheCustomerByLastNameAndSendsTheEmail() throws Exception {
        signIn();
        String link = SERVER.url() + "/s/abc";
        ActivityController<CRMsActivity> crms = launch(new Intent(app, CRMsActivity.class).putExtra("videoUrl", link));
        click(crms.get().findViewById(R.id.listView), 0); // Elead
        ActivityController<CRMsLoginActivity> login = launch(nextStarted(CRMsLoginActivity.class));
        signInToFortellis(login);
        // Resuming the CRM list after sign-in leads on to the opportunity search.
        crms.pause().resume();

        ActivityController<CRMsOpportunitiesActivity> search = launch(nextStarted(CRMsOpportunitiesActivity.class));
        ((EditText) search.get().findViewById(R.id.lastname)).setText("Porter");
        search.get().findViewById(R.id.buttonSearch).performClick();
        ListView customers = search.get().findViewById(R.id.listView);
        waitFor(() -> customers.getAdapter().getCount() > 0);
        assertEquals(1, customers.getAdapter().getCount()); // James Porter, not every James
        // Searching again: the list keeps its rows until the result comes with its notification,
        // so a frame laid out before that posted update runs finds no changed count.
        ((EditText) search.get().findViewById(R.id.lastname)).setText("Nobody");
        search.get().findViewById(R.id.buttonSearch).performClick();
        // Posts a latch to the job handler and awaits it, so work queued earlier on that handler,
        // including the new search, has run before the layout below.
        CountDownLatch searched = new CountDownLatch(1);
        app.getJobHandler().post(searched::countDown);
        assertTrue(searched.await(15, TimeUnit.SECONDS));
        // Forces a layout pass now by giving the list a new bottom edge, which is the frame the
        // note above describes.
        customers.layout(customers.getLeft(), customers.getTop(), customers.getRight(), customers.getBottom() - 1);
        // Only after the posted update runs do the empty results show as zero rows.
        assertTrue(waitFor(() -> customers.getCount() == 0));
        ((EditText) search.get().findViewById(R.id.lastname)).setText("Porter");
        search.get().findViewById(R.id.buttonSearch).performClick();
        waitFor(() -> customers.getAdapter().getCount() > 0);
        click(customers, 0);

        ActivityController<CRMsSendEmailActivity> send = launch(nextStarted(CRMsSendEmailActivity.class));
        // The send form takes the customer's address from the chosen row.
        assertEquals("james.porter@mail.example", ((EditText) send.get().findViewById(R.id.to)).getText().toString());
        send.get().sendAction(null);
        waitFor(() -> send.get().isFinishing());
        List<JsonObject> sent = SERVER.sentEmails();
        JsonObject mail = sent.get(sent.size() - 1);
        // The server-side email is tied to the customer's opportunity, and its body ends with the
        // shared link.
        assertEquals("op-2001", mail.get("opportunity_id").getAsString());
        assertEquals("james.porter@mail.example", mail.get("to").getAsString());
        assertTrue(mail.get("body").getAsString().endsWith(link));
        // After a successful send the app is marked to return to the main menu.
        assertTrue(app.isGoBackToMenu());
    }

    @Test
    public void aSendTheCrmRefusesStaysOpenWithTheError() throws Exception {
        ActivityController<?> home = launch(signIn());
        signInToFortellis(launch(new Intent(app, CRMsLoginActivity.class)));
        // James without a last name has no opportunity, so the send has none to go with.
        CRMsSendEmailActivity.show(home.get(), new JSONObject().put("id", "c-1002").put("firstName", "James")
                .put("emails", new JSONArray().put(new JSONObject().put("address", "jim@mail.example"))), SERVER.url() + "/s/abc");
        // The customer here is built by hand, with an id, a first name and one address, and is
        // passed straight to the send screen.
        ActivityController<CRMsSendEmailActivity> send = launch(nextStarted(CRMsSendEmailActivity.class));
        // The count taken before the send lets the test show that nothing was added.
        int before = SERVER.sentEmails().size();
        assertEquals("Error sending e-mail. [400]", alertOf(() -> send.get().sendAction(null)));
        assertFalse(send.get().isFinishing());
        assertEquals(before, SERVER.sentEmails().size());
    }

    /** Opens the Fortellis sign-in page and hands back its redirect, with the state it was sent, as the browser would. */
    private void signInToFortellis(ActivityController<CRMsLoginActivity> login) {
        // The sign-in opens an external identity page through a browser Intent, and its state
        // query parameter is echoed back in the callback.
        Uri page = nextStarted(Intent.ACTION_VIEW).getData();
        assertTrue(page.toString().startsWith("https://identity.fortellis.io/"));
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dashboard.sample-app.example/fortellis-callback"
                + "#access_token=fortellis-token-sam&token_type=Bearer&state=" + page.getQueryParameter("state"))));
        // The access token is delivered in the URL fragment through the login screen's new Intent,
        // and that callback finishes the screen.
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void theRelayKeepsNonAsciiText() throws Exception {
        signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS");
        // Opens the CRM form directly with the dealer's CRM id and a subject that contains the
        // registered-trademark sign.
        ActivityController<CRMActivity> crm = launch(new Intent(app, CRMActivity.class).putExtra("type", "email").putExtra("crm_id", 71)
                .putExtra("subject", "Video - CMA\u00AE Pro").putExtra("body", "Hi").putExtra("warning", ""));
        ((EditText) crm.get().findViewById(R.id.to)).setText("ana.diaz@mail.example");
        crm.get().sendAction(null);
        // Waiting for the chooser means the relay step has run before the server's records are
        // read.
        nextStarted(Intent.ACTION_CHOOSER);
        List<JsonObject> sent = SERVER.sentEmails();
        assertEquals("Video - CMA\u00AE Pro", sent.get(sent.size() - 1).get("subject").getAsString());
    }
}
