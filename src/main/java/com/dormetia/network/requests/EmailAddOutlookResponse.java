package com.dormetia.network.requests;

public class EmailAddOutlookResponse extends EmailAddSmtpResponse {
    /**
     * Address of the account that was added.
     */
    String email;

    /**
     * Gets the email that was added.
     *
     * @return The added email.
     */
    public String getEmail() {
        return email;
    }
}
