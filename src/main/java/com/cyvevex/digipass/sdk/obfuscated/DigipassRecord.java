/*
 * Keeps one Digipass in three parts: the application record from the static vector; the challenge
 * record with status, secrets and password state; and up to eight numbered activations plus a
 * pending one. The static methods take vectors in, rebuild a record through RecordCodec, check or
 * change it, and return a response built from RecordCodec.serialize of the result. Failures travel
 * as SdkException codes, which each method turns into its response; any other exception becomes
 * -4999 with its cause. activate wipes the storage key and the plain challenge buffers on every
 * exit.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.ActivationRecord;
import com.cyvevex.digipass.sdk.models.ApplicationRecord;
import com.cyvevex.digipass.sdk.models.ChallengeRecord;
import com.cyvevex.digipass.sdk.models.RecordCodec;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.ManageApplicationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

import java.io.ByteArrayOutputStream;

/**
 * A Digipass held in memory: the application (static) part, the challenge (dynamic) part and the
 * activations, as RecordCodec reads and writes them, plus the static operations on it that the
 * engines share.
 */
public class DigipassRecord implements DigipassSDKConstants {

    public ApplicationRecord application = new ApplicationRecord();
    /**
     * challenge holds the per-device state: the status, the password counters, and the secret in
     * plain and encrypted form.
     */
    public ChallengeRecord challenge = new ChallengeRecord();
    /** The activation at position 100, kept apart from the numbered ones. */
    public ActivationRecord pending = new ActivationRecord();
    /**
     * entryCount, not the array length, bounds the numbered activations; getEntry and
     * readProperties ignore the slots past it.
     */
    public int entryCount;
    public ActivationRecord[] entries = new ActivationRecord[8];

    public ActivationRecord[] getEntries() {
        return entries;
    }

    /**
     * Activations are numbered from 1 to entryCount; 100 is the pending one, anything else null.
     */
    public ActivationRecord getEntry(int number) {
        if (number == 100) {
            return pending;
        }
        // Example with entryCount 2: getEntry(1) is entries[0] and getEntry(2) is entries[1],
        // while 0, 3 or 8 give null.
        return number >= 1 && number <= entryCount ? entries[number - 1] : null;
    }

    /**
     * Only an active record (status 1) can compute codes or change its password.
     */
    public boolean isValid() {
        return challenge.status == 1;
    }

    /**
     * Wipes the plain keys; the encrypted ones and every serialized value stay.
     */
    public void clear() {
        // application.masterKey and the activations are not among the buffers reset here.
        UtilitiesSDK.resetBytesArray(challenge.challenge);
        UtilitiesSDK.resetBytesArray(challenge.nonce);
        UtilitiesSDK.resetBytesArray(challenge.secretA);
        UtilitiesSDK.resetBytesArray(challenge.sessionKey);
    }

    /**
     * Online activation, which names no device.
     */
    public static ActivationResponse activate(String serialNumber, String activationCode, String applicationId, String userName, byte[] password, int passwordLength, byte[] protectionKey, boolean keyMode, boolean dpPlus, String fingerPrint, byte[] staticVector) {
        // Passes a null device name to the full overload and forwards everything else unchanged.
        return activate(serialNumber, activationCode, applicationId, userName, null, password, passwordLength, protectionKey, keyMode, dpPlus, fingerPrint, staticVector);
    }

