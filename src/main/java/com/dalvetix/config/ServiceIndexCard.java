/*
 * Maps numeric characteristic indexes to named card settings.
 */
package com.dalvetix.config;

public enum ServiceIndexCard {

    BATTERY(-1), PROXIMITY_UUID(0x0), MAJOR(0x1), MINOR(0x2),
    MEASURED_DISTANCE(0x03), TRANSMISSION_POWER(0x04),
    BROADCASTING_INTERVAL(0x06), SERIAL_ID(0x07),
    BEACON_NAME(0x0008), CONNECTION_MODE(0x000A);

    private int index;

    private int getIndex() {
        return index;
    }

    ServiceIndexCard(int index) {
        this.index = index;
    }

    /**
     * Linear search over all constants. An index without a constant, such as 5 or 9, falls back to
     * BATTERY, and so does -1.
     */
    static ServiceIndexCard enumFrom(int index) {
        for (ServiceIndexCard si : ServiceIndexCard.values()) {
            if (index == si.getIndex()) {
                return si;
            }
        }

        return BATTERY;
    }

}
