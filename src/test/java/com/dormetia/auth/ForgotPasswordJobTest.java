/*
 * Walks the forgot-password screen through its three steps on one reused input: username, then the
 * e-mailed code, then the new password. Each move to the next step is detected by the field's hint
 * changing. The code is read from the e-mails the BackendServer records, a wrong code is tried
 * first to check the refusal, and the new password is then used to sign in. The @After method
 * resets the password over plain HTTP to the same endpoint so later tests can sign in with the
 * seeded one.
 */
package com.dormetia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dormetia.JobTestBase;
import com.dormetia.R;
import com.dormetia.activities.auth.ForgotPasswordActivity;
import com.dormetia.activities.auth.SignInActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

public class ForgotPasswordJobTest extends JobTestBase {

    private static final String LEE = "lee.morgan";
    private static final String LEE_PASSWORD = "Lee#Sales22";

    private ActivityController<ForgotPasswordActivity> forgot;

    /** The code in the latest password-reset e-mail the server sent to Lee. */
    private static String lastCode() {
        // Scans from newest to oldest so the latest matching mail wins; the code is the text after
        // the last space in the body, and null comes back when no mail matches.
        List<JsonObject> sent = SERVER.sentEmails();
        for (int i = sent.size() - 1; i >= 0; i--) {
            JsonObject mail = sent.get(i);
            if ("password-reset".equals(mail.get("via").getAsString()) && mail.get("user_id").getAsInt() == 8) {
                String body = mail.get("body").getAsString();
                return body.substring(body.lastIndexOf(' ') + 1);
            }
        }
        return null;
    }

    private EditText field(int id) {
        return (EditText) forgot.get().findViewById(id);
    }

    /**
     * Fills the single input and presses the action button; with a nextHint it waits up to 15 s
     * for the hint to become that text, and null skips the wait for steps that stay put or end the
     * screen.
     */
    private void type(String text, String nextHint) {
        field(R.id.field1).setText(text);
        forgot.get().findViewById(R.id.buttonAction).performClick();
        if (nextHint != null) {
            assertTrue(nextHint, waitFor(() -> nextHint.contentEquals(field(R.id.field1).getHint())));
        }
    }

    @Test
    public void aCodeByMailResetsThePasswordAndTheNewOneSignsIn() throws Exception {
        Robolectric.buildActivity(SignInActivity.class).setup().get().findViewById(R.id.linkForgotPassword).performClick();
        forgot = launch(nextStarted());

        type(LEE, "RECOVER CODE");
        String code = lastCode();
        // The next step sends a code sure to differ from the real one: "000000", or "111111" when
        // the real code is "000000".
        assertNotNull(code);

        // A wrong code is refused and the screen stays on the code step.
        type(code.equals("000000") ? "111111" : "000000", null);
        assertEquals("Error: it was not possible to validate your code. Check the code on your e-mail and try again.",
                SignInJobTest.dialogMessage("Error"));
        assertEquals("RECOVER CODE", field(R.id.field1).getHint().toString());

        type(code, "NEW PASSWORD");
        // The second field is filled before type submits the first, so both hold the same new
        // password when the button is pressed.
        field(R.id.field2).setText("Lee#Renewed1");
        type("Lee#Renewed1", null);
        assertTrue(waitFor(() -> forgot.get().isFinishing()));

        typeSignIn(LEE, "Lee#Renewed1");
        assertNotNull(nextStarted());
        assertEquals(LEE, app.getSession().getUser().getUsername());
    }

    /** Gives Lee the seeded password back through the server's own reset, for the other tests. */
    @After
    public void restorePassword() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String url = SERVER.url() + "/api/v1/auth/forgot-password";
        // The first POST carries only the username and makes the server send a new code, which
        // lastCode then reads; the second POST to the same URL carries that code and the seeded
        // password.
        http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"email\":\"" + LEE + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
        String body = "{\"code\":\"" + lastCode() + "\",\"password\":\"" + LEE_PASSWORD + "\"}";
        HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // Unless the reply contains SUCCESS the seeded password is not known to be back, and later
        // sign-ins as this user would fail.
        assertNotEquals(-1, reply.body().indexOf("SUCCESS"));
    }
}