    /**
     * Checks the static vector, the serial number and the activation code, then stores the key
     * that the code carries, encrypted with the password key (or the protection key in key mode).
     * The activation code is the last 7 characters of the serial number followed by one block, or
     * two for high security (highSecurity): 16 hex characters when the format is hex
     * (activationCodeFormatHexa), else 20 digits read as two 4-byte numbers. Each block is decrypted (3DES-CBC) with
     * the static vector's master key and an IV made from the serial number, and must come out as
     * a DES key with odd parity.
     */
    public static ActivationResponse activate(String serialNumber, String activationCode, String applicationId, String userName, String deviceName, byte[] password, int passwordLength, byte[] protectionKey, boolean keyMode, boolean dpPlus, String fingerPrint, byte[] staticVector) {
        // Declared outside the try so that the finally block can wipe the key and clear the record
        // on every exit, failures included.
        DigipassRecord record = null;
        byte[] key = null;
        try {
            // Runs before the vector is parsed, so any failure it raises comes ahead of vector,
            // serial or code errors.
            PasswordEngine.checkPasswordLength(password, passwordLength);
            record = RecordCodec.parseData(staticVector);
            // The serial must be exactly 10 characters and start with the vector's own first three
            // characters, such as ABC0001234 against a vector holding ABC; otherwise -4007.
            if (serialNumber == null || serialNumber.length() != 10 || !serialNumber.startsWith(record.application.serialNumber.substring(0, 3))) {
                throw new SdkException(-4007);
            }
            // From here the full serial replaces the vector's prefix, and serialize receives the
            // record holding it.
            record.application.serialNumber = serialNumber;
            int blocks = record.application.highSecurity ? 2 : 1;
            int blockLength = record.application.activationCodeFormatHexa ? 16 : 20;
            if (UtilitiesSDK.isNullOrEmpty(activationCode)) {
                throw new SdkException(-4008);
            }
            // Examples: hex format without high security needs 7 + 16 = 23 characters; decimal
            // format with high security needs 7 + 2 * 20 = 47.
            if (activationCode.length() != 7 + blocks * blockLength) {
                throw new SdkException(-4009);
            }
            // The first 7 characters must equal the serial from index 3, which is 0001234 for
            // ABC0001234. The whole code, prefix included, must be hex or decimal to match the
            // format; otherwise -4010.
            if (!activationCode.startsWith(serialNumber.substring(3)) || !(record.application.activationCodeFormatHexa ? UtilitiesSDK.isHexaDecimal(activationCode) : UtilitiesSDK.isDecimal(activationCode))) {
                throw new SdkException(-4010);
            }
            byte[] serial = serialNumber.getBytes();
            // For ABC0001234 the IV is A, B, C, then the byte sums '0'+'0' = 0x60, '0'+'1' = 0x61
            // and '2'+'3' = 0x65, then '3' and '4'; serial[8] is used twice.
            byte[] iv = {serial[0], serial[1], serial[2], (byte) (serial[3] + serial[4]), (byte) (serial[5] + serial[6]), (byte) (serial[7] + serial[8]), serial[8], serial[9]};
            // Holds two 8-byte halves; with a single block only bytes 0 to 7 are written.
            byte[] secret = new byte[16];
            for (int i = 0; i < blocks; i++) {
                // Block i spans characters 7 + i * blockLength up to the next block: 7 to 23, then
                // 23 to 39 in hex high-security mode.
                String text = activationCode.substring(7 + i * blockLength, 7 + (i + 1) * blockLength);
                byte[] block = record.application.activationCodeFormatHexa ? UtilitiesSDK.hexaToBytes(text) : new byte[8];
                if (!record.application.activationCodeFormatHexa) {
                    // In decimal form each 10-digit half is parsed as a long and turned into 4
                    // bytes by intToBytes, which together give the 8-byte block.
                    System.arraycopy(DigipassCodeCalculator.CodeHelper.intToBytes(Long.parseLong(text.substring(0, 10))), 0, block, 0, 4);
                    System.arraycopy(DigipassCodeCalculator.CodeHelper.intToBytes(Long.parseLong(text.substring(10))), 0, block, 4, 4);
                }
                byte[] plain = UtilitiesSDK.decrypt((byte) 2, (byte) 2, record.application.masterKey, iv, block).getOutputData();
                for (int j = 0; j < 8; j++) {
                    // Every byte must have an odd number of set bits: 0x01 (one bit) passes, while
                    // 0x03 (two bits) gives -4011 and stops the activation.
                    if (Integer.bitCount(plain[j] & 0xFF) % 2 == 0) {
                        throw new SdkException(-4011);
                    }
                }
                System.arraycopy(plain, 0, secret, i * 8, 8);
            }
            // challenge and nonce start out holding the same secret.
            record.challenge.challenge = secret;
            record.challenge.nonce = DigipassCodeCalculator.CodeHelper.copyBytes(secret);
            record.challenge.type = (byte) 7;
            record.challenge.flags = (byte) 7;
            record.challenge.channel = (byte) 7;
            // Status 1 is what isValid tests, so the new record can compute codes at once.
            record.challenge.status = (byte) 1;
            // The fatal counter starts at the vector's passwordFatal value.
            record.challenge.passwordFatalCounter = record.application.passwordFatal;
            // A password counts only outside key mode and only when it is not empty.
            record.challenge.passwordProtected = !keyMode && !UtilitiesSDK.isNullOrEmpty(password);
            PasswordEngine.KeyResponse keyResponse = deriveKeyResponse(record, password, passwordLength, protectionKey, keyMode, fingerPrint);
            // A nonzero code is rethrown so that the SdkException catch below turns it into the
            // response.
            if (keyResponse.getReturnCode() != 0) {
                throw new SdkException(keyResponse.getReturnCode());
            }
            key = keyResponse.key;
            // The stored forms of challenge and nonce are encrypted with the storage key; the
            // plain forms are reset by clear in the finally block.
            record.challenge.response = UtilitiesSDK.encrypt((byte) 3, (byte) 2, key, null, record.challenge.challenge).getOutputData();
            record.challenge.digest = UtilitiesSDK.encrypt((byte) 3, (byte) 2, key, null, record.challenge.nonce).getOutputData();
            // Serialization runs before the finally block clears the plain buffers, so the
            // response data is complete before the wipe.
            ActivationResponse response = new ActivationResponse(0, record.challenge.status, RecordCodec.serialize(record), 0);
            response.setStaticVector(staticVector);
            return response;
        } catch (SdkException e) {
            // SdkException codes pass through as they are; any other exception becomes -4999 with
            // the cause attached.
            return new ActivationResponse(e.getCode());
        } catch (Exception e) {
            return new ActivationResponse(-4999, e);
        } finally {
            UtilitiesSDK.resetBytesArray(key);
            // record stays null when parsing failed, and then there is nothing to clear.
            if (record != null) {
                record.clear();
            }
        }
    }

