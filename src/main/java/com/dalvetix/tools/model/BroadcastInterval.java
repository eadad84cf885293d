package com.dalvetix.tools.model;

/**
 * A broadcast interval choice: the value written to the card and its label.
 */
public class BroadcastInterval {
    private final int value;
    private final String text;

    public BroadcastInterval(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
