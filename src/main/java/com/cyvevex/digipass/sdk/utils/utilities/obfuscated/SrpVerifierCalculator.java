package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;

/**
 * Computes the SRP-6a verifier v = g^x mod N.
 */
public class SrpVerifierCalculator extends SRP6VerifierGenerator {
}
