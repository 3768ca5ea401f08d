package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import org.bouncycastle.crypto.agreement.srp.SRP6Util;

/**
 * SRP-6a arithmetic (x, k, u, private values, public value checks).
 */
public class SrpMathBase extends SRP6Util {
}