    /**
     * Enables or disables one activation of an active record.
     */
    public static ManageApplicationResponse manageApplication(byte[] staticVector, byte[] dynamicVector, int number, boolean enable) {
        try {
            DigipassRecord record = RecordCodec.parseSecured(staticVector, dynamicVector);
            // An inactive record gives -4031 before the activation number is looked at.
            if (!record.isValid()) {
                return new ManageApplicationResponse(-4031);
            }
            // Number 100 reaches the pending activation, as getEntry allows; any other number
            // outside 1 to entryCount gives -4032.
            ActivationRecord entry = record.getEntry(number);
            if (entry == null) {
                return new ManageApplicationResponse(-4032);
            }
            // Only the in-memory entry changes; the change leaves this method only through the
            // serialized record in the response.
            entry.active = enable;
            return new ManageApplicationResponse(0, RecordCodec.serialize(record));
        } catch (SdkException e) {
            return new ManageApplicationResponse(e.getCode());
        } catch (Exception e) {
            return new ManageApplicationResponse(-4999, e);
        }
    }

    /**
     * Reads the properties from the vectors (the dynamic one may be null), or from XFAD text,
     * whose first 112 hex characters are the static vector, as VDS_FADManager reads it.
     */
    public static DigipassPropertiesResponse readProperties(byte[] staticVector, byte[] dynamicVector, String xfad) {
        try {
            // When xfad is given it replaces the staticVector argument: its first 112 hex
            // characters, 56 bytes, become the vector, and the rest is not read here.
            if (xfad != null) {
                // Text shorter than 112 characters or not hexadecimal gives -4002.
                if (xfad.length() < 112 || !UtilitiesSDK.isHexaDecimal(xfad)) {
                    throw new SdkException(-4002);
                }
                staticVector = UtilitiesSDK.hexaToBytes(xfad.substring(0, 112));
            }
            // Without a dynamic vector, the status, password and counter values are whatever
            // parseData leaves in the challenge record.
            DigipassRecord record = dynamicVector == null ? RecordCodec.parseData(staticVector) : RecordCodec.parseSecured(staticVector, dynamicVector);
            ApplicationRecord app = record.application;
            DigipassPropertiesResponse properties = new DigipassPropertiesResponse(0);
            // trim removes surrounding blanks; a null serial throws here and ends as -4999.
            properties.serialNumber = app.serialNumber.trim();
            properties.version = app.version;
            properties.passwordMandatory = app.passwordMandatory;
            properties.passwordProtected = record.challenge.passwordProtected;
            properties.passwordMinLength = app.passwordMinLength;
            properties.passwordMaxLength = app.passwordMaxLength;
            properties.weakPasswordControl = app.weakPasswordControl;
            properties.passwordCheckLevel = app.passwordCheckLevel;
            properties.penaltyResetAction = app.penaltyResetAction != 0;
            properties.passwordFatal = app.passwordFatal;
            properties.passwordFatalCounter = record.challenge.passwordFatalCounter;
            properties.iterationNumber = app.iterationNumber;
            properties.iterationPower = app.iterationPower;
            properties.masterKey = DigipassCodeCalculator.CodeHelper.copyBytes(app.masterKey);
            properties.highSecurity = app.highSecurity;
            properties.activationCodeFormatHexa = app.activationCodeFormatHexa;
            properties.secureChannelEnabled = app.secureChannelEnabled;
            properties.multiDeviceActivationEnabled = app.multiDeviceActivationEnabled;
            properties.status = record.challenge.status;
            properties.passwordDerivationActivated = record.challenge.passwordDerivationActivated;
            properties.tokenDerivationActivated = record.challenge.tokenDerivationActivated;
            // One entry per numbered activation, in order; the pending activation is not reported.
            DigipassPropertiesResponse.Application[] applications = new DigipassPropertiesResponse.Application[record.entryCount];
            for (int i = 0; i < record.entryCount; i++) {
                ActivationRecord entry = record.entries[i];
                DigipassPropertiesResponse.Application application = new DigipassPropertiesResponse.Application();
                application.index = entry.index;
                application.name = entry.name;
                application.enabled = entry.active;
                application.timeBased = entry.settings.timeBased;
                application.eventBased = entry.settings.useCounter;
                application.scoreCapable = entry.settings.padDigit;
                // timeStep is a long in ProtectionSettings and is cast to int here.
                application.timeStep = (int) entry.settings.timeStep;
                application.codeword = DigipassCodeCalculator.CodeHelper.copyBytes(entry.settings.bytes);
                application.outputType = entry.mode;
                application.responseLength = entry.responseLength;
                application.hostCodeLength = entry.hostCodeLength;
                application.checkDigit = entry.checkDigit;
                application.dataFieldNumber = entry.dataFieldNumber;
                application.dataFieldsMinLength = DigipassCodeCalculator.CodeHelper.copyBytes(entry.dataFieldsMinLength);
                application.dataFieldsMaxLength = DigipassCodeCalculator.CodeHelper.copyBytes(entry.dataFieldsMaxLength);
                application.eventCounter = entry.eventCounter;
                application.lastTimeUsed = entry.lastTimeUsed;
                applications[i] = application;
            }
            properties.setApplications(applications);
            return properties;
        } catch (SdkException e) {
            return new DigipassPropertiesResponse(e.getCode());
        } catch (Exception e) {
            return new DigipassPropertiesResponse(-4999, e);
        }
    }

