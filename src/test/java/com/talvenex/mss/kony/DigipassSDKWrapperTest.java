package com.talvenex.mss.kony;

import static com.cyvevex.digipass.sdk.SecureChannelServer.NAME;
import static com.cyvevex.digipass.sdk.SecureChannelServer.PASSWORD;
import static com.cyvevex.digipass.sdk.SecureChannelServer.SV_HEX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.SecureChannelServer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * DigipassSDKWrapper as its host calls it: hex and JSON strings in, JSON out.
 */
public class DigipassSDKWrapperTest {

    final DigipassSDKWrapper wrapper = new DigipassSDKWrapper();

    static JSONObject json(String text) {
        return (JSONObject) JSONValue.parse(text);
    }

    /** The "scm" object of a parsed message, as the host hands it back. */
    String scm(String raw) {
        JSONObject parsed = json(wrapper.parseSecureChannelMessage(raw));
        assertEquals("0", parsed.get("returncode"));
        return ((JSONObject) parsed.get("scm")).toJSONString();
    }

    /** License and instance activation; the instance's dynamic vector. */
    String activate() throws Exception {
        JSONObject license = json(wrapper.multiDeviceActivateLicense(scm(SecureChannelServer.license(false)), SV_HEX, NAME, "1", 0));
        assertEquals("0", license.get("returncode"));
        assertEquals(SV_HEX, license.get("staticvector"));
        assertTrue(((String) license.get("devicecode")).matches("[0-9]+"));
        JSONObject instance = json(wrapper.multiDeviceActivateInstance(SV_HEX, (String) license.get("dynamicvector"), scm(SecureChannelServer.instance(NAME)), PASSWORD, NAME));
        assertEquals("0", instance.get("returncode"));
        assertEquals("1", instance.get("status"));
        return (String) instance.get("dynamicvector");
    }

    @Test
    public void runsEveryMethodOnStrings() throws Exception {
        JSONObject scm = json(scm(SecureChannelServer.request(3, "0A0B0C")));
        assertEquals("3", scm.get("messagetype"));
        assertEquals("true", scm.get("encrypt"));
        assertEquals(SecureChannelServer.SERIAL, scm.get("serialnumber"));

        String dv = activate();
        JSONObject signature = json(wrapper.generateSignatureFromSecureChannelMessage(SV_HEX, dv, scm.toJSONString(), PASSWORD, 0, 2, NAME));
        assertEquals("0", signature.get("returncode"));
        assertEquals(8, ((String) signature.get("response")).length());
        JSONObject response = json(wrapper.generateResponseOnly(SV_HEX, dv, PASSWORD, 0, 1, NAME));
        assertEquals("0", response.get("returncode"));
        assertNotEquals(dv, response.get("dynamicvector"));
        assertEquals("0", json(wrapper.generateResponseFromChallenge(SV_HEX, dv, "1234", PASSWORD, 0, 2, NAME)).get("returncode"));

        JSONObject changed = json(wrapper.changePasswordWithFingerprint(SV_HEX, dv, PASSWORD, "5821", NAME));
        assertEquals("0", changed.get("returncode"));
        assertEquals("0", json(wrapper.generateResponseOnly(SV_HEX, (String) changed.get("dynamicvector"), "5821", 0, 1, NAME)).get("returncode"));
        assertNotEquals("0", json(wrapper.generateResponseOnly(SV_HEX, (String) changed.get("dynamicvector"), PASSWORD, 0, 1, NAME)).get("returncode"));

        JSONObject properties = json(wrapper.getDigipassProperties(SV_HEX, dv));
        assertEquals("0", properties.get("returncode"));
        assertEquals(SecureChannelServer.SERIAL, properties.get("serialnumber"));
        assertEquals(wrapper.getMessageForReturnCode(0), properties.get("status"));
        assertEquals("true", json(wrapper.isPasswordWeak("1111")).get("result"));
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(wrapper.computeClientServerTimeShiftFromServerTime(now + 100) - 100) <= 1);
    }

    @Test
    public void answersBadInputWithAReturnCode() throws Exception {
        assertEquals("{\"returncode\":\"-4068\"}", wrapper.parseSecureChannelMessage("not hex"));
        assertEquals("-4067", json(wrapper.multiDeviceActivateLicense("{scm", SV_HEX, NAME, "1", 0)).get("returncode"));
        assertEquals("-4067", json(wrapper.multiDeviceActivateInstance(SV_HEX, SV_HEX, "", PASSWORD, NAME)).get("returncode"));
        assertEquals("-4067", json(wrapper.generateSignatureFromSecureChannelMessage(SV_HEX, SV_HEX, "{\"body\"}", PASSWORD, 0, 2, NAME)).get("returncode"));
    }
}
