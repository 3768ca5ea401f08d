/*
 * Exercises DigipassSDKModul end to end against messages built by SecureChannelServer. The first
 * test chains every call: license activation gives a dynamic vector, instance activation turns it
 * into the one that every generation call then reads. Each call returns a JSON string whose
 * returncode is 0 on success. The second test feeds inputs that fail and checks that the reply
 * names, in servicename, the step that failed.
 */
package com.briteno.controller;

import static com.cyvevex.digipass.sdk.SecureChannelServer.NAME;
import static com.cyvevex.digipass.sdk.SecureChannelServer.PASSWORD;
import static com.cyvevex.digipass.sdk.SecureChannelServer.SV_HEX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.SecureChannelServer;

import org.json.JSONObject;
import org.junit.Test;

/**
 * DigipassSDKModul as its host calls it: the V2 methods on raw messages with org.json replies,
 * the others on the wrapper's JSON strings.
 */
public class DigipassSDKModulTest {

    /**
     * One module serves both tests; nothing in the tests carries state between its calls except
     * the vectors passed in.
     */
    final DigipassSDKModul module = new DigipassSDKModul();

    @Test
    public void runsEveryMethod() throws Exception {
        // The V2 form takes the raw license message; the reply echoes the static vector and hands
        // back a dynamic vector for the instance step.
        JSONObject license = new JSONObject(module.multiDeviceActivateLicenseV2(SecureChannelServer.license(false), SV_HEX, NAME, "device", 0));
        assertEquals(0, license.getInt("returncode"));
        assertEquals(SV_HEX, license.getString("staticvector"));
        // Instance activation needs the dynamic vector from the license step, and its own reply
        // vector, dv, is the one every later call takes.
        JSONObject instance = new JSONObject(module.multiDeviceActivateInstanceV2(SV_HEX, license.getString("dynamicvector"), SecureChannelServer.instance(NAME), PASSWORD, NAME));
        assertEquals(0, instance.getInt("returncode"));
        String dv = instance.getString("dynamicvector");

        // Application 2 signs the request message; the test expects a response of 8 characters.
        JSONObject signature = new JSONObject(module.generateSignatureFromSecureChannelMessageV2(SV_HEX, dv, SecureChannelServer.request(3, "0A0B0C"), PASSWORD, 0, 2, NAME));
        assertEquals(0, signature.getInt("returncode"));
        assertEquals(8, signature.getString("response").length());
        // The non-V2 form takes the message already parsed, as the JSON text of the wrapper's
        // "scm" object.
        String scm = new JSONObject(new com.talvenex.mss.kony.DigipassSDKWrapper().parseSecureChannelMessage(SecureChannelServer.request(3, "0A0B0C"))).getJSONObject("scm").toString();
        // Both forms get the same dv, so they must give the same response; a vector returned by
        // the V2 call is never passed on.
        assertEquals(signature.getString("response"), new JSONObject(module.generateSignatureFromSecureChannelMessage(SV_HEX, dv, scm, PASSWORD, 0, 2, NAME)).getString("response"));
        assertEquals(0, new JSONObject(module.generateResponseOnly(SV_HEX, dv, PASSWORD, 0, 1, NAME)).getInt("returncode"));
        assertEquals(0, new JSONObject(module.generateResponseFromChallenge(SV_HEX, dv, "1234", PASSWORD, 0, 2, NAME)).getInt("returncode"));
        assertEquals(0, new JSONObject(module.changePasswordWithFingerprint(SV_HEX, dv, PASSWORD, "5821", NAME)).getInt("returncode"));

        String licenseScm = new JSONObject(new com.talvenex.mss.kony.DigipassSDKWrapper().parseSecureChannelMessage(SecureChannelServer.license(false))).getJSONObject("scm").toString();
        // Repeats license activation through the parsed-message form; the device code it returns
        // holds digits only.
        JSONObject again = new JSONObject(module.multiDeviceActivateLicense(licenseScm, SV_HEX, NAME, "1", 0));
        assertEquals(0, again.getInt("returncode"));
        assertTrue(again.getString("devicecode").matches("[0-9]+"));
    }

    @Test
    public void namesTheFailingStep() throws Exception {
        // "XYZ" cannot be parsed, so the reply names the parse step and carries -4068.
        JSONObject unparsed = new JSONObject(module.multiDeviceActivateLicenseV2("XYZ", SV_HEX, NAME, "device", 0));
        assertEquals("SDK_parseSecureChannelMessage", unparsed.getString("servicename"));
        assertEquals(-4068, unparsed.getInt("returncode"));
        // Prefixing "00" to the static vector lets parsing pass but makes activation refuse with
        // -4073, named as the activation step.
        JSONObject refused = new JSONObject(module.multiDeviceActivateLicenseV2(SecureChannelServer.license(false), "00" + SV_HEX, NAME, "device", 0));
        assertEquals("SDK_multiDeviceActivateLicense", refused.getString("servicename"));
        assertEquals(-4073, refused.getInt("returncode"));
        // Unparsable messages give -4068 on the instance and signature V2 paths as well.
        assertEquals(-4068, new JSONObject(module.multiDeviceActivateInstanceV2(SV_HEX, SV_HEX, "XYZ", PASSWORD, NAME)).getInt("returncode"));
        assertEquals(-4068, new JSONObject(module.generateSignatureFromSecureChannelMessageV2(SV_HEX, SV_HEX, "XYZ", PASSWORD, 0, 2, NAME)).getInt("returncode"));
    }
}
