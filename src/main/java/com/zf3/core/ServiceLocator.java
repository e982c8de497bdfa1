package com.zf3.core;

import android.app.Activity;

import java.util.HashMap;

/**
 * Process-wide registry of services by type, with the current activity.
 */
public class ServiceLocator {
    private static final ServiceLocator instance = new ServiceLocator();

    private final HashMap<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    private Activity activity;

    public static ServiceLocator getInstance() {
        return instance;
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    public synchronized Activity getActivity() {
        return activity;
    }

    public synchronized <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * Returns null when nothing is registered under the type.
     */
    public synchronized <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }

    /**
     * Drops every service and the activity.
     */
    public synchronized void release() {
        services.clear();
        activity = null;
    }
}
