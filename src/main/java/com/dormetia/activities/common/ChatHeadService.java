package com.dormetia.activities.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the photo screens stop when they leave the camera. Nothing starts it at present, so it
 * holds no state and does not bind.
 */
public class ChatHeadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding. Stopping a service that is not running has no effect.
        return null;
    }
}
