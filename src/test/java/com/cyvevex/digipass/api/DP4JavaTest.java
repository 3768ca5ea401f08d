/*
 * Tests DP4Java and its helpers on hand-built 56-byte static vectors (SV) and activation files. sv
 * builds the vector, acode encrypts one token key half under the SV key into an activation code,
 * and fad packs both, optionally encrypted under a hash of alea, into the text that
 * VDS_FADManager.getActivationData parses. activate then sets the serial, a PIN and activates,
 * returning the dynamic vector (DV) and PIN key that later tests use. Expected passwords are
 * recomputed with JCE ciphers and compared with DP4Java's output, and the DV bytes read back as
 * counters and states.
 */
package com.cyvevex.digipass.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvevex.digipass.managers.VDS_FADManager;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;
import java.util.Arrays;
import java.util.Hashtable;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.params.DESParameters;
import org.junit.Test;

public class DP4JavaTest {

    /** The 3DES key an SV holds at bytes 5 to 20. */
    public static final byte[] I = VDS_Utils.HexStringToBytes("0123456789ABCDEFFEDCBA9876543210");
    /** The two halves of the token key the activation codes carry, in odd parity as the code checks. */
    public static final byte[] Y = odd("3C5A7E91B2D4F6081F2E3D4C5B6A7988");
    /**
     * SERIAL is the 3-digit prefix that sv writes at bytes 2 to 4 followed by the 7 digits SNS
     * that the activation codes start with.
     */
    public static final String SNS = "1234567", SERIAL = "987" + SNS;

    /**
     * setOddParity changes each byte in place so that it has an odd number of set bits.
     */
    static byte[] odd(String hex) {
        byte[] b = VDS_Utils.HexStringToBytes(hex);
        DESParameters.setOddParity(b);
        return b;
    }

    /**
     * An SV of the given activation type: PIN checked by MD5, at least 4 digits, 2 tries, a lock clears the DV,
     * 3 activation retries; application 1 event based 3DES with 6 digits; application 2 an event based DES
     * signature over a two-half hexadecimal challenge, 8 digits and a check digit.
     */
    public static byte[] sv(int atype) {
        // Byte 0 holds 0x38, which is 56, the array length; bytes left unset stay zero.
        byte[] s = new byte[56];
        s[0] = 0x38; s[1] = 1; s[2] = '9'; s[3] = '8'; s[4] = '7';
        System.arraycopy(I, 0, s, 5, 16);
        // The expected code length: 7 serial digits plus one 20-digit block is 27, plus a second
        // block for bit 0x20 is 47.
        s[21] = (byte) ((atype & 0x20) != 0 ? 47 : 27);
        s[22] = (byte) atype;
        s[23] = 2; s[24] = 4; s[25] = 1; s[26] = 2; s[27] = 15;
        s[33] = 0x20; s[35] = 1; s[36] = 6;
        s[41] = 3; s[42] = 0x20; s[45] = 8; s[46] = 1;
        s[50] = 3;
        return s;
    }

