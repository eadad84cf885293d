package com.dalvetix.tools.model;

/**
 * A transmission power choice: the value written to the card, its dBm and its range.
 */
public class TransmissionPower {
    private final int value;
    private final String dbmValue;
    private final String meters;

    public TransmissionPower(int value, String dbmValue, String meters) {
        this.value = value;
        this.dbmValue = dbmValue;
        this.meters = meters;
    }

    public int getValue() {
        return value;
    }

    public String getDbmValue() {
        return dbmValue;
    }

    public String getMeters() {
        return meters;
    }
}
