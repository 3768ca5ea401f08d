/*
 * Holds the client side of an SRP-6a exchange and uses the SRP6Util helpers behind SrpMathBase.
 * init must run first to store N, g, the digest and the random source. A subclass then fills
 * privateA, publicA and xValue, and calculateSecret combines them with the server's B.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SRP-6a client state: the subclass sets privateA, publicA and xValue, calculateSecret sets sharedSecret.
 */
public class SrpClientBase {
    protected BigInteger modulus;
    protected BigInteger generator;
    protected BigInteger privateA;
    protected BigInteger publicA;
    protected BigInteger xValue;
    protected BigInteger sharedSecret;
    protected Digest digest;
    protected SecureRandom random;

    public void init(BigInteger modulus, BigInteger generator, Digest digest, SecureRandom random) {
        this.modulus = modulus;
        this.generator = generator;
        this.digest = digest;
        this.random = random;
    }

    protected BigInteger selectPrivateValue() {
        return SrpMathBase.generatePrivateValue(digest, modulus, generator, random);
    }

    /**
     * S = (B - k * g^x) ^ (a + u * x) mod N, with u = H(A, B).
     */
    public BigInteger calculateSecret(BigInteger serverB) throws CryptoException {
        // validatePublicValue throws CryptoException when B mod N is zero, so a bad B stops the
        // exchange before any secret is computed.
        BigInteger publicB = SrpMathBase.validatePublicValue(modulus, serverB);
        BigInteger u = SrpMathBase.calculateU(digest, modulus, publicA, publicB);
        BigInteger k = SrpMathBase.calculateK(digest, modulus, generator);
        // k·g^x is reduced mod N before the subtraction. The second mod brings a negative
        // difference back into [0, N) before the exponent a + u·x is applied.
        sharedSecret = publicB.subtract(generator.modPow(xValue, modulus).multiply(k).mod(modulus)).mod(modulus).modPow(u.multiply(xValue).add(privateA), modulus);
        return sharedSecret;
    }
}
