package com.norbeza.sydevan.unitybridge;

import com.norbeza.api.AppRun;
import com.norbeza.api.ble.encryption.FPCypherConfiguration;
import com.sydevan.api.constants.FPBLEConstants.CYCLE_PERIPHERAL_TYPE;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import standin.StandInToy;

/** The game's side of a run: the cycle app started from its launcher, and stand-in cycles. */
public final class CycleGame {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CycleGame() {
    }

    /** The game starts the app; the service has scanned past its settling time. */
    public static void start() {
        AppRun.device();
        AppRun.launch(SydeVanControlActivity.class);
        AppRun.startService();
        // 6000 ms of simulated time pass before any cycle advertises.
        AppRun.advance(6000);
    }

    /** A cycle advertising with the given battery voltage and firmware version (bank 1). */
    public static StandInToy cycle(String arAddress, int arBatteryVoltage, int arFirmwareVersion) {
        byte[] loState = new byte[12];
        // The voltage is cast to a byte, so only values up to 255 are kept as given; 200 is.
        loState[0] = (byte) arBatteryVoltage;
        loState[1] = 3; // advertising
        StandInToy rvCycle = new StandInToy(arAddress, CYCLE_PERIPHERAL_TYPE.SMART_CYCLE.getServiceUuid(),
                new FPCypherConfiguration(16, 4, 12, 12), loState, new byte[]{0, (byte) arFirmwareVersion, 0, 1});
        // byte 1, bit 7: a firmware transfer is pending; the placeholder image is version 8
        rvCycle.firmwareStateByte = 1;
        rvCycle.firmwareStateBit = 7;
        rvCycle.newFirmwareVersion = 8;
        return rvCycle;
    }

    /** The cycle advertises and the app connects to it, when it may. */
    public static void advertise(StandInToy arCycle) {
        arCycle.advertise();
        // time passes in steps, so the toy answers the reads as soon as a real one does
        for (int i = 0; i < 10; i++) {
            // Ten steps of 250 ms make 2.5 s in all.
            AppRun.advance(250);
        }
    }

    /** What Unity got for a method, in order. */
    public static List<String> sent(String arMethod) {
        List<String> rvMessages = new ArrayList<>();
        // The list is read under its own lock. Each message holds the method at index 1 and the
        // payload at index 2, and a new list is returned, so later messages do not change it.
        synchronized (UnityPlayer.messages) {
            for (String[] lpMessage : UnityPlayer.messages) {
                if (lpMessage[1].equals(arMethod)) {
                    rvMessages.add(lpMessage[2]);
                }
            }
        }
        return rvMessages;
    }
}
