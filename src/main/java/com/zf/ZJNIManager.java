package com.zf;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Modules that native code looks up by key.
 */
public class ZJNIManager {
    private final ConcurrentHashMap<String, Object> modules = new ConcurrentHashMap<String, Object>();

    public void put(String key, Object module) {
        modules.put(key, module);
    }

    /**
     * Returns null when no module is registered under the key.
     */
    public Object get(String key) {
        return modules.get(key);
    }
}
