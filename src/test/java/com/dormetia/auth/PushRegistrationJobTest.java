/*
 * Runs GCMManager twice from a sign-in screen. The first run must report one success, give a
 * registration id with the expected prefix and store it under "registration_id" in the app
 * preferences; a second manager must then give the same id. The listener turns an exception or
 * timeout report into an AssertionError.
 */
package com.dormetia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dormetia.JobTestBase;
import com.dormetia.activities.auth.GCMManager;
import com.dormetia.activities.auth.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushRegistrationJobTest extends JobTestBase {

    /** Counts the listener's reports; a timeout or an exception fails the test. */
    private static class Listener implements GCMManager.GCMManagerListener {
        /**
         * volatile so that increments made on whatever thread calls onSuccess are seen by the
         * waitFor lambda on the test thread.
         */
        volatile int successes;

        @Override
        public void onException(Exception e) {
            throw new AssertionError(e);
        }

        @Override
        public void onSuccess() {
            successes++;
        }

        @Override
        public void onTimeout() {
            throw new AssertionError("push registration timed out");
        }
    }

    @Test
    public void aRegistrationIdIsReportedKeptAndFoundAgain() {
        Activity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        GCMManager first = new GCMManager(screen);
        Listener firstListener = new Listener();
        first.execute(firstListener);
        assertTrue(waitFor(() -> firstListener.successes == 1));
        String id = first.getRegId();
        assertTrue(id, id.startsWith("000000000000:"));
        assertEquals(id, app.getPreferences().getString("registration_id", null));

        // A fresh manager on the same activity; the equal id shows the second run found the stored
        // one instead of getting a new one.
        GCMManager second = new GCMManager(screen);
        Listener secondListener = new Listener();
        second.execute(secondListener);
        assertTrue(waitFor(() -> secondListener.successes == 1));
        assertEquals(id, second.getRegId());
    }
}
