/*
 * Drives one run of a BLE tag reader through BleCompositeFragment as a chain of callbacks.
 * onCreate hosts the fragment and starts a scan, and readiness asks for the reader UID. Each
 * placed tag then gets a password set, a password-guarded write to block 4, a password-guarded
 * read of that block and a four-page read from it. Each callback prints what it was given and
 * issues the next order, so the steps follow one another only as replies arrive, and the tag field
 * carries the UID between them.
 */
package tallenia.co.jp.l5touchrw.example;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import tallenia.co.jp.l5touchrw.BleCompositeFragment;

/** An app's activity: finds a reader, then sets a tag's password, writes a block with it and reads it back. */
public class ExampleActivity extends FragmentActivity implements
        BleCompositeFragment.OnBleCompositeFragmentConnectionListener,
        BleCompositeFragment.OnBleCompositeFragmentDeliveryListener {

    /**
     * Block that the guarded write and read go to; the four-page read starts here too.
     */
    private static final int BLOCK = 4;
    /**
     * Seven 0xFF bytes: the UID that onTagChanged receives when the tag leaves, checked before any
     * order is sent.
     */
    private static final byte[] NO_TAG = {-1, -1, -1, -1, -1, -1, -1};

    private BleCompositeFragment ble;
    /**
     * UID of the last placed tag; the password and write callbacks read it, so it must be set
     * before the password order goes out.
     */
    private byte[] tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ble = new BleCompositeFragment();
        // commitNow attaches the fragment synchronously, so the listeners and the scan below are
        // set on a fragment that is already added.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, ble, "ble").commitNow();
        ble.setConnectionListener(this);
        ble.setDeliveryListener(this);
        ble.scanL5Device();
    }

    private static String hex(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    private static void print(String what, byte[] data) {
        System.out.println(what + (data == null ? "" : " " + hex(data)));
    }

    @Override public void onScanResult(int callbackType, ScanResult result) {
        print("scan result: " + result.getDevice().getName() + " " + result.getDevice().getAddress(), null);
    }
    @Override public void onBatchScanResults(List<ScanResult> results) { print("batch scan results: " + results.size(), null); }
    @Override public void onScanFailed(int errorCode) { print("scan failed: " + errorCode, null); }
    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        print("connection: state " + newState + ", status " + status, null);
    }
    @Override public void onReadyBLE() {
        print("ready", null);
        ble.requestUID();
    }
    @Override public void onUID(byte[] uid) { print("reader UID:", uid); }
    @Override public void onTagChanged(byte[] uid) {
        if (Arrays.equals(uid, NO_TAG)) {
            print("tag released", null);
            return;
        }
        print("tag UID:", uid);
        // Stored before the order, since onPassDelivery can run during makePassSetOrder and calls
        // getPass(tag).
        tag = uid;
        ble.makePassSetOrder(tag);
    }
    @Override public void onPassDelivery(boolean isSuccess, byte[] info) {
        print("password " + hex(BleCompositeFragment.getPass(tag)) + " set: " + isSuccess + ",", info);
        // The data written is the UID's bytes 3 to 6: for 04A1B2C3D4E5F6 it is C3D4E5F6.
        if (isSuccess) ble.makeWriteOrderWithPass(BLOCK, Arrays.copyOfRange(tag, 3, 7), tag);
    }
    @Override public void onWriteDelivery(int startBlock) {
        print("written: block " + startBlock, null);
        ble.makeReadOrderWithPass(startBlock, tag);
    }
    @Override public void onReadDelivery(int startBlock, byte[] data) {
        print("read: block " + startBlock, data);
        // false leaves the static-page flag clear in the four-page read order.
        ble.makeLongReadOrder(startBlock, false);
    }
    @Override public void onLongReadDelivery(int startBlock, byte[] data) { print("4 pages from block " + startBlock + ":", data); }
    @Override public void onLongWriteDelivery(int startBlock) { print("4 pages written from block " + startBlock, null); }
    @Override public void onErrorDelivery() { print("error", null); }
    @Override public void onReadErrorDelivery() { print("read refused", null); }
    @Override public void onWriteErrorDelivery() { print("write refused", null); }
    @Override public void onRename() { print("renamed", null); }
}
