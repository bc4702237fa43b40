package com.dorbefen.locationmanager.settings;

/**
 * One setting as Settings reads it. type: 0 string, 1 int, 2 float, 3 boolean,
 * 4 long, 5 JSON object, 6 JSON array.
 */
public class SettingSpec {
    /**
     * Fields are public and unchecked; nothing limits type to the codes above.
     */
    public int type;
    public String key;
    public Object defaultValue;
    public Object minValue;
    public String setterName;
    public boolean readOnly;
    public boolean persistent;
}
