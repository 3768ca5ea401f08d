/*
 * Checks, sets and changes a password that guards a record's encrypted state, and moves that state
 * from one key to another. The public entry points (changePassword, changeEncryptionKey,
 * validatePassword) parse a record from its static and dynamic vectors and reject invalid ones
 * with -4031. They then work on the in-memory record and serialize it into the response, clearing
 * the record before each normal return. verifyPassword compares a 4-byte check value in
 * challenge.header with one computed from the entered password, or from a default identity built
 * from masterKey bytes when no password is used. It then updates the attempt counter and status
 * and calls updateState. updateState runs the steps selected by challenge.flags, leaves
 * challenge.response and challenge.digest encrypted under deriveKey of the password, and sets
 * flags to 7. rekey decrypts both fields with one key and encrypts them with another.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.RecordCodec;
import com.cyvevex.digipass.sdk.models.SdkConstants;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.responses.DigipassResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Static helpers that implement the core password computation logic
 * on Digipass records held in memory.
 */
public class PasswordEngine implements DigipassSDKConstants, SdkConstants {

    /**
     * Response from key derivation, containing the derived key bytes and a return code.
     */
    public static class KeyResponse extends DigipassResponse {
        /**
         * Holds the 16-byte buffer that updateState filled on success; it is null whenever
         * deriveSecret returns a non-zero code.
         */
        public byte[] key;

        public KeyResponse(int returnCode, byte[] key) {
            super(returnCode);
            this.key = key;
        }
    }

    /** Salt appended when computing password digests. */
    public static final byte[] fixedSalt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** Key material passed to the AES-CTR master key decryption when deriving keys. */
    public static final byte[] masterKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Computes a Luhn checksum over the digits of the given array, converting from ASCII ('0' = 0x30) to numeric.
     *
     * @param arrOfDigits the array of ASCII-encoded digits
     * @return the Luhn sum modulo 32
     */
    public static int luhnChecksum(byte[] arrOfDigits) {
        // Mode true reduces the sum modulo 32, so the result is 0..31 and callers take % 10
        // themselves. For "1234" the sum is 2+2+6+4 = 14, which stays 14 after % 32, so the check
        // digit is 4.
        return luhnSum(arrOfDigits, true);
    }

    /**
     * Validates the password length against the Digipass policy limits.
     *
     * @param password  the password bytes
     * @param length    the declared length
     * @param digipass  the Digipass record containing policy constraints
     * @return 0 if valid, or an error code (-4025 null, -4026 too short, -4027 too long)
     */
    public static int checkInputRange(byte[] password, int length, DigipassRecord digipass) {
        // This null test runs before the length tests, so a null password reports -4025 even when
        // the length is also out of range.
        if (password == null) {
            return -4025;
        }
        // The declared length is tested, not password.length, and both bounds are inclusive: a
        // length equal to passwordMinLength or passwordMaxLength returns 0.
        if (length < digipass.application.passwordMinLength) {
            return -4026;
        }
        if (length > digipass.application.passwordMaxLength) {
            return -4027;
        }
        return 0;
    }

    /**
     * Computes the Luhn sum for the provided digits. Processes digits left-to-right, doubling every other digit
     * starting with the first one.
     *
     * @param digits the ASCII-encoded digit array (e.g. '0' .. '9')
     * @param mode   if true, applies modulus 32 to the result
     * @return the Luhn sum (optionally modulo 32)
     */
    public static int luhnSum(byte[] digits, boolean mode) {
        // Precondition: every byte is an ASCII digit; any other byte is used as its value minus
        // 48. An empty array gives 0.
        int sum = 0;
        // The first digit is always doubled, so the result depends on the position counted from
        // the left. For "4321" the sum is 8+3+4+1 = 16.
        boolean doublePhase = true;
        for (int i = 0; i < digits.length; i++) {
            int digit = digits[i] - 48; // Convert from ASCII
            if (doublePhase) {
                digit <<= 1;
                if (digit > 9) {
                    // Example: '7' doubles to 14 and becomes 5, the same as 1+4; '9' doubles to 18
                    // and becomes 9.
                    digit -= 9; // Subtract digit sum for two-digit results (equivalent to adding the two digits)
                }
            }
            sum += digit;
            doublePhase = !doublePhase; // Alternate doubling
        }
        if (mode) {
            // Only when mode is true. computeDigits passes false for flags 56 or <= 0 and true
            // otherwise, so the two forms give different check digits once the sum reaches 32: a
            // sum of 35 gives 5 without the modulus and 3 with it.
            sum %= 32;
        }
        return sum;
    }

