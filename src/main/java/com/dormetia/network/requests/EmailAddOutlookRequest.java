/*
 * Body that wraps an authorization code with the fixed action ADD_OUTLOOK.
 */
package com.dormetia.network.requests;

public class EmailAddOutlookRequest {
    String code;
    String action;

    public EmailAddOutlookRequest(String authorizationCode) {
        code = authorizationCode;
        action = "ADD_OUTLOOK";
    }
}
