package com.dormetia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.dormetia.JobTestBase;
import com.dormetia.activities.apps.SelectAppActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the home-area tests share: sign-in as any user keeping the sign-in screen, and dialogs. */
abstract class HomeTestBase extends JobTestBase {

    /** Signs in as JobTestBase.signIn does, accepting the terms when asked, and opens the home screen. */
    protected ActivityController<SelectAppActivity> home(String user, String password) throws Exception {
        // Also leaves signInScreen set for the test.
        Intent next = signIn(user, password);
        assertEquals(SelectAppActivity.class.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    protected ActivityController<SelectAppActivity> home() throws Exception {
        return home(USER, PASSWORD);
    }

    /** The class name of the next started activity. */
    protected String next() {
        Intent next = nextStarted();
        // Fails with a message instead of a NullPointerException on getComponent.
        assertNotNull("no screen opened", next);
        return next.getComponent().getClassName();
    }

    /** What the backend answers the signed-in user to a GET of the path. */
    protected JsonObject backend(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.url() + path).openConnection();
        // The "Auth" header makes the server answer as the signed-in user, so a session must
        // exist.
        c.setRequestProperty("Auth", app.getSession().getAuthorization());
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body as UTF-8. A reply that is not a JSON object makes
            // getAsJsonObject throw IllegalStateException.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The latest dialog once it shows with the title, waited for. */
    protected static AlertDialog dialog(String title) {
        final AlertDialog[] d = new AlertDialog[1];
        // d[0] keeps the latest dialog even when its title never matches, so the title assert
        // below gives the clearer failure.
        waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
                && title.equals(String.valueOf(shadowOf(d[0]).getTitle())));
        assertNotNull("no dialog " + title, d[0]);
        assertEquals(title, String.valueOf(shadowOf(d[0]).getTitle()));
        return d[0];
    }

    /** The message of the latest dialog once it shows with the title. */
    protected static String message(String title) {
        // String.valueOf turns a missing message into "null".
        return String.valueOf(shadowOf(dialog(title)).getMessage());
    }
}