    /**
     * The text of each return code of DigipassSDK.
     */
    public static String messageForReturnCode(int code) {
        // Any code not listed, including other values in the -4000 range, gives Unknown return
        // code.
        switch (code) {
            case 0: return "The operation is successful";
            case -4001: return "The static vector is null";
            case -4002: return "The static vector length is incorrect";
            case -4003: return "The static vector format is incorrect";
            case -4004: return "The dynamic vector is null";
            case -4005: return "The dynamic vector length is incorrect";
            case -4006: return "The dynamic vector format is incorrect";
            case -4007: return "The serial number is incorrect";
            case -4008: return "The activation code is null";
            case -4009: return "The activation code length is incorrect";
            case -4010: return "The activation code format is incorrect";
            case -4011: return "The activation code is incorrect";
            case -4025: return "The password is null";
            case -4026: return "The password is too short";
            case -4027: return "The password is too long";
            case -4028: return "The password is weak";
            case -4029: return "The password is wrong";
            case -4030: return "The Digipass is locked";
            case -4031: return "The Digipass status does not allow the operation";
            case -4032: return "The application index is incorrect";
            case -4033: return "The application is disabled";
            case -4034: return "The challenge is null";
            case -4035: return "The challenge length is incorrect";
            case -4036: return "The data fields are null";
            case -4037: return "The number of data fields is incorrect";
            case -4038: return "A data field is null";
            case -4039: return "A data field length is incorrect";
            case -4040: return "The key is null";
            case -4041: return "The key length is incorrect";
            case -4044: return "The input contains invalid characters";
            case -4045: return "The secondary data is too long";
            case -4051: return "The cryptographic mechanism is incorrect";
            case -4052: return "The cryptographic mode is incorrect";
            case -4053: return "The cryptographic key is null";
            case -4054: return "The cryptographic key length is incorrect";
            case -4055: return "The input data is null";
            case -4056: return "The input data length is incorrect";
            case -4059: return "The initial vector length is incorrect";
            case -4063: return "The application does not allow derivation";
            case -4064: return "The user input is null";
            case -4065: return "A data field follows an empty one";
            case -4066: return "No password is set, so the password must be empty";
            case -4067: return "The secure channel message is null";
            case -4068: return "The secure channel message format is incorrect";
            case -4069: return "The secure channel message length is incorrect";
            case -4070: return "The secure channel message type is incorrect";
            case -4072: return "The device type is incorrect";
            case -4073: return "The static vector does not match the message";
            case -4074: return "The activation message is incorrect";
            case -4075: return "The Digipass does not support the secure channel";
            case -4076: return "The message serial number does not match the Digipass";
            case -4077: return "The instance check value is incorrect";
            case -4078: return "The message authentication tag is incorrect";
            case -4079: return "The secure channel is not activated";
            case -4080: return "The application does not support a score";
            case -4081: return "The score is incorrect";
            case -4082: return "The message body is null";
            case -4083: return "The message body length is incorrect";
            case -4084: return "The message body is not hexadecimal";
            case -4085: return "The protection type is incorrect";
            case -4086: return "The password length is incorrect";
            case -4087: return "The password length exceeds the password";
            case -4999: return "Internal error";
            default: return "Unknown return code";
        }
    }

