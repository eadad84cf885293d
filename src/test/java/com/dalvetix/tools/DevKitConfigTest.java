/*
 * Exercises the Config tab against a DevKit peripheral reached through Robolectric's Bluetooth
 * shadows. connect() picks the kit from the scanner dialog. After DevKit.LINK_MILLIS the screen
 * shows the kit's values, and its dialogs write the kit's characteristics. Admin mode comes from
 * About taps, and a restarted activity can still disconnect. Separate tests check the V1 parser's
 * service-UUID rule and the teardown after an unsupported device or a failed GATT write. Each test
 * calls openConfig() before the helpers, which use its fields.
 */
package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.config.ScannerServiceParserV1;
import com.dalvetix.config.UpdateService;
import com.dalvetix.device.BeaconAdvertiser;
import com.dalvetix.device.DevKit;
import com.dalvetix.device.ServiceHost;
import com.dalvetix.tools.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DevKitConfigTest extends AppTestCase {

    /**
     * Shared by the kit and by the foreign iBeacon that connect() advertises; the picker still
     * lists only the kit.
     */
    private static final UUID KIT_UUID = UUID.fromString("01122334-4556-6778-899a-abbccddeeff0");

    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    /**
     * Sets controller and activity, which tap(), text() and connect() read, so it must run first.
     */
    private void openConfig() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = start(controller);
        tap(R.id.tab_config);
    }

    /** Taps Connect, lets the kit and a foreign beacon advertise, picks the first device. */
    private ListView connect(DevKit kit) {
        tap(R.id.action_connect);
        kit.advertise(-60);
        // An iBeacon at another address carrying the kit's UUID; it must not join the picker.
        BeaconAdvertiser.advertise("00:00:00:00:00:0F", KIT_UUID, 1, 2, -59, -50);
        idle();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
        // Item 0 is the list's title, so position 1 is the first device.
        shadowOf(list).performItemClick(1);
        idle();
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Needs a support-library AlertDialog; any other dialog fails the cast.
     */
    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    @Test
    public void connectsToTheDevKitReadsWritesAndDisconnects() {
        DevKit kit = new DevKit("00:00:00:00:0D:01", true, KIT_UUID, 7, 65535, -59);
        openConfig();
        // About taps of an earlier visit don't count toward admin mode
        for (int i = 0; i < 5; i++) shadowOf(activity).clickMenuItem(R.id.action_about);
        tap(R.id.tab_locate);
        tap(R.id.tab_config);
        ListView list = connect(kit);
        assertEquals(2, list.getAdapter().getCount()); // title and the kit alone
        assertEquals("Connecting…", subtitle(activity).toString());
        // The status stays "Connecting…" until DevKit.LINK_MILLIS of looper time has passed.
        idleFor(DevKit.LINK_MILLIS);
        assertEquals("Connected", subtitle(activity).toString());
        assertEquals(KIT_UUID.toString(), text(R.id.uuid));
        assertEquals("7", text(R.id.major));
        assertEquals("65535", text(R.id.minor));
        assertEquals("-59 dBm", text(R.id.rssi));

        tap(R.id.major_minor_container);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.text_major, "300");
        type(dialog, R.id.text_minor, "4");
        ok(dialog);
        // 300 is 0x012C and 4 is 0x0004, so the characteristic holds the major, then the minor, as
        // big-endian 16-bit values in one 32-bit read.
        assertEquals(0x012C0004, ByteBuffer.wrap(kit.majorMinor.getValue()).getInt());
        assertEquals("300", text(R.id.major));
        assertEquals("4", text(R.id.minor));

        tap(R.id.rssi_container);
        dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.text_rssi, "-70");
        ok(dialog);
        // The RSSI is a single signed byte, so -70 is stored as it is.
        assertEquals(-70, kit.rssi.getValue()[0]);
        assertEquals("-70 dBm", text(R.id.rssi));

        tap(R.id.uuid_container);
        // Outside admin mode, tapping the UUID only toasts it in upper case.
        assertEquals(KIT_UUID.toString().toUpperCase(), ShadowToast.getTextOfLatestToast());
        // Ten About taps in this visit switch admin mode on. Each tap opens the about dialog, and
        // only the tenth toasts the change.
        for (int i = 1; i <= 10; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_about);
            idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(i == 10, "Admin mode enabled".equals(ShadowToast.getTextOfLatestToast()));
        }
        ShadowDialog.getLatestDialog().dismiss();
        tap(R.id.uuid_container);
        dialog = ShadowDialog.getLatestDialog();
        UUID written = UUID.fromString("fedcba98-7654-3210-fedc-ba9876543210");
        type(dialog, R.id.text_proximity_uuid, written.toString().toUpperCase());
        ok(dialog);
        ByteBuffer value = ByteBuffer.wrap(kit.uuid.getValue());
        // The 16 bytes hold the most significant half, then the least, big-endian. The UUID typed
        // in upper case is shown in lower case, as UUID.toString gives it.
        assertEquals(written, new UUID(value.getLong(), value.getLong()));
        assertEquals(written.toString(), text(R.id.uuid));

        // Back to the app later: the screen binds to the running service again, then disconnects
        controller.pause().stop().restart().resume();
        idle();
        // After the restart, this tap disconnects instead of opening the picker. The fields clear,
        // the button reads Connect again, UpdateService stops and the kit's GATT is closed.
        tap(R.id.action_connect);
        assertEquals("Disconnected", subtitle(activity).toString());
        assertEquals("", text(R.id.uuid) + text(R.id.major) + text(R.id.minor) + text(R.id.rssi));
        assertEquals("Connect", text(R.id.action_connect));
        assertNull(ServiceHost.running(UpdateService.class));
        assertTrue(shadowOf(kit.gatt).isClosed());
        controller.pause().stop();
    }

    @Test
    public void theV1ParserAcceptsOnlyTheConfigServiceUuid() throws Exception {
        // The parser is one shared instance, and each decode replaces the previous verdict, as the
        // false after a true shows.
        ScannerServiceParserV1 parser = ScannerServiceParserV1.getParser();
        parser.decodeDeviceAdvData(DevKit.record(DevKit.SERVICE), DevKit.SERVICE);
        assertTrue(parser.isValidSensor());
        // Another 128-bit service UUID is refused, and so is an iBeacon record even when it
        // carries the service UUID.
        parser.decodeDeviceAdvData(DevKit.record(UUID.fromString("955A1623-0FE2-F5AA-A094-84B8D4F3E8AD")), DevKit.SERVICE);
        assertFalse(parser.isValidSensor());
        parser.decodeDeviceAdvData(BeaconAdvertiser.iBeaconRecord(DevKit.SERVICE, 1, 2, -59), DevKit.SERVICE);
        assertFalse(parser.isValidSensor());
    }

    @Test
    public void aDeviceWithoutTheServiceIsNotSupportedAndAGattErrorIsReported() {
        openConfig();
        DevKit bare = new DevKit("00:00:00:00:0D:02", false, KIT_UUID, 1, 2, -59);
        connect(bare);
        idleFor(DevKit.LINK_MILLIS);
        // A device without the kit's service gets a toast, UpdateService is not left running and
        // its GATT link is closed.
        assertEquals("This device is not supported.", ShadowToast.getTextOfLatestToast());
        assertNull(ServiceHost.running(UpdateService.class));
        assertTrue(shadowOf(bare.gatt).isClosed());

        DevKit kit = new DevKit("00:00:00:00:0D:01", true, KIT_UUID, 1, 2, -59);
        connect(kit);
        idleFor(DevKit.LINK_MILLIS);
        assertEquals("1", text(R.id.major));
        // A write that fails with a non-zero status, 133 here, is reported with that code. It
        // stops UpdateService and leaves the screen disconnected, so Connect opens the picker
        // again.
        shadowOf(kit.gatt).getGattCallback().onCharacteristicWrite(kit.gatt, kit.majorMinor, 133);
        idle();
        assertEquals("An error occurred (code 133).", ShadowToast.getTextOfLatestToast());
        assertNull(ServiceHost.running(UpdateService.class));
        tap(R.id.action_connect);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
