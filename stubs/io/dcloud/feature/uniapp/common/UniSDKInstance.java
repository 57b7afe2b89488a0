// Stand-in for the uni-app runtime's page instance, which no registry serves: it gives the page's
// context and delivers global events to the listener the page registered under that event name.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class UniSDKInstance {
    private final Context context;
    private final Map<String, UniJSCallback> globalEventListeners = new HashMap<String, UniJSCallback>();

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addGlobalEventListener(String eventName, UniJSCallback listener) {
        globalEventListeners.put(eventName, listener);
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        UniJSCallback listener = globalEventListeners.get(eventName);
        if (listener != null) {
            listener.invoke(params);
        }
    }
}
