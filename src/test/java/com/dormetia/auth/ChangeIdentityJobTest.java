/*
 * Checks the change-identity screen against the remembered-accounts file. After two sign-ins both
 * accounts appear as rows tagged with their usernames. Forgetting one must remove its row and its
 * entry in the "signed_users" file, and tapping the other must lead through sign-in to the home
 * screen under that user. saved() deserializes that file, and the checks on it poll through
 * waitFor.
 */
package com.dormetia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dormetia.JobTestBase;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.activities.common.ChangeIdentityActivity;
import com.dormetia.support.SignedUsers;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;

public class ChangeIdentityJobTest extends JobTestBase {

    /** The remembered accounts as saved in the app's file, or null while it cannot be read. */
    private SignedUsers saved() {
        // Any exception while opening or reading gives null, which the polling check treats as not
        // ready rather than as a failure.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("signed_users"))) {
            return (SignedUsers) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void rememberedAccountsAreListedOneSignsInAndOneIsForgotten() throws Exception {
        signIn(USER, PASSWORD);
        // The second sign-in happens while the first account is still remembered, so the list
        // holds two entries; its home intent is launched to reach the change-identity action.
        ActivityController<SelectAppActivity> home = launch(signIn("lee.morgan", "Lee#Sales22"));
        home.get().changeIdentityAction(null);
        ActivityController<ChangeIdentityActivity> change = launch(nextStarted());
        View list = change.get().getWindow().getDecorView();
        View sam = list.findViewWithTag(USER);
        View lee = list.findViewWithTag("lee.morgan");
        assertNotNull(sam);
        // The forget control is then taken as the second child of the row that holds the tagged
        // view, so this depends on that row's child order.
        assertNotNull(lee);

        ((ViewGroup) lee.getParent()).getChildAt(1).performClick();
        assertEquals("Forget lee.morgan?", SignInJobTest.dialogMessage("Alert"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> list.findViewWithTag("lee.morgan") == null));
        assertTrue(waitFor(() -> saved() != null && saved().findByUsername("lee.morgan") == null
                && saved().findByUsername(USER) != null));

        // Tapping a remembered account opens the sign-in screen, which on launch goes on to the
        // home screen without anything typed.
        list.findViewWithTag(USER).performClick();
        Intent again = nextStarted();
        assertEquals(SignInActivity.class.getName(), again.getComponent().getClassName());
        launch(again);
        assertEquals(SelectAppActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(USER, app.getSession().getUser().getUsername());
    }
}
