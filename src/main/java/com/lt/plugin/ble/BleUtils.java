/*
 * Converts between bytes and uppercase hex text, and parses a BLE advertising scan record into an
 * AdvertisementData. parseAdvertisement walks the record's length-type-value structures twice. The
 * first pass goes by index into a map of hex payloads keyed by type. The second goes through a
 * little-endian ByteBuffer to pick out service UUIDs and the local name. The scan callbacks read
 * only the local name from the result.
 */
package com.lt.plugin.ble;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleUtils {


    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String bytesToHex(byte[] bs) {
        if (bs != null && bs.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bs) {
                // b >> 4 sign-extends a negative byte, so & 15 keeps just the high nibble: byte
                // 0xA5 (-91) gives 'A' then '5'.
                sb.append(HEX_DIGITS[b >> 4 & 15]);
                sb.append(HEX_DIGITS[b & 15]);
            }

            return sb.toString();
        } else {
            // Null and empty input both give the empty string.
            return "";
        }
    }

    /**
     * Returns null for null or empty input.
     */
    public static byte[] hexToBytes(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return null;
        }
        char[] chars = hexString.toCharArray();
        // An odd-length string drops its last character, so "ABC" yields the single byte 0xAB.
        byte[] bytes = new byte[chars.length / 2];

        try {
            for (int i = 0; i < bytes.length; i++) {
                String hexStr = "" + chars[2 * i] + chars[2 * i + 1];
                bytes[i] = (byte) Integer.parseInt(hexStr, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bytes;
    }

    public static AdvertisementData parseAdvertisement(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        if (scanRecord == null) {
            return new AdvertisementData(uuids, null);
        }
        String localName = null;
        Map<Integer, String> data = new HashMap<>();
        // Each structure is a length byte, then a type byte and length-1 payload bytes. The loop
        // stops at a zero or negative length, which includes lengths of 128 or more because the
        // byte is signed. It also stops at a length that would run past the array.
        for (int index = 0; index < scanRecord.length; ) {
            int length = scanRecord[index++];
            //Zero value indicates that we are done with the record now
            if (length <= 0 || index + length > scanRecord.length) break;
            int type = scanRecord[index];
            //if the type is zero, then we are past the significant section of the data,
            // and we are thus done
            if (type == 0) break;
            // Payload bytes are stored as hex in reverse order, so payload 0D 18 becomes "180D". A
            // later structure of the same type overwrites the earlier one.
            byte[] _value = Arrays.copyOfRange(scanRecord, index + 1, index + length);
            if (_value != null && _value.length > 0) {
                StringBuilder _reverse = new StringBuilder(_value.length * 2);
                for (int i = _value.length-1; i >= 0; i--) {
                    _reverse.append(String.format("%02X", _value[i]));
                }
                data.put(type, _reverse.toString());
            }
            index += length;
        }
        // The second pass starts again at position 0. LITTLE_ENDIAN makes getShort and getLong
        // read multi-byte values low byte first.
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get();
            // Stops at padding (zero length) or at a length greater than the bytes left, which
            // keeps each read of this structure within the buffer.
            if (length <= 0 || length > buffer.remaining()) break;
            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // length still counts the type byte, so length 5 (a 4-byte payload) reads at 5
                    // and 3 and stops at 1, giving two UUIDs. %08x prints a Short unsigned, so
                    // 0x180D becomes 0000180d-0000-1000-8000-00805f9b34fb.
                    while (length > 2) {
                        UUID uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()));
                        uuids.add(uuid);
                        length -= 2;
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // The same count rule applies to 16-byte UUIDs, so length 17 gives one UUID.
                    // The low 8 bytes come first in the record, which is why lsb is read before
                    // msb.
                    while (length > 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        UUID uuid = new UUID(msb, lsb);
                        uuids.add(uuid);
                        length -= 16;
                    }
                    break;
                case 0x09:
                    // The name fills the length-1 payload bytes as UTF-8; for example, 05 09 41 42
                    // 43 44 gives "ABCD". A record without this type leaves localName null.
                    byte[] nameBytes = new byte[length - 1];
                    buffer.get(nameBytes);
                    try {
                        localName = new String(nameBytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    ((Buffer) buffer).position(buffer.position() + length - 1);
                    break;
            }
        }
        return new AdvertisementData(uuids, localName);
    }

}
