package com.dormetia.network.requests;

import com.dormetia.db.EmailAccount;
import com.jaltelix.rest.Response;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EmailAccountsResponse extends Response {
    /**
     * Read from the email_accounts key; null if the key is absent.
     */
    @SerializedName("email_accounts")
    List<EmailAccount> accounts;

    /**
     * Gets the email accounts for the specified user.
     *
     * @return The accounts.
     */
    public List<EmailAccount> getAccounts() {
        return accounts;
    }
}
