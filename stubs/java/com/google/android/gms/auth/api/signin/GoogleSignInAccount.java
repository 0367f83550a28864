// Stand-in for Google sign-in's account (a sign-in service, not rebuilt): the e-mail and server
// auth code that Google's screen hands back in its result intent, under the extras named here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    public static final String EXTRA_EMAIL = "googleSignInAccount.email";
    public static final String EXTRA_SERVER_AUTH_CODE = "googleSignInAccount.serverAuthCode";

    private final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
