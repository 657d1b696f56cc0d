/*
 * Drives a BLE tag reader from a dialog fragment: it scans for devices advertising
 * PRI_SERVICE_UUID, connects over GATT and turns tag commands into byte frames written to the
 * write characteristic. A scan result leads to connectGatt, and the GATT callback then stores the
 * BluetoothGatt, discovers services, caches the three characteristics and enables notifications
 * before onReadyBLE is reported. Reader replies arrive as notifications and are dispatched by
 * their first byte to deliveryListener, while UID reads and renames go through the RW
 * characteristic. The make*Order methods, requestUID and rename all use the shared mBleGatt and
 * cached characteristics, so they belong after onReadyBLE.
 */
package tallenia.co.jp.l5touchrw;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleCompositeFragment extends AppCompatDialogFragment {

    private BluetoothManager mBleManager;
    private BluetoothAdapter mBleAdapter;
    private BluetoothLeScanner leScanner;
    /**
     * Set when the connection reaches STATE_CONNECTED and cleared on STATE_DISCONNECTED or by
     * disconnect(); every command method writes through it.
     */
    private BluetoothGatt mBleGatt;
    private String localName = "";
    /**
     * Consulted only while isFiltering is true; enableFilteringForConnection and
     * disableFilteringForConnection always change the pair together.
     */
    private String filteringLocalName = null;
    private boolean isFiltering = false;

    /**
     * When true, the scan callback connects to the first acceptable result by itself; when false,
     * results are only forwarded and connectDevice must be called.
     */
    private boolean autoConnection = true;

    private BluetoothGattCharacteristic rwBleCharacteristic;
    private BluetoothGattCharacteristic notifyBleCharacteristic;
    private BluetoothGattCharacteristic writeBleCharacteristic;

    private static final String PRI_SERVICE_UUID = "0000D0FF-3C17-D293-8E48-14FE2E4DA212";
    private static final String SERVICE_UUID = "0000FFD0-BB29-456D-989D-C44D07F6F6A6";
    private static final String RW_UUID = "0000FFD1-BB29-456D-989D-C44D07F6F6A6";
    private static final String NOTIFY_UUID = "0000FFD2-BB29-456D-989D-C44D07F6F6A6";
    private static final String WRITE_UUID = "0000FFD3-BB29-456D-989D-C44D07F6F6A6";
    private static final String CHARACTERISTIC_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Opcodes placed in byte 0 of each frame written to the write characteristic.
     */
    static final byte READ_ORDER = -128; //0x80
    static final byte WRITE_ORDER = -127; //0x81
    static final byte READ_WITH_PASS_ORDER = -126; //0x82
    static final byte WRITE_WITH_PASS_ORDER = -125; //0x83
    static final byte PASS_ORDER = -124; //0x84
    static final byte READ4PAGE_ORDER = -123; //0x85
    static final byte WRITE4PAGE_ORDER = -122; //0x86

    /**
     * Values matched against byte 0 of a notification; READ_DELIVERY through WRITE4PAGE_DELIVERY
     * hold the same values as the matching *_ORDER constants.
     */
    static final byte ERROR_DELIVERY = -1; //0xFF
    static final byte TIMEOUT_DELIVERY = -2; //0xFE
    static final byte READ_DELIVERY = -126; //0x82
    static final byte WRITE_DELIVERY = -125; //0x83
    static final byte PASS_DELIVERY = -124; //0x84
    static final byte READ4PAGE_DELIVERY = -123; //0x85
    static final byte WRITE4PAGE_DELIVERY = -122; //0x86
    static final byte TAG_DETECTED_DELIVERY = 0x03; //0x03
    static final byte TAG_RELEASED_DELIVERY = 0x04; //0x04

    /**
     * Seven bytes, the same length as a detected UID, passed to onTagChanged when a tag is
     * released.
     */
    static final byte[] EMPTY_TAG = {ERROR_DELIVERY,ERROR_DELIVERY,ERROR_DELIVERY,ERROR_DELIVERY,ERROR_DELIVERY,ERROR_DELIVERY,ERROR_DELIVERY};

    /**
     * Both listeners are called from the callbacks without a null check, so they need to be set
     * before scanning or connecting.
     */
    OnBleCompositeFragmentConnectionListener connectionlistener = null;
    OnBleCompositeFragmentDeliveryListener deliveryListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scanner is cached here; if it is null, scanning stays off until refreshLeScanner
        // fetches it again.
        mBleManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBleAdapter = mBleManager.getAdapter();
        leScanner = mBleAdapter.getBluetoothLeScanner();

        if (!(mBleAdapter == null)){
            if (!mBleAdapter.isEnabled()) {

            }
        }

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Every result is forwarded to the listener before any auto-connect decision is
                // made.
                connectionlistener.onScanResult(callbackType,result);
                if (autoConnection){
                    BluetoothDevice device = result.getDevice();

                    if (isFiltering) {
                        // The filter string is the receiver of equals, so a device with a null
                        // name simply fails the match.
                        if (filteringLocalName.equals(device.getName())) {
                            // Stopping the scan before connecting keeps later results from
                            // starting a second connection.
                            leScanner.stopScan(scanCallback);
                            localName = device.getName();
                            device.connectGatt(getActivity().getApplicationContext(), false, mGattCallback);
                        }
                    } else {
                        leScanner.stopScan(scanCallback);
                        localName = device.getName();
                        device.connectGatt(getActivity().getApplicationContext(), false, mGattCallback);
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                connectionlistener.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                connectionlistener.onScanFailed(errorCode);
            }
        };

        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // Other states such as connecting change nothing here, but the listener is still
                // told about them below.
                switch (newState){
                    case BluetoothProfile.STATE_CONNECTED:
                        mBleGatt = gatt;
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Closing releases the GATT client; nulling the field makes a later
                        // disconnect() call do nothing.
                        gatt.close();
                        mBleGatt = null;
                        break;
                }

                connectionlistener.onConnectionStateChange(gatt,status,newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // On a failed discovery nothing is cached and onReadyBLE is never reported.
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService bgs = gatt.getService(UUID.fromString(SERVICE_UUID));
                    if(bgs != null){
                        rwBleCharacteristic = bgs.getCharacteristic(UUID.fromString(RW_UUID));
                        writeBleCharacteristic = bgs.getCharacteristic(UUID.fromString(WRITE_UUID));
                        notifyBleCharacteristic = bgs.getCharacteristic(UUID.fromString(NOTIFY_UUID));
                        // If the notify characteristic is missing, readiness is still reported but
                        // no replies will arrive.
                        if (notifyBleCharacteristic != null) {
                            // Notifications need both the local enable and a write of
                            // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor on
                            // the device.
                            mBleGatt.setCharacteristicNotification(notifyBleCharacteristic, true);
                            BluetoothGattDescriptor descriptor = notifyBleCharacteristic.getDescriptor(UUID.fromString(CHARACTERISTIC_CONFIG_UUID));
                            bleWriteDescriptor(mBleGatt,descriptor,BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }
                        mBleAdapter.cancelDiscovery();
                        connectionlistener.onReadyBLE();
                    }
                }
            }

            private void onCharacteristicChangedInternal(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
                byte[] subByte;
                // UUID.toString yields lowercase hex while the constants are uppercase, so the
                // string is upper-cased for the case labels to match.
                switch (characteristic.getUuid().toString().toUpperCase()) {
                    case NOTIFY_UUID:
                        switch (data[0]) {
                            case ERROR_DELIVERY:
                                // For an error notification, byte 1 holds the opcode that failed;
                                // for example {0xFF, 0x82} goes to onReadErrorDelivery, and a
                                // failed PASS_ORDER is reported as onPassDelivery(false) with two
                                // 0xFF bytes.
                                switch (data[1]) {
                                    case READ_WITH_PASS_ORDER:
                                        deliveryListener.onReadErrorDelivery();
                                        break;
                                    case WRITE_WITH_PASS_ORDER:
                                        deliveryListener.onWriteErrorDelivery();
                                        break;
                                    case PASS_ORDER:
                                        deliveryListener.onPassDelivery(false, new byte[]{ERROR_DELIVERY, ERROR_DELIVERY});
                                        break;
                                    default:
                                        deliveryListener.onErrorDelivery();
                                }
                                break;
                            case TIMEOUT_DELIVERY:
                                deliveryListener.onErrorDelivery();
                                break;
                            case TAG_DETECTED_DELIVERY:
                                // Copies the seven UID bytes at indexes 1 to 7, so this
                                // notification carries at least 8 bytes.
                                subByte = new byte[]{data[1],data[2],data[3],data[4],data[5],data[6],data[7]};
                                deliveryListener.onTagChanged(subByte);
                                break;
                            case TAG_RELEASED_DELIVERY:
                                deliveryListener.onTagChanged(EMPTY_TAG);
                                break;
                            case READ_DELIVERY:
                                // Byte 1 is the block and bytes 2 to 5 its data; the mask turns a
                                // block byte of 0xC8 into 200 instead of -56.
                                subByte = new byte[]{data[2],data[3],data[4],data[5]};
                                deliveryListener.onReadDelivery(data[1] & 0xFF,subByte);
                                break;
                            case WRITE_DELIVERY:
                                deliveryListener.onWriteDelivery(data[1] & 0xFF);
                                break;
                            case PASS_DELIVERY:
                                subByte = new byte[]{data[1], data[2]};
                                deliveryListener.onPassDelivery(true, subByte);
                                break;
                            case READ4PAGE_DELIVERY:
                                // Bytes 2 to 17 hold sixteen data bytes, so the notification is at
                                // least 18 bytes long.
                                subByte = new byte[]{data[2],data[3],data[4],data[5],data[6],data[7],data[8],data[9],data[10],data[11],data[12],data[13],data[14],data[15],data[16],data[17]};
                                deliveryListener.onLongReadDelivery(data[1] & 0xFF,subByte);
                                break;
                            case WRITE4PAGE_DELIVERY:
                                deliveryListener.onLongWriteDelivery(data[1] & 0xFF);
                                break;
                        }
                        break;
                }

            }

            private void onCharacteristicReadInternal (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
                byte[] subByte;
                switch (characteristic.getUuid().toString().toUpperCase()) {
                    case RW_UUID:
                        // The UID is taken from bytes 2 to 8; reads shorter than 9 bytes are
                        // dropped without a callback.
                        if (data.length < 9) break;
                        subByte = new byte[]{data[2], data[3], data[4], data[5], data[6], data[7], data[8]};
                        deliveryListener.onUID(subByte);
                        break;
                }
            }

            // Form used before API 33, where the value is read from the characteristic; the
            // overload below receives it as a parameter on API 33 and later, and both feed the
            // same parser.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                onCharacteristicChangedInternal(gatt,characteristic,characteristic.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                onCharacteristicChangedInternal(gatt,characteristic,value);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // Only successful reads are parsed; a failed read produces no listener call.
                if (status == BluetoothGatt.GATT_SUCCESS) onCharacteristicReadInternal(gatt,characteristic,characteristic.getValue());
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) onCharacteristicReadInternal(gatt,characteristic,value);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Only writes to the RW characteristic (renames) are reported; command writes get
                // their answers as notifications instead.
                switch (characteristic.getUuid().toString().toUpperCase()) {
                    case RW_UUID:
                        deliveryListener.onRename();
                        break;
                }

            }
        };
    }


    /**
     * From API 33 the value is passed with the write call; older versions store it in the
     * characteristic first and then write, using the default write type in the API 33 path.
     */
    static private void bleWriteCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }
    }

    static private void bleWriteDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, data);
        } else {
            descriptor.setValue(data);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Both callbacks are created in onCreate, so scanning or connecting before onCreate passes
     * null.
     */
    private ScanCallback scanCallback;
    private BluetoothGattCallback mGattCallback;

    public void setDeliveryListener(OnBleCompositeFragmentDeliveryListener listener){
        deliveryListener  = listener;
    }

    public void setConnectionListener(OnBleCompositeFragmentConnectionListener listener){
        connectionlistener = listener;
    }

    /**
     * Returns false only when no scanner is available; true means startScan was called, and a
     * failure then arrives through onScanFailed.
     */
    private boolean scanProcess (){
        if (leScanner == null)return false;
        // Only devices advertising PRI_SERVICE_UUID reach the scan callback.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(PRI_SERVICE_UUID))).build();
        ArrayList<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        ScanSettings settings = builder.build();
        leScanner.startScan(filters, settings, scanCallback);
        return true;
    }

    /**
     * Starts a scan that connects automatically.
     */
    public boolean scanL5Device(){
        autoConnection = true;
        return scanProcess();
    }
    /**
     * Starts a scan; with false, results are only forwarded to the connection listener.
     */
    public boolean scanL5Device(boolean autoConnect){
        autoConnection = autoConnect;
        return scanProcess();
    }

    public void stopScanning(){
        if (leScanner == null)return;
        leScanner.stopScan(scanCallback);
    }

    /**
     * For manual connection, such as a device picked from onScanResult when auto-connect is off;
     * the GATT callback then carries on as with an automatic connection.
     */
    public void connectDevice(BluetoothDevice device) {
        localName = device.getName();
        BluetoothGatt gatt = device.connectGatt(getActivity().getApplicationContext(), false, mGattCallback);
        Log.d("debug", gatt.toString());
    }

    /**
     * Disconnects and closes at once; with the field nulled, the disconnected branch of the
     * callback does not touch it again.
     */
    public void disconnect() {
        if (mBleGatt != null) {
            mBleGatt.disconnect();
            mBleGatt.close();
            mBleGatt = null;
        }
    }

    public void enableFilteringForConnection(String filter) {
        filteringLocalName = filter;
        isFiltering = true;
    }

    public void disableFilteringForConnection() {
        filteringLocalName = null;
        isFiltering = false;
    }

    // Derives the 4-byte tag password from the 7-byte tag UID
    static public byte[] getPass(@NonNull byte[] tag){
        byte[] pass = {0x00,0x00,0x00,0x00};
        // Any other length returns the initial zeroed array without the mask below.
        if (tag.length != 7)return pass;

        // The lowest bit of the last UID byte picks the byte pairing; for UID {1,2,3,4,5,6,7} it
        // is set, giving {4, 1^5, 2^6, 3^7} = {4,4,4,4}.
        if ((tag[6] & 0x01) == 0x01) {
            pass[0] = tag[3];
            pass[1] = (byte) (tag[0] ^ tag[4]);
            pass[2] = (byte) (tag[1] ^ tag[5]);
            pass[3] = (byte) (tag[2] ^ tag[6]);
        } else {
            pass[0] = tag[6];
            pass[1] = (byte) (tag[0] ^ tag[5]);
            pass[2] = (byte) (tag[1] ^ tag[4]);
            pass[3] = (byte) (tag[2] ^ tag[3]);
        }

        // Each byte is XORed with a fixed mask; the example above becomes {0xC9, 0xC3, 0xA7,
        // 0x6D}.
        pass[0] = (byte) (pass[0] ^ 0xCD);
        pass[1] = (byte) (pass[1] ^ 0xC7);
        pass[2] = (byte) (pass[2] ^ 0xA3);
        pass[3] = (byte) (pass[3] ^ 0x69);

        return pass;
    }

    /**
     * Builds a 6-byte frame: opcode, start block, then the four password bytes from getPass; the
     * reply comes back as READ_DELIVERY or an error notification.
     */
    public void makeReadOrderWithPass(int startBlock,byte[] tag) {
        int bindex = 0;
        byte[] order = new byte[6];

        byte[] pass = getPass(tag);

        order[bindex] = READ_WITH_PASS_ORDER;
        bindex++;
        // The cast keeps only the low 8 bits, so a block of 300 is sent as 44.
        order[bindex] = (byte) startBlock;
        bindex++;
        order[bindex] = pass[0];
        bindex++;
        order[bindex] = pass[1];
        bindex++;
        order[bindex] = pass[2];
        bindex++;
        order[bindex] = pass[3];
        bindex++;

        bleWriteCharacteristic(mBleGatt,writeBleCharacteristic,order);
    }

    /**
     * Builds a 3-byte frame: opcode, start block and a flag byte; the sixteen bytes read return
     * through onLongReadDelivery.
     */
    public void makeLongReadOrder(int startBlock,boolean isStaticPageUse){
        int bindex = 0;
        byte[] order = new byte[3];

        order[bindex] = READ4PAGE_ORDER;
        bindex++;
        order[bindex] = (byte) startBlock;
        bindex++;
        order[bindex] = 0x00;
        bindex++;

        // The flag byte becomes 0x01 when isStaticPageUse is set and stays 0x00 otherwise.
        if(isStaticPageUse) {
            order[2] = 0x01;
        }
        bleWriteCharacteristic(mBleGatt,writeBleCharacteristic,order);
    }

    /**
     * Builds a 19-byte frame: opcode, start block, sixteen bytes from data and a flag byte at
     * index 18, so data needs at least 16 bytes.
     */
    public void makeLongWriteOrder(int startBlock,byte[] data,boolean isStaticPageUse){
        int bindex = 0;
        byte[] order = new byte[19];

        order[bindex] = WRITE4PAGE_ORDER;
        bindex++;
        order[bindex] = (byte) startBlock;
        bindex++;
        order[bindex] = data[0];
        bindex++;
        order[bindex] = data[1];
        bindex++;
        order[bindex] = data[2];
        bindex++;
        order[bindex] = data[3];
        bindex++;
        order[bindex] = data[4];
        bindex++;
        order[bindex] = data[5];
        bindex++;
        order[bindex] = data[6];
        bindex++;
        order[bindex] = data[7];
        bindex++;
        order[bindex] = data[8];
        bindex++;
        order[bindex] = data[9];
        bindex++;
        order[bindex] = data[10];
        bindex++;
        order[bindex] = data[11];
        bindex++;
        order[bindex] = data[12];
        bindex++;
        order[bindex] = data[13];
        bindex++;
        order[bindex] = data[14];
        bindex++;
        order[bindex] = data[15];
        bindex++;
        // Same flag rule as makeLongReadOrder: 0x01 for isStaticPageUse, otherwise 0x00.
        order[18] = 0x00;

        if(isStaticPageUse) {
            order[18] = 0x01;
        }
        bleWriteCharacteristic(mBleGatt,writeBleCharacteristic,order);
    }

    /**
     * Two-byte frame of opcode and start block; the four bytes read come back through
     * onReadDelivery.
     */
    public void makeReadOrder(int startBlock) {
        int bindex = 0;
        byte[] order = new byte[2];

        order[bindex] = READ_ORDER;
        bindex++;
        order[bindex] = (byte) startBlock;
        bindex++;

        bleWriteCharacteristic(mBleGatt,writeBleCharacteristic,order);
    }

    /**
     * Six-byte frame: opcode, start block and the first four bytes of data, so data needs at least
     * 4 bytes.
     */
    public void makeWriteOrder(int startBlock,byte[] data) {
        int bindex = 0;
        byte[] order = new byte[6];

        order[bindex] = WRITE_ORDER;
        bindex++;
        order[bindex] = (byte) startBlock;
        bindex++;
        order[bindex] = data[0];
        bindex++;
        order[bindex] = data[1];
        bindex++;
        order[bindex] = data[2];
        bindex++;
        order[bindex] = data[3];
        bindex++;

        bleWriteCharacteristic(mBleGatt,writeBleCharacteristic,order);
    }

    /**
     * Ten-byte frame: opcode, start block, four data bytes, then the four password bytes derived
     * from tag.
     */
    public void makeWriteOrderWithPass(int startBlock,byte[] data,byte[] tag) {
        int bindex = 0;
        byte[] order = new byte[10];

        byte[] pass = getPass(tag);

        order[bindex] = WRITE_WITH_PASS_ORDER;
        bindex++;
        order[bindex] = (byte) startBlock;
        bindex++;
        order[bindex] = data[0];
        bindex++;
        order[bindex] = data[1];
        bindex++;
        order[bindex] = data[2];
        bindex++;
        order[bindex] = data[3];
        bindex++;
        order[bindex] = pass[0];
        bindex++;
        order[bindex] = pass[1];
        bindex++;
        order[bindex] = pass[2];
        bindex++;
        order[bindex] = pass[3];
        bindex++;

        bleWriteCharacteristic(mBleGatt,writeBleCharacteristic,order);
    }

    /**
     * Five-byte frame of PASS_ORDER and the four bytes getPass derives from tag; the answer
     * arrives as onPassDelivery.
     */
    public void makePassSetOrder(byte[] tag){
        byte[] pass = getPass(tag);
        byte[] order = new byte[5];

        order[0] = PASS_ORDER;
        order[1] = pass[0];
        order[2] = pass[1];
        order[3] = pass[2];
        order[4] = pass[3];

        bleWriteCharacteristic(mBleGatt,writeBleCharacteristic,order);

    }

    /**
     * Writes the name to the RW characteristic, and completion is reported through onRename from
     * the write callback.
     */
    public void rename(String newName){

        try {
            byte[] name = newName.getBytes("UTF-8");
            // The UTF-8 bytes are framed by a 0x00 byte on each side; "AB" becomes {0x00, 0x41,
            // 0x42, 0x00}.
            byte[] labelName = new byte[name.length+2];
            labelName[0] = 0x00;
            labelName[labelName.length-1] = 0x00;
            int bindex = 1;
            for (int i=0;i<name.length;i++) {
                labelName[bindex] = name[i];
                bindex++;
            }
            bleWriteCharacteristic(mBleGatt,rwBleCharacteristic,labelName);
        } catch (Exception e){
            // fallback name "NAME", framed by 0x00 bytes
            byte[] labelName = new byte[]{0x00, 0x4E, 0x41, 0x4D, 0x45, 0x00};
            bleWriteCharacteristic(mBleGatt,rwBleCharacteristic,labelName);
        }

    }

    /**
     * The result arrives asynchronously in the read callback, which passes seven UID bytes to
     * onUID.
     */
    public void requestUID(){
        mBleGatt.readCharacteristic(rwBleCharacteristic);
    }

    /**
     * Fetches the adapter and scanner again, since scanProcess and stopScanning return early while
     * the cached scanner is null.
     */
    public void refreshLeScanner(){
        mBleAdapter = mBleManager.getAdapter();
        leScanner = mBleAdapter.getBluetoothLeScanner();
    }

    /**
     * Receives scan results, connection state changes and onReadyBLE, which marks the point after
     * which commands can be sent.
     */
    public interface OnBleCompositeFragmentConnectionListener {
        void onScanResult(int callbackType, ScanResult result);
        void onBatchScanResults(List<ScanResult> results);
        void onScanFailed(int errorCode);
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        void onReadyBLE();
    }



    /**
     * Receives parsed notifications and RW results; startBlock values arrive as 0 to 255 because
     * of the 0xFF mask.
     */
    public interface OnBleCompositeFragmentDeliveryListener {
        void onUID(byte[] uid);
        void onTagChanged(byte[] uid);
        void onErrorDelivery();
        void onPassDelivery(boolean is_success,byte[] errorInfo);
        void onLongReadDelivery(int startBlock,byte[] data);
        void onLongWriteDelivery(int startBlock);
        void onReadDelivery(int startBlock,byte[] data);
        void onWriteDelivery(int startBlock);
        void onReadErrorDelivery();
        void onWriteErrorDelivery();
        void onRename();
    }
}
