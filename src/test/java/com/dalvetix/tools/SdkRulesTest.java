package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvetix.device.BeaconAdvertiser;
import com.eyro.dalvetix.Proximity;
import com.eyro.dalvetix.beacon.Beacon;
import com.eyro.dalvetix.beacon.BeaconParser;
import com.eyro.dalvetix.beacon.Identifier;
import com.eyro.dalvetix.beacon.Region;

import org.junit.Test;

import java.util.UUID;

/** The beacon SDK stand-in's rules that Locate, detail, calibration and Radar rest on. */
public class SdkRulesTest extends AppTestCase {
    private static final UUID A = UUID.fromString("D4A7E1C0-6B2F-4C1E-9A5D-0F3B8E2C7A11");
    private final BeaconParser parser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

    private Beacon beacon(int rssi) {
        return parser.fromScanData(BeaconAdvertiser.iBeaconRecord(A, 1, 65535, -59), rssi, null);
    }

    @Test
    public void layoutParserDecodesAnIBeaconAndSkipsAForeignAdvertisement() {
        Beacon beacon = beacon(-62);
        assertEquals("d4a7e1c0-6b2f-4c1e-9a5d-0f3b8e2c7a11 1 65535 -59 -62", beacon.getId1() + " "
                + beacon.getId2().toInt() + " " + beacon.getId3() + " " + beacon.getTxPower() + " " + beacon.getRssi());
        byte[] foreign = BeaconAdvertiser.iBeaconRecord(A, 1, 10, -59);
        foreign[7] = (byte) 0xBE;
        assertNull(parser.fromScanData(foreign, -62, null));
        assertNull(parser.fromScanData(new byte[]{2, 0x01, 0x06, 5, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}, -62, null));
    }

    @Test
    public void distanceFollowsRssiAndTxPowerAndGivesTheProximity() {
        Beacon beacon = beacon(-59);
        assertEquals(1.0, beacon.getDistance(), 1e-9);
        beacon.setRssiAndUpdateDistance(-79);
        assertEquals(10.0, beacon.getDistance(), 1e-9);
        beacon.setRssiAndUpdateDistance(0);
        assertEquals(-1, beacon.getDistance(), 1e-9);
        assertEquals(Proximity.UNKNOWN, Proximity.fromAccuracy(-1));
        assertEquals(Proximity.IMMEDIATE, Proximity.fromAccuracy(0.3));
        assertEquals(Proximity.NEAR, Proximity.fromAccuracy(1));
        assertEquals(Proximity.FAR, Proximity.fromAccuracy(10));
    }

    @Test
    public void aBeaconNotHeardTurnsUnknownThenLost() {
        Beacon beacon = beacon(-62);
        assertFalse(beacon.isSignalUnknown() || beacon.isSignalLost());
        idleFor(4000);
        assertTrue(beacon.isSignalUnknown());
        assertFalse(beacon.isSignalLost());
        idleFor(7000);
        assertTrue(beacon.isSignalLost());
    }

    @Test
    public void aRegionMatchesOnItsIdentifiersAndNullMatchesAny() {
        Beacon beacon = beacon(-62);
        Identifier uuid = Identifier.fromUuid(A);
        assertTrue(new Region("any", null, null, null).matchesBeacon(beacon));
        assertTrue(new Region("major", uuid, Identifier.fromInt(1), null).matchesBeacon(beacon));
        assertTrue(new Region("all", uuid, Identifier.fromInt(1), Identifier.fromInt(65535)).matchesBeacon(beacon));
        assertFalse(new Region("other major", uuid, Identifier.fromInt(2), null).matchesBeacon(beacon));
        assertFalse(new Region("other uuid", Identifier.fromUuid(UUID.randomUUID()), null, null).matchesBeacon(beacon));
    }
}
