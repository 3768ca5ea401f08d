/*
 * Shared input checks and hash helpers for the client and server classes. Each check method throws
 * UtilitiesSDKException with a code tied to the rule that failed, and the public calculators
 * either wrap those codes in a UtilitiesSDKCryptoResponse or rethrow them. Digests travel as a
 * one-byte id (1 MD5, 2 SHA-1, 3 SHA-256): createDigest and getDigestId convert between id and
 * Digest object, and the hashing helpers call UtilitiesSDK.hash with that id. Big integers are
 * turned into unsigned big-endian bytes before they are hashed or written into a hash input.
 */
package com.cyvevex.digipass.sdk.utils.utilities.srp;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.BigIntegers;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SrpMathBase;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SrpVerifierCalculator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class SRP6VascoUtils extends SrpMathBase {
    /**
     * Inverse of createDigest; a Digest of any other type gives -4201.
     */
    static byte getDigestId(Digest digest) throws UtilitiesSDKException {
        if (digest instanceof MD5Digest) {
            return 1;
        }
        if (digest instanceof SHA1Digest) {
            return 2;
        }
        if (digest instanceof SHA256Digest) {
            return 3;
        }
        throw new UtilitiesSDKException(-4201);
    }

    /**
     * Only ids 1, 2 and 3 are accepted; anything else, including 0, gives -4201.
     */
    static void checkDigestId(byte digestId) throws UtilitiesSDKException {
        if (digestId != 1 && digestId != 2 && digestId != 3) {
            throw new UtilitiesSDKException(-4201);
        }
    }

    /**
     * Null gives -4240, zero gives -4239 and more than 256 unsigned bytes gives -4241, tested in
     * that order.
     */
    static void checkBigIntegerValue(BigInteger val) throws UtilitiesSDKException {
        if (val == null) {
            throw new UtilitiesSDKException(-4240);
        } else if (BigInteger.ZERO.equals(val)) {
            throw new UtilitiesSDKException(-4239);
        } else if (BigIntegers.asUnsignedByteArray(val).length > 256) {
            throw new UtilitiesSDKException(-4241);
        }
    }

    /**
     * A multiple of mod shares code -4239 with zero; with mod 23, 46 fails and 47 passes.
     * BigInteger.mod throws ArithmeticException when mod is zero or negative.
     */
    static void checkNotMultipleOf(BigInteger val, BigInteger mod) throws UtilitiesSDKException {
        checkBigIntegerValue(val);
        if (val.mod(mod).equals(BigInteger.ZERO)) {
            throw new UtilitiesSDKException(-4239);
        }
    }

    /**
     * Null gives -4250 and any length other than 32, including empty, gives -4251.
     */
    static void checkHashLength(byte[] hash) throws UtilitiesSDKException {
        if (hash == null) {
            throw new UtilitiesSDKException(-4250);
        } else if (hash.length != 32) {
            throw new UtilitiesSDKException(-4251);
        }
    }

    /**
     * asUnsignedByteArray drops the sign byte that toByteArray would add, so 255 is hashed as the
     * single byte 0xFF rather than 0x00 0xFF.
     */
    public static byte[] hashInteger(byte digestId, BigInteger data) throws UtilitiesSDKException {
        return hashBytes(digestId, BigIntegers.asUnsignedByteArray(data));
    }

    /**
     * A nonzero return code from UtilitiesSDK.hash is rethrown as a UtilitiesSDKException carrying
     * that same code.
     */
    public static byte[] hashBytes(byte digestId, byte[] data) throws UtilitiesSDKException {
        UtilitiesSDKCryptoResponse hashResponse = UtilitiesSDK.hash(digestId, data);
        if (hashResponse.getReturnCode() == 0) {
            return hashResponse.getOutputData();
        }
        throw new UtilitiesSDKException(hashResponse.getReturnCode());
    }

    static byte[] hashInteger(Digest digest, BigInteger data) throws UtilitiesSDKException {
        return hashBytes(digest, BigIntegers.asUnsignedByteArray(data));
    }

    /**
     * Only the digest's type is used, to pick an id; the Digest object itself is never updated.
     */
    public static byte[] hashBytes(Digest digest, byte[] data) throws UtilitiesSDKException {
        return hashBytes(getDigestId(digest), data);
    }

    /**
     * The result is as long as the shorter array, so surplus bytes of the longer one are dropped:
     * {0x0F, 0xF0} xor {0xFF} gives {0xF0}.
     */
    public static byte[] xorBytes(byte[] a, byte[] b) {
        byte[] result = new byte[Math.min(a.length, b.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    static Digest createDigest(byte digestId) throws UtilitiesSDKException {
        checkDigestId(digestId);
        GeneralDigest digest;
        // checkDigestId has already limited digestId to 1, 2 or 3, so the default branch is
        // reached only for 3.
        switch (digestId) {
            case 1:
                digest = new MD5Digest();
                break;
            case 2:
                digest = new SHA1Digest();
                break;
            default:
                digest = new SHA256Digest();
                break;
        }
        return digest;
    }

    /**
     * Null or zero gives -4245; no other range is enforced.
     */
    static void checkGenerator(BigInteger generator) throws UtilitiesSDKException {
        if (generator == null || BigInteger.ZERO.equals(generator)) {
            throw new UtilitiesSDKException(-4245);
        }
    }

    /**
     * Unlike checkNotMultipleOf, size is tested before zero: null gives -4234, more than 256
     * unsigned bytes gives -4235, then zero or a multiple of mod gives -4233. A 257-byte multiple
     * of mod therefore reports -4235.
     */
    static void checkPublicValue(BigInteger val, BigInteger mod) throws UtilitiesSDKException {
        if (val == null) {
            throw new UtilitiesSDKException(-4234);
        } else if (BigIntegers.asUnsignedByteArray(val).length > 256) {
            throw new UtilitiesSDKException(-4235);
        } else if (BigInteger.ZERO.equals(val) || val.mod(mod).equals(BigInteger.ZERO)) {
            throw new UtilitiesSDKException(-4233);
        }
    }

    /**
     * Identity must be 4 to 64 bytes. Null or empty gives -4247 and any other length outside that
     * range gives -4248.
     */
    static void checkIdentityLength(byte[] identity) throws UtilitiesSDKException {
        if (UtilitiesSDK.isNullOrEmpty(identity)) {
            throw new UtilitiesSDKException(-4247);
        } else if (identity.length > 64 || identity.length < 4) {
            throw new UtilitiesSDKException(-4248);
        }
    }

    /**
     * Null or zero gives -4246.
     */
    static void checkModulus(BigInteger modulus) throws UtilitiesSDKException {
        if (modulus == null || BigInteger.ZERO.equals(modulus)) {
            throw new UtilitiesSDKException(-4246);
        }
    }

    /**
     * Null or empty gives -4203 and any length other than 32 gives -4204.
     */
    static void checkEvidenceLength(byte[] evidence) throws UtilitiesSDKException {
        if (UtilitiesSDK.isNullOrEmpty(evidence)) {
            throw new UtilitiesSDKException(-4203);
        } else if (evidence.length != 32) {
            throw new UtilitiesSDKException(-4204);
        }
    }

    /**
     * Validation failures come back as the response code, and the IOException declared by the
     * stream writes or any other unexpected exception becomes -4299. A goes through
     * checkNotMultipleOf while B goes through checkPublicValue, so an oversized or zero value gets
     * a different code for each.
     */
    public static UtilitiesSDKCryptoResponse calculateClientEvidenceMessage(byte digestId, BigInteger modulus, BigInteger generator, BigInteger A, BigInteger B, byte[] K, byte[] identity, byte[] salt) {
        try {
            checkDigestId(digestId);
            checkModulus(modulus);
            checkGenerator(generator);
            checkNotMultipleOf(A, modulus);
            checkPublicValue(B, modulus);
            checkEvidenceLength(K);
            checkIdentityLength(identity);
            checkSaltLength(salt);
            // Hash input: H(N) xor H(g), hashed identity, raw salt, A, B and K
            ByteArrayOutputStream toHash = new ByteArrayOutputStream();
            // Integers are written as unsigned bytes with no length prefix, so each field's width
            // follows its value.
            toHash.write(xorBytes(hashInteger(digestId, modulus), hashInteger(digestId, generator)));
            toHash.write(hashBytes(digestId, identity));
            toHash.write(salt);
            toHash.write(BigIntegers.asUnsignedByteArray(A));
            toHash.write(BigIntegers.asUnsignedByteArray(B));
            toHash.write(K);
            return new UtilitiesSDKCryptoResponse(0, hashBytes(digestId, toHash.toByteArray()));
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e2) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Hashes A, then the 32-byte client message, then the 32-byte key, back to back; with a
     * 256-byte A the hash input is 320 bytes. A only gets the null, zero and size checks, since no
     * modulus is supplied.
     */
    public static UtilitiesSDKCryptoResponse calculateServerEvidenceMessage(byte digestId, byte[] clientMessage, BigInteger A, byte[] K) {
        try {
            checkDigestId(digestId);
            checkHashLength(clientMessage);
            checkBigIntegerValue(A);
            checkEvidenceLength(K);
            ByteArrayOutputStream toHash = new ByteArrayOutputStream();
            toHash.write(BigIntegers.asUnsignedByteArray(A));
            toHash.write(clientMessage);
            toHash.write(K);
            return new UtilitiesSDKCryptoResponse(0, hashBytes(digestId, toHash.toByteArray()));
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e2) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Throws instead of returning a response code. A new SrpVerifierCalculator and a new Digest
     * are built on every call.
     */
    public static BigInteger calculateV(byte digestId, BigInteger modulus, BigInteger generator, byte[] salt, byte[] identity, byte[] password) throws UtilitiesSDKException {
        try {
            checkDigestId(digestId);
            checkModulus(modulus);
            checkGenerator(generator);
            checkSaltLength(salt);
            checkIdentityLength(identity);
            checkPasswordLength(password);
            SrpVerifierCalculator vg = new SrpVerifierCalculator();
            vg.init(modulus, generator, createDigest(digestId));
            return vg.generateVerifier(salt, identity, password);
        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e2) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Password must be 4 to 64 bytes. Null or empty gives -4254 and any other length gives -4255.
     */
    static void checkPasswordLength(byte[] password) throws UtilitiesSDKException {
        if (UtilitiesSDK.isNullOrEmpty(password)) {
            throw new UtilitiesSDKException(-4254);
        } else if (password.length > 64 || password.length < 4) {
            throw new UtilitiesSDKException(-4255);
        }
    }

    /**
     * M must be exactly 32 bytes, and the response from UtilitiesSDK.hmac, success or not, is
     * returned as it stands.
     */
    public static UtilitiesSDKCryptoResponse deriveKey(byte[] M, byte u) {
        try {
            checkEvidenceLength(M);
            // Fixed block {1, 0, u, 0, 0, 1}, MACed with HMAC-SHA256 keyed by M
            ByteArrayOutputStream toHMac = new ByteArrayOutputStream();
            toHMac.write(new byte[]{1, 0});
            // write(int) keeps only the low 8 bits, so u takes one byte; u = 5 gives the 6-byte
            // block {1, 0, 5, 0, 0, 1}.
            toHMac.write(u);
            toHMac.write(0);
            toHMac.write(new byte[]{0, 1});
            return UtilitiesSDK.hmac((byte) 3, toHMac.toByteArray(), M);
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e2) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Salt must be exactly 16 bytes. Null or empty gives -4211 and any other length gives -4249.
     */
    static void checkSaltLength(byte[] salt) throws UtilitiesSDKException {
        if (UtilitiesSDK.isNullOrEmpty(salt)) {
            throw new UtilitiesSDKException(-4211);
        } else if (salt.length != 16) {
            throw new UtilitiesSDKException(-4249);
        }
    }
}
