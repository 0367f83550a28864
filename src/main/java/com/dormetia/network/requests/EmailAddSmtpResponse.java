package com.dormetia.network.requests;

import com.jaltelix.rest.Response;
import com.google.gson.annotations.SerializedName;

public class EmailAddSmtpResponse extends Response {
    @SerializedName("id")
    Long id;

    /**
     * Gets the ID of the added email account.
     *
     * @return The Id, or 0 when none was returned.
     */
    public long getId() {
        // A missing id is returned as 0, never as null.
        if (id != null) {
            return id;
        }

        return 0;
    }
}
