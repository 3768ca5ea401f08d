package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * Secure channel message of the core: the same nine public fields as the utilities' message, so an
 * instance can be handed to UtilitiesSDK's generator directly.
 */
public class SecureChannelMessage extends UtilitiesSDKSecureChannelMessage {
}
