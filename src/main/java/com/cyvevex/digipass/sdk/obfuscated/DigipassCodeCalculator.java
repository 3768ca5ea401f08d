/*
 * Turns an activation stored in a static and a dynamic vector into one-time codes.
 * prepareOperation parses the vectors, checks the entry, the password or derivation key and the
 * inputs, then writes the entry's decrypted key into a key slot of the parsed record. It must run
 * before generateCode(record, ...) because that slot is the MAC key. Both public entry points call
 * it first, then generateCode mixes time, counter, score and challenge data into an 8-byte block,
 * MACs it through updateMacState and turns it into digit strings. The record is shared mutable
 * state: its key slots, counter, last-use time and settings change during a call, and the entry
 * points serialize it into the response and call session.clear() on it.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.models.ActivationRecord;
import com.cyvevex.digipass.sdk.models.ProtectionSettings;
import com.cyvevex.digipass.sdk.models.RecordCodec;
import com.cyvevex.digipass.sdk.models.SdkConstants;
import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.responses.DigipassResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.ValidationResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holds no instance state: every method is static and works on the record or entry passed in,
 * changing their key arrays, counters and settings in place.
 */
public class DigipassCodeCalculator implements DigipassSDKConstants, SdkConstants {

	// Substitution table used by scrambleNibbles.
	public static final int S[] = {0x92, 0x82, 0x55, 0x23, 0x90, 0x71, 0x22, 0x63, 0x37, 0x25, 0xFE, 0xFF, 0xFA, 0xFB, 0xFC, 0xFD, 0x59, 0x53, 0x06, 0x44, 0x79, 0x75, 0x88, 0x13, 0x64, 0x36, 0xEF, 0xEA, 0xEB, 0xEC, 0xED, 0xEE, 0x34, 0x46, 0x35, 0x21,
	    0x57, 0x27, 0x20, 0x65, 0x77, 0x03, 0xDA, 0xDB, 0xDC, 0xDD, 0xDE, 0xDF, 0x10, 0x78, 0x81, 0x49, 0x84, 0x01, 0x32, 0x96, 0x11, 0x02, 0xCB, 0xCC, 0xCD, 0xCE, 0xCF, 0xCA, 0x04, 0x24, 0x00, 0x54, 0x45, 0x72, 0x87, 0x09, 0x73, 0x83, 0xBC, 0xBD,
	    0xBE, 0xBF, 0xBA, 0xBB, 0x76, 0x98, 0x12, 0x42, 0x38, 0x33, 0x94, 0x05, 0x91, 0x86, 0xAD, 0xAE, 0xAF, 0xAA, 0xAB, 0xAC, 0x28, 0x39, 0x68, 0x47, 0x15, 0x56, 0x60, 0x17, 0x99, 0x07, 0x9E, 0x9F, 0x9A, 0x9B, 0x9C, 0x9D, 0x26, 0x18, 0x50, 0x74,
	    0x93, 0x89, 0x70, 0x61, 0x31, 0x58, 0x8F, 0x8A, 0x8B, 0x8C, 0x8D, 0x8E, 0x16, 0x69, 0x30, 0x08, 0x43, 0x85, 0x67, 0x62, 0x95, 0x48, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F, 0x52, 0x66, 0x14, 0x29, 0x19, 0x97, 0x51, 0x40, 0x80, 0x41, 0x6B, 0x6C,
	    0x6D, 0x6E, 0x6F, 0x6A, 0xE5, 0xF4, 0xA3, 0xB2, 0xC1, 0xD0, 0xE9, 0xF8, 0xA7, 0xB6, 0x5C, 0x5D, 0x5E, 0x5F, 0x5A, 0x5B, 0xF5, 0xA4, 0xB3, 0xC2, 0xD1, 0xE0, 0xF9, 0xA8, 0xB7, 0xC6, 0x4D, 0x4E, 0x4F, 0x4A, 0x4B, 0x4C, 0xA5, 0xB4, 0xC3, 0xD2, 0xE1,
	    0xF0, 0xA9, 0xB8, 0xC7, 0xD6, 0x3E, 0x3F, 0x3A, 0x3B, 0x3C, 0x3D, 0xB5, 0xC4, 0xD3, 0xE2, 0xF1, 0xA0, 0xB9, 0xC8, 0xD7, 0xE6, 0x2F, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0xC5, 0xD4, 0xE3, 0xF2, 0xA1, 0xB0, 0xC9, 0xD8, 0xE7, 0xF6, 0x1A, 0x1B, 0x1C, 0x1D,
	    0x1E, 0x1F, 0xD5, 0xE4, 0xF3, 0xA2, 0xB1, 0xC0, 0xD9, 0xE8, 0xF7, 0xA6, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x0A};

	/**
	 * Turns one ASCII hex digit into its nibble, placed high for an even offset and low for an odd
	 * one, so two calls XORed into byte offset>>1 fill one byte. Example: 'C' (67) at offset 4
	 * gives (67-0x37)<<4 = 0xC0; '7' at offset 5 gives 0x07.
	 */
	public static byte getByteOrHexValue(byte ac1, int offset) {
		// Characters above '9' take base 0x37 so 'A' maps to 10; only uppercase letters land in
		// 10..15.
		int base = (ac1 > 57 ? 0x37 : 0x30);
		if ((offset & 1) == 0) {
			return (byte) ((ac1 - base) << 4);
		} else {
			return (byte) (ac1 - base);
		}
	}

	/**
	 * Same nibble placement as getByteOrHexValue but with paddingLow, so padding fills the nibble
	 * positions a short challenge leaves unused.
	 */
	public static byte calculateTemporaryPadInfo(ProtectionSettings settings, int byte_position) {
		if ((byte_position & 1) == 0) {
			return (byte) (settings.paddingLow << 4);
		} else {
			return (byte) (settings.paddingLow);
		}
	}

