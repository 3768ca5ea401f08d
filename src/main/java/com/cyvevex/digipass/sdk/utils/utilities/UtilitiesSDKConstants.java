package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Constants of the Utilities SDK.
 */
public interface UtilitiesSDKConstants {
    /** DES algorithm. */
    byte UTILITIES_ALGO_DES = 1;
    /** Triple DES algorithm. */
    byte UTILITIES_ALGO_3DES = 2;
}
