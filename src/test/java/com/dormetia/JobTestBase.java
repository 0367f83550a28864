package com.dormetia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.activities.auth.TermsActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * What the job tests share: the backend stand-in (one per test JVM) with the app pointed at it,
 * the runtime permissions granted as a user would, waiting on the app's threads, and sign-in
 * through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    /**
     * Started when the class is first loaded, so every test of the subclasses reuses one server.
     */
    protected static final BackendServer SERVER = BackendServer.start();
    protected static final String USER = "sam.carter";
    protected static final String PASSWORD = "Harbor#2024";

    static {
        // Set in a static block so the address is in place before any test creates the app's
        // screens.
        System.setProperty("aov.server", SERVER.url());
    }

    protected App app;

    @Before
    public void grantPermissions() throws Exception {
        // Read again for each test, because the application object is new every time.
        app = (App) RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants everything the manifest requests, so no permission gate opens unless a test
        // denies some afterwards.
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Runs the main looper until the condition holds; false after 15 s. */
    protected static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs tasks posted to the main looper before every check, so results handed over from
            // background threads arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Gives background threads time between checks. An interrupt ends the wait with
                // false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The next activity the app starts, waited for; null after 15 s. */
    protected Intent nextStarted() {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array the
        // moment it is non-null.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked, so a wrong T only fails where the activity is used.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Types the credentials into the sign-in screen and taps Sign in. */
    protected ActivityController<SignInActivity> typeSignIn(String user, String password) {
        // Builds a new sign-in screen on every call.
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class).setup();
        ((TextView) signIn.get().findViewById(R.id.username)).setText(user);
        ((TextView) signIn.get().findViewById(R.id.password)).setText(password);
        signIn.get().findViewById(R.id.linkLogin).performClick();
        return signIn;
    }

    /** The sign-in screen of the last signIn. */
    protected ActivityController<SignInActivity> signInScreen;

    /**
     * Signs in as the stand-in's user, accepting the terms when the app asks, and returns the
     * intent of the home screen (SelectAppActivity) with the session filled.
     */
    protected Intent signIn() throws Exception {
        return signIn(USER, PASSWORD);
    }

    /** Signs in as the given user, as {@link #signIn()} does. */
    protected Intent signIn(String user, String password) throws Exception {
        ActivityController<SignInActivity> signIn = signInScreen = typeSignIn(user, password);
        Intent next = nextStarted();
        assertNotNull("sign-in opened no screen", next);
        // The terms screen only comes when the app asks. Otherwise this first intent is already
        // the home screen.
        if (next.getComponent().getClassName().equals(TermsActivity.class.getName())) {
            ActivityController<TermsActivity> terms = launch(next);
            ((CheckBox) terms.get().findViewById(R.id.checkbox)).setChecked(true);
            terms.get().acceptAction(null);
            waitFor(() -> terms.get().isFinishing());
            // Resuming the sign-in screen, as on return from the terms, is what lets it start the
            // next screen.
            signIn.pause().resume();
            next = nextStarted();
        }
        return next;
    }
}
