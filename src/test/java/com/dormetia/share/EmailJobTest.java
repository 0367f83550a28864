/*
 * Tests the e-mail compose screen end to end: sending through the dealer's linked account, linking
 * Google, Outlook and SMTP accounts, and sending an HTML body. Each test reaches the screen the
 * way the app does, by calling EmailActivity.show from a launched screen and then launching the
 * intent it started. Results are read from SERVER.sentEmails(), taking the last entry as the mail
 * just sent. The tests run in name order, so the test that re-saves the SMTP password runs before
 * the HTML test, which handles both a saved and an outdated password.
 */
package com.dormetia.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dormetia.R;
import com.dormetia.activities.apps.*;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the SMTP account's password is saved again once
public class EmailJobTest extends ShareJobBase {

    /**
     * The view must be an EditText, or the cast throws ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** EmailActivity as a screen opens it (e.g. ShareController, View360InventoryActivity). */
    private ActivityController<EmailActivity> compose(Intent screen, String to, String subject, String body) throws Exception {
        // The screen under test only sets up the launch; the returned controller is for the
        // EmailActivity intent that show() started, found by class while other started intents are
        // skipped.
        EmailActivity.show(launch(screen).get(), to, null, null, subject, body, EmailActivity.EXTRA_BODY_TYPE_PLAIN);
        return launch(nextStarted(EmailActivity.class));
    }

    @Test
    public void mailGoesThroughTheLinkedAccountAndAFailingOneIsResavedAsSmtp() throws Exception {
        // Empty To, subject and body, so the checks in sendAction can be walked one by one.
        ActivityController<EmailActivity> email = compose(signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS"), "", "", "");
        EmailActivity screen = email.get();
        assertEquals("sales@harborview-motors.example", ((EditText) screen.findViewById(R.id.from)).getText().toString());
        // Only the first empty field is reported, so filling To, then subject, then body moves the
        // alert on to the next message each time.
        assertEquals("Please, provide TO.", alertOf(() -> screen.sendAction(null)));
        type(screen, R.id.to, "ana.diaz@mail.example");
        assertEquals("Please, provide SUBJECT.", alertOf(() -> screen.sendAction(null)));
        type(screen, R.id.subject, "Your video");
        assertEquals("Please, provide BODY.", alertOf(() -> screen.sendAction(null)));
        type(screen, R.id.text, "Here is the video.");
        // With all three fields set the send reaches the server, which leads to the password
        // dialog below.
        screen.sendAction(null);

        // The account's stored password is out of date: the app asks for it and saves it as SMTP.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textPassword) != null);
        Dialog password = ShadowDialog.getLatestDialog();
        // The password dialog is prefilled with the From address as the user name.
        assertEquals("sales@harborview-motors.example", ((EditText) password.findViewById(R.id.textUsername)).getText().toString());
        ((EditText) password.findViewById(R.id.textPassword)).setText("Harbor-Mail!7");
        // Saving retries the send, and the screen finishes only when it succeeds.
        password.findViewById(R.id.button_save).performClick();
        waitFor(screen::isFinishing);
        assertEquals("E-mail sent", ShadowToast.getTextOfLatestToast());
        List<JsonObject> sent = SERVER.sentEmails();
        JsonObject mail = sent.get(sent.size() - 1);
        // The mail went out through account 501, the dealer's linked account.
        assertEquals(501, mail.get("account_id").getAsInt());
        assertEquals("ana.diaz@mail.example", mail.get("to").getAsString());
        assertEquals("Here is the video.", mail.get("body").getAsString());
    }

    @Test
    public void googleOutlookAndSmtpAccountsAreLinkedAndOffered() throws Exception {
        // This dealer has no linked account, so compose leads on to the help screen and then the
        // account options.
        Intent cma = signInWithDealer("lee.morgan", "Lee#Sales22", "HARBORVIEW MOTORS NORTH");
        ActivityController<EmailActivity> email = compose(cma, "ana.diaz@mail.example", "Your video", "Hi");
        ActivityController<EmailHelpActivity> help = launch(nextStarted(EmailHelpActivity.class));
        help.get().okAction(null);

        ActivityController<EmailOptionsActivity> options = launch(nextStarted(EmailOptionsActivity.class));
        options.get().googleAction(null);
        Intent google = shadowOf(options.get()).getNextStartedActivityForResult().intent;
        // A cancelled Google sign-in leaves the options screen open, so the user can pick again.
        shadowOf(options.get()).receiveResult(google, Activity.RESULT_CANCELED, null); // cancelled: the screen stays
        assertFalse(options.get().isFinishing());
        options.get().googleAction(null);
        google = shadowOf(options.get()).getNextStartedActivityForResult().intent;
        // The result is delivered to the recreated activity, so the sign-in must still be handled
        // after a configuration change.
        options.recreate(); // rotated while Google's screen is open
        shadowOf(options.get()).receiveResult(google, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_EMAIL, "lee.harborview@gmail.example")
                .putExtra(GoogleSignInAccount.EXTRA_SERVER_AUTH_CODE, "4/google-code-lee"));
        waitFor(options.get()::isFinishing);
        // Resuming the help screen after the account is linked makes it finish, which returns the
        // user to compose.
        help.pause().resume();
        assertTrue(help.get().isFinishing());

        email.pause().resume(); // back: one account, chosen as From
        waitFor(() -> ((EditText) email.get().findViewById(R.id.from)).getText().toString().equals("lee.harborview@gmail.example"));
        addAccount(email);
        options = launch(nextStarted(EmailOptionsActivity.class));
        options.get().outlookAction(null);
        // Outlook opens a browser page, found by its VIEW action rather than by a class.
        Uri page = nextStarted(Intent.ACTION_VIEW).getData();
        assertTrue(page.toString().contains("redirect_uri=dormetia%3A%2F%2Foutlook.auth"));
        assertNotNull(page.getQueryParameter("state")); // the browser hands it back with the code
        // Stands in for the browser redirect: the callback screen gets the code together with the
        // same state value the page was opened with.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dormetia://outlook.auth?code=M.outlook-code-sam&state=" + page.getQueryParameter("state")))
                .setClass(app, EmailOutlookCallbackActivity.class));
        // The options screen only finishes once it is resumed after the callback has run.
        options.pause().resume();
        waitFor(options.get()::isFinishing);

