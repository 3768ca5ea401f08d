/*
 * Drives both wrappers end to end with fixed data. main fills four 16-byte keys and builds a
 * static vector; the hex form of that vector is the activation code for every later call. It then
 * sends a license message, an instance message and a protected signature request through
 * DigipassSDKWrapper. Each call receives the dynamicvector taken from the previous JSON reply, so
 * the steps must run in this order. The message builders share one pattern: message() fills the
 * header, processBody encrypts the body, and tag() adds the authentication tag. Last, a white-box
 * encrypt and decrypt run on one text with a fixed counter.
 */
package com.talvenex.example;

import com.cyvevex.digipass.sdk.models.SdkConstants;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.DigipassRecord;
import com.cyvevex.digipass.sdk.obfuscated.SecureChannelCrypto;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.talvenex.mss.kony.DigipassSDKWrapper;
import com.talvenex.mss.kony.WBCSDKWrapper;

import java.io.ByteArrayOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Example: plays the part of the mobile app platform that loads DigipassSDKWrapper and
 * WBCSDKWrapper, which isn't here. The server's part (a multi-device static vector, the license
 * and instance activation messages) is made first, in the code's own formats; from then on the
 * host passes strings only and prints each JSON reply.
 */
public class HostExample {

    /**
     * SERIAL's first three characters go into the static vector's tag 1, and the whole value is
     * set as the serial number of every secure channel message.
     */
    static final String SERIAL = "ABC0001234", DEVICE = "my-phone", PIN = "4739";
    static final byte[] MASTER_KEY = new byte[16], LICENSE_KEY = new byte[16], TOKEN_KEY = new byte[16], CHANNEL_KEY = new byte[16];

    public static void main(String[] args) throws Exception {
        // Each key follows a simple byte formula, so every run uses the same keys: MASTER_KEY
        // starts 5, 16, 27 and LICENSE_KEY starts 1, 4, 7.
        for (int i = 0; i < 16; i++) {
            MASTER_KEY[i] = (byte) (11 * i + 5);
            LICENSE_KEY[i] = (byte) (3 * i + 1);
            TOKEN_KEY[i] = (byte) (5 * i + 2);
            CHANNEL_KEY[i] = (byte) (7 * i + 3);
        }
        byte[] staticVector = staticVector();
        // The hex text of the whole static vector is what every later call takes as
        // activationCode.
        String activationCode = UtilitiesSDK.bytesToHexa(staticVector);
        DigipassSDKWrapper sdk = new DigipassSDKWrapper();

        String license = sdk.parseSecureChannelMessage(licenseMessage(staticVector));
        print("parse license message", license);
        // The wrapper wants the scm object as JSON text of its own, so it is taken out of the
        // parse reply and serialized again.
        String scm = ((JSONObject) ((JSONObject) JSONValue.parse(license)).get("scm")).toJSONString();
        String reply = print("license activation", sdk.multiDeviceActivateLicense(scm, activationCode, DEVICE, "1", 0));
        // Each successful step returns an updated dynamic vector, and each later call is given the
        // most recent one.
        String dynamicVector = field(reply, "dynamicvector");

        scm = scm(sdk.parseSecureChannelMessage(instanceMessage(staticVector)));
        reply = print("instance activation", sdk.multiDeviceActivateInstance(activationCode, dynamicVector, scm, PIN, DEVICE));
        dynamicVector = field(reply, "dynamicvector");

        // The body is already hex text; protect encrypts and tags it with keys derived from
        // CHANNEL_KEY, the channel key that the instance message carried.
        scm = scm(sdk.parseSecureChannelMessage(protect(message(3, "5472616E7366657220313030"), CHANNEL_KEY)));
        reply = print("signature", sdk.generateSignatureFromSecureChannelMessage(activationCode, dynamicVector, scm, PIN, 0, 2, DEVICE));
        dynamicVector = field(reply, "dynamicvector");
        // generateResponseOnly needs no message, only the latest dynamic vector and the PIN.
        print("response", sdk.generateResponseOnly(activationCode, dynamicVector, PIN, 0, 1, DEVICE));

        WBCSDKWrapper wbc = new WBCSDKWrapper();
        // The counter is 16 bytes in hex, and decrypt is called with the same counter and the same
        // two leading arguments as encrypt.
        String counter = "000102030405060708090A0B0C0D0E0F";
        String hidden = wbc.encrypt(3, 4, counter, "challenge 1234");
        System.out.println("white-box encrypt: " + hidden);
        System.out.println("white-box decrypt: " + wbc.decrypt(3, 4, counter, hidden));
    }

