// Stands in for Google's push service (Google Cloud Messaging), which is not rebuilt: it issues a registration id without any network.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Plain stand-in with the members the app calls. register gives a new id for the sender id each
 * time, as a fresh registration with the real service would.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * @return an id made of the sender id and a random UUID
     * @throws IOException when no sender id is given, as the service refuses such a registration
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
