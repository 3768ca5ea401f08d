package com.cyvevex.digipass.sdk.utils.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKTest;
import org.junit.Test;

public class MasterKeyCtrTest {
    @Test
    public void masterKeyCtrIsAesCtrUnderThePlaceholderKey() throws Exception {
        byte[] counter = UtilitiesSDK.hexaToBytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE");
        byte[] data = UtilitiesSDK.hexaToBytes("00112233445566778899AABBCCDDEEFF0123456789ABCDEF0123456789ABCDEF42");
        UtilitiesSDKCryptoResponse enc = UtilitiesSDK.encryptAESCTRWithMasterKey(counter, data);
        assertEquals(0, enc.getReturnCode());
        assertArrayEquals(WBCSDKTest.jceCtr(counter, data), enc.getOutputData());
        UtilitiesSDKCryptoResponse dec = UtilitiesSDK.decryptAESCTRWithMasterKey(counter, enc.getOutputData());
        assertArrayEquals(data, dec.getOutputData());
        assertEquals(-4207, UtilitiesSDK.encryptAESCTRWithMasterKey(new byte[8], data).getReturnCode());
    }
}
