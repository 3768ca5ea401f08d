/*
 * Client side of a password-based key agreement over a modulus and generator. init checks the
 * group, digest id and random source, hands them to SrpClientBase and only then marks the instance
 * ready. After that the client either draws its own private and public values, or is given them
 * along with the server's public value, salt, identity and password, and gets back a hash of the
 * shared secret. verifyServerEvidenceMessage recomputes the server's proof through SRP6VascoUtils
 * and compares it. Until init succeeds, operations fail with -4259, and unexpected exceptions
 * become -4299.
 */
package com.cyvevex.digipass.sdk.utils.utilities.srp;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.BigIntegers;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SrpClientBase;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SrpMathBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

public class SRP6VascoClient extends SrpClientBase {
    /**
     * Set to true only after every init check and super.init have succeeded; the other operations
     * read it before touching base-class state.
     */
    public boolean initialized = false;

    /**
     * Failures come back as the response's return code instead of being thrown, and a
     * CryptoException from the secret calculation becomes -4299. On success the output is the
     * configured digest's hash of sharedSecret's unsigned bytes.
     */
    public UtilitiesSDKCryptoResponse calculateHashedSecret(BigInteger serverPublic, BigInteger publicA, BigInteger privateA, byte[] salt, byte[] identity, byte[] password) {
        try {
            if (this.initialized) {
                // All inputs are validated before any field is written, so a rejected call leaves
                // privateA, publicA and xValue as they were.
                SRP6VascoUtils.checkPublicValue(serverPublic, this.modulus);
                SRP6VascoUtils.checkNotMultipleOf(publicA, this.modulus);
                checkValueModN(privateA, this.modulus);
                SRP6VascoUtils.checkSaltLength(salt);
                SRP6VascoUtils.checkIdentityLength(identity);
                SRP6VascoUtils.checkPasswordLength(password);
                // The caller's values replace any made by generateClientCredentials, and these
                // fields and xValue are all assigned before calculateSecret runs.
                this.privateA = privateA;
                this.publicA = publicA;
                this.xValue = SrpMathBase.calculateX(this.digest, this.modulus, salt, identity, password);
                calculateSecret(serverPublic);
                return new UtilitiesSDKCryptoResponse(0, SRP6VascoUtils.hashInteger(this.digest, this.sharedSecret));
            }
            throw new UtilitiesSDKException(-4259);
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (CryptoException e2) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Null gives -4243, zero or any multiple of mod gives -4242 (with mod 23, both 0 and 46 fail),
     * and more than 256 unsigned bytes gives -4244. 2^2048 - 1 is 256 bytes and passes the size
     * test, while 2^2048 needs 257 bytes and fails.
     */
    public static void checkValueModN(BigInteger val, BigInteger mod) throws UtilitiesSDKException {
        if (val == null) {
            throw new UtilitiesSDKException(-4243);
        } else if (BigInteger.ZERO.equals(val) || val.mod(mod).equals(BigInteger.ZERO)) {
            throw new UtilitiesSDKException(-4242);
        } else if (BigIntegers.asUnsignedByteArray(val).length > 256) {
            throw new UtilitiesSDKException(-4244);
        }
    }

    /**
     * Stores both values before returning the public one; for example generator 2, privateA 5 and
     * modulus 23 give 32 mod 23 = 9. Any exception other than UtilitiesSDKException is rethrown as
     * -4299.
     */
    public BigInteger generateClientCredentials() throws UtilitiesSDKException {
        try {
            if (this.initialized) {
                this.privateA = selectPrivateValue();
                this.publicA = this.generator.modPow(this.privateA, this.modulus);
                return this.publicA;
            }
            throw new UtilitiesSDKException(-4259);
        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e2) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Returns privateA as last set by generateClientCredentials or calculateHashedSecret.
     */
    public BigInteger getPrivA() {
        return this.privateA;
    }

    /**
     * Checks run in a fixed order, so the first bad argument decides the code, and a null random
     * source gives -4258. The Digest is built from digestId only after every check passes.
     */
    public void init(BigInteger modulus, BigInteger generator, byte digestId, SecureRandom random) throws UtilitiesSDKException {
        try {
            SRP6VascoUtils.checkModulus(modulus);
            SRP6VascoUtils.checkGenerator(generator);
            SRP6VascoUtils.checkDigestId(digestId);
            if (random == null) {
                throw new UtilitiesSDKException(-4258);
            }
            super.init(modulus, generator, SRP6VascoUtils.createDigest(digestId), random);
            this.initialized = true;
        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e2) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Returns false when the evidence does not match, and throws when an input is rejected or the
     * recomputation reports a nonzero code. The digest id passed on is recovered from the digest
     * chosen at init.
     */
    public boolean verifyServerEvidenceMessage(byte[] serverHash, byte[] clientHash, BigInteger publicA, byte[] key) throws UtilitiesSDKException {
        try {
            if (this.initialized) {
                checkDigestLength(serverHash);
                SRP6VascoUtils.checkHashLength(clientHash);
                SRP6VascoUtils.checkNotMultipleOf(publicA, this.modulus);
                SRP6VascoUtils.checkEvidenceLength(key);
                UtilitiesSDKCryptoResponse calculatedServerHash = SRP6VascoUtils.calculateServerEvidenceMessage(SRP6VascoUtils.getDigestId(this.digest), clientHash, publicA, key);
                if (calculatedServerHash.getReturnCode() == 0) {
                    return Arrays.equals(serverHash, calculatedServerHash.getOutputData());
                }
                throw new UtilitiesSDKException(calculatedServerHash.getReturnCode());
            }
            throw new UtilitiesSDKException(-4259);
        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e2) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Null gives -4252 and any length other than 32, including an empty array, gives -4253.
     */
    public static void checkDigestLength(byte[] digest) throws UtilitiesSDKException {
        if (digest == null) {
            throw new UtilitiesSDKException(-4252);
        } else if (digest.length != 32) {
            throw new UtilitiesSDKException(-4253);
        }
    }
}
