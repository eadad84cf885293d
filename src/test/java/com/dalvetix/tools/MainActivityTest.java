/*
 * Checks that MainActivity opens on Locate. It then checks that each TabMain button shows that
 * tab's fragment in R.id.container, resumed, tagged with the tab's title and under that title.
 */
package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.dalvetix.tools.activity.MainActivity;
import com.dalvetix.tools.constant.TabMain;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startsOnLocateAndEachTabShowsItsFragmentUnderItsTitle() {
        MainActivity activity = startMain();
        assertEquals("Locate", title(activity).toString());
        assertTrue(TabMain.LOCATE.getFragment().isResumed());

        for (TabMain tab : TabMain.values()) {
            activity.findViewById(tab.getResId()).performClick();
            idle();
            String title = activity.getString(tab.getResTitle());
            assertEquals(title, title(activity).toString());
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // Fragment equality is identity, so getFragment() must return the very instance shown.
            assertEquals(tab.getFragment(), shown);
            assertEquals(title, shown.getTag());
            assertTrue(shown.isResumed());
        }
    }
}
