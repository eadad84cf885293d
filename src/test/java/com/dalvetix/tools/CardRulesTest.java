/*
 * Checks how DalvetixCard classifies a scan record carrying given service data: whether the V2 and
 * V3 checks pass, the beacon type, and the battery, major, minor and proximity UUID it reads.
 */
package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalvetix.config.DalvetixCard;
import com.dalvetix.device.Card;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = Card.Gatt.class)
public class CardRulesTest extends AppTestCase {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * Builds a record named DX from serviceData's hex bytes and reads it at RSSI -50. The results
     * are joined with spaces, e.g. "true false CARD 87 300 65535 <uuid>".
     */
    private static String read(String serviceData, BluetoothDevice device) {
        DalvetixCard card = new DalvetixCard(Card.record("DX", Card.bytes(serviceData)), device, -50);
        return card.isValidDeviceV2() + " " + card.isValidDeviceV3() + " " + card.getBeaconType() + " "
                + card.getBatteryLevel() + " " + card.getMajor() + " " + card.getMinor() + " " + card.getProximityUUID();
    }

    @Test
    public void cardReadsBatteryMajorAndMinorFromItsServiceData() {
        // Only ADDRESS gets a Card. The device at the second address has none, and the same record
        // from it passes neither check.
        new Card(ADDRESS, "DX", false);
        BluetoothDevice named = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        String uuid = " " + Card.PROXIMITY;
        assertEquals("true false CARD 87 300 65535" + uuid, read("F0FF5719012CFFFF", named));
        // A CARD payload of another length must read to the same values.
        assertEquals("true false CARD 87 300 65535" + uuid, read("F0FF57012CFFFF", named));
        assertEquals("false true CARD2 10 1 2" + uuid, read("F1FF0A00010002", named));
        assertTrue(read("F2FF0A00010002", named).startsWith("false false"));
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09");
        assertTrue(read("F0FF57012CFFFF", unnamed).startsWith("false false"));
    }
}
