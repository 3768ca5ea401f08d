package com.cyvevex.digipass.sdk;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.obfuscated.DigipassCodeCalculator;
import com.cyvevex.digipass.sdk.obfuscated.DigipassOperations;
import com.cyvevex.digipass.sdk.obfuscated.DigipassRecord;
import com.cyvevex.digipass.sdk.obfuscated.PasswordEngine;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.CryptoResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

/**
 * Static facade over the Digipass engines. It holds no state and every method forwards to
 * DigipassRecord, DigipassCodeCalculator, DigipassOperations, PasswordEngine or UtilitiesSDK, so
 * each call depends only on its arguments. The String-password overloads turn the password into a
 * byte array, call the matching byte-password overload or engine method, then hand that array to
 * UtilitiesSDK.resetBytesArray before returning.
 */
public class DigipassSDK {
    public static final String VERSION = "4.21.3";

    // region activateOffline
    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode  The activation code of the Digipass.
     * @param applicationId   The application identifier.
     * @param userName The user name of the Digipass.
     * @param deviceName The device name of the Digipass.
     * @param password The password for the Digipass.
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOffline(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String deviceName,
                                                   String password,
                                                   byte[] imageProtectionKey) {
        // Offline activation with no fingerprint: the fingerprint argument is null.
        return DigipassSDK.activateOfflineWithFingerprint(serialNumber, activationCode, applicationId, userName, deviceName, password, null, imageProtectionKey);
    }

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode  The activation code of the Digipass.
     * @param applicationId   The application identifier.
     * @param userName The user name of the Digipass.
     * @param deviceName The device name of the Digipass.
     * @param password The password for the Digipass.
     * @param fingerPrint the mobile fingerprint
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOfflineWithFingerprint(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String deviceName,
                                                   String password,
                                                   String fingerPrint,
                                                   byte[] imageProtectionKey) {
        // A null password gives a null array and a length of 0. The length passed on is the
        // String's char count from length().
        byte[] bytePass = password != null ?password.getBytes() : null;
        // Reset happens after this call, not before. Resetting earlier would hand the engine an
        // array that has already been reset.
        ActivationResponse activateResult = activateOfflineWithFingerprintAndBytePassword(serialNumber, activationCode, applicationId, userName, deviceName, bytePass, password != null ? password.length() : 0, fingerPrint,imageProtectionKey);
        // Only this String overload resets the array, because it created it. The byte-password
        // overload below never resets the caller's array.
        UtilitiesSDK.resetBytesArray(bytePass);
        return activateResult;
    }

    /**
     * Byte-password entry point. The caller owns the password array and must reset it itself.
     * passwordLength is passed apart from the array, so it need not match password.length.
     */
    public static ActivationResponse activateOfflineWithFingerprintAndBytePassword(String serialNumber,
            String activationCode,
            String applicationId,
            String userName,
            String deviceName,
            byte[] password,
            int passwordLength,
            String fingerPrint,
            byte[] imageProtectionKey) {
        // The three values after the password are protectionKey, a key-mode flag and a DPPlus
        // flag. The password overloads send a null key with both flags false. The key overloads
        // send the key with the first flag true. The DPPlus overloads set the second flag true.
        return DigipassRecord.activate(serialNumber, activationCode, applicationId, userName, deviceName, password, passwordLength, null, false, false, fingerPrint, imageProtectionKey);
    }

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode The activation code of the Digipass.
     * @param applicationId The application identifier.
     * @param userName The user name of the Digipass.
     * @param deviceName The device name of the Digipass.
     * @param protectionKey User provided key that will be used for protection.
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOfflineWithKey(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String deviceName,
                                                   byte[] protectionKey,
                                                   byte[] imageProtectionKey) {
        // Key mode: no password (null, length 0), the caller's protectionKey, key flag true and no
        // fingerprint. The DPPlus flag stays false.
        return DigipassRecord.activate(serialNumber, activationCode, applicationId, userName, deviceName, null, 0, protectionKey, true, false, null, imageProtectionKey);
    }
    //endregion

    //region activateOfflineDPPlus

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode  The activation code of the Digipass.
     * @param applicationId   The application identifier.
     * @param userName The user name of the Digipass.
     * @param deviceName The device name of the Digipass.
     * @param password The password for the Digipass.
     * @param fingerPrint the mobile fingerprint
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOfflineDPPlusWithFingerprint(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String deviceName,
                                                   String password,
                                                   String fingerPrint,
                                                   byte[] imageProtectionKey) {
        byte[] bytePass = password != null ? password.getBytes() : null;
        // DPPlus with a password: key flag false, DPPlus flag true. The byte copy is reset only
        // after activate has returned.
        ActivationResponse ret = DigipassRecord.activate(serialNumber, activationCode, applicationId, userName, deviceName, bytePass, password != null ? password.length() : 0, null, false, true, fingerPrint, imageProtectionKey);
        UtilitiesSDK.resetBytesArray(bytePass);
        return ret;
    }

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode The activation code of the Digipass.
     * @param applicationId The application identifier.
     * @param userName The user name of the Digipass.
     * @param deviceName The device name of the Digipass.
     * @param protectionKey User provided key that will be used for protection.
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOfflineDPPlusWithKey(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String deviceName,
                                                   byte[] protectionKey,
                                                   byte[] imageProtectionKey) {
        // DPPlus key mode: both flags true and no fingerprint.
        return DigipassRecord.activate(serialNumber, activationCode, applicationId, userName, deviceName, null, 0, protectionKey, true, true, null, imageProtectionKey);
    }
    //endregion

