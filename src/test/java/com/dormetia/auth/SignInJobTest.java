/*
 * Covers sign-in end to end against the BackendServer. A good login must reach home with session
 * data filled and silhouette images cached. A wrong password must show the server's error dialog
 * without moving on. The terms screen must refuse an unticked box, survive an unreachable backend
 * and then register a device the server has not seen. dialogMessage is also used by the other job
 * tests in the package to read alert text by title.
 */
package com.dormetia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.dormetia.JobTestBase;
import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.activities.auth.TermsActivity;
import com.dormetia.helpers.Helpers;
import com.dormetia.logic.Session;
import com.dormetia.logic.Silhouette;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

public class SignInJobTest extends JobTestBase {

    /** The message of the latest dialog shown with this title, waited for; null if none comes. */
    static String dialogMessage(String title) {
        // Polls the latest alert dialog until one with this title is showing and returns its
        // message; dialogs with other titles are ignored, and after 15 s with no match the result
        // is null.
        final String[] message = new String[1];
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                // String.valueOf turns a null message into the text "null", so a matching dialog
                // without a message still ends the wait.
                message[0] = String.valueOf(shadowOf(dialog).getMessage());
            }
            return message[0] != null;
        });
        return message[0];
    }

    @Test
    public void signInReachesTheHomeMenuWithTheSessionFilled() throws Exception {
        Intent home = signIn();
        assertEquals(SelectAppActivity.class.getName(), home.getComponent().getClassName());
        Session session = app.getSession();
        assertEquals(USER, session.getUser().getUsername());
        // Two dealers and non-empty templates and tutorials are what the server holds for this
        // user.
        assertEquals(2, session.getAvailableDealers().size());
        assertFalse(session.getTemplates().isEmpty());
        assertFalse(session.getTutorials().isEmpty());
        // Every silhouette under key 11 must have its image in the file cache after sign-in; a
        // missing one fails with its image key as the message.
        for (Silhouette silhouette : app.getSilhouettesManager().getSilhouettes().get(11)) {
            assertNotNull(silhouette.getImageKey(), app.getFileCache().getBitmap(silhouette.getImageKey()));
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        ActivityController<SignInActivity> signIn = typeSignIn(USER, "Harbor#2023");
        assertEquals("Invalid user name or password.", dialogMessage("Error"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(signIn.get().isFinishing());
        assertNull(app.getSession().getUser());
    }

    @Test
    public void theTermsAreRefusedUntilTickedThenRegisterTheDeviceAndSignInGoesOn() throws Exception {
        // A device the backend has not seen yet.
        String device = "terms-" + System.nanoTime();
        // A new device id each run, written into the app's deviceUuid field, makes the server
        // treat the device as unknown so the terms screen is shown.
        ReflectionHelpers.setField(app, "deviceUuid", device);
        ActivityController<SignInActivity> signIn = typeSignIn(USER, PASSWORD);
        ActivityController<TermsActivity> terms = launch(nextStarted());
        assertEquals(TermsActivity.class, terms.get().getClass());

        terms.get().acceptAction(null);
        assertEquals("Please, read the message at the bottom and check the box if you agree.", dialogMessage("Alert"));
        assertFalse(terms.get().isFinishing());
        assertFalse(SERVER.registeredDevices(7).contains(device));

        ((CheckBox) terms.get().findViewById(R.id.checkbox)).setChecked(true);
        // With the backend out of reach, the failed registration is shown and the screen stays.
        int closed;
        // Binding port 0 takes a free port from the OS; once the socket is closed nothing listens
        // there, which makes the backend unreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Replaces only the trailing :port of the URL, so a URL ending in :41234 ends in the
        // closed port instead.
        System.setProperty("aov.server", SERVER.url().replaceFirst(":\\d+$", ":" + closed));
        try {
            terms.get().acceptAction(null);
            assertEquals("Error registering device. Please try again later.", dialogMessage("Error"));
        } finally {
            // Restored in finally so later tests in the same JVM reach the server even if the
            // assertion fails.
            System.setProperty("aov.server", SERVER.url());
        }
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(terms.get().isFinishing());

        terms.get().acceptAction(null);
        assertTrue(waitFor(() -> terms.get().isFinishing()));
        assertTrue(SERVER.registeredDevices(7).contains(device));
        // Acceptance is stored under a key that includes the build number, so a different build
        // reads a different key and gets false.
        assertTrue(app.getPreferenceBoolean("HasAcceptedTerms-" + Helpers.getBuildNumber(app), false));

        // Pausing and resuming the sign-in screen lets it continue after the terms screen has
        // closed.
        signIn.pause().resume();
        assertEquals(SelectAppActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