	/**
	 * Validates one request and returns an OperationResult holding the parsed record as session,
	 * the challenge values generateCode expects, and the attempts left after a wrong password. The
	 * checks run in a fixed order: record validity, entry number, active flag, app id, password,
	 * key decryption, inputs, then score. A failure after key decryption still returns a record
	 * whose key slot holds plaintext, so every caller clears the session.
	 */
	public static DigipassCodeCalculator.OperationResult prepareOperation(byte[] staticVector, byte[] dynamicVector, int recordNumber, byte[] password, int passwordLength, byte[] derivationKey, boolean useDerivationKey, String challenge, boolean useChallenge, String[] userChallenges, boolean useChallenges, String secondaryData, boolean useSecondaryData, String appId, byte score, boolean useScore) throws SdkException {

		DigipassRecord record;
		// The derivation-key path skips password verification and uses the given 16 bytes as the
		// key that decrypts the entry's stored key.
		if (useDerivationKey) {
			record = RecordCodec.parseChecked(staticVector, dynamicVector, derivationKey);

			if (!record.isValid()) {
				return new DigipassCodeCalculator.OperationResult(-4031, record, null, 0);
			}

			PasswordEngine.updateState(record, null, 0, null, 0, derivationKey, null);
		} else {
			record = RecordCodec.parseSecured(staticVector, dynamicVector);

			if (!record.isValid()) {
				return new DigipassCodeCalculator.OperationResult(-4031, record, null, 0);
			}
		}

		// Position 100 is accepted whatever entryCount is. Every other position must lie between
		// 1 and entryCount.
		if (recordNumber != 100 && (recordNumber <= 0 || recordNumber > record.entryCount)) {
			return new DigipassCodeCalculator.OperationResult(-4032, record, null, 0);
		}

		ActivationRecord rec = record.getEntry(recordNumber);

		if (!rec.active) {
			return new DigipassCodeCalculator.OperationResult(-4033, record, null, 0);
		}

		// Multi-device records require an app id here; generateDerivationCode requires one for all
		// records.
		if ((record.application.multiDeviceActivationEnabled) && (UtilitiesSDK.isNullOrEmpty(appId))) {
			return new DigipassCodeCalculator.OperationResult(-4064, record, null, 0);
		}

		byte[] encpwd;

		if (!useDerivationKey) {
			// A failed verification passes its attempt count out so the caller's response can
			// report it.
			ValidationResponse resp = PasswordEngine.verifyPassword(password, passwordLength, record, appId);

			// Returns the verification's own code unchanged, so callers see password errors rather
			// than one from this method.
			if (resp.getReturnCode() != 0) {
				return new DigipassCodeCalculator.OperationResult(resp.getReturnCode(), record, null, resp.getAttemptLeft());
			}

			encpwd = resp.getEncryptionKey();
		} else {
			// Copies derivationKey so that wiping encpwd below leaves the caller's array intact.
			encpwd = new byte[16];
			System.arraycopy(derivationKey, 0, encpwd, 0, 16);
		}

		// Picks the key slot for the entry: the primary pair by default, nonce/digest for locked
		// entries, secretA/secretB for index 100. updateMacState chooses the same first arrays, so
		// the two selections must stay in step.
		byte[] keys_storage_key = record.challenge.challenge;
		byte[] keys_storage_iv = record.challenge.response;

		if (rec.locked) {
			keys_storage_key = record.challenge.nonce;
			keys_storage_iv = record.challenge.digest;
		} else if (rec.index == 100) {
			keys_storage_key = record.challenge.secretA;
			keys_storage_iv = record.challenge.secretB;
		}

		// decrypt is given encpwd and the slot's second array; the first 16 bytes of the result
		// overwrite the slot's first array in place, which is the key later MAC steps read.
		byte[] plainKey = UtilitiesSDK.decrypt((byte) 3, (byte) 2, encpwd, null, keys_storage_iv).getOutputData();
		System.arraycopy(plainKey, 0, keys_storage_key, 0, 16);
		// Wipes both temporary key copies; the plaintext now lives only in the record's key slot.
		UtilitiesSDK.resetBytesArray(plainKey);
		UtilitiesSDK.resetBytesArray(encpwd);

		// Input errors are collected here; the check digit and pad number checks below still take precedence.
		DigipassCodeCalculator.OperationResult result;
		// Each break leaves result holding its error; falling through to the end sets a success
		// result carrying the collected values.
		checks: {
			// Entries of input kind 2 or 3 need some challenge input and fail with different codes
			// when neither challenge form is requested.
			if (rec.inputKind == 2 && !useChallenge && !useChallenges) {
				result = new DigipassCodeCalculator.OperationResult(-4034, record, null, 0);
				break checks;
			}
			if (rec.inputKind == 3 && !useChallenge && !useChallenges) {
				result = new DigipassCodeCalculator.OperationResult(-4038, record, null, 0);
				break checks;
			}

			String[] values = null;
			// A single challenge must be non-null, within the entry's first field length range and
			// accepted by isValidCharset; it then becomes the only value.
			if (useChallenge) {
				if (challenge == null) {
					result = new DigipassCodeCalculator.OperationResult(-4034, record, null, 0);
					break checks;
				}

				// Lengths below dataFieldsMinLength[0] or above dataFieldsMaxLength[0] are rejected.
				if (challenge.length() < rec.dataFieldsMinLength[0] || challenge.length() > rec.dataFieldsMaxLength[0]) {
					result = new DigipassCodeCalculator.OperationResult(-4035, record, null, 0);
					break checks;
				}

				if (!isValidCharset(rec, challenge)) {
					result = new DigipassCodeCalculator.OperationResult(-4044, record, null, 0);
					break checks;
				}

				values = new String[1];
				values[0] = challenge;
			}

			// Runs after the single-challenge branch, so when both flags are set the
			// multi-challenge values replace it.
			if (useChallenges) {
				if (userChallenges == null) {
					result = new DigipassCodeCalculator.OperationResult(-4036, record, null, 0);
					break checks;
				}

				// More challenges than the record has slots (dataFieldNumber) is an error. Fewer is allowed;
				// see the per-slot loop below.
				if (userChallenges.length > rec.dataFieldNumber) {
					result = new DigipassCodeCalculator.OperationResult(-4037, record, null, 0);
					break checks;
				}

				// With secondary data, each challenge is checked against a fixed character set and
				// a 32000-character cap instead of the entry's limits. The challenges are then
				// concatenated with no separator and hashed into one 16-character hex value.
				if (useSecondaryData) {
					boolean isValid = true;
					int lengthC = 0;
					for (int i = 0; i < userChallenges.length; i++) {
						String aChallenge = userChallenges[i];
						if (aChallenge == null) {
							result = new DigipassCodeCalculator.OperationResult(-4038, record, null, 0);
							break checks;
						}
						if (aChallenge.length() > 32000) {
							result = new DigipassCodeCalculator.OperationResult(-4039, record, null, 0);
							break checks;
						}
						isValid = true;
						for (int j = 0; j < aChallenge.length(); j++) {
							char ch = aChallenge.charAt(j);
							// Accepted characters are space, '%' through '?', 'A'–'Z', '_' and
							// 'a'–'z'; any other character rejects the whole challenge with -4044.
							if (ch < ' ' || ch > ' ' && ch < '%' || ch > '?' && ch < 'A'
									|| ch > 'Z' && ch < '_' || ch > '_' && ch < 'a' || ch > 'z') {
								isValid = false;
								break;
							}
						}
						if (isValid == false) {
							result = new DigipassCodeCalculator.OperationResult(-4044, record, null, 0);
							break checks;
						}
						lengthC += aChallenge.length();
					}
					// When every challenge is empty, values is null and generateCode gets no
					// challenge data.
					if (lengthC != 0) {
						StringBuffer ss = new StringBuffer();
						for (int k = 0; k < userChallenges.length; k++) {
							ss.append(userChallenges[k]);
						}
						// Example: challenges "12" and "34" hash the string "1234", the same input
						// as "1" and "234".
						values = new String[1];
						values[0] = hashToHexCode(ss.toString());
					} else {
						values = null;
					}
				} else {
					boolean wasLastStringNull = false;
					// Slots past the supplied array are accepted only when their minimum length
					// dataFieldsMinLength[i] is 0. After an empty challenge, a later non-empty one is rejected
					// with -4065.
					for (int i = 0; i < rec.dataFieldNumber; i++) {
						if (i < userChallenges.length) {
							String aChallenge = userChallenges[i];
							if (aChallenge == null) {
								result = new DigipassCodeCalculator.OperationResult(-4038, record, null, 0);
								break checks;
							}

							if (aChallenge.length() < rec.dataFieldsMinLength[i] || aChallenge.length() > rec.dataFieldsMaxLength[i]) {
								result = new DigipassCodeCalculator.OperationResult(-4039, record, null, 0);
								break checks;
							}

							if (!isValidCharset(rec, aChallenge)) {
								result = new DigipassCodeCalculator.OperationResult(-4044, record, null, 0);
								break checks;
							}

							if (wasLastStringNull && !UtilitiesSDK.isNullOrEmpty(aChallenge)) {
								result = new DigipassCodeCalculator.OperationResult(-4065, record, null, 0);
								break checks;
							}
							wasLastStringNull = UtilitiesSDK.isNullOrEmpty(aChallenge);

						} else {
							if (rec.dataFieldsMinLength[i] > 0) {
								result = new DigipassCodeCalculator.OperationResult(-4037, record, null, 0);
								break checks;
							}
						}
					}

					// Passes the caller's array through as is, empty entries included;
					// writeChainedBlocks skips later empty entries and writeFormattedData stops at
					// the first one.
					values = userChallenges;
				}
			}

			// Runs whenever secondaryData is non-null, whatever useSecondaryData says.
			if (secondaryData != null) {
				if (secondaryData.length() > 1024) {
					result = new DigipassCodeCalculator.OperationResult(-4045, record, null, 0);
					break checks;
				}
				StringBuffer s = new StringBuffer();
				// The upper-cased secondary data is followed by the first value, if there is one.
				// Example: "ab" with values ["123"] hashes "AB123", and the single hash replaces
				// all values.
				s.append(secondaryData.toUpperCase());
				if (values != null && values.length != 0) {
					s.append(values[0]);
				}
				values = new String[]{hashToHexCode(s.toString())};
			}

			result = new DigipassCodeCalculator.OperationResult(0, record, values, 0);
		}

		// These two score checks run after the labeled block, so their codes override any input
		// error already stored in result.
		if (useScore && !rec.settings.padDigit) {
			return new DigipassCodeCalculator.OperationResult(-4080, record, null, 0);
		}

		// score must be in 0..7.
		if (score < 0 || score > 7) {
			DigipassCodeCalculator.OperationResult err = new DigipassCodeCalculator.OperationResult(-4081, record, null, 0);
			return err;
		}
		// May still be an input error from the block above; callers test getReturnCode() before
		// using values.
		return result;
	}

	/**
	 * Builds the response from rec in its current state, so its order relative to session.clear()
	 * decides which record state is serialized.
	 */
	public static GenerateDerivationCodeResponse createStatusResponse(int returnCode,
			DigipassRecord rec, String result, int attemptsLeft) {
		return new GenerateDerivationCodeResponse(returnCode,
				rec.challenge.status, RecordCodec.serialize(rec),
				attemptsLeft, result);
	}

	/**
	 * Produces a derived code: a normal token is generated for a single challenge (empty when
	 * null). Then a 4-byte value built from the record and app id is added digit by digit, mod 10,
	 * to the token digits. The result is those sums followed by the token without its check digit,
	 * with a fresh check digit appended when the entry uses one. It also marks the record as
	 * derivation-activated.
	 */
	public static GenerateDerivationCodeResponse generateDerivationCode(
			byte[] staticVector, byte[] dynamicVector, long timeShift, int recordNumber,
			byte[] password, int passwordLength, byte[] derivationKey, boolean useDerivationKey, String challenge,
			String appId) {
		try {
			DigipassCodeCalculator.OperationResult operationResult;
			// Throws SdkException on a bad length; the catch below turns that into a response
			// carrying the exception's code.
			PasswordEngine.checkPasswordLength(password, passwordLength);
			// An empty string, unlike null, passes prepareOperation's null check and is then held
			// to the entry's minimum first-field length.
			if (challenge == null)
				challenge = "";

			// One challenge, no challenge list, no secondary data and score 0 with score checking
			// off.
			operationResult = prepareOperation(staticVector, dynamicVector,
					recordNumber, password, passwordLength, derivationKey,
					useDerivationKey, challenge, true, null, false, null, false,
					appId, (byte) 0, false);

			String result = null;
			// On failure the session is cleared before createStatusResponse serializes it.
			if (operationResult.getReturnCode() != 0) {
				operationResult.session.clear();

				return createStatusResponse(operationResult.getReturnCode(), operationResult.session, null, operationResult.attemptsLeft);
			}

			DigipassRecord rec = operationResult.session;
			ActivationRecord aRec = rec.getEntry(recordNumber);

			// Entries for which checkLock fails, format 5, or format 3 with more than one data
			// field cannot give derived codes and return -4063.
			if (!DigipassRecord.checkLock(rec, aRec.locked)) {
				operationResult.session.clear();
				return createStatusResponse(-4063, rec, null, 0);
			}

			byte formatR = DigipassRecord.getFormat(aRec);
			if (formatR == 5 || (formatR == 3 && aRec.dataFieldNumber > 1)) {
				operationResult.session.clear();
				return createStatusResponse(-4063, rec, null, 0);
			}

			// The app id is required here even for records without multi-device activation,
			// because buildMessage below uses it.
			if (UtilitiesSDK.isNullOrEmpty(appId)) {
				operationResult.session.clear();
				return createStatusResponse(-4064, rec, null, 0);
			}

			// forDerivation true and score 0. The call advances the counter, sets lastTimeUsed and
			// may replace the primary key, and the final response serializes all of these.
			GenerationResponse genResp = generateCode(rec, recordNumber,
					operationResult.values, appId, timeShift, true,
					(byte) 0);

			if (operationResult.getReturnCode() != 0) {
				GenerateDerivationCodeResponse response = createStatusResponse(operationResult.getReturnCode(), rec, null, 0);
				operationResult.session.clear();
				return response;
			}

			// When the entry has a check digit it is the token's last character, which is why size
			// below drops it.
			String tokenNumber = genResp.getResponse();

			ActivationRecord curRec = rec.getEntry(recordNumber);
			String intermediateValue = Long.toString(CodeHelper
					.bytesToInt(DigipassRecord.buildMessage(rec, curRec,
							appId, true)));

			// Left-pads with zeros to application.format digits. Example: format 10 and "12345" give
			// "0000012345". bytesToInt accepts exactly 4 bytes, so the value has at most 10
			// digits.
			if (rec.application.format != 0) {
				int pad = rec.application.format - intermediateValue.length();
				if (pad > 0) {
					for (int i = 0; i < pad; i++) {
						StringBuilder sb = new StringBuilder();
						sb.append("0").append(intermediateValue);
						intermediateValue = sb.toString();
					}
				}
			}

			int size = 0;

			if (curRec.checkDigit == true) {
				size = tokenNumber.length() - 1;
			} else {
				size = tokenNumber.length();
			}

			String rPin = "";
			int dIndex = 0;

			// Each digit of intermediateValue is added mod 10 to the token digit at the same
			// index, wrapping around the token when intermediateValue is longer. Example:
			// "0000012345" with token "9876543" and a check digit (size 6): i=0 gives (0+9)%10=9,
			// i=6 takes '2' with token index 0, so (2+9)%10=1.
			for (int i = 0; i < intermediateValue.length(); i++) {
				if (i < size) {
					dIndex = i;
				} else {
					dIndex = i % size;
				}

				// In mode 1 the token is hexadecimal, so a digit 'F' contributes 15 before the mod
				// 10.
				String pinStr = tokenNumber.substring(dIndex, dIndex + 1);
				int pin;
				if (curRec.mode == 1) {
					pin = Integer.parseInt(pinStr, 16);
				} else {
					pin = Integer.parseInt(pinStr);
				}
				// intermediateValue holds only decimal digits, so subtracting 0x30 gives 0..9.
				int pinDigigtPos = intermediateValue.charAt(i) - 0x30;
				int rDigit = (pinDigigtPos + pin) % 10;
				StringBuilder sb = new StringBuilder();
				sb.append(rPin).append(rDigit);
				rPin = sb.toString();
			}
			// Result is the summed digits, then the token digits without their check digit;
			// appendCheckDigit computes a new one over this whole string.
			StringBuilder sb = new StringBuilder();
			sb.append(rPin).append(tokenNumber.substring(0, size));
			result = sb.toString();
			result = appendCheckDigit(curRec, result);

			// Set before createStatusResponse so the serialized record carries the flag.
			operationResult.session.challenge.tokenDerivationActivated = true;
			GenerateDerivationCodeResponse response = createStatusResponse(operationResult.getReturnCode(), rec, result, 0);
			operationResult.session.clear();
			return response;
		} catch (SdkException e) {
			return new GenerateDerivationCodeResponse(e.getCode());
		} catch (Exception e) {
			return new GenerateDerivationCodeResponse(-4999, e);
		}
	}