    //region activateOnline

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode  The activation code of the Digipass.
     * @param applicationId   The application identifier.
     * @param userName The user name of the Digipass.
     * @param password The password for the Digipass.
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOnline(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String password,
                                                   byte[] imageProtectionKey) {
        // Online activation with no fingerprint: the fingerprint argument is null.
        return DigipassSDK.activateOnlineWithFingerprint(serialNumber, activationCode, applicationId, userName, password, null, imageProtectionKey);
    }

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode  The activation code of the Digipass.
     * @param applicationId   The application identifier.
     * @param userName The user name of the Digipass.
     * @param password The password for the Digipass.
     * @param fingerPrint mobile fingerprint
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOnlineWithFingerprint(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String password,
                                                   String fingerPrint,
                                                   byte[] imageProtectionKey) {
        byte[] bytePass = password != null ? password.getBytes() : null;
        ActivationResponse ret = activateOnlineWithFingerprintAndBytePassword(serialNumber, activationCode, applicationId, userName, bytePass, password != null ? password.length() : 0, fingerPrint, imageProtectionKey);
        UtilitiesSDK.resetBytesArray(bytePass);
        return ret;
    }

    public static ActivationResponse activateOnlineWithFingerprintAndBytePassword(String serialNumber,
            String activationCode,
            String applicationId,
            String userName,
            byte[] password,
            int passwordLength,
            String fingerPrint,
            byte[] imageProtectionKey) {
        // The online path uses the activate overload without deviceName; otherwise its arguments
        // match the offline byte-password call.
        return DigipassRecord.activate(serialNumber, activationCode, applicationId, userName, password, passwordLength, null, false, false, fingerPrint, imageProtectionKey);
    }

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode The activation code of the Digipass.
     * @param applicationId The application identifier.
     * @param userName The user name of the Digipass.
     * @param protectionKey User provided key that will be used for protection.
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOnlineWithKey(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   byte[] protectionKey,
                                                   byte[] imageProtectionKey) {
        // Online key mode: no password, key flag true, DPPlus flag false.
        return DigipassRecord.activate(serialNumber, activationCode, applicationId, userName, null, 0, protectionKey, true, false, null, imageProtectionKey);
    }
    //endregion

    //region activateOnlineDPPlus

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode  The activation code of the Digipass.
     * @param applicationId   The application identifier.
     * @param userName The user name of the Digipass.
     * @param password The password for the Digipass.
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOnlineDPPlus(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String password,
                                                   byte[] imageProtectionKey) {
        // Online DPPlus activation with no fingerprint: the fingerprint argument is null.
        return DigipassSDK.activateOnlineDPPlusWithFingerprint(serialNumber, activationCode, applicationId, userName, password, null, imageProtectionKey);
    }

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode  The activation code of the Digipass.
     * @param applicationId   The application identifier.
     * @param userName The user name of the Digipass.
     * @param password The password for the Digipass.
     * @param fingerPrint mobile fingerprint
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOnlineDPPlusWithFingerprint(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   String password,
                                                   String fingerPrint,
                                                   byte[] imageProtectionKey) {
        byte[] bytePass = password != null ? password.getBytes() : null;
        // Online DPPlus with a password: no deviceName, key flag false, DPPlus flag true.
        ActivationResponse ret = DigipassRecord.activate(serialNumber, activationCode, applicationId, userName, bytePass, password != null ? password.length() : 0, null, false, true, fingerPrint, imageProtectionKey);
        UtilitiesSDK.resetBytesArray(bytePass);
        return ret;
    }

    /**
     * @param serialNumber The serial number of the Digipass.
     * @param activationCode The activation code of the Digipass.
     * @param applicationId The application identifier.
     * @param userName The user name of the Digipass.
     * @param protectionKey User provided key that will be used for protection.
     * @param imageProtectionKey The image protection key.
     * 
     * @return The activation response.
    */
    public static ActivationResponse activateOnlineDPPlusWithKey(String serialNumber,
                                                   String activationCode,
                                                   String applicationId,
                                                   String userName,
                                                   byte[] protectionKey,
                                                   byte[] imageProtectionKey) {
        // Online DPPlus key mode: both flags true.
        return DigipassRecord.activate(serialNumber, activationCode, applicationId, userName, null, 0, protectionKey, true, true, null, imageProtectionKey);
    }
    //endregion

