package com.dalvetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dalvetix.config.Base64Tool;
import com.dalvetix.config.CharacteristicInfo;
import com.dalvetix.config.CharacteristicListener;
import com.dalvetix.config.DalvetixCard;
import com.dalvetix.config.UartService;
import com.dalvetix.device.Card;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@Config(shadows = Card.Gatt.class)
public class CardRulesTest extends AppTestCase {

    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private static String read(String serviceData, BluetoothDevice device) {
        DalvetixCard card = new DalvetixCard(Card.record("DX", Card.bytes(serviceData)), device, -50);
        return card.isValidDeviceV2() + " " + card.isValidDeviceV3() + " " + card.getBeaconType() + " "
                + card.getBatteryLevel() + " " + card.getMajor() + " " + card.getMinor() + " " + card.getProximityUUID();
    }

    @Test
    public void cardReadsBatteryMajorAndMinorFromItsServiceData() {
        new Card(ADDRESS, "DX", false);
        BluetoothDevice named = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        String uuid = " " + Card.PROXIMITY;
        assertEquals("true false CARD 87 300 65535" + uuid, read("F0FF5719012CFFFF", named));
        assertEquals("true false CARD 87 300 65535" + uuid, read("F0FF57012CFFFF", named));
        assertEquals("false true CARD2 10 1 2" + uuid, read("F1FF0A00010002", named));
        assertTrue(read("F2FF0A00010002", named).startsWith("false false"));
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09");
        assertTrue(read("F0FF57012CFFFF", unnamed).startsWith("false false"));
    }

    @Test
    public void base64ToolWritesWhatUartServiceReadsBack() {
        Card card = new Card(ADDRESS, "DX Card", false);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        UartService service = Robolectric.buildService(UartService.class).create().get();
        List<List<CharacteristicInfo>> reads = new ArrayList<>();
        service.setCharacteristicListener(new CharacteristicListener() {
            @Override
            public void onUpdateCharacteristics(List<CharacteristicInfo> list) {
                reads.add(list);
            }

            @Override
            public void onUpdateCharacteristic(CharacteristicInfo info) {
            }
        });
        service.connect(device);
        idle();
        String[] written = {null, Base64Tool.HexToBase64("0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9"),
                Base64Tool.HexToBase64(Base64Tool.toHex("0")), Base64Tool.HexToBase64(Base64Tool.toHex("65535")),
                Base64Tool.HexToBase64(Base64Tool.toHexMeasuredPower("-128")),
                Base64Tool.HexToBase64(Base64Tool.toHextoUpperCase("6", 2)),
                Base64Tool.HexToBase64(Base64Tool.toHextoUpperCase("10", 2)),
                Base64Tool.HexToBase64(Base64Tool.toHex4("99999")), Base64Tool.ASCIIToBase64("Lobby"),
                Base64Tool.HexToBase64(Base64Tool.toHextoUpperCase("1", 2))};
        for (int i = 1; i < written.length; i++) {
            CharacteristicInfo row = reads.get(0).get(i);
            service.write_uuid(written[i], row.getServiceIndex(), row.getCharacteristicIndex());
        }
        service.close();
        service.connect(device);
        idle();
        StringBuilder values = new StringBuilder();
        for (CharacteristicInfo row : reads.get(1)) values.append(row.getCharacteristicData()).append('|');
        assertEquals("87|0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9|0|65535|-128 dBm|6|10|99999|Lobby|1|", values.toString());
        assertEquals("[0=0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9, 1=0, 2=65535, 3=-128, 4=6, 6=10, 7=99999, 8=Lobby, 10=1]",
                card.writes.toString());
    }
}
