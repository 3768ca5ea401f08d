/*
 * Drives the multi-device flow of DigipassSDK end to end with messages from SecureChannelServer: a
 * license message is activated first, its dynamic vector feeds instance activation, and the
 * resulting vector is what the signature, decryption, response and information-message calls take.
 * The first test follows the successful path, the second builds outgoing information messages, and
 * the third checks the return code for each malformed, tampered or mismatched input. Each test
 * activates afresh through activate, so tests share no vectors.
 */
package com.cyvevex.digipass.sdk;

import static com.cyvevex.digipass.sdk.SecureChannelServer.NAME;
import static com.cyvevex.digipass.sdk.SecureChannelServer.PASSWORD;
import static com.cyvevex.digipass.sdk.SecureChannelServer.SERIAL;
import static com.cyvevex.digipass.sdk.SecureChannelServer.SV;
import static com.cyvevex.digipass.sdk.SecureChannelServer.SV_HEX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelCrypto;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;

import org.junit.Test;

/**
 * Secure channel and multi-device activation through DigipassSDK, on messages made by
 * SecureChannelServer.
 */
public class SecureChannelTest {

    /**
     * Asserting return code 0 here makes a bad message fail at the parse that produced it rather
     * than at a later check.
     */
    static SecureChannelMessage parse(String raw) {
        SecureChannelParseResponse response = DigipassSDK.parseSecureChannelMessage(raw);
        assertEquals(0, response.getReturnCode());
        return response.getMessage();
    }

    /** License then instance activation; the dynamic vector of the activated instance. */
    static byte[] activate() throws Exception {
        // The license message carries only the static vector's digest, so SV_HEX must be given as
        // the activation code; the license step's dynamic vector is then the input to instance
        // activation.
        MultiDeviceLicenseActivationResponse license = DigipassSDK.multiDeviceActivateLicense(parse(SecureChannelServer.license(false)), SV_HEX, NAME, (byte) 1, 0);
        assertEquals(0, license.getReturnCode());
        ActivationResponse instance = DigipassSDK.multiDeviceActivateInstance(SV, license.getDynamicVector(), parse(SecureChannelServer.instance(NAME)), PASSWORD, NAME);
        assertEquals(0, instance.getReturnCode());
        return instance.getDynamicVector();
    }

