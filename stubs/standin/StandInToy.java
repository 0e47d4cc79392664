package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norbeza.api.ble.encryption.FPBLECrypto;
import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.utilities.FPUtilities;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a BLE toy, a device that is not rebuilt here. It drives Robolectric's Bluetooth
 * shadows as a toy drives the radio: it advertises its type's service UUID and its state to the
 * app's active scans, serves service FFF0 with characteristics FFF1 to FFF8 on each GATT
 * connection, answers reads of its state (FFF1, encrypted with the project's FPBLECrypto and
 * carrying its session key), its infrastructure state (FFF5) and its auxiliary state (FFF8),
 * decrypts and keeps the commands written to FFF2 and FFF4 (refusing one whose session key is
 * stale), notifies its state when the run changes it, and takes a firmware image: it enters
 * transfer mode, reconnects for the new interval, acknowledges each FFF6 packet, checks the image
 * against the start request's size and CRC, and restarts reporting the new version. Its callbacks reach the app
 * asynchronously on the main looper, as the Bluetooth stack delivers them. It sends only what
 * the run set.
 */
public class StandInToy {

    private static final UUID NOTIFY_DESCRIPTOR = FPBLEConstants.NOTIFY_DESCRIPTOR_UUID;

    public final String address;
    public final BluetoothDevice device;
    /** The state that the toy advertises and serves on FFF1. */
    public byte[] state;
    /** FFF5: a byte, the firmware version (little endian) and the bank. */
    public byte[] infrastructure;
    /** FFF8, when the toy has an auxiliary state. */
    public byte[] auxState;
    public int rssi = -50;
    /** While false the toy does not answer a connection attempt; it answers a pending one when it next advertises. */
    public boolean answersConnections = true;

    /** Decrypted commands written to FFF2, and requests written to FFF4, in order. */
    public final List<byte[]> stateCommands = Collections.synchronizedList(new ArrayList<byte[]>());
    public final List<byte[]> infrastructureRequests = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Writes refused because their session key was stale. */
    public int refusedWrites;

    /** Where the toy's state says that a firmware transfer is pending: byte and bit. */
    public int firmwareStateByte = -1;
    public int firmwareStateBit;
    /** The version the toy reports once it restarts with a new image. */
    public int newFirmwareVersion;
    /** The image received on FFF6 since the last start request. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private byte[] obExpectedImage;

    private final UUID obServiceUuid;
    private final FPCypherConfiguration obConfig;
    private final FPBLECrypto obBlockCipher = new FPBLECrypto();
    private final Handler obHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom obRandom = new SecureRandom();
    private final Set<UUID> obNotifying = Collections.synchronizedSet(new HashSet<UUID>());
    private byte[] obSessionKey;
    private BluetoothGatt obGatt;
    private BluetoothGattCallback obAppCallback;
    private BluetoothGattService obService;

    public StandInToy(String arAddress, UUID arServiceUuid, FPCypherConfiguration arConfig, byte[] arState, byte[] arInfrastructure) {
        address = arAddress;
        obServiceUuid = arServiceUuid;
        obConfig = arConfig;
        state = arState;
        infrastructure = arInfrastructure;
        // One plain AES block each way: the toy lays out its own blocks around the session key
        obBlockCipher.loadConfig(new FPCypherConfiguration(arConfig.getAesSize(), 0, arConfig.getAesSize(), arConfig.getAesSize()));
        newSessionKey();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(arAddress);
        shadowOf(device).setGattConnectionInterceptor(this::gattConnectionOpened);
    }

    /**
     * The toy starts a new session, as after a restart: a new key, which it does not notify, and
     * no notification registrations.
     */
    public void newSessionKey() {
        obNotifying.clear();
        obSessionKey = new byte[obConfig.getKeySize()];
        obRandom.nextBytes(obSessionKey);
    }