    /** The activation code block (20 digits) that deriveBlock turns back into y for SERIAL. */
    public static String acode(byte[] y) {
        // The IV comes from the serial's characters: for "9871234567" it is '9', '8', '7', then
        // '1'+'2'=99, '3'+'4'=103, '5'+'6'=107, then '6' and '7'.
        byte[] p = SERIAL.getBytes(), iv = new byte[8];
        System.arraycopy(p, 0, iv, 0, 3);
        for (int k = 0; k < 3; k++)
            iv[3 + k] = (byte) (p[3 + 2 * k] + p[4 + 2 * k]);
        iv[6] = p[8]; iv[7] = p[9];
        return VDS_Utils.from8BytesToDEC2(VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_T, I, y, iv));
    }

    /**
     * An activation file for sv(atype) carrying Y; with alea the SV key, the codes and the ERC (hexadecimal
     * types only) travel encrypted under the hash of alea, as getActivationData expects.
     */
    public static Hashtable<String, Object> fad(int atype, String alea, String erc) {
        // k3 is the 16-byte key hashed from alea; it is used only when alea is non-empty.
        byte[] s = sv(atype), k3 = VDS_Crypto.VDS_bHash(alea, VDS_Crypto.SHA_1, 16);
        // Bit 2 of the activation type selects decimal code text, otherwise hexadecimal.
        boolean dec = (atype & 2) != 0, hidden = !alea.isEmpty();
        // Encrypts the SV key in place, as two 8-byte blocks at offsets 5 and 13, so the file
        // carries it hidden.
        if (hidden)
            for (int k = 5; k < 21; k += 8)
                System.arraycopy(VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_T, k3, Arrays.copyOfRange(s, k, k + 8), null), 0, s, k, 8);
        // 112 hex characters of SV plus 14 more give 126; each code then adds 16 hex or 20 decimal
        // characters, so 0xD0 gives 142, 0xD2 146, 0xE0 158 and 0xE2 166.
        String f = VDS_Utils.BytesToHexString(s) + "01020304050607";
        for (int n = 0; n < ((atype & 0x20) != 0 ? 2 : 1); n++) {
            // The 20-digit code is turned back into 8 bytes so it can be encrypted and rendered in
            // the file's format.
            byte[] c = VDS_Utils.from_20DEC_2_To_8Bytes(acode(Arrays.copyOfRange(Y, 8 * n, 8 * n + 8)));
            if (hidden)
                c = VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_T, k3, c, null);
            f += dec ? VDS_Utils.from8BytesToDEC2(c) : VDS_Utils.BytesToHexString(c);
        }
        Hashtable<String, Object> h = new Hashtable<>();
        h.put("xfad", f);
        h.put("alea", alea);
        if (erc != null) {
            // 32 bytes of blocks encrypted; the length digits before them and the check character stay plain
            byte[] blocks = VDS_Utils.HexStringToBytes(String.format("%-64s", erc.substring(1, erc.length() - 1)).replace(' ', '0'));
            h.put("xerc", erc.charAt(0) + VDS_Utils.BytesToHexString(VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_T, k3, blocks, null))
                    + erc.charAt(erc.length() - 1));
        }
        return h;
    }

    /** A hexadecimal ERC of one block of 8 characters with its check character. */
    public static String erc(String block) {
        // The leading "8" stands as the length character that fad keeps outside the encrypted
        // blocks.
        String e = "8" + block;
        // The check character covers all 9 characters, so the ERC is 10 characters long.
        return e + (char) DP4Java.checkChar(false, e.getBytes(), (short) e.length());
    }

    /** Sets the serial from the parsed file, sets PIN 1234 and activates; returns {dv, key}. */
    public static byte[][] activate(Hashtable<String, Object> h, String erc) {
        DP4Java dp4 = new DP4Java();
        byte[] sv = (byte[]) h.get("sv"), dv = new byte[56], key = new byte[16];
        // Only the 7 serial digits are set; the read-back below still yields all 10 digits, with
        // "987" from the SV.
        dp4.setDPSerNumb((String) h.get("sns"), dv);
        // A null old PIN sets PIN 1234 on a fresh DV and fills key with the key derived from it.
        assertEquals(0, dp4.vdsSetNewPIN(sv, dv, null, VDS_Utils.DigitsToBytesLngIn0("1234"), key));
        // The code is the 7 serial digits followed by one or two 20-digit blocks.
        String code = h.get("sns") + (String) h.get("acode1") + (h.containsKey("acode2") ? (String) h.get("acode2") : "");
        assertEquals(0, dp4.vdsActivate(sv, code, key, dv, erc));
        assertEquals(SERIAL, dp4.getDPSerNumb(sv, dv));
        return new byte[][] {dv, key};
    }

    static Hashtable<String, Object> parsed(int atype) throws Exception {
        // No alea and no ERC, so the file is plain.
        Hashtable<String, Object> h = fad(atype, "", null);
        new VDS_FADManager().getActivationData(h);
        return h;
    }

    /**
     * CBC with a zero IV and no padding, so inputs must be whole blocks; AES takes a 16-byte IV,
     * DES and DESede 8.
     */
    static byte[] cipher(String alg, byte[] key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), new IvParameterSpec(new byte[alg.equals("AES") ? 16 : 8]));
        return c.doFinal(in);
    }

    /** The code's decimalisation of a block, with the event digit in second place. */
    static String digits(byte[] b, int event, int len) {
        // Bytes from 160 up lose 160 and a low nibble of 10 or more loses 10: 0xA7 gives "07",
        // 0x3C gives "32", 0xFF gives "55".
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            int v = x & 0xFF;
            if (v >= 160) v -= 160;
            if ((v & 15) >= 10) v -= 10;
            s.append(v >> 4).append(v & 15);
        }
        // An event of -1 leaves the second digit as computed.
        if (event >= 0) s.setCharAt(1, (char) ('0' + event));
        return s.substring(0, len);
    }

    static byte[] counter(int c) {
        // The counter sits in byte 3, so this form covers counters up to 255.
        return new byte[] {0, 0, 0, (byte) c, 0, 0, 0, 0};
    }

    @Test
    public void activationFilesActivateAndErcIsChecked() throws Exception {
        DP4Java dp4 = new DP4Java();
        for (int atype : new int[] {0xD0, 0xD2, 0xE0, 0xE2}) {
            byte[][] d = activate(parsed(atype), null);
            // Decrypting DV bytes 10 to 25 with the PIN key must give back the token key Y.
            byte[] y = VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_S, d[1], Arrays.copyOfRange(d[0], 10, 26), null);
            // The first half always matches; only high-security types carry both halves.
            assertArrayEquals(Arrays.copyOf(Y, 8), Arrays.copyOf(y, 8));
            if ((atype & 0x20) != 0)
                assertArrayEquals(Y, y);
            // Activation leaves state 1 at DV byte 1 and 3 at byte 9.
            assertEquals(1, d[0][1]);
            assertEquals(3, d[0][9]);
        }
        String erc = erc("0000000A");
        assertTrue(dp4.isERCValid(erc));
        // The ERC is 10 characters long, so index 9 is its check character; changing it must fail
        // the check.
        assertFalse(dp4.isERCValid(erc.substring(0, 9) + (erc.charAt(9) == '0' ? '1' : '0')));
    }

    @Test
    public void wrongActivationCodes() throws Exception {
        DP4Java dp4 = new DP4Java();
        byte[] sv = sv(0xE0), dv = new byte[56], key = new byte[16];
        String good = SNS + acode(Arrays.copyOf(Y, 8)) + acode(Arrays.copyOfRange(Y, 8, 16));
        dp4.setDPSerNumb(SNS, dv);
        // Dropping the first digit leaves a length the SV does not allow.
        assertEquals(-37, dp4.vdsActivate(sv, good.substring(1), key, dv));
        // a high-security token takes no 27-digit code
        assertEquals(-37, dp4.vdsActivate(sv, good.substring(0, 27), key, dv));
        // a block of zero bytes lacks odd parity
        String zero = acode(new byte[8]);
        // A zero block fails the parity check: -1 for the first block, -2 for the second.
        assertEquals(-1, dp4.vdsActivate(sv, SNS + zero + good.substring(27), key, dv));
        assertEquals(-2, dp4.vdsActivate(sv, good.substring(0, 27) + zero, key, dv));
        assertEquals(0, dp4.vdsActivate(sv, good, key, dv));
        // an activated DV counts down its retries on wrong codes, then is cleared
        String wrong = SNS + zero + good.substring(27);
        assertEquals(-7, dp4.vdsActivate(sv, wrong, key, dv));
        assertEquals(-7, dp4.vdsActivate(sv, wrong, key, dv));
        assertEquals(-7, dp4.vdsActivate(sv, wrong, key, dv));
        // The fourth wrong code returns -106, for which vdsGetErrorText has no specific text, and
        // state 6 is left at DV byte 1.
        assertEquals(-106, dp4.vdsActivate(sv, wrong, key, dv));
        assertEquals(6, dv[1]);
        // where the lock keeps the DV (sv[30] = 1), a wrong first or second part past the retries locks it
        // (state 5) and still fails
        sv[30] = 1;
        dv = new byte[56];
        dp4.setDPSerNumb(SNS, dv);
        // Each pass reactivates with the good code, then sends a wrong first part (-7) or a wrong
        // second part (-8) four times, one more than the 3 retries.
        for (String w : new String[] {wrong, good.substring(0, 27) + zero}) {
            assertEquals(0, dp4.vdsActivate(sv, good, key, dv));
            for (int k = 0; k < 4; k++)
                assertEquals(w == wrong ? -7 : -8, dp4.vdsActivate(sv, w, key, dv));
            assertEquals(5, dv[1]);
        }
        assertEquals("[ERROR] Wrong Activation Code Length.", dp4.vdsGetErrorText(-37));
        assertEquals("[ERROR] Unknown Return Code.", dp4.vdsGetErrorText(-106));
    }

    @Test
    public void theFullSerialIsSetAndReadBack() {
        DP4Java dp4 = new DP4Java();
        byte[] sv = sv(0xD0), blank = new byte[56], dv = new byte[56];
        dp4.setDPSerNumb(SERIAL, dv);
        // The 10-digit serial round-trips through an SV whose bytes 2 to 4 hold the same prefix
        // "987".
        assertEquals(SERIAL, dp4.getDPSerNumb(sv, dv));
        dp4.setDPSerNumb(blank, SERIAL, dv);
        // The three-argument form also writes a blank SV, so the read-back through that SV still
        // gives the full serial.
        assertEquals(SERIAL, dp4.getDPSerNumb(blank, dv));
    }

    @Test(timeout = 10000)
    public void checksumsAndReplace() {
        // 0x80 + 0x80 = 256, 1 modulo 255
        assertEquals(1, VDS_Crypto.VDS_Checksum("8080"));
        // The string, length and byte-array overloads must agree.
        assertEquals(1, VDS_Crypto.VDS_Checksum("8080", 2));
        assertEquals(1, VDS_Crypto.VDS_Checksum(new byte[] {(byte) 0x80, (byte) 0x80}, 2));
        // a replacement is not searched again, and an empty search matches nothing
        assertEquals("abbc", VDS_Utils.replace("abc", "b", "bb"));
        assertEquals("abc", VDS_Utils.replace("abc", "", "x"));
    }

    @Test
    public void activationKeyParityIsCheckedOnTheBytes() {
        // the block decrypts to a key whose first byte 0x81 lacks odd parity; the other bytes are ASCII
        byte[] sv = sv(0xD0), dv = new byte[56];
        byte[] bad = VDS_Utils.HexStringToBytes("8101020407080B0D");
        new DP4Java().setDPSerNumb(SNS, dv);
        assertEquals(-1, new DP4Java().vdsActivate(sv, SNS + acode(bad), new byte[16], dv));
        // A failed activation leaves the DV in state 0.
        assertEquals(0, dv[1]);
    }

    @Test
    public void pinSetCheckManageAndChangeKey() throws Exception {
        Hashtable<String, Object> h = parsed(0xE0);
        byte[] sv = (byte[]) h.get("sv"), resp = new byte[16], k2 = VDS_Utils.HexStringToBytes("00112233445566778899AABBCCDDEEFF");
        byte[][] d = activate(h, null);
        byte[] dv = d[0], pin = VDS_Utils.DigitsToBytesLngIn0("1234"), bad = VDS_Utils.DigitsToBytesLngIn0("4321");
        DP4Java dp4 = new DP4Java();
        assertEquals(0, dp4.vdsCheckPIN(sv, dv, pin, resp));
        // A right PIN returns the same key that activation used.
        assertArrayEquals(d[1], resp);
        // A wrong PIN returns 1 rather than an error code.
        assertEquals(1, dp4.vdsCheckPIN(sv, dv, bad, resp));
        assertTrue(dp4.vdsPINManagement(sv, dv, pin, resp));
        assertFalse(dp4.vdsPINManagement(sv, dv, bad, new byte[16]));
        // The SV allows 2 tries, so one failure leaves 1 at DV byte 54.
        assertEquals(1, dv[54]);
        // 0 restores the tries, 1 counts a failure
        dp4.vdsPINErrorMgt(sv, dv, (byte) 0);
        assertEquals(2, dv[54]);
        dp4.vdsPINErrorMgt(sv, dv, (byte) 1);
        assertEquals(1, dv[54]);
        // After a failure byte 1 holds state 2; a success puts it back to 1.
        assertEquals(2, dv[1]);
        dp4.vdsPINErrorMgt(sv, dv, (byte) 0);
        assertEquals(1, dv[1]);
        // the stored key moves from the PIN's key to another; both give the same password
        byte[] copy = dv.clone();
        assertEquals(0, dp4.vdsChangeDVKey(dv, resp, k2));
        assertEquals(dp4.vdsGenPassword(sv, copy, null, resp).getDpResponse(), dp4.vdsGenPassword(sv, dv, null, k2).getDpResponse());
        byte[] fresh = new byte[56];
        // PIN 123 is shorter than the 4 digits the SV requires, and null gives the same -32.
        assertEquals(-32, dp4.vdsSetNewPIN(sv, fresh, null, VDS_Utils.DigitsToBytesLngIn0("123"), resp));
        assertEquals(-32, dp4.vdsSetNewPIN(sv, fresh, null, null, resp));
        // Giving an old PIN for a DV that has none set returns -5.
        assertEquals(-5, dp4.vdsSetNewPIN(sv, fresh, pin, pin, resp));
        // An unactivated DV returns -6, a null DV -35 and a null new key -36.
        assertEquals(-6, dp4.vdsChangeDVKey(fresh, resp, k2));
        assertEquals(-35, dp4.vdsChangeDVKey(null, resp, k2));
        assertEquals(-36, dp4.vdsChangeDVKey(dv, resp, null));
        // the last try used up clears the DV
        dp4.vdsPINErrorMgt(sv, dv, (byte) 1);
        dp4.vdsPINErrorMgt(sv, dv, (byte) 1);
        assertEquals(0, dv[1]);
        // Clearing zeroes the stored token key at bytes 10 to 25 and resets the state to 0.
        assertArrayEquals(new byte[16], Arrays.copyOfRange(dv, 10, 26));
        assertEquals("[ERROR] Wrong PIN.", dp4.vdsGetErrorText(-101));
    }

    @Test
    public void passwordsAndSignatures() throws Exception {
        Hashtable<String, Object> h = parsed(0xE0);
        byte[] sv = (byte[]) h.get("sv");
        byte[][] d = activate(h, null);
        // ede is K1 K2 K1, the 24-byte form of the two-key 3DES that JCE DESede takes.
        byte[] dv = d[0], key = d[1], k1 = Arrays.copyOf(Y, 8), ede = new byte[24];
        System.arraycopy(Y, 0, ede, 0, 16);
        System.arraycopy(Y, 0, ede, 16, 8);
        DP4Java dp4 = new DP4Java();
        // event 3DES, 6 digits, the counter's last digit second
        assertEquals(digits(cipher("DESede", ede, counter(1)), 1, 6), dp4.vdsGenPassword(sv, dv, null, key).getDpResponse());
        assertEquals(digits(cipher("DESede", ede, counter(2)), 2, 6), dp4.vdsGenPassword(sv, dv, null, key).getDpResponse());
        // Two passwords leave application 1's counter at 2 in DV byte 37.
        assertEquals(2, dv[37]);
        // signature over two challenge fields chained in DES, 8 digits and a check digit
        byte[] b = counter(1), f1 = VDS_Utils.HexStringToBytes("1234000000000000"), f2 = VDS_Utils.HexStringToBytes("ABC0000000000000");
        // The signature chains: counter XOR first field, DES, XOR second field, DES.
        for (int k = 0; k < 8; k++) b[k] ^= f1[k];
        b = cipher("DES", k1, b);
        for (int k = 0; k < 8; k++) b[k] ^= f2[k];
        String sig = digits(cipher("DES", k1, b), 1, 8);
        // The check character is taken over the 8 digits and appended as the ninth.
        sig += (char) DP4Java.checkChar(true, sig.getBytes(), (short) 8);
        // The challenge is a count of 2 fields, then each field as length and characters: "1234"
        // and "abc", which enters as ABC, left-aligned and zero-padded.
        DigipassOutput out = dp4.vdsGenSignature(sv, dv, new byte[] {2, 4, '1', '2', '3', '4', 3, 'a', 'b', 'c'}, key);
        assertEquals(sig, out.getDpResponse());
        assertEquals("", out.getRhc());
        // Application 2 keeps its own counter, at DV byte 45, now 1.
        assertEquals(1, dv[45]);
        // AES, hexadecimal output of 8
        byte[] p = sv.clone();
        p[31] = 0; p[32] = (byte) 0x80; p[33] = 0x20; p[35] = 0; p[36] = 8; p[39] = 1;
        // Application 1's counter is 3 by now and sits in both 8-byte halves of the AES input.
        byte[] a = cipher("AES", Y, VDS_Utils.HexStringToBytes("00000003000000000000000300000000")), fold = new byte[8];
        // The 16-byte AES block folds to 8 bytes by XOR of its halves before hex rendering.
        for (int k = 0; k < 8; k++) fold[k] = (byte) (a[k] ^ a[k + 8]);
        String hex = VDS_Utils.BytesToHexString(fold);
        // The event digit 3 replaces the second hex character.
        assertEquals(hex.charAt(0) + "3" + hex.substring(2, 8), dp4.vdsGenPassword(p, dv, null, key).getDpResponse());
        // HMAC-SHA1 over the counter with the key behind 4 zero bytes, decimal output of 6: the counter's HOTP
        p[31] = 4; p[32] = 0; p[36] = 6; p[39] = 2;
        Mac mac = Mac.getInstance("HmacSHA1");
        byte[] hk = new byte[20];
        // The HMAC key is 20 bytes: four zeros, then the 16 bytes of Y.
        System.arraycopy(Y, 0, hk, 4, 16);
        mac.init(new SecretKeySpec(hk, "HmacSHA1"));
        byte[] hm = mac.doFinal(new byte[] {0, 0, 0, 0, 0, 0, 0, 4});
        // The low nibble of the last HMAC byte picks an offset; four bytes from there, top bit
        // cleared, give a 31-bit number kept modulo 1000000.
        int o = hm[19] & 15, t = ((hm[o] & 0x7F) << 24) | ((hm[o + 1] & 0xFF) << 16) | ((hm[o + 2] & 0xFF) << 8) | (hm[o + 3] & 0xFF);
        assertEquals(String.format("%06d", t % 1000000), dp4.vdsGenPassword(p, dv, null, key).getDpResponse());
        // time based DES in steps of 2^18 s: the step's last digit first
        p[31] = 0; p[32] = 0; p[33] = (byte) 0x80; p[34] = 15; p[39] = 0;
        // The offset makes the current time minus offset equal 5 times 2^18 plus 5000 seconds,
        // which divides by 2^18 to step 5 with 5000 seconds to spare.
        long offset = System.currentTimeMillis() / 1000 - ((5L << 18) + 5000);
        byte[] tb = new byte[8];
        tb[7] = 5;
        // The step 5 goes in the last byte of the block, and the step's last digit replaces the
        // first output digit.
        assertEquals("5" + digits(cipher("DES", k1, tb), -1, 6).substring(1), dp4.vdsGenPassword(p, dv, null, key, offset).getDpResponse());
        // clock mode on both halves
        p[33] = 0x52; p[34] = 0;
        assertTrue(dp4.vdsGenPassword(p, dv, null, key).getDpResponse().matches("\\d{6}"));
    }

    @Test
    public void passwordErrors() throws Exception {
        Hashtable<String, Object> h = parsed(0xE0);
        byte[] sv = (byte[]) h.get("sv"), p = sv.clone();
        byte[][] d = activate(h, null);
        byte[] dv = d[0], key = d[1];
        DP4Java dp4 = new DP4Java();
        // Null arguments map to separate codes: SV -34, DV -35, key -36.
        assertEquals(-34, dp4.vdsGenPassword(null, dv, null, key).getErrorCode());
        assertEquals(-35, dp4.vdsGenSignature(sv, null, new byte[] {1, 1, '1'}, key).getErrorCode());
        assertEquals(-36, dp4.vdsGenSignature(sv, dv, new byte[] {1, 1, '1'}, null).getErrorCode());
        // 'G' is not a hexadecimal challenge character.
        assertEquals(-108, dp4.vdsGenSignature(sv, dv, new byte[] {1, 2, '1', 'G'}, key).getErrorCode());
        byte[] longField = new byte[19];
        longField[0] = 1;
        longField[1] = 17;
        // One field of length 17, zero-filled, exceeds the field length allowed and gives -109.
        assertEquals(-109, dp4.vdsGenSignature(sv, dv, longField, key).getErrorCode());
        // A password length of 3 is refused with -40.
        p[36] = 3;
        assertEquals(-40, dp4.vdsGenPassword(p, dv, null, key).getErrorCode());
        // an application 1 with a challenge needs one
        p[36] = 6;
        p[32] = 3;
        assertEquals(-110, dp4.vdsGenPassword(p, dv, null, key).getErrorCode());
        // A one-field challenge "42" satisfies that application.
        assertEquals(0, dp4.vdsGenPassword(p, dv, new byte[] {1, 2, '4', '2'}, key).getErrorCode());
        assertEquals("[ERROR] Challenge character invalid", dp4.vdsGetErrorText(-108));
    }
}
