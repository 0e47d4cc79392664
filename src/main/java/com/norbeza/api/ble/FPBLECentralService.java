/*
 * Runs as an Android service that scans for Bluetooth LE advertisements, matches the advertised
 * 128-bit service UUID against the configured peripheral types, keeps one FPPeripheral per device
 * address and decides when to connect to one. A scan result goes from the scanner listener through
 * processScan, which filters by address and UUID, to processScanResult, which runs on the
 * main-looper handler and creates or updates the peripheral and may call connectToPeripheral.
 * Connecting stops scanning and arms a 20 second kickstart timer, which later restarts scanning
 * through shouldStartScanning unless a peripheral is connecting or sending firmware. The
 * obScanning flag and the peripheral map are shared by the scan path, the Bluetooth state
 * receiver, the local broadcast receiver and three handler timers. On entering the background,
 * scanning stops and either a repeating wakeup alarm restarts it for a limited duration or, when
 * the config forbids background connections, all peripherals are disconnected.
 */
package com.norbeza.api.ble;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norbeza.api.FPApiApplication;
import com.norbeza.api.R;
import com.norbeza.api.ble.scanning.FPBLEScanListener;
import com.norbeza.api.ble.scanning.FPBLEScanner;
import com.norbeza.api.ble.scanning.FPBLEScannerInterface;
import com.norbeza.api.ble.scanning.FPBLEScannerLegacy;
import com.norbeza.api.config.FPApplicationConfig;
import com.norbeza.api.constants.FPBLEConstants;
import com.norbeza.api.constants.FPBLEPeripheralConstants;
import com.norbeza.api.models.FPModel;
import com.norbeza.api.utilities.FPLogFilter;
import com.norbeza.api.utilities.FPTimer;
import com.norbeza.api.utilities.FPUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Service that scans, connects, and manages Bluetooth LE connections to FP peripherals */
public final class FPBLECentralService extends Service implements FPBLEScanListener {
  private static final String TAG = FPBLECentralService.class.getSimpleName();

  /**
   * Milliseconds after the first scan start during which found peripherals are tracked but never
   * connected to; see hasInitialScanningPeriodTimerTimedOutExpired.
   */
  private static final int FP_INITIAL_SCANNING_TIMEOUT = 5000;
  /**
   * The static alarm receiver reaches the running service through this field; it is set in
   * onCreate and cleared in onDestroy.
   */
  private static FPBLECentralService sBleCentralService;

  // Reference to the BLE scanner
  private FPBLEScannerInterface obBleScanner;
  private FPApplicationConfig obApplicationConfig;
  private BluetoothManager obBluetoothManager;
  private BluetoothAdapter obBluetoothAdapter;
  /**
   * Keyed by Bluetooth device address, the key used by foundNewPeripheral and processScanResult
   * and the value getPeripheral expects. It is nulled in onDestroy; shouldStartScanning recreates
   * it and the watchdog checks it for null.
   */
  private ConcurrentHashMap<String, FPPeripheral> obPeripheralsMap;
  /**
   * Addresses whose advertisement carried no supported service UUID; processScan drops later
   * advertisements from them before any parsing. Entries are only ever added, once per distinct
   * address.
   */
  private List<String> obPeripheralIgnoreFilterList = new ArrayList<>();

  private FPStartScanningKickstartTimer obKickStartTimer;
  private AlarmManager obBleScanAlarmManager;
  private PendingIntent obBleScanAlarmPendingIntent;
  private Handler obHandler;

  /**
   * True from a successful scan start until stopScanning; startScanning uses it to skip a second
   * start and stopScanning to skip a stop when nothing is running.
   */
  boolean obScanning = false;
  private boolean obRunAsForegroundService;

  private FPBleBackgroundScanTimer obBleBackgroundScanTimer;
  private FPBleWatchdogTimer obBleWatchdogTimer;
  /**
   * Wall-clock time of the first scan start in this service's life; Long.MIN_VALUE means scanning
   * has never started. It is set only once, so later restarts do not reopen the settle window.
   */
  private long obInitialScanningStartTimeStamp = Long.MIN_VALUE;
  /**
   * Last result of hasInitialScanningPeriodTimerTimedOutExpired.
   */
  private boolean obInitialScanningPeriodTimerTimedOutExpired = false;
  /**
   * Set through setShouldReEnableBT; while true, the next STATE_OFF broadcast switches Bluetooth
   * back on.
   */
  private boolean obShouldReEnableBT = false;

  /**
   * Repeat interval of the background wakeup alarm in ms; changed only through
   * setBleBackgroundScanInterval, which enforces a 90000 ms minimum.
   */
  private long obBleBackgroundAlarmScanInterval = FPBLEConstants.BACKGROUND_BLE_SCAN_INTERVAL_DEFAULT;
  /**
   * How long a background scan runs before FPBleBackgroundScanTimer stops it; read when that timer
   * is constructed.
   */
  private long obBleBackgroundScanDuration = FPBLEConstants.BACKGROUND_BLE_SCAN_DURATION_DEFAULT;

