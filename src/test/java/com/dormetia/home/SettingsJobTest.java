/*
 * Opens the settings screen from the signed-in home screen and checks three things: where each
 * button leads, what clearing the caches leaves on disk, and how logging out unwinds the screens
 * back to sign-in. The settings() helper stores the home controller in a field, so a test can
 * pause and resume home after acting on settings.
 */
package com.dormetia.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dormetia.R;
import com.dormetia.activities.apps.SelectAppActivity;
import com.dormetia.activities.apps.SettingsActivity;
import com.dormetia.activities.common.AboutActivity;
import com.dormetia.activities.common.VideoSettingsActivity;
import com.dormetia.activities.contact.ContactUsActivity;
import com.dormetia.activities.profile.ProfileActivity;
import com.dormetia.activities.texting.AOVSMSMessagesActivity;
import com.dormetia.activities.tutorials.TutorialsActivity;
import com.dormetia.helpers.Helpers;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

public class SettingsJobTest extends HomeTestBase {

    /**
     * Set by settings(), so the logout test can later cycle the same home instance and see it
     * finish.
     */
    private ActivityController<SelectAppActivity> home;

    /**
     * Home must exist before settingsAction is called, because launch builds the settings screen
     * from the intent that home just started.
     */
    private SettingsActivity settings() throws Exception {
        home = home();
        home.get().settingsAction(null);
        return this.<SettingsActivity>launch(nextStarted()).get();
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        // Each action starts only an intent and no screen, so next() after each call reads the one
        // it just queued.
        SettingsActivity settings = settings();
        settings.profileSettingsAction(null);
        assertEquals(ProfileActivity.class.getName(), next());
        settings.videoSettingsAction(null);
        assertEquals(VideoSettingsActivity.class.getName(), next());
        settings.messagesAction(null);
        assertEquals(AOVSMSMessagesActivity.class.getName(), next());
        settings.tutorialsAction(null);
        assertEquals(TutorialsActivity.class.getName(), next());
        settings.contactAction(null);
        assertEquals(ContactUsActivity.class.getName(), next());
        settings.aboutAction(null);
        assertEquals(AboutActivity.class.getName(), next());
    }

    @Test
    public void clearCachesEmptiesTheWorkFolderKeepingAovFoldersAndTheLog() throws Exception {
        SettingsActivity settings = settings();
        File aov = new File(Helpers.getExternalStorageAbsolutePath() + "/aov/");
        // Files go at the top level, inside a tmp subfolder and inside an aov subfolder. The
        // expected result keeps only vk.log and the aov folder, emptied of old.jpg.
        for (String name : new String[]{"upload_1.json", "vk.log", "tmp/clip.mp4", "aov/old.jpg"}) {
            File f = new File(aov, name);
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        settings.clearCachesAction(null);
        // The folder is read only after the screen has finished.
        assertTrue(waitFor(settings::isFinishing));
        String[] left = aov.list();
        // File.list returns names in no set order, so they are sorted before the array comparison.
        Arrays.sort(left);
        assertArrayEquals(new String[]{"aov", "vk.log"}, left);
        assertEquals(0, new File(aov, "aov").list().length);
    }

    @Test
    public void logOutReturnsToTheSignInScreen() throws Exception {
        SettingsActivity settings = settings();
        settings.logoutAction(null);
        assertTrue(settings.isFinishing());
        // Logout finishes the settings screen at once. Home and sign-in only react once a pause
        // and resume cycle has run their lifecycle callbacks.
        home.pause().resume();
        assertTrue(home.get().isFinishing());
        signInScreen.pause().resume();
        assertFalse(signInScreen.get().isFinishing());
        // After the sign-in screen resumes, the session's logout flag reads false and the password
        // field is empty.
        assertFalse(app.getSession().isLogout());
        assertEquals("", ((TextView) signInScreen.get().findViewById(R.id.password)).getText().toString());
    }
}
