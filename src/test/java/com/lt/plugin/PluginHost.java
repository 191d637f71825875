/*
 * Runs a script of calls against Ble and AbcPay under Robolectric, and provides the fixtures the
 * other tests share: Page, setUpDevices, settle and push. run sets the devices up before it builds
 * the activity, then dispatches each script line by reflection and calls settle after it. settle
 * drains the main looper, reports toasts and launches activities of this app. push stands in for a
 * peripheral notification by calling the open gatt's callback directly. The shadows live in
 * Robolectric's per-test environment, so every test calls setUpDevices again.
 */
package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.example.caller.BankABCCaller;
import com.lt.plugin.abcpay.AbcPay;
import com.lt.plugin.ble.Ble;
import com.lt.plugin.ble.BleUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

/**
 * The example host: does the host app's part for the two plug-ins under Robolectric. It reads
 * calls from the file named by -Dcalls (default example/calls.txt), one a line:
 * {@code <Plugin> <method> <JSON args>}, or {@code notify <MAC> <characteristicUUID> <hex>} for a
 * connected peripheral pushing a change; {@code #} starts a comment. Every reply, message shown and
 * activity started is printed. The adapter, the peripherals and the bank's app are Robolectric's
 * shadows, set up once below.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    /**
     * The one service, characteristic and two descriptors that every peripheral offers; BleTest
     * addresses them through these constants.
     */
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * Plug-ins keyed by the name the script uses.
     */
    private final Map<String, Object> plugins = new LinkedHashMap<>();

    /** A page's callback: it keeps the replies, and prints them when it has a name. */
    public static class Page implements PluginCallback {
        /**
         * Every onResult appends "code keep value", so a kept callback collects several replies in
         * order.
         */
        public final List<String> replies = new ArrayList<>();
        /**
         * Only the latest result's raw object is kept here; tests cast it to String to parse it as
         * JSON.
         */
        public Object value;
        private final String name;

        public Page(String name) {
            this.name = name;
        }

        @Override
        public void onResult(int code, Object value, boolean keep) {
            this.value = value;
            replies.add(code + " " + keep + " " + value);
            // A null name, as the unit tests use, records replies without printing them.
            if (name != null) System.out.println("  " + name + " code=" + code + " keep=" + keep + " value=" + value);
        }
    }

    @Test
    public void run() throws Exception {
        setUpDevices();
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        plugins.put("Ble", new Ble());
        plugins.put("AbcPay", new AbcPay());

        // The path is resolved against the working directory; a missing file makes readAllLines
        // throw, which fails the test.
        String file = System.getProperty("calls", "example/calls.txt");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A limit of three parts keeps the JSON arguments, which may contain spaces, together
            // as the last piece.
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("notify")) {
                // The third part holds the characteristic UUID and the hex; with fewer than two
                // words here, change[1] throws ArrayIndexOutOfBoundsException.
                String[] change = parts[2].split("\\s+");
                push(parts[1], change[0], change[1]);
            } else {
                // A method line with no arguments gets an empty JSON object.
                call(activity, parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            }
            // Settling after every line makes posted callbacks and started activities show up
            // under the line that caused them.
            settle();
        }
    }

    /** Calls the plug-in's method of that name with (args, activity, callback), as the host does. */
    private void call(PluginActivity activity, String name, String method, String args) throws Exception {
        Object plugin = plugins.get(name);
        // An unknown plug-in name is printed and the line is skipped.
        if (plugin == null) {
            System.out.println("  no plug-in " + name);
            return;
        }
        // Each call gets a fresh named Page, so its replies print as Plugin.method.
        plugin.getClass().getMethod(method, JSONObject.class, PluginActivity.class, PluginCallback.class)
                .invoke(plugin, new JSONObject(args), activity, new Page(name + "." + method));
    }

    /** Runs the main looper, then shows what the call left: a message, or activities started. */
    public static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets posted work, such as toasts and activity starts, happen before it is
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("  message: " + ShadowToast.getTextOfLatestToast());
            // Resetting clears the toast count, so the next call's settle does not show the same
            // message again.
            ShadowToast.reset();
        }
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so the loop ends once the queue
        // is empty.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // Only intents that resolve to this app's own package are launched, such as the
            // CallbackActivity started by the bank stub; all others are only printed.
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                // An activity of this app: launch it, as Android would.
                System.out.println("  launching " + info.activityInfo.name + " " + intent.getExtras());
                // The activity is built with the intent, so it reads the extras as if the system
                // had delivered them.
                Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                System.out.println("  started outside the app: " + intent);
            }
        }
    }

    /** The connected peripheral pushes a new value of one characteristic, through the gatt's callback. */
    public static void push(String mac, String characteristicUuid, String hex) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // Goes through every gatt opened on the device, skips those not connected, and notifies
        // through the first service that has the characteristic.
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (!shadow.isConnected()) continue;
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
                if (characteristic == null) continue;
                byte[] value = BleUtils.hexToBytes(hex);
                characteristic.setValue(value);
                // The call is direct, not posted, so the plug-in has handled the change before
                // push returns.
                shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                return;
            }
        }
        // Reached only when no connected gatt offers that characteristic.
        System.out.println("  " + mac + " is not connected or has no " + characteristicUuid);
    }

    /**
     * Builds the shared fixture: the adapter on and named, two bonded devices, LE supported,
     * location granted, the bank package installed and two advertising peripherals. Tests call it
     * before building the activity and may then undo parts of it, such as removing the bank
     * package, to reach the other branch.
     */
    public static void setUpDevices() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        adapter.setName("Example phone");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device("11:22:33:44:55:01", "Headset"));
        bonded.add(device("11:22:33:44:55:02", "Watch"));
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        PackageInfo bank = new PackageInfo();
        bank.packageName = BankABCCaller.BANK_PACKAGE;
        // BankABCCaller.isBankABCAvaiable looks this package up, so it reports true until a test
        // removes the package.
        shadowOf(app.getPackageManager()).installPackage(bank);

        peripheral("AA:BB:CC:DD:EE:01", "Heart Rate", "HR-01", -60);
        // With a null name, the second peripheral can be named in a scan only by its advertised
        // local name.
        peripheral("AA:BB:CC:DD:EE:02", null, "Thermo-02", -75);
    }

    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * A peripheral that advertises its local name and service, and, once the plug-in connects,
     * becomes connected and offers the service: one characteristic that can be read, written and
     * notified, holding the 0x2902 descriptor and a user description.
     */
    private static void peripheral(final String mac, String name, String localName, int rssi) {
        BluetoothDevice device = device(mac, name);
        // ScanRecord parses the advertisement, so the scan result carries the local name; the
        // final 0 is the timestamp.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement(localName)), rssi, 0));
        // The interceptor runs each time a gatt is opened on this device, so every connection
        // starts with fresh service objects and their initial values.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // A read of the characteristic reports these two bytes as "0048".
            characteristic.setValue(new byte[]{0x00, 0x48});
            int permissions = BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE;
            BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG, permissions);
            // The config starts disabled; BleTest checks that setNotify writes the enable value
            // into it.
            config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            BluetoothGattDescriptor description = new BluetoothGattDescriptor(USER_DESCRIPTION, permissions);
            description.setValue("Heart rate".getBytes(StandardCharsets.UTF_8));
            characteristic.addDescriptor(config);
            characteristic.addDescriptor(description);
            service.addCharacteristic(characteristic);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
            // Posting defers the connected state until the main looper runs again, after the
            // connect call has returned; BleTest's call idles the looper to deliver it.
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
        });
    }

    /** An advertisement: flags, the complete 16-bit service list and the complete local name. */
    static byte[] advertisement(String localName) {
        // Each structure is a length byte, then a type byte, then data, and the length counts the
        // type byte plus the data. For "HR-01" the name structure is 6, 0x09 and five bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        // The list holds 0x180d least significant byte first, which is the 16-bit form of SERVICE.
        out.write(3); out.write(0x03); out.write(0x0d); out.write(0x18);
        byte[] name = localName.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1); out.write(0x09); out.write(name, 0, name.length);
        return out.toByteArray();
    }
}