  private BroadcastReceiver obBluetoothListener =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context arContext, Intent arIntent) {
          // A missing state extra yields ERROR, which falls through to the default branch and does
          // nothing.
          final int loState = arIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
          // A pending re-enable request is consumed on the first STATE_OFF. Scanning starts again
          // on STATE_ON.
          switch (loState) {
            case BluetoothAdapter.STATE_OFF:
              if (obShouldReEnableBT) {
                FPUtilities.setBluetoothState(true);
                obShouldReEnableBT = false;
              }
              break;
            case BluetoothAdapter.STATE_ON:
              FPLogFilter.v(TAG, "Received BT STATE_ON");
              obShouldReEnableBT = false;
              // Peripherals are told Bluetooth is on before scanning starts, and on
              // STATE_TURNING_OFF they are told it is off before the scan is stopped without
              // disconnecting them.
              setBTOnOff(true);
              startScanning();
              break;

            case BluetoothAdapter.STATE_TURNING_OFF:
              FPLogFilter.v(TAG, "Received BT STATE_TURNING_OFF");
              setBTOnOff(false);
              stopScanning(false);
              break;

            default:
              break;
          }
        }
      };

  private BroadcastReceiver obConnectingListener =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context arContext, Intent arIntent) {
          // UPDATE_CONNECTED is also in this receiver's filter but only the SCANNING action has an
          // effect here.
          if (arIntent.getAction().equals(FPBLEConstants.SCANNING)) {
            // A SCANNING broadcast without the extra counts as a start request.
            final boolean loStartScanning = arIntent.getBooleanExtra(FPBLEConstants.START_SCANNING, true);
            if (loStartScanning) {
              shouldStartScanning();
            } else {
              stopScanning(false);
              // The kickstart timer makes scanning resume after 20 s unless something restarts it
              // sooner.
              obKickStartTimer.start();
            }
          }
        }
      };

  @Override
  public final void onCreate() {
    super.onCreate();
    FPLogFilter.d(TAG, TAG + " created");

    // Set before anything else so the alarm receiver can find this instance.
    sBleCentralService = this;

    obPeripheralsMap = new ConcurrentHashMap<>();

    // The config must be in place before startScanning and the scan path, which both read it.
    obApplicationConfig = FPManager.instance().getAppConfig();
    initializeBluetooth();

    obHandler = new Handler(getMainLooper());
    obRunAsForegroundService = false;

    // The system adapter-state broadcast is registered on the real Context through super, because
    // this class's own registerReceiver routes to LocalBroadcastManager, which only carries
    // in-process broadcasts.
    super.registerReceiver(
        obBluetoothListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    IntentFilter loFilter = new IntentFilter();
    loFilter.addAction(FPBLEConstants.SCANNING);
    loFilter.addAction(FPBLEConstants.UPDATE_CONNECTED);
    // Goes through the override below, so only in-process broadcasts reach this receiver.
    registerReceiver(obConnectingListener, loFilter);

    // The scanner type must match the same SDK check in startScanning and stopScanning, which cast
    // getScanner() to ScanCallback or to BluetoothAdapter.LeScanCallback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      obBleScanner = new FPBLEScanner(this);
    } else {
      obBleScanner = new FPBLEScannerLegacy(this);
    }

    // All three timers are given the main-looper handler, the same one processScanResult posts to.
    obBleBackgroundScanTimer = new FPBleBackgroundScanTimer(obHandler);
    obBleWatchdogTimer = new FPBleWatchdogTimer(obHandler);
    obKickStartTimer = new FPStartScanningKickstartTimer(obHandler);

    startScanning();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    FPLogFilter.d(TAG, TAG + " onDestroy() called");

    sBleCentralService = null;

    // Passing true disconnects every peripheral, whether or not a scan is running.
    stopScanning(true);

    // Drops queued work on the handler, such as pending scan-result runnables, before the handler
    // is released.
    obHandler.removeCallbacksAndMessages(null);
    obHandler = null;

    // Each receiver is unregistered the same way it was registered: the Bluetooth one on the real
    // Context, the other through LocalBroadcastManager.
    super.unregisterReceiver(obBluetoothListener);
    unregisterReceiver(obConnectingListener);

    obBluetoothListener = null;
    obConnectingListener = null;

    stopBleScanAlarm();
    obBleWatchdogTimer.stop();
    obKickStartTimer.stop();
    obBleScanner.cleanup();
    obBleScanner = null;
    obPeripheralsMap = null;

    FPManager.instance().setService(null);
  }

  @Override
  public final int onStartCommand(final Intent arIntent, final int arFlags, final int arStartId) {
    FPLogFilter.d(TAG, TAG + " onStartCommand() called");

    // A null intent is what a START_STICKY restart delivers, so the recreated service registers
    // itself with FPManager; it also does so when FPManager holds a different instance.
    if (arIntent == null || FPManager.instance().getCentralService() != this) {
      FPManager.instance().setService(this);
    }

    startScanning();

    return START_STICKY;
  }

  @Override
  public final IBinder onBind(Intent intent) {
    // Binding is not supported; LocalBinder is never handed out here.
    return null;
  }

  /**
   * On failure the manager or adapter field stays null; getBluetoothManager and startScanning call
   * this again on their next use.
   */
  private void initializeBluetooth() {
    FPLogFilter.d(TAG, "initializeBluetooth() called");

    obBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    if (obBluetoothManager == null) {
      FPLogFilter.e(TAG, "Bluetooth manager failed to initialize");
    } else {
      obBluetoothAdapter = obBluetoothManager.getAdapter();
      if (obBluetoothAdapter == null) {
        FPLogFilter.e(TAG, "Bluetooth adapter failed to initialize");
      }
    }
  }

  /**
   * Retries initialisation when either field is null and may still return null if it fails again.
   */
  BluetoothManager getBluetoothManager() {
    FPLogFilter.d(TAG, "getBluetoothManager() called");

    if (obBluetoothManager == null || obBluetoothAdapter == null) {
      FPLogFilter.e(TAG, "BT adapter or BT manager is null");
      initializeBluetooth();
    }
    return obBluetoothManager;
  }

  /**
   * Gate used by the kickstart timer, the legacy retry runnable and SCANNING broadcasts: scanning
   * restarts only if no peripheral is connecting or sending firmware. The map is recreated here in
   * case onDestroy nulled it.
   */
  private void shouldStartScanning() {
    if (obPeripheralsMap == null) {
      obPeripheralsMap = new ConcurrentHashMap<>();
    }


    boolean loStartScanning = true;
    Collection<FPPeripheral> loPeripherals = obPeripheralsMap.values();
    for (FPPeripheral lpPeripheral : loPeripherals) {
      if (lpPeripheral.getConnectionState() == BluetoothProfile.STATE_CONNECTING ||
              lpPeripheral.isSendingFWFile()) {
        // Do not scan while any peripheral is connecting or sending firmware
        loStartScanning = false;
        break;
      }
    }

    if (loStartScanning) {
      startScanning();
    }

  }

  /**
   * With background connections allowed, the repeating alarm takes over scanning; otherwise every
   * peripheral is disconnected.
   */
  void enteredBackground() {
    FPLogFilter.i(TAG, "enteredBackground() called");
    stopScanning(false);
    if (obApplicationConfig.allowConnectionsInBackground()) {
      startBleScanAlarm();
    } else {
      disconnectFromAllPeripherals();
    }
  }

  /**
   * Stopping first forces a fresh scan, since startScanning does nothing when obScanning is
   * already true.
   */
  void enteredForeground() {
    obBleBackgroundScanTimer.stop();
    stopScanning(false);
    startScanning();
  }

  void setShouldReEnableBT(boolean arReEnable) {
    FPLogFilter.i(TAG, "Setting re-enable BT to " + arReEnable);
    obShouldReEnableBT = arReEnable;
  }

  /**
   * Checks run in order: background policy, adapter presence, already scanning, adapter enabled.
   * Only the last branch starts a scan, records the first start time, arms the watchdog and stops
   * the kickstart timer. Returns whether a scan is now considered running.
   */
  private boolean startScanning() {
    boolean rvResult;

    if (!FPApiApplication.instance().foreground() && !obApplicationConfig.allowConnectionsInBackground()) {
      FPLogFilter.v(
          TAG,
          "Will not start scanning because we're in the background and this config does not support background connections");
      rvResult = false;
    } else if (obBluetoothAdapter == null) {
      FPLogFilter.e(TAG, "Cannot start discovery because BT adapter is null");
      rvResult = false;
      // Re-initialises so that a later call can pass this check.
      initializeBluetooth();
    } else if (obScanning) {
      FPLogFilter.d(TAG, "startScanning() called while already scanning");
      obScanning = true;
      rvResult = true;
    } else if (!obBluetoothAdapter.isEnabled()) {
      FPLogFilter.e(TAG, "Cannot start discovery because BT is not enabled on device");
      if(obScanning) {
        stopScanning(false);
      }
      rvResult = false;
    } else {
      FPLogFilter.d(TAG, "startScanning() called");
      // A null filter list makes every advertisement reach the scanner callback; filtering is done
      // in processScan.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        final BluetoothLeScanner loBleScanner = obBluetoothAdapter.getBluetoothLeScanner();
        final ScanSettings loBleScanSettings =
            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        loBleScanner.startScan(
            null, loBleScanSettings, (ScanCallback) obBleScanner.getScanner());
          obScanning = true;
      } else {
        // The legacy API reports start success as a boolean; the Lollipop path sets obScanning
        // without one.
        obScanning = obBluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) obBleScanner.getScanner());

        if (!obScanning) {
          FPLogFilter.e(TAG, "Could not start scanning");
          // obScanning is forced true so stopScanning, which returns early when not scanning,
          // really unregisters the callback; a retry through shouldStartScanning is then posted
          // for 3000 ms later.
          obScanning = true;
          stopScanning(false);
          new android.os.Handler(Looper.getMainLooper())
                  .postDelayed(
                          new Runnable() {
                            public void run() {
                              shouldStartScanning();
                            }
                          },
                          3000);

        }
      }
      if (obInitialScanningStartTimeStamp == Long.MIN_VALUE) {
        obInitialScanningStartTimeStamp = System.currentTimeMillis();
      }
      obBleWatchdogTimer.start();
      obKickStartTimer.stop();
      FPLogFilter.v(TAG, "Scanning started");
      // False on the legacy path when the start failed, true otherwise.
      rvResult = obScanning ;
    }
    return rvResult;
  }

  /**
   * Stops the platform scan only when obScanning is set, then clears it; arDisconnect additionally
   * disconnects all peripherals.
   */
  private void stopScanning(boolean arDisconnect) {
    if (obBleScanner == null) {
      FPLogFilter.e(TAG, "Ble Scanner is null");
    } else if (!obScanning) {
      FPLogFilter.d(TAG, "Not scanning");
    } else {
      FPLogFilter.v(TAG, "stopScanning() called with disconnect " + arDisconnect);
      // A NullPointerException while stopping is caught so the watchdog and flag below are still
      // reset.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          BluetoothLeScanner loBleScanner = obBluetoothAdapter.getBluetoothLeScanner();
          loBleScanner.stopScan((ScanCallback) obBleScanner.getScanner());
        } else {
          obBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) obBleScanner.getScanner());
        }
      } catch (NullPointerException arE) {
        FPLogFilter.e(TAG, "Null pointer while stopping BLE scan");
      }
      obBleWatchdogTimer.stop();
      obScanning = false;
      FPLogFilter.v(TAG, "Scanning stopped");
    }
    // Peripherals are let go whether or not a scan was running, e.g. after a connect stopped it.
    if (arDisconnect) {
      disconnectFromAllPeripherals();
    }
  }

  /**
   * Peripherals already in STATE_DISCONNECTED are skipped.
   */
  private void disconnectFromAllPeripherals() {
    FPLogFilter.v(TAG, "disconnectFromAllPeripherals() called");

    for (FPPeripheral lpPeripheral : obPeripheralsMap.values()) {
      if (lpPeripheral.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
        lpPeripheral.disconnect();
      }
    }
  }

  /**
   * A peripheral counts if connected, connecting or holding a pending connection task; for example
   * one CONNECTED and one with a pending task give 2. connectToPeripheral uses this to block a
   * second connection when multiple connections are not supported.
   */
  public int getNumberOfConnectedOrConnectingPeripherals() {
    int rvNumberOfConnectedOrConnectingPeripherals = 0;
    for (FPPeripheral lpPeripheral : obPeripheralsMap.values()) {
      if (lpPeripheral.getConnectionState() == BluetoothProfile.STATE_CONNECTED
          || lpPeripheral.getConnectionState() == BluetoothProfile.STATE_CONNECTING
          || lpPeripheral.isConnectionTaskPending()) {
        rvNumberOfConnectedOrConnectingPeripherals++;
      }
    }
    return rvNumberOfConnectedOrConnectingPeripherals;
  }

  @Override
  public void processScan(BluetoothDevice arDevice, int arRSSI, byte[] arScanRecord) {
    String loDeviceAddress = arDevice.getAddress();
    if (obPeripheralIgnoreFilterList.contains(loDeviceAddress)) {
      return;
    }

    if (arScanRecord == null) {
      FPLogFilter.e(TAG, "Scan record is null");
    } else if (arScanRecord.length < 48) {
      FPLogFilter.e(TAG, "Scan record is too short");
    } else {
      final FPBLEConstants.PERIPHERAL_TYPE loPeripheralType =
          peripheralTypeForServiceUuid(arScanRecord);
      if (loPeripheralType != null) {
        processScanResult(arDevice, arRSSI, arScanRecord, loDeviceAddress, loPeripheralType);
      } else {
        // From now on this address is dropped at the top of this method.
        obPeripheralIgnoreFilterList.add(loDeviceAddress);
      }
    }
  }

  @Override
  public void scanFailed(int arErrorCode) {
    FPLogFilter.e(TAG, "scanFailed with error " + arErrorCode);
    stopScanning(false);
    obKickStartTimer.start();
  }

  /**
   * Reads the byte at fixed offset 4 as an AD type and parses only when it is 0x06, the Bluetooth
   * AD type for an incomplete list of 128-bit service UUIDs. Only the first UUID, the 16 bytes
   * from offset 5, is compared; other layouts return null.
   */
  private FPBLEConstants.PERIPHERAL_TYPE peripheralTypeForServiceUuid(byte[] arAdvertisedData) {
    int loOffset = 4;
    int loType;
    FPBLEConstants.PERIPHERAL_TYPE rvPeripheralType = null;
    loType = arAdvertisedData[loOffset++];
    if (loType == 0x06) {
      // BLE sends a 128-bit UUID little-endian, so the first long read holds the UUID's low 64
      // bits and the second holds its high 64 bits.
      ByteBuffer loBuffer =
          ByteBuffer.wrap(arAdvertisedData, loOffset, 16).order(ByteOrder.LITTLE_ENDIAN);

      final long loAdvertisedLsBits = loBuffer.getLong();
      final long loAdvertisedMsBits = loBuffer.getLong();

      // Loop through all peripheral types to see if this service uuid is for a
      // supported peripheral type
      for (FPBLEConstants.PERIPHERAL_TYPE lpPeripheralType :
          obApplicationConfig.getSupportedPeripherals()) {
        final UUID lpServiceUuid = lpPeripheralType.getServiceUuid();
        final long lpUuidMsBits = lpServiceUuid.getMostSignificantBits();
        final long lpUuidLsBits = lpServiceUuid.getLeastSignificantBits();

        // Both halves must match; the config's first matching type wins.
        if (lpUuidMsBits == loAdvertisedMsBits && lpUuidLsBits == loAdvertisedLsBits) {
          rvPeripheralType = lpPeripheralType;
          break;
        }
      }
    }
    return rvPeripheralType;
  }

  /**
   * All work is posted to the main-looper handler. A new address is registered and maybe
   * connected; a known disconnected peripheral is updated and maybe connected; any other known
   * peripheral only has its values updated.
   */
  private void processScanResult(
      BluetoothDevice arDevice,
      int arRSSI,
      byte[] arScanRecord,
      String arAddress,
      FPBLEConstants.PERIPHERAL_TYPE arPeripheralType) {
    Runnable loRunnable =
        new Runnable() {
          @Override
          public void run() {
            // Keeps bytes 24 up to length minus 24; a 48-byte record gives an empty array and a
            // 62-byte record gives bytes 24 to 37, 14 bytes.
            byte[] loTrimmedScanRecord =
                Arrays.copyOfRange(arScanRecord, 24, arScanRecord.length - 24);
            FPPeripheral loPeripheral = obPeripheralsMap.get(arAddress);
            if (loPeripheral == null) {
              FPLogFilter.d(
                  TAG,
                  "Found new device with advertisement "
                      + FPUtilities.byteArrayToHex(loTrimmedScanRecord)
                      + " and address "
                      + arAddress);
              // The model is keyed by the device address, the same key as the peripheral map.
              FPModel loModelForPeripheral =
                  FPManager.instance().getOrCreateModel(arAddress, arPeripheralType);
              loPeripheral = new FPPeripheral(arDevice, loModelForPeripheral, arPeripheralType);
              loPeripheral.setBluetoothManager(obBluetoothManager);
              // The peripheral is stored and announced before any connect check, so it is tracked
              // even when it is not connected now.
              foundNewPeripheral(loPeripheral);

              FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS loConnectionStatus =
                  loPeripheral.getGattStatusFromPayload(loTrimmedScanRecord, false);
              // No connect is tried when the payload reports GATT_SERVER_CONNECTED or during the
              // first 5000 ms after scanning first started.
              if (loConnectionStatus
                      != FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS
                          .GATT_SERVER_CONNECTED
                  && hasInitialScanningPeriodTimerTimedOutExpired()) {
                final boolean loPairing;
                // Pairing is assumed when the config does not require pairing mode or the payload
                // reports GATT_SERVER_PAIRING; for example, a config that requires pairing and a
                // payload in any other state gives false.
                if (!obApplicationConfig.doesRequiresPairingMode()
                    || loConnectionStatus
                        == FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS
                            .GATT_SERVER_PAIRING) {
                  loPairing = true;
                } else {
                  loPairing = false;
                }
                // A new peripheral gets its broadcast values here only when the checks above
                // passed; a known disconnected one is updated before the checks.
                loPeripheral.updateValuesFromBroadcastPayload(loTrimmedScanRecord);

                if (loPeripheral.canConnect(arRSSI, loPairing)) {
                  connectToPeripheral(loPeripheral);
                }
              }

            } else if (loPeripheral.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
              loPeripheral.updateValuesFromBroadcastPayload(loTrimmedScanRecord);

              FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS loConnectionStatus =
                  loPeripheral.getGattStatusFromPayload(loTrimmedScanRecord, false);
              if (loConnectionStatus
                      != FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS
                          .GATT_SERVER_CONNECTED
                  && hasInitialScanningPeriodTimerTimedOutExpired()) {
                final boolean loPairing;
                if (!obApplicationConfig.doesRequiresPairingMode()
                    || loConnectionStatus
                        == FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS
                            .GATT_SERVER_PAIRING) {
                  loPairing = true;
                } else {
                  loPairing = false;
                }

                if (loPeripheral.canConnect(arRSSI, loPairing)) {
                  FPLogFilter.v(
                      TAG,
                      "Found device with advertisement "
                          + FPUtilities.byteArrayToHex(loTrimmedScanRecord));
                  FPLogFilter.i(
                      TAG,
                      "Device with address " + arAddress + " became connectable. Will try to connect");
                  connectToPeripheral(loPeripheral);
                }
              }
            } else {
              // Connected or connecting peripherals only have their values refreshed from the
              // advertisement.
              loPeripheral.updateValuesFromBroadcastPayload(loTrimmedScanRecord);
            }
          }
        };

    obHandler.post(loRunnable);
  }

  /**
   * The model's UUID is used as the peripheral map key, so it must be the device address.
   * startToPair(true) is called even when no connection is started afterwards.
   */
  void connect(FPModel arModelToConnectTo) {
    Log.i(TAG, "connect() called for " + arModelToConnectTo.getUUID());
    final FPPeripheral loPeripheral = getPeripheral(arModelToConnectTo.getUUID());
    if (loPeripheral != null) {
      loPeripheral.startToPair(true);
      if (loPeripheral.canConnect(FPBLEConstants.RSSI_UNKNOWN, false)
          && loPeripheral.getGattConnectionStatus()
              != FPBLEPeripheralConstants.GATT_SERVER_CONNECTION_STATUS.GATT_SERVER_CONNECTED
          && arModelToConnectTo.supportsPowerSaving()
          && arModelToConnectTo.shouldConnect()) {
        connectToPeripheral(loPeripheral);
      }
    }
  }

  /**
   * Does nothing in the background without background support, or when a single-connection config
   * already counts a connected, connecting or pending peripheral. Otherwise scanning stops before
   * connecting and the kickstart timer brings it back after 20 s.
   */
  private void connectToPeripheral(FPPeripheral arPeripheral) {
    if (!obApplicationConfig.allowConnectionsInBackground()
        && !FPApiApplication.instance().foreground()) {
      return;
    }

    if (!obApplicationConfig.doesSupportMultipleConnections()
        && getNumberOfConnectedOrConnectingPeripherals() > 0) {
      return;
    }

    FPLogFilter.v(
        TAG,
        "connectToPeripheral() called for address "
            + arPeripheral.getBluetoothDevice().getAddress());
    stopScanning(false);
    arPeripheral.connect();
    obKickStartTimer.start();
  }

  /**
   * Looks up by device address despite the parameter name; returns null for an unknown address.
   */
  FPPeripheral getPeripheral(final String arUUID) {
    return obPeripheralsMap.get(arUUID);
  }

  /**
   * The broadcast carries the address under FPModel.UUID_KEY and, through the override below,
   * stays in-process.
   */
  private void foundNewPeripheral(FPPeripheral arNewPeripheral) {
    String loAddress = arNewPeripheral.getBluetoothDevice().getAddress();
    obPeripheralsMap.put(loAddress, arNewPeripheral);
    final Intent loIntent = new Intent(FPBLEConstants.NEW_PERIPHERAL);
    loIntent.putExtra(FPModel.UUID_KEY, loAddress);
    sendBroadcast(loIntent);
  }

  /**
   * Every broadcast this service sends goes through LocalBroadcastManager.
   */
  @Override
  public void sendBroadcast(Intent arIntent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(arIntent);
  }

  @Override
  public Intent registerReceiver(
      BroadcastReceiver arBroadcastReceiver, IntentFilter arIntentFilter) {
    LocalBroadcastManager.getInstance(this).registerReceiver(arBroadcastReceiver, arIntentFilter);
    // Returns null, as no sticky intent is delivered through LocalBroadcastManager.
    return null;
  }

  @Override
  public void unregisterReceiver(BroadcastReceiver arReceiver) {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(arReceiver);
  }

  /**
   * Let the ble advertisements settle before trying to connect to any device.
   *
   * @return whether the initial scanning period of FP_INITIAL_SCANNING_TIMEOUT ms has expired
   */
  private boolean hasInitialScanningPeriodTimerTimedOutExpired() {
    // Before scanning has ever started the timestamp is Long.MIN_VALUE, so the subtraction
    // overflows to a negative value and the result is false. With a first start at time t, a query
    // at t+6000 gives true and at t+3000 gives false.
    boolean rvHasInitialScanningPeriodTimerTimedOutExpired =
        obInitialScanningPeriodTimerTimedOutExpired;
    if (!rvHasInitialScanningPeriodTimerTimedOutExpired
        || obInitialScanningStartTimeStamp != Long.MIN_VALUE) {
      final long loCurrentTime = System.currentTimeMillis();
      if (loCurrentTime - obInitialScanningStartTimeStamp > FP_INITIAL_SCANNING_TIMEOUT) {
        rvHasInitialScanningPeriodTimerTimedOutExpired = true;
      } else {
        rvHasInitialScanningPeriodTimerTimedOutExpired = false;
      }
      obInitialScanningPeriodTimerTimedOutExpired = rvHasInitialScanningPeriodTimerTimedOutExpired;
    }
    return rvHasInitialScanningPeriodTimerTimedOutExpired;
  }

  /**
   * True as soon as one peripheral reports STATE_CONNECTED.
   */
  boolean anyConnected() {
    boolean rvResult = false;
    Collection<FPPeripheral> loPeripherals = obPeripheralsMap.values();
    for (FPPeripheral lpPeripheral : loPeripherals) {
      if (lpPeripheral.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
        rvResult = true;
        break;
      }
    }

    return rvResult;
  }

  private void setBTOnOff(boolean arOn) {
    Collection<FPPeripheral> loPeripherals = obPeripheralsMap.values();
    for (FPPeripheral lpPeripheral : loPeripherals) {
      lpPeripheral.setBTOnOff(arOn);
    }
  }

  private void setForegroundService() {
    if (obRunAsForegroundService) {
      Notification loNotification =
          new Notification.Builder(this)
              .setSmallIcon(R.drawable.app_icon)
              .setAutoCancel(true)
              .setContentTitle(getString(R.string.app_smart_connect))
              .setContentText(getString(R.string.app_smart_connect_running))
              .build();

      // Notification id 500; stopForeground(true) below also removes that notification.
      startForeground(500, loNotification);
    } else {
      stopForeground(true);
    }
  }

  void setRunAsForegroundService(boolean arRunAsForegroundService) {
    FPLogFilter.v(TAG, "setRunAsForegroundService() called with: " + arRunAsForegroundService);

    // Only a change of value starts or stops foreground mode.
    if (obRunAsForegroundService != arRunAsForegroundService) {
      obRunAsForegroundService = arRunAsForegroundService;
      setForegroundService();
    }
  }

  /**
   * ELAPSED_REALTIME_WAKEUP wakes the device; with a 90000 ms interval the alarm first fires 90 s
   * from now and then every 90 s, each time delivering to FPAlarmBroadcastReceiver.
   */
  private void startBleScanAlarm() {
    // The Ble alarm fires every obBleBackgroundAlarmScanInterval milliseconds. It is responsible for
    // bringing the app alive in the background and starting scanning
    FPLogFilter.v(
        TAG,
        "startBleScanAlarm() called. Alarm will trigger in "
            + obBleBackgroundAlarmScanInterval / 1000
            + " seconds");
    if (obBleScanAlarmManager == null) {
      obBleScanAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    final Intent loIntent = new Intent(this, FPAlarmBroadcastReceiver.class);
    // Request code 0 and flags 0, so calls with the same intent refer to the same PendingIntent.
    obBleScanAlarmPendingIntent = PendingIntent.getBroadcast(this, 0, loIntent, 0);
    obBleScanAlarmManager.setRepeating(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + obBleBackgroundAlarmScanInterval,
        obBleBackgroundAlarmScanInterval,
        obBleScanAlarmPendingIntent);
  }

  private void stopBleScanAlarm() {
    Log.i(TAG, "stopBleScanAlarm() called");
    if (obBleScanAlarmPendingIntent != null) {
      // Cancelling the PendingIntent is what ends the repeating alarm; the background scan timer
      // is stopped as well.
      obBleScanAlarmPendingIntent.cancel();
    }
    obBleBackgroundScanTimer.stop();
  }

  private void restartBleScanAlarm() {
    // The alarm only matters in the background, so in the foreground the new settings just wait
    // for the next startBleScanAlarm.
    if (!FPApiApplication.instance().foreground()) {
      FPLogFilter.v(TAG, "restartBleScanAlarm() called");
      stopBleScanAlarm();
      startBleScanAlarm();
    }
  }

  /**
   * Sets the duration between BLE background scans.
   *
   * @param arBleBackgroundScanInterval Duration between two scans in ms. Interval must be minimum 90 000 ms.
   * @return True if scan interval was set successfully, false otherwise.
   */
  public boolean setBleBackgroundScanInterval(final long arBleBackgroundScanInterval) {
    boolean rvResult;
    FPLogFilter.v(
        TAG,
        "setBleBackgroundScanInterval() called with interval " + arBleBackgroundScanInterval);
    // For example 60000 is rejected with false and leaves the interval unchanged.
    if(arBleBackgroundScanInterval < 90000) {
      FPLogFilter.e(TAG, "Background scan interval cannot be below 90000 ms");
      rvResult = false;
    } else {
      obBleBackgroundAlarmScanInterval = arBleBackgroundScanInterval;
      restartBleScanAlarm();
      rvResult = true;
    }
    return rvResult;
  }

  /**
   * Sets the duration of the BLE background scan
   *
   * @param arBleBackgroundScanDuration duration of the BLE background scan  in ms.
   */
  public void setBleBackgroundScanDuration(final long arBleBackgroundScanDuration) {
    // No lower bound is enforced here, unlike the interval setter.
    FPLogFilter.v(
        TAG,
        "setBleBackgroundScanDuration() called with interval "
            + arBleBackgroundScanDuration);
    obBleBackgroundScanDuration = arBleBackgroundScanDuration;
    restartBleScanAlarm();
    // The timer takes its duration when built, so it is built again with the new one.
    obBleBackgroundScanTimer = new FPBleBackgroundScanTimer(obHandler);

  }

  // Class used for the client Binder.
  public final class LocalBinder extends Binder {
    /**
     * Returns the enclosing service instance.
     */
    FPBLECentralService getService() {
      // Return this service instance so clients can call its methods
      return FPBLECentralService.this;
    }
  }

  /**
   * Takes its duration from obBleBackgroundScanDuration at construction. On expiry it stops
   * scanning and re-arms itself, so it fires once per duration until stopBleScanAlarm or
   * enteredForeground stops it.
   */
  private class FPBleBackgroundScanTimer extends FPTimer {
    FPBleBackgroundScanTimer(Handler arHandler) {
      super(arHandler, obBleBackgroundScanDuration);
    }

    @Override
    protected void timerExpired() {
      FPLogFilter.v(TAG, "Ble background scan duration limit hit, will stop scanning now");
      stopScanning(false);
      start();
    }
  }

  private class FPBleWatchdogTimer extends FPTimer {
    FPBleWatchdogTimer(Handler arHandler) {
      // Ticks every BLE_WATCHDOG_TICK and re-arms itself on each expiry until stopScanning or
      // onDestroy stops it.
      super(arHandler, FPBLEConstants.BLE_WATCHDOG_TICK);
    }

    @Override
    protected void timerExpired() {
      start();
      if (obPeripheralsMap != null) {
        final long loCurrentTime = System.currentTimeMillis();
        Collection<FPPeripheral> loPeripherals = obPeripheralsMap.values();
        for (FPPeripheral loPeripheral : loPeripherals) {
          final long loLastSeen = loPeripheral.getLastActivityTime();
          // Peripherals with no recorded activity (0) or no device are left as they are.
          if (loLastSeen == 0 || loPeripheral.getBluetoothDevice() == null) {
            continue;
          } else {
            final long loTimeDiff = loCurrentTime - loLastSeen;
            // Only a disconnected peripheral can be marked not found; with a 10000 ms watchdog
            // timeout, one last active 12000 ms ago becomes not found, while any connected one
            // stays found.
            if (loPeripheral.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED
                && loTimeDiff > loPeripheral.getWatchdogTimeout()) {
              loPeripheral.setFoundStatus(false);
            } else {
              loPeripheral.setFoundStatus(true);
            }
          }
        }
      }
    }
  }

  /**
   * Kick starts scanning if it has not been restarted within 20 seconds after being stopped,
   * unless a peripheral is connecting or sending FW.
   */
  private class FPStartScanningKickstartTimer extends FPTimer {
    FPStartScanningKickstartTimer(Handler arHandler) {
      super(arHandler, 20000);
    }

    @Override
    protected void timerExpired() {
        // Goes through shouldStartScanning, so scanning does not restart while a peripheral is
        // connecting or sending firmware.
        shouldStartScanning();
    }
  }

  /**
   * Fired by the repeating alarm; in the background it starts scanning through the static instance
   * and starts the timer that ends the scan after the configured duration.
   */
  public static class FPAlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context arContext, Intent arIntent) {
      if (!FPApiApplication.instance().foreground()) {
        FPLogFilter.v(TAG, "onReceive() called for " + FPAlarmBroadcastReceiver.class.getSimpleName());
        sBleCentralService.startScanning();
        sBleCentralService.obBleBackgroundScanTimer.start();
      }
    }
  }
}
