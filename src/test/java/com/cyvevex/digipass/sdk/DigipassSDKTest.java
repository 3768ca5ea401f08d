/*
 * Tests DigipassSDK on a static vector built in TLV form (version 8) with four applications, plus
 * a 56-byte legacy vector. staticVector and activationCode build matching inputs from SERIAL and
 * MASTER_KEY, activate returns a dynamic vector, and each generation call returns an updated
 * vector that the next call must receive, because the counters live in it. Other tests cover
 * derivation codes, password and key changes, enabling and disabling applications, properties and
 * the error codes for bad codes, passwords and vectors.
 */
package com.cyvevex.digipass.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.sdk.obfuscated.DigipassRecord;
import com.cyvevex.digipass.sdk.obfuscated.PasswordEngine;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/**
 * DigipassSDK as an application calls it, on a static vector (TLV layout, version 8) with three
 * applications: 1 response only, 2 challenge/response with a check digit, 3 signature of two
 * fields; all event based.
 */
public class DigipassSDKTest {

    static final String SERIAL = "1234567890";
    static final String PASSWORD = "4739";
    static final byte[] MASTER_KEY = {61, 64, 30, 100, -22, -124, -48, -57, -41, -78, -2, -13, 114, 116, 47, 3};
    /**
     * KEY1 holds 1 to 16 and KEY2 101 to 116, filled in the static block below.
     */
    static final byte[] KEY1 = new byte[16], KEY2 = new byte[16];

    static {
        for (int i = 0; i < 16; i++) {
            KEY1[i] = (byte) (i + 1);
            KEY2[i] = (byte) (i + 101);
        }
    }

    /**
     * Tag and length are one byte each, so a value longer than 255 bytes would not fit.
     */
    static void tlv(ByteArrayOutputStream out, int tag, byte... value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /**
     * The codeword goes in as 4 big-endian bytes; the length and check-digit flag are what
     * properties later reports per application.
     */
    static byte[] entry(int type, int codeword, int fields, int length, boolean checkDigit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, 19, (byte) 1);
        tlv(out, 20, (byte) type);
        tlv(out, 22, (byte) 1);
        tlv(out, 23, (byte) (codeword >> 24), (byte) (codeword >> 16), (byte) (codeword >> 8), (byte) codeword);
        tlv(out, 24, (byte) fields);
        tlv(out, 41, (byte) length);
        tlv(out, 43, (byte) (checkDigit ? 1 : 0));
        tlv(out, 44, (byte) 0);
        return out.toByteArray();
    }

    static byte[] staticVector() {
        // PIN used, length 4..8, not checked for weakness, not deleted, 3 attempts, no iterations,
        // lock on failure, hash check, standard security, decimal activation code
        ByteArrayOutputStream out = header("123", 0);
        // Application 4 carries a different codeword; it is the one that accepts a score.
        tlv(out, 17, entry(1, 0x2000, 0, 8, false));
        tlv(out, 17, entry(2, 0x22000, 1, 7, true));
        tlv(out, 17, entry(3, 0x22000, 2, 8, false));
        tlv(out, 17, entry(4, 0x10002000, 0, 8, false));
        return frame(out);
    }

