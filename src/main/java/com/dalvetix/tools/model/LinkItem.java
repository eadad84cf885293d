package com.dalvetix.tools.model;

import com.dalvetix.tools.constant.LinkItemType;

/**
 * An entry of the Support tab, shown as a link with a Go button or as a list row.
 */
public class LinkItem {
    private final LinkItemType type;
    private final String description;
    private final String link;
    private final int drawableLeft;

    public LinkItem(LinkItemType type, String description, String link, int drawableLeft) {
        this.type = type;
        this.description = description;
        this.link = link;
        this.drawableLeft = drawableLeft;
    }

    public LinkItemType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public int getDrawableLeft() {
        return drawableLeft;
    }
}