    @Test
    public void activatesLicenseAndInstanceThenSignsDecryptsAndAnswers() throws Exception {
        SecureChannelMessage message = parse(SecureChannelServer.license(true));
        assertEquals(0, message.messageType);
        assertEquals(SERIAL, message.serialNumber);
        assertEquals("0102030405060708", message.nonce);
        // With embed true the body ends with the whole static vector, so its hex is the body's
        // tail.
        assertTrue(message.body.endsWith(SV_HEX));
        // the static vector in the message, with no activation code
        MultiDeviceLicenseActivationResponse license = DigipassSDK.multiDeviceActivateLicense(message, null, NAME, (byte) 1, 0);
        assertEquals(0, license.getReturnCode());
        assertArrayEquals(SV, license.getStaticVector());
        assertEquals(4, license.getStatus());
        // The device code must be at least ten decimal digits.
        assertTrue(license.getDeviceCode().matches("[0-9]{10,}"));

        byte[] dv = activate();
        // Request type 3 asks for a signature over its body; changing one byte of the body (0C to
        // 0D) must change the 8-character response.
        GenerationResponse signature = DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, parse(SecureChannelServer.request(3, "0A0B0C")), PASSWORD, 0, 2, NAME);
        assertEquals(0, signature.getReturnCode());
        assertEquals(8, signature.getResponse().length());
        assertNotEquals(signature.getResponse(), DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, parse(SecureChannelServer.request(3, "0A0B0D")), PASSWORD, 0, 2, NAME).getResponse());
        // A type 2 request is decrypted back to exactly the hex body the server encrypted.
        assertEquals("48656C6C6F", DigipassSDK.decryptSecureChannelMessageBody(SV, dv, parse(SecureChannelServer.request(2, "48656C6C6F")), NAME).getMessageBody());
        assertEquals(0, DigipassSDK.generateResponseOnly(SV, dv, PASSWORD, 0, 1, NAME).getReturnCode());
    }

    @Test
    public void generatesInformationMessages() throws Exception {
        byte[] dv = activate();
        // Protection 0 gives an information message that the SDK's own parser reads back with type
        // 36, the serial and the unchanged body.
        SecureChannelGenerateResponse plain = DigipassSDK.generateSecureChannelInformationMessage(SV, dv, NAME, (byte) 0, "7B7D");
        assertEquals(0, plain.getReturnCode());
        SecureChannelMessage parsed = parse(plain.getSecureChannelMessage().rawData);
        assertEquals(36, parsed.messageType);
        assertEquals(SERIAL, parsed.serialNumber);
        assertEquals("7B7D", parsed.body);
        // the protected message's tag starts as a hidden placeholder, which stays hidden and so is
        // not the 16 hex characters the generator takes
        assertEquals(-4229, DigipassSDK.generateSecureChannelInformationMessage(SV, dv, NAME, (byte) 1, "7B7D").getReturnCode());
        // Bodies must be hex: "{}" gives -4084 where the hex body succeeds, and protection 2 gives
        // -4085.
        assertEquals(-4084, DigipassSDK.generateSecureChannelInformationMessage(SV, dv, NAME, (byte) 0, "{}").getReturnCode());
        assertEquals(-4085, DigipassSDK.generateSecureChannelInformationMessage(SV, dv, NAME, (byte) 2, "7B7D").getReturnCode());
    }

    @Test
    public void rejectsUnparsableTamperedAndMismatchedMessages() throws Exception {
        // Each malformed input has its own code: null gives -4067, the non-hex "XYZ" -4068, and
        // the hex "0000", only two bytes long, -4069.
        assertEquals(-4067, DigipassSDK.parseSecureChannelMessage(null).getReturnCode());
        assertEquals(-4068, DigipassSDK.parseSecureChannelMessage("XYZ").getReturnCode());
        assertEquals(-4069, DigipassSDK.parseSecureChannelMessage("0000").getReturnCode());

        // wrong activation code: not the static vector whose digest the license message carries
        SecureChannelMessage license = parse(SecureChannelServer.license(false));
        // Dropping the first byte and appending 00 keeps the length of SV_HEX but changes its
        // content, so the digest no longer matches and -4073 results; with no code at all the
        // digest-only message gives -4001.
        assertEquals(-4073, DigipassSDK.multiDeviceActivateLicense(license, SV_HEX.substring(2) + "00", NAME, (byte) 1, 0).getReturnCode());
        assertEquals(-4001, DigipassSDK.multiDeviceActivateLicense(license, null, NAME, (byte) 1, 0).getReturnCode());
        // Even with the vector embedded, a supplied code that differs from it is refused with the
        // same -4073.
        assertEquals(-4073, DigipassSDK.multiDeviceActivateLicense(parse(SecureChannelServer.license(true)), "00" + SV_HEX, NAME, (byte) 1, 0).getReturnCode());
        assertEquals(-4072, DigipassSDK.multiDeviceActivateLicense(license, SV_HEX, NAME, (byte) 3, 0).getReturnCode());
        // A request handed to license activation is refused by its type with -4070, the code
        // decryptSecureChannelMessageBody also returns for an instance message.
        assertEquals(-4070, DigipassSDK.multiDeviceActivateLicense(parse(SecureChannelServer.request(2, "0000")), SV_HEX, NAME, (byte) 1, 0).getReturnCode());

        // licensed has a license but no instance, so decrypting with it fails with -4079 below.
        byte[] licensed = DigipassSDK.multiDeviceActivateLicense(license, SV_HEX, NAME, (byte) 1, 0).getDynamicVector();
        SecureChannelMessage tampered = parse(SecureChannelServer.instance(NAME));
        // Zeroing the tag's first byte breaks authentication and gives -4078.
        tampered.authenticationTag = "00" + tampered.authenticationTag.substring(2);
        assertEquals(-4078, DigipassSDK.multiDeviceActivateInstance(SV, licensed, tampered, PASSWORD, NAME).getReturnCode());
        // the instance named otherwise than in the message's check bytes
        assertEquals(-4077, DigipassSDK.multiDeviceActivateInstance(SV, licensed, parse(SecureChannelServer.instance("phone-2")), PASSWORD, NAME).getReturnCode());
        // a device name other than the license's cannot open its stored license key
        assertEquals(-4078, DigipassSDK.multiDeviceActivateInstance(SV, licensed, parse(SecureChannelServer.instance(NAME)), PASSWORD, "phone-2").getReturnCode());
        assertEquals(-4079, DigipassSDK.decryptSecureChannelMessageBody(SV, licensed, parse(SecureChannelServer.request(2, "0000")), NAME).getReturnCode());

        byte[] dv = activate();
        SecureChannelMessage request = parse(SecureChannelServer.request(2, "48656C6C6F"));
        // Replacing only the tag's last hex digit with 0 is enough for -4078.
        request.authenticationTag = request.authenticationTag.substring(0, 15) + "0";
        assertEquals(-4078, DigipassSDK.decryptSecureChannelMessageBody(SV, dv, request, NAME).getReturnCode());
        assertEquals(-4070, DigipassSDK.decryptSecureChannelMessageBody(SV, dv, parse(SecureChannelServer.instance(NAME)), NAME).getReturnCode());
        SecureChannelMessage other = parse(SecureChannelServer.request(2, "0000"));
        // A serial other than SERIAL gives -4076.
        other.serialNumber = "ABC0009999";
        assertEquals(-4076, DigipassSDK.decryptSecureChannelMessageBody(SV, dv, other, NAME).getReturnCode());
        // a request's body changed under the tag of another: no signature over it
        String sent = SecureChannelServer.request(3, "0A0B0C"), altered = SecureChannelServer.request(3, "0A0B0D");
        // The tag is the last 16 hex characters of the generated text, so this splices the tag of
        // the 0A0B0C request onto the 0A0B0D message.
        SecureChannelMessage changed = parse(altered.substring(0, altered.length() - 16) + sent.substring(sent.length() - 16));
        assertEquals(-4078, DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, changed, PASSWORD, 0, 2, NAME).getReturnCode());
        // An unprotected request (protection 0) cannot be signed and gives -4085, the code also
        // returned for protection 2 in generatesInformationMessages.
        assertEquals(-4085, DigipassSDK.generateSignatureFromSecureChannelMessage(SV, dv, parse(SecureChannelCrypto.generateMessage(SecureChannelServer.message(3, 0, "0A0B"))), PASSWORD, 0, 2, NAME).getReturnCode());
    }
}