	/**
	 * Computes the code for one activation. It changes aRec.settings, aRec.eventCounter, aRec.lastTimeUsed
	 * and the primary key of rec, so callers clear the session afterwards.
	 */
	public static GenerationResponse generateCode(DigipassRecord rec, int record_number,
			String[] internalChallenges, String application_id, long timeShift,
			boolean forDerivation, byte score) {

		ActivationRecord aRec = rec.getEntry(record_number);
		ProtectionSettings settings = aRec.settings;

		// When neither packed nor the second half is used but some field can exceed 8 characters,
		// the settings are widened. The first half holds 8 nibbles. Encodings 0 and 3 add the
		// second half and chaining. Encodings 1 and 2 that already use the second half switch to
		// packed blocks with one zero separator and padding nibbles of 13. The change is written
		// into aRec.settings, so it persists in the serialized record.
		if (!settings.packed && settings.xorFirstHalf) {
			boolean xor_needed = false;
			for (int i = 0; i < aRec.dataFieldNumber; i++) {
				if (aRec.dataFieldsMaxLength[i] > 8) {
					xor_needed = true;
					break;
				}
			}
			if (xor_needed) {
				if ((settings.encoding == 0L || settings.encoding == 3L) && !settings.xorSecondHalf) {
					settings.xorSecondHalf = true;
					settings.chained = true;
				}
				// Encodings 1 and 2 are disjoint from 0 and 3, so the flags set just above never
				// trigger this branch.
				if ((settings.encoding == 1L || settings.encoding == 2L) && settings.xorSecondHalf) {
					settings.packed = true;
					settings.paddingCount = 1L;
					settings.chained = true;
					settings.paddingLow = 13L;
					settings.paddingHigh = 13L;
				}
			}
		}

		// Only unlocked records that are neither index 1 nor index 100 use the primary slot, so only
		// that slot is replaced by the derived key.
		if (!aRec.locked && aRec.index != 1 && aRec.index != 100 && (rec.application.primary || rec.application.multiDeviceActivationEnabled)) {
			// The derived key replaces the primary key for this call and for every later MAC in
			// it.
			byte[] derivedKey;
			if (!rec.application.multiDeviceActivationEnabled) {
				ByteArrayOutputStream keyInput = new ByteArrayOutputStream();
				// Key, 10 bytes of serialNumber and 12 bytes of name are hashed. Shorter strings
				// make write throw.
				keyInput.write(rec.challenge.challenge, 0, 16);
				keyInput.write(rec.application.serialNumber.getBytes(), 0, 10);
				keyInput.write(aRec.name.getBytes(), 0, 12);
				byte[] keyInputBytes = keyInput.toByteArray();
				derivedKey = UtilitiesSDK.hash((byte) 3, keyInputBytes).getOutputData();
				keyInput.reset();
				UtilitiesSDK.resetBytesArray(keyInputBytes);
			} else {
				// The multi-device key input is the first 10 characters of the entry name and the
				// two-digit rank. Example: rank 7 gives "07", so name "ABCDEFGHIJKL" yields
				// "ABCDEFGHIJ07". A name under 10 characters makes substring throw.
				StringBuffer s = new StringBuffer();
				s.append(aRec.name.substring(0, 10));
				byte counter = rec.challenge.rank;

				if (counter < 10)
					s.append('0');
				s.append(counter);

				byte[] encryptedAppId = s.toString().getBytes();

				// Encrypted under the current primary key; the first 16 bytes of the output become
				// the new primary key.
				derivedKey = SecureChannelCrypto.encryptPkcs7(rec.challenge.challenge, encryptedAppId);
			}
			System.arraycopy(derivedKey, 0, rec.challenge.challenge, 0, 16);
			UtilitiesSDK.resetBytesArray(derivedKey);
		}

		// May be null; when present its first 4 bytes are XORed into cmd[4..7] and, in hash mode,
		// it is written by writeFormattedData.
		byte[] buffer = DigipassRecord.buildMessage(rec, aRec, application_id, forDerivation);
		// Only bytes 0..7 are filled by the steps below; the full array is passed on as the
		// digest.
		byte[] cmd = new byte[16];
		// Seconds since the epoch, shifted by the caller's timeShift.
		long _time = (System.currentTimeMillis() / 1000) + timeShift;
		settings = aRec.settings;

		// Outside hash mode cmd is first seeded. A pad-digit entry MACs a block whose last byte is
		// the score, so the score changes the code. Then the message is XORed in, and the result
		// is MACed again when chained low-time mode is on.
		if (settings.hashMode == false) {

			if (settings.padDigit) {
				byte[] dataIn = new byte[8];
				dataIn[7] = score;
				updateMacState(rec, aRec, cmd, dataIn, true);
			}
			// Needs at least 4 bytes in buffer; it is XORed into the second half of cmd.
			if (buffer != null) {
				byte[] dataIn = new byte[4];
				System.arraycopy(cmd, 4, dataIn, 0, 4);
				xorInto(dataIn, buffer, 0, 4);
				System.arraycopy(dataIn, 0, cmd, 4, 4);
			}

			if (settings.chained && settings.timeBased && settings.useTimeLow) {
				byte[] macInput = new byte[8];
				System.arraycopy(cmd, 0, macInput, 0, 8);
				updateMacState(rec, aRec, cmd, macInput, true);
			}
		}

		// Becomes the digest's check digit. Reversed codes use cmd[7] after the date is placed,
		// time-based codes the last decimal digit of the time counter, and all others 0.
		byte tempPadInfo;
		if (settings.reversed) {
			byte[] dateBlock = new byte[8];
			Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			date.setTime(new Date(_time * 1000));

			// The year is an offset from 1900; offsets above 99 put a tens value above 9 into the
			// high nibble of dateBlock[3].
			int year = date.get(Calendar.YEAR) - 1900, month = date.get(Calendar.MONTH) + 1, day = date.get(Calendar.DATE), hour_of_day = date
					.get(Calendar.HOUR_OF_DAY);
			// min is the second within the hour and sec is hundredths of an hour. Example: minute
			// 30, second 0 gives 1800 and then 50.
			int min = date.get(Calendar.MINUTE) * 60 + date.get(Calendar.SECOND), sec = min / 36;

			// Two decimal digits per byte, tens in the high nibble. Example: hour 13 becomes 0x13.
			// dateBlock[0..2] stay zero.
			dateBlock[3] = (byte) ((year / 10 << 4) + year % 10);
			dateBlock[4] = (byte) ((month / 10 << 4) + month % 10);
			dateBlock[5] = (byte) ((day / 10 << 4) + day % 10);
			dateBlock[6] = (byte) ((hour_of_day / 10 << 4) + hour_of_day % 10);
			dateBlock[7] = (byte) ((sec / 10 << 4) + sec % 10);
			// The low time copies month, day, hour and hundredths into cmd[4..7]; the high time
			// copies three zero bytes and the year into cmd[0..3].
			if (settings.useTimeLow) {
				System.arraycopy(dateBlock, 4, cmd, 4, 4);
			}
			if (settings.useTimeHigh) {
				System.arraycopy(dateBlock, 0, cmd, 0, 4);
			}
			if (settings.copyByte) {
				cmd[7] = (byte) cmd[6];
			}
			// Takes the raw byte, which is a BCD value, not a single digit.
			tempPadInfo = cmd[7];
		} else {

			if (settings.useCounter) {
				// The counter kept in eventCounter advances by one and wraps from 2^32 to 0. It is
				// stored back even when it is not mixed into cmd.
				long new_counter = aRec.eventCounter + 1L;
				if (new_counter == 4294967296L)
					new_counter = 0L;
				// The counter goes big-endian into cmd[0..3] only outside plain-text and hash
				// modes; writeFormattedData and writeHeaderRecord use it directly otherwise.
				if ((!settings.plainText) && (!settings.hashMode)) {
					xorInto(cmd, CodeHelper.intToBytes(new_counter), 0, 4);
				}
				aRec.eventCounter = new_counter;
			}

			// Three time-step rules. In modTime mode a step above 7 divides the seconds by 15 and
			// shifts by step%8, otherwise the shift is step+3: step 1 gives 16-second periods,
			// step 9 gives 30. The counter goes into cmd[0..3]. Hash mode and the default rule
			// write into cmd[4..7].
			if (settings.timeBased) {
				long time_step = settings.timeStep;
				long time_counter;

				if (settings.modTime) {
					long shift;
					if (settings.timeStep > 7L) {
						_time /= 15L;
						shift = time_step % 8L;
					} else {
						shift = time_step + 3L;
					}
					time_counter = _time >> (int) shift;
					cmd[0] = (byte) (cmd[0] ^ (byte) (time_counter >> 24 & 0xFF));
					cmd[1] = (byte) (cmd[1] ^ (byte) (time_counter >> 16 & 0xFF));
					cmd[2] = (byte) (cmd[2] ^ (byte) (time_counter >> 8 & 0xFF));
					cmd[3] = (byte) (cmd[3] ^ (byte) (time_counter & 0xFF));
				} else if (settings.hashMode) {
					// Hash mode maps step codes 1..5 to 8, 16, 30, 32 and 60 seconds; any other
					// code counts single seconds.
					long step = settings.timeStep;
					long factor;
					if (step == 1L) {
						factor = 8L;
					} else if (step == 2L) {
						factor = 16L;
					} else if (step == 3L) {
						factor = 30L;
					} else if (step == 4L) {
						factor = 32L;
					} else if (step == 5L) {
						factor = 60L;
					} else {
						factor = 1L;
					}

					if (factor == 0)
						factor = 1;

					time_counter = _time / factor;
					cmd[4] = (byte) (cmd[4] ^ (byte) (time_counter >> 24 & 0xFF));
					cmd[5] = (byte) (cmd[5] ^ (byte) (time_counter >> 16 & 0xFF));
					cmd[6] = (byte) (cmd[6] ^ (byte) (time_counter >> 8 & 0xFF));
					cmd[7] = (byte) (cmd[7] ^ (byte) (time_counter & 0xFF));
				} else {
					// Default rule: the period is 8·2^timeStep seconds. Example: timeStep 2 shifts
					// by 5, giving 32-second periods.
					time_counter = _time >> (int) (time_step + 3L);
					cmd[4] = (byte) (cmd[4] ^ (byte) (time_counter >> 24 & 0xFF));
					cmd[5] = (byte) (cmd[5] ^ (byte) (time_counter >> 16 & 0xFF));
					cmd[6] = (byte) (cmd[6] ^ (byte) (time_counter >> 8 & 0xFF));
					cmd[7] = (byte) (cmd[7] ^ (byte) (time_counter & 0xFF));
				}

				// Example: counter 123456 gives check digit 6, used later to overwrite the code's
				// first digit.
				tempPadInfo = (byte) (time_counter % 10L);
			} else {
				tempPadInfo = 0;
			}
		}

		// A second MAC pass over cmd for chained entries that use time and any challenge-mixing
		// mode.
		if (settings.chained && (settings.useTimeHigh || settings.timeBased || settings.useTimeLow)
				&& (settings.packed || settings.xorFirstHalf || settings.xorSecondHalf)) {
			byte[] dataIn = new byte[8];
			System.arraycopy(cmd, 0, dataIn, 0, 8);
			updateMacState(rec, aRec, cmd, dataIn, true);
		}

		// Stored from the clock without timeShift, unlike _time above.
		aRec.lastTimeUsed = System.currentTimeMillis() / 1000;

		// The digest is cmd itself, so dataOut and cmd are the same array from here on.
		CheckedDigest hash = new CheckedDigest(cmd, tempPadInfo);
		byte[] dataOut = hash.digest;

		settings = aRec.settings;
		ByteArrayOutputStream baosKey = new ByteArrayOutputStream();

		// Entries that mix challenges always need a challenge array; a null one becomes a single
		// empty challenge so the writers can read index 0.
		boolean virtual = false;
		if ((settings.xorFirstHalf) || (settings.xorSecondHalf) || (settings.packed)) {
			virtual = true;
		}

		if ((virtual) && (internalChallenges == null)) {
			internalChallenges = new String[1];
			internalChallenges[0] = "";
		}
		// Assembles the data for the final MAC in keyForDecoding. Hash mode writes digest, counter
		// and message; mixing modes write optional digest bytes, then a text header or chained
		// challenge blocks; all other modes use the 8-byte digest alone.
		if (settings.hashMode) {
			writeFormattedData(aRec, buffer, dataOut, internalChallenges, baosKey);
		} else if (virtual) {
			// In modTime mode these first 8 bytes are later dropped by updateMacState, which uses
			// only the bytes from offset 8 when the data is longer than 8.
			if (settings.modTime) {
				baosKey.write(dataOut, 0, 8);
				UtilitiesSDK.resetBytesArray(dataOut);
			}
			if (settings.plainText) {
				writeHeaderRecord(aRec, internalChallenges, baosKey);
			} else {
				writeChainedBlocks(rec, aRec, dataOut, baosKey, internalChallenges);
			}
		} else {
			baosKey.write(dataOut, 0, 8);
			UtilitiesSDK.resetBytesArray(dataOut);
		}

		byte[] keyForDecoding = baosKey.toByteArray();

		// buffer has no later use, so it is wiped before the final MAC.
		UtilitiesSDK.resetBytesArray(buffer);
		// firstTime false lets enabled entries finish with doubleBlockCipher; the result
		// overwrites dataOut.
		updateMacState(rec, aRec, dataOut, keyForDecoding, false);
		UtilitiesSDK.resetBytesArray(keyForDecoding);

		settings = aRec.settings;
		byte[] codeBytes;
		// Folds the second half of the MAC into the first half.
		if (settings.foldTag == true) {
			dataOut[0] = (byte) (dataOut[0] ^ dataOut[4]);
			dataOut[1] = (byte) (dataOut[1] ^ dataOut[5]);
			dataOut[2] = (byte) (dataOut[2] ^ dataOut[6]);
			dataOut[3] = (byte) (dataOut[3] ^ dataOut[7]);
		}
		// Three encodings. Mode 2 without binary flags is encoded as is. Reversed codes fold byte
		// pairs, store the check digit and scramble. All others are encoded, then have their
		// leading digits overwritten with the time digit and the counter digit.
		if (aRec.mode == 2 && !settings.binaryHead && !settings.binaryTail) {
			codeBytes = encodeCodeBytes(aRec, dataOut);
		} else if (settings.reversed) {

			dataOut[2] = (byte) (dataOut[2] ^ dataOut[0]);
			dataOut[3] = (byte) (dataOut[3] ^ dataOut[1]);
			dataOut[4] = (byte) (dataOut[4] ^ dataOut[6]);
			dataOut[5] = (byte) (dataOut[5] ^ dataOut[7]);

			codeBytes = encodeCodeBytes(aRec, dataOut);

			if (aRec.mode == 2) {
				// Reaching here in mode 2 means a binary flag is set, so codeBytes has 16 bytes
				// and dropping the first two leaves room.
				System.arraycopy(codeBytes, 2, codeBytes, 0, 8);
			}
			// The check digit is placed at byte 6 so scrambleNibbles mixes it with bytes 4 and 5.
			codeBytes[6] = ((byte) hash.checkDigit);
			scrambleNibbles(codeBytes);
		} else {
			codeBytes = encodeCodeBytes(aRec, dataOut);

			// The time check digit replaces the first digit: the high nibble in mode 1, the ASCII
			// character at index 0 in mode 0, and the first decimal character in binary-head mode
			// 2.
			if ((settings.timeBased) && ((aRec.mode != 2) || settings.binaryHead)) {
				settings = aRec.settings;
				byte checkDigit = hash.checkDigit;
				if (aRec.mode == 1) {
					codeBytes[0] = (byte) ((codeBytes[0] & 0xF) + (checkDigit << 4));
				} else if (aRec.mode == 0) {
					codeBytes[0] = (byte) (checkDigit + 48);
				} else if (aRec.mode == 2 && settings.binaryHead) {
					String s = Integer.toString(checkDigit);
					codeBytes[0] = (byte) s.charAt(0);
				}
			}
			// The counter's last digit goes second. Example: counter 1234 in mode 0 sets
			// codeBytes[1] to '4'; mode 1 uses the low nibble of byte 0.
			if ((settings.useCounter) && ((aRec.mode != 2) || settings.binaryTail)) {
				settings = aRec.settings;
				byte code_digit_lowp = (byte) (aRec.eventCounter % 10);
				if (aRec.mode == 1) {
					codeBytes[0] = (byte) ((codeBytes[0] & 0xF0) + code_digit_lowp);
				} else if (aRec.mode == 0) {
					codeBytes[1] = (byte) (code_digit_lowp + 48);
				} else if (aRec.mode == 2 && settings.binaryTail) {
					String s = Integer.toString(code_digit_lowp);
					codeBytes[1] = (byte) s.charAt(0);
				}
			}
		}
		UtilitiesSDK.resetBytesArray(dataOut);

		// Only the first part gets the pad digit and appended check digit; the host part is
		// returned as split.
		CodeHelper codeHelper = splitCodeBytes(aRec, codeBytes);
		UtilitiesSDK.resetBytesArray(codeBytes);
		String fPartStr = applyCheckDigit(codeHelper.first, score, aRec);
		fPartStr = appendCheckDigit(aRec, fPartStr);
		String sPartStr_code = codeHelper.second;

		// The serialized record carries the new counter, last-use time, settings and any derived
		// primary key; callers clear the session afterwards.
		return new GenerationResponse(0, rec.challenge.status,
				RecordCodec.serialize(rec), 0, fPartStr, sPartStr_code);
	}

