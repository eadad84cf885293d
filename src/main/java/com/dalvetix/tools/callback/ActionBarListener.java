/*
 * Host callback for setting the action bar title and subtitle, both nullable.
 */
package com.dalvetix.tools.callback;

import android.support.annotation.Nullable;

public interface ActionBarListener {
    void setTitle(@Nullable String title);
    void setSubtitle(@Nullable String subtitle);
}
