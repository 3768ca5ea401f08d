/*
 * Turns Digipass SDK operations into string-in, string-out calls: vectors are passed as hex
 * strings and results come back as strings. Several methods only hand their arguments to a new
 * DigipassSDKWrapper, widening serverTimeShift from Int to Long. The V2 methods call DigipassSDK
 * directly and follow one order. They parse the secure channel message first and stop with a JSON
 * error reply if its return code is non-zero; otherwise they run the operation on the parsed
 * message and report its error or its results as JSON. Each call stands alone, and the caller
 * carries the hex vectors from one call to the next.
 */
package com.briteno.controller

import com.cyvevex.digipass.sdk.DigipassSDK
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK
import com.talvenex.mss.kony.DigipassSDKWrapper
import org.json.JSONException
import org.json.JSONObject

class DigipassSDKModul {
    var mdeviceglobalresponse: MultiDeviceLicenseActivationResponse? = null
    var responsechanel: SecureChannelParseResponse? = null

    fun DigipassSDK() {
    }

    /**
     * Uses a fresh DigipassSDKWrapper for each call and returns its string unchanged;
     * serverTimeShift is widened to Long only for that call.
     */
    fun multiDeviceActivateLicense(
        messageSCM: String,
        activationCode: String,
        deviceName: String,
        licenseSlot: String,
        serverTimeShift: Int
    ): String {
        val wrapper = DigipassSDKWrapper()
        return wrapper.multiDeviceActivateLicense(
            messageSCM,
            activationCode,
            deviceName,
            licenseSlot,
            serverTimeShift.toLong()
        )
    }

