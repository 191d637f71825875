/*
 * Holds what a scan reports for one device: the device and the rssi stay fixed after construction,
 * while localName is package-private and not final, so other code in this package can set it
 * later.
 */
package com.lt.plugin.ble;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by a scan, with the rssi of its first sighting. localName is the advertised
 * local name, which fills "name" when the device itself has none.
 */
public class ScanDevice {

    private final BluetoothDevice device;
    private final int rssi;
    String localName;

    public ScanDevice(BluetoothDevice device, int rssi, String localName) {
        this.device = device;
        this.rssi = rssi;
        this.localName = localName;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
