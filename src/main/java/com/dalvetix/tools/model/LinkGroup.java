/*
 * Immutable holder of one Support tab group: a title and two int values, the background and the
 * left drawable, each set once in the constructor and read through a getter.
 */
package com.dalvetix.tools.model;

/**
 * A group of the Support tab: title, background and left icon.
 */
public class LinkGroup {
    private final String title;
    private final int background;
    private final int drawableLeft;

    public LinkGroup(String title, int background, int drawableLeft) {
        this.title = title;
        this.background = background;
        this.drawableLeft = drawableLeft;
    }

    public String getTitle() {
        return title;
    }

    public int getBackground() {
        return background;
    }

    public int getDrawableLeft() {
        return drawableLeft;
    }
}
