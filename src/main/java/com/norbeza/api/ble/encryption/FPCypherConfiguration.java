/*
 * Four sizes fixed at construction and read by FPBLECrypto on every encrypt, decrypt and
 * loadConfig. The constructor does not check the sizes against each other. ConnectRun uses (16, 8,
 * 8, 6): a 16-byte block, the key in bytes 8 to 15, commands of up to 8 bytes, and states of 6
 * bytes.
 */
package com.norbeza.api.ble.encryption;

/**
 * The sizes of a peripheral type's encrypted blocks: one AES block holds either a command of at
 * most masterCmdMaxSize bytes or a state of peripheralStateSize bytes, and the session key of
 * keySize bytes at its end.
 */
public class FPCypherConfiguration {

    private final int obAesSize;
    private final int obKeySize;
    private final int obMasterCmdMaxSize;
    private final int obPeripheralStateSize;

    public FPCypherConfiguration(int arAesSize, int arKeySize, int arMasterCmdMaxSize, int arPeripheralStateSize) {
        obAesSize = arAesSize;
        obKeySize = arKeySize;
        obMasterCmdMaxSize = arMasterCmdMaxSize;
        obPeripheralStateSize = arPeripheralStateSize;
    }

    public int getAesSize() {
        return obAesSize;
    }

    public int getKeySize() {
        return obKeySize;
    }

    public int getMasterCmdMaxSize() {
        return obMasterCmdMaxSize;
    }

    public int getPeripheralStateSize() {
        return obPeripheralStateSize;
    }
}