    /**
     * Derives the secret key from the user password by validating input, checking policy constraints,
     * and performing the state update.
     *
     * @param password  the user-entered password bytes
     * @param length    the password length
     * @param digipass  the Digipass record
     * @param fingerPrint an optional fingerprint mixed into the key derivation (may be null)
     * @return a KeyResponse with the derived key or an error code
     */
    public static KeyResponse deriveSecret(byte[] password, int length, DigipassRecord digipass, String fingerPrint) {
        byte flags = digipass.challenge.type;
        // Flags 56 or non-positive select hexIdentity as the default password; any other value
        // selects hashIdentity.
        boolean useHexIdentity = (flags == 56 || flags <= 0);
        byte[] workingPassword = DigipassCodeCalculator.CodeHelper.copyBytes(password); // Work on a copy
        int workingLength = length;
        // Range checks apply when a password is mandatory or one was supplied; only an empty
        // optional password falls through to the default identity.
        if (digipass.application.passwordMandatory || !UtilitiesSDK.isNullOrEmpty(password)) {
            // Validate the input password
            int rangeCheck = checkInputRange(password, length, digipass);
            if (rangeCheck != 0) {
                // The working buffer is wiped on this early return as well as at the end.
                UtilitiesSDK.resetBytesArray(workingPassword);
                return new KeyResponse(rangeCheck, null);
            }
        }
        else {
            // Use default password
            String st;
            if (useHexIdentity) {
                st = hexIdentity(digipass);
            }
            else {
                st = hashIdentity(digipass);
            }
            // From here the working bytes are the identity string while the caller's password
            // stays empty, and updateState uses that difference to detect the default-identity
            // case.
            workingPassword = st.getBytes();
            workingLength = st.length();
        }
        // Check password strength
        if (!UtilitiesSDK.isNullOrEmpty(workingPassword) && digipass.application.weakPasswordControl && UtilitiesSDK.isBytePasswordWeak(workingPassword)) {
            UtilitiesSDK.resetBytesArray(workingPassword);
            return new KeyResponse(-4028, null);
        }
        // Store the password digits
        storePasswordDigits(workingPassword, digipass);
        // The digits are written into challenge.header just above, using the current flags, and
        // updateState may overwrite them. The fresh zeroed 16-byte buffer is filled by updateState
        // and returned to the caller.
        byte[] key = new byte[16];
        // Activate password derivation if a fingerprint is given
        if (!UtilitiesSDK.isNullOrEmpty(fingerPrint) && digipass.application.version > 7) {
            digipass.challenge.passwordDerivationActivated = true;
        }
        // Update the state of the Digipass
        updateState(digipass, password, length, workingPassword, workingLength, key, fingerPrint);
        // Clear
        UtilitiesSDK.resetBytesArray(workingPassword);
        // updateState received the original password and length as well as the working ones: the
        // originals tell it whether the default identity is in use, and the working bytes feed the
        // digests.
        return new KeyResponse(0, key);
    }

    /**
     * Sets a new password on the Digipass. Validates the old password first,
     * then applies the new password and re-encrypts the state.
     *
     * @param staticVector   static vector of the digipass
     * @param dynamicVector  dynamic vector of the digipass
     * @param oldPassword    the current password
     * @param oldLength      length of the old password
     * @param newPassword    the new password to set
     * @param newLength      length of the new password
     * @param fingerPrint    optional fingerprint mixed into the key derivation
     * @return a GenericResponse with the result
     */
    public static GenericResponse changePassword(byte[] staticVector, byte[] dynamicVector, byte[] oldPassword, int oldLength, byte[] newPassword, int newLength, String fingerPrint) {
        try {
            // Both length checks throw SdkException before the record is parsed; the first catch
            // turns the code into a response carrying no record.
            checkPasswordLength(oldPassword, oldLength);
            checkPasswordLength(newPassword, newLength);
            DigipassRecord digipass = RecordCodec.parseSecured(staticVector, dynamicVector);
            if (!digipass.isValid()) {
                digipass.clear();
                return new GenericResponse(-4031, digipass.challenge.status, RecordCodec.serialize(digipass));
            }
            // Validate old password
            ValidationResponse validationResponse = verifyPassword(oldPassword, oldLength, digipass, fingerPrint);
            // On a mismatch verifyPassword has already decremented the attempt counter. On success
            // its encryption key is the old password's key, used below as the rekey source.
            if (validationResponse.getReturnCode() != 0) {
                // The record is serialized before clear() so the response carries the updated
                // counter and status.
                GenericResponse response = new GenericResponse(validationResponse.getReturnCode(), digipass.challenge.status, RecordCodec.serialize(digipass), validationResponse.getAttemptLeft());
                digipass.clear();
                return response;
            }
            // Check new password
            int rangeCheck = checkInputRange(newPassword, newLength, digipass);
            if (rangeCheck != 0) {
                GenericResponse response = new GenericResponse(rangeCheck, digipass.challenge.status, RecordCodec.serialize(digipass));
                digipass.clear();
                return response;
            }
            // Check if new password is weak
            if (digipass.application.weakPasswordControl) {
                // Arrays.equals compares whole arrays, so the new password counts as a reuse only
                // if it has the same bytes and the same array length as the old one.
                boolean isWeak = UtilitiesSDK.isBytePasswordWeak(newPassword) || Arrays.equals(newPassword, oldPassword);
                if (isWeak) {
                    GenericResponse response = new GenericResponse(-4028, digipass.challenge.status, RecordCodec.serialize(digipass));
                    digipass.clear();
                    return response;
                }
            }
            // Store the digits of the new password
            storePasswordDigits(newPassword, digipass);
            // Compute the decryption key of the new password
            byte[] newKey = deriveKey(newPassword, digipass, fingerPrint);
            // Re-encrypt the state with the key of the new password
            rekey(digipass, validationResponse.getEncryptionKey(), newKey, true);
            // verifyPassword ran updateState and set flags to 7. The updateState call inside the
            // preceding rekey therefore only reasserts flags and type, and rekey then moves
            // response and digest from the old key to newKey. For version > 7 this flag makes
            // verifyPassword require a password in range instead of the default identity.
            digipass.challenge.passwordProtected = true;
            GenericResponse response = new GenericResponse(0, digipass.challenge.status, RecordCodec.serialize(digipass));
            // Clear newKey
            UtilitiesSDK.resetBytesArray(newKey);
            digipass.clear();
            return response;
        }
        catch (SdkException e) {
            // SdkException codes come from the length checks or from parsing; any other exception
            // maps to -4999 with the exception attached.
            return new GenericResponse(e.getCode());
        }
        catch (Exception e2) {
            return new GenericResponse(-4999, e2);
        }
    }