	/**
	 * Full entry point: validates through prepareOperation, and on failure returns its code with
	 * the serialized record and attempts left. Otherwise it generates a normal code with
	 * forDerivation false. The session is cleared after serialization on both paths.
	 */
	public static GenerationResponse generateCode(
			byte[] staticVector, byte[] dynamicVector, long timeShift, int recordNumber,
			byte[] password, int passwordLength, byte[] derivationKey, boolean useDerivationKey,
			String challenge, boolean useChallenge, String[] challenges, boolean useChallenges,
			String appId, String secondaryData, boolean useSecondaryData, byte score,
			boolean useScore) {
		try {
			PasswordEngine.checkPasswordLength(password, passwordLength);
			OperationResult operationResult = prepareOperation(staticVector, dynamicVector,
					recordNumber, password, passwordLength, derivationKey, useDerivationKey, challenge,
					useChallenge, challenges, useChallenges, secondaryData, useSecondaryData, appId, score, useScore);

			if (operationResult.getReturnCode() != 0) {
				GenerationResponse resp = new GenerationResponse(operationResult.getReturnCode(), operationResult.session.challenge.status,
						RecordCodec.serialize(operationResult.session), operationResult.attemptsLeft, null, null);
				operationResult.session.clear();
				return resp;
			}
			GenerationResponse resp = generateCode(
					operationResult.session, recordNumber,
					operationResult.values, appId, timeShift, false,
					score);
			operationResult.session.clear();
			return resp;
		} catch (SdkException e) {
			return new GenerationResponse(e.getCode());
		} catch (Exception e) {
			return new GenerationResponse(-4999, e);
		}
	}

	/**
	 * Hashes the input's bytes and folds the hash twice: bytes 16..31 into 0..15, then 8..15 into
	 * 0..7. It returns the first 8 bytes as 16 hex characters. The folds read up to index 31, so
	 * the hash output must be at least 32 bytes.
	 */
	public static String hashToHexCode(String input) {
		byte[] hashCode = UtilitiesSDK.hash((byte) 3, input.getBytes())
				.getOutputData();

		xorInto(hashCode, hashCode, 16, 16);
		xorInto(hashCode, hashCode, 8, 8);
		return UtilitiesSDK.bytesToHexa(hashCode).substring(0, 16);
	}

	/**
	 * Replaces the character at index 2 with a check over all other characters read as hex plus
	 * activePad. Mode 1 and other non-decimal modes use mod 16, modes 0 and 2 mod 10. Example:
	 * "12X45", pad 3, mode 0: 1+2+4+5+3=15 gives "12545". The input needs at least 3 characters.
	 */
	public static String applyCheckDigit(String hexString, byte activePad, ActivationRecord aRec) {
		if (aRec.settings.padDigit == false)
			return hexString;

		int sum = 0;
		for (int i = 0; i < hexString.length(); i++) {
			if (i == 2)
				continue;
			sum += Integer.parseInt(hexString.substring(i, i + 1), 16);
		}

		sum += activePad;
		int checkDigit = 0;
		if (aRec.mode != 0 && aRec.mode != 2)
			checkDigit = sum % 16;
		else
			checkDigit = sum % 10;

		StringBuilder sb = new StringBuilder();
		sb.append(hexString.substring(0, 2));
		sb.append(Integer.toHexString(checkDigit).toUpperCase());
		sb.append(hexString.substring(3, hexString.length()));
		return sb.toString();
	}

