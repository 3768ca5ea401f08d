/*
 * Server side of the same key agreement as SRP6VascoClient. init checks modulus, generator, the
 * stored verifier, the digest id and the random source, passes them to SrpServerBase and then
 * marks the instance ready; generating the server's credentials is delegated to the base class.
 * calculateHashedSecret stores the server's private and public values with the client's public
 * value, derives the scrambler from both public values and hashes the shared secret.
 * verifyClientEvidenceMessage recomputes the client's proof through SRP6VascoUtils and compares it
 * with the one received. Until init succeeds, operations fail with -4260, and unexpected
 * exceptions become -4299.
 */
package com.cyvevex.digipass.sdk.utils.utilities.srp;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.BigIntegers;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SrpMathBase;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.SrpServerBase;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class SRP6VascoServer extends SrpServerBase {
    /**
     * Becomes true only after init's checks and super.init succeed; each operation reads it first
     * and fails with -4260 while it is false.
     */
    public boolean initialized = false;

    /**
     * Errors come back as the response code rather than as exceptions, and a CryptoException from
     * the base class becomes -4299. On success the output is the hash of sharedSecret's unsigned
     * bytes with the configured digest.
     */
    public UtilitiesSDKCryptoResponse calculateHashedSecret(BigInteger serverPublic, BigInteger privateB, BigInteger publicA) {
        try {
            if (this.initialized) {
                // All three inputs are validated before privateB, publicB or publicA is
                // overwritten, so a rejected call changes no state.
                SRP6VascoUtils.checkPublicValue(serverPublic, this.modulus);
                checkValueModN(privateB, this.modulus);
                SRP6VascoUtils.checkNotMultipleOf(publicA, this.modulus);
                this.privateB = privateB;
                this.publicB = serverPublic;
                // publicA and scrambler must both be set before calculateS runs. publicA
                // is passed to calculateU before serverPublic.
                this.publicA = SrpMathBase.validatePublicValue(this.modulus, publicA);
                this.scrambler = SrpMathBase.calculateU(this.digest, this.modulus, publicA, serverPublic);
                this.sharedSecret = calculateS();
                return new UtilitiesSDKCryptoResponse(0, SRP6VascoUtils.hashInteger(this.digest, this.sharedSecret));
            }
            throw new UtilitiesSDKException(-4260);
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (CryptoException e2) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Same rules as the client version but with server codes: null gives -4237, zero or a multiple
     * of mod gives -4236, and more than 256 unsigned bytes gives -4238. The zero test comes before
     * the size test, so a zero value never reaches it.
     */
    public static void checkValueModN(BigInteger val, BigInteger mod) throws UtilitiesSDKException {
        if (val == null) {
            throw new UtilitiesSDKException(-4237);
        } else if (BigInteger.ZERO.equals(val) || val.mod(mod).equals(BigInteger.ZERO)) {
            throw new UtilitiesSDKException(-4236);
        } else if (BigIntegers.asUnsignedByteArray(val).length > 256) {
            throw new UtilitiesSDKException(-4238);
        }
    }

    /**
     * Adds only the initialized guard and the error mapping around SrpServerBase's own generation.
     */
    @Override
    public BigInteger generateServerCredentials() throws UtilitiesSDKException {
        try {
            if (this.initialized) {
                return super.generateServerCredentials();
            }
            throw new UtilitiesSDKException(-4260);
        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e2) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    public BigInteger getPrivB() {
        return this.privateB;
    }

    /**
     * The verifier is checked only for null, zero and size, not against the modulus. A null random
     * source gives -4258, and the Digest is created from digestId only after every check passes.
     */
    public void init(BigInteger modulus, BigInteger generator, BigInteger verifier, byte digestId, SecureRandom random) throws UtilitiesSDKException {
        try {
            SRP6VascoUtils.checkModulus(modulus);
            SRP6VascoUtils.checkGenerator(generator);
            SRP6VascoServer.checkValueRange(verifier);
            SRP6VascoUtils.checkDigestId(digestId);
            if (random == null) {
                throw new UtilitiesSDKException(-4258);
            }
            super.init(modulus, generator, verifier, SRP6VascoUtils.createDigest(digestId), random);
            this.initialized = true;
        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e2) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Validation errors and a nonzero code from the recomputation are thrown, while a well-formed
     * but wrong clientHash yields false. The recomputation uses this instance's modulus, generator
     * and digest with the caller's public values, key, identity and salt.
     */
    public boolean verifyClientEvidenceMessage(byte[] clientHash, BigInteger publicA, BigInteger serverPublic, byte[] key, byte[] salt, byte[] identity) throws UtilitiesSDKException {
        try {
            if (this.initialized) {
                SRP6VascoUtils.checkHashLength(clientHash);
                SRP6VascoUtils.checkNotMultipleOf(publicA, this.modulus);
                SRP6VascoUtils.checkPublicValue(serverPublic, this.modulus);
                SRP6VascoUtils.checkEvidenceLength(key);
                SRP6VascoUtils.checkSaltLength(salt);
                SRP6VascoUtils.checkIdentityLength(identity);
                UtilitiesSDKCryptoResponse result = SRP6VascoUtils.calculateClientEvidenceMessage(SRP6VascoUtils.getDigestId(this.digest), this.modulus, this.generator, publicA, serverPublic, key, identity, salt);
                if (result.getReturnCode() == 0) {
                    // MessageDigest.isEqual compares the received hash with the recomputed one
                    // byte for byte.
                    return MessageDigest.isEqual(clientHash, result.getOutputData());
                }
                throw new UtilitiesSDKException(result.getReturnCode());
            }
            throw new UtilitiesSDKException(-4260);
        } catch (UtilitiesSDKException e) {
            throw e;
        } catch (Exception e2) {
            throw new UtilitiesSDKException(-4299);
        }
    }

    /**
     * Null or zero gives -4256 and more than 256 unsigned bytes gives -4257; with no modulus
     * given, multiples of it are not rejected here.
     */
    public static void checkValueRange(BigInteger val) throws UtilitiesSDKException {
        if (val == null || BigInteger.ZERO.equals(val)) {
            throw new UtilitiesSDKException(-4256);
        } else if (BigIntegers.asUnsignedByteArray(val).length > 256) {
            throw new UtilitiesSDKException(-4257);
        }
    }
}
