/*
 * Body that wraps an authorization code with the fixed action ADD_GOOGLE.
 */
package com.dormetia.network.requests;

public class EmailAddGoogleRequest {
    String code;
    String action;

    public EmailAddGoogleRequest(String authorizationCode) {
        code = authorizationCode;
        action = "ADD_GOOGLE";
    }
}
