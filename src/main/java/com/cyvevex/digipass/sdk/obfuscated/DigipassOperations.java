/*
 * Static entry points that load a stored record from a static and a dynamic vector, check an
 * incoming secure-channel message against it, and return an activation, code-generation,
 * decryption or outgoing-message result. getValidatedRecord does the shared checks, and
 * processSecureChannel adds tag verification and body decryption with keys derived from
 * direction-specific labels. activateMultiDeviceLicense leaves a record at status 4, which
 * activateDevice requires before it moves the record to status 1. Each public operation turns an
 * SdkException into a response with its code and any other exception into code -4999, and wipes
 * derived keys with resetBytesArray once they are used.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import org.bouncycastle.util.Arrays;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelDecryptionResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

public class DigipassOperations
implements DigipassSDKConstants {
    // Four parts of the fixed fallback key, assembled in order
    public static final byte[] seedPartA;
    public static final byte[] seedPartB;
    public static final byte[] seedPartC;
    public static final byte[] seedPartD;

    // The level depends on which optional classes are present at runtime
    public static byte resolveCryptoLevel(byte requestedLevel) {
        try {
            Class.forName(UtilitiesSDK.xsVUhL4q6C("0CB82C676B1428029353D5FE3DF2636FD5C57F3E"));
        }
        catch (ClassNotFoundException classNotFoundException) {
            try {
                // Reached only when the first class is missing, so 15 is returned without looking
                // at requestedLevel.
                Class.forName(UtilitiesSDK.xsVUhL4q6C("07B73E747C5321459151CAB518F8636FCCC2252A89E989C0CDBA715C71EB230C"));
                return 15;
            }
            catch (Throwable throwable) {
                return 1;
            }
        }
        catch (Throwable throwable) {
            return 1;
        }
        // Reached only when the first lookup succeeded.
        if (requestedLevel == 2) {
            return 9;
        }
        return 7;
    }

    /**
     * Shared by activation (decryptPath false: response key and the A labels) and decryption
     * (decryptPath true: request key and the B labels). The session key is first turned into a MAC
     * key with one label, and the tag is verified. Only then is a second key derived with the
     * other label and the body replaced in place. The caller's message is therefore changed: body
     * holds the processed content and encrypted is false.
     */
    public static DigipassRecord processSecureChannel(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage incomingMessage, String password, boolean decryptPath) throws Exception {
        DigipassRecord record = DigipassOperations.getValidatedRecord(staticVector, dynamicVector, incomingMessage, password);
        // The activated flag is checked only on the decrypt path, because activateDevice is what
        // sets it.
        if (decryptPath && !record.challenge.secureChannelActivated) {
            throw new SdkException(-4079);
        }
        byte[] sessionKey = decryptPath ? SecureChannelCrypto.deriveRequestKey(record, password) : SecureChannelCrypto.deriveResponseKey(record, password);
        byte[] macTag = decryptPath ? com.cyvevex.digipass.sdk.models.SdkConstants.Tags.tagB1 : com.cyvevex.digipass.sdk.models.SdkConstants.Tags.tagA1;
        byte[] macKey = SecureChannelCrypto.encryptPkcs7(sessionKey, macTag);
        SecureChannelCrypto.verifyTag(incomingMessage, macKey);
        UtilitiesSDK.resetBytesArray(macKey);
        byte[] messageTag = decryptPath ? com.cyvevex.digipass.sdk.models.SdkConstants.Tags.tagB0 : com.cyvevex.digipass.sdk.models.SdkConstants.Tags.tagA0;
        byte[] messageKey = SecureChannelCrypto.encryptPkcs7(sessionKey, messageTag);
        // The session key is wiped only after both label keys have been derived from it.
        UtilitiesSDK.resetBytesArray(sessionKey);
        incomingMessage.body = SecureChannelCrypto.processBody(false, incomingMessage, messageKey);
        incomingMessage.encrypted = false;
        UtilitiesSDK.resetBytesArray(messageKey);
        return record;
    }

    /**
     * Requires a type 1 message and a record at status 4. On success it returns the re-serialized
     * record at status 1. The body is byte 0 marker, bytes 1 to 4 check, byte 5 mode and bytes 6
     * to 21 key material. When the marker is 0, byte 22 counter and bytes 23 to 38 secondary key
     * follow, so the body needs 22 or 39 bytes. A shorter body throws an index exception, which
     * gives -4999.
     */
    public static ActivationResponse activateDevice(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage incomingMessage, byte[] pin, int pinLength, byte[] derivationKey, boolean useDerivationKey, String instanceName) {
        DigipassRecord record = null;
        byte[] expectedCheck = null;
        byte[] messageKey = null;
        ActivationResponse activationResponse = null;
        byte[] outputBuffer = null;
        try {
            PasswordEngine.checkPasswordLength(pin, pinLength);
            // A null message passes here but is rejected with -4067 inside getValidatedRecord.
            if (incomingMessage != null && incomingMessage.messageType != 1) {
                throw new SdkException(-4070);
            }
            record = DigipassOperations.processSecureChannel(staticVector, dynamicVector, incomingMessage, instanceName, false);
            if (record.challenge.status != 4) {
                throw new SdkException(-4031);
            }
            ActivationPayload payload = new ActivationPayload();
            byte[] payloadBytes = UtilitiesSDK.hexaToBytes(incomingMessage.body);
            byte marker = payloadBytes[0];
            System.arraycopy(payloadBytes, 1, payload.checkBytes, 0, payload.checkBytes.length);
            payload.mode = payloadBytes[5];
            System.arraycopy(payloadBytes, 6, payload.keyMaterial, 0, payload.keyMaterial.length);
            if (marker == 0) {
                payload.secondKeyPresent = true;
                payload.counter = payloadBytes[22];
                System.arraycopy(payloadBytes, 23, payload.secondaryKey, 0, payload.secondaryKey.length);
            }
            // The check bytes computed from the master key and instance name must equal bytes 1 to
            // 4 of the body, or -4077 is returned.
            expectedCheck = DigipassRecord.computeCheckBytes(record, record.application.masterKey, instanceName, false);
            if (!Arrays.areEqual(expectedCheck, payload.checkBytes)) {
                throw new SdkException(-4077);
            }
            messageKey = SecureChannelCrypto.deriveStorageKey(record, instanceName);
            // Restores secretA from the secretB that activateMultiDeviceLicense stored, using the
            // storage key derived from the same kind of name argument.
            record.challenge.secretA = SecureChannelCrypto.crypt(false, messageKey, record.challenge.secretB, (byte)2);
            PasswordEngine.KeyResponse keyResponse = DigipassRecord.deriveKeyResponse(record, pin, pinLength, derivationKey, useDerivationKey, instanceName);
            if (keyResponse.getReturnCode() != 0) {
                throw new SdkException(keyResponse.getReturnCode());
            }
            outputBuffer = keyResponse.key;
            // The key material is unwrapped under secretA, then re-wrapped under the PIN-derived
            // key to form the stored response.
            record.challenge.challenge = SecureChannelCrypto.crypt(false, record.challenge.secretA, payload.keyMaterial, (byte)1);
            record.challenge.response = SecureChannelCrypto.crypt(true, outputBuffer, record.challenge.challenge, (byte)2);
            // The secure channel is activated only when the marker byte was 0. Otherwise counter
            // keeps its default 0 and no session key is stored.
            record.challenge.secureChannelActivated = payload.secondKeyPresent;
            if (record.challenge.secureChannelActivated) {
                record.challenge.sessionKey = SecureChannelCrypto.crypt(false, record.challenge.secretA, payload.secondaryKey, (byte)1);
                record.challenge.sessionMac = SecureChannelCrypto.crypt(true, messageKey, record.challenge.sessionKey, (byte)2);
            }
            record.challenge.status = 1;
            record.challenge.rank = payload.mode;
            record.challenge.option = payload.counter;
            // Activation resets the fatal password counter to the application's value.
            record.challenge.passwordFatalCounter = record.application.passwordFatal;
            record.challenge.passwordProtected = !UtilitiesSDK.isNullOrEmpty(pin);
            // Serialized before the finally block clears the record, so the response carries the
            // activated state.
            byte[] responseBuffer = com.cyvevex.digipass.sdk.models.RecordCodec.serialize(record);
            activationResponse = new ActivationResponse(0, record.challenge.status, responseBuffer, 0);
            activationResponse.setStaticVector(staticVector);
        }
        catch (SdkException e) {
            activationResponse = new ActivationResponse(e.getCode());
        }
        catch (Exception e) {
            activationResponse = new ActivationResponse(-4999, e);
        }
        finally {
            // Runs on every path, so partial keys are wiped even after a failed check.
            UtilitiesSDK.resetBytesArray(expectedCheck);
            UtilitiesSDK.resetBytesArray(messageKey);
            UtilitiesSDK.resetBytesArray(outputBuffer);
            if (record != null) {
                record.clear();
            }
        }
        return activationResponse;
    }

    /**
     * Verifies the message tag, then hashes the raw message. It splits the hash into four 8-byte
     * challenges and passes them to generateCode, whose response is returned unchanged. The body
     * itself is never decrypted here.
     */
    public static GenerationResponse generateOtp(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage incomingMessage, byte[] pin, int pinLength, byte[] derivationKey, boolean useDerivationKey, long timeShift, int recordNumber, String userInput, byte score, boolean useScore) {
        GenerationResponse generationResponse = null;
        try {
            PasswordEngine.checkPasswordLength(pin, pinLength);
            // Runs before the type checks, so a null message yields -4067 rather than a type
            // error.
            DigipassRecord record = DigipassOperations.getValidatedRecord(staticVector, dynamicVector, incomingMessage, userInput);
            if (incomingMessage.messageType != 3 && incomingMessage.messageType != 1) {
                throw new SdkException(-4070);
            }
            // Only protected messages are accepted, because the challenges rest on a verified tag.
            if (incomingMessage.protectionType == 0) {
                throw new SdkException(-4085);
            }
            // The tag is checked with the key and label that processSecureChannel uses for this message type
            byte[] sessionKey = incomingMessage.messageType == 3 ? SecureChannelCrypto.deriveRequestKey(record, userInput) : SecureChannelCrypto.deriveResponseKey(record, userInput);
            byte[] macKey = SecureChannelCrypto.encryptPkcs7(sessionKey, incomingMessage.messageType == 3 ? com.cyvevex.digipass.sdk.models.SdkConstants.Tags.tagB1 : com.cyvevex.digipass.sdk.models.SdkConstants.Tags.tagA1);
            // Here the session key is wiped before verifyTag, as only the MAC key is still needed.
            UtilitiesSDK.resetBytesArray(sessionKey);
            SecureChannelCrypto.verifyTag(incomingMessage, macKey);
            UtilitiesSDK.resetBytesArray(macKey);
            UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash((byte)3, UtilitiesSDK.hexaToBytes(incomingMessage.rawData));
            if (response.getReturnCode() != 0) {
                // A failed hash surfaces as a plain Exception, so the caller sees -4999 with the
                // code as the message.
                throw new Exception(String.valueOf(response.getReturnCode()));
            }
            byte[] hashResult = response.getOutputData();
            String[] externalChallenges = new String[4];
            byte[] challengeBlock = new byte[8];
            // Offsets are i << 3, that is 0, 8, 16 and 24, so the hash output must be at least 32
            // bytes. Each block becomes a 16-character hex string.
            for (int i = 0; i < externalChallenges.length; ++i) {
                System.arraycopy(hashResult, i << 3, challengeBlock, 0, 8);
                externalChallenges[i] = UtilitiesSDK.bytesToHexa(challengeBlock);
            }
            return DigipassCodeCalculator.generateCode(staticVector, dynamicVector, timeShift, recordNumber, pin, pinLength, derivationKey, useDerivationKey, null, false, externalChallenges, true, userInput, null, false, score, useScore);
        }
        catch (SdkException e) {
            generationResponse = new GenerationResponse(e.getCode());
        }
        catch (Exception e) {
            generationResponse = new GenerationResponse(-4999, e);
        }
        return generationResponse;
    }

    /**
     * Handles type 0 license messages. It unwraps the license key with a key tied to the device
     * master key and serial number, and checks it against a 3-byte check value. It then re-wraps
     * the license key under a device-name storage key, generates a derivation code, and returns
     * the resulting record marked with status 4 for activateDevice.
     */
    public static MultiDeviceLicenseActivationResponse activateMultiDeviceLicense(SecureChannelMessage incomingMessage, String activationCode, String deviceName, byte deviceType, long timeShift) {
        try {
            if (incomingMessage == null) {
                throw new SdkException(-4067);
            }
            if (incomingMessage.messageType != 0) {
                throw new SdkException(-4070);
            }
            // deviceType must be 0, 1 or 2; it later selects the level stored in challenge.index.
            if (deviceType < 0 || deviceType > 2) {
                throw new SdkException(-4072);
            }
            byte[] staticVector = null;
            byte[] staticVectorDigest = null;
            ChannelBuffers buffers = new ChannelBuffers();
            byte[] bodyBytes = UtilitiesSDK.hexaToBytes(incomingMessage.body);
            // Body layout: byte 0 selects the trailing content, the license key starts at byte 17,
            // and its check starts at byte 36. Everything from byte 39 on is either the static
            // vector (type 1) or its digest (type 2). For example, a 71-byte type 1 body carries a
            // 32-byte static vector. Any other type leaves both null.
            byte messageType = bodyBytes[0];
            System.arraycopy(bodyBytes, 17, buffers.encryptedLicenseKey, 0, buffers.encryptedLicenseKey.length);
            System.arraycopy(bodyBytes, 36, buffers.licenseKeyCheck, 0, buffers.licenseKeyCheck.length);
            if (messageType == 1) {
                buffers.staticVector = new byte[bodyBytes.length - 39];
                System.arraycopy(bodyBytes, 39, buffers.staticVector, 0, buffers.staticVector.length);
            } else if (messageType == 2) {
                buffers.staticVectorDigest = new byte[bodyBytes.length - 39];
                System.arraycopy(bodyBytes, 39, buffers.staticVectorDigest, 0, buffers.staticVectorDigest.length);
            }
            staticVector = buffers.staticVector;
            staticVectorDigest = buffers.staticVectorDigest;
            // A static vector must come either from the body or from the activation code. When
            // both are given, the code must equal its hex form, or -4073 is returned.
            if (activationCode == null && staticVector == null) {
                throw new SdkException(-4001);
            }
            if (activationCode != null && staticVector != null && !activationCode.equals(UtilitiesSDK.bytesToHexa(staticVector))) {
                throw new SdkException(-4073);
            }
            if (staticVector == null) {
                staticVector = UtilitiesSDK.hexaToBytes(activationCode);
            }
            SecureChannelCrypto.checkStaticVectorDigest(staticVector, staticVectorDigest);
            // Loaded with no dynamic vector, using the serial number carried by the message.
            DigipassRecord record = DigipassRecord.load(staticVector, null, incomingMessage.serialNumber);
            if (!record.application.secureChannelEnabled) {
                throw new SdkException(-4075);
            }
            record.challenge.passwordDerivationActivated = true;
            record.challenge.flags = record.challenge.channel = (byte)7;
            byte[] deviceKey = record.application.masterKey;
            byte[] symmetricKey;
            // The key that protects the license key depends on the backup flag. With the flag set,
            // the master key goes through the table-based AES block cipher. Without it, the master
            // key is wrapped under the 16-byte key built from the four seed parts.
            if (record.application.backup) {
                symmetricKey = DigipassOperations.encryptAesBlock(deviceKey);
            } else {
                byte[] seedKey = new byte[16];
                System.arraycopy(seedPartA, 0, seedKey, 0, 4);
                System.arraycopy(seedPartB, 0, seedKey, 4, 4);
                System.arraycopy(seedPartC, 0, seedKey, 8, 4);
                System.arraycopy(seedPartD, 0, seedKey, 12, 4);
                symmetricKey = SecureChannelCrypto.crypt(true, seedKey, deviceKey, (byte)1);
                UtilitiesSDK.resetBytesArray(seedKey);
            }
            // The channel key binds the symmetric key to the record's serial number bytes.
            byte[] channelKey = SecureChannelCrypto.encryptPkcs7(symmetricKey, record.application.serialNumber.getBytes());
            UtilitiesSDK.resetBytesArray(symmetricKey);
            record.challenge.secretA = SecureChannelCrypto.crypt(false, channelKey, buffers.encryptedLicenseKey, (byte)1);
            UtilitiesSDK.resetBytesArray(channelKey);
            // Encrypting a 16-byte zero block under the unwrapped key and comparing the first
            // three output bytes with the check from the body confirms that the right key was
            // recovered. A mismatch gives -4074.
            byte[] zeroBlock = new byte[16];
            byte[] headerBytes = UtilitiesSDK.encrypt((byte)3, (byte)1, record.challenge.secretA, null, zeroBlock).getOutputData();
            byte[] headerCheck = new byte[3];
            System.arraycopy(headerBytes, 0, headerCheck, 0, 3);
            if (!Arrays.areEqual(headerCheck, buffers.licenseKeyCheck)) {
                throw new SdkException(-4074);
            }
            byte[] storageKey = SecureChannelCrypto.deriveStorageKey(record, deviceName);
            // Only the wrapped form secretB is kept. The secretA array is wiped right after.
            record.challenge.secretB = SecureChannelCrypto.crypt(true, storageKey, record.challenge.secretA, (byte)2);
            UtilitiesSDK.resetBytesArray(record.challenge.secretA);
            record.challenge.index = DigipassOperations.resolveCryptoLevel(deviceType);
            record.challenge.status = 1;
            // The serialized record and the storage key go to generateDerivationCode together with
            // the message nonce. Its dynamic vector is the one returned to the caller.
            GenerateDerivationCodeResponse response = DigipassCodeCalculator.generateDerivationCode(staticVector, com.cyvevex.digipass.sdk.models.RecordCodec.serialize(record), timeShift, 100, null, 0, storageKey, true, incomingMessage.nonce, deviceName);
            UtilitiesSDK.resetBytesArray(storageKey);
            if (response.getReturnCode() != 0) {
                throw new SdkException(response.getReturnCode());
            }
            String derivationCode = response.getDerivationCode();
            DigipassRecord truncatedRecord = com.cyvevex.digipass.sdk.models.RecordCodec.parseSecured(staticVector, response.getDynamicVector());
            // Status 4 is the state activateDevice demands before it completes activation.
            truncatedRecord.challenge.status = 4;
            byte[] truncatedVector = com.cyvevex.digipass.sdk.models.RecordCodec.serialize(truncatedRecord);
            MultiDeviceLicenseActivationResponse licenseResponse = new MultiDeviceLicenseActivationResponse(0, truncatedRecord.challenge.status, staticVector, truncatedVector, derivationCode);
            truncatedRecord.clear();
            return licenseResponse;
        }
        catch (SdkException e) {
            return new MultiDeviceLicenseActivationResponse(e.getCode());
        }
        catch (Exception e) {
            return new MultiDeviceLicenseActivationResponse(-4999, e);
        }
    }

    /**
     * Accepts any message type except 0 and 1, which belong to license activation and device
     * activation. It returns the decrypted body as hex. A null message passes the type check and
     * fails with -4067 in getValidatedRecord.
     */
    public static SecureChannelDecryptionResponse decryptSecureChannel(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage incomingMessage, String password) {
        SecureChannelDecryptionResponse decryptionResponse = null;
        try {
            if (incomingMessage != null && (incomingMessage.messageType == 0 || incomingMessage.messageType == 1)) {
                throw new SdkException(-4070);
            }
            DigipassRecord record = DigipassOperations.processSecureChannel(staticVector, dynamicVector, incomingMessage, password, true);
            // Checked after decryption, so a record that fails isValid is rejected with -4031 even
            // though the tag verified.
            if (!record.isValid()) {
                throw new SdkException(-4031);
            }
            decryptionResponse = new SecureChannelDecryptionResponse(0, incomingMessage.body);
            record.clear();
        }
        catch (SdkException e) {
            decryptionResponse = new SecureChannelDecryptionResponse(e.getCode());
        }
        catch (Exception e) {
            decryptionResponse = new SecureChannelDecryptionResponse(-4999, e);
        }
        return decryptionResponse;
    }

    /**
     * Builds a type 36 message carrying the given hex body and an 8-byte random nonce, which is 16
     * hex characters. Type 0 leaves the body plain, and type 1 encrypts and authenticates it. The
     * body must be non-empty, valid hex, of even length and at most 1024 characters, so at most
     * 512 bytes.
     */
    public static SecureChannelGenerateResponse generateSecureChannelMessage(byte[] staticVector, byte[] dynamicVector, String bodyHex, byte protectionType, String password) {
        SecureChannelGenerateResponse response = null;
        SecureChannelMessage generatedMessage = null;
        try {
            if (UtilitiesSDK.isNullOrEmpty(password)) {
                throw new SdkException(-4064);
            }
            if (protectionType != 0 && protectionType != 1) {
                throw new SdkException(-4085);
            }
            if (UtilitiesSDK.isNullOrEmpty(bodyHex)) {
                throw new SdkException(-4082);
            }
            if (!UtilitiesSDK.isHexaDecimal(bodyHex)) {
                throw new SdkException(-4084);
            }
            if (bodyHex.length() % 2 != 0 || bodyHex.length() > 1024) {
                throw new SdkException(-4083);
            }
            DigipassRecord record = com.cyvevex.digipass.sdk.models.RecordCodec.parseSecured(staticVector, dynamicVector);
            // Only records whose secure channel was activated by activateDevice can send messages.
            if (!record.challenge.secureChannelActivated) {
                throw new SdkException(-4079);
            }
            byte[] nonceBytes = UtilitiesSDK.generateRandomByteArray(8).getOutputData();
            String nonceHex = UtilitiesSDK.bytesToHexa(nonceBytes);
            generatedMessage = new SecureChannelMessage();
            generatedMessage.protocolVersion = 0;
            generatedMessage.messageType = (byte)36;
            generatedMessage.serialNumber = record.application.serialNumber;
            generatedMessage.nonce = nonceHex;
            generatedMessage.body = bodyHex;
            generatedMessage.encrypted = false;
            generatedMessage.authenticationTag = null;
            // rawData is always rebuilt from the final field values, so it must be regenerated
            // after any field changes.
            if (protectionType == 0) {
                generatedMessage.protectionType = 0;
                generatedMessage.rawData = SecureChannelCrypto.generateMessage(generatedMessage);
            } else {
                generatedMessage.protectionType = 1;
                // A fixed tag value is in place while the body is encrypted and the first rawData
                // is built. The computed MAC then replaces it, and rawData is regenerated so the
                // output carries the real tag.
                generatedMessage.authenticationTag = UtilitiesSDK.xsVUhL4q6C("5DE67825344D7C1CC21395E04CA12736");
                byte[] sessionKey = SecureChannelCrypto.deriveRequestKey(record, password);
                // The body key and the MAC key come from the same request session key with labels
                // B2 and B3. The session key is wiped once both exist.
                byte[] macTagKey = SecureChannelCrypto.encryptPkcs7(sessionKey, com.cyvevex.digipass.sdk.models.SdkConstants.Tags.tagB2);
                generatedMessage.body = SecureChannelCrypto.processBody(true, generatedMessage, macTagKey);
                generatedMessage.encrypted = true;
                UtilitiesSDK.resetBytesArray(macTagKey);
                generatedMessage.rawData = SecureChannelCrypto.generateMessage(generatedMessage);
                byte[] macKey = SecureChannelCrypto.encryptPkcs7(sessionKey, com.cyvevex.digipass.sdk.models.SdkConstants.Tags.tagB3);
                UtilitiesSDK.resetBytesArray(sessionKey);
                generatedMessage.authenticationTag = SecureChannelCrypto.computeMac(generatedMessage, macKey);
                UtilitiesSDK.resetBytesArray(macKey);
                generatedMessage.rawData = SecureChannelCrypto.generateMessage(generatedMessage);
            }
            response = new SecureChannelGenerateResponse(0, generatedMessage);
        }
        catch (SdkException e) {
            response = new SecureChannelGenerateResponse(e.getCode());
        }
        catch (Exception e) {
            response = new SecureChannelGenerateResponse(-4999, e);
        }
        return response;
    }

    /**
     * Encrypts one block with the table-based AES routine in UtilitiesSDK. The twelve table sets
     * are fetched under the class lock, and the encryption itself runs outside it.
     */
    public static byte[] encryptAesBlock(byte[] input) {
        new WhiteBoxTables();
        MzdMatrix matrixA;
        byte[][][][] typeIASbox;
        byte[][][][] typeIAs;
        byte[][][][][] typeIVIAs;
        byte[][][][][] typeIIs;
        byte[][][][][][] typeIVIIs;
        byte[][][][][] typeIIIs;
        byte[][][][][][] typeIVIIIs;
        byte[][][][] typeIBs;
        byte[][][][][] typeIVIBs;
        MzdMatrix matrixB;
        byte[][][][] typeIBOutputSboxInv;
        // The tables are read under the class lock
        synchronized (DigipassOperations.class) {
            matrixA = WhiteBoxTables.getMatrixA();
            typeIASbox = WhiteBoxTables.getTypeIASbox();
            typeIAs = WhiteBoxTables.getTypeIAs();
            typeIVIAs = WhiteBoxTables.getTypeIVIAs();
            typeIIs = WhiteBoxTables.getTypeIIs();
            typeIVIIs = WhiteBoxTables.getTypeIVIIs();
            typeIIIs = WhiteBoxTables.getTypeIIIs();
            typeIVIIIs = WhiteBoxTables.getTypeIVIIIs();
            typeIBs = WhiteBoxTables.getTypeIBs();
            typeIVIBs = WhiteBoxTables.getTypeIVIBs();
            matrixB = WhiteBoxTables.getMatrixB();
            typeIBOutputSboxInv = WhiteBoxTables.getTypeIBOutputSboxInv();
        }
        return UtilitiesSDK.encryptAESBlock(matrixA, typeIASbox, typeIAs, typeIVIAs, typeIIs, typeIVIIs, typeIIIs, typeIVIIIs, typeIBs, typeIVIBs, matrixB, typeIBOutputSboxInv, input).getOutputData();
    }

    static {
        // Each part supplies four bytes, filling the 16-byte key in the order A, B, C, D.
        seedPartA = new byte[]{0, 0, 0, 0};
        seedPartB = new byte[]{0, 0, 0, 0};
        seedPartC = new byte[]{0, 0, 0, 0};
        seedPartD = new byte[]{0, 0, 0, 0};
    }

    /**
     * Checks run in a fixed order: null message (-4067), empty password (-4064), secure channel
     * disabled on the record (-4075), serial mismatch (-4076). A null message is therefore
     * reported before any parsing of the vectors.
     */
    public static DigipassRecord getValidatedRecord(byte[] staticVector, byte[] dynamicVector, SecureChannelMessage message, String password) throws Exception {
        if (message == null) {
            throw new SdkException(-4067);
        }
        if (UtilitiesSDK.isNullOrEmpty(password)) {
            throw new SdkException(-4064);
        }
        DigipassRecord parsedRecord = com.cyvevex.digipass.sdk.models.RecordCodec.parseSecured(staticVector, dynamicVector);
        if (!parsedRecord.application.secureChannelEnabled) {
            throw new SdkException(-4075);
        }
        if (!parsedRecord.application.serialNumber.equals(message.serialNumber)) {
            throw new SdkException(-4076);
        }
        return parsedRecord;
    }
}
