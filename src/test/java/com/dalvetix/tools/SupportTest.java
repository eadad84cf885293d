/*
 * Drives the Support tab of the activity that startMain returns. Clicking the tab and idling loads
 * an expandable list with four groups, checked by title. Its rows start VIEW or SENDTO intents,
 * which are read back from the activity's shadow. Each group's expanded or collapsed state is
 * restored when the tab opens again.
 */
package com.dalvetix.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dalvetix.tools.activity.MainActivity;
import com.dalvetix.tools.constant.SupportLink;
import com.dalvetix.tools.helper.SessionManager;
import com.dalvetix.tools.model.LinkGroup;

import org.junit.Test;

public class SupportTest extends AppTestCase {
    private MainActivity activity;

    private ExpandableListView open() {
        activity.findViewById(R.id.tab_support).performClick();
        idle();
        return activity.findViewById(R.id.expandable_list);
    }

    /** Opens the tab with every group expanded. */
    private ExpandableListView openExpanded() {
        ExpandableListView list = open();
        // Four matches the group count asserted below; with every group open, the flat rows that
        // the child taps reach are fixed.
        for (int i = 0; i < 4; i++) list.expandGroup(i);
        return list;
    }

    private static void tap(ExpandableListView list, long packed) {
        // The flat position depends on which groups are open, so a packed position maps to a
        // different row once an earlier group collapses.
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
    }

    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Consumes the next started intent and formats it as action, scheme and scheme-specific
        // part, so it can be compared with an action plus a SupportLink value.
        return intent.getAction() + " " + intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
    }

    @Test
    public void supportTabShowsFourGroupsAndOpensLinksAndMail() {
        activity = startMain();
        ExpandableListView list = openExpanded();
        assertEquals("Support", title(activity).toString());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String groups = "";
        for (int i = 0; i < adapter.getGroupCount(); i++) groups += ((LinkGroup) adapter.getGroup(i)).getTitle() + ",";
        assertEquals("Buy,Developer,Follow Us,Rate & Support,", groups);

        // With group 0 expanded, row 1 is the first child of Buy, and its item button opens the
        // BUY link.
        list.getChildAt(1).findViewById(R.id.view_item_button).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + SupportLink.BUY.getLink(), opened());
        tap(list, ExpandableListView.getPackedPositionForChild(2, 1));
        assertEquals(Intent.ACTION_VIEW + " " + SupportLink.TWITTER.getLink(), opened());
        tap(list, ExpandableListView.getPackedPositionForChild(3, 1));
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@vendor.example", opened());
    }

    @Test
    public void groupsOpenAsTheyWereLeft() {
        activity = startMain();
        ExpandableListView list = openExpanded();
        tap(list, ExpandableListView.getPackedPositionForGroup(1));
        tap(list, ExpandableListView.getPackedPositionForGroup(3));
        // Tapping a header collapses that group; the default of true shows that false was actually
        // stored.
        assertFalse(SessionManager.getInstance().getBoolean("state_dev", true));
        activity.findViewById(R.id.tab_locate).performClick();
        list = open();
        assertEquals("true false true false", expanded(list));
        tap(list, ExpandableListView.getPackedPositionForGroup(1));
        list = open();
        assertEquals("true true true false", expanded(list));
    }

    private static String expanded(ExpandableListView list) {
        return list.isGroupExpanded(0) + " " + list.isGroupExpanded(1) + " " + list.isGroupExpanded(2) + " "
                + list.isGroupExpanded(3);
    }
}
