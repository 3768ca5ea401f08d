package com.talvenex.mss.kony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WBCSDKWrapperTest {
    private static final String COUNTER = "000102030405060708090A0B0C0D0E0F";

    @Test
    public void decryptGivesBackWhatEncryptHid() {
        WBCSDKWrapper wrapper = new WBCSDKWrapper();
        for (String text : new String[]{"123456", "A longer challenge text, over two AES blocks long"}) {
            String hex = wrapper.encrypt(3, 4, COUNTER, text);
            assertTrue(hex, hex.matches("[0-9A-F]+") && hex.length() == 2 * text.length());
            assertEquals(text, wrapper.decrypt(3, 4, COUNTER, hex));
        }
        // An odd-length counter loses its last digit and is one byte short.
        assertEquals("WBCSDKException occurred with error code: -5555", wrapper.encrypt(3, 4, COUNTER.substring(1), "x"));
        assertEquals("A WBCSDKException occurred with error code: -5551", wrapper.decrypt(2, 4, COUNTER, "00"));
    }
}
