package com.dormetia.network.requests;

/**
 * One body for the three forgot-password steps. Null fields are left out of the JSON, so each
 * step sends only what it sets: the email, the code, or the code with the new password.
 */
public class ForgotPasswordRequest {
    String email;
    String code;
    String password;

    /**
     * Pass null for what a step does not send. For example, (email, null, null) is the first step.
     */
    public ForgotPasswordRequest(String email, String code, String password) {
        this.email = email;
        this.code = code;
        this.password = password;
    }
}
