/*
 * Robolectric tests of BleUtils' advertisement parsing and hex conversion, and of how
 * LegacyScanCallback reports devices. Advertisements are built byte by byte. withName appends a
 * complete local name structure to any prefix, so each case tests how the parser walks the bytes
 * before the name.
 */
package com.lt.plugin.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import com.lt.plugin.PluginHost.Page;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleUtilsTest {

    /**
     * Casting from int lets the tests write values above 127, such as 0xAB.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] withName(byte[] head, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[head.length + 2 + text.length];
        System.arraycopy(head, 0, record, 0, head.length);
        // The length counts the type byte plus the text: "Thermo-02" is 9 bytes, so the length is
        // 10.
        record[head.length] = (byte) (text.length + 1);
        record[head.length + 1] = 0x09;
        System.arraycopy(text, 0, record, head.length + 2, text.length);
        return record;
    }

    @Test
    public void parseAdvertisementWalksUuidListsToTheLocalName() {
        // Two 16-bit UUIDs, then one 128-bit UUID (all zero), then the name.
        byte[] uuids = new byte[6 + 18];
        // Length 5 is the type byte plus two 2-byte UUIDs, and 17 is the type byte plus 16 bytes.
        // Only the first 8 bytes are copied, so the 128-bit UUID stays zero in the remaining 16.
        System.arraycopy(bytes(5, 0x03, 0x0d, 0x18, 0x0f, 0x18, 17, 0x07), 0, uuids, 0, 8);
        assertEquals("Thermo-02", BleUtils.parseAdvertisement(withName(uuids, "Thermo-02")).getLocalName());

        // A zero length ends the walk, as does a length running past the end.
        assertNull(BleUtils.parseAdvertisement(withName(bytes(0), "Thermo-02")).getLocalName());
        // Length 20 claims more bytes than the three present, so no name is read.
        assertNull(BleUtils.parseAdvertisement(bytes(20, 0x09, 'T')).getLocalName());
        assertNull(BleUtils.parseAdvertisement(null).getLocalName());
    }

    @Test
    public void hexConversionRules() {
        // An odd length drops the last digit, so "ABC" gives the single byte 0xAB; "FF0a" shows
        // that lower case is accepted, with -1 being 0xFF.
        assertArrayEquals(bytes(0xAB), BleUtils.hexToBytes("ABC"));
        assertArrayEquals(bytes(-1, 0x0a), BleUtils.hexToBytes("FF0a"));
        // A non-hex digit or an empty string gives null rather than an array.
        assertNull(BleUtils.hexToBytes("0G"));
        assertNull(BleUtils.hexToBytes(""));
        // Output is upper case with two digits per byte (-85 is 0xAB), and null gives an empty
        // string.
        assertEquals("AB0F", BleUtils.bytesToHex(bytes(-85, 0x0f)));
        assertEquals("", BleUtils.bytesToHex(null));
    }

    @Test
    public void legacyScanReportsEachAddressOnceNamedByTheAdvertisementWhenNeeded() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LegacyScanCallback scanner = new LegacyScanCallback();
        Page page = new Page(null);
        scanner.setCallback(page);
        scanner.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), -75, withName(new byte[0], "Thermo-02"));
        // A second sighting of the same address is ignored: neither its rssi nor its name replaces
        // the first, and no reply is added.
        scanner.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), -40, withName(new byte[0], "Other"));
        assertEquals("[0 true [{\"uuid\":\"AA:BB:CC:DD:EE:02\",\"name\":\"Thermo-02\",\"rssi\":-75}]]", page.replies.toString());

        // A new address with no advertisement still adds a reply, and the pushed list grows to two
        // devices.
        scanner.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), -50, null);
        assertEquals(2, page.replies.size());
        assertEquals(2, new JSONArray((String) page.value).length());
    }
}
