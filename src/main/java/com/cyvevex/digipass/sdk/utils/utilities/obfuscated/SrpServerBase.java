/*
 * Holds the server side of SRP-6a. init stores N, g, the verifier v, the digest and the random
 * source. generateServerCredentials draws b and returns B. calculateS later uses A and the
 * scrambler u, which a subclass sets. init must come before both, and calculateS needs privateB
 * from generateServerCredentials.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import org.bouncycastle.crypto.Digest;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SRP-6a server state: publicB holds the server's B, publicA the client's A and scrambler u.
 */
public class SrpServerBase {
    protected BigInteger modulus;
    protected BigInteger generator;
    protected BigInteger verifier;
    protected BigInteger privateB;
    protected BigInteger publicB;
    protected BigInteger publicA;
    protected BigInteger scrambler;
    protected BigInteger sharedSecret;
    protected Digest digest;
    protected SecureRandom random;

    public void init(BigInteger modulus, BigInteger generator, BigInteger verifier, Digest digest, SecureRandom random) {
        this.modulus = modulus;
        this.generator = generator;
        this.verifier = verifier;
        this.digest = digest;
        this.random = random;
    }

    /**
     * B = (k * v + g^b) mod N.
     */
    public BigInteger generateServerCredentials() throws Exception {
        BigInteger k = SrpMathBase.calculateK(digest, modulus, generator);
        privateB = SrpMathBase.generatePrivateValue(digest, modulus, generator, random);
        // k·v and g^b are each reduced mod N, and the sum is reduced again, so B always lies in
        // [0, N).
        publicB = k.multiply(verifier).mod(modulus).add(generator.modPow(privateB, modulus)).mod(modulus);
        return publicB;
    }

    /**
     * S = (A * v^u) ^ b mod N.
     */
    protected BigInteger calculateS() {
        // v^u·A is reduced mod N before it is raised to b, so the operands stay below N.
        return verifier.modPow(scrambler, modulus).multiply(publicA).mod(modulus).modPow(privateB, modulus);
    }
}