    /**
     * Re-encrypts the Digipass state from the current key to a new key.
     *
     * @param staticVector   static vector of the digipass
     * @param dynamicVector  dynamic vector of the digipass
     * @param oldKey         the current encryption key of the state
     * @param newKey         the new encryption key of the state
     * @return a GenericResponse with the result
     */
    public static GenericResponse changeEncryptionKey(byte[] staticVector, byte[] dynamicVector, byte[] oldKey, byte[] newKey) {
        try {
            // The old key is checked before the new one, and the first non-zero code is returned
            // without parsing the record.
            int rangeCheck = DigipassRecord.checkKeyLength(oldKey);
            if (rangeCheck != 0) {
                return new GenericResponse(rangeCheck);
            }
            rangeCheck = DigipassRecord.checkKeyLength(newKey);
            if (rangeCheck != 0) {
                return new GenericResponse(rangeCheck);
            }
            // No password is verified on this path: response and digest are decrypted with
            // whatever oldKey the caller supplies and re-encrypted under newKey.
            DigipassRecord digipass = RecordCodec.parseSecured(staticVector, dynamicVector);
            if (!digipass.isValid()) {
                digipass.clear();
                return new GenericResponse(-4031, digipass.challenge.status, RecordCodec.serialize(digipass));
            }
            // Re-encrypt the state with the new key
            rekey(digipass, oldKey, newKey, true);
            GenericResponse response = new GenericResponse(0, digipass.challenge.status, RecordCodec.serialize(digipass));
            digipass.clear();
            return response;
        }
        catch (SdkException e) {
            return new GenericResponse(e.getCode());
        }
        catch (Exception e2) {
            return new GenericResponse(-4999, e2);
        }
    }

    /**
     * Validates a password by comparing its digits with the stored ones.
     * Handles attempt counting, lockout, and state re-encryption.
     *
     * @param staticVector    static vector of the digipass
     * @param dynamicVector   dynamic vector of the digipass
     * @param password        the user-entered password bytes
     * @param passwordLength  length of the password
     * @param fingerPrint     optional fingerprint mixed into the key derivation
     * @return a ValidationResponse with the result and encryption key
     */
    public static ValidationResponse validatePassword(byte[] staticVector, byte[] dynamicVector, byte[] password, int passwordLength, String fingerPrint) {
        try {
            // Throws -4086 or -4087 before parsing, for example when the length exceeds the array.
            checkPasswordLength(password, passwordLength);
            DigipassRecord digipass = RecordCodec.parseSecured(staticVector, dynamicVector);
            if (!digipass.isValid()) {
                digipass.clear();
                return new ValidationResponse(-4031, digipass.challenge.status, RecordCodec.serialize(digipass), 0, null);
            }
            // Verify the password
            ValidationResponse validationResponse = verifyPassword(password, passwordLength, digipass, fingerPrint);
            // verifyPassword already serialized the record, with its counter, status and
            // re-encrypted state, into its response, so clearing the record here does not affect
            // what is returned.
            digipass.clear();
            return validationResponse;
        }
        catch (SdkException e) {
            return new ValidationResponse(e.getCode());
        }
        catch (Exception e2) {
            return new ValidationResponse(-4999, e2);
        }
    }

    /**
     * Builds a default identity string from the secret bytes at positions 0, 2, 4, 6, 8, 10
     * and the first 10 serial number bytes, hashed and hex-encoded.
     *
     * @param digipass the Digipass record
     * @return the hex string of the hash used as the default identity
     */
    public static String hashIdentity(DigipassRecord digipass) {
        // Precondition: masterKey has at least 11 bytes, or an index exception is thrown.
        byte[] bytes = digipass.application.masterKey;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(bytes[0]);
        byteArrayOutputStream.write(bytes[2]);
        byteArrayOutputStream.write(bytes[4]);
        byteArrayOutputStream.write(bytes[6]);
        byteArrayOutputStream.write(bytes[8]);
        byteArrayOutputStream.write(bytes[10]);
        // The serial number is encoded with the platform default charset; fewer than 10 resulting
        // bytes makes the next write throw IndexOutOfBoundsException.
        byte[] labelBytes = digipass.application.serialNumber.getBytes();
        byteArrayOutputStream.write(labelBytes, 0, 10);
        bytes = byteArrayOutputStream.toByteArray();
        // The 16-byte input (6 key bytes, then 10 serial bytes) is hashed with algorithm id 3 and
        // hex-encoded, so the same record always yields the same identity.
        byte[] defaultDigipassIdentity = UtilitiesSDK.hash((byte) 3, bytes).getOutputData();
        String defaultIdentity = UtilitiesSDK.bytesToHexa(defaultDigipassIdentity);
        byteArrayOutputStream.reset();
        UtilitiesSDK.resetBytesArray(bytes);
        UtilitiesSDK.resetBytesArray(defaultDigipassIdentity);
        return defaultIdentity;
    }

