package tallenia.co.jp.l5touchrw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import tallenia.co.jp.l5touchrw.stubs.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class BleCompositeFragmentTest implements
        BleCompositeFragment.OnBleCompositeFragmentConnectionListener,
        BleCompositeFragment.OnBleCompositeFragmentDeliveryListener {
    /**
     * Two seven-byte UIDs differing only in the last byte; their passwords differ, so one is
     * refused where the other was set.
     */
    private static final byte[] TAG = hex("04A1B2C3D4E5F6");
    private static final byte[] OTHER_TAG = hex("04A1B2C3D4E5F7");
    /**
     * Status 0 (GATT_SUCCESS) and new state 2 (STATE_CONNECTED), in the order
     * onConnectionStateChange records them.
     */
    private static final String CONNECTED = "connection 0 2";

    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private StandInReader reader;
    private BleCompositeFragment fragment;

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    @Before
    public void setUp() {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        reader = new StandInReader("L5-A", "00:11:22:33:44:01", hex("0102030405060A"));
    }

    /** Hosts the fragment as an app does. */
    private void host() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new BleCompositeFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "ble").commitNow();
        fragment.setConnectionListener(this);
        fragment.setDeliveryListener(this);
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private BluetoothGatt connect(StandInReader reader) {
        reader.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        List<BluetoothGatt> gatts = shadowOf(reader.device).getBluetoothGatts();
        // Last gatt made for this device, or null when the fragment never connected to it; tests
        // use null to show that a scan result led to no connection.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    private BluetoothGatt connected() {
        host();
        fragment.scanL5Device();
        BluetoothGatt gatt = connect(reader);
        // Drops the scan, connection and ready events so each test sees only its own.
        events.clear();
        return gatt;
    }

    private BluetoothGatt connectedWithTag() {
        BluetoothGatt gatt = connected();
        reader.placeTag(TAG);
        events.clear();
        return gatt;
    }

    @Test
    public void scanConnectsByItself() {
        host();
        assertTrue(fragment.scanL5Device());
        assertEquals(UUID.fromString("0000D0FF-3C17-D293-8E48-14FE2E4DA212"),
                scanner().getActiveScans().get(0).scanFilters().get(0).getServiceUuid().getUuid());
        BluetoothGatt gatt = connect(reader);
        // One advertisement leads to a connection and readiness, the scan is stopped, and
        // notifications on FFD2 end up enabled through its 2902 descriptor.
        assertEquals(List.of("scan L5-A", CONNECTED, "ready"), events);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        BluetoothGattDescriptor config = gatt.getService(UUID.fromString("0000FFD0-BB29-456D-989D-C44D07F6F6A6"))
                .getCharacteristic(UUID.fromString("0000FFD2-BB29-456D-989D-C44D07F6F6A6"))
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Test
    public void scanWithoutConnectingThenConnectToAChosenReader() {
        host();
        // false reports readers without connecting, so connect returns null and the reader has to
        // be passed to connectDevice; the scan event from that advertisement stays in events.
        assertTrue(fragment.scanL5Device(false));
        assertNull(connect(reader));
        fragment.stopScanning();
        assertTrue(scanner().getScanCallbacks().isEmpty());
        fragment.connectDevice(reader.device);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("scan L5-A", CONNECTED, "ready"), events);
    }

    @Test
    public void filteringConnectsOnlyToTheNamedReader() {
        StandInReader named = new StandInReader("L5-B", "00:11:22:33:44:02", hex("0102030405060B"));
        host();
        fragment.enableFilteringForConnection("L5-B");
        fragment.scanL5Device();
        // Unnamed and other-named readers are still reported to onScanResult but not connected;
        // only L5-B is.
        assertNull(connect(new StandInReader(null, "00:11:22:33:44:03", hex("0102030405060C"))));
        assertNull(connect(reader));
        assertNotNull(connect(named));
        assertEquals(List.of("scan null", "scan L5-A", "scan L5-B", CONNECTED, "ready"), events);

        fragment.disconnect();
        // Once filtering is off, a reader of any name connects again.
        fragment.disableFilteringForConnection();
        fragment.scanL5Device();
        assertNotNull(connect(reader));
    }

    @Test
    public void scanNeedsTheLeScannerOfAnEnabledAdapter() {
        // With the adapter off and background scanning unavailable, scanL5Device returns false;
        // after the adapter is enabled, refreshLeScanner is called before the scan succeeds with
        // one active scan.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        host();
        assertFalse(fragment.scanL5Device());
        shadowOf(adapter).setEnabled(true);
        fragment.refreshLeScanner();
        assertTrue(fragment.scanL5Device());
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void disconnectDisconnectsAndClosesTheGatt() {
        BluetoothGatt gatt = connected();
        fragment.disconnect();
        assertTrue(shadowOf(gatt).isClosed());
        reader.placeTag(TAG);
        assertEquals(List.of(), events);
    }

    @Test
    public void passwordFollowsTheTagUid() {
        // Changing the UID's last byte changes the four-byte password; a UID of six bytes gives
        // four zero bytes.
        assertArrayEquals(hex("C9C3A76D"), BleCompositeFragment.getPass(hex("01020304050607")));
        assertArrayEquals(hex("C5C0A46E"), BleCompositeFragment.getPass(hex("01020304050608")));
        assertArrayEquals(new byte[4], BleCompositeFragment.getPass(hex("010203040506")));
    }

    @Test
    public void writtenBlockIsReadBack() {
        connectedWithTag();
        // A write and then a read of the same block, both without a password, give back the four
        // bytes written.
        fragment.makeWriteOrder(4, hex("11223344"));
        fragment.makeReadOrder(4);
        assertEquals(List.of("write 4", "read 4 11223344"), events);
    }

    @Test
    public void passwordIsSetThenGuardsTheTag() {
        connectedWithTag();
        fragment.makePassSetOrder(TAG);
        fragment.makeWriteOrderWithPass(5, hex("55667788"), TAG);
        fragment.makeReadOrderWithPass(5, TAG);
        fragment.makeReadOrderWithPass(5, OTHER_TAG);
        fragment.makeWriteOrderWithPass(5, hex("55667788"), OTHER_TAG);
        fragment.makePassSetOrder(OTHER_TAG);
        // Setting the password from TAG succeeds once. After that, TAG's password reads and
        // writes, OTHER_TAG's is refused through readError and writeError, and a second password
        // set fails.
        assertEquals(List.of("pass true 0000", "write 5", "read 5 55667788", "readError", "writeError", "pass false FFFF"), events);
    }

    @Test
    public void fourPagesAtOnceWithTheStaticPageFlag() {
        BluetoothGatt gatt = connectedWithTag();
        byte[] data = hex("00112233445566778899AABBCCDDEEFF");
        // The static-page flag is byte 18 of the long write order, after the opcode, the block and
        // 16 data bytes; in the long read order it is byte 2.
        fragment.makeLongWriteOrder(8, data, true);
        assertEquals(1, shadowOf(gatt).getLatestWrittenBytes()[18]);
        fragment.makeLongReadOrder(8, false);
        assertEquals(0, shadowOf(gatt).getLatestWrittenBytes()[2]);
        assertEquals(List.of("longWrite 8", "longRead 8 00112233445566778899AABBCCDDEEFF"), events);
        fragment.makeLongReadOrder(8, true);
        assertEquals(1, shadowOf(gatt).getLatestWrittenBytes()[2]);
    }

    @Test
    public void tagComesAndGoesAndFailedOrdersAreErrors() {
        connected();
        reader.placeTag(TAG);
        // Block 200 is past the tag's pages, so the reader refuses and the fragment reports
        // onErrorDelivery; after removal the tag UID arrives as seven 0xFF bytes and any read is
        // an error.
        fragment.makeReadOrder(200);
        reader.removeTag();
        fragment.makeReadOrder(4);
        assertEquals(List.of("tag 04A1B2C3D4E5F6", "error", "tag FFFFFFFFFFFFFF", "error"), events);
    }

    @Test
    public void requestUidGivesTheReaderUidOnce() {
        connected();
        fragment.requestUID();
        assertEquals(List.of("uid 0102030405060A"), events);

        // With a two-byte reader UID, requestUID reports nothing.
        reader = new StandInReader("L5-S", "00:11:22:33:44:04", hex("0102"));
        connected();
        fragment.requestUID();
        assertEquals(List.of(), events);
    }

    @Test
    public void renameSendsTheNameBetweenZeroBytes() {
        BluetoothGatt gatt = connected();
        fragment.rename("リーダー2");
        assertArrayEquals("\0リーダー2\0".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("リーダー2", reader.device.getName());
        assertEquals(List.of("rename"), events);
    }

    private void event(String what, byte[] data) {
        // Label, then the data in uppercase hex when there is any, matching how the assertions
        // spell it out.
        events.add(what + (data == null ? "" : " " + HexFormat.of().withUpperCase().formatHex(data)));
    }

    @Override public void onScanResult(int callbackType, ScanResult result) { event("scan " + result.getDevice().getName(), null); }
    @Override public void onBatchScanResults(List<ScanResult> results) { event("batch", null); }
    @Override public void onScanFailed(int errorCode) { event("scanFailed", null); }
    /**
     * Status before new state, the order that CONNECTED uses.
     */
    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { event("connection " + status + " " + newState, null); }
    @Override public void onReadyBLE() { event("ready", null); }
    @Override public void onUID(byte[] uid) { event("uid", uid); }
    @Override public void onTagChanged(byte[] uid) { event("tag", uid); }
    @Override public void onErrorDelivery() { event("error", null); }
    @Override public void onPassDelivery(boolean isSuccess, byte[] info) { event("pass " + isSuccess, info); }
    @Override public void onLongReadDelivery(int startBlock, byte[] data) { event("longRead " + startBlock, data); }
    @Override public void onLongWriteDelivery(int startBlock) { event("longWrite " + startBlock, null); }
    @Override public void onReadDelivery(int startBlock, byte[] data) { event("read " + startBlock, data); }
    @Override public void onWriteDelivery(int startBlock) { event("write " + startBlock, null); }
    @Override public void onReadErrorDelivery() { event("readError", null); }
    @Override public void onWriteErrorDelivery() { event("writeError", null); }
    @Override public void onRename() { event("rename", null); }
}