    static String print(String step, String json) {
        System.out.println(step + ": " + json);
        return json;
    }

    /**
     * Returns null when the reply has no such field.
     */
    static String field(String json, String name) {
        return (String) ((JSONObject) JSONValue.parse(json)).get(name);
    }

    static String scm(String parsed) {
        return ((JSONObject) ((JSONObject) JSONValue.parse(parsed)).get("scm")).toJSONString();
    }

    /**
     * Writes the tag, a one-byte length and the value; values are expected to be at most 255
     * bytes, since write(int) keeps only the low 8 bits of the length.
     */
    static void tlv(ByteArrayOutputStream out, int tag, byte... value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /** One activation: active, enabled, codeword, number of data fields, response length 8. */
    static byte[] entry(int type, int codeword, int fields, String serial) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each pair is a tag and its one-byte value, written in this order.
        int[][] values = {{19, 1}, {20, type}, {22, 1}, {24, fields}, {41, 8}, {43, 0}, {44, 0}};
        for (int[] value : values) {
            tlv(out, value[0], (byte) value[1]);
        }
        // The codeword is written as four big-endian bytes with a zero first byte, so 0x22000
        // becomes 00 02 20 00.
        tlv(out, 23, (byte) 0, (byte) (codeword >> 16), (byte) (codeword >> 8), (byte) codeword);
        // Tag 21 is written only when a serial is given; two of the three activations built below
        // leave it out.
        if (serial != null) {
            tlv(out, 21, serial.getBytes());
        }
        return out.toByteArray();
    }

