/*
 * Body for sending one text, holding recipient and message as given.
 */
package com.dormetia.network.requests;

public class AOVSMSSendMessageRequest {
    String to;
    String message;

    public AOVSMSSendMessageRequest(String to, String message) {
        this.to = to;
        this.message = message;
    }
}
