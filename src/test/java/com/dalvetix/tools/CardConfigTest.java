/*
 * Drives the card configuration flow end to end under Robolectric. A card advertises, is picked
 * from the Config tab's scanner dialog, and its ConfigCardActivity is then exercised row by row.
 * Tapping a row opens a dialog or shows a toast. Filled dialogs turn into entries in the card's
 * writes, which the tests compare with the list's text2 column. The tests cover admin-only
 * editing, a delayed minor write, input refusal and truncation, and a second card type with a
 * read-only serial.
 */
package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.device.Card;
import com.dalvetix.tools.activity.ConfigCardActivity;
import com.dalvetix.tools.activity.DeviceInformationActivity;
import com.dalvetix.tools.activity.MainActivity;
import com.dalvetix.tools.helper.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Card.Gatt is installed as a Robolectric shadow, so the screen's GATT calls reach the Card
 * objects each test builds, and those record what was written in their writes collection.
 */
@Config(shadows = Card.Gatt.class)
public class CardConfigTest extends AppTestCase {

    /**
     * Set by open(); tap() clicks rows of this list, so open() must run before any tap() in a
     * test.
     */
    private ListView list;
    /**
     * Kept from open() so a test can drive the configuration screen's lifecycle, as
     * leavingBeforeTheMinorIsWrittenWritesNoMore does.
     */
    private ActivityController<ConfigCardActivity> controller;

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Joins the text of view id in the first count rows with "|". Each row is built by getView
     * with no recycled view, so no layout pass is needed. For a fresh DX Card the text2 column
     * starts "87|E2C56DB5-…|100|200".
     */
    private static String column(ListView list, int count, int id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(i > 0 ? "|" : "").append(text(list.getAdapter().getView(i, null, list), id));
        return sb.toString();
    }

    /** Config tab, Connect, the card as the scanner lists it, chosen: its configuration screen. */
    private ConfigCardActivity open(Card card, String listed) {
        MainActivity main = startMain();
        main.findViewById(R.id.tab_config).performClick();
        idle();
        main.findViewById(R.id.action_connect).performClick();
        idle();
        card.advertise();
        idle();
        // The scanner's list sits in the latest dialog, and row 1 holds the advertised card.
        ListView found = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        View item = found.getAdapter().getView(1, null, found);
        // The battery is checked through the level of the ImageView's drawable, 87 here, not
        // through text.
        assertEquals(listed, text(item, R.id.name) + "|" + text(item, R.id.uuid) + "|" + text(item, R.id.major) + "|"
                + text(item, R.id.minor) + "|" + ((ImageView) item.findViewById(R.id.battery)).getDrawable().getLevel());
        found.performItemClick(item, 1, 1);
        idle();
        // ConfigCardActivity is built from the intent MainActivity started, so it gets whatever
        // that intent carries about the chosen card.
        controller = Robolectric.buildActivity(ConfigCardActivity.class, shadowOf(main).getNextStartedActivity());
        ConfigCardActivity activity = start(controller);
        list = activity.findViewById(R.id.listview_card);
        return activity;
    }

