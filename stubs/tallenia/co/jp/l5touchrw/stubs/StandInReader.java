/*
 * A plain stand-in for the BLE NFC tag reader/writer, the device that BleCompositeFragment talks to.
 * It plays the reader's side only, through Robolectric's Bluetooth shadows: it advertises to the
 * running scans, serves the reader's GATT service to the gatt that the fragment connects, and
 * answers what is written there from its own state (name, reader UID, one tag's pages and password).
 */
package tallenia.co.jp.l5touchrw.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class StandInReader {
    private static final UUID ADVERTISED_UUID = UUID.fromString("0000D0FF-3C17-D293-8E48-14FE2E4DA212");
    private static final UUID SERVICE = uuid("FFD0"), RW = uuid("FFD1"), NOTIFY = uuid("FFD2"), WRITE = uuid("FFD3");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PAGES = 16;
    private static final byte[] NEW_PASSWORD = {-1, -1, -1, -1};

    public final BluetoothDevice device;
    private final byte[] readerUid;
    private byte[] pages; // the tag's, null with no tag
    private byte[] password;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rw, notify;

    public StandInReader(String name, String mac, byte[] readerUid) {
        this.readerUid = readerUid.clone();
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-BB29-456D-989D-C44D07F6F6A6");
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Hands a scan result for this reader to each running scan whose filters it passes. */
    public void advertise() {
        if (adapter().getBluetoothLeScanner() == null) return;
        byte[] name = device.getName() == null ? null : device.getName().getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(name == null ? 21 : 23 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        ad.putLong(ADVERTISED_UUID.getLeastSignificantBits()).putLong(ADVERTISED_UUID.getMostSignificantBits());
        if (name != null) ad.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    public void placeTag(byte[] uid) {
        pages = new byte[PAGES * 4];
        password = NEW_PASSWORD;
        ByteArrayOutputStream event = new ByteArrayOutputStream();
        event.write(0x03);
        event.writeBytes(uid);
        notifyApp(event.toByteArray());
    }

    public void removeTag() {
        pages = null;
        notifyApp(new byte[] {0x04});
    }

    /** A new connection: its own copy of the service, then STATE_CONNECTED. */
    private void serve(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rw = new BluetoothGattCharacteristic(RW, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        rw.setValue(uidRecord());
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rw);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        gatt = newGatt;
        newGatt.connect();
    }

    private byte[] uidRecord() {
        byte[] record = new byte[2 + readerUid.length];
        System.arraycopy(readerUid, 0, record, 2, readerUid.length);
        return record;
    }

    /** Sends a notification on FFD2, once the app has enabled them and while the link is up. */
    private void notifyApp(byte[] value) {
        if (gatt == null || !Arrays.equals(notify.getDescriptor(CONFIG).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value);
    }

    /** Answers one order written to FFD3. */
    private byte[] answer(byte[] order) {
        if (pages == null) return new byte[] {(byte) 0xFE};
        int op = order[0] & 0xFF;
        int block = op == 0x84 ? 0 : order[1] & 0xFF;
        int count = op == 0x85 || op == 0x86 ? 4 : 1;
        byte[] given = op == 0x82 ? Arrays.copyOfRange(order, 2, 6)
                : op == 0x83 ? Arrays.copyOfRange(order, 6, 10)
                : op == 0x84 ? Arrays.copyOfRange(order, 1, 5) : password;
        boolean allowed = Arrays.equals(given, password) || (op == 0x84 && Arrays.equals(password, NEW_PASSWORD));
        if (op < 0x80 || op > 0x86 || !allowed || block + count > PAGES) return new byte[] {(byte) 0xFF, order[0]};
        if (op == 0x84) {
            password = given;
            return new byte[] {order[0], 0, 0};
        }
        byte reply = (byte) (op == 0x80 || op == 0x81 ? op + 2 : op);
        if (op == 0x81 || op == 0x83 || op == 0x86) {
            System.arraycopy(order, 2, pages, block * 4, count * 4);
            return new byte[] {reply, order[1]};
        }
        byte[] out = new byte[2 + count * 4];
        out[0] = reply;
        out[1] = order[1];
        System.arraycopy(pages, block * 4, out, 2, count * 4);
        return out;
    }

    /** Sits between the gatt and the app's callback, to see what the app writes, and hands every call on. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The app closes the gatt right after it disconnects, so the stack tells it nothing more.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) gatt = null;
            else app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Discovery takes a while on a real link: the app hears of it once the main looper runs.
            new Handler(Looper.getMainLooper()).post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            app.onCharacteristicRead(g, ch, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue();
            if (ch == rw) {
                int end = 1;
                while (end < value.length && value[end] != 0) end++;
                shadowOf(device).setName(new String(value, 1, end - 1, StandardCharsets.UTF_8));
                rw.setValue(uidRecord());
            }
            app.onCharacteristicWrite(g, ch, status);
            if (ch.getUuid().equals(WRITE)) notifyApp(answer(value));
        }
    }
}
