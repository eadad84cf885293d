/*
 * Drives the Regions tab backed by the REGION table and the state_predefined_region flag. Regions
 * are added through the menu, and edited and deleted through a long-press menu. The form's
 * validation is checked, and the tab is reopened to show that rows and the switch persist. A last
 * test shows that, with the flag on, the radar draws only beacons of stored regions.
 */
package com.dalvetix.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvetix.tools.activity.MainActivity;
import com.dalvetix.tools.helper.SQLiteManager;
import com.dalvetix.tools.helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RegionsTest extends BeaconTestCase {
    /**
     * A valid lower-case proximity UUID used for every stored region.
     */
    private static final String U = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private MainActivity activity;

    private ListView openTab() {
        activity.findViewById(R.id.tab_region).performClick();
        idle();
        return activity.findViewById(R.id.listview);
    }

    /**
     * Fills name, UUID, major and minor of the latest dialog, in that order, and presses the
     * positive button, so it needs at least four values. The same form serves adding and editing.
     * It is returned so errors can be read when it stays open.
     */
    private AlertDialog form(String... fields) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.text_region_name, R.id.text_proximity_uuid, R.id.text_major, R.id.text_minor};
        for (int i = 0; i < 4; i++) ((EditText) d.findViewById(ids[i])).setText(fields[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    private void add(String... fields) {
        shadowOf(activity).clickMenuItem(R.id.add_region);
        idle();
        form(fields);
    }

    /**
     * Long-presses the row, then picks option from its menu: 0 edits, and 1 deletes after a
     * confirmation dialog.
     */
    private void longPress(ListView list, int row, int option) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
        idle();
    }

    private static JSONArray rows() {
        return SQLiteManager.getInstance().selectData("REGION");
    }

    /**
     * The row's switch text is the region name, followed by whether it is checked and the
     * UUID/major/minor summary.
     */
    private static String shown(ListView list, int row) {
        View v = list.getChildAt(row);
        Switch s = v.findViewById(R.id.switch_active);
        return s.getText() + " " + s.isChecked() + " " + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void addEditToggleDeleteInOneVisitThenReopen() throws Exception {
        activity = startMain();
        ListView list = openTab();
        View overlay = activity.findViewById(R.id.overlay);
        Switch predefined = activity.findViewById(R.id.switch_is_active);
        // Switching predefined off shows the overlay and stores false under
        // state_predefined_region; switching it on hides the overlay and stores true.
        predefined.setChecked(false);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(SessionManager.getInstance().getBoolean("state_predefined_region"));
        predefined.setChecked(true);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(SessionManager.getInstance().getBoolean("state_predefined_region"));

        add("Lobby", U, "", "");
        add("Hall", U, "7", "8");
        // Empty major and minor are stored as null and listed as "any", and a new region starts
        // active.
        JSONObject row = rows().getJSONObject(0);
        assertEquals("Lobby " + U + " true true", row.get("regionId") + " " + row.get("proximityUUID") + " "
                + row.isNull("major") + " " + (row.getInt("isActive") == 1));
        assertEquals("Lobby true UUID: " + U + "\nMajor: any, Minor: any", shown(list, 0));
        assertEquals("Hall true UUID: " + U + "\nMajor: 7, Minor: 8", shown(list, 1));

        longPress(list, 0, 0);
        // The edit keeps the row's id and place; a major of 1 with an empty minor reads "Major: 1,
        // Minor: any".
        form("Foyer", U, "1", "");
        // Tapping the row's switch stores isActive 0 for Foyer.
        list.getChildAt(0).findViewById(R.id.switch_active).performClick();
        // Hall is deleted only after the confirmation dialog's positive button.
        longPress(list, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals("Foyer false UUID: " + U + "\nMajor: 1, Minor: any", shown(list, 0));
        assertEquals("[{\"id\":1,\"regionId\":\"Foyer\",\"proximityUUID\":\"" + U
                + "\",\"major\":1,\"minor\":null,\"isActive\":0}]", rows().toString());

        // Leaving and reopening the tab reloads the list from the table and the switch from the
        // stored flag.
        activity.findViewById(R.id.tab_locate).performClick();
        list = openTab();
        assertEquals(1, list.getCount());
        assertEquals("Foyer false UUID: " + U + "\nMajor: 1, Minor: any", shown(list, 0));
        predefined = activity.findViewById(R.id.switch_is_active);
        assertTrue(predefined.isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void formRefusesEmptyNameEmptyUuidMalformedUuidAndOversizedNumber() {
        activity = startMain();
        openTab();
        shadowOf(activity).clickMenuItem(R.id.add_region);
        idle();
        // Each call reuses the same open dialog, so the errors are checked in turn, and a refused
        // form adds no row.
        AlertDialog d = form("", U, "", "");
        assertEquals("Region name is empty", ((EditText) d.findViewById(R.id.text_region_name)).getError());
        EditText uuid = d.findViewById(R.id.text_proximity_uuid);
        form("Lobby", "", "", "");
        assertEquals("Proximity UUID is empty", uuid.getError());
        form("Lobby", "2f234454-xyz", "", "");
        assertEquals("Invalid UUID format", uuid.getError());
        // Eleven digits exceed the 2147483647 an int can hold, and the form reports a number
        // format error.
        form("Lobby", U, "99999999999", "");
        assertEquals("Invalid number format", ((EditText) d.findViewById(R.id.text_major)).getError());
        assertTrue(d.isShowing());
        assertEquals(0, rows().length());
    }

    @Test
    public void withTheSwitchOnRadarDrawsOnlyTheActiveRegionsBeacon() {
        activity = startMain();
        activity.findViewById(R.id.tab_radar).performClick();
        advertise(2, true);
        assertEquals("Found 2 beacons", subtitle(activity).toString());
        openTab();
        ((Switch) activity.findViewById(R.id.switch_is_active)).setChecked(true);
        add("Far", B, "", "");
        activity.findViewById(R.id.tab_radar).performClick();
        advertise(2, true);
        assertEquals("Found 1 beacons", subtitle(activity).toString());
        assertEquals("[" + B.toLowerCase() + "]", drawn(activity));
    }
}
