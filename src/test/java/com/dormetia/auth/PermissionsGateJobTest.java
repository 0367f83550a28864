/*
 * Checks that the sign-in screen opens PermissionsActivity when runtime permissions are missing,
 * and that a partial grant closes that gate. The base class grants every requested permission
 * first, so the test denies three again. It answers the gate's request by granting only the
 * camera, then resumes sign-in to confirm the gate is not opened again and that signing in goes on
 * to the terms screen.
 */
package com.dormetia.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dormetia.JobTestBase;
import com.dormetia.R;
import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.activities.auth.TermsActivity;
import com.dormetia.activities.init.PermissionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class PermissionsGateJobTest extends JobTestBase {

    @Test
    public void aMissingPermissionOpensTheGateAndOnceGrantedSignInGoesOn() throws Exception {
        // As on a device of this SDK level (35), the storage permissions are never granted.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built after the denials, so the checks it makes on start see them and open the gate.
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class).setup();
        ActivityController<PermissionsActivity> gate = launch(nextStarted());
        assertEquals(PermissionsActivity.class, gate.get().getClass());

        String[] asked = shadowOf(gate.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Answers follow the requested array index by index, e.g. [CAMERA, READ, WRITE] gives
        // [GRANTED, DENIED, DENIED].
        int[] answers = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            boolean camera = asked[i].equals(Manifest.permission.CAMERA);
            answers[i] = camera ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The shadow's grant state is what later permission checks read, so the camera is granted
        // there as well as in the callback answers.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        gate.get().onRequestPermissionsResult(shadowOf(gate.get()).getLastRequestedPermission().requestCode, asked, answers);
        assertTrue(gate.get().isFinishing());
        // Drops anything started while the gate closed, so the null check after resume sees only
        // what the resume itself starts.
        shadowOf(app).clearNextStartedActivities();

        signIn.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        ((TextView) signIn.get().findViewById(R.id.username)).setText(USER);
        ((TextView) signIn.get().findViewById(R.id.password)).setText(PASSWORD);
        signIn.get().findViewById(R.id.linkLogin).performClick();
        // Signing in here stops at the terms screen; the test ends there instead of accepting
        // them.
        assertEquals(TermsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
