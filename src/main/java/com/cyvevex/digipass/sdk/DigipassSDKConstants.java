package com.cyvevex.digipass.sdk;

/**
 * Marker interface implemented by the core engines; it declares no constants.
 */
public interface DigipassSDKConstants {
}
