package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings fail their check.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String info;

    /**
     * Both fields are set once here and never change.
     */
    public SettingsFailureEvent(String title, String info) {
        this.title = title;
        this.info = info;
    }
}
