// Stand-in for Google sign-in's entry point (a sign-in service, not rebuilt): the account is read
// from the result intent as Google's screen hands it; with none (a cancelled sign-in) the Task
// fails with ApiException.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Reads string extras, not the account object Google's real result intent carries.
        String email = data == null ? null : data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra(GoogleSignInAccount.EXTRA_SERVER_AUTH_CODE)));
    }
}