    /**
     * Returns the latest dialog. When the row only shows a toast, that is an earlier dialog, so
     * callers check the toast instead.
     */
    private Dialog tap(int position) {
        list.performItemClick(null, position, 0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Types each (field id, text) pair into the dialog and presses OK. */
    private static Dialog ok(Dialog dialog, Object... fields) {
        // fields alternates an Integer view id with a String. An odd count fails with
        // ArrayIndexOutOfBoundsException and a wrong type with ClassCastException. button1 is the
        // positive button.
        for (int i = 0; i < fields.length; i += 2) ((EditText) dialog.findViewById((int) fields[i])).setText((String) fields[i + 1]);
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        return dialog;
    }

    @Test
    public void configuresACardFoundFromTheConfigTab() {
        Card card = new Card("C0:FF:EE:00:00:01", "DX Card", false);
        ConfigCardActivity activity = open(card, "DX Card|UUID: E2C56DB5-DFFB-48D2-B060-D0F5A71096E0|Major: 100|Minor: 200|87");
        assertEquals("87|E2C56DB5-DFFB-48D2-B060-D0F5A71096E0|100|200|-59 dBm|4|5|42|DX Card|0", column(list, 10, android.R.id.text2));
        // Before admin mode is set, rows 0 and 1 only show toasts.
        tap(0);
        assertEquals("Battery Level 87%", ShadowToast.getTextOfLatestToast());
        tap(1);
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", ShadowToast.getTextOfLatestToast());

        // With state_admin set, the same row 1 opens the UUID dialog instead of a toast.
        SessionManager.getInstance().setBoolean("state_admin", true);
        ok(tap(1), R.id.text_proximity_uuid, "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9");
        ok(tap(3), R.id.text_major, "300", R.id.text_minor, "65535");
        // The major is written at once, but the minor 65535 is not yet among the writes; it
        // appears as 2=65535 after the two-second idle below.
        assertEquals("[0=0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9, 1=300]", card.writes.toString());
        idleFor(2000);
        ok(tap(4), R.id.text_rssi, "-70");
        // Rows 5, 6 and 9 open single-choice lists. Checking item 1 gives the writes 4=2, 6=2 and
        // 10=1, and the column values 2, 2 and 1.
        for (int position : new int[]{5, 6, 9}) {
            Dialog choice = tap(position);
            ((ListView) choice.findViewById(R.id.listview)).setItemChecked(1, true);
            ok(choice);
        }
        Dialog name = tap(8);
        // The label joins the device name with the serial 42 padded to five digits: "DX Card" +
        // "00042".
        assertEquals("DX Card00042", text(name.getWindow().getDecorView(), R.id.label_device_name));
        ok(name, R.id.text_beacon_name, "Lobby", R.id.text_serial_id, "77");
        idleFor(1000);
        assertEquals("[0=0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9, 1=300, 2=65535, 3=-70, 4=2, 6=2, 10=1, 8=Lobby, 7=77]",
                card.writes.toString());
        // The UUID typed in lower case is listed in upper case.
        assertEquals("87|0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9|300|65535|-70 dBm|2|2|77|Lobby|1", column(list, 10, android.R.id.text2));

        tap(11);
        ListView info = startNext(activity, DeviceInformationActivity.class).findViewById(R.id.listview);
        // The device information screen lists the eight Card.INFO values in order.
        assertEquals(String.join("|", Card.INFO), column(info, 8, android.R.id.text2));

        // Cleared so the last check covers only the two password writes.
        card.writes.clear();
        ok(tap(13), R.id.text_password, "secret");
        ok(tap(14), R.id.text_password, "s3cret");
        idleFor(1000);
        assertEquals("[5=secret, 11=s3cret]", card.writes.toString());
        // Once both password rows are confirmed, the screen finishes on its own.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheMinorIsWrittenWritesNoMore() {
        Card card = new Card("C0:FF:EE:00:00:01", "DX Card", false);
        open(card, "DX Card|UUID: E2C56DB5-DFFB-48D2-B060-D0F5A71096E0|Major: 100|Minor: 200|87");
        ok(tap(3), R.id.text_major, "300", R.id.text_minor, "4");
        // Destroying the screen within the two seconds drops the pending minor write, so only the
        // major 300 reaches the card.
        controller.pause().stop().destroy();
        idleFor(2000);
        assertEquals("[1=300]", card.writes.toString());
    }

    @Test
    public void dialogsRefuseWhatTheCardCannotHold() {
        Card card = new Card("C0:FF:EE:00:00:01", "DX Card", false);
        open(card, "DX Card|UUID: E2C56DB5-DFFB-48D2-B060-D0F5A71096E0|Major: 100|Minor: 200|87");
        SessionManager.getInstance().setBoolean("state_admin", true);
        // Each entry is {row, field id, refused text}. Rows 2 and 3 both open the major/minor
        // dialog, and rows 7 and 8 the name/serial one. 65536 is one above the 65535 accepted in
        // the first test.
        Object[][] refused = {{1, R.id.text_proximity_uuid, "1-2-3-4-5"}, {2, R.id.text_major, "65536"},
                {2, R.id.text_minor, "x"}, {4, R.id.text_rssi, "0"}, {13, R.id.text_password, ""},
                {8, R.id.text_beacon_name, ""}, {7, R.id.text_serial_id, ""}};
        for (Object[] value : refused) {
            // A refused value keeps the dialog open and sets an error on its field. The text
            // doubles as the assertion message, so a failure names the value.
            Dialog dialog = ok(tap((int) value[0]), value[1], value[2]);
            assertTrue(dialog.isShowing());
            assertNotNull((String) value[2], ((EditText) dialog.findViewById((int) value[1])).getError());
            dialog.dismiss();
        }
        // A CARD takes a 12-character name and a 5-digit serial.
        ok(tap(8), R.id.text_beacon_name, "Reception-Desk", R.id.text_serial_id, "123456");
        idleFor(1000);
        // Both values are cut, not refused: "Reception-Desk" (14 characters) keeps its first 12,
        // and "123456" its first 5.
        assertEquals("[8=Reception-De, 7=12345]", card.writes.toString());
    }

    @Test
    public void card2NameTakesSevenCharactersAndShowsItsSerial() {
        // The third argument is true here and false for DX Card; with it, row 7 shows
        // Card.SERIAL2.
        Card card = new Card("C0:FF:EE:00:00:02", "DXCard2", true);
        open(card, "DXCard2|UUID: E2C56DB5-DFFB-48D2-B060-D0F5A71096E0|Major: 100|Minor: 200|87");
        assertEquals("87|E2C56DB5-DFFB-48D2-B060-D0F5A71096E0|100|200|-59 dBm|4|5|" + Card.SERIAL2 + "|DXCard2|0",
                column(list, 10, android.R.id.text2));
        Dialog name = tap(7);
        EditText serial = name.findViewById(R.id.text_serial_id);
        assertEquals(Card.SERIAL2, serial.getText().toString());
        // The serial is shown but cannot be edited (TYPE_NULL), and the label holds the name with
        // no serial added.
        assertEquals(InputType.TYPE_NULL, serial.getInputType());
        assertEquals("DXCard2", text(name.getWindow().getDecorView(), R.id.label_device_name));
        ok(name, R.id.text_beacon_name, "Reception");
        idleFor(1000);
        // The name keeps seven characters, "Reception" becoming "Recepti", and no serial write
        // follows.
        assertEquals("[8=Recepti]", card.writes.toString());
    }
}
