/*
 * Collects devices reported by the BluetoothAdapter.LeScanCallback API, keyed by address. It sends
 * the whole list to the callback set through setCallback each time a new address appears. clear
 * empties the map so that a following scan reports every device again.
 */
package com.lt.plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {


    private PluginCallback callback = null;

    /**
     * Keyed by device address so each device is listed once. HashMap gives no fixed order to the
     * JSON array.
     */
    private final Map<String, ScanDevice> devices = new HashMap<>();

    LegacyScanCallback() {}

    void setCallback(PluginCallback callback) {
        this.callback = callback;
    }

    void clear() {
        devices.clear();
    }

    /**
     * Builds one object per device. "uuid" holds the address, "name" holds the system name, else
     * the advertised name, else "", and "rssi" holds the strength from the first sighting. A JSON
     * error ends the loop and returns the objects added so far.
     */
    JSONArray getDevicesJson() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (Map.Entry<String, ScanDevice> entry : devices.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                ScanDevice scanDevice = entry.getValue();
                jsonObject.put("uuid", scanDevice.getDevice().getAddress());
                String name = scanDevice.getDevice().getName();
                if (TextUtils.isEmpty(name)) {
                    name = scanDevice.localName;
                }
                if (name == null) {
                    name = "";
                }
                jsonObject.put("name", name);
                jsonObject.put("rssi", scanDevice.getRssi());
                jsonArray.put(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only an address's first report is kept; later reports with a new rssi are ignored. Each
        // new device sends every device seen so far, so the third device sends a three-element
        // array.
        if (!devices.containsKey(device.getAddress())) {
            ScanDevice scanDevice = new ScanDevice(device, rssi, "");
            // Null when the record has no local-name structure; getDevicesJson then falls back to
            // "".
            scanDevice.localName = BleUtils.parseAdvertisement(scanRecord).getLocalName();
            devices.put(device.getAddress(), scanDevice);
            PluginResult.sendUpdate(0, getDevicesJson().toString(), callback, true);
        }
    }
}