    /** Static vector, version 8: PIN of 4 to 8 digits, shared by several devices, a response and a signature activation. */
    static byte[] staticVector() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first three characters, ABC here, go into tag 1.
        tlv(out, 1, SERIAL.substring(0, 3).getBytes());
        tlv(out, 2, MASTER_KEY);
        int[][] flags = {{3, 1}, {4, 4}, {5, 8}, {6, 0}, {7, 0}, {8, 3}, {9, 0}, {10, 0}, {11, 2}, {12, 0}, {14, 0}, {15, 0}, {16, 1}, {60, 1}};
        for (int[] flag : flags) {
            tlv(out, flag[0], (byte) flag[1]);
        }
        // Two activations go under tag 17 and one under tag 61; they differ in type, codeword,
        // number of data fields and serial.
        tlv(out, 17, entry(1, 0x2000, 0, null));
        tlv(out, 17, entry(2, 0x22000, 4, SERIAL + "02"));
        tlv(out, 61, entry(1, 0x22000, 1, null));
        byte[] body = out.toByteArray();
        // A 4-byte header comes before the body: byte 0 stays zero, byte 1 holds 8, and bytes 2
        // and 3 hold the big-endian body length, so a 300-byte body gives 01 2C.
        byte[] vector = new byte[body.length + 4];
        vector[1] = 8;
        vector[2] = (byte) (body.length >> 8);
        vector[3] = (byte) body.length;
        System.arraycopy(body, 0, vector, 4, body.length);
        return vector;
    }

    static byte[] aes(byte[] key, byte[] data) throws Exception {
        return SecureChannelCrypto.crypt(true, key, data, (byte) 1);
    }

    /**
     * Joins the parts in order and returns them as one hex string.
     */
    static String hex(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return UtilitiesSDK.bytesToHexa(out.toByteArray());
    }

    static SecureChannelMessage message(int type, String body) {
        SecureChannelMessage message = new SecureChannelMessage();
        message.messageType = (byte) type;
        message.serialNumber = SERIAL;
        // The 8 random bytes give a 16-character hex nonce, so the messages differ from run to
        // run.
        message.nonce = UtilitiesSDK.bytesToHexa(UtilitiesSDK.generateRandomByteArray(8).getOutputData());
        message.body = body;
        return message;
    }

    /** License message: the license key under the device key, its check value and the digest of the static vector (the activation code). */
    static String licenseMessage(byte[] staticVector) throws Exception {
        // channel is computed through SecureChannelCrypto from MASTER_KEY and the serial bytes,
        // and then encrypts LICENSE_KEY inside the body.
        byte[] channel = SecureChannelCrypto.encryptPkcs7(aes(new byte[16], MASTER_KEY), SERIAL.getBytes());
        byte[] check = new byte[3], digest = new byte[8];
        System.arraycopy(aes(LICENSE_KEY, new byte[16]), 0, check, 0, 3);
        System.arraycopy(UtilitiesSDK.hash((byte) 3, staticVector).getOutputData(), 0, digest, 0, 8);
        // The body is 47 bytes: the byte 2, sixteen zero bytes, the 16-byte encrypted license key,
        // three zero bytes, the 3 check bytes and the 8 digest bytes. This matches the offsets
        // ChannelBuffers uses: the key at 17 and the check at 36.
        return SecureChannelCrypto.generateMessage(message(0, hex(new byte[]{2}, new byte[16], aes(channel, LICENSE_KEY), new byte[3], check, digest)));
    }

    /** Instance activation message: check bytes, the token key and the secure channel key, under the license key. */
    static String instanceMessage(byte[] staticVector) throws Exception {
        // The record is parsed from the static vector alone and given SERIAL, so computeCheckBytes
        // hashes the same serial and DEVICE name that the activation call is given.
        DigipassRecord record = DigipassRecord.load(staticVector, null, SERIAL);
        byte[] check = DigipassRecord.computeCheckBytes(record, record.application.masterKey, DEVICE, false);
        // Body layout: a zero byte, the 4 check bytes, a zero byte, TOKEN_KEY encrypted under
        // LICENSE_KEY, a zero byte, and CHANNEL_KEY encrypted under LICENSE_KEY.
        String body = hex(new byte[]{0}, check, new byte[]{0}, aes(LICENSE_KEY, TOKEN_KEY), new byte[]{0}, aes(LICENSE_KEY, CHANNEL_KEY));
        SecureChannelMessage message = message(1, body);
        // The body is encrypted before tag() runs, so the tag covers the protected body; the
        // encryption key and the MAC key both come from LICENSE_KEY, each with a different tag
        // constant.
        message.body = SecureChannelCrypto.processBody(true, message, SecureChannelCrypto.encryptPkcs7(LICENSE_KEY, SdkConstants.Tags.tagA0));
        return tag(message, SecureChannelCrypto.encryptPkcs7(LICENSE_KEY, SdkConstants.Tags.tagA1));
    }

    /** A request whose body is encrypted and authenticated with the secure channel key. */
    static String protect(SecureChannelMessage message, byte[] key) throws Exception {
        // Same order as instanceMessage, but both keys are derived from the given key with the B
        // tag constants.
        message.body = SecureChannelCrypto.processBody(true, message, SecureChannelCrypto.encryptPkcs7(key, SdkConstants.Tags.tagB0));
        return tag(message, SecureChannelCrypto.encryptPkcs7(key, SdkConstants.Tags.tagB1));
    }

    static String tag(SecureChannelMessage message, byte[] macKey) throws Exception {
        // The placeholder tag lets generateMessage build rawData first; computeMac then works on
        // that message, and its result replaces the placeholder in the final text.
        message.protectionType = 1;
        message.authenticationTag = "0000000000000000";
        message.rawData = SecureChannelCrypto.generateMessage(message);
        message.authenticationTag = SecureChannelCrypto.computeMac(message, macKey);
        return SecureChannelCrypto.generateMessage(message);
    }
}