	/**
	 * Writes, in this order: the 8-byte time block, the 4-byte counter, the buffer (or four
	 * zeros), then up to dataFieldNumber (at most 8) challenges separated by one zero byte. Output stops at
	 * the first empty one, and a null array throws when dataFieldNumber is above 0.
	 */
	public static void writeFormattedData(ActivationRecord aRec,
			byte[] internal_time, byte[] dp1, String[] internalChallenges,
			ByteArrayOutputStream baos) {
		ProtectionSettings settings = aRec.settings;

		// dp1 is the MAC digest block; it comes first only for time-based entries.
		if (settings.timeBased) {
			baos.write(dp1, 0, 8);
		}

		if (settings.useCounter) {
			byte[] counter = CodeHelper.intToBytes(aRec.eventCounter);
			baos.write(counter, 0, 4);
			UtilitiesSDK.resetBytesArray(counter);
		}
		if (settings.useTimeLow) {
			if (internal_time != null) {
				// The whole message buffer is written, not just 4 bytes; only a null buffer
				// becomes four zeros.
				baos.write(internal_time, 0, internal_time.length);
			} else {
				byte[] zeroedArray = new byte[4];
				baos.write(zeroedArray, 0, 4);
			}
		}

		for (int i = 0; i < 8; i++) {
			if (i >= aRec.dataFieldNumber)
				break;
			// Uses the platform default charset, so a non-ASCII character can give more bytes than
			// characters.
			if (internalChallenges[i].getBytes().length == 0)
				break;

			if (i != 0) {
				baos.write(0x00);
			}

			baos.write(internalChallenges[i].getBytes(), 0,
					internalChallenges[i].getBytes().length);
		}
	}

	/**
	 * Builds plain-text MAC input. It writes a text header from encoded literal pieces, response
	 * length, counter and encoding markers, maximum first-field length and time step, then a NUL.
	 * After that come the counter, the first challenge in a 16-byte field, zeros up to 128 bytes
	 * for that field and, for time-based entries, a short tail.
	 */
	public static void writeHeaderRecord(ActivationRecord rac, String[] internalChallenges,
			ByteArrayOutputStream baos) {
		ProtectionSettings settings = rac.settings;

		StringBuffer header = new StringBuffer();
		settings = rac.settings;
		header.append(UtilitiesSDK.xsVUhL4q6C("22951A54294C7664BD77F5FD2FD956378E"));
		header.append(rac.responseLength);
		header.append(UtilitiesSDK.xsVUhL4q6C(settings.useCounter ? "57956544" : "5787"));
		// 'A' for encoding 1 and 'N' for every other encoding.
		header.append((char) (settings.encoding == 1L ? 65 : 78));
		byte value = rac.dataFieldsMaxLength[0];

		// Two-digit length. Example: 8 becomes "08".
		if (value < 10) {
			header.append('0');
		}
		header.append(value);

		// Computes the step in seconds to match generateCode's modTime rule. Above 7 gives
		// 15·2^(step%8), e.g. step 9 gives 30. Below 3 gives 8·2^step, e.g. 2 gives 32. Steps 3 to
		// 7 give 0 here.
		if (settings.timeBased) {
			long counter = settings.timeStep;
			if (counter > 0x7) {
				counter = (0xF << (int) (counter % 0x8));
			} else if (counter < 0x3) {
				counter = (0x8L << (int) (counter));
			} else {
				counter = 0;
			}

			String idStr = "";
			// Zero uses a fixed literal, under 60 is written in seconds with its unit, and larger
			// values in whole minutes. Example: 120 is written as "2" plus the minute unit.
			if (counter == 0)
				idStr = UtilitiesSDK.xsVUhL4q6C("52E977");
			else if (counter < 60)
				idStr = counter + UtilitiesSDK.xsVUhL4q6C("3E");
			else
				idStr = (counter / 60) + UtilitiesSDK.xsVUhL4q6C("20");
			header.append(UtilitiesSDK.xsVUhL4q6C("4082"));
			header.append(idStr);
		}
		String headerText = header.toString();
		// The byte count equals the string length only while every header character encodes to one
		// byte.
		baos.write(headerText.getBytes(), 0, headerText.length());
		baos.write(0);

		// Four zero bytes precede the 4-byte counter, making an 8-byte field.
		if (settings.useCounter) {
			byte[] counter = CodeHelper.intToBytes(rac.eventCounter);
			for (int i = 0; i < 4; i++) {
				baos.write(0);
			}
			baos.write(counter, 0, 4);
		}
		String challenge = internalChallenges[0];
		byte[] dp1ToWrite = null;
		// Encoding 0 treats the challenge as a decimal number and stores its hex bytes
		// left-aligned in 16 bytes. Example: "255" gives 0xFF, "10" becomes "0A" and "256" becomes
		// "1000", i.e. bytes 0x10 0x00.
		if (settings.encoding == 0L) {
			// Above 16 digits dp1ToWrite stays null and the write below throws, which the entry
			// points report as -4999.
			if (challenge.length() > 16) {
				dp1ToWrite = null;
			} else if (challenge.length() == 0) {
				dp1ToWrite = new byte[16];
			} else {

				String hex = new BigInteger(challenge, 10).toString(16)
						.toUpperCase();
				if (hex.length() == 1) {
					StringBuilder s = new StringBuilder();
					s.append("0").append(hex);
					hex = s.toString();
				}
				if ((hex.length() % 2) != 0) {
					StringBuilder s = new StringBuilder();
					s.append(hex).append("0");
					hex = s.toString();
				}
				byte[] tmp = UtilitiesSDK.hexaToBytes(hex);
				dp1ToWrite = new byte[16];
				System.arraycopy(tmp, 0, dp1ToWrite, 0,
						tmp.length);
			}
		} else {
			// Other encodings copy the raw characters, so a challenge longer than 16 characters
			// makes arraycopy throw.
			dp1ToWrite = new byte[16];
			System.arraycopy(challenge.getBytes(), 0, dp1ToWrite, 0,
					challenge.length());
		}
		baos.write(dp1ToWrite, 0, dp1ToWrite.length);

		// Pads the challenge field to 128 bytes whatever its size.
		for (int i = 0; i < 128 - dp1ToWrite.length; i++) {
			baos.write(0);
		}
		if (settings.timeBased) {
			for (int i = 0; i < 4; i++) {
				baos.write(0);
			}

			// Repeats the first 4 bytes written into this stream after the four zeros.
			byte[] tmp = baos.toByteArray();
			baos.write(tmp, 0, 4);
		}
	}