    /**
     * Updates the Digipass internal key material and stored digits after a password is set or verified.
     * The steps taken depend on the record flags and on whether the key buffer is empty.
     * Finally updates the record state.
     *
     * @param digipass         the Digipass record to update
     * @param password         the password bytes (may be empty)
     * @param passwordLength   the password length
     * @param passwordToCheck  the actual password bytes to process (may be replaced by default identity)
     * @param length           the length of passwordToCheck
     * @param key              the key buffer; filled with the derived key when empty
     * @param fingerPrint      an optional fingerprint
     */
    public static void updateState(DigipassRecord digipass, byte[] password, int passwordLength, byte[] passwordToCheck, int length, byte[] key, String fingerPrint) {
        // flags selects which steps run: 56 runs every step; 0 or below runs the steps at the <=
        // 0, < 3 and < 5 tests; 1 or 2 runs the < 3 and < 5 steps; 3 or 4 runs only the < 5 step;
        // 7 runs none. Steps that install a key run only when the key buffer is empty.
        byte flags = digipass.challenge.flags;
        boolean isKeyEmpty = UtilitiesSDK.isNullOrEmpty(key);
        // This is true only when both the key buffer and the password are empty, so a call from
        // rekey (null password, non-empty key) never switches to the default identity.
        boolean wasPasswordEmpty = isKeyEmpty && UtilitiesSDK.isNullOrEmpty(password);
        if (flags == 56 && isKeyEmpty) {
            // Builds a 16-byte block: 10 bytes of the repeated password, then serial number bytes
            // from index 4 onward. The serial number must have at most 10 single-byte characters
            // for that copy to fit.
            byte[] block = new byte[16];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(passwordToCheck, 0, passwordToCheck.length); // Write input passwordToCheck
            // The buffer doubles each pass until it holds more than 10 bytes. A 3-byte password
            // grows to 6, then 12, and stops; a 1-byte password reaches 16. passwordToCheck must
            // be non-empty for 10 bytes to be available.
            for (int i = 1; i < 8; ++i) {
                byteArrayOutputStream.write(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                if (byteArrayOutputStream.size() > 10) {
                    break;
                }
            }
            byte[] repeated = byteArrayOutputStream.toByteArray();
            System.arraycopy(repeated, 0, block, 0, 10); // Copy the first 10 bytes in the beginning of block
            String label = digipass.application.serialNumber.substring(3);
            System.arraycopy(label.getBytes(), 1, block, 10, label.length() - 1); // Copy label starting at its second byte into block
            // The loop runs iterationNumber + 1 times because the bound is inclusive; each pass
            // encrypts the whole block under masterKey with algorithm id 2.
            for (int round = 0; round <= digipass.application.iterationNumber; ++round) {
                block = UtilitiesSDK.encrypt((byte) 2, (byte) 2, digipass.application.masterKey, null, block).getOutputData();
            }
            // Clean up
            byteArrayOutputStream.reset();
            UtilitiesSDK.resetBytesArray(repeated);
            // Compute the digest
            byte[] digest = computeDigest(passwordToCheck, length, digipass);
            // Decrypt the current digipass response
            byte[] encryptCode = UtilitiesSDK.decrypt((byte) 1, (byte) 2, DigipassCodeCalculator.CodeHelper.copyRange(block, 0, 8), null, digipass.challenge.response).getOutputData();
            // Restore the digipass challenge
            System.arraycopy(encryptCode, 0, digipass.challenge.challenge, 0, 16);
            // Only the first 8 bytes of the block and of the digest act as keys. After this step
            // response is encrypted under the digest of passwordToCheck, which is exactly the key
            // the next step computes to decrypt it.
            UtilitiesSDK.resetBytesArray(encryptCode);
            // Encrypt with the digest and restore the digipass response
            System.arraycopy(UtilitiesSDK.encrypt((byte) 1, (byte) 2, DigipassCodeCalculator.CodeHelper.copyRange(digest, 0, 8), null, digipass.challenge.challenge).getOutputData(), 0, digipass.challenge.response, 0, 16);
            UtilitiesSDK.resetBytesArray(block);
            UtilitiesSDK.resetBytesArray(digest);
        }
        // With a non-empty key (called from rekey) this step only converts response from the
        // 8-byte algorithm-1 form to the 16-byte algorithm-3 form under the same key, and
        // re-encrypts it under key before rekey's own decryption.
        if (flags == 56 || flags <= 0) {
            byte[] passwordToCheckCopy = DigipassCodeCalculator.CodeHelper.copyBytes(password);
            int lengthOfPasswordToCheck = passwordLength;
            // For the default identity, the caller compared against hexIdentity when flags were 56
            // or non-positive. This switch stores hashIdentity digits instead, and the state is
            // moved to that identity below.
            if (wasPasswordEmpty) {
                String defaultIdentity = hashIdentity(digipass);
                passwordToCheckCopy = defaultIdentity.getBytes();
                lengthOfPasswordToCheck = defaultIdentity.length();
                storePasswordDigits(passwordToCheckCopy, digipass);
            }
            // This digest must match the one the earlier step used, so the same passwordToCheck
            // and length are passed.
            if (isKeyEmpty) {
                byte[] passwordDigest = computeDigest(passwordToCheck, length, digipass);
                System.arraycopy(passwordDigest, 0, key, 0, 16);
                UtilitiesSDK.resetBytesArray(passwordDigest);
            }
            // Decrypt the current digipass response
            byte[] keyPin = DigipassCodeCalculator.CodeHelper.copyRange(key, 0, 8);
            // Decrypts with the first 8 bytes of key, the form that the earlier layout or step
            // left in response.
            byte[] encryptCode2 = UtilitiesSDK.decrypt((byte) 1, (byte) 2, keyPin, null, digipass.challenge.response).getOutputData();
            UtilitiesSDK.resetBytesArray(keyPin);
            // The buffer is overwritten only after the decryption above, so the old identity's
            // digest decrypts and the hashed identity's digest encrypts.
            if (wasPasswordEmpty) {
                byte[] passwordDigest = computeDigest(passwordToCheckCopy, lengthOfPasswordToCheck, digipass);
                System.arraycopy(passwordDigest, 0, key, 0, 16);
                UtilitiesSDK.resetBytesArray(passwordDigest);
            }
            // The result is encrypted with the full 16-byte key under algorithm id 3, the form
            // that rekey expects to decrypt.
            byte[] encryptedChallenge = UtilitiesSDK.encrypt((byte) 3, (byte) 2, key, null, encryptCode2).getOutputData();
            // Restore the challenge and the response
            System.arraycopy(encryptCode2, 0, digipass.challenge.challenge, 0, 16);
            System.arraycopy(encryptedChallenge, 0, digipass.challenge.response, 0, 16);
            // Clean up
            UtilitiesSDK.resetBytesArray(encryptCode2);
            UtilitiesSDK.resetBytesArray(passwordToCheckCopy);
            // Store the check digit of the password
            if (isKeyEmpty && digipass.application.passwordCheckLevel == 1) {
                // The new header holds luhnChecksum % 10, the modulo-32 form, in byte 0 and zeros
                // in bytes 1..3; after flags become 7, computeDigits also uses that form, so later
                // checks match.
                byte[] encryptedNewPasswordDigits = new byte[4];
                int digit = luhnChecksum(wasPasswordEmpty ? hashIdentity(digipass).getBytes() : password) % 10;
                encryptedNewPasswordDigits[0] = (byte) digit;
                System.arraycopy(encryptedNewPasswordDigits, 0, digipass.challenge.header, 0, 4);
            }
        }
        // Moves response and digest from the password digest to deriveKey of the same bytes, using
        // the hashed identity when no password was given, so that both match what the last step
        // puts in key.
        if ((flags == 56 || flags < 3) && isKeyEmpty) {
            byte[] passwordToCheckCopy = DigipassCodeCalculator.CodeHelper.copyBytes(password);
            int lengthOfPasswordToCheck = passwordLength;
            if (wasPasswordEmpty) {
                String defaultIdentity = hashIdentity(digipass);
                passwordToCheckCopy = defaultIdentity.getBytes();
                lengthOfPasswordToCheck = defaultIdentity.length();
            }
            // Re-encrypt the challenge and nonce with keys computed from the password
            byte[] passwordDigest = computeDigest(passwordToCheckCopy, lengthOfPasswordToCheck, digipass);
            // The fingerprint counts only if passwordDerivationActivated is set, as
            // deriveKeyWithSeed decides.
            byte[] decryptionKey = deriveKey(passwordToCheckCopy, digipass, fingerPrint);
            // Passing false skips a nested updateState; this call only swaps the keys.
            rekey(digipass, passwordDigest, decryptionKey, false);
            // Clean up
            UtilitiesSDK.resetBytesArray(passwordToCheckCopy);
            UtilitiesSDK.resetBytesArray(passwordDigest);
            UtilitiesSDK.resetBytesArray(decryptionKey);
        }
        // Store the hash-based password digits
        if ((flags == 56 || flags < 5) && isKeyEmpty) {
            // Replaces the algorithm-1 hash digits, which computeDigits used for flags below 5,
            // with algorithm-3 digits, the form computeDigits uses once flags are 7.
            if (digipass.application.passwordCheckLevel == 2) {
                byte[] encryptedOldPasswordDigits = hashWithAlgorithm(passwordToCheck, (byte) 3);
                System.arraycopy(encryptedOldPasswordDigits, 0, digipass.challenge.header, 0, 4);
            }
        }
        // Fills the caller's buffer with the key that now protects response and digest;
        // verifyPassword and deriveSecret return it.
        if (isKeyEmpty) {
            byte[] decryptionKey = DigipassCodeCalculator.CodeHelper.copyBytes(password);
            if (wasPasswordEmpty) {
                String defaultIdentity = hashIdentity(digipass);
                decryptionKey = defaultIdentity.getBytes();
            }
            // Compute the decryption key
            byte[] derivedKey = deriveKey(decryptionKey, digipass, fingerPrint);
            // Set the decryption key
            System.arraycopy(derivedKey, 0, key, 0, derivedKey.length);
            // Clean up
            UtilitiesSDK.resetBytesArray(decryptionKey);
            UtilitiesSDK.resetBytesArray(derivedKey);
        }
        // Update the record state
        digipass.challenge.flags = (byte)7;
        // flags was just set to 7, so a later call on this record skips every upgrade step; type
        // changes to 7 only for records of version 7 or lower.
        if (digipass.application.version <= 7) {
            digipass.challenge.type = (byte)7;
        }
    }

    /**
     * Re-encrypts the Digipass state (response, challenge, digest, nonce) from an old key to a new key.
     * Optionally performs a state update first.
     *
     * @param digipass   the Digipass record to update
     * @param oldKey     the current encryption key (used to decrypt existing data)
     * @param newKey     the new encryption key (used to encrypt re-encrypted data)
     * @param noChange   if true, first runs updateState without a password, using oldKey as key
     */
    public static void rekey(DigipassRecord digipass, byte[] oldKey, byte[] newKey, boolean noChange) {
        // Update the state of the digipass
        if (noChange) {
            // With oldKey non-empty, updateState installs no key; it only brings older layouts
            // into the algorithm-3 form before the decryption below.
            updateState(digipass, null, 0, null, 0, oldKey, null);
        }
        // Re-encrypt the digipass state with the new key
        byte[] encryptCode = UtilitiesSDK.decrypt((byte) 3, (byte) 2, oldKey, null, digipass.challenge.response).getOutputData();
        // The decrypted response is kept in challenge.challenge and the decrypted digest in
        // challenge.nonce; these plaintexts are the values re-encrypted under newKey.
        System.arraycopy(encryptCode, 0, digipass.challenge.challenge, 0, 16);
        byte[] nonce = UtilitiesSDK.decrypt((byte) 3, (byte) 2, oldKey, null, digipass.challenge.digest).getOutputData();
        System.arraycopy(nonce, 0, digipass.challenge.nonce, 0, 16);
        // Both fields use algorithm id 3 with the full newKey, the form this method later decrypts
        // with oldKey, so repeated rekeys stay consistent.
        System.arraycopy(UtilitiesSDK.encrypt((byte) 3, (byte) 2, newKey, null, encryptCode).getOutputData(), 0, digipass.challenge.response, 0, 16);
        System.arraycopy(UtilitiesSDK.encrypt((byte) 3, (byte) 2, newKey, null, nonce).getOutputData(), 0, digipass.challenge.digest, 0, 16);
        // Clean up
        UtilitiesSDK.resetBytesArray(encryptCode);
        UtilitiesSDK.resetBytesArray(nonce);
    }

    /**
     * Checks the declared password length against the password bytes.
     *
     * @param password            the password bytes
     * @param passwordLength      the password length
     * @throws SdkException -4086 for a negative (or, with a password, zero) length,
     *                      -4087 for a length that does not fit the password
     */
    public static void checkPasswordLength(byte[] password, int passwordLength) throws SdkException {
        // Empty input with length 0 passes. Empty input with a negative length, or a non-empty
        // password with length 0 or less, throws -4086.
        boolean flag = (UtilitiesSDK.isNullOrEmpty(password) && passwordLength < 0) || (!UtilitiesSDK.isNullOrEmpty(password) && passwordLength <= 0); // Error if there is no password and the length is negative, or a password with a length <= 0
        if (flag) {
            throw new SdkException(-4086);
        }
        // Example: a 6-byte password passes with lengths 1..6 and throws -4087 with length 7;
        // empty input with a positive length also throws -4087.
        flag = (UtilitiesSDK.isNullOrEmpty(password) && passwordLength > 0) || (!UtilitiesSDK.isNullOrEmpty(password) && passwordLength > password.length); // Error if there is no password and the length is positive, or the length exceeds password.length
        if (flag) {
            throw new SdkException(-4087);
        }
    }

    /**
     * Computes and stores the digits (4-byte password representation)
     * in the Digipass record header.
     *
     * @param password the password bytes
     * @param digipass the Digipass record to update
     */
    public static void storePasswordDigits(byte[] password, DigipassRecord digipass) {
        // Always overwrites all 4 header bytes, and the value depends on the record's current
        // flags and passwordCheckLevel.
        byte[] passwordDigits = computeDigits(password, digipass);
        System.arraycopy(passwordDigits, 0, digipass.challenge.header, 0, 4);
    }

    /**
     * Hashes the password bytes with the specified algorithm.
     *
     * @param password  the password bytes
     * @param algorithm the hash algorithm ID
     * @return the hash result bytes
     */
    public static byte[] hashWithAlgorithm(byte[] password, byte algorithm) {
        // Callers keep only the first 4 bytes of the result.
        byte[] passwordCopy = DigipassCodeCalculator.CodeHelper.copyBytes(password);
        byte[] hash = UtilitiesSDK.hash(algorithm, password).getOutputData(); // Compute the hash
        UtilitiesSDK.resetBytesArray(passwordCopy);
        return hash;
    }

    /**
     * Derives the decryption key from the password, using the decrypted built-in key material as seed.
     *
     * @param password the password bytes
     * @param digipass the Digipass record containing the serial number, master key and iteration settings
     * @param fingerPrint an optional string mixed into the salt
     * @return the derived decryption key bytes
     */
    public static byte[] deriveKey(byte[] password, DigipassRecord digipass, String fingerPrint) {
        // Decrypt and decode the key
        String key = UtilitiesSDK.bytesToHexa(UtilitiesSDK.decryptAESCTRWithMasterKey(masterKey, UtilitiesSDK.hexaToBytes("B3ED8F23EAD45DDC6312F148F657AFE4C0F1F426D40E288CCE40758CBABC3EFE4B2D5D904DF5DC6EAF0D90030E090E3FC642AD54EC519980B4D4AB7CCC8A6CCF")).getOutputData());
        // The seed is produced on each call by AES-CTR decryption of a built-in ciphertext with
        // masterKey, then hex-encoded; deriveKeyWithSeed decodes it back to bytes.
        return deriveKeyWithSeed(password, digipass, fingerPrint, key);
    }

    /**
     * Derives the decryption key using a pre-provided seed (hex string of decrypted key material).
     * Concatenates fingerPrint, serial number, master key and seed, hashes them into a salt, then derives a key of length 16 bytes.
     *
     * @param password the password bytes the key is derived from
     * @param digipass the Digipass record
     * @param fingerPrint optional string, used only if password derivation is activated
     * @param seed       hex string of the decrypted key material
     * @return the derived 16-byte encryption key
     */
    public static byte[] deriveKeyWithSeed(byte[] password, DigipassRecord digipass, String fingerPrint, String seed) {
        // A record without the activation flag derives the same key whatever fingerprint is
        // passed.
        if (!digipass.challenge.passwordDerivationActivated || UtilitiesSDK.isNullOrEmpty(fingerPrint)) {
            // If password derivation is not activated or the fingerprint is empty, set it to empty
            fingerPrint = "";
        }
        byte[] decryptedSecret = UtilitiesSDK.hexaToBytes(seed);
        int fingerPrintLength = fingerPrint.getBytes().length;
        // Layout: fingerprint, serial number, masterKey, seed. With fingerprint "ab", a 10-byte
        // serial and a 16-byte masterKey, the seed starts at offset 28.
        byte[] saltInput = new byte[fingerPrintLength + digipass.application.serialNumber.getBytes().length + digipass.application.masterKey.length + decryptedSecret.length];
        // Fill saltInput with fingerPrint, serial number, master key and the seed
        System.arraycopy(fingerPrint.getBytes(), 0, saltInput, 0, fingerPrintLength);
        int off = fingerPrintLength;
        System.arraycopy(digipass.application.serialNumber.getBytes(), 0, saltInput, off, digipass.application.serialNumber.getBytes().length);
        off += digipass.application.serialNumber.getBytes().length;
        System.arraycopy(digipass.application.masterKey, 0, saltInput, off, digipass.application.masterKey.length);
        off += digipass.application.masterKey.length;
        System.arraycopy(decryptedSecret, 0, saltInput, off, decryptedSecret.length);
        // Hash of above bytes
        byte[] salt = UtilitiesSDK.hash((byte) 3, saltInput).getOutputData();
        // Compute the iteration count of the derivation
        int it = digipass.application.iterationNumber;
        // The count is iterationNumber times 10 to the power iterationPower: 5 with power 3 gives
        // 5000. This is plain int arithmetic, so the settings must keep the product within int
        // range.
        for (int i = 0; i < digipass.application.iterationPower; ++i) {
            it *= 10;
        }
        // A zero iterationNumber would give 0, so it is raised to 1 for the 16-byte derivation
        // with algorithm id 3.
        if (it == 0) {
            it = 1;
        }
        // Derive the key
        byte[] derivedKey = UtilitiesSDK.deriveKey((byte) 3, password, salt, it, 16).getOutputData();
        // Clean up
        UtilitiesSDK.resetBytesArray(decryptedSecret);
        UtilitiesSDK.resetBytesArray(saltInput);
        UtilitiesSDK.resetBytesArray(salt);
        return derivedKey;
    }

    /**
     * Verifies a user-entered password by comparing its digits against the stored ones.
     * Handles attempt counting, decrement of remaining attempts,
     * lockout detection, and final state update.
     *
     * @param passwordToCheck       the password bytes to verify
     * @param passwordLengthToCheck the length of the password to verify
     * @param digipass              the Digipass record to verify against and update
     * @param fingerPrint           an optional fingerprint passed on to the state update
     * @return a ValidationResponse with the result code, status, and encryption key
     */
    public static ValidationResponse verifyPassword(byte[] passwordToCheck, int passwordLengthToCheck, DigipassRecord digipass, String fingerPrint) {
        byte flags = digipass.challenge.flags;
        // Unlike deriveSecret, which reads challenge.type, this choice reads challenge.flags.
        boolean useHexIdentity = (flags == 56 || flags <= 0);
        byte[] customizedMessageToHash = DigipassCodeCalculator.CodeHelper.copyBytes(passwordToCheck);
        int length = passwordLengthToCheck;
        // Records of version 7 or lower decide by passwordMandatory and whether a password was
        // supplied; newer records decide only by passwordProtected.
        if (digipass.application.version <= 7) {
            if (digipass.application.passwordMandatory || !UtilitiesSDK.isNullOrEmpty(passwordToCheck)) {
                // Validate the input password
                int rc = checkInputRange(passwordToCheck, length, digipass);
                if (rc != 0) {
                    UtilitiesSDK.resetBytesArray(customizedMessageToHash); // Reset message
                    return buildValidationError(rc, digipass);
                }
            }
            else {
                String identity;
                if (useHexIdentity) {
                    identity = hexIdentity(digipass);
                }
                else {
                    identity = hashIdentity(digipass);
                }
                customizedMessageToHash = identity.getBytes();
                length = identity.length();
            }
        }
        else {
            // A protected record always range-checks, so a null password returns -4025 and never
            // falls back to an identity.
            if (digipass.challenge.passwordProtected) {
                // Validate the input password
                int rc = checkInputRange(passwordToCheck, length, digipass);
                if (rc != 0) {
                    UtilitiesSDK.resetBytesArray(customizedMessageToHash); // Reset message
                    return buildValidationError(rc, digipass);
                }
            }
            else {
                // An unprotected newer record accepts only an empty password; any supplied bytes
                // return -4066.
                if (!UtilitiesSDK.isNullOrEmpty(passwordToCheck)) {
                    UtilitiesSDK.resetBytesArray(customizedMessageToHash); // Reset message
                    return buildValidationError(-4066, digipass);
                }
                String identity;
                if (useHexIdentity) {
                    identity = hexIdentity(digipass);
                }
                else {
                    identity = hashIdentity(digipass);
                }
                customizedMessageToHash = identity.getBytes();
                length = identity.length();
            }
        }
        // Digits computation
        byte[] digest = computeDigits(customizedMessageToHash, digipass);
        // The digits just computed use the current flags, the same form storePasswordDigits or
        // updateState stored before flags became 7.
        byte[] passwordReference = digipass.challenge.header;
        int maskedPersonalisationLength = 4;
        boolean isSame = true;
        // Only the first 4 bytes are compared; at check level 1 only byte 0 carries a value and
        // bytes 1..3 are zero.
        for (int j = 0; j < maskedPersonalisationLength; ++j) {
            if (digest[j] != passwordReference[j]) {
                isSame = false; // Not equal
                break;
            }
        }
        int rc; // Output code
        if (isSame) {
            // A match restores the counter to passwordFatal.
            digipass.challenge.status = (byte) 1;
            digipass.challenge.passwordFatalCounter = (byte) digipass.application.passwordFatal;
        }
        else {
            // Each mismatch while the counter is non-zero costs one attempt and returns -4029 with
            // the remaining count and no key. For example, a counter of 3 returns 2.
            if (digipass.challenge.passwordFatalCounter != 0) {
                digipass.challenge.passwordFatalCounter -= 1;
                UtilitiesSDK.resetBytesArray(customizedMessageToHash);
                return new ValidationResponse(-4029, digipass.challenge.status, RecordCodec.serialize(digipass), digipass.challenge.passwordFatalCounter, null);
            }
            // With the counter at zero and penaltyResetAction 0, the record is cleared, set to
            // status 2 and returned with -4030.
            if (digipass.application.penaltyResetAction == 0) {
                // clear() runs before status is set, so the serialized record is the cleared one
                // carrying status 2.
                digipass.clear();
                digipass.challenge.status = (byte) 2;
                rc = -4030;
                UtilitiesSDK.resetBytesArray(customizedMessageToHash);
                return buildValidationError(rc, digipass);
            }
            // With any other penaltyResetAction, status 3 is set and execution continues to the
            // state update and the 0 return below, as for a match.
            digipass.challenge.status = (byte) 3;
        }
        // updateState fills this buffer with deriveKey output, and changePassword passes it to
        // rekey as the old key.
        byte[] key = new byte[16];
        // Save the state of the digipass
        updateState(digipass, passwordToCheck, passwordLengthToCheck, customizedMessageToHash, length, key, fingerPrint);
        // Clean up
        UtilitiesSDK.resetBytesArray(customizedMessageToHash);
        // Success reports 0 attempts left and the key.
        return new ValidationResponse(0, digipass.challenge.status, RecordCodec.serialize(digipass), 0, key);
    }

    /**
     * Creates a hex string identity from specific secret bytes.
     * Extracts bytes at positions 0, 2, 4, 6, 8, 10 of the secret and converts to hex.
     *
     * @param digipass the Digipass record
     * @return the hex identity string (6-12 hex characters)
     */
    public static String hexIdentity(DigipassRecord digipass) {
        // Precondition: masterKey has at least 11 bytes.
        byte[] secret = digipass.application.masterKey;
        StringBuilder identity = new StringBuilder();
        // toHexString drops leading zeros, so each byte adds 1 or 2 characters (0x0A gives "a",
        // 0xAB gives "ab"), and the identity is 6 to 12 characters long.
        identity.append(Integer.toHexString(secret[0] & 255));
        identity.append(Integer.toHexString(secret[2] & 255));
        identity.append(Integer.toHexString(secret[4] & 255));
        identity.append(Integer.toHexString(secret[6] & 255));
        identity.append(Integer.toHexString(secret[8] & 255));
        identity.append(Integer.toHexString(secret[10] & 255));
        return identity.toString();
    }

    /**
     * Computes the digest of the password: concatenates password, serial number, and salt
     * and hashes iteratively (iterations + 1 times). Truncates to 16 bytes.
     *
     * @param password             the password bytes
     * @param length               the password length
     * @param digipass             the Digipass record containing the serial number and iteration count
     * @return the 16-byte digest
     */
    public static byte[] computeDigest(byte[] password, int length, DigipassRecord digipass) {
        // Precondition: password holds at least length bytes and the serial number yields at least
        // 10 bytes. A 6-byte password gives a 32-byte input.
        byte[] digest = new byte[length + 10 + 16];
        byte[] keyBis = DigipassCodeCalculator.CodeHelper.copyBytes(password);
        // Copy the password parameter
        System.arraycopy(keyBis, 0, digest, 0, length);
        // Copy the serial number
        System.arraycopy(digipass.application.serialNumber.getBytes(), 0, digest, length, 10);
        // Append the salt
        System.arraycopy(fixedSalt, 0, digest, length + 10, 16);
        byte[] digestBis = digest;
        // The first round hashes the whole input and each later round hashes the previous output
        // with algorithm id 3, for iterationNumber + 1 rounds in total.
        for (int i = 0; i < digipass.application.iterationNumber + 1; ++i) {
            digestBis = UtilitiesSDK.hash((byte) 3, digestBis).getOutputData();
        }
        // Only the first 16 bytes of the final hash are kept.
        byte[] digestTrunc = new byte[16];
        System.arraycopy(digestBis, 0, digestTrunc, 0, 16);
        UtilitiesSDK.resetBytesArray(digestBis);
        UtilitiesSDK.resetBytesArray(keyBis);
        return digestTrunc;
    }

    /**
     * Computes the digit representation of the password using either the Luhn sum (Mode 1)
     * or a hash (Mode 2). Returns a 4-byte array.
     *
     * @param password the password bytes
     * @param digipass the Digipass record containing the mode and state
     * @return 4 bytes representing the password digits (modulo 10 for Luhn)
     */
    public static byte[] computeDigits(byte[] password, DigipassRecord digipass) {
        byte flags = digipass.challenge.flags;
        // Flags 56 or non-positive keep the raw Luhn sum; other flags apply the modulo-32 form.
        boolean isPasswordEmpty = (flags == 56);
        byte[] digits = new byte[4];
        // A check level other than 1 or 2 yields four zero bytes.
        if (digipass.application.passwordCheckLevel == 1) {
            int digit = ((isPasswordEmpty || flags <= 0) ? luhnSum(password, false) : luhnSum(password, true)) % 10;
            digits[0] = (byte) digit;
        }
        else if (digipass.application.passwordCheckLevel == 2) {
            int algo = 3;
            // Flags 56 or below 5 use algorithm id 1, otherwise id 3, which matches what
            // updateState writes at level 2 before setting flags to 7.
            if (isPasswordEmpty || flags < 5) {
                algo = 1;
            }
            byte[] passwordHash = hashWithAlgorithm(password, (byte) algo);
            System.arraycopy(passwordHash, 0, digits, 0, 4);
        }
        return digits;
    }

    /**
     * Builds a ValidationResponse with no encryption key from the given error code and Digipass record.
     *
     * @param code     the return code
     * @param digipass the Digipass record (used for the status)
     * @return a ValidationResponse with encryptionKey set to null
     */
    public static ValidationResponse buildValidationError(int code, DigipassRecord digipass) {
        // The record is serialized in its current state, after any counter or status change the
        // caller made.
        return new ValidationResponse(code, digipass.challenge.status, RecordCodec.serialize(digipass), 0, null);
    }
}
