/*
 * Collects devices reported by the android.bluetooth.le scanner, keyed by address. It sends the
 * full list to the callback set through setCallback whenever a new address appears. clear empties
 * the map between scans. The JSON built here has the same shape as the legacy scanner's, so
 * callers get one format from either API.
 */
package com.lt.plugin.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LollipopScanCallback extends ScanCallback {


    private PluginCallback callback = null;

    /**
     * Holds one entry per address, with the rssi and name from that device's first result.
     */
    private final Map<String, ScanDevice> devices = new HashMap<>();

    LollipopScanCallback() {}

    void setCallback(PluginCallback callback) {
        this.callback = callback;
    }

    void clear() {
        devices.clear();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Repeat results for a known address are dropped, so rssi is never refreshed. Each new
        // device sends the whole list, e.g. four devices seen gives a four-element array.
        if (!devices.containsKey(result.getDevice().getAddress())) {
            ScanDevice scanDevice = new ScanDevice(result.getDevice(), result.getRssi(), "");
            // With no scan record the name is "", never null. With a record, the advertised name
            // may still be null and is replaced by "" when the JSON is built.
            if (result.getScanRecord() != null) {
                scanDevice.localName = BleUtils.parseAdvertisement(result.getScanRecord().getBytes()).getLocalName();
            } else {
                scanDevice.localName = "";
            }
            devices.put(result.getDevice().getAddress(), scanDevice);
            PluginResult.sendUpdate(0, getDevicesJson().toString(), callback, true);
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    /**
     * Produces "uuid" (the address), "name" (system name, else advertised name, else "") and
     * "rssi" for each device. A JSON error ends the loop and returns what was added so far.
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
}
