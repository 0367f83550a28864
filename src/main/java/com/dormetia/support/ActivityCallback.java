/*
 * Keeps one pending callback per type in a lazily created singleton map. setListener registers a
 * callback and replaces any earlier one of that type. dispatch removes it and runs it on the UI
 * handler after 500 ms, so each registration fires at most once. dispatchCompletion finishes the
 * given Activity first, then dispatches the completion callback.
 */
package com.dormetia.support;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dormetia.App;

import java.util.HashMap;

public class ActivityCallback {
    private static final String TAG = ActivityCallback.class.getSimpleName();
    private static ActivityCallback instance;
    private HashMap<CallbackType, Callback> callbacks = new HashMap<>();

    private ActivityCallback() {}

    private static ActivityCallback getInstance() {
        if (instance == null) instance = new ActivityCallback();

        return instance;
    }

    interface ICallback {
        void completion();
    }

    public static class Callback implements ICallback {
        private CallbackType type;

        public Callback(CallbackType type) {
            this.type = type;
        }

        @Override
        public void completion() {
            // Default body only logs; a subclass overrides completion to do the real work.
            Log.i(TAG, "You must implement it.");
        }
    }

    public enum CallbackType {
        completion
    }

    private static Callback pop(ActivityCallback.CallbackType type) {
        Callback callback = getInstance().callbacks.get(type);

        // Removing makes the callback one-shot: a second dispatch finds nothing and does nothing.
        if (callback != null) getInstance().callbacks.remove(type);

        return callback;
    }

    public static void setListener(Callback callback) {
        getInstance().callbacks.put(callback.type, callback);
    }

    public static boolean hasCallback(CallbackType type) {
        return getInstance().callbacks.containsKey(type);
    }

    public static boolean hasCompletionCallback() {
        return hasCallback(CallbackType.completion);
    }

    public static void dispatch(final CallbackType type) {
        if (ActivityCallback.hasCallback(type)) {
            final Callback callback = ActivityCallback.pop(type);

            // The callback leaves the map before the delay starts, so one registered within those
            // 500 ms is kept for the next dispatch.
            App.getInstance().getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case completion:
                            callback.completion();
                            break;
                    }
                }
            }, 500);
        }
    }

    public static void dispatchCompletion(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // When the context is not an Activity, only the dispatch happens; otherwise the
            // callback runs 500 ms after finish is requested.
            activity.finish();
        }

        ActivityCallback.dispatch(CallbackType.completion);
    }
}
