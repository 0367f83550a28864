package com.dormetia.network.requests;

import com.google.gson.annotations.SerializedName;

public class EmailSendRequest {
    String to;
    String cc;
    String bcc;
    String subject;
    String body;

    /**
     * "plain" or "html".
     */
    String type;

    /**
     * The server id of the account the mail is sent from.
     */
    @SerializedName("account_id")
    long accountId;

    String action;

    public EmailSendRequest(String to, String cc, String bcc, String subject, String body, String type, long accountId) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
        this.type = type;
        // accountId is a primitive, so it is always sent, 0 included. Only it has @SerializedName,
        // so the other keys follow their field names.
        this.accountId = accountId;
        // Fixed action value that marks this as a send on the shared email endpoint.
        action = "SEND";
    }
}