        email.pause().resume();
        addAccount(email);
        options = launch(nextStarted(EmailOptionsActivity.class));
        options.get().smtpAction(null);
        ActivityController<EmailSMTPSetupActivity> smtp = launch(nextStarted(EmailSMTPSetupActivity.class));
        // The address is checked first; the host, port and user name are then filled so that only
        // the password check remains.
        assertEquals("Please, provide your e-mail address.", alertOf(() -> smtp.get().saveAction(null)));
        type(smtp.get(), R.id.textEmail, "lee.morgan@harborview-motors.example");
        type(smtp.get(), R.id.textSMTPHostName, "smtp.harborview-motors.example");
        type(smtp.get(), R.id.textSMTPPort, "587");
        type(smtp.get(), R.id.textUsername, "lee.morgan@harborview-motors.example");
        assertEquals("Please, provide your password.", alertOf(() -> smtp.get().saveAction(null)));
        type(smtp.get(), R.id.textPassword, "North-Mail!3");
        type(smtp.get(), R.id.textSMTPPort, "5870000000"); // too large: asked again, no crash
        // An out-of-range port is refused with the same message as a missing one.
        assertEquals("Please, provide SMTP port.", alertOf(() -> smtp.get().saveAction(null)));
        type(smtp.get(), R.id.textSMTPPort, "587");
        smtp.get().saveAction(null);
        waitFor(smtp.get()::isFinishing);

        email.pause().resume(); // back from adding: the From picker offers every account
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The picker lists the accounts in the order they were linked, and "Add a new e-mail
        // account" is always the last item.
        assertEquals("[lee.harborview@gmail.example, sam.carter@outlook.example, lee.morgan@harborview-motors.example, Add a new e-mail account]",
                Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    /** From: "Add a new e-mail account". */
    private void addAccount(ActivityController<EmailActivity> email) {
        waitFor(() -> true);
        // fromAction opens the From picker; clicking its last item starts the add-account flow.
        email.get().fromAction(null);
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(picker.getItems().length - 1);
    }

    @Test
    public void smtpAccountSendsTheHtmlBodyOfAnHtmlMail() throws Exception {
        // Opened with an HTML body, so the test can check that the markup reaches the server
        // unchanged.
        EmailActivity.show(launch(signInWithDealer(USER, PASSWORD, "HARBORVIEW MOTORS")).get(), "ana.diaz@mail.example", null, null,
                "Your video", "<p>Here is the video.</p>", EmailActivity.EXTRA_BODY_TYPE_HTML);
        EmailActivity screen = this.<EmailActivity>launch(nextStarted(EmailActivity.class)).get();
        screen.sendAction(null);
        // Run alone, the SMTP account's password is still out of date (the test above saves it).
        waitFor(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.textPassword) != null);
        if (!screen.isFinishing()) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.textPassword)).setText("Harbor-Mail!7");
            ShadowDialog.getLatestDialog().findViewById(R.id.button_save).performClick();
        }
        waitFor(screen::isFinishing);
        List<JsonObject> sent = SERVER.sentEmails();
        assertEquals(501, sent.get(sent.size() - 1).get("account_id").getAsInt());
        // The body is sent as given, tags and all.
        assertEquals("<p>Here is the video.</p>", sent.get(sent.size() - 1).get("body").getAsString());
    }
}