    /** One advertisement packet, heard by the app's active scans. */
    public void advertise() {
        if (answersConnections && obGatt != null && !isConnected() && !shadowOf(obGatt).isClosed()) {
            answerConnection();
        }
        ScanResult loResult = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord(obServiceUuid, state)), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback lpCallback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            lpCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, loResult);
        }
    }

    /**
     * An advertisement and its scan response: flags, the 128-bit service UUID as AD type 0x06 at
     * index 4, manufacturer data whose state starts at byte 24, and 24 bytes of scan response.
     */
    public static byte[] scanRecord(UUID arServiceUuid, byte[] arState) {
        byte[] rvRecord = new byte[48 + arState.length];
        rvRecord[0] = 2;
        rvRecord[1] = 0x01;
        rvRecord[2] = 0x06;
        rvRecord[3] = 17;
        rvRecord[4] = 0x06;
        ByteBuffer.wrap(rvRecord, 5, 16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(arServiceUuid.getLeastSignificantBits()).putLong(arServiceUuid.getMostSignificantBits());
        rvRecord[21] = (byte) (2 + arState.length);
        rvRecord[22] = (byte) 0xFF;
        System.arraycopy(arState, 0, rvRecord, 24, arState.length);
        return rvRecord;
    }

    /** The run changes the toy's state; a connected app that registered hears it. */
    public void setState(byte[] arState) {
        state = arState.clone();
        notifyIfRegistered("FFF1", encryptedBlock(state));
    }

    public void setAuxState(byte[] arAuxState) {
        auxState = arAuxState.clone();
        notifyIfRegistered("FFF8", encryptedBlock(auxState));
    }

    /** Data notified as it is, as the toy's microphone sends it on FFF7. */
    public void sendSoundData(byte[] arData) {
        notifyIfRegistered("FFF7", arData.clone());
    }

    public boolean isConnected() {
        return obGatt != null && shadowOf(obGatt).isConnected();
    }

    /** The toy drops the link. */
    public void dropConnection() {
        if (isConnected()) {
            shadowOf(obGatt).notifyDisconnection(address);
        }
    }

    private void notifyIfRegistered(String arShortUuid, final byte[] arValue) {
        final BluetoothGattCharacteristic loCharacteristic = characteristic(arShortUuid);
        if (isConnected() && loCharacteristic != null && obNotifying.contains(loCharacteristic.getUuid())) {
            final BluetoothGattCallback loCallback = obAppCallback;
            final BluetoothGatt loGatt = obGatt;
            obHandler.post(() -> {
                loCharacteristic.setValue(arValue);
                loCallback.onCharacteristicChanged(loGatt, loCharacteristic);
            });
        }
    }

    private byte[] encryptedBlock(byte[] arPayload) {
        byte[] loPlain = new byte[obConfig.getAesSize()];
        System.arraycopy(arPayload, 0, loPlain, 0, Math.min(arPayload.length, loPlain.length - obSessionKey.length));
        System.arraycopy(obSessionKey, 0, loPlain, loPlain.length - obSessionKey.length, obSessionKey.length);
        return obBlockCipher.encrypt(loPlain);
    }

    /** The command in a block the app wrote, or null when its session key is not the toy's. */
    private byte[] decryptedCommand(byte[] arBlock) {
        byte[] loPlain = obBlockCipher.decrypt(arBlock);
        if (loPlain == null) {
            return null;
        }
        byte[] loKey = Arrays.copyOfRange(loPlain, loPlain.length - obSessionKey.length, loPlain.length);
        return Arrays.equals(loKey, obSessionKey) ? Arrays.copyOf(loPlain, obConfig.getMasterCmdMaxSize()) : null;
    }

    private static UUID uuid(String arShortUuid) {
        return UUID.fromString("0000" + arShortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private BluetoothGattCharacteristic characteristic(String arShortUuid) {
        return obService == null ? null : obService.getCharacteristic(uuid(arShortUuid));
    }

    private void gattConnectionOpened(BluetoothGatt arGatt) {
        ShadowBluetoothGatt loShadow = shadowOf(arGatt);
        obGatt = arGatt;
        obAppCallback = loShadow.getGattCallback();
        obNotifying.clear();
        obService = new BluetoothGattService(obServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int loRead = BluetoothGattCharacteristic.PROPERTY_READ;
        int loNotify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int loWrite = BluetoothGattCharacteristic.PROPERTY_WRITE;
        addCharacteristic("FFF1", loRead | loNotify);
        addCharacteristic("FFF2", loWrite);
        addCharacteristic("FFF3", loRead | loNotify);
        addCharacteristic("FFF4", loWrite);
        addCharacteristic("FFF5", loRead);
        addCharacteristic("FFF6", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic("FFF7", loNotify);
        if (auxState != null) {
            addCharacteristic("FFF8", loRead | loNotify);
        }
        loShadow.addDiscoverableService(obService);
        for (BluetoothGattCharacteristic lpCharacteristic : obService.getCharacteristics()) {
            loShadow.allowCharacteristicNotification(lpCharacteristic);
        }
        loShadow.setGattCallback(new ToyCallback());
        if (answersConnections) {
            answerConnection();
        }
    }

    private void answerConnection() {
        // posted: connectGatt has not returned to the app yet when the attempt reaches the toy
        final BluetoothGatt loGatt = obGatt;
        obHandler.post(() -> shadowOf(loGatt).notifyConnection(address));
    }

    private void addCharacteristic(String arShortUuid, int arProperties) {
        BluetoothGattCharacteristic loCharacteristic = new BluetoothGattCharacteristic(uuid(arShortUuid), arProperties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((arProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            loCharacteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        // The stack reads only a characteristic that holds a value; the toy answers at read time
        loCharacteristic.setValue(new byte[]{0});
        obService.addCharacteristic(loCharacteristic);
    }

    private byte[] valueFor(BluetoothGattCharacteristic arCharacteristic) {
        String loUuid = arCharacteristic.getUuid().toString().toUpperCase();
        if (loUuid.contains("FFF1")) {
            return encryptedBlock(state);
        } else if (loUuid.contains("FFF5")) {
            return infrastructure.clone();
        } else if (loUuid.contains("FFF8")) {
            return encryptedBlock(auxState);
        }
        return new byte[]{0};
    }

    /** A write reaches the toy: the status it answers with, or null when it does not answer. */
    private Integer written(BluetoothGattCharacteristic arCharacteristic, byte[] arValue) {
        String loUuid = arCharacteristic.getUuid().toString().toUpperCase();
        if (loUuid.contains("FFF6")) {
            firmware.write(arValue, 0, arValue.length);
        } else if (loUuid.contains("FFF2") || loUuid.contains("FFF4")) {
            byte[] loCommand = decryptedCommand(arValue);
            if (loCommand == null) {
                refusedWrites++;
                return BluetoothGatt.GATT_FAILURE;
            }
            (loUuid.contains("FFF2") ? stateCommands : infrastructureRequests).add(loCommand);
            if (loUuid.contains("FFF4")) {
                return firmwareRequest(loCommand);
            }
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The firmware requests: enter transfer mode, new interval, start, verify, restart, cancel. */
    private Integer firmwareRequest(byte[] arRequest) {
        switch (arRequest[0]) {
            case 5:
                setFirmwarePending(true);
                break;
            case 11:
                // the toy takes the new connection interval by reconnecting
                obHandler.postDelayed(this::dropConnection, 500);
                break;
            case 6:
                // size (little endian) and the CRC's two bytes, as FPUtilities.calculateCrc16 gives them
                obExpectedImage = arRequest.clone();
                firmware.reset();
                break;
            case 8:
                return imageMatchesStartRequest() ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
            case 9:
                // the toy restarts with the new image before it answers
                obHandler.postDelayed(this::restartWithNewImage, 5000);
                return null;
            case 7:
                setFirmwarePending(false);
                break;
            default:
                break;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private boolean imageMatchesStartRequest() {
        byte[] loImage = firmware.toByteArray();
        if (obExpectedImage == null) {
            return false;
        }
        int loSize = ByteBuffer.wrap(obExpectedImage, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] loCrc = FPUtilities.calculateCrc16(loImage);
        return loImage.length == loSize && loCrc[3] == obExpectedImage[5] && loCrc[2] == obExpectedImage[6];
    }

    private void setFirmwarePending(boolean arPending) {
        if (firmwareStateByte >= 0) {
            byte[] loState = state.clone();
            loState[firmwareStateByte] = (byte) (arPending ? loState[firmwareStateByte] | (1 << firmwareStateBit)
                    : loState[firmwareStateByte] & ~(1 << firmwareStateBit));
            setState(loState);
        }
    }

    private void restartWithNewImage() {
        dropConnection();
        setFirmwarePending(false);
        infrastructure = new byte[]{0, (byte) newFirmwareVersion, (byte) (newFirmwareVersion >> 8), (byte) (infrastructure[3] == 0 ? 1 : 0)};
        newSessionKey();
    }

    /** The toy loses power: the link drops, a transfer in progress is forgotten. */
    public void powerOff() {
        dropConnection();
        setFirmwarePending(false);
        firmware.reset();
        obExpectedImage = null;
    }

    /** Hands the stack's callbacks to the app on the main looper, answering as the toy. */
    private class ToyCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt arGatt, int arStatus, int arNewState) {
            final BluetoothGattCallback loCallback = obAppCallback;
            obHandler.post(() -> loCallback.onConnectionStateChange(arGatt, arStatus, arNewState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt arGatt, int arStatus) {
            obHandler.post(() -> obAppCallback.onServicesDiscovered(arGatt, arStatus));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt arGatt, BluetoothGattCharacteristic arCharacteristic, byte[] arValue, int arStatus) {
            obHandler.post(() -> {
                arCharacteristic.setValue(valueFor(arCharacteristic));
                obAppCallback.onCharacteristicRead(arGatt, arCharacteristic, arStatus);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt arGatt, BluetoothGattCharacteristic arCharacteristic, int arStatus) {
            byte[] loValue = arCharacteristic.getValue().clone();
            obHandler.post(() -> {
                Integer loStatus = written(arCharacteristic, loValue);
                if (loStatus != null) {
                    obAppCallback.onCharacteristicWrite(arGatt, arCharacteristic, loStatus);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt arGatt, BluetoothGattDescriptor arDescriptor, int arStatus) {
            if (Arrays.equals(arDescriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                obNotifying.add(arDescriptor.getCharacteristic().getUuid());
            }
            obHandler.post(() -> obAppCallback.onDescriptorWrite(arGatt, arDescriptor, arStatus));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt arGatt, int arRssi, int arStatus) {
            // Reports the toy's rssi field and ignores arRssi, where a real link reports the
            // signal strength it measured.
            obHandler.post(() -> obAppCallback.onReadRemoteRssi(arGatt, rssi, arStatus));
        }
    }
}