    /**
     * Generate a response only (no challenge)
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.
     * 
     * @return the generation response
     */
    public static GenerationResponse generateResponseOnly(byte [] imageProtectionKey, byte[] encryptedImageData, String userPassword, long time, int currentService, String userInput) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	GenerationResponse ret= DigipassSDK.generateResponseOnlyWithBytePassword(imageProtectionKey,encryptedImageData,topassword,userPassword!=null?userPassword.length():0,time,currentService,userInput);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }
    
    /**
     * The caller owns userPassword; this method does not reset it.
     */
    public static GenerationResponse generateResponseOnlyWithBytePassword(byte [] imageProtectionKey, byte[] encryptedImageData, byte[] userPassword, int userPasswordLength, long time, int currentService, String userInput) {
        // generateCode takes each optional input next to a flag saying whether it is in use. The
        // pairs are derivationKey with useKey, challenge, fields and secondaryData each with their
        // flag, and score with its flag. This overload sets every flag false except the password,
        // and sends score 0 with the score flag false, so the score is not used. To add an input,
        // set both the value and its flag; a value sent with a false flag is not marked as used.
        return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, userPassword, userPasswordLength, null, false, null, false, null, false, userInput, null, false, (byte) 0, false);
    }

    /**
     * Generate a response only (no challenge), with a score
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.
     * @param score           The score.
     * 
     * @return the generation response
     */
    public static GenerationResponse generateResponseOnlyWithScore(byte [] imageProtectionKey, byte[] encryptedImageData, String userPassword, long time, int currentService, String userInput, byte score) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	// Same pattern as the other String overloads: convert, forward, reset, return.
    	GenerationResponse ret=DigipassSDK.generateResponseOnlyWithScoreAndBytePassword(imageProtectionKey,encryptedImageData,topassword,userPassword!=null?userPassword.length():0, time,currentService,userInput,score);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }
    
    public static GenerationResponse generateResponseOnlyWithScoreAndBytePassword(byte [] imageProtectionKey, byte[] encryptedImageData, byte[] userPassword, int userPasswordLength, long time, int currentService, String userInput, byte score) {
        // Same call as the plain response-only one, except the score is sent with its flag set to
        // true.
        return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, userPassword, userPasswordLength, null, false, null, false, null, false, userInput, null, false, score, true);
    }
    
    /**
     * Generate a response only (no challenge)
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param secondaryData of the challenge
     * @param userInput			User input.
     * 
     * @return the generation response
     */
    public static GenerationResponse generateResponseOnlyES(byte[] imageProtectionKey, byte[] encryptedImageData, String userPassword, long time, int currentService, String secondaryData, String userInput) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	// The ES variant sends secondaryData with its flag true. There is no separate
    	// byte-password overload for it, so the byte array is built and reset right here.
    	GenerationResponse ret=DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, topassword, userPassword!=null?userPassword.length():0, null, false, null, false, null, false, userInput, secondaryData, true, (byte) 0, false);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }

    /**
    * Generate a response only (no challenge)
    * @param imageProtectionKey  The image protection key.
    * @param encryptedImageData of the digipass
    * @param derivationKey of the digipass
    * @param time            The time used for the computation.
    * @param currentService the digipass service
    * @param secondaryData of the challenge
    * @param userInput			User input.
    * 
    * @return the generation response
    */
    public static GenerationResponse generateResponseOnlyESWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, byte[] derivationKey, long time, int currentService, String secondaryData, String userInput) {
        // Key variant: password null, length 0, and derivationKey with its flag true. No password
        // copy exists, so there is nothing to reset.
        return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, null, 0, derivationKey, true, null, false, null, false, userInput, secondaryData, true, (byte) 0, false);
    }

    /**
     * Generate a response only (no challenge)
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param derivationKey of the digipass
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.
     * 
     * @return the generation response
     */
     public static GenerationResponse generateResponseOnlyWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, byte[] derivationKey, long time, int currentService, String userInput) {
         return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, null, 0, derivationKey, true, null, false, null, false, userInput, null, false, (byte) 0, false);
     }
    
    /**
     * Generate a signature
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param fields          The fields to sign.
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.
     * 
     * @return the generation response
     */
    public static GenerationResponse generateSignature(byte[] imageProtectionKey, byte[] encryptedImageData, String[] fields, String userPassword, long time, int currentService, String userInput) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	// The caller's String cannot be cleared here; only the byte copy made above is reset.
    	GenerationResponse ret=DigipassSDK.generateSignatureWithBytePassword(imageProtectionKey,encryptedImageData,fields,topassword,userPassword!=null?userPassword.length():0,time,currentService,userInput);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }
    
    public static GenerationResponse generateSignatureWithBytePassword(byte[] imageProtectionKey, byte[] encryptedImageData, String[] fields, byte[] userPassword, int userPasswordLength, long time, int currentService, String userInput) {
        // Signature mode: fields goes in with its flag set; the challenge slot stays null and
        // false.
        return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, userPassword, userPasswordLength, null, false, null, false, fields, true, userInput, null, false, (byte) 0, false);
    }

    /**
     * Generate a signature
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param fields          The fields to sign.
     * @param derivationKey of the digipass
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.
     * 
     * @return the generation response
     */
     public static GenerationResponse generateSignatureWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, String[] fields, byte[] derivationKey, long time, int currentService, String userInput) {
         // Signature in key mode: no password, derivationKey with its flag, fields with its flag.
         return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, null, 0, derivationKey, true, null, false, fields, true, userInput, null, false, (byte) 0, false);
     }

    /**
     * Generate a signature
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param fields          The fields to sign.
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param secondaryData of the challenge
     * @param userInput			User input.
     * 
     * @return the generation response
     */
    public static GenerationResponse generateSignatureES(byte[] imageProtectionKey, byte[] encryptedImageData, String[] fields, String userPassword, long time, int currentService, String secondaryData, String userInput) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	GenerationResponse ret=DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, topassword, userPassword!=null?userPassword.length():0, null, false, null, false, fields, true, userInput, secondaryData, true, (byte) 0, false);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }

    /**
     * Generate a signature
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param fields          The fields to sign.
     * @param derivationKey of the digipass
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param secondaryData of the challenge
     * @param userInput			User input.
     * 
     * @return the generation response
     */
     public static GenerationResponse generateSignatureESWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, String[] fields, byte[] derivationKey, long time, int currentService, String secondaryData, String userInput) {
         // Signature, ES and key mode together: derivationKey, fields and secondaryData each with
         // its flag true.
         return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, null, 0, derivationKey, true, null, false, fields, true, userInput, secondaryData, true, (byte) 0, false);
     }
    
    /**
     * Generate a signature, with a score
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param fields          The fields to sign.
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.
     * @param score           The score.
     * @return the generation response
     */
    public static GenerationResponse generateSignatureWithScore(byte [] imageProtectionKey, byte[] encryptedImageData, String[] fields, String userPassword, long time, int currentService, String userInput, byte score) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	GenerationResponse ret=DigipassSDK.generateSignatureWithScoreAndBytePassword(imageProtectionKey,encryptedImageData,fields,topassword,userPassword!=null?userPassword.length():0, time,currentService,userInput,score);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }
    
    public static GenerationResponse generateSignatureWithScoreAndBytePassword(byte [] imageProtectionKey, byte[] encryptedImageData, String[] fields, byte[] userPassword, int userPasswordLength, long time, int currentService, String userInput, byte score) {
        // Signature with fields flagged and score flagged true.
        return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, userPassword, userPasswordLength, null, false, null, false, fields, true, userInput, null, false, score, true);
    }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param challenge       Challenge read from the user. 
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.

     * @return the generation response
     */
    public static GenerationResponse generateResponseFromChallenge(byte [] imageProtectionKey, byte[] encryptedImageData, String challenge, String userPassword, long time, int currentService, String userInput) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	GenerationResponse ret= DigipassSDK.generateResponseFromChallengeWithBytePassword(imageProtectionKey,encryptedImageData,challenge,topassword,userPassword!=null?userPassword.length():0,time,currentService,userInput);
    	UtilitiesSDK.resetBytesArray(topassword);
    	return ret;
    }
    
    public static GenerationResponse generateResponseFromChallengeWithBytePassword(byte [] imageProtectionKey, byte[] encryptedImageData, String challenge, byte[] userPassword, int userPasswordLength, long time, int currentService, String userInput) {
        // Challenge mode: challenge goes in with its flag set; fields stay null and false.
        return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, userPassword, userPasswordLength, null, false, challenge, true, null, false, userInput, null, false, (byte) 0, false);
    }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param challenge       Challenge read from the user. 
     * @param derivationKey of the digipass
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.

     * @return the generation response
     */
     public static GenerationResponse generateResponseFromChallengeWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, String challenge, byte[] derivationKey, long time, int currentService, String userInput) {
         // Challenge response in key mode.
         return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, null, 0, derivationKey, true, challenge, true, null, false, userInput, null, false, (byte) 0, false);
     }
    
    
    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param challenge       Challenge read from the user. 
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param secondaryData of the challenge
     * @param userInput			User input.

     * @return the generation response
     */
    public static GenerationResponse generateResponseFromChallengeES(byte[] imageProtectionKey, byte[] encryptedImageData, String challenge, String userPassword, long time, int currentService, String secondaryData, String userInput) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	// Challenge response with secondaryData flagged; the byte copy is reset right here.
    	GenerationResponse ret=DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, topassword, userPassword!=null?userPassword.length():0, null, false, challenge, true, null, false, userInput, secondaryData, true, (byte) 0, false);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param challenge       Challenge read from the user. 
     * @param derivationKey of the digipass
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param secondaryData of the challenge
     * @param userInput			User input.

     * @return the generation response
     */
     public static GenerationResponse generateResponseFromChallengeESWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, String challenge, byte[] derivationKey, long time, int currentService, String secondaryData, String userInput) {
         // Challenge, ES and key mode together.
         return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, null, 0, derivationKey, true, challenge, true, null, false, userInput, secondaryData, true, (byte) 0, false);
     }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param challenge       Challenge read from the user. 
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.
     * @param score           The score.

     * @return the generation response
     */
    public static GenerationResponse generateResponseFromChallengeWithScore(byte[] imageProtectionKey, byte[] encryptedImageData, String challenge, String userPassword, long time, int currentService, String userInput, byte score) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	GenerationResponse ret= DigipassSDK.generateResponseFromChallengeWithScoreAndBytePassword(imageProtectionKey,encryptedImageData,challenge,topassword,userPassword!=null?userPassword.length():0, time,currentService,userInput,score);
    	UtilitiesSDK.resetBytesArray(topassword);
    	return ret;
    }
    
    public static GenerationResponse generateResponseFromChallengeWithScoreAndBytePassword(byte[] imageProtectionKey, byte[] encryptedImageData, String challenge, byte[] userPassword, int userPasswordLength, long time, int currentService, String userInput, byte score) {
        // Challenge with score: the score flag is true and fields stay unflagged.
        return DigipassCodeCalculator.generateCode(imageProtectionKey, encryptedImageData, time, currentService, userPassword, userPasswordLength, null, false, challenge, true, null, false, userInput, null, false, score, true);
    }
    
    /**
     * Generate a signature from a secure channel message
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param secureChannelMessage the secure channel message
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.

     * @return the generation response
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessage(byte[] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, String userPassword, long time, int currentService, String userInput) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	GenerationResponse ret=DigipassSDK.generateSignatureFromSecureChannelMessageWithBytePassword(imageProtectionKey, encryptedImageData, secureChannelMessage, topassword, userPassword!=null?userPassword.length():0, time, currentService, userInput);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }
    
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithBytePassword(byte[] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, byte[] userPassword, int userPasswordLength, long time, int currentService, String userInput) {
        // The secure channel path goes through DigipassOperations.generateOtp, not generateCode.
        // Its flags are derivationKey with useKey, and score with its flag. Here the key is null
        // and false, and the score is 0 and false.
        return DigipassOperations.generateOtp(imageProtectionKey, encryptedImageData, secureChannelMessage, userPassword, userPasswordLength, null, false, time, currentService, userInput, (byte) 0, false);
    }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param secureChannelMessage the secure channel message
     * @param derivationKey of the digipass
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.

     * @return the generation response
     */
     public static GenerationResponse generateSignatureFromSecureChannelMessageWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, byte[] derivationKey, long time, int currentService, String userInput) {
         // Key mode for secure channel OTP: no password, derivationKey with its flag true.
         return DigipassOperations.generateOtp(imageProtectionKey, encryptedImageData, secureChannelMessage, null, 0, derivationKey, true, time, currentService, userInput, (byte) 0, false);
     }
    
    /**
     * Generate a signature from a secure channel message, with a score
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param secureChannelMessage the secure channel message
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param userInput			User input.
     * @param score           The score.
     * 
     * @return the generation response
     */
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithScore(byte [] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, String userPassword, long time, int currentService, String userInput, byte score) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	GenerationResponse ret=DigipassSDK.generateSignatureFromSecureChannelMessageWithScoreAndBytePassword(imageProtectionKey,encryptedImageData,secureChannelMessage,topassword,userPassword!=null?userPassword.length():0,time,currentService,userInput,score);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }
    
    public static GenerationResponse generateSignatureFromSecureChannelMessageWithScoreAndBytePassword(byte [] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, byte[] userPassword, int userPasswordLength, long time, int currentService, String userInput, byte score) {
        // Score is sent with its flag true; the key stays null and false.
        return DigipassOperations.generateOtp(imageProtectionKey, encryptedImageData, secureChannelMessage, userPassword, userPasswordLength, null, false, time, currentService, userInput, score, true);
    }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param userPassword    User entered password.
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param challenge       The challenge.
     * @param userInput			User input.
     * 
     * @return the derivation code response
     */
    public static GenerateDerivationCodeResponse generateDerivationCode(byte[] imageProtectionKey, byte[] encryptedImageData, String userPassword, long time, int currentService, String challenge, String userInput) {
    	byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
    	GenerateDerivationCodeResponse ret=DigipassSDK.generateDerivationCodeWithBytePassword(imageProtectionKey,encryptedImageData,topassword,userPassword!=null?userPassword.length():0,time,currentService,challenge,userInput);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }
    
    public static GenerateDerivationCodeResponse generateDerivationCodeWithBytePassword(byte[] imageProtectionKey, byte[] encryptedImageData, byte[] userPassword, int userPasswordLength, long time, int currentService, String challenge, String userInput) {
        // generateDerivationCode takes the challenge, then userInput as its application id, in
        // this method's own parameter order.
        return DigipassCodeCalculator.generateDerivationCode(imageProtectionKey, encryptedImageData, time, currentService, userPassword, userPasswordLength, null, false, challenge, userInput);
    }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param derivationKey of the digipass
     * @param time            The time used for the computation.
     * @param currentService the digipass service
     * @param challenge       The challenge.
     * @param userInput			User input.

     * @return the derivation code response
     */
     public static GenerateDerivationCodeResponse generateDerivationCodeWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, byte[] derivationKey, long time, int currentService, String challenge, String userInput) {
         // Derivation code in key mode: no password, derivationKey with its flag true.
         return DigipassCodeCalculator.generateDerivationCode(imageProtectionKey, encryptedImageData, time, currentService, null, 0, derivationKey, true, challenge, userInput);
     }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param oldPassword     		Old password
     * @param newPassword    		New password
     * 
     * @return the return code of the operation
     */
    public static GenericResponse changePassword(byte[]  imageProtectionKey, byte[] encryptedImageData, String oldPassword, String newPassword)
    {
        // Password change with no fingerprint: the fingerprint argument is null.
        return DigipassSDK.changePasswordWithFingerprint(imageProtectionKey, encryptedImageData, oldPassword, newPassword, null);
    }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param oldPassword     		Old password
     * @param newPassword    		New password
     * @param fingerPrint the mobile fingerprint
     * 
     * @return the return code of the operation
     */
    public static GenericResponse changePasswordWithFingerprint(byte[]  imageProtectionKey, byte[] encryptedImageData, String oldPassword, String newPassword, String fingerPrint)
    {
    	// Both passwords get their own byte copy and length. A null old or new password becomes a
    	// null array with a length of 0.
    	byte[] toolpassword=oldPassword!=null? oldPassword.getBytes() : null;
    	byte[] tonewpasswordpassword=newPassword!=null? newPassword.getBytes() : null;
    	        
    	GenericResponse ret=changeBytePasswordWithFingerprint(imageProtectionKey,encryptedImageData,toolpassword,oldPassword!=null?oldPassword.length():0,tonewpasswordpassword,newPassword!=null?newPassword.length():0,fingerPrint);
		// Both copies are reset, and only after PasswordEngine.changePassword has returned.
		UtilitiesSDK.resetBytesArray(toolpassword);
		UtilitiesSDK.resetBytesArray(tonewpasswordpassword);
		return ret;
    }
    
    /**
     * Byte-password entry point. The caller owns both arrays and resets them.
     */
    public static GenericResponse changeBytePasswordWithFingerprint(byte[]  imageProtectionKey, byte[] encryptedImageData, byte[] oldPassword, int oldPasswordLength, byte[] newPassword, int newPasswordLength, String fingerPrint)
    {
        return PasswordEngine.changePassword(imageProtectionKey,encryptedImageData,oldPassword,oldPasswordLength,newPassword,newPasswordLength,fingerPrint);
    }

    /**
     * Check password validity
     * 
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param userPassword    User entered password to check.
     * 
     * @return the validation response
     */
    public static ValidationResponse validatePassword(byte[] imageProtectionKey, byte[] encryptedImageData, String userPassword) {
       // Validation with no fingerprint: the fingerprint argument is null.
       return validatePasswordWithFingerprint(imageProtectionKey, encryptedImageData, userPassword, null);
    }
    
    /**
     * Check password validity
     * 
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param userPassword    User entered password to check.
     * @param fingerPrint of mobile
     * 
     * @return the validation response
     */
    public static ValidationResponse validatePasswordWithFingerprint(byte[] imageProtectionKey, byte[] encryptedImageData, String userPassword, String fingerPrint) {
		byte[] topassword=userPassword!=null? userPassword.getBytes() : null;
		// The byte copy is reset after validation has returned, whatever the result.
		ValidationResponse ret=DigipassSDK.validateBytePasswordWithFingerprint(imageProtectionKey,encryptedImageData,topassword,userPassword!=null?userPassword.length():0,fingerPrint);
		UtilitiesSDK.resetBytesArray(topassword);
		return ret;
    }
    
    /**
     * The caller owns userPassword; it is forwarded unchanged and never reset here.
     */
    public static ValidationResponse validateBytePasswordWithFingerprint(byte[] imageProtectionKey, byte[] encryptedImageData, byte[] userPassword, int userPasswordLength, String fingerPrint) {
        return PasswordEngine.validatePassword(imageProtectionKey,encryptedImageData,userPassword, userPasswordLength, fingerPrint);
     }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param currentService  The service to enable. 
     * 
     * @return the return code of the operation
     */
    public static ManageApplicationResponse enableApplication(byte[] imageProtectionKey, byte[] encryptedImageData, int currentService){
        // enable and disable share one call; only the final boolean differs, true here.
        return DigipassRecord.manageApplication(imageProtectionKey,encryptedImageData, currentService, true);	
    }
    
    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param currentService  The service to disable. 
     * 
     * @return the return code of the operation
     */
    public static ManageApplicationResponse disableApplication(byte[] imageProtectionKey, byte[] encryptedImageData, int currentService){
        // Same call as enableApplication with the boolean false.
        return DigipassRecord.manageApplication(imageProtectionKey,encryptedImageData, currentService, false);
    }

    /**
     * @param imageProtectionKey  The image protection key.
     * @param encryptedImageData of the digipass
     * @param newImageProtectionKey The new key that will be used for the encryption 
     * @param oldImageProtectionKey The key that was used for the encryption 
     * 
     * @return the return code of the operation
     */
    public static GenericResponse changeEncryptionKey(byte[] imageProtectionKey, byte[] encryptedImageData, byte[] newImageProtectionKey, byte[] oldImageProtectionKey) {
        // PasswordEngine.changeEncryptionKey receives the vectors, then the old key the state is
        // decrypted with and the new key it is encrypted with.
        return PasswordEngine.changeEncryptionKey(imageProtectionKey,encryptedImageData,oldImageProtectionKey,newImageProtectionKey);
    }

    /*
     * Get the properties of the Digipass
     */
    public static DigipassPropertiesResponse getDigipassProperties(byte[] versionSpecificKey, byte[] encryptedSeed) {
        // Reads properties from a key and encrypted seed. The XFAD argument is null so the seed
        // path is the one used.
        return DigipassRecord.readProperties(versionSpecificKey, encryptedSeed,null);
    }

    public static DigipassPropertiesResponse getDigipassPropertiesFromXFAD(String xfadData) {
        // Reads properties from XFAD data alone. The key and seed are both null.
        return DigipassRecord.readProperties(null, null, xfadData);
    }
    
    /**
     * Get the message corresponding to a return code.
     * 
     * @param errorCode the return code
     * 
     * @return The message.
    */
    public static String getMessageForReturnCode(int errorCode) {
        // Return codes from every method in this class, including the crypto codes mapped above,
        // are looked up here.
        return DigipassRecord.messageForReturnCode(errorCode);
    }
    
    public static long computeClientServerTimeShiftFromServerTime(long serverTime) {
        // Forwards serverTime unchanged; the shift is computed in DigipassRecord.
        return DigipassRecord.computeClientServerTimeShift(serverTime);
    }
    
    public static boolean isBytePasswordWeak(byte[] password, int passwordLength) {
        // passwordLength is passed apart from the array, as in the other byte-password methods.
        return UtilitiesSDK.isBytePasswordWeak(password,passwordLength);
    }

    public static boolean isPasswordWeak(String password) {
        return UtilitiesSDK.isPasswordWeak(password);
    }
    
    /**
     * Hashes the given bytes with the given hash mode and maps the
     * utilities return code to the SDK's own return code.
     */
     public static CryptoResponse hash(byte hashMode, byte[] bytes) {
        // hashMode and bytes go to UtilitiesSDK unchanged; only the return code is translated.
        UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash(hashMode,bytes);

        int errorCode;
        // UtilitiesSDK codes are mapped onto the SDK's own range. Here only 0, -4201 and -4205 are
        // kept, as 0, -4051 and -4055. Every other code, including ones that encrypt and decrypt
        // do map, becomes -4999. To let a new utilities code through, add a case here; the default
        // hides it.
        switch (response.getReturnCode()) {
        case 0:
            errorCode = 0;
            break;
        case -4201:
            errorCode = -4051;
            break;
        case -4205:
            errorCode = -4055;
            break;
        default:
            errorCode = -4999;
            break;
        }
        
        // getOutputData is forwarded unchanged even when the mapped code is an error, so callers
        // must check the code before using the data.
        return new CryptoResponse(errorCode, response.getOutputData());
    }
    
    /**
     * Encrypts the given data and maps the utilities return code
     * to the SDK's own return code.
     */
    public static CryptoResponse encrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] data) {
        UtilitiesSDKCryptoResponse response = UtilitiesSDK.encrypt(mechanism,
                                                                 mode,
                                                                 key,
                                                                 initialVector,
                                                                 data);
        int errorCode;
        // Most cases follow one pattern: -420x becomes -405x, so -4201 gives -4051 and -4205 gives
        // -4055. Two break it: -4206 gives -4056, and -4207 gives -4059 rather than -4057. Any
        // code not listed, including an unknown positive one, becomes -4999. The output data is
        // passed through whatever the code is. This table must stay the same as the one in
        // decrypt.
        switch (response.getReturnCode()) {
        case 0:
            errorCode =0;
            break;
        case -4207:
            errorCode = -4059;
            break;
        case -4206:
            errorCode = -4056;
            break;
        case -4205:
            errorCode = -4055;
            break;
        case -4204:
            errorCode = -4054;
            break;
        case -4203:
            errorCode = -4053;
            break;
        case -4202:
            errorCode = -4052;
            break;
        case -4201:
            errorCode = -4051;
            break;
        default:
            errorCode = -4999;
            break;
        }
        
        return new CryptoResponse(errorCode, response.getOutputData());
    }
 
    /**
     * Decrypts the given data and maps the utilities return code
     * to the SDK's own return code.
     */
    public static CryptoResponse decrypt(byte mechanism, byte mode, byte[] key, byte[] initialVector, byte[] data) {
        UtilitiesSDKCryptoResponse response = UtilitiesSDK.decrypt(mechanism,
                                                         mode,
                                                         key,
                                                         initialVector,
                                                         data);
        int errorCode;
        // Same table as encrypt, including -4207 to -4059 and the -4999 catch-all. Change both
        // together so the two report the same SDK code for the same utilities failure.
        switch (response.getReturnCode()) {
        case 0:
            errorCode =0;
            break;
        case -4207:
            errorCode = -4059;
            break;
        case -4206:
            errorCode = -4056;
            break;
        case -4205:
            errorCode = -4055;
            break;
        case -4204:
            errorCode = -4054;
            break;
        case -4203:
            errorCode = -4053;
            break;
        case -4202:
            errorCode = -4052;
            break;
        case -4201:
            errorCode = -4051;
            break;
        default:
            errorCode = -4999;
            break;
        }
        
        return new CryptoResponse(errorCode, response.getOutputData());
    }

    /************************************************************/
    /*************Multidevice SDK wrapper API********************/
    /************************************************************/
    
    public static ActivationResponse multiDeviceActivateInstance(byte[] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, String userPassword, String instanceName) {
        // Same pattern as the other String overloads: the copy is reset after activation has
        // returned.
        byte[] topassword = userPassword!=null? userPassword.getBytes() : null;
        ActivationResponse ret=DigipassSDK.multiDeviceActivateInstanceWithBytePassword(imageProtectionKey, encryptedImageData, secureChannelMessage, topassword, userPassword != null ? userPassword.length() : 0, instanceName);
        UtilitiesSDK.resetBytesArray(topassword);
        return ret;
    }

    public static ActivationResponse multiDeviceActivateInstanceWithBytePassword(byte[] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, byte[] userPassword, int userPasswordLength, String instanceName) {
        // activateDevice takes derivationKey with a key-mode flag: null and false here, key and
        // true in the key overload below.
        return DigipassOperations.activateDevice(imageProtectionKey, encryptedImageData, secureChannelMessage, userPassword, userPasswordLength, null, false, instanceName);
    }

    public static ActivationResponse multiDeviceActivateInstanceWithKey(byte[] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, byte[] derivationKey, String instanceName) {
        // Key mode for instance activation: no password, length 0, derivationKey with its flag
        // true.
        return DigipassOperations.activateDevice(imageProtectionKey, encryptedImageData, secureChannelMessage, null, 0, derivationKey, true, instanceName);
    }

    public static MultiDeviceLicenseActivationResponse multiDeviceActivateLicense(SecureChannelMessage secureChannelMessage, String activationCode, String deviceName, byte licenseSlot, long currentTime) {
      // License activation takes no image data and no password. It works only from the message,
      // activation code, device name, slot and time given.
      return DigipassOperations.activateMultiDeviceLicense(secureChannelMessage, activationCode, deviceName, licenseSlot, currentTime);
    }

    public static SecureChannelParseResponse parseSecureChannelMessage(String b64EncodedSecureChannelMessage) {
        // Parsing needs only the Base64 text. No key or image data is involved.
        return DigipassRecord.parseSecureChannelMessage(b64EncodedSecureChannelMessage);
    }
    
    public static SecureChannelDecryptionResponse decryptSecureChannelMessageBody(byte[] imageProtectionKey, byte[] encryptedImageData, SecureChannelMessage secureChannelMessage, String userPassword) {
        // The password goes through as a String. This method makes no byte copy, so there is
        // nothing to reset here.
        return DigipassOperations.decryptSecureChannel(imageProtectionKey, encryptedImageData, secureChannelMessage, userPassword);
    }

    public static SecureChannelGenerateResponse generateSecureChannelInformationMessage(byte[] imageProtectionKey, byte[] encryptedImageData, String userPassword, byte protectionType, String jsonData) {
        // Like decryption, the password is forwarded as a String with no byte copy made here.
        return DigipassOperations.generateSecureChannelMessage(imageProtectionKey, encryptedImageData, jsonData, protectionType, userPassword);
    }
    
}