	/**
	 * Mixes challenges into dp1 and writes 8-byte blocks to baos. dp1 is zeroed after each block
	 * written, so only the first block carries the digest and later blocks carry challenge data
	 * alone. Packed mode concatenates challenges across block borders and pads the last one. Other
	 * modes encode each challenge into one block. Chained encrypted entries finally XOR a derived
	 * subkey into the last block.
	 */
	public static void writeChainedBlocks(DigipassRecord rec, ActivationRecord rac,
			byte[] dp1, ByteArrayOutputStream baos, String[] internalChallenges) {
		ProtectionSettings settings = rac.settings;
		byte[] xsec = new byte[8];
		int segments = 0;

		for (int counter = 0; counter < internalChallenges.length; counter++) {
			String challenge = internalChallenges[counter];
			// An empty first challenge is still encoded as ""; later empty ones are skipped.
			if (UtilitiesSDK.isNullOrEmpty(challenge)) {
				if (counter == 0) {
					challenge = "";
				} else {
					continue;
				}
			}
			challenge = challenge.toUpperCase();

			// Room for up to 7 carried bytes, the challenge and its padding.
			byte[] internal_challenge = new byte[32];
			if (settings.packed) {
				// Carry over the bytes left from the previous challenge.
				System.arraycopy(xsec, 0, internal_challenge, 0, segments);
				System.arraycopy(challenge.getBytes(), 0, internal_challenge, segments,
						challenge.length());

				int total = segments + challenge.length();
				int temp;
				// The last challenge, or one followed by an empty entry, is padded to a block
				// border; others are followed by paddingCount zero bytes as a separator.
				if ((counter == internalChallenges.length - 1)
						|| (UtilitiesSDK.isNullOrEmpty(internalChallenges[counter + 1]))) {
					// Example: 13 pending bytes get 3 pad bytes to reach 16; 16 pending bytes get
					// none.
					for (temp = 0; ((temp + total) % 0x8 != 0); temp++) {
						internal_challenge[temp + total] = (byte) ((settings.paddingHigh << 4) + settings.paddingLow);
					}
					// When no challenge bytes exist at all, chained encrypted entries get one full
					// block of paddingLow nibbles. Example: paddingLow 13 gives eight 0xDD bytes,
					// and temp 8 makes the loop below emit that block.
					if (!settings.modTime && !settings.reversed
							&& (settings.encrypted || settings.doubleEncrypted || !rac.enabled)
							&& settings.chained && (counter == 0) && (total == 0)) {

						for (int temp1 = challenge.length(); temp1 < 16; temp1++) {
							if ((temp1 & 0x1) == 1) {
								int index = (temp1 >> 1);

								internal_challenge[index] = (byte) (internal_challenge[index] + settings.paddingLow);
							} else {
								internal_challenge[(temp1 >> 1)] = ((byte) (((byte) settings.paddingLow) << 4));
							}
						}
						temp = 8;
					}
				} else {
					for (temp = 0; temp < settings.paddingCount; temp++) {
						internal_challenge[temp + total] = 0;
					}
				}
				// dec_counter is the pending byte count; y is what will be left over after whole
				// blocks.
				int dec_counter = (total + temp);

				int y = dec_counter % 8;

				// XORs each whole block into dp1, shifts the remaining bytes down by 8, writes dp1
				// and zeros it.
				while (dec_counter >= 0x8) {
					for (int temp1 = 0; temp1 < 8; temp1++) {
						dp1[temp1] = (byte) (dp1[temp1] ^ internal_challenge[temp1]);
					}
					for (int temp1 = 0x8; temp1 < dec_counter; temp1++) {
						internal_challenge[temp1 - 8] = ((byte) internal_challenge[temp1]);
					}
					dec_counter = (dec_counter - 8);
					baos.write(dp1, 0, 8);
					UtilitiesSDK.resetBytesArray(dp1);
				}
				// Leftover bytes are carried into the next challenge through xsec and segments.
				if (y != 0) {
					System.arraycopy(internal_challenge, 0, xsec, 0, dec_counter);
				}
				// Ensures at least one block is written, even when a zero-length first challenge
				// produced none.
				if (baos.size() == 0 && y == 0) {
					baos.write(dp1, 0, 8);
					UtilitiesSDK.resetBytesArray(dp1);
				}
				segments = y;
			} else {
				byte[] internal_challenge1 = internal_challenge;
				// The non-packed path: challenge characters are encoded into 16 bytes, then the
				// enabled halves are XORed into dp1, giving one block per processed challenge.
				if ((settings.xorFirstHalf) || (settings.xorSecondHalf)) {
					byte[] bytes = challenge.getBytes();
					internal_challenge1 = new byte[16];

					switch ((int) settings.encoding) {
					// Encoding 0 packs two hex characters per byte from the left, then fills the
					// remaining nibbles with padding. Example: "1A2" with paddingLow 13 gives
					// 0x1A, 0x2D, 0xDD, and so on.
					case 0x00:
						for (int temp = 0; temp < bytes.length; temp++) {
							int temp1 = (temp >> 1);
							internal_challenge1[temp1] = ((byte) (internal_challenge1[temp1] ^ getByteOrHexValue(bytes[temp], temp)));
						}
						for (int temp = bytes.length; temp < 16; temp++) {
							int temp1 = (temp >> 1);
							internal_challenge1[temp1] = ((byte) (internal_challenge1[temp1] ^ calculateTemporaryPadInfo(settings, temp)));
						}
						break;
					// Encodings 1 and 2 store one character per byte, masked to 6 bits, so only
					// the first 8 characters count. They differ in the pad byte's high nibble:
					// paddingLow for 1, 0x30 for 2.
					case 0x01:
						xorPadded(internal_challenge1, bytes, settings,
								(byte) (settings.paddingLow << 4));
						break;
					case 0x02:
						xorPadded(internal_challenge1, bytes, settings, (byte) 48);
						break;
					case 0x03:
						// Right-aligned: padding first, then the challenge digits.
						int padCount = 16 - bytes.length;
						for (int temp = 0; temp < padCount; temp++) {
							int temp1 = (temp >> 1);
							internal_challenge1[temp1] = ((byte) (internal_challenge1[temp1] ^ calculateTemporaryPadInfo(settings, temp)));
						}
						for (int temp = padCount; temp < 16; temp++) {
							int temp1 = (temp >> 1);
							internal_challenge1[temp1] = ((byte) (getByteOrHexValue(bytes[temp - padCount], temp) ^ internal_challenge1[temp1]));
						}
						break;
					default:
						break;
					}
				}

				// The first half takes bytes 0..3 and the second half bytes 4..7.
				if ((settings.xorFirstHalf)) {
					dp1[0] = ((byte) (dp1[0] ^ internal_challenge1[0]));
					dp1[1] = ((byte) (dp1[1] ^ internal_challenge1[1]));
					dp1[2] = ((byte) (dp1[2] ^ internal_challenge1[2]));
					dp1[3] = ((byte) (dp1[3] ^ internal_challenge1[3]));
				}
				if ((settings.xorSecondHalf)) {
					dp1[4] = ((byte) (dp1[4] ^ internal_challenge1[4]));
					dp1[5] = ((byte) (dp1[5] ^ internal_challenge1[5]));
					dp1[6] = ((byte) (dp1[6] ^ internal_challenge1[6]));
					dp1[7] = ((byte) (dp1[7] ^ internal_challenge1[7]));
				}

				baos.write(dp1, 0, 8);
				UtilitiesSDK.resetBytesArray(dp1);
			}
		}

		if ((settings.chained) && ((settings.packed) || (settings.xorFirstHalf) || (settings.xorSecondHalf))
				&& (settings.encrypted || settings.doubleEncrypted || !rac.enabled)) {
			// Derive a subkey by shifting the MAC of a zero block left by one bit.
			byte[] dp1_b = new byte[8];
			// MACs a zero block into dp1_b and doubles the result in the 64-bit field. This is the
			// doubling step used for CMAC subkeys, with constant 0x1B applied when the top bit was
			// set.
			updateMacState(rec, rac, dp1_b, dp1_b, false);
			byte s = ((byte) (dp1_b[0] & 0x80));

			// The 8 bytes are read big-endian into a long and shifted left by one; the top bit
			// falls off and is kept in s.
			long dp1_word = ((long) (dp1_b[0] & 0xFF) << 56) + ((long) (dp1_b[1] & 0xFF) << 48) + ((long) (dp1_b[2] & 0xFF) << 40)
					+ ((long) (dp1_b[3] & 0xFF) << 32) + ((long) (dp1_b[4] & 0xFF) << 24) + ((long) (dp1_b[5] & 0xFF) << 16)
					+ ((long) (dp1_b[6] & 0xFF) << 8) + (dp1_b[7] & 0xFF) << 1;
			dp1_b[0] = ((byte) (dp1_word >> 56));
			dp1_b[1] = ((byte) (dp1_word >> 48));
			dp1_b[2] = ((byte) (dp1_word >> 40));
			dp1_b[3] = ((byte) (dp1_word >> 32));
			dp1_b[4] = ((byte) (dp1_word >> 24));
			dp1_b[5] = ((byte) (dp1_word >> 16));
			dp1_b[6] = ((byte) (dp1_word >> 8));
			dp1_b[7] = ((byte) dp1_word);

			if (s != 0) {
				dp1_b[7] = ((byte) (dp1_b[7] ^ 0x1b));
			}
			// Only the last 8 bytes of the stream change; everything before them is rewritten
			// unchanged.
			byte[] baosArray = baos.toByteArray();
			byte[] old_data = new byte[8];
			System.arraycopy(baosArray, baosArray.length - 8, old_data, 0, 8);

			xorInto(old_data, dp1_b, 0, 8);
			baos.reset();
			baos.write(baosArray, 0, baosArray.length - 8);
			baos.write(old_data, 0, 8);
		}
	}

	/**
	 * MACs data into dp1 with the key slot chosen as in prepareOperation: secondary
	 * when locked, tertiary for index 100, primary otherwise. dp1 is overwritten.
	 */
	public static void updateMacState(DigipassRecord rec, ActivationRecord aRec, byte[] dp1, byte[] data, boolean firstTime) {

		ProtectionSettings settings;
		settings = aRec.settings;
		// Same slot choice as prepareOperation, so this reads the key it decrypted or the one
		// generateCode derived.
		byte[] macKey = rec.challenge.challenge;
		if (aRec.locked) {
			macKey = rec.challenge.nonce;
		} else if (aRec.index == 100) {
			macKey = rec.challenge.secretA;
		}

		// Hash mode: the key followed by data, zero-extended to at least 32 bytes, is hashed. The
		// eight big-endian 32-bit words are summed, and the low 32 bits of the sum go into
		// dp1[4..7] with dp1[0..3] zeroed.
		if (settings.hashMode) {
			byte[] buffer = new byte[data.length + macKey.length];
			if (buffer.length < 32)
				buffer = new byte[32];
			System.arraycopy(macKey, 0, buffer, 0, macKey.length);
			System.arraycopy(data, 0, buffer, macKey.length, data.length);
			byte[] sha256 = UtilitiesSDK.hash((byte) 4, buffer)
					.getOutputData();

			UtilitiesSDK.resetBytesArray(buffer);
			buffer = new byte[4];
			byte[] sha256value = new byte[32];
			System.arraycopy(sha256, 0, sha256value, 0, 32);

			int a = ((sha256value[0] & 0xFF) << 24);
			int b = ((sha256value[1] & 0xFF) << 16);
			int c = ((sha256value[2] & 0xFF) << 8);
			int d = ((sha256value[3] & 0xFF));
			int first_dword = a | b | c | d;
			a = ((sha256value[4] & 0xFF) << 24);
			b = ((sha256value[5] & 0xFF) << 16);
			c = ((sha256value[6] & 0xFF) << 8);
			d = ((sha256value[7] & 0xFF));
			int second_dword = a | b | c | d;
			a = ((sha256value[8] & 0xFF) << 24);
			b = ((sha256value[9] & 0xFF) << 16);
			c = ((sha256value[10] & 0xFF) << 8);
			d = ((sha256value[11] & 0xFF));
			int third_dword = a | b | c | d;
			a = ((sha256value[12] & 0xFF) << 24);
			b = ((sha256value[13] & 0xFF) << 16);
			c = ((sha256value[14] & 0xFF) << 8);
			d = ((sha256value[15] & 0xFF));
			int fourth_dword = a | b | c | d;
			a = ((sha256value[16] & 0xFF) << 24);
			b = ((sha256value[17] & 0xFF) << 16);
			c = ((sha256value[18] & 0xFF) << 8);
			d = ((sha256value[19] & 0xFF));
			int fifth_dword = a | b | c | d;
			a = ((sha256value[20] & 0xFF) << 24);
			b = ((sha256value[21] & 0xFF) << 16);
			c = ((sha256value[22] & 0xFF) << 8);
			d = ((sha256value[23] & 0xFF));
			int sixth_dword = a | b | c | d;
			a = ((sha256value[24] & 0xFF) << 24);
			b = ((sha256value[25] & 0xFF) << 16);
			c = ((sha256value[26] & 0xFF) << 8);
			d = ((sha256value[27] & 0xFF));
			int seventh_dword = a | b | c | d;
			a = ((sha256value[28] & 0xFF) << 24);
			b = ((sha256value[29] & 0xFF) << 16);
			c = ((sha256value[30] & 0xFF) << 8);
			d = ((sha256value[31] & 0xFF));
			int final_dword = a | b | c | d;

			// Sign extension of each word into the long does not change the low 32 bits that
			// intToBytes keeps.
			long dword = ((long) first_dword + second_dword + third_dword + fourth_dword + fifth_dword + sixth_dword + seventh_dword + final_dword);
			byte[] fullResult = CodeHelper.intToBytes(dword);

			System.arraycopy(fullResult, 0, buffer, 0, 4);
			UtilitiesSDK.resetBytesArray(sha256value);
			UtilitiesSDK.resetBytesArray(fullResult);
			UtilitiesSDK.resetBytesArray(sha256);

			UtilitiesSDK.resetBytesArray(dp1);
			System.arraycopy(buffer, 0, dp1, 4, 4);
			UtilitiesSDK.resetBytesArray(buffer);
			return;
		}
		if (settings.modTime) {
			byte[] keyForDecodingTemp;
			// In modTime mode an 8-byte input is used as 4 zero bytes followed by its first 4
			// bytes; longer input drops its first 8 bytes.
			if (data.length == 8) {
				keyForDecodingTemp = new byte[8];
				System.arraycopy(data, 0, keyForDecodingTemp, 4, 4);
			} else {
				keyForDecodingTemp = new byte[data.length - 8];
				System.arraycopy(data, 8, keyForDecodingTemp, 0,
						data.length - 8);
			}
			// Holds dp1[4..7] followed by the key, so the key must not exceed 16 bytes.
			byte[] lastChunk = new byte[20];
			System.arraycopy(dp1, 4, lastChunk, 0, 4);
			System.arraycopy(macKey, 0, lastChunk, 4, macKey.length);

			byte[] hmac = UtilitiesSDK.hmac((byte) 2,
					keyForDecodingTemp, lastChunk).getOutputData();

			UtilitiesSDK.resetBytesArray(dp1);

			// Dynamic truncation of the HMAC result.
			System.arraycopy(hmac, (hmac[19] & 0xf), dp1, 4, 4);
			// The offset is 0..15 and 4 bytes are read, so the HMAC output must be at least 20
			// bytes. Clearing the top bit leaves a 31-bit value.
			dp1[4] = ((byte) (dp1[4] & 0x7F));
			UtilitiesSDK.resetBytesArray(lastChunk);

		} else {
			// Cipher-block chaining over data: one encryption per whole 8-byte block, with the
			// next block XORed in between. Example: 24 bytes give three encryptions; trailing
			// bytes that do not fill a block are ignored.
			System.arraycopy(data, 0, dp1, 0, 8);

			for (int nextBlock = 8; nextBlock <= data.length; nextBlock += 8) {

				// The encrypted variant encrypts the block twice side by side in 16 bytes with the
				// full key and XORs the two halves.
				if ((settings.encrypted)) {
					byte[] temp = new byte[16];

					System.arraycopy(dp1, 0, temp, 0, 8);
					System.arraycopy(dp1, 0, temp, 8, 8);

					byte[] keyFirstPart = macKey;
					byte[] cipher = UtilitiesSDK.encrypt(
							(byte) 3, (byte) 2, keyFirstPart, null, temp)
							.getOutputData();

					for (int i = 0; i < 8; i++) {
						dp1[i] = ((byte) (cipher[i] ^ cipher[i + 8]));
					}
				} else {

					encryptInPlace(dp1, macKey);
					if (settings.doubleEncrypted) {
						doubleBlockCipher(dp1, macKey);
					}
				}
				if (nextBlock + 8 <= data.length) {
					xorInto(dp1, data, nextBlock, 8);
				}
			}
		}

		// The final step for the plain block-cipher variant: enabled entries on a final MAC get
		// doubleBlockCipher; otherwise singleEncrypted adds one more encryption.
		if (((!settings.doubleEncrypted) && (!settings.encrypted) && (!settings.modTime))) {

			if (aRec.enabled && !firstTime) {
				doubleBlockCipher(dp1, macKey);
				return;
			}
			if (settings.singleEncrypted) {
				encryptInPlace(dp1, macKey);
			}
		}
	}

