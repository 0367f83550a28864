/*
 * Body for the message delete call, listing the message ids to remove.
 */
package com.dormetia.network.requests;

import java.util.List;

public class AOVSMSDeleteMessagesRequest {
    List<Long> ids;

    public AOVSMSDeleteMessagesRequest(List<Long> ids) {
        this.ids = ids;
    }
}
