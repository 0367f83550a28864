package com.dormetia.network.requests;

import com.dormetia.db.TextMessage;
import com.jaltelix.rest.Response;

import java.util.List;

public class AOVSMSGetMessagesResponse extends Response {
    /**
     * Null when the body has no messages field.
     */
    List<TextMessage> messages;

    /**
     * Get the text message responses.
     *
     * @return The text messages.
     */
    public List<TextMessage> getMessages() {
        return messages;
    }
}
