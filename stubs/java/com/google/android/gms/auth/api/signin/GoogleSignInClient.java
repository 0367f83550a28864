// Stand-in for Google sign-in's client (a sign-in service, not rebuilt): the sign-in intent is
// only launched; Google's screen is not there, and a run hands back its result intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.emailRequested);
    }

    /**
     * Clears nothing; the real client signs the account out.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
