package com.dormetia.restful;

import com.dormetia.App;

/**
 * The app's client for its res-tful backend, one per process. The calls themselves go through
 * network.RestUtils and network.SessionManager.
 */
public class AOVRestful {

    private static AOVRestful instance;

    private final App app;

    private AOVRestful(App app) {
        this.app = app;
    }

    /**
     * The first call fixes the App the instance keeps; later calls return the same instance.
     */
    public static synchronized AOVRestful getInstance(App app) {
        // Being synchronized, two threads cannot create two instances. The App passed on later
        // calls is ignored.
        if (instance == null) {
            instance = new AOVRestful(app);
        }
        return instance;
    }
}
