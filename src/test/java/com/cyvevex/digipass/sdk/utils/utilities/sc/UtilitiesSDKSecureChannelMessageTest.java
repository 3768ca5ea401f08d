package com.cyvevex.digipass.sdk.utils.utilities.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;

public class UtilitiesSDKSecureChannelMessageTest {

    private static UtilitiesSDKSecureChannelMessage message(String serial, int type, int protection, String body, String tag) {
        UtilitiesSDKSecureChannelMessage m = new UtilitiesSDKSecureChannelMessage();
        m.protocolVersion = 1;
        m.messageType = (byte) type;
        m.protectionType = (byte) protection;
        m.serialNumber = serial;
        m.nonce = "0102030405060708";
        m.body = body;
        m.authenticationTag = tag;
        return m;
    }

    private static int generateCode(UtilitiesSDKSecureChannelMessage m) {
        return UtilitiesSDK.generateSecureChannelMessage(m).getReturnCode();
    }

    @Test
    public void generatedMessageParsesBack() {
        UtilitiesSDKSecureChannelGenerateResponse g = UtilitiesSDK.generateSecureChannelMessage(
                message("=&%0012345", 2, 1, "a1b2c3d4", "00112233445566ff"));
        assertEquals(0, g.getReturnCode());
        // header 1|2|1 = 0x1081, prefix "=&%" = 37*1600+38*40+39 = 60759 = 0xED57, suffix 12345 = 0x003039
        assertEquals("1081ED570030390102030405060708A1B2C3D400112233445566FF", g.getMessage());

        UtilitiesSDKSecureChannelParseResponse p = UtilitiesSDK.parseSecureChannelMessage(g.getMessage());
        assertEquals(0, p.getReturnCode());
        UtilitiesSDKSecureChannelMessage m = p.getMessage();
        assertEquals(g.getMessage(), m.rawData);
        assertEquals("=&%0012345", m.serialNumber);
        assertEquals("0102030405060708", m.nonce);
        assertEquals("A1B2C3D4", m.body);
        assertEquals("00112233445566FF", m.authenticationTag);
        assertEquals(1, m.protocolVersion);
        assertEquals(2, m.messageType);
        assertEquals(1, m.protectionType);
        assertTrue(m.encrypted);

        // Without protection there is no tag, and the body runs to the end.
        String plain = UtilitiesSDK.generateSecureChannelMessage(message("AB 9999999", 3, 0, "00ff", null)).getMessage();
        m = UtilitiesSDK.parseSecureChannelMessage(plain).getMessage();
        assertEquals("AB 9999999", m.serialNumber);
        assertEquals("00FF", m.body);
        assertNull(m.authenticationTag);
        assertFalse(m.encrypted);

        // Protection types other than 1 and 17 carry no tag either.
        p = UtilitiesSDK.parseSecureChannelMessage(UtilitiesSDK.generateSecureChannelMessage(message("AB 9999999", 3, 2, "00ff", null)).getMessage());
        assertEquals(0, p.getReturnCode());
        assertEquals("00FF", p.getMessage().body);
    }

    @Test
    public void malformedMessagesGiveTheirCodes() {
        assertEquals(-4213, generateCode(null));
        UtilitiesSDKSecureChannelMessage m = message("ABC1234567", 2, 0, "00", null);
        m.protocolVersion = 16;
        assertEquals(-4216, generateCode(m));
        m = message("ABC1234567", 2, 0, "00", null);
        m.nonce = "01020304";
        assertEquals(-4223, generateCode(m));
        assertEquals(-4219, generateCode(message(null, 2, 0, "00", null)));
        assertEquals(-4220, generateCode(message("ABC123456", 2, 0, "00", null)));
        assertEquals(-4221, generateCode(message("aBC1234567", 2, 0, "00", null)));
        assertEquals(-4221, generateCode(message("ABC12345X7", 2, 0, "00", null)));
        assertEquals(-4225, generateCode(message("ABC1234567", 2, 0, null, null)));
        assertEquals(-4226, generateCode(message("ABC1234567", 2, 0, "001", null)));
        assertEquals(-4227, generateCode(message("ABC1234567", 2, 0, "0g", null)));
        assertEquals(-4228, generateCode(message("ABC1234567", 2, 17, "00", null)));
        assertEquals(-4229, generateCode(message("ABC1234567", 2, 1, "00", "0011")));

        assertEquals(-4213, UtilitiesSDK.parseSecureChannelMessage(null).getReturnCode());
        assertEquals(-4214, UtilitiesSDK.parseSecureChannelMessage("10XY").getReturnCode());
        assertEquals(-4215, UtilitiesSDK.parseSecureChannelMessage("1081EA0F003039010203").getReturnCode());
        // Type 2 with protection 1 needs 25 bytes; the serial suffix must stay below 10,000,000.
        assertEquals(-4215, UtilitiesSDK.parseSecureChannelMessage("1081EA0F0030390102030405060708A1B2C3D4").getReturnCode());
        assertEquals(-4214, UtilitiesSDK.parseSecureChannelMessage("1080EA0FFFFFFF0102030405060708A1B2C3D4").getReturnCode());
    }
}
