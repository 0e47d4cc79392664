/*
 * Keeps one piece of state across calls, the session key: loadConfig sizes it, decrypt replaces it
 * from every state block, and encrypt copies it into every command block. So a command is built
 * with the key of the last state decrypted, and a state must be decrypted before a command the
 * peripheral will take can be made. Both block methods return null when no config is loaded or the
 * input has the wrong size, and every cipher failure also ends in null. The static getEncoded and
 * getDecoded use the same key with PKCS5 padding for bytes kept in storage, and never read or
 * change the session key.
 */
package com.norbeza.api.ble.encryption;

import android.util.Base64;

import com.norbeza.api.utilities.FPLogFilter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the commands written to a peripheral and decrypts the states it sends, one AES block
 * at a time. Each state block ends with the peripheral's current session key; each command block
 * ends with the last session key received, so the peripheral refuses a command whose key is stale.
 */
public class FPBLECrypto {

    private static final String TAG = FPBLECrypto.class.getSimpleName();

    // This build's own key; the same key encodes what is stored on the device
    private static final byte[] BUILD_KEY = "FPBLE-build-key!".getBytes(StandardCharsets.US_ASCII);

    private FPCypherConfiguration obConfig;
    private byte[] obSessionKey;

    /**
     * Reloading a config of the same key size keeps the session key already received, so a reload
     * does not make the next command stale.
     */
    public void loadConfig(FPCypherConfiguration arConfig) {
        // A new key size starts the session key over
        if (obSessionKey == null || obSessionKey.length != arConfig.getKeySize()) {
            obSessionKey = new byte[arConfig.getKeySize()];
        }
        obConfig = arConfig;
    }

    /**
     * @return One AES block holding the command and the session key, or null when the command does
     * not fit or no config is loaded
     */
    public byte[] encrypt(byte[] arCommand) {
        if (obConfig == null || arCommand == null || arCommand.length > obConfig.getMasterCmdMaxSize()) {
            return null;
        }
        // The block starts zero-filled, the command goes at its start and the session key at its
        // end. With sizes (16, 8, 8, 6), a 3-byte command fills bytes 0 to 2, bytes 3 to 7 stay
        // zero, and the key fills bytes 8 to 15.
        byte[] loBlock = new byte[obConfig.getAesSize()];
        System.arraycopy(arCommand, 0, loBlock, 0, arCommand.length);
        System.arraycopy(obSessionKey, 0, loBlock, loBlock.length - obSessionKey.length, obSessionKey.length);
        // NoPadding means the cipher only accepts whole 16-byte blocks, so getAesSize must be a
        // multiple of 16 or run returns null.
        return run(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", loBlock);
    }

    /**
     * @return The state that the block holds, keeping its session key, or null when the block is
     * not one AES block or no config is loaded
     */
    public byte[] decrypt(byte[] arBlock) {
        if (obConfig == null || arBlock == null || arBlock.length != obConfig.getAesSize()) {
            return null;
        }
        // The block is decrypted whole before anything is read from it, since the key and the
        // state are only readable in clear.
        byte[] loBlock = run(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", arBlock);
        if (loBlock == null) {
            return null;
        }
        // The key is taken from the block's last key-size bytes before the state is returned, so
        // the next encrypt already uses it; with sizes (16, 8, 8, 6) that is bytes 8 to 15.
        obSessionKey = Arrays.copyOfRange(loBlock, loBlock.length - obSessionKey.length, loBlock.length);
        // Only the first getPeripheralStateSize bytes are returned: with sizes (16, 8, 8, 6) a
        // 16-byte block gives back its first 6 bytes.
        return Arrays.copyOf(loBlock, obConfig.getPeripheralStateSize());
    }

    /**
     * @return The bytes as stored text that does not show them in clear
     */
    public static String getEncoded(byte[] arBytes) {
        // PKCS5 padding lets input of any length through, and the result is Base64 without line
        // breaks; null comes back when the cipher fails.
        byte[] loEncrypted = run(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", arBytes);
        return loEncrypted == null ? null : Base64.encodeToString(loEncrypted, Base64.NO_WRAP);
    }

    /**
     * @return The bytes that getEncoded turned into the text, or null for text it did not make
     */
    public static byte[] getDecoded(String arEncoded) {
        try {
            // Base64.decode throws IllegalArgumentException on text that is not Base64. Text that
            // is Base64 but has the wrong length or padding fails inside run, which also returns
            // null.
            return run(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", Base64.decode(arEncoded, Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            FPLogFilter.e(TAG, "Stored text is not encoded");
            return null;
        }
    }

    /**
     * A new Cipher is made on each call, and every exception is logged and turned into null, so
     * callers only need to check for null.
     */
    private static byte[] run(int arMode, String arTransformation, byte[] arInput) {
        try {
            Cipher loCipher = Cipher.getInstance(arTransformation);
            loCipher.init(arMode, new SecretKeySpec(BUILD_KEY, "AES"));
            return loCipher.doFinal(arInput);
        } catch (Exception e) {
            FPLogFilter.e(TAG, "Cipher failed: " + e.getMessage());
            return null;
        }
    }
}