    /**
     * The shift (seconds) that, added to this device's clock, gives the server time.
     */
    public static long computeClientServerTimeShift(long serverTime) {
        // Example: a server time of 1000100 with the local clock at 1000000 seconds gives 100; a
        // negative result means the device clock runs ahead.
        return serverTime - System.currentTimeMillis() / 1000;
    }

    /**
     * Parses the message with UtilitiesSDK and maps its return codes onto the SDK's.
     */
    public static SecureChannelParseResponse parseSecureChannelMessage(String text) {
        // Return codes -4213 to -4215 become -4067 to -4069; any other failure becomes -4999 with
        // the utilities' cause.
        UtilitiesSDKSecureChannelParseResponse parsed = UtilitiesSDK.parseSecureChannelMessage(text);
        switch (parsed.getReturnCode()) {
            case 0:
                UtilitiesSDKSecureChannelMessage source = parsed.getMessage();
                // Only these nine fields are carried over; anything else in the source message is
                // dropped.
                SecureChannelMessage message = new SecureChannelMessage();
                message.rawData = source.rawData;
                message.serialNumber = source.serialNumber;
                message.nonce = source.nonce;
                message.body = source.body;
                message.authenticationTag = source.authenticationTag;
                message.protocolVersion = source.protocolVersion;
                message.messageType = source.messageType;
                message.protectionType = source.protectionType;
                message.encrypted = source.encrypted;
                return new SecureChannelParseResponse(0, message);
            case -4213: return new SecureChannelParseResponse(-4067);
            case -4214: return new SecureChannelParseResponse(-4068);
            case -4215: return new SecureChannelParseResponse(-4069);
            default: return new SecureChannelParseResponse(-4999, parsed.getCause());
        }
    }

    /**
     * Parses the static vector (with the dynamic one when given) and sets the serial number.
     */
    public static DigipassRecord load(byte[] staticVector, byte[] dynamicVector, String serialNumber) throws SdkException {
        // The serial is set after parsing, so the value passed in wins over the one in the vector;
        // HostExample sets it this way before calling computeCheckBytes.
        DigipassRecord record = dynamicVector == null ? RecordCodec.parseData(staticVector) : RecordCodec.parseSecured(staticVector, dynamicVector);
        record.application.serialNumber = serialNumber;
        return record;
    }

    /**
     * The storage key: the protection key itself in key mode, else the key derived from the
     * password.
     */
    public static PasswordEngine.KeyResponse deriveKeyResponse(DigipassRecord record, byte[] password, int passwordLength, byte[] protectionKey, boolean keyMode, String fingerPrint) {
        // Outside key mode the protection key is not used at all.
        if (!keyMode) {
            return PasswordEngine.deriveSecret(password, passwordLength, record, fingerPrint);
        }
        // In key mode the protection key must be exactly 16 bytes; otherwise its error code is
        // returned before the record is touched.
        int code = checkKeyLength(protectionKey);
        if (code != 0) {
            return new PasswordEngine.KeyResponse(code, null);
        }
        // updateState receives no password data, only the protection key and the fingerprint.
        PasswordEngine.updateState(record, null, 0, null, 0, protectionKey, fingerPrint);
        return new PasswordEngine.KeyResponse(0, DigipassCodeCalculator.CodeHelper.copyBytes(protectionKey));
    }

