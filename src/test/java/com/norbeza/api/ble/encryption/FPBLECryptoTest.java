/*
 * Checks FPBLECrypto at the level of bytes. An app-side instance loaded with CYCLE must read a
 * state block built on the toy's side with BLOCK, take the session key from it and put that key
 * into every command it encrypts. encrypt and decrypt return null for wrong sizes or before
 * loadConfig, and the static getEncoded/getDecoded pair round-trips stored text.
 */
package com.norbeza.api.ble.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FPBLECryptoTest {

    // The cycle's sizes: 16-byte block, 4-byte key, 12-byte commands and states
    private static final FPCypherConfiguration CYCLE = new FPCypherConfiguration(16, 4, 12, 12);
    // No session key: one plain AES block each way, as the toy's side of the link uses it
    private static final FPCypherConfiguration BLOCK = new FPCypherConfiguration(16, 0, 16, 16);

    /**
     * Builds the 16-byte block the toy sends: the payload from byte 0, the key in the last bytes
     * and zeros between. With a 12-byte state and a 4-byte key, that is bytes 0–11 and 12–15. The
     * whole block is then encrypted with BLOCK.
     */
    private static byte[] block(byte[] arPayload, byte[] arKey) {
        byte[] loPlain = new byte[16];
        System.arraycopy(arPayload, 0, loPlain, 0, arPayload.length);
        System.arraycopy(arKey, 0, loPlain, 16 - arKey.length, arKey.length);
        FPBLECrypto loToy = new FPBLECrypto();
        loToy.loadConfig(BLOCK);
        return loToy.encrypt(loPlain);
    }

    @Test
    public void stateBlockDecryptsToStateAndCommandCarriesItsKey() {
        byte[] loState = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] loKey = {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4};
        FPBLECrypto loApp = new FPBLECrypto();
        loApp.loadConfig(CYCLE);

        // Decrypting yields only the 12 state bytes; the key bytes are kept inside loApp, not
        // returned.
        assertArrayEquals(loState, loApp.decrypt(block(loState, loKey)));

        // loApp was never given loKey, so the command can carry it only because the decrypt above
        // ran first.
        byte[] loCommand = loApp.encrypt(new byte[]{0x20, 0x05});
        assertEquals(16, loCommand.length);
        FPBLECrypto loToy = new FPBLECrypto();
        loToy.loadConfig(BLOCK);
        byte[] loPlain = loToy.decrypt(loCommand);
        // The 2-byte command is padded with zeros, and the key sits at bytes 12–15.
        assertArrayEquals(new byte[]{0x20, 0x05, 0, 0}, Arrays.copyOf(loPlain, 4));
        assertArrayEquals(loKey, Arrays.copyOfRange(loPlain, 12, 16));
    }

    @Test
    public void wrongSizesAndMissingConfigGiveNull() {
        FPBLECrypto loCrypto = new FPBLECrypto();
        // Without loadConfig both calls give null.
        assertNull(loCrypto.encrypt(new byte[]{1, 2}));
        assertNull(loCrypto.decrypt(new byte[16]));

        loCrypto.loadConfig(CYCLE);
        // 13 bytes exceed the 12-byte command size, and 15 bytes are not one 16-byte block.
        assertNull(loCrypto.encrypt(new byte[13]));
        assertNull(loCrypto.decrypt(new byte[15]));
        assertNull(loCrypto.decrypt(null));
    }

    @Test
    public void storedTextRoundTripsAndIsNotClear() {
        byte[] loStored = "[{\"name\":\"Cycle\"}]".getBytes();
        String loEncoded = FPBLECrypto.getEncoded(loStored);

        assertFalse(loEncoded.contains("Cycle"));
        assertArrayEquals(loStored, FPBLECrypto.getDecoded(loEncoded));
        // Text that getEncoded did not produce gives null rather than an exception.
        assertNull(FPBLECrypto.getDecoded("not stored by the app"));
    }
}
