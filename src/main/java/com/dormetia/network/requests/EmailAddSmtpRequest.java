package com.dormetia.network.requests;

import com.google.gson.annotations.SerializedName;

public class EmailAddSmtpRequest {
    /**
     * 0 adds a new account; any other id updates that account. A null name or host and a 0 port
     * leave the stored values to the server.
     */
    Long id;
    String name;
    String email;

    @SerializedName("smtp_host")
    String smtpHost;

    @SerializedName("smtp_port")
    int smtpPort;

    @SerializedName("smtp_username")
    String smtpUsername;

    @SerializedName("smtp_password")
    String smtpPassword;

    String action;

    public EmailAddSmtpRequest(long id, String name, String email, String smtpHost, int smtpPort, String smtpUsername, String smtpPassword) {
        // The long is boxed into the Long field, so id is never null and is always sent, 0
        // included.
        this.id = id;
        this.name = name;
        this.email = email;
        this.smtpHost = smtpHost;
        // smtpPort is an int, so it is always sent; 0 is the value that leaves the port to the
        // server.
        this.smtpPort = smtpPort;
        this.smtpUsername = smtpUsername;
        this.smtpPassword = smtpPassword;
        // Fixed action value that marks this as an SMTP add on the shared email endpoint.
        action = "ADD_SMTP";
    }
}
