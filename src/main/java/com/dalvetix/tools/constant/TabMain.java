/*
 * Defines the five main tabs in display order. Each tab ties an id resource and a title string to
 * the fragment it shows. The fragments are built once, when the enum loads, so every lookup of a
 * tab returns that same instance for as long as the process lives.
 */
package com.dalvetix.tools.constant;

import android.support.v4.app.Fragment;

import com.dalvetix.tools.R;
import com.dalvetix.tools.fragment.ConfigFragment;
import com.dalvetix.tools.fragment.LinksFragment;
import com.dalvetix.tools.fragment.LocateFragment;
import com.dalvetix.tools.fragment.RadarFragment;
import com.dalvetix.tools.fragment.RegionFragment;

public enum TabMain {
    LOCATE(new LocateFragment(), R.id.tab_locate, R.string.tab_locate),
    RADAR(new RadarFragment(), R.id.tab_radar, R.string.tab_radar),
    REGION(new RegionFragment(), R.id.tab_region, R.string.tab_region),
    CONFIG(new ConfigFragment(), R.id.tab_config, R.string.tab_config),
    SUPPORT(new LinksFragment(), R.id.tab_support, R.string.tab_support);

    private Fragment fragment;
    private int resId;
    private int resTitle;

    TabMain(Fragment fragment, int resId, int resTitle) {
        this.fragment = fragment;
        this.resId = resId;
        this.resTitle = resTitle;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getResId() {
        return resId;
    }

    public int getResTitle() {
        return resTitle;
    }

    /**
     * Maps an id to the tab's position by scanning the tabs in declaration order. An unknown id
     * falls back to 0, the LOCATE tab. For example, R.id.tab_region matches the third constant and
     * returns 2.
     */
    public static int getIndex(int resId) {
        int index = 0;
        for (TabMain data : values()) {
            if (data.getResId() == resId) {
                index = data.ordinal();
                break;
            }
        }
        return index;
    }
}
