/*
 * Two beacon sort orders, by UUID-Major-Minor or by estimated distance, each carrying a display
 * label.
 */
package com.dalvetix.tools.constant;

public enum SortingBeacons {
    PARAMETER("UUID-Major-Minor"), DISTANCE("Beacon Distance");

    private final String desc;

    SortingBeacons(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