    /**
     * Takes two steps: the secure license is parsed as a secure channel message, and only a zero
     * return code leads on to multiDeviceActivateLicense. Each error reply names the step that
     * failed in servicename and adds the SDK's status text and numeric returncode. On success the
     * reply holds the static and dynamic vectors as hex, ready to be passed back as staticVector
     * and dynamicVector to the instance and signature methods.
     */
    fun multiDeviceActivateLicenseV2(
        secureLicense: String,
        activationCode: String,
        deviceName: String,
        deviceId: String,
        serverTimeShift: Int
    ): String {
        val parsedChannel = DigipassSDK.parseSecureChannelMessage(secureLicense)
        // Here 0 means success; any other code ends the method with an error reply, and activation
        // is never attempted.
        if (parsedChannel.returnCode != 0) {
            val reply = JSONObject()
            try {
                reply.put("servicename", "SDK_parseSecureChannelMessage")
                reply.put("status", DigipassSDK.getMessageForReturnCode(parsedChannel.returnCode))
                reply.put("returncode", parsedChannel.returnCode)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return reply.toString()
        } else {
            // The SDK receives the payload taken from the parsed channel message, not the raw
            // input string, and the license slot argument is always 1.
            val responsemdevice = DigipassSDK.multiDeviceActivateLicense(
                parsedChannel.message,
                activationCode,
                deviceName,
                1.toByte(),
                serverTimeShift.toLong()
            )
            if (responsemdevice.returnCode != 0) {
                val reply = JSONObject()
                try {
                    reply.put("servicename", "SDK_multiDeviceActivateLicense")
                    reply.put("status", DigipassSDK.getMessageForReturnCode(responsemdevice.returnCode))
                    reply.put("returncode", responsemdevice.returnCode)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                return reply.toString()
            } else {
                val reply = JSONObject()
                try {
                    // The SDK returns the vectors as byte arrays, so they are hex-encoded to fit
                    // in JSON; hexaToBytes in the other methods reverses this encoding.
                    reply.put("staticvector", UtilitiesSDK.bytesToHexa(responsemdevice.staticVector))
                    reply.put("dynamicvector", UtilitiesSDK.bytesToHexa(responsemdevice.dynamicVector))
                    reply.put("devicecode", responsemdevice.deviceCode)
                    reply.put("returncode", responsemdevice.returnCode)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Unlike the error branches, a JSON failure here returns plain text made of
                    // "eror " plus the exception message, not JSON.
                    return "eror " + e.message
                }

                return reply.toString()

            }

        }
    }

    /**
     * Activates an instance from the hex vectors given out by license activation, checking the
     * parse first in the same way as multiDeviceActivateLicenseV2. A successful reply carries the
     * dynamic vector from this call, the attempts left, the status text and the return code.
     */
    fun multiDeviceActivateInstanceV2(
        staticVector: String,
        dynamicVector: String,
        secureChannelMessage: String,
        userPassword: String,
        instanceName: String
    ): String {
        val parsedChannel = DigipassSDK.parseSecureChannelMessage(secureChannelMessage)
        if (parsedChannel.returnCode != 0) {
            val reply = JSONObject()
            try {
                reply.put("servicename", "SDK_parseSecureChannelMessage")
                reply.put("status", DigipassSDK.getMessageForReturnCode(parsedChannel.returnCode))
                reply.put("returncode", parsedChannel.returnCode)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return reply.toString()
        } else {
            // The hex vector strings are decoded to bytes before the call, so they must be in the
            // format that bytesToHexa produced.
            val responsemdevice = DigipassSDK.multiDeviceActivateInstance(
                UtilitiesSDK.hexaToBytes(staticVector),
                UtilitiesSDK.hexaToBytes(dynamicVector),
                parsedChannel.message,
                userPassword,
                instanceName
            )


            if (responsemdevice.returnCode != 0) {
                val reply = JSONObject()
                try {
                    reply.put("servicename", "SDK_multiDeviceActivateInstance")
                    reply.put("status", DigipassSDK.getMessageForReturnCode(responsemdevice.returnCode))
                    reply.put("returncode", responsemdevice.returnCode)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                return reply.toString()
            } else {
                val reply = JSONObject()
                try {
                    reply.put("servicename", "SDK_multiDeviceActivateLicense")
                    // The dynamic vector is returned so the caller can keep the value that comes
                    // out of this call for the next call that takes one.
                    reply.put("dynamicvector", UtilitiesSDK.bytesToHexa(responsemdevice.dynamicVector))
                    reply.put("attemptleft", responsemdevice.attemptLeft)
                    reply.put("status", DigipassSDK.getMessageForReturnCode(responsemdevice.returnCode))
                    reply.put("returncode", responsemdevice.returnCode)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                return reply.toString()

            }

        }


    }

    /**
     * Passes all five strings unchanged to a new DigipassSDKWrapper and returns its result as is;
     * no hex decoding happens here.
     */
    fun changePasswordWithFingerprint(
        staticVector: String,
        dynamicVector: String,
        oldPassword: String,
        newPassword: String,
        fingerprint: String
    ): String {
        val wrapper = DigipassSDKWrapper()
        return wrapper.changePasswordWithFingerprint(
            staticVector,
            dynamicVector,
            oldPassword,
            newPassword,
            fingerprint
        )
    }

    /**
     * Wrapper-based form of signature generation. The secure channel message is passed unparsed,
     * so any parsing and error reporting happen inside the wrapper.
     */
    fun generateSignatureFromSecureChannelMessage(
        staticVector: String,
        dynamicVector: String,
        secureChannelMessage: String,
        userPassword: String,
        serverTimeShift: Int,
        necessityLevel: Int,
        applicationId: String
    ): String {
        val wrapper = DigipassSDKWrapper()
        return wrapper.generateSignatureFromSecureChannelMessage(
            staticVector,
            dynamicVector,
            secureChannelMessage,
            userPassword,
            serverTimeShift.toLong(),
            necessityLevel,
            applicationId
        )

    }

    /**
     * Same parse-then-act order as the other V2 methods. The SDK call gets decoded byte vectors,
     * the parsed message payload and the widened time shift. A successful reply adds the response,
     * host code, attempts left and new dynamic vector as hex.
     */
    fun generateSignatureFromSecureChannelMessageV2(
        staticVector: String,
        dynamicVector: String,
        secureChannelMessage: String,
        userPassword: String,
        serverTimeShift: Int,
        necessityLevel: Int,
        applicationId: String
    ): String {

        val parsedChannel = DigipassSDK.parseSecureChannelMessage(secureChannelMessage)
        if (parsedChannel.returnCode != 0) {
            val reply = JSONObject()
            try {
                reply.put("servicename", "SDK_parseSecureChannelMessage")
                reply.put("status", DigipassSDK.getMessageForReturnCode(parsedChannel.returnCode))
                reply.put("returncode", parsedChannel.returnCode)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return reply.toString()
        } else {

            // necessityLevel and applicationId are passed through unchanged; this method does not
            // check them.
            val responsegenerate = DigipassSDK.generateSignatureFromSecureChannelMessage(
                UtilitiesSDK.hexaToBytes(staticVector),
                UtilitiesSDK.hexaToBytes(dynamicVector),
                parsedChannel.message,
                userPassword,
                serverTimeShift.toLong(),
                necessityLevel,
                applicationId
            )
            if (responsegenerate.returnCode != 0) {
                val reply = JSONObject()
                try {
                    reply.put("servicename", "SDK_generateSignatureFromSecureChannelMessage")
                    reply.put("status", DigipassSDK.getMessageForReturnCode(responsegenerate.returnCode))
                    reply.put("returncode", responsegenerate.returnCode)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                return reply.toString()
            } else {
                val reply = JSONObject()
                try {
                    reply.put("response", responsegenerate.response)
                    reply.put("attemptleft", responsegenerate.attemptLeft)
                    reply.put("hostcode", responsegenerate.hostCode)
                    reply.put("dynamicvector", UtilitiesSDK.bytesToHexa(responsegenerate.dynamicVector))
                    reply.put("status", DigipassSDK.getMessageForReturnCode(responsegenerate.returnCode))
                    reply.put("returncode", responsegenerate.returnCode)
                    // The success reply is returned from inside the try. If any put throws, the
                    // method returns the plain string "object" instead of JSON.
                    return reply.toString()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return "object"
                }


            }
        }

    }

    /**
     * Delegates to a new DigipassSDKWrapper with the challenge string as given, widening
     * serverTimeShift to Long; no JSON is built here.
     */
    fun generateResponseFromChallenge(
        staticVector: String,
        dynamicVector: String,
        challenge: String,
        userPassword: String,
        serverTimeShift: Int,
        necessityLevel: Int,
        applicationId: String
    ): String {
        val wrapper = DigipassSDKWrapper()
        return wrapper.generateResponseFromChallenge(
            staticVector,
            dynamicVector,
            challenge,
            userPassword,
            serverTimeShift.toLong(),
            necessityLevel,
            applicationId
        )
    }

    /**
     * Same as generateResponseFromChallenge but with no challenge argument; the wrapper's string
     * result is returned unchanged.
     */
    fun generateResponseOnly(
        staticVector: String,
        dynamicVector: String,
        userPassword: String,
        serverTimeShift: Int,
        necessityLevel: Int,
        applicationId: String
    ): String {
        val wrapper = DigipassSDKWrapper()
        return wrapper.generateResponseOnly(
            staticVector,
            dynamicVector,
            userPassword,
            serverTimeShift.toLong(),
            necessityLevel,
            applicationId
        )
    }
}
