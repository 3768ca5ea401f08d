/*
 * Checks that DigipassOperations.encryptAesBlock equals JCE AES/ECB/NoPadding encryption of one
 * block under a key of sixteen zero bytes.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class DeviceAesBlockTest {
    @Test
    public void deviceAesBlockIsAesUnderThePlaceholderKey() throws Exception {
        byte[] block = new byte[16];
        // Byte i is i*37+5 cut to 8 bits, e.g. i = 7 gives 264, stored as 8.
        for (int i = 0; i < 16; i++) block[i] = (byte) (i * 37 + 5);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        assertArrayEquals(aes.doFinal(block), DigipassOperations.encryptAesBlock(block));
    }
}