	/**
	 * Six rounds over codeBytes[4..6]: each byte goes through table S, then the six nibbles rotate
	 * right by one. Example of a rotation: nibbles h4 l4 h5 l5 h6 l6 become l6 h4 l4 h5 l5 h6.
	 * Other bytes are untouched.
	 */
	public static void scrambleNibbles(byte[] codeBytes) {

		byte[] toBeEncoded = new byte[2];
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 3; j++) {
				toBeEncoded[0] = ((byte) ((codeBytes[j + 4] & 0xF0) >> 4));
				toBeEncoded[1] = ((byte) (codeBytes[j + 4] & 0xF));
				codeBytes[j + 4] = ((byte) (S[(toBeEncoded[0] << 4) + toBeEncoded[1]]));
			}
			// The low nibble of byte 6 is saved first because byte 6 is overwritten before byte 4
			// needs it.
			byte d = ((byte) (codeBytes[6] & 0xF));
			codeBytes[6] = ((byte) (((codeBytes[5] & 0xF) << 4) + ((codeBytes[6] & 0xF0) >> 4)));
			codeBytes[5] = ((byte) (((codeBytes[4] & 0xF) << 4) + ((codeBytes[5] & 0xF0) >> 4)));
			codeBytes[4] = ((byte) ((d << 4) + ((codeBytes[4] & 0xF0) >> 4)));
		}
	}

	/**
	 * Encrypts the first 8 bytes of data with the first 8 key bytes and writes the result back
	 * from index 0. Only the local key copy is wiped.
	 */
	public static void encryptInPlace(byte[] data, byte[] key) {

		byte[] content = null;
		key = CodeHelper.copyRange(key, 0, 8);
		if (data.length == 16) {
			content = CodeHelper.copyRange(data, 0, data.length / 2);
		} else {
			content = new byte[8];
			System.arraycopy(data, 0, content, 0, 8);
		}

		byte[] res = UtilitiesSDK.encrypt(
				(byte) 1, (byte) 2, key, null,
				content).getOutputData();
		System.arraycopy(res, 0, data, 0, res.length);
		UtilitiesSDK.resetBytesArray(key);
	}

	/**
	 * XORs length bytes of the source, starting at initialIndex, into the destination from index
	 * 0. Example: hashToHexCode's xorInto(h, h, 16, 16) sets h[i] ^= h[i+16].
	 */
	public static void xorInto(byte[] tempXorBuffer, byte[] dataToDecrypt, int initialIndex,
			int length) {
		for (int i = 0; i < length; i++)
			tempXorBuffer[i] = (byte) (tempXorBuffer[i] ^ dataToDecrypt[i
					+ initialIndex]);
	}

	/**
	 * XORs up to 8 characters masked to 6 bits into result, then fills the positions up to 8 with
	 * paddingLow | value. Example: "AB" with value 0x30 and paddingLow 13 gives 0x01, 0x02, then
	 * six 0x3D.
	 */
	public static void xorPadded(byte[] result, byte[] data, ProtectionSettings settings, byte value) {
		int i = 0;

		for (i = 0; i < data.length; i++) {
			result[i] = (byte) (result[i] ^ (byte) (data[i] & 0x3F));
			if (i == 7)
				break;
		}
		for (i = data.length; i < 8; i++) {
			result[i] = (byte) (result[i] ^ (byte) (settings.paddingLow | value));
		}
	}

	/**
	 * Picks one of three character rules from the entry's settings. Coded challenges are
	 * upper-cased and need hex digits, or '%'–'?', 'A'–'Z' and '_' for packed or text encodings.
	 * Plain text needs decimal digits, or hex for encoding 2. Encoding 1 or hash mode also allows
	 * lowercase.
	 */
	public static boolean isValidCharset(ActivationRecord rAcivation, String input) {

		ProtectionSettings settings = rAcivation.settings;
		String text = input;
		if ((settings.plainText == false) && (settings.hashMode == false))
			text = input.toUpperCase();
		for (int i = 0; i < text.length(); i++) {
			char value = text.charAt(i);

			if ((settings.plainText == false) && (settings.hashMode == false)) {
				if (!settings.packed
						&& (settings.encoding != 1L)
						&& (settings.encoding != 2L)) {
					if (!(value >= '0' && value <= '9')
							&& !(value >= 'A' && value <= 'F')) {
						return false;
					}
				} else {
					if (!(value >= '%' && value <= '?')
							&& !(value >= 'A' && value <= 'Z')
							&& !(value == '_')) {
						return false;
					}
				}
			} else if (settings.encoding != 1L && !settings.hashMode) {
				// Plain-text encoding 2 ignores case for hex letters; any other encoding here
				// accepts decimal digits only.
				if (settings.encoding == 2L) {
					value = Character.toUpperCase(value);
					if (!(value >= '0' && value <= '9')
							&& !(value >= 'A' && value <= 'F')) {
						return false;
					}
				} else if (!(value >= '0' && value <= '9')) {
					return false;
				}
			} else {
				if (!(value >= '%' && value <= '?')
						&& !(value >= 'A' && value <= 'Z')
						&& !(value == '_')
						&& !(value >= 'a' && value <= 'z')) {
					return false;
				}
			}
		}

		// An empty input contains nothing to reject and is accepted.
		return true;
	}

	/**
	 * Turns the digest into code bytes by mode. Mode 0 gives 16 ASCII digits and mode 2 16 decimal
	 * digits, as ASCII or as 8 BCD bytes. Mode 1 copies 8 raw bytes into a 16-byte array, and any
	 * other mode returns 16 zero bytes.
	 */
	public static byte[] encodeCodeBytes(ActivationRecord rec,
			byte[] dp1) {

		ProtectionSettings settings = rec.settings;

		byte[] result = new byte[16];

		if (rec.mode == 0) {
			int offset;
			if (settings.reversed)
				offset = 6;
			else
				offset = 10;

			// Reduces each nibble of 10 or more by the offset, changing dp1 in place. Example:
			// 0xB7 becomes 0x17 normally and 0x57 when reversed, giving "17" or "57".
			for (int i = 0; i < 8; i++) {
				if ((dp1[i] & 0xFF) >= 0xA0) {
					int offset16 = offset << 4;

					dp1[i] = ((byte) (dp1[i] - offset16));
				}
				if ((dp1[i] & 0xF) >= 10) {
					dp1[i] = ((byte) (dp1[i] - offset));
				}
			}

			for (int index = 0; index < 8; index++) {
				result[index << 1] = ((byte) (((dp1[index] >> 4) & 0xF) + 48));
				result[(index << 1) + 1] = ((byte) ((dp1[index] & 0xF) + 48));
			}

		} else if (rec.mode == 2) {
			// Reads the first half of dp1, 8 bytes for the 16-byte digest, as two unsigned 32-bit
			// numbers.
			byte[] base10 = CodeHelper.copyRange(dp1, 0, dp1.length / 2);
			if ((base10.length % 4) != 0) {
				throw new IllegalArgumentException(
						UtilitiesSDK
								.xsVUhL4q6C("2FAF3C70775D2D5E8042DCF011E4647283CE6E67D4AD87DCCDF14F3558F22A0C95C8AB8A"));
			}
			String base16 = UtilitiesSDK.bytesToHexa(base10);
			StringBuffer s = new StringBuffer();
			// Each number becomes 10 zero-padded decimal digits. Example: 00 00 00 FF gives
			// "0000000255".
			for (int i = 0; i < base16.length(); i += 8) {
				String sub = base16.substring(i, i + 8);
				long l = Long.parseLong(sub, 16);

				String base10Str = Long.toString(l);
				for (int y = 0; y < 10 - base10Str.length(); y++) {
					s.append('0');
				}
				s.append(base10Str);
			}
			// Dropping the first 4 of the 20 digits leaves 16.
			String resS = s.toString().substring(4);
			// With a binary flag the 16 digits stay ASCII; otherwise they are read as hex, giving
			// 8 BCD bytes.
			if (settings.binaryTail || settings.binaryHead) {
				System.arraycopy(resS.getBytes(), 0, result, 0, 16);
			} else {
				byte[] temp = new byte[8];
				System.arraycopy(UtilitiesSDK.hexaToBytes(resS), 0, temp, 0, 8);
				result = temp;
			}
		} else if (rec.mode == 1) {
			System.arraycopy(dp1, 0, result, 0, 8);
		}
		return result;
	}

	/**
	 * Adds a check digit computed over the code's characters: a hex digit for mode 1, a decimal
	 * digit for the other modes.
	 */
	public static String appendCheckDigit(ActivationRecord rec,
			String first) {
		if (rec.checkDigit == false) {
			return first;
		}
		boolean decimal = true;
		if (rec.mode == 1)
			decimal = false;
		String fPartStr = first;

		byte[] dc = first.getBytes();
		// The check value comes back as an ASCII character, hence the - 48 below for decimal.
		byte code_digit = DigipassRecord.computeCheckDigit(dc, dc.length,
				decimal);
		if (decimal) {
			StringBuilder s = new StringBuilder();
			s.append(first);
			s.append(code_digit - 48);
			fPartStr = s.toString();
		} else {
			// Converts the character to its value and back to uppercase hex, so a lowercase result
			// becomes uppercase.
			byte bytes = CodeHelper.hexCharToNibble(code_digit);
			String intermediateHex = Integer.toHexString(bytes)
					.toUpperCase();
			StringBuilder sb = new StringBuilder();
			sb.append(first);
			sb.append(intermediateHex);
			fPartStr = sb.toString();
		}
		return fPartStr;
	}

	/**
	 * In reversed codes the second part (hostCodeLength characters) comes first.
	 */
	public static CodeHelper splitCode(ActivationRecord rac, String completeAuthenticationCode) {
		ProtectionSettings settings = rac.settings;
		// responseLength sets the split point for normal codes and hostCodeLength for reversed
		// ones.
		int low = rac.responseLength;
		int high = rac.hostCodeLength;
		String fPartStr;
		String sPartStr;

		if (settings.reversed) {
			sPartStr = completeAuthenticationCode.substring(0, high);
			fPartStr = completeAuthenticationCode.substring(high);
		} else {
			fPartStr = completeAuthenticationCode.substring(0, low);
			sPartStr = completeAuthenticationCode.substring(low);
		}
		return new CodeHelper(fPartStr, sPartStr);
	}

	/**
	 * Cuts the encoded bytes into a code string of responseLength + hostCodeLength characters and
	 * splits it. Modes 0 and 1 go through splitCode. Mode 2 splits here, with the host part first
	 * unless a binary flag is off, in which case it is always first.
	 */
	public static CodeHelper splitCodeBytes(
			ActivationRecord aRec, byte[] completeAuthenticationCode) {
		ProtectionSettings settings = aRec.settings;
		String fPartStr = "";
		String sPartStr_code = "";
		int codeLength = aRec.responseLength + aRec.hostCodeLength;
		if (aRec.mode == 1) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < completeAuthenticationCode.length; i++) {
				String temp = Integer
						.toHexString(completeAuthenticationCode[i] & 0xff);
				// Reversed hex codes drop leading zeros byte by byte, so a byte below 0x10 yields
				// one character and shifts the later positions.
				if (!settings.reversed && temp.length() == 1) {
					sb.append('0');
				}
				sb.append(temp);
			}
			String strCode = sb.toString().toUpperCase();
			String intermediateCode;
			// Reversed short codes take the codeLength characters that end at index 14. Example:
			// codeLength 8 gives characters 6 to 13.
			if (settings.reversed && codeLength < 14)
				intermediateCode = strCode.substring(
						0xE - codeLength, 0xE);
			else
				intermediateCode = strCode.substring(0, codeLength);

			return splitCode(aRec, intermediateCode);
		} else if (aRec.mode == 0) {
			String intermediateCode;
			if (settings.reversed && codeLength < 14)
				intermediateCode = new String(completeAuthenticationCode, 0xE
						- codeLength, codeLength);
			else
				intermediateCode = new String(completeAuthenticationCode, 0,
						codeLength);

			return splitCode(aRec, intermediateCode);
		} else {

			// Without binary flags the 8 BCD bytes give 16 hex digits; the code is taken from
			// their end, with the host part first.
			int lowOffset = aRec.responseLength;
			int highOffset = aRec.hostCodeLength;
			int length = lowOffset + highOffset;
			String authenticationCode = "";

			if (settings.binaryTail || settings.binaryHead) {
				authenticationCode = new String(completeAuthenticationCode, 0,
						length);
				if (settings.reversed) {
					sPartStr_code = authenticationCode.substring(0, highOffset);
					fPartStr = authenticationCode.substring(highOffset);
				} else {
					fPartStr = authenticationCode.substring(0, lowOffset);
					sPartStr_code = authenticationCode.substring(lowOffset);
				}
			} else {

				String strCode = UtilitiesSDK
						.bytesToHexa(completeAuthenticationCode);
				authenticationCode = strCode.substring(strCode.length() - length);
				sPartStr_code = authenticationCode.substring(0, highOffset);
				fPartStr = authenticationCode.substring(highOffset);
			}
		}
		return new CodeHelper(fPartStr, sPartStr_code);
	}

	/**
	 * Decrypts the first 8 bytes of data with key bytes 8..15, then encrypts them with bytes 0..7,
	 * and writes the result back. The key must have at least 16 bytes or copyRange throws.
	 */
	public static void doubleBlockCipher(byte[] data, byte[] key) {
		byte[] key1 = CodeHelper.copyRange(key, 0, 8);
		byte[] key2 = CodeHelper.copyRange(key, 8, 8);

		byte[] content = null;

		if (data.length == 16) {
			content = CodeHelper.copyRange(data, 0, data.length / 2);
		} else {
			content = new byte[8];
			System.arraycopy(data, 0, content, 0, 8);
		}
		byte[] result = UtilitiesSDK.encrypt(
				(byte) 1,
				(byte) 2,
				key1,
				null,
				UtilitiesSDK.decrypt((byte) 1,
						(byte) 2, key2, null, content)
						.getOutputData()).getOutputData();

		System.arraycopy(result, 0, data, 0, result.length);

		UtilitiesSDK.resetBytesArray(key1);
		UtilitiesSDK.resetBytesArray(key2);
	}

	/**
	 * Carries the two parts of a split code and groups the static byte and number helpers used
	 * above.
	 */
	public static class CodeHelper {

		public String first;
		public String second;

		public CodeHelper(String first, String second) {
			this.first = first;
			this.second = second;
		}

		/**
		 * Maps '0'–'9', 'a'–'f' and 'A'–'F' to 0..15 and any other byte to -1. Example: 'c' (99)
		 * gives 12.
		 */
		public static byte hexCharToNibble(byte temp) {
			int value = temp;
			if (value >= 48 && value <= 57) {
				value -= 48;
			} else {
				int base = 97;
				if (value < 97 || value > 102) {
					base = 65;
					if (value < 65 || value > 70) {
						return -1;
					}
				}
				value = value - base + 10;
			}
			return (byte) value;
		}

		/**
		 * Reads exactly 4 bytes big-endian as an unsigned value. Example: 00 01 00 00 gives 65536.
		 * Null or any other length throws IllegalArgumentException.
		 */
		public static long bytesToInt(byte[] buffer) {
			if (buffer != null) {
				if (buffer.length == 4) {
					return (((long) (0xFF & buffer[0])) << 24)
							+ (((long) (0xFF & buffer[1])) << 16)
							+ (((long) (0xFF & buffer[2])) << 8)
							+ (0xFF & buffer[3]);
				}
				throw new IllegalArgumentException(
						UtilitiesSDK.xsVUhL4q6C("2FAF3C70775D2D5E8042DCF00FF86D6383C17E3494AD87C099A0"));
			}
			throw new IllegalArgumentException(
					UtilitiesSDK.xsVUhL4q6C("2FAF3C70775D2D5E8042DCF01FF07968CCD82B2585AD8BD0D5F8"));
		}

		/**
		 * Converts a decimal string in 10-digit groups taken from the right. Each group is padded
		 * to 8 characters by toBase36 and prepended, and leftover leading digits are prepended
		 * unpadded. Example: "12345678901" gives "1" followed by "8BD03835".
		 */
		public static String encodeDecimalGroups(String string_code) {

			StringBuffer output = new StringBuffer();
			for (int i = 0; i < string_code.length() / 10; i++) {
				int start = string_code.length() - 10 * (i + 1);
				String param = string_code.substring(start, start + 10);
				long lvalue = Long.parseLong(param);
				String base36 = toBase36(lvalue);
				int y;
				for (y = 0; y < 8 - base36.length(); y++) {
					output.insert(0, '0');
				}
				output.insert(y, base36);
			}

			int reminder = string_code.length() % 10;

			if (reminder != 0) {
				String finalStr = string_code.substring(0, reminder);
				long value = Long.parseLong(finalStr);
				String finalBaseValue = toBase36(value);
				output.insert(0, finalBaseValue);
			}
			return output.toString();
		}

		/**
		 * True only when every bit of bits is set in field; bits 0 is always true.
		 */
		public static boolean hasFlagBits(long field, long bits) {
			if ((field & bits) == bits)
				return true;
			return false;
		}

		/**
		 * Keeps the low 32 bits big-endian. Example: 0x100000001 gives 00 00 00 01.
		 */
		public static byte[] intToBytes(long output) {

			byte[] buffer = new byte[4];

			buffer[0] = (byte) (output >> 24);
			buffer[1] = (byte) (output >> 16);
			buffer[2] = (byte) (output >> 8);
			buffer[3] = (byte) output;

			return buffer;
		}

		/**
		 * The offset must point inside the array, so an empty source or an offset equal to the
		 * length is rejected even for length 0.
		 */
		public static byte[] copyRange(byte[] source, int offset, int length) {

			if (source == null
					|| (offset < 0 || offset >= source.length)
					|| (length < 0 || offset + length > source.length))
				throw new IllegalArgumentException(
						UtilitiesSDK
								.xsVUhL4q6C("24B83E746814280C8242D7B111F46363D1DF"));
			byte[] res = new byte[length];
			System.arraycopy(source, offset, res, 0, length);
			return res;
		}

		// Writes the value nibble by nibble.
		public static String toBase36(long value) {

			// The mask is 0x0F, so only the first 16 digits are used and the output is uppercase
			// hex. Example: 255 gives "FF". The unsigned shift ends the loop for negative values
			// too, after 16 digits.
			char[] sb = new char[64];

			int charPos = 64;
			char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7',
					'8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
					'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
					'W', 'X', 'Y', 'Z' };

			do {
				sb[--charPos] = (char) (digits[(int) (value & 0x0F)]);
				value >>>= 4;
			} while (value != 0);

			return new String(sb, charPos, (64 - charPos));
		}

		/**
		 * Returns null for null; otherwise a new array with the same bytes.
		 */
		public static byte[] copyBytes(byte[] source) {

			if (source == null) {
				return null;
			}
			byte[] res = new byte[source.length];
			System.arraycopy(source, 0, res, 0, source.length);
			return res;
		}
	}

	/**
	 * prepareOperation's result: a return code plus the parsed session, the challenge values
	 * generateCode expects, and the attempts left after a password check.
	 */
	public static class OperationResult extends DigipassResponse {

		public DigipassRecord session;
		public String[] values;
		public int attemptsLeft;

		public OperationResult(int returnCode,
				DigipassRecord session, String[] values, int attemptsLeft) {
			super(returnCode);
			this.session = session;
			this.values = values;
			this.attemptsLeft = attemptsLeft;
		}
	}

	/**
	 * Pairs the digest array, kept by reference and not copied, with the check digit generateCode
	 * places in the code.
	 */
	public static class CheckedDigest {
		public byte[] digest;
		public byte checkDigit;

		public CheckedDigest(byte[] dp1, byte checkDigit) {
			this.digest = dp1;
			this.checkDigit = (byte) checkDigit;
		}
	}

}
