/*
 * Two constants that mark an item as either a link or a list.
 */
package com.dalvetix.tools.constant;

public enum LinkItemType {
    LINK,
    LIST
}