    /** Serial prefix, master key and the flags above; tag 16 is the multi-device flag. */
    static ByteArrayOutputStream header(String prefix, int multiDevice) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, 1, prefix.getBytes());
        tlv(out, 2, MASTER_KEY);
        // Each pair is a tag and a one-byte value; tags 4, 5 and 8 give the minimum length 4,
        // maximum 8 and fatal count 3 that properties reports.
        int[][] flags = {{3, 1}, {4, 4}, {5, 8}, {6, 0}, {7, 0}, {8, 3}, {9, 0}, {10, 0}, {11, 2}, {12, 0}, {14, 0}, {15, 0}, {16, multiDevice}};
        for (int[] flag : flags) {
            tlv(out, flag[0], (byte) flag[1]);
        }
        return out;
    }

    static byte[] frame(ByteArrayOutputStream out) {
        // Byte 1 holds version 8 and bytes 2 to 3 the body length big-endian; the body starts at
        // byte 4.
        byte[] body = out.toByteArray();
        byte[] sv = new byte[body.length + 4];
        sv[1] = 8;
        sv[2] = (byte) (body.length >> 8);
        sv[3] = (byte) body.length;
        System.arraycopy(body, 0, sv, 4, body.length);
        return sv;
    }

    /** Serial tail, then the secret (a DES key with odd parity) 3DES-CBC encrypted, as 2 x 10 digits. */
    static String activationCode(byte[] secret) {
        byte[] s = SERIAL.getBytes();
        // For "1234567890" the IV is '1', '2', '3', then '4'+'5'=105, '6'+'7'=109, '8'+'9'=113,
        // then '9' and '0'.
        byte[] iv = {s[0], s[1], s[2], (byte) (s[3] + s[4]), (byte) (s[5] + s[6]), (byte) (s[7] + s[8]), s[8], s[9]};
        byte[] block = UtilitiesSDK.encrypt((byte) 2, (byte) 2, MASTER_KEY, iv, secret).getOutputData();
        // Each half is read as an unsigned 32-bit number, at most 4294967295, so it always fits in
        // 10 digits.
        long high = ((block[0] & 0xFFL) << 24) | ((block[1] & 0xFF) << 16) | ((block[2] & 0xFF) << 8) | (block[3] & 0xFF);
        long low = ((block[4] & 0xFFL) << 24) | ((block[5] & 0xFF) << 16) | ((block[6] & 0xFF) << 8) | (block[7] & 0xFF);
        // 7 serial digits plus 20 give a 27-digit code.
        return SERIAL.substring(3) + String.format("%010d%010d", high, low);
    }

    static final byte[] SV = staticVector();
    /**
     * Every byte has an odd number of set bits, for example 7 = 0b111 and 11 = 0b1011.
     */
    static final String CODE = activationCode(new byte[]{1, 2, 4, 7, 8, 11, 13, 14});

    static byte[] activate() {
        ActivationResponse response = DigipassSDK.activateOffline(SERIAL, CODE, "app", "user", "device", PASSWORD, SV);
        assertEquals(0, response.getReturnCode());
        // Status 1 follows a successful activation, and the static vector comes back unchanged.
        assertEquals(1, response.getStatus());
        assertArrayEquals(SV, response.getStaticVector());
        return response.getDynamicVector();
    }

    @Test
    public void activatesInEveryFormAndGeneratesCodesCarryingTheDynamicVector() {
        byte[] dv = activate();
        assertEquals(0, DigipassSDK.activateOnline(SERIAL, CODE, "app", "user", PASSWORD, SV).getReturnCode());
        assertEquals(0, DigipassSDK.activateOfflineDPPlusWithFingerprint(SERIAL, CODE, "app", "user", "device", PASSWORD, "FP", SV).getReturnCode());
        assertEquals(0, DigipassSDK.activateOnlineWithKey(SERIAL, CODE, "app", "user", KEY1, SV).getReturnCode());

        // Application 1 was built with length 8.
        GenerationResponse first = DigipassSDK.generateResponseOnly(SV, dv, PASSWORD, 0, 1, null);
        assertEquals(0, first.getReturnCode());
        assertEquals(8, first.getResponse().length());
        GenerationResponse second = DigipassSDK.generateResponseOnly(SV, first.getDynamicVector(), PASSWORD, 0, 1, null);
        assertEquals(0, second.getReturnCode());
        assertNotEquals(first.getResponse(), second.getResponse());
        // the same dynamic vector gives the same code: the counter lives in the vector
        assertEquals(first.getResponse(), DigipassSDK.generateResponseOnly(SV, dv, PASSWORD, 0, 1, null).getResponse());

        GenerationResponse challenge = DigipassSDK.generateResponseFromChallenge(SV, second.getDynamicVector(), "12345678", PASSWORD, 0, 2, null);
        assertEquals(0, challenge.getReturnCode());
        String code = challenge.getResponse();
        assertEquals(8, code.length());
        // The check digit over the first 7 characters must equal the eighth.
        assertEquals(DP4Java.checkChar(true, code.getBytes(), (short) 7), (byte) code.charAt(7));
        assertNotEquals(code, DigipassSDK.generateResponseFromChallenge(SV, second.getDynamicVector(), "87654321", PASSWORD, 0, 2, null).getResponse());

        // The extra data changes the response for the same challenge and vector.
        GenerationResponse secondary = DigipassSDK.generateResponseFromChallengeES(SV, second.getDynamicVector(), "12345678", PASSWORD, 0, 2, "extra", null);
        assertEquals(0, secondary.getReturnCode());
        assertNotEquals(code, secondary.getResponse());
        // Application 1 takes no score and returns -4080.
        assertEquals(-4080, DigipassSDK.generateResponseOnlyWithScore(SV, dv, PASSWORD, 0, 1, null, (byte) 1).getReturnCode());
        // application 4 takes a score, and the score goes into the code
        GenerationResponse scored = DigipassSDK.generateResponseOnlyWithScore(SV, dv, PASSWORD, 0, 4, null, (byte) 1);
        assertEquals(0, scored.getReturnCode());
        assertNotEquals(scored.getResponse(), DigipassSDK.generateResponseOnlyWithScore(SV, dv, PASSWORD, 0, 4, null, (byte) 2).getResponse());

        // The signature is fed the vector returned by the challenge call, so the counters keep
        // advancing.
        GenerationResponse signature = DigipassSDK.generateSignature(SV, challenge.getDynamicVector(), new String[]{"111", "222"}, PASSWORD, 0, 3, null);
        assertEquals(0, signature.getReturnCode());
        GenerationResponse next = DigipassSDK.generateSignature(SV, signature.getDynamicVector(), new String[]{"111", "222"}, PASSWORD, 0, 3, null);
        assertNotEquals(signature.getResponse(), next.getResponse());
    }

    @Test
    public void derivationCodeEndsWithTheResponseToItsChallenge() {
        ActivationResponse activation = DigipassSDK.activateOfflineWithFingerprint(SERIAL, CODE, "app", "user", "device", PASSWORD, "FP1", SV);
        byte[] dv = activation.getDynamicVector();
        GenerateDerivationCodeResponse derivation = DigipassSDK.generateDerivationCode(SV, dv, PASSWORD, 0, 2, "12345678", "FP1");
        assertEquals(0, derivation.getReturnCode());
        String token = DigipassSDK.generateResponseFromChallenge(SV, dv, "12345678", PASSWORD, 0, 2, "FP1").getResponse();
        String code = derivation.getDerivationCode();
        // The derivation code ends with one character past the slice: the 7 characters before it
        // equal the token's first 7.
        assertEquals(token.substring(0, 7), code.substring(code.length() - 8, code.length() - 1));
        // no application id to derive for; a response-only application cannot derive
        assertEquals(-4064, DigipassSDK.generateDerivationCode(SV, dv, PASSWORD, 0, 2, "12345678", null).getReturnCode());
        assertEquals(-4063, DigipassSDK.generateDerivationCode(SV, dv, PASSWORD, 0, 1, "12345678", "FP1").getReturnCode());
    }

    @Test
    public void changesPasswordAndKeyAndKeepsTheSameCodes() {
        byte[] dv = activate();
        String code = DigipassSDK.generateResponseOnly(SV, dv, PASSWORD, 0, 1, null).getResponse();
        GenericResponse changed = DigipassSDK.changePassword(SV, dv, PASSWORD, "5826");
        assertEquals(0, changed.getReturnCode());
        byte[] changedDv = changed.getDynamicVector();
        assertEquals(0, DigipassSDK.validatePassword(SV, changedDv, "5826").getReturnCode());
        // The old password now fails with -4029.
        assertEquals(-4029, DigipassSDK.validatePassword(SV, changedDv, PASSWORD).getReturnCode());
        // changedDv came from dv before any code was generated with it, so the counter is the same
        // and so is the code.
        assertEquals(code, DigipassSDK.generateResponseOnly(SV, changedDv, "5826", 0, 1, null).getResponse());
        // 9 digits exceed the maximum length of 8.
        assertEquals(-4027, DigipassSDK.changePassword(SV, dv, PASSWORD, "123456789").getReturnCode());

        byte[] keyDv = DigipassSDK.activateOfflineWithKey(SERIAL, CODE, "app", "user", "device", KEY1, SV).getDynamicVector();
        GenerationResponse withKey = DigipassSDK.generateResponseOnlyWithKey(SV, keyDv, KEY1, 0, 1, null);
        assertEquals(0, withKey.getReturnCode());
        GenericResponse rekeyed = DigipassSDK.changeEncryptionKey(SV, keyDv, KEY2, KEY1);
        assertEquals(0, rekeyed.getReturnCode());
        // Rewrapping the key leaves the counter alone, so the new key gives the same code.
        assertEquals(withKey.getResponse(), DigipassSDK.generateResponseOnlyWithKey(SV, rekeyed.getDynamicVector(), KEY2, 0, 1, null).getResponse());
        // An 8-byte key is refused with -4041.
        assertEquals(-4041, DigipassSDK.changeEncryptionKey(SV, keyDv, new byte[8], KEY1).getReturnCode());
    }

    @Test
    public void disablesEnablesAndReadsProperties() {
        byte[] dv = activate();
        ManageApplicationResponse disabled = DigipassSDK.disableApplication(SV, dv, 1);
        assertEquals(0, disabled.getReturnCode());
        // A disabled application refuses to generate.
        assertEquals(-4033, DigipassSDK.generateResponseOnly(SV, disabled.getDynamicVector(), PASSWORD, 0, 1, null).getReturnCode());
        ManageApplicationResponse enabled = DigipassSDK.enableApplication(SV, disabled.getDynamicVector(), 1);
        assertEquals(0, DigipassSDK.generateResponseOnly(SV, enabled.getDynamicVector(), PASSWORD, 0, 1, null).getReturnCode());
        // There is no application 5.
        assertEquals(-4032, DigipassSDK.enableApplication(SV, dv, 5).getReturnCode());

        // Read from the vector with application 1 disabled, so the first entry reports disabled.
        DigipassPropertiesResponse properties = DigipassSDK.getDigipassProperties(SV, disabled.getDynamicVector());
        assertEquals(0, properties.getReturnCode());
        assertEquals(SERIAL, properties.getSerialNumber());
        assertEquals(4, properties.getPasswordMinLength());
        assertEquals(8, properties.getPasswordMaxLength());
        assertEquals(3, properties.getPasswordFatal());
        assertEquals(4, properties.getApplications().length);
        assertTrue(!properties.getApplications()[0].isEnabled() && properties.getApplications()[1].isCheckDigit());
        assertEquals(7, properties.getApplications()[1].getResponseLength());
        assertEquals(-4002, DigipassSDK.getDigipassPropertiesFromXFAD("00").getReturnCode());

        assertEquals("The password is wrong", DigipassSDK.getMessageForReturnCode(-4029));
        // The server is 100 seconds ahead; 99 is allowed in case the clock ticks between the two
        // readings.
        long shift = DigipassSDK.computeClientServerTimeShiftFromServerTime(System.currentTimeMillis() / 1000 + 100);
        assertTrue(shift >= 99 && shift <= 100);
        assertTrue(DigipassSDK.isPasswordWeak("1111") && !DigipassSDK.isPasswordWeak(PASSWORD));
        assertEquals(32, DigipassSDK.hash((byte) 3, new byte[]{1}).getOutputData().length);
        // Algorithm 9 is refused with -4051; the second check round-trips an encrypt and decrypt.
        assertEquals(-4051, DigipassSDK.encrypt((byte) 9, (byte) 2, KEY1, null, new byte[16]).getReturnCode());
        assertArrayEquals(new byte[16], DigipassSDK.decrypt((byte) 3, (byte) 1, KEY1, null,
                DigipassSDK.encrypt((byte) 3, (byte) 1, KEY1, null, new byte[16]).getOutputData()).getOutputData());
    }

    @Test
    public void rejectsWrongCodesPasswordsAndVectors() {
        // Index 20 lies in the second 10-digit group; the digit is raised by one, with 9 wrapping
        // to 0.
        String wrongCode = CODE.substring(0, 20) + (CODE.charAt(20) == '9' ? '0' : (char) (CODE.charAt(20) + 1)) + CODE.substring(21);
        assertEquals(-4011, DigipassSDK.activateOffline(SERIAL, wrongCode, "app", "user", "device", PASSWORD, SV).getReturnCode());
        // One extra digit makes 28, a length error.
        assertEquals(-4009, DigipassSDK.activateOffline(SERIAL, CODE + "1", "app", "user", "device", PASSWORD, SV).getReturnCode());
        // Changing the first digit breaks the serial tail the code starts with.
        assertEquals(-4010, DigipassSDK.activateOffline(SERIAL, "9" + CODE.substring(1), "app", "user", "device", PASSWORD, SV).getReturnCode());
        // The prefix "999" does not match the "123" in the static vector.
        assertEquals(-4007, DigipassSDK.activateOffline("9994567890", CODE, "app", "user", "device", PASSWORD, SV).getReturnCode());
        // "12" is shorter than the minimum length of 4.
        assertEquals(-4026, DigipassSDK.activateOffline(SERIAL, CODE, "app", "user", "device", "12", SV).getReturnCode());

        byte[] dv = activate();
        // Three tries: the attempts left fall 2, 1, 0, and each returned vector is passed to the
        // next try.
        for (int left = 2; left >= 0; left--) {
            ValidationResponse wrong = DigipassSDK.validatePassword(SV, dv, "0000");
            assertEquals(-4029, wrong.getReturnCode());
            assertEquals(left, wrong.getAttemptLeft());
            dv = wrong.getDynamicVector();
        }
        ValidationResponse locked = DigipassSDK.validatePassword(SV, dv, "0000");
        assertEquals(-4030, locked.getReturnCode());
        // The fourth wrong password returns -4030 with status 2, after which generation gives
        // -4031.
        assertEquals(2, locked.getStatus());
        assertEquals(-4031, DigipassSDK.generateResponseOnly(SV, locked.getDynamicVector(), PASSWORD, 0, 1, null).getReturnCode());

        byte[] tampered = activate();
        // DV byte 1 altered to 0x7F gives -4006, a 20-byte vector -4005, and application 2 asked
        // for a response-only code -4034.
        tampered[1] = 0x7F;
        assertEquals(-4006, DigipassSDK.generateResponseOnly(SV, tampered, PASSWORD, 0, 1, null).getReturnCode());
        assertEquals(-4005, DigipassSDK.validatePassword(SV, new byte[20], PASSWORD).getReturnCode());
        assertEquals(-4034, DigipassSDK.generateResponseOnly(SV, activate(), PASSWORD, 0, 2, null).getReturnCode());
    }

    @Test
    public void derivesWithoutPasswordTheLuhnDigitThatVerificationChecks() throws Exception {
        // the static vector with no PIN (tag 3) and a Luhn check digit (tag 11), as read before
        // activation sets its state
        byte[] sv = staticVector();
        // After the 4-byte frame, tag 1 with 3 bytes ends at 8 and tag 2 with 16 at 26, so tag 3
        // sits at 27; eight 3-byte TLVs later tag 11 sits at 51, with values at 29 and 53.
        assertArrayEquals(new byte[]{3, 1, 1, 11, 1, 2}, new byte[]{sv[27], sv[28], sv[29], sv[51], sv[52], sv[53]});
        sv[29] = 0;
        sv[53] = 1;
        // The record loads with no dynamic vector.
        DigipassRecord record = DigipassRecord.load(sv, null, SERIAL);
        assertEquals(0, PasswordEngine.deriveSecret(null, 0, record, null).getReturnCode());
        assertEquals(0, PasswordEngine.verifyPassword(null, 0, record, null).getReturnCode());
    }

    @Test
    public void legacyStaticVectorActivatesAndGenerates() {
        // 56-byte layout: serial prefix, master key, 27-digit decimal code, hash check, PIN 4..,
        // 3 attempts, then two event-based applications of 8 and 6 digits
        byte[] sv = new byte[56];
        sv[0] = 56;
        sv[1] = 1;
        System.arraycopy("123".getBytes(), 0, sv, 2, 3);
        System.arraycopy(MASTER_KEY, 0, sv, 5, 16);
        byte[] tail = {27, 2, 2, 4, 0, 3, 0, 10, 0, 0, 0, 0, 0x20, 0, 1, 8, 0, 1, 0, 0, 0, 0x20, 0, 1, 6, 0, 1, 0, 0};
        System.arraycopy(tail, 0, sv, 21, tail.length);
        ActivationResponse activation = DigipassSDK.activateOffline(SERIAL, CODE, "app", "user", "device", PASSWORD, sv);
        assertEquals(0, activation.getReturnCode());
        // The legacy layout gives a 56-byte dynamic vector.
        assertEquals(56, activation.getDynamicVector().length);
        // Application 2 of this vector was built with 6 digits.
        GenerationResponse first = DigipassSDK.generateResponseOnly(sv, activation.getDynamicVector(), PASSWORD, 0, 2, null);
        assertEquals(0, first.getReturnCode());
        assertEquals(6, first.getResponse().length());
        GenerationResponse second = DigipassSDK.generateResponseOnly(sv, first.getDynamicVector(), PASSWORD, 0, 2, null);
        assertNotEquals(first.getResponse(), second.getResponse());
        assertEquals(-4029, DigipassSDK.validatePassword(sv, second.getDynamicVector(), "0000").getReturnCode());

        // A dynamic vector of the older format (type 56) holds the same key DES-encrypted with a
        // key made from the password; the first use migrates it and gives the same first code.
        byte[] old = new byte[56];
        old[0] = 56;
        old[1] = 1;
        old[54] = 3;
        // Serial characters 3 to 9 go to bytes 2 to 8.
        System.arraycopy(SERIAL.getBytes(), 3, old, 2, 7);
        byte[] block = new byte[16];
        // "473947394739" cut to 10 characters, then serial characters 4 to 9 "567890", fill the
        // 16-byte block.
        System.arraycopy((PASSWORD + PASSWORD + PASSWORD).getBytes(), 0, block, 0, 10);
        System.arraycopy(SERIAL.getBytes(), 4, block, 10, 6);
        block = UtilitiesSDK.encrypt((byte) 2, (byte) 2, MASTER_KEY, null, block).getOutputData();
        byte[] secret = {110, 81, 80, 101, 120, 51, 12, 52, 35, 91, 91, 10, 26, 111, 102, 96};
        byte[] desKey = new byte[8];
        System.arraycopy(block, 0, desKey, 0, 8);
        // The first 8 bytes of the encrypted block form the DES key that wraps the zero-padded
        // secret into bytes 10 to 25.
        System.arraycopy(UtilitiesSDK.encrypt((byte) 1, (byte) 2, desKey, null, secret).getOutputData(), 0, old, 10, 16);
        // Bytes 50 to 53 take the first 4 bytes of the password hash.
        System.arraycopy(UtilitiesSDK.hash((byte) 1, PASSWORD.getBytes()).getOutputData(), 0, old, 50, 4);
        // Both vectors hold the same secret with counter 0, so the first code matches.
        assertEquals(first.getResponse(), DigipassSDK.generateResponseOnly(sv, old, PASSWORD, 0, 2, null).getResponse());

        // Parsed from the SV alone, the serial is only the prefix "123".
        DigipassPropertiesResponse properties = DigipassSDK.getDigipassPropertiesFromXFAD(UtilitiesSDK.bytesToHexa(sv) + "00000000000000");
        assertEquals("123", properties.getSerialNumber());
        assertEquals(2, properties.getApplications().length);
    }
}
