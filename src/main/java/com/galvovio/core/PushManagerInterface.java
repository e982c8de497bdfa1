/*
 * Contract for controlling push notifications: turning delivery on or off and attaching tags as
 * one key/value pair or as a JSON string.
 */
package com.galvovio.core;

public interface PushManagerInterface {
    void enableNotifications(boolean enabled);

    void setTag(String key, String value);
    void setTags(String json);
}
