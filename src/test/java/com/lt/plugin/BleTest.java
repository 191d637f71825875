/*
 * Robolectric tests of the Ble plug-in against the shadowed adapter and peripherals that
 * PluginHost.setUpDevices creates: two bonded devices and two advertising peripherals, of which
 * only the first is connected to here. Every Ble method is invoked by reflection through call,
 * which then idles the main looper so that posted callbacks have run before the replies are read.
 * The argument bodies nest: DESCRIPTOR extends CHARACTERISTIC, which extends SERVICE, which
 * extends DEVICE, and each adds one key. Tests that touch characteristics first run connect, which
 * both connects and discovers services.
 */
package com.lt.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lt.plugin.PluginHost.Page;
import com.lt.plugin.ble.Ble;
import com.lt.plugin.ble.PluginResources;
import com.lt.plugin.ble.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /** The bodies of the args: the device, its service, its characteristic and a descriptor of it. */
    private static final String DEVICE = "\"uuid\":\"" + MAC + "\"";
    /**
     * The bodies carry no braces; call wraps them in {}, and extra keys such as value are appended
     * after a comma.
     */
    private static final String SERVICE = DEVICE + ",\"serviceUUID\":\"" + PluginHost.SERVICE + "\"";
    private static final String CHARACTERISTIC = SERVICE + ",\"characteristicUUID\":\"" + PluginHost.CHARACTERISTIC + "\"";
    private static final String DESCRIPTOR = CHARACTERISTIC + ",\"descriptorUUID\":\"" + PluginHost.USER_DESCRIPTION + "\"";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private PluginActivity activity;
    private Ble ble;

    @Before
    public void setUp() {
        PluginHost.setUpDevices();
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        // A fresh Ble per test. getStateRepliesOnOffNoPermissionAndNoLe builds another one after
        // turning the LE feature off and before expecting state 6.
        ble = new Ble();
    }

    /** Calls a Ble method with the args' JSON body and runs the main looper. */
    private Page call(String method, String args) throws Exception {
        Page page = new Page(null);
        // getMethod finds only a public method with exactly these three parameter types; an
        // exception thrown inside the plug-in comes back wrapped in InvocationTargetException.
        Ble.class.getMethod(method, JSONObject.class, PluginActivity.class, PluginCallback.class)
                .invoke(ble, new JSONObject("{" + args + "}"), activity, page);
        // Idling runs everything posted to the main looper, including the connected notification
        // that PluginHost.peripheral posts, so the connect reply is already recorded when call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private void connect() throws Exception {
        // discoverServices fills the gatt's service list; the characteristic, descriptor, read,
        // write and notify tests call connect first.
        call("connect", DEVICE);
        call("discoverServices", DEVICE);
    }

    private BluetoothGatt gatt() {
        // The first gatt recorded on the shadowed device; in these tests a single connect opens
        // it.
        return shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0);
    }

    @Test
    public void getStateRepliesOnOffNoPermissionAndNoLe() throws Exception {
        // The replies seen here: 1 with the adapter on, 2 with it off, 6 with no LE feature, and 4
        // once no permissions are declared.
        assertEquals("0 false 1", call("getState", "").replies.get(0));
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("0 false 2", call("getState", "").replies.get(0));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ble = new Ble();
        assertEquals("0 false 6", call("getState", "").replies.get(0));

        // Emptying the app's own requested permissions makes it declare none. The adapter and LE
        // are still off at this point, yet the reply becomes 4, so with all three conditions
        // together the missing permissions decide the reply.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[0];
        info.requestedPermissionsFlags = new int[0];
        assertEquals("0 false 4", call("getState", "").replies.get(0));
    }

    @Test
    public void requestEnableOpensTheSystemDialog() throws Exception {
        // The reply is true as soon as the dialog is started; the test checks only the action of
        // the started intent.
        assertEquals("0 false true", call("requestEnable", "").replies.get(0));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void getNameRepliesTheAdaptersName() throws Exception {
        assertEquals("0 false Example phone", call("getName", "").replies.get(0));
    }

    @Test
    public void getBondedDevicesListsMacNameAndNoRssi() throws Exception {
        // The value is the JSON text of the list. Bonded devices come from a HashSet, so their
        // order is not fixed, which is why the expected name is picked from the uuid's last
        // digits; rssi is 0 for each.
        JSONArray bonded = new JSONArray((String) call("getBondedDevices", "").value);
        assertEquals(2, bonded.length());
        for (int i = 0; i < 2; i++) {
            JSONObject device = bonded.getJSONObject(i);
            assertEquals(device.getString("uuid").endsWith("01") ? "Headset" : "Watch", device.getString("name"));
            assertEquals(0, device.getInt("rssi"));
        }
    }

    @Test
    public void scanPushesTheListOfSeenDevicesUntilItTimesOut() throws Exception {
        Page scan = call("scan", "");
        // One scan call gives two replies. The first keeps the callback open and already holds a
        // list; the last value lists both advertised peripherals.
        assertEquals(2, scan.replies.size());
        assertTrue(scan.replies.get(0).startsWith("0 true [{"));
        JSONArray seen = new JSONArray((String) scan.value);
        assertEquals(2, seen.length());
        for (int i = 0; i < 2; i++) {
            JSONObject device = seen.getJSONObject(i);
            boolean first = device.getString("uuid").equals(MAC);
            // The second peripheral has no device name: its advertised local name stands in.
            assertEquals(first ? "Heart Rate" : "Thermo-02", device.getString("name"));
            // Each rssi is the one given to that peripheral's ScanResult in
            // PluginHost.setUpDevices.
            assertEquals(first ? -60 : -75, device.getInt("rssi"));
        }
        // getPeripheral replies with the same JSON text as the latest scan push.
        assertEquals(scan.value, call("getPeripheral", "").value);
        assertEquals("0 false true", call("isScanning", "").replies.get(0));

        // Advancing the fake clock by 30 seconds lets the scan's timeout run. After it, isScanning
        // is false, the scanner holds no callback, and no further reply has been pushed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("0 false false", call("isScanning", "").replies.get(0));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(2, scan.replies.size());
    }

    @Test
    public void stopScanStopsTheScan() throws Exception {
        call("scan", "");
        assertEquals("0 false true", call("stopScan", "").replies.get(0));
        assertEquals("0 false false", call("isScanning", "").replies.get(0));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Bluetooth turned off while a scan runs: stopping it still replies.
        call("scan", "");
        // Clearing both the always-available flag and the adapter state leaves no way to scan, yet
        // stopScan still replies true and isScanning turns false.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("0 false true", call("stopScan", "").replies.get(0));
        assertEquals("0 false false", call("isScanning", "").replies.get(0));
    }

    @Test
    public void scanFailsWithTheAdapterOffOrTheLocationPermissionRefused() throws Exception {
        // With the permission denied, PluginActivity.requestPermission asks for it. The test then
        // answers the request itself with a denial, as the system dialog would.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Page scan = call("scan", "");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // PluginResources.StringResources has to hold R's id, because the toast is compared with
        // R's string.
        assertEquals(PluginResources.StringResources.plugin_ble_perm_no, R.string.plugin_ble_perm_no);
        assertEquals(app.getString(R.string.plugin_ble_perm_no), ShadowToast.getTextOfLatestToast());
        assertEquals("1 false no location permission", scan.replies.get(0));

        // The permission is still denied here, yet this scan fails on the adapter instead, so the
        // adapter is checked before the permission.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("1 false device is not available", call("scan", "").replies.get(0));
    }

    @Test
    public void connectKeepsTheCallbackAndReportsTheDisconnect() throws Exception {
        // connect replies with keep true and an empty value, and later link changes arrive on the
        // same Page.
        Page connection = call("connect", DEVICE);
        assertEquals("0 true ", connection.replies.get(0));
        assertEquals("0 false true", call("isConnected", DEVICE).replies.get(0));

        assertEquals("0 false ", call("disconnect", DEVICE).replies.get(0));
        // Even a requested disconnect reaches the connect callback as code 1 with the new state,
        // after disconnect's own code 0 reply.
        assertEquals("1 false " + MAC + " connect new state:0", connection.replies.get(1));
        assertEquals("0 false false", call("isConnected", DEVICE).replies.get(0));
        // After disconnecting, read refuses, with the device's MAC at the head of the message.
        assertEquals("1 false " + MAC + " device not connected", call("read", CHARACTERISTIC).replies.get(0));

        // A link that drops with an error status is no longer counted as connected.
        connection = call("connect", DEVICE);
        // Status 8 together with STATE_DISCONNECTED simulates the link dropping; the reply carries
        // the status rather than the new state.
        shadowOf(adapter.getRemoteDevice(MAC)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("1 false " + MAC + " connect status:8", connection.replies.get(1));
        assertEquals("0 false false", call("isConnected", DEVICE).replies.get(0));
    }

    @Test
    public void discoverServicesListsTheServiceUuids() throws Exception {
        call("connect", DEVICE);
        Page services = call("discoverServices", DEVICE);
        // The value is a JSON array holding only the service's uuid.
        assertEquals("0 false [\"" + PluginHost.SERVICE + "\"]", services.replies.get(0));
    }

    @Test
    public void discoverCharacteristicsAndDescriptorsListThoseOfTheCache() throws Exception {
        connect();
        // Each characteristic entry carries its stored bytes as hex: the 0x00 0x48 set in
        // PluginHost.peripheral gives "0048".
        JSONArray characteristics = new JSONArray((String) call("discoverCharacteristics", SERVICE).value);
        assertEquals(1, characteristics.length());
        assertEquals(PluginHost.CHARACTERISTIC.toString(), characteristics.getJSONObject(0).getString("characteristicUUID"));
        assertEquals("0048", characteristics.getJSONObject(0).getString("value"));

        JSONArray descriptors = new JSONArray((String) call("discoverDescriptors", CHARACTERISTIC).value);
        assertEquals(2, descriptors.length());
        // The config descriptor comes first, in the order in which PluginHost.peripheral added the
        // two descriptors.
        assertEquals(PluginHost.CLIENT_CONFIG.toString(), descriptors.getJSONObject(0).getString("descriptorUUID"));
    }

    @Test
    public void setNotifyEnablesTheConfigDescriptorAndPassesEachChange() throws Exception {
        connect();
        Page notify = call("setNotify", CHARACTERISTIC);
        // The descriptor is looked up on the gatt's own objects, so the assertion sees what
        // setNotify actually wrote.
        BluetoothGattDescriptor config = gatt().getService(PluginHost.SERVICE)
                .getCharacteristic(PluginHost.CHARACTERISTIC).getDescriptor(PluginHost.CLIENT_CONFIG);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());

        // push calls the gatt callback directly, so each change becomes one more kept reply
        // without a looper run.
        PluginHost.push(MAC, PluginHost.CHARACTERISTIC.toString(), "0050");
        PluginHost.push(MAC, PluginHost.CHARACTERISTIC.toString(), "0052");
        assertEquals(2, notify.replies.size());
        assertTrue(notify.replies.get(0).startsWith("0 true {"));
        // Removing the "0 true " prefix leaves the JSON body of the second change, whose value is
        // the hex just pushed.
        assertEquals("0052", new JSONObject(notify.replies.get(1).substring("0 true ".length())).getString("value"));
    }

    @Test
    public void readRepliesTheCharacteristicOrDescriptorValueAsHex() throws Exception {
        connect();
        Page read = call("read", CHARACTERISTIC);
        assertEquals("0048", new JSONObject((String) read.value).getString("value"));
        read = call("read", DESCRIPTOR);
        // A descriptor read returns the hex of the user description's stored bytes.
        assertEquals("48656172742072617465", new JSONObject((String) read.value).getString("value"));
    }

    @Test
    public void writeSendsTheHexValueAndRefusesABadOne() throws Exception {
        connect();
        Page write = call("write", CHARACTERISTIC + ",\"value\":\"0A0B\"");
        assertEquals("0A0B", new JSONObject((String) write.value).getString("value"));
        // The shadow keeps the last written bytes, which shows that "0A0B" was parsed to 0x0A 0x0B
        // before the write.
        assertArrayEquals(new byte[]{0x0A, 0x0B}, shadowOf(gatt()).getLatestWrittenBytes());

        write = call("write", DESCRIPTOR + ",\"value\":\"4852\"");
        assertEquals("4852", new JSONObject((String) write.value).getString("value"));

        // G is not a hex digit, so parsing fails and the write is refused with code 1.
        write = call("write", CHARACTERISTIC + ",\"value\":\"0G\"");
        assertEquals("1 false failed to parse hex value string to byte array", write.replies.get(0));
    }

    @Test
    public void eachJobChecksItsArgumentsFirst() throws Exception {
        // Each call names the first key it lacks: connect has no uuid, discoverCharacteristics has
        // a device but no serviceUUID, and write has a service but no characteristicUUID.
        assertEquals("1 false missing device uuid (mac) address", call("connect", "").replies.get(0));
        assertEquals("1 false missing serviceUUID", call("discoverCharacteristics", DEVICE).replies.get(0));
        assertEquals("1 false missing characteristicUUID", call("write", SERVICE).replies.get(0));
    }
}
