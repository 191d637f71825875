/*
 * Exposes Android Bluetooth Low Energy to a plugin host: each public method takes JSON arguments,
 * the calling PluginActivity and a PluginCallback, and answers through PluginResult.send, mostly
 * with code 0 for success or code 1 plus a message for failure. Scanning uses one of two
 * scan-callback objects, picked by API level, and a 30-second timer stops it. connect opens a GATT
 * client whose single BluetoothGattCallback fills connectedGatts and discoveredServices and routes
 * asynchronous results to callbacks parked in per-operation maps, keyed by device address or by
 * attribute UUID string. Callers must run connect and then discoverServices before
 * discoverCharacteristics, discoverDescriptors, setNotify, read or write, because attribute
 * lookups only search the services cached by a successful discovery.
 */
package com.lt.plugin.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lt.plugin.PluginActivity;
import com.lt.plugin.PluginCallback;
import com.lt.plugin.Plugin;
import com.lt.plugin.PluginResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ble implements Plugin {
    /**
     * The standard Client Characteristic Configuration Descriptor (0x2902). setNotify writes the
     * enable value into it, after the local setCharacteristicNotification call, so that the remote
     * device starts sending updates.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Cached result of isBluetoothLeSupported: -1 until first checked, then 1 for supported or 0
     * for not. It is computed once per instance, so a later change in the adapter is not seen.
     */
    private int leSupportState = -1;
    /**
     * Written only in two places: set to true when a scan is started inside the permission
     * callback of scan, and set back to false by stopScan. isScanning reports it as is.
     */
    private boolean scanning = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this plugin, so
     * stopScanTask runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Passes null args, which is how stopScan tells the timer path from a caller's request.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan(null, null, null);
        }
    };

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth. isBluetoothLeSupported reports
     * false in that case, and getState, scan and isBluetoothEnabled check it before they touch the
     * adapter.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * At most one of legacyScanner and scanner is non-null. Every scan method repeats the
     * constructor's API-level tests, so it only dereferences the one that exists for the running
     * SDK.
     */
    private final LegacyScanCallback legacyScanner;
    private final LollipopScanCallback scanner;
    /**
     * Open GATT clients keyed by MAC address string. An entry is added only when
     * onConnectionStateChange reports STATE_CONNECTED, and it is removed on failure, on
     * disconnect, or before a reconnect.
     */
    private final Map<String, BluetoothGatt> connectedGatts;
    /**
     * Services cached per MAC address by onServicesDiscovered and removed by disconnect. Each
     * characteristic and descriptor lookup starts from this map, so it stays empty for a device
     * until discovery succeeds.
     */
    private final Map<String, List<BluetoothGattService>> discoveredServices;

    /**
     * Keyed by the characteristic UUID string alone. A characteristic with the same UUID on two
     * devices shares one entry, and a later setNotify replaces the earlier callback.
     */
    private final Map<String, PluginCallback> notifyCallbacks;
    /**
     * Keyed by device address. onServicesDiscovered removes the entry when it answers, so each
     * discovery request is answered once.
     */
    private final Map<String, PluginCallback> discoverServicesCallbacks;
    /**
     * Keyed by attribute UUID string. The GATT callbacks look these entries up without removing
     * them, so a callback stays registered after its reply until another request for the same UUID
     * replaces it.
     */
    private final Map<String, PluginCallback> readCharacteristicCallbacks;
    private final Map<String, PluginCallback> readDescriptorCallbacks;
    private final Map<String, PluginCallback> writeCharacteristicCallbacks;
    private final Map<String, PluginCallback> writeDescriptorCallbacks;

    @SuppressWarnings("deprecation")
    public Ble() {
        // Picks the scan API by SDK level: the android.bluetooth.le scanner from Lollipop onward,
        // the older startLeScan callback from Jelly Bean MR2, and nothing below that, where every
        // BLE method returns early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            legacyScanner = null;
            scanner = new LollipopScanCallback();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            legacyScanner = new LegacyScanCallback();
            scanner = null;
        } else {
            legacyScanner = null;
            scanner = null;
        }

        // Plugin calls and BluetoothGattCallback events can run on different threads, so every
        // shared map is wrapped in a synchronized map.
        this.connectedGatts = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
        this.discoveredServices = Collections.synchronizedMap(new HashMap<String, List<BluetoothGattService>>());

        this.notifyCallbacks = Collections.synchronizedMap(new HashMap<String, PluginCallback>());
        this.discoverServicesCallbacks = Collections.synchronizedMap(new HashMap<String, PluginCallback>());
        this.readCharacteristicCallbacks = Collections.synchronizedMap(new HashMap<String, PluginCallback>());
        this.readDescriptorCallbacks = Collections.synchronizedMap(new HashMap<String, PluginCallback>());
        this.writeCharacteristicCallbacks = Collections.synchronizedMap(new HashMap<String, PluginCallback>());
        this.writeDescriptorCallbacks = Collections.synchronizedMap(new HashMap<String, PluginCallback>());
    }

    /**
     * Replies with a number: 4 when the BLUETOOTH permission is not granted, 6 when BLE is
     * unsupported, otherwise 1 for on, 2 for off, 3 while turning on or off, and 5 for any other
     * adapter state. The permission check comes first, so an app without the permission gets 4
     * even on hardware without BLE.
     */
    public void getState(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        int state;
        if (!hasBluetoothPermission(activity)) {
            state = 4;
        } else if (!isBluetoothLeSupported(activity)) {
            state = 6;
        } else {
            // The adapter is non-null here, because isBluetoothLeSupported only returns true when
            // an adapter exists.
            switch (bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_ON:
                    state = 1;
                    break;
                case BluetoothAdapter.STATE_OFF:
                    state = 2;
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    state = 3;
                    break;
                default:
                    state = 5;
                    break;
            }
        }

        PluginResult.send(state, callback);
    }

    /**
     * Replies true as soon as the system enable-Bluetooth screen has been started, not when the
     * user agrees. Call getState afterwards to learn the result.
     */
    public void requestEnable(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        boolean started = false;
        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(intent);
            started = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        PluginResult.send(started, callback);
    }

    public void getName(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        PluginResult.send(bluetoothAdapter.getName(), callback);
    }

    /**
     * Replies with a JSON array string of paired devices in the same shape a scan result uses:
     * "uuid" holds the MAC address that connect expects, a null name becomes "", and rssi is
     * always 0. An empty or null bonded set yields "[]".
     */
    public void getBondedDevices(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        JSONArray array = new JSONArray();
        if (bondedDevices != null && bondedDevices.size() > 0) {
            try {
                for (BluetoothDevice device : bondedDevices) {
                    if(null == device) continue;
                    JSONObject json = new JSONObject();
                    json.put("uuid", device.getAddress());
                    String name = device.getName();
                    if(name == null) {
                        name = "";
                    }
                    json.put("name", name);
                    json.put("rssi", 0);

                    array.put(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PluginResult.send(array.toString(), callback);
    }

    /**
     * Replies with the device list collected by the active scan-callback object since its last
     * clear() in scan.
     */
    public void getPeripheral(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PluginResult.send(scanner.getDevicesJson().toString(), callback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PluginResult.send(legacyScanner.getDevicesJson().toString(), callback);
        }
    }

    public void isScanning(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        PluginResult.send(scanning, callback);
    }

    /**
     * True only after the link has been reported connected. While connectGatt is still in
     * progress, or after a failure or disconnect, this is false.
     */
    public void isConnected(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        String uuid = args.optString("uuid");
        if (checkDeviceUuid(uuid, callback)) return;

        PluginResult.send(connectedGatts.containsKey(uuid), callback);
    }

    /**
     * Needs Bluetooth to be on and the coarse location permission to be granted. On success
     * nothing is sent from here: the callback is handed to the active scan-callback object through
     * setCallback.
     */
    public void scan(final JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Detaches any earlier caller first, so results from a scan that is still running stop
            // going to an old callback while the permission request is pending.
            scanner.setCallback(null);
        } else {
            legacyScanner.setCallback(null);
        }
        if (isBluetoothEnabled(activity)) {
            // Asks for ACCESS_COARSE_LOCATION, with plugin_ble_perm_no as the message resource,
            // and continues in onPermissionResult once the user answers.
            activity.requestPermission(new PluginActivity.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
                    if (granted) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Clears the devices gathered by an earlier scan, so getPeripheral
                            // only lists devices found by this scan.
                            scanner.clear();
                            scanner.setCallback(callback);
                            bluetoothAdapter.getBluetoothLeScanner().startScan(scanner);
                        } else {
                            legacyScanner.clear();
                            legacyScanner.setCallback(callback);
                            boolean result = bluetoothAdapter.startLeScan(legacyScanner);
                            Log.d("YM_SCAN", "" + result);
                        }
                        scanning = true;
                        // 30000 ms timeout, replacing an earlier scan's pending one. stopScanTask
                        // then stops the scan without replying to anyone.
                        handler.removeCallbacks(stopScanTask);
                        handler.postDelayed(stopScanTask, 30000);
                    } else {
                        // Bluetooth is on but the permission was refused, so the scan is not
                        // started and scanning stays unchanged.
                        PluginResult.send(1, "no location permission", callback);
                    }
                }
            }, R.string.plugin_ble_perm_no, Manifest.permission.ACCESS_COARSE_LOCATION);

        } else {
            PluginResult.send(1, "device is not available", callback);
        }
    }

    /**
     * Called by JS callers with non-null args and by stopScanTask with null args. It always
     * detaches the result callback, stops whichever scanner is active and then replies true to the
     * given callback.
     */
    public void stopScan(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        // Only an explicit call cancels the pending timeout. On the timer path the runnable is the
        // one now running, so there is nothing left to remove.
        if (null != args) handler.removeCallbacks(stopScanTask);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner.setCallback(null);
            // The LE scanner is null once Bluetooth is off, and the system has then ended the scan.
            BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null) leScanner.stopScan(scanner);
        } else {
            legacyScanner.setCallback(null);
            bluetoothAdapter.stopLeScan(legacyScanner);
        }
        // Cleared even when no scan was running, so stopScan can be called at any time.
        scanning = false;
        PluginResult.send(true, callback);
    }

    /**
     * Opens a GATT connection to the MAC address in args.uuid. The callback can receive several
     * replies: one when the link comes up, and later a failure if the link drops. Service, read,
     * write and notify results go to the callbacks registered by the other methods.
     */
    public void connect(final JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        final String uuid = args.optString("uuid");
        if (checkDeviceUuid(uuid, callback)) return;

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address. That ends
            // up in the outer catch, which logs it and replies the error.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(uuid);
            if (device == null) {
                PluginResult.send(1, uuid + " device not found", callback);
                return;
            }

            // Any earlier client for this address is closed and dropped before the new one is
            // opened, so connectedGatts never holds two clients for one device.
            final BluetoothGatt gatt = connectedGatts.remove(device.getAddress());
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            // connectGatt is called on the UI thread. Its result and any failure are reported from
            // inside the runnable, after connect itself has returned.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothGatt gatt = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // autoConnect false asks for a direct connection attempt instead of
                        // waiting in the background for the device to appear.
                        gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                String address = gatt.getDevice().getAddress();
                                // A nonzero status means the link failed. The gatt is closed and
                                // dropped here, and the caller gets the status number in the error
                                // text.
                                if (status != BluetoothGatt.GATT_SUCCESS) {
                                    gatt.close();
                                    connectedGatts.remove(address);
                                    // The reply has the form "<address> connect status:<n>". For
                                    // example, status 8 gives "<address> connect status:8".
                                    PluginResult.send(1, address + " connect status:" + status, callback);
                                    return;
                                }

                                // A successful connection replies with code 0, an empty message
                                // and the extra true argument. The failure replies in this method
                                // leave that argument out.
                                if (newState == BluetoothProfile.STATE_CONNECTED) {
                                    connectedGatts.put(address, gatt);
                                    PluginResult.send(0, "", callback, true);
                                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                    // A clean disconnect also closes the client and clears its map
                                    // entry, so a new connect is needed before further GATT calls.
                                    // discoveredServices keeps its entry for this address.
                                    gatt.close();
                                    connectedGatts.remove(address);
                                    PluginResult.send(1, address + " connect new state:" + newState, callback);
                                }
                            }

                            @Override
                            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                                String address = gatt.getDevice().getAddress();
                                // Taken out of the map whatever the status, so the same request is
                                // never answered twice.
                                PluginCallback discoverCallback = discoverServicesCallbacks.remove(address);

                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    List<BluetoothGattService> services = gatt.getServices();
                                    // The service list is cached as returned, and the discover
                                    // methods and the attribute lookups later search it.
                                    discoveredServices.put(address, services);

                                    JSONArray array = new JSONArray();
                                    if (services != null) {
                                        try {
                                            for (BluetoothGattService service : services) {
                                                // Only service UUIDs are sent back. Callers ask for
                                                // characteristics and descriptors separately, and
                                                // those answers are built from this cached list.
                                                array.put(service.getUuid().toString());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    PluginResult.send(0, array.toString(), discoverCallback);
                                } else {
                                    PluginResult.send(1, address + " discover services status:" + status, discoverCallback);
                                }
                            }

                            @Override
                            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                                // Looked up by characteristic UUID only. Changes on a
                                // characteristic without a registered setNotify are dropped.
                                PluginCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid().toString());
                                if (notifyCallback == null) return;

                                PluginResult.send(0, characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(), notifyCallback, true);
                            }

                            @Override
                            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                                // get, not remove: the read callback stays registered, so each
                                // later onCharacteristicRead for this UUID goes to the same
                                // caller.
                                PluginCallback readCallback = readCharacteristicCallbacks.get(characteristic.getUuid().toString());
                                if (readCallback == null) return;

                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    PluginResult.send(0, characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(), readCallback, true);
                                } else {
                                    PluginResult.send(1, "read characteristic status:" + status, readCallback, true);
                                }
                            }

                            @Override
                            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                                PluginCallback readCallback = readDescriptorCallbacks.get(descriptor.getUuid().toString());
                                if (readCallback == null) return;

                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    PluginResult.send(0, descriptorToJson(gatt.getDevice().getAddress(), descriptor).toString(), readCallback, true);
                                } else {
                                    PluginResult.send(1, "read descriptor status:" + status, readCallback, true);
                                }
                            }

                            @Override
                            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                                // A successful write answers with the characteristic's current
                                // value, in the same JSON shape as a read.
                                PluginCallback writeCallback = writeCharacteristicCallbacks.get(characteristic.getUuid().toString());
                                if (writeCallback == null) return;

                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    PluginResult.send(0, characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(), writeCallback, true);
                                } else {
                                    PluginResult.send(1, "write characteristic status:" + status, writeCallback, true);
                                }
                            }

                            @Override
                            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                                // The CCCD write made by setNotify also arrives here. It gets a
                                // reply only if a write callback happens to be registered under
                                // that descriptor's UUID.
                                PluginCallback writeCallback = writeDescriptorCallbacks.get(descriptor.getUuid().toString());
                                if (writeCallback == null) return;

                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    PluginResult.send(0, descriptorToJson(gatt.getDevice().getAddress(), descriptor).toString(), writeCallback, true);
                                } else {
                                    PluginResult.send(1, "write descriptor status:" + status, writeCallback, true);
                                }
                            }
                        });
                    }

                    // A null client means the connection was never started, so no GATT callback
                    // will follow and this is the only reply.
                    if (gatt == null) {
                        PluginResult.send(1, "failed to connectGatt", callback, true);
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Asks for a 512-byte MTU right after connectGatt. No onMtuChanged
                        // override is shown, so the negotiated size is never reported to the
                        // caller.
                        gatt.requestMtu(512);
                    }

                    Log.d("YM_BLE", "Trying to create a new connection.");
                }
            });
        } catch (Exception e) {
            // Also catches the IllegalArgumentException from getRemoteDevice; the caller then gets
            // code 1 with the exception message.
            e.printStackTrace();
            PluginResult.send(1, e.getMessage(), callback);
        }
    }

    /**
     * Always replies with an empty string, whether or not the address had a connection. The client
     * and its cached services are released immediately.
     */
    public void disconnect(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        String uuid = args.optString("uuid");
        if (checkDeviceUuid(uuid, callback)) return;

        final BluetoothGatt gatt = connectedGatts.remove(uuid);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            discoveredServices.remove(uuid);
        }

        PluginResult.send("", callback);
    }

    /**
     * Starts an asynchronous service discovery. The answer, a JSON array of service UUID strings,
     * comes from onServicesDiscovered.
     */
    public void discoverServices(final JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        String uuid = args.optString("uuid");
        if (checkDeviceUuid(uuid, callback)) return;

        final BluetoothGatt gatt = connectedGatts.get(uuid);
        if (gatt == null) {
            PluginResult.send(1, uuid + " device not connected", callback);
            return;
        }

        // Registered before discoverServices is called so that a fast callback finds it. It is
        // removed again if the request is refused. A second request for the same device replaces
        // the first callback.
        discoverServicesCallbacks.put(uuid, callback);
        if (!gatt.discoverServices()) {
            discoverServicesCallbacks.remove(uuid);
            // The message has no space after the address, so it reads as "<address>failed to
            // discoverServices".
            PluginResult.send(1, uuid + "failed to discoverServices", callback);
        }
    }

    /**
     * Answered synchronously from the service cache, with no GATT traffic. Each characteristic's
     * value is whatever was last read, written or notified, and may be empty before any of those
     * has happened.
     */
    public void discoverCharacteristics(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        String uuid = args.optString("uuid");
        String serviceUuid = args.optString("serviceUUID");
        if (checkServiceUuid(uuid, serviceUuid, callback)) return;

        List<BluetoothGattService> services = getServices(uuid);
        if (services == null) {
            PluginResult.send(1, uuid + " 's services not exist, call discoverServices first please.", callback);
            return;
        }

        // A null result means either no service UUID matched or the match was below Jelly Bean
        // MR2. The error text suggests running discovery again in both cases.
        final List<BluetoothGattCharacteristic> characteristics = getCharacteristics(services, serviceUuid);
        if (characteristics == null) {
            PluginResult.send(1, serviceUuid + " 's characteristics not exist, call discoverServices first please.", callback);
            return;
        }

        JSONArray array = new JSONArray();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            array.put(characteristicToJson(uuid, characteristic));
        }

        PluginResult.send(array.toString(), callback);
    }

    /**
     * Walks the same cache as discoverCharacteristics, one level deeper. A characteristic UUID
     * that does not exist under the named service gives the "descriptors not exist" error.
     */
    public void discoverDescriptors(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        String uuid = args.optString("uuid");
        String serviceUuid = args.optString("serviceUUID");
        String characteristicUuid = args.optString("characteristicUUID");
        if (checkCharacteristicUuid(uuid, serviceUuid, characteristicUuid, callback)) return;

        List<BluetoothGattService> services = getServices(uuid);
        if (services == null) {
            PluginResult.send(1, uuid + " 's services not exist, call discoverServices first please.", callback);
            return;
        }

        List<BluetoothGattCharacteristic> characteristics = getCharacteristics(services, serviceUuid);
        if (characteristics == null) {
            PluginResult.send(1, serviceUuid + " 's characteristics not exist, call discoverServices first please.", callback);
            return;
        }

        List<BluetoothGattDescriptor> descriptors = getDescriptors(characteristics, characteristicUuid);
        if (descriptors == null) {
            PluginResult.send(1, characteristicUuid + " 's descriptors not exist, call discoverServices first please.", callback);
            return;
        }

        JSONArray array = new JSONArray();
        for (BluetoothGattDescriptor descriptor : descriptors) {
            array.put(descriptorToJson(uuid, descriptor));
        }

        PluginResult.send(array.toString(), callback);
    }

    /**
     * Turns on notifications or indications for one characteristic. On success nothing is sent
     * from here: notifyCallbacks routes every later onCharacteristicChanged for this UUID to the
     * callback.
     */
    public void setNotify(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        String uuid = args.optString("uuid");
        String serviceUuid = args.optString("serviceUUID");
        String characteristicUuid = args.optString("characteristicUUID");
        if (checkCharacteristicUuid(uuid, serviceUuid, characteristicUuid, callback)) return;

        BluetoothGatt gatt = connectedGatts.get(uuid);
        if (gatt == null) {
            PluginResult.send(1, uuid + " device not connected", callback);
            return;
        }

        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            PluginResult.send(1, characteristicUuid + " characteristic not exist", callback);
            return;
        }

        // propertiesToString returns "indicate" only for exact property values, so a combined mask
        // falls back to notifications. For example, NOTIFY|INDICATE is 0x30, which turns into "48"
        // and gets ENABLE_NOTIFICATION_VALUE.
        String properties = propertiesToString(characteristic.getProperties());
        byte[] notificationValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (properties.equals("indicate")) {
            notificationValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }

        // This only enables local delivery of changes. The device itself starts sending once the
        // CCCD write below reaches it.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            PluginResult.send(1, "setCharacteristicNotification failed", callback);
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            PluginResult.send(1, CLIENT_CONFIG_UUID + " CCCD client config descriptor not exist", callback);
            return;
        }

        // Registered before the descriptor write, so updates that arrive right after enabling are
        // not lost.
        this.notifyCallbacks.put(characteristicUuid, callback);
        if (!descriptor.setValue(notificationValue)) {
            PluginResult.send(1, "setValue ENABLE_NOTIFICATION_VALUE failed", callback);
            return;
        }
        // The boolean result of writeDescriptor is not checked, and its completion is not reported
        // to this callback.
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Reads a characteristic, or one of its descriptors when descriptorUUID is given. The value
     * arrives later through onCharacteristicRead or onDescriptorRead, as JSON with the bytes in
     * hex.
     */
    public void read(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        String uuid = args.optString("uuid");
        String serviceUuid = args.optString("serviceUUID");
        String characteristicUuid = args.optString("characteristicUUID");
        if (checkCharacteristicUuid(uuid, serviceUuid, characteristicUuid, callback)) return;

        BluetoothGatt gatt = connectedGatts.get(uuid);
        if (gatt == null) {
            PluginResult.send(1, uuid + " device not connected", callback);
            return;
        }

        String descriptorUuid = args.optString("descriptorUUID");
        // A missing or empty descriptorUUID selects the characteristic branch.
        if (TextUtils.isEmpty(descriptorUuid)) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(uuid, serviceUuid, characteristicUuid);
            if (characteristic == null) {
                PluginResult.send(1, characteristicUuid + " characteristic not exist", callback);
                return;
            }

            // Put in the map before the request goes out so the callback can find it. It is taken
            // out again if Android refuses to queue the read.
            this.readCharacteristicCallbacks.put(characteristicUuid, callback);
            if (!gatt.readCharacteristic(characteristic)) {
                this.readCharacteristicCallbacks.remove(characteristicUuid);
                PluginResult.send(1, "failed to readCharacteristic", callback);
            }
        } else {
            BluetoothGattDescriptor descriptor = getDescriptor(uuid, serviceUuid, characteristicUuid, descriptorUuid);
            if (descriptor == null) {
                PluginResult.send(1, descriptorUuid + " descriptor not exist", callback);
                return;
            }
            this.readDescriptorCallbacks.put(descriptorUuid, callback);
            if (!gatt.readDescriptor(descriptor)) {
                this.readDescriptorCallbacks.remove(descriptorUuid);
                PluginResult.send(1, "failed to readDescriptor", callback);
            }
        }

    }

    /**
     * Writes the hex string in args.value to a characteristic, or to a descriptor when
     * descriptorUUID is given. The input is checked in this order: ids, value, hex parse,
     * connection, and then the attribute lookup.
     */
    public void write(JSONObject args, final PluginActivity activity, final PluginCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        String uuid = args.optString("uuid");
        String serviceUuid = args.optString("serviceUUID");
        String characteristicUuid = args.optString("characteristicUUID");
        if (checkCharacteristicUuid(uuid, serviceUuid, characteristicUuid, callback)) return;

        String value = args.optString("value");
        if (TextUtils.isEmpty(value)) {
            PluginResult.send(1, "missing value", callback);
            return;
        }

        // Parsing is done by BleUtils.hexToBytes. Both a null and a zero-length result count as a
        // parse failure, so an empty write cannot be sent.
        byte[] data = BleUtils.hexToBytes(value);
        if (data == null || data.length == 0) {
            PluginResult.send(1, "failed to parse hex value string to byte array", callback);
            return;
        }

        BluetoothGatt gatt = connectedGatts.get(uuid);
        if (gatt == null) {
            PluginResult.send(1, uuid + " device not connected", callback);
            return;
        }

        String descriptorUuid = args.optString("descriptorUUID");
        if (TextUtils.isEmpty(descriptorUuid)) {

            BluetoothGattCharacteristic characteristic = getCharacteristic(uuid, serviceUuid, characteristicUuid);
            if (characteristic == null) {
                PluginResult.send(1, characteristicUuid + " characteristic not exist", callback);
                return;
            }

            this.writeCharacteristicCallbacks.put(characteristicUuid, callback);
            // The value is stored on the shared characteristic object before writeCharacteristic.
            // If the write is refused, the object keeps the new bytes anyway.
            characteristic.setValue(data);
            if (!gatt.writeCharacteristic(characteristic)) {
                this.writeCharacteristicCallbacks.remove(characteristicUuid);
                PluginResult.send(1, "failed to writeCharacteristic", callback);
            }
        } else {
            BluetoothGattDescriptor descriptor = getDescriptor(uuid, serviceUuid, characteristicUuid, descriptorUuid);
            if (descriptor == null) {
                PluginResult.send(1, descriptorUuid + " descriptor not exist", callback);
                return;
            }

            this.writeDescriptorCallbacks.put(descriptorUuid, callback);
            descriptor.setValue(data);
            if (!gatt.writeDescriptor(descriptor)) {
                this.writeDescriptorCallbacks.remove(descriptorUuid);
                PluginResult.send(1, "failed to writeDescriptor", callback);
            }
        }
    }

    /**
     * Builds the object that characteristic replies and notifications send. serviceUUID and
     * characteristicUUID are UUID objects, which JSONObject turns into strings when the JSON is
     * serialised.
     */
    private JSONObject characteristicToJson(String deviceUuid, BluetoothGattCharacteristic characteristic) {
        JSONObject json = new JSONObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return json;
        try {
            json.put("uuid", deviceUuid);
            json.put("serviceUUID", characteristic.getService().getUuid());
            json.put("characteristicUUID", characteristic.getUuid());
            json.put("permissions", permissionsToString(characteristic.getPermissions()));
            json.put("properties", propertiesToString(characteristic.getProperties()));
            // Encoded with BleUtils.bytesToHex. The value is empty or null until the
            // characteristic has been read, written or notified.
            json.put("value", BleUtils.bytesToHex(characteristic.getValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same shape as characteristicToJson plus descriptorUUID, without permissions or properties.
     * The service is reached through the descriptor's parent characteristic.
     */
    private JSONObject descriptorToJson(String uuid, BluetoothGattDescriptor descriptor) {
        JSONObject json = new JSONObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return json;
        try {
            json.put("uuid", uuid);
            json.put("serviceUUID", descriptor.getCharacteristic().getService().getUuid());
            json.put("characteristicUUID", descriptor.getCharacteristic().getUuid());
            json.put("descriptorUUID", descriptor.getUuid());
            json.put("value", BleUtils.bytesToHex(descriptor.getValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Each check* method returns true after it has already sent a code-1 error, so callers simply
     * return. The three checks chain in the order device, service, characteristic, and report the
     * first missing id.
     */
    private boolean checkDeviceUuid(String uuid, PluginCallback callback) {
        if (TextUtils.isEmpty(uuid)) {
            PluginResult.send(1, "missing device uuid (mac) address", callback);
            return true;
        }
        return false;
    }

    private boolean checkServiceUuid(String uuid, String serviceUuid, PluginCallback callback) {
        if (checkDeviceUuid(uuid, callback)) return true;
        if (TextUtils.isEmpty(serviceUuid)) {
            PluginResult.send(1, "missing serviceUUID", callback);
            return true;
        }
        return false;
    }

    private boolean checkCharacteristicUuid(String uuid, String serviceUuid, String characteristicUuid, PluginCallback callback) {
        if (checkServiceUuid(uuid, serviceUuid, callback)) return true;
        if (TextUtils.isEmpty(characteristicUuid)) {
            PluginResult.send(1, "missing characteristicUUID", callback);
            return true;
        }
        return false;
    }

    /**
     * Returns null until onServicesDiscovered has succeeded for this address, or after disconnect
     * has removed the entry.
     */
    private List<BluetoothGattService> getServices(String uuid) {
        return this.discoveredServices.get(uuid);
    }

    /**
     * Matches with String.equals against UUID.toString(), which is lowercase. An id such as
     * "0000180D-0000-1000-8000-00805F9B34FB" therefore matches nothing, and callers must send
     * lowercase UUIDs. The first matching service wins.
     */
    private List<BluetoothGattCharacteristic> getCharacteristics(List<BluetoothGattService> services, String serviceUuid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return null;
        for (BluetoothGattService service : services) {
            if (service.getUuid().toString().equals(serviceUuid)) {
                return service.getCharacteristics();
            }
        }
        return null;
    }

    /**
     * Resolves device, then service, then characteristic from the cache. It returns null at the
     * first level that is missing, without telling which one.
     */
    private BluetoothGattCharacteristic getCharacteristic(String uuid, String serviceUuid, String characteristicUuid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return null;
        List<BluetoothGattService> services = getServices(uuid);
        if (services == null) return null;

        List<BluetoothGattCharacteristic> characteristics = getCharacteristics(services, serviceUuid);
        if (characteristics == null) return null;

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().toString().equals(characteristicUuid)) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Returns the descriptor list of the first characteristic with a matching lowercase UUID
     * string, or null when there is no match.
     */
    private List<BluetoothGattDescriptor> getDescriptors(List<BluetoothGattCharacteristic> characteristics, String characteristicUuid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return null;
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().toString().equals(characteristicUuid)) {
                return characteristic.getDescriptors();
            }
        }
        return null;
    }

    /**
     * Goes through getCharacteristic, so the same cache and lowercase-match rules apply, and then
     * finds the descriptor by UUID string.
     */
    private BluetoothGattDescriptor getDescriptor(String uuid, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return null;
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid, serviceUuid, characteristicUuid);
        if (characteristic == null) return null;

        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        if (descriptors == null) return null;

        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (descriptor.getUuid().toString().equals(descriptorUuid)) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Maps only single permission flags. A combined mask is sent as its decimal value; for
     * example, PERMISSION_READ (1) | PERMISSION_WRITE (16) becomes "17".
     */
    private String permissionsToString(int permissions) {
        switch (permissions) {
            case BluetoothGattCharacteristic.PERMISSION_READ:
                return "readable";
            case BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED:
                return "readEncryptionRequired";
            case BluetoothGattCharacteristic.PERMISSION_WRITE:
                return "writeable";
            case BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED:
                return "writeEncryptionRequired";
        }
        return String.valueOf(permissions);
    }

    /**
     * Maps exact property values to names, so combined masks come out as numbers. For example,
     * READ (0x02) | WRITE (0x08) becomes "10". PROPERTY_SIGNED_WRITE is sent as "writeable", the
     * same word permissionsToString uses for write permission.
     */
    private String propertiesToString(int properties) {
        switch (properties) {
            case BluetoothGattCharacteristic.PROPERTY_BROADCAST:
                return "broadcast";
            case BluetoothGattCharacteristic.PROPERTY_READ:
                return "read";
            case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
                return "writeWithoutResponse";
            case BluetoothGattCharacteristic.PROPERTY_WRITE:
                return "write";
            case BluetoothGattCharacteristic.PROPERTY_NOTIFY:
                return "notify";
            case BluetoothGattCharacteristic.PROPERTY_INDICATE:
            case 40:
                return "indicate";
            case BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE:
                return "writeable";
            case BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS:
                return "extendedProperties";
        }
        return String.valueOf(properties);
    }

    /**
     * Below Jelly Bean MR2 BLE is always reported unsupported. Otherwise support needs both an
     * adapter and the FEATURE_BLUETOOTH_LE system feature.
     */
    private boolean isBluetoothLeSupported(Context context) {
        if (this.leSupportState < 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.leSupportState = (this.bluetoothAdapter != null) &&
                        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? 1 : 0;
            } else {
                this.leSupportState = 0;
            }
        }
        return this.leSupportState == 1;
    }

    /**
     * Checks through the package manager whether the app was granted the BLUETOOTH permission.
     * This is not a runtime request, so the answer is only read, never changed.
     */
    private boolean hasBluetoothPermission(Context context) {
        return context.getPackageManager().checkPermission(
                Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isBluetoothEnabled(Context context) {
        // isBluetoothLeSupported is checked first, so a null adapter returns false before getState
        // is called on it.
        return isBluetoothLeSupported(context) && this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }
}
