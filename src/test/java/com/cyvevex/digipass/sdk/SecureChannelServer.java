/*
 * Builds, as hex text, the server-side messages the SDK tests give to DigipassSDK: a license
 * message, an instance activation message and channel requests, all for the one serial SERIAL and
 * the static vector SV. Fixed 16-byte keys are made when the class loads. license wraps
 * LICENSE_KEY, instance wraps DIGIPASS_KEY and CHANNEL_KEY under LICENSE_KEY, and request protects
 * bodies with CHANNEL_KEY, so each message is usable only after the ones before it have been
 * activated. message gives every message the same header fields, and protect encrypts and
 * authenticates a body under keys derived from LICENSE_KEY or CHANNEL_KEY and two labels.
 */
package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.models.SdkConstants;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.DigipassRecord;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelCrypto;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;

/**
 * The server's side of the secure channel in the tests: a multi-device static vector (shared,
 * ephemeral, with a pending activation) and the messages sent to its instances, as hex text.
 */
public class SecureChannelServer {

    public static final String SERIAL = "ABC0001234";
    public static final String NAME = "phone-1";
    public static final String PASSWORD = DigipassSDKTest.PASSWORD;
    static final byte[] LICENSE_KEY = new byte[16], DIGIPASS_KEY = new byte[16], CHANNEL_KEY = new byte[16];

    static {
        // Each key byte follows its own linear rule, e.g. at i = 2 the license, DIGIPASS and
        // channel keys hold 7, 12 and 17, so the three keys never coincide.
        for (int i = 0; i < 16; i++) {
            LICENSE_KEY[i] = (byte) (3 * i + 1);
            DIGIPASS_KEY[i] = (byte) (5 * i + 2);
            CHANNEL_KEY[i] = (byte) (7 * i + 3);
        }
    }

    /**
     * Static fields initialise in textual order, so SV is built after the keys are filled; SV_HEX
     * is the form the tests pass as activation code and match against license bodies.
     */
    public static final byte[] SV = staticVector();
    public static final String SV_HEX = UtilitiesSDK.bytesToHexa(SV);

    static byte[] staticVector() {
        ByteArrayOutputStream out = DigipassSDKTest.header("ABC", 1);
        DigipassSDKTest.tlv(out, 60, (byte) 1);
        DigipassSDKTest.tlv(out, 17, DigipassSDKTest.entry(1, 0x2000, 0, 8, false));
        ByteArrayOutputStream signature = new ByteArrayOutputStream();
        signature.writeBytes(DigipassSDKTest.entry(2, 0x22000, 4, 8, false));
        // The second record carries, after its entry, a TLV with tag 21 holding SERIAL plus "02",
        // here the bytes of "ABC000123402".
        DigipassSDKTest.tlv(signature, 21, (SERIAL + "02").getBytes());
        DigipassSDKTest.tlv(out, 17, signature.toByteArray());
        DigipassSDKTest.tlv(out, 61, DigipassSDKTest.entry(1, 0x22000, 1, 8, false));
        // frame finishes the vector from the records written to out in this order; license(false)
        // later hashes exactly these bytes.
        return DigipassSDKTest.frame(out);
    }

    /**
     * Every key wrap and check value in this class goes through this one call, with flag true and
     * mode byte 1.
     */
    static byte[] aes(byte[] key, byte[] data) throws Exception {
        return SecureChannelCrypto.crypt(true, key, data, (byte) 1);
    }

    /**
     * Parts are concatenated in argument order, so field boundaries in a body are fixed only by
     * each part's length.
     */
    static String hex(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return UtilitiesSDK.bytesToHexa(out.toByteArray());
    }

    /**
     * The nonce is the same for every message, which the test checks; callers choose the
     * protection type, 0 for the license message and 1 for the others.
     */
    static SecureChannelMessage message(int type, int protection, String body) {
        SecureChannelMessage message = new SecureChannelMessage();
        message.messageType = (byte) type;
        message.protectionType = (byte) protection;
        message.serialNumber = SERIAL;
        message.nonce = "0102030405060708";
        message.body = body;
        return message;
    }

    /** License message: the license key under the device key, its check value, then the static vector (embed) or its digest. */
    public static String license(boolean embed) throws Exception {
        // channel, the key that wraps LICENSE_KEY, is derived from MASTER_KEY passed through aes
        // and then through encryptPkcs7 with SERIAL's bytes, so it depends on the serial.
        byte[] channel = SecureChannelCrypto.encryptPkcs7(aes(new byte[16], DigipassSDKTest.MASTER_KEY), SERIAL.getBytes());
        byte[] check = new byte[3];
        // The check value is the first 3 of the bytes aes returns for LICENSE_KEY over a 16-byte
        // zero block.
        System.arraycopy(aes(LICENSE_KEY, new byte[16]), 0, check, 0, 3);
        byte[] digest = new byte[8];
        // The digest is the first 8 bytes of hash mode 3 over SV; when embed is false the body
        // ends with it, and activation then needs SV_HEX as the code.
        System.arraycopy(UtilitiesSDK.hash((byte) 3, SV).getOutputData(), 0, digest, 0, 8);
        // Body layout: one flag byte (1 embed, 2 digest), 16 zero bytes, the wrapped license key,
        // 3 zero bytes, the 3 check bytes, then SV or the digest; protect is not applied, so the
        // body stays as written.
        return SecureChannelCrypto.generateMessage(message(0, 0, hex(new byte[]{(byte) (embed ? 1 : 2)}, new byte[16], aes(channel, LICENSE_KEY), new byte[3], check, embed ? SV : digest)));
    }

    /** Instance activation message: check bytes, the DIGIPASS key and the channel key under the license key. */
    public static String instance(String name) throws Exception {
        DigipassRecord record = DigipassRecord.load(SV, null, SERIAL);
        // The check bytes depend on the record loaded from SV, its master key and the instance
        // name, so a message built for "phone-2" is refused by an instance named NAME.
        byte[] check = DigipassRecord.computeCheckBytes(record, record.application.masterKey, name, false);
        // Each key is preceded by a zero byte, and both are wrapped under LICENSE_KEY, which the
        // SDK holds only after license activation.
        String body = hex(new byte[]{0}, check, new byte[]{0}, aes(LICENSE_KEY, DIGIPASS_KEY), new byte[]{0}, aes(LICENSE_KEY, CHANNEL_KEY));
        return protect(message(1, 1, body), LICENSE_KEY, SdkConstants.Tags.tagA0, SdkConstants.Tags.tagA1);
    }

    /** A request of the given type whose body is encrypted and authenticated with the channel key. */
    public static String request(int type, String body) throws Exception {
        return protect(message(type, 1, body), CHANNEL_KEY, SdkConstants.Tags.tagB0, SdkConstants.Tags.tagB1);
    }

    /**
     * Order matters: the body is encrypted first, the tag slot is filled with 16 zero hex digits
     * and rawData built, and only then is the MAC computed over the final encrypted body; the
     * second generateMessage writes the real tag, which ends up as the last 16 hex characters of
     * the result.
     */
    static String protect(SecureChannelMessage message, byte[] key, byte[] bodyLabel, byte[] tagLabel) throws Exception {
        message.body = SecureChannelCrypto.processBody(true, message, SecureChannelCrypto.encryptPkcs7(key, bodyLabel));
        message.authenticationTag = "0000000000000000";
        message.rawData = SecureChannelCrypto.generateMessage(message);
        message.authenticationTag = SecureChannelCrypto.computeMac(message, SecureChannelCrypto.encryptPkcs7(key, tagLabel));
        return SecureChannelCrypto.generateMessage(message);
    }
}