    /**
     * The 4-byte check value of an instance: the start of the hash of the master key, the serial number
     * and the instance name.
     */
    public static byte[] computeCheckBytes(DigipassRecord record, byte[] masterKey, String instanceName, boolean reset) {
        // The hash input is the masterKey bytes, then the serial's bytes, then the instance name's
        // bytes, the two strings encoded with the platform default charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(masterKey, 0, masterKey.length);
        byte[] label = record.application.serialNumber.getBytes();
        out.write(label, 0, label.length);
        // A null instance name hashes like an empty one, so both give the same check value.
        byte[] name = instanceName == null ? new byte[0] : instanceName.getBytes();
        out.write(name, 0, name.length);
        byte[] data = out.toByteArray();
        byte[] hash = UtilitiesSDK.hash((byte) 3, data).getOutputData();
        // Only the first 4 hash bytes are kept, and the full hash is wiped right after.
        byte[] check = DigipassCodeCalculator.CodeHelper.copyRange(hash, 0, 4);
        UtilitiesSDK.resetBytesArray(hash);
        // reset decides only whether the joined input, which holds the master key, is wiped as
        // well.
        if (reset) {
            UtilitiesSDK.resetBytesArray(data);
        }
        return check;
    }

    /**
     * 0 for a 16-byte key, -4040 for none, -4041 for any other length.
     */
    public static int checkKeyLength(byte[] key) {
        if (key == null) {
            return -4040;
        }
        // Example: a 16-byte key gives 0, while an 8- or 24-byte key gives -4041.
        return key.length == 16 ? 0 : -4041;
    }

    /**
     * The same check as checkKeyLength, for the derivation key.
     */
    public static int checkDerivationKey(byte[] key) {
        return checkKeyLength(key);
    }

    /**
     * 1 when the activation computes a response alone, 2 when it needs a challenge, 3 when it
     * signs several data fields.
     */
    public static int computeInputKind(ActivationRecord entry) {
        // Examples: 0 data fields give 1, 1 gives 2, and 2 or more, such as 4, give 3.
        return entry.dataFieldNumber == 0 ? 1 : entry.dataFieldNumber == 1 ? 2 : 3;
    }

    /**
     * The form of the activation for a derivation: 5 (not derivable) for a response alone,
     * else as computeInputKind.
     */
    public static byte getFormat(ActivationRecord entry) {
        int inputKind = computeInputKind(entry);
        // The result is therefore 5, 2 or 3, never 1.
        return (byte) (inputKind == 1 ? 5 : inputKind);
    }

    /**
     * A derivation needs an unlocked activation on a record that has not the legacy channel 2.
     */
    public static boolean checkLock(DigipassRecord record, boolean entryLocked) {
        // Both conditions must hold: an unlocked activation on a record with channel 2 still gives
        // false.
        return !entryLocked && record.challenge.channel != 2;
    }

    /**
     * The 4 bytes mixed into a code for an application id: the start of its hash; null for none.
     */
    public static byte[] buildMessage(DigipassRecord record, ActivationRecord entry, String applicationId, boolean forDerivation) {
        // A null or empty application id gives null rather than a hash.
        if (UtilitiesSDK.isNullOrEmpty(applicationId)) {
            return null;
        }
        // The id is encoded with the platform default charset, so for non-ASCII ids the hash
        // depends on that charset.
        byte[] hash = UtilitiesSDK.hash((byte) 3, applicationId.getBytes()).getOutputData();
        byte[] message = DigipassCodeCalculator.CodeHelper.copyRange(hash, 0, 4);
        UtilitiesSDK.resetBytesArray(hash);
        return message;
    }

    /**
     * The check character of the first length digits, as DP4Java computes it.
     */
    public static byte computeCheckDigit(byte[] digits, int length, boolean decimal) {
        // length is cast to short before the call.
        return DP4Java.checkChar(decimal, digits, (short) length);
    }
}
