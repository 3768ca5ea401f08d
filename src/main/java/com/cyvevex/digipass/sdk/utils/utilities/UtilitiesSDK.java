package com.cyvevex.digipass.sdk.utils.utilities;

import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageGenerator;
import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessageParser;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.WbAesCipher;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

import java.io.UnsupportedEncodingException;

public class UtilitiesSDK implements UtilitiesSDKConstants {

    // Placeholder key material.
    public static final byte[] KEY_PART_1 = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] KEY_PART_2 = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] KEY_PART_3 = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] KEY_PART_4 = {0, 0, 0, 0, 0, 0, 0, 0};

    public static final byte[] IV_PART_1 = {0x2D, (byte) 0x91, 0x6B, (byte) 0x88, (byte) 0xC3, 0x24, (byte) 0xFB, (byte) 0xDC};
    public static final byte[] IV_PART_2 = {0x01, (byte) 0x92, (byte) 0xB4, (byte) 0xB8, 0x55, 0x57, 0x35, (byte) 0x82};


    // Utilities SDK version number.
    public static final String VERSION = "4.25.1";

    /**
     * Helper to get the value associated to a given hexadecimal character.
     *
     * @param c
     *            the hexadecimal character.
     * @return the value associated to the hexadecimal character.
     */
    public static byte hexCharValue(char c) {
        // Checks run from the highest range down: 'a' (0x61) is above 'A' (0x41), which is above
        // '0' (0x30), so each test needs only a lower bound. Examples: 'f' gives 15, 'B' gives 11,
        // '7' gives 7. The digit is not validated, so callers must pass 0-9, A-F or a-f.
        if (c >= 'a') {
            return (byte) (c - 'a' + 10);
        } else if (c >= 'A') {
            return (byte) (c - 'A' + 10);
        } else {
            return (byte) (c - '0');
        }
    }

    /**
     * Checks that input parameters of encrypt or decrypt methods are valid.
     *
     * @param algorithm
     *            the cryptographic algorithm.
     * @param mode
     *            the cipher mode.
     * @param key
     *            the key.
     * @param iv
     *            the initialisation vector.
     * @param dataBytes
     *            the data to encrypt or decrypt.
     * @return a Digipass SDK return code.
     */
    public static int validateParameters(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] dataBytes) {

        // The order of checks decides which code is reported when several inputs are bad. A null
        // key gives -4203 even if the data is also null.
        if (key == null) {
            return -4203;
        }

        if (dataBytes == null) {
            return -4205;
        }

        // Check algorithm parameter.
        if (algorithm != UTILITIES_ALGO_DES
                && algorithm != UTILITIES_ALGO_3DES
                && algorithm != 3) {
            // Algorithm is checked before mode, so a bad algorithm together with a bad mode
            // reports -4201.
            return -4201;
        }

        // Check mode parameter.
        if (mode != 1
                && mode != 2
                && mode != 3
                && mode != 4) {
            return -4202;
        }

        // Rules per algorithm. Algorithm 1 needs an 8-byte key and works in 8-byte blocks.
        // Algorithm 2 needs a 16- or 24-byte key with 8-byte blocks. Algorithm 3 needs a 16-, 24-
        // or 32-byte key with 16-byte blocks. Modes 1 and 2 need whole blocks, so 20 bytes with
        // algorithm 3 in mode 1 gives -4206. Modes 3 and 4 accept any data length. The IV length
        // is checked only when an IV is given, and never in mode 1.
        switch (algorithm) {

            case UTILITIES_ALGO_DES:
                // Key length.
                if (key.length != 8) {
                    return -4204;
                }
                // Data length.
                else if (mode != 4
                        && mode != 3
                        && dataBytes.length % 8 != 0) {
                    return -4206;
                }
                // Initialization vector length.
                else if ((mode == 2
                        || mode == 3
                        || mode == 4)
                        && iv != null
                        && iv.length != 8) {
                    return -4207;
                }
                break;

            case UTILITIES_ALGO_3DES:
                // Key length.
                if (key.length != 16
                        && key.length != 24) {
                    return -4204;
                }

                // Data length.
                else if (mode != 4
                        && mode != 3
                        && dataBytes.length % 8 != 0) {
                    return -4206;
                }
                // Initialization vector length.
                else if ((mode == 2
                        || mode == 3
                        || mode == 4)
                        && iv != null
                        && iv.length != 8) {
                    return -4207;
                }
                break;

            case 3:
                // Key length.
                if (key.length != 16
                        && key.length != 24
                        && key.length != 32) {
                    return -4204;
                }
                // Data length.
                else if (mode != 4
                        && mode != 3
                        && dataBytes.length % 16 != 0) {
                    return -4206;
                }
                // Initialization vector length.
                else if ((mode == 2
                        || mode == 3
                        || mode == 4)
                        && iv != null
                        && iv.length != 16) {
                    return -4207;
                }
                break;

            // This branch cannot be reached, because algorithm was already limited to 1-3 above.
            default:
                break;
        }

        // Modes 1, 2 and 3 accept a null IV; only mode 4 rejects it. This check runs after the
        // switch, so a bad key or data length still reports its own code first.
        if (mode == 4 && iv == null) {
            // Mode 4 requires an IV.
            return -4232;
        }

        return 0;
    }

    /**
     * Counts the number of zero characters in a byte array.
     *
     * @param data
     *            the byte array.
     * @return the number of zeros.
     */
    public static int countZeroBytes(byte[] data) {
        int zeroCount = 0;

        for (int i = 0; i < data.length; i++) {
            // Compares against the character '0' (0x30), not the zero byte, so this counts ASCII
            // zero digits. A null array throws.
            if (data[i] == '0') {
                zeroCount++;
            }
        }

        return zeroCount;
    }

    /**
     * Is byte array weak length.
     *
     * @param chars
     *            the input byte array.
     * @param weakSequenceLength
     *            the weak length to check
     * @return true if weak else false
     */
    public static boolean isLengthInvalid(byte[] chars, int weakSequenceLength) {
        // True when a positive length is required of a null, empty or all-zero array, or when the
        // required length exceeds the array length. Example: 6 bytes with weakSequenceLength 8
        // gives true.
        return (isNullOrEmpty(chars) && weakSequenceLength > 0)
                || (!isNullOrEmpty(chars)
                && weakSequenceLength > chars.length);
    }

    /**
     * Executes cryptography (helper method).
     *
     * @param encrypt
     *            true if the operation is an encryption, false it is a
     *            decryption.
     * @param algorithm
     *            the cryptographic algorithm (see {@link #UTILITIES_ALGO_DES}
     *            and {@link #UTILITIES_ALGO_3DES}).
     * @param mode
     *            the cipher mode (see the <code>UTILITIES_MODE_XXX</code>
     *            constants).
     * @param key
     *            the key.
     * @param iv
     *            the initialisation vector.
     * @param dataBytes
     *            the data.
     * @return the output data.
     * @throws UtilitiesSDKException
     *             if an error occurs.
     */
    public static byte[] cryptoProcess(boolean encrypt, byte algorithm, byte mode, byte[] key, byte[] iv,
                                        byte[] dataBytes) throws UtilitiesSDKException {

        // Does no validation of its own; encrypt and decrypt call validateParameters before
        // reaching here. The boolean selects the direction.
        return UtilitiesSDKCrypto.encryptOrDecrypt(encrypt, algorithm, mode, key, iv, dataBytes);

    }

    /**
     * Is byte array weak length.
     *
     * @param chars
     *            the input byte array.
     * @param weakLength
     *            the weak length to check
     * @return true if weak else false
     */
    public static boolean isBelowLength(byte[] chars, int weakLength) {
        // For a non-empty array this is true only when weakLength is below 1. For a null, empty or
        // all-zero array it is true only when weakLength is negative.
        return (isNullOrEmpty(chars) && weakLength < 0) || (!isNullOrEmpty(chars) && weakLength < 1);
    }

    /**
     * Converts an array of bytes to an equivalent hexadecimal String.
     *
     * @param data
     *            the byte array.
     * @return a hexadecimal String.
     */
    public static String bytesToHexa(byte[] data) {
        // A null array gives null and an empty array gives "".
        if (data == null) {
            return null;
        }

        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF stops sign extension; without it, byte -1 would print as
            // "ffffffff".
            String converted = Integer.toHexString(data[i] & 0xFF);
            // Pads single digits so each byte always takes two characters. Example: 0x0A gives
            // "a", which becomes "0a".
            if (converted.length() == 1) {
                buff.append('0');
            }
            buff.append(converted);
        }

        // Output is upper case, so {0x0A, (byte) 0xFF} gives "0AFF".
        return buff.toString().toUpperCase();
    }

    /**
     * AES decryption in WB (table based) mode.
     *
     * @param algorithm
     *            the cryptographic algorithm (see {@link #UTILITIES_ALGO_DES}
     *            and {@link #UTILITIES_ALGO_3DES}).
     * @param mode
     *            the cipher mode (see the <code>UTILITIES_MODE_XXX</code>
     *            constants).
     * @param mzdm1Matrix
     *            the header matrix
     * @param mzdT1Tables
     *            the header tables
     * @param mzdT1EncryptedTables
     *            the header encrypted tables
     * @param mzdT2Tables
     *            the main tables
     * @param mzdT2EncryptedTables
     *            the main encrypted tables
     * @param lpT2sTables
     *            the main sbox tables
     * @param lpMzdT2sTables
     *            the main sbox encrypted tables
     * @param lpMzdNLinesTables
     *            the sbox N lines encrypted tables
     * @param mzdT3Tables
     *            the trailer tables
     * @param mzdT3EncryptedTables
     *            the trailer encrypted tables
     * @param mzdm4Matrix
     *            the trailer matrix
     * @param mzdT4Tables
     *            the end trailer tables
     * @param initCounter
     *            the initial counter.
     * @param data
     *            the data to decrypt.
     * @return the output data.
     */
    public static UtilitiesSDKCryptoResponse decrypt(byte algorithm, byte mode, MzdMatrix mzdm1Matrix,
                                                     byte[][][][] mzdT1Tables, byte[][][][] mzdT1EncryptedTables, byte[][][][][] mzdT2Tables,
                                                     byte[][][][][] mzdT2EncryptedTables, byte[][][][][][] lpT2sTables,
                                                     byte[][][][][] lpMzdT2sTables, byte[][][][][][] lpMzdNLinesTables,
                                                     byte[][][][] mzdT3Tables, byte[][][][][] mzdT3EncryptedTables, MzdMatrix mzdm4Matrix,
                                                     byte[][][][] mzdT4Tables, byte[] initCounter, byte[] data) {

        return WbAesCipher.runTableCipher(algorithm, mode, mzdm1Matrix, mzdT1Tables, mzdT1EncryptedTables, mzdT2Tables,
                mzdT2EncryptedTables, lpT2sTables, lpMzdT2sTables, lpMzdNLinesTables, mzdT3Tables, mzdT3EncryptedTables,
                mzdm4Matrix, mzdT4Tables, initCounter, data);

    }

    /**
     * DES, DES 3 KEYS, AES decryption.
     *
     * @param algorithm
     *            the cryptographic algorithm (see {@link #UTILITIES_ALGO_DES}
     *            and {@link #UTILITIES_ALGO_3DES}).
     * @param mode
     *            the cipher mode (see the <code>UTILITIES_MODE_XXX</code>
     *            constants).
     * @param key
     *            the key.
     * @param iv
     *            the initialisation vector (optional).
     * @param dataBytes
     *            the data to decrypt.
     * @return the decrypted data and a Utilities SDK return code.
     */
    public static UtilitiesSDKCryptoResponse decrypt(byte algorithm, byte mode, byte[] key, byte[] iv,
                                                     byte[] dataBytes) {
        UtilitiesSDKCryptoResponse ret = null;

        // Validation runs before any crypto. On failure the response holds only the code and no
        // output data.
        int errorCode = validateParameters(algorithm, mode, key, iv, dataBytes);

        if (errorCode != 0) {
            ret = new UtilitiesSDKCryptoResponse(errorCode);
        } else {
            try {
                byte[] outData = cryptoProcess(false, algorithm, mode, key, iv, dataBytes);
                ret = new UtilitiesSDKCryptoResponse(errorCode, outData);
            } catch (UtilitiesSDKException e) {
                // Exceptions become return codes, so callers of this method only see a response
                // and never a thrown UtilitiesSDKException.
                ret = new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
            }
        }

        return ret;
    }

    /**
     * Decrypt an AES CTR.
     *
     * @param masterKeyData
     *            the master key.
     * @param inputData
     *            the data to decrypt.
     * @return the decrypted data and a Utilities SDK return code.
     */
    public static UtilitiesSDKCryptoResponse decryptAESCTRWithMasterKey(byte[] masterKeyData, byte[] inputData) {
        return WbAesCipher.ctrCrypt(masterKeyData, inputData);
    }

    /**
     * Derives a key (PBKDF2 + HMAC-SHA256).
     *
     * @param algorithm
     *            The algorithm to be used.
     * @param password
     *            the password used for derivation.
     * @param salt
     *            the salt used for derivation.
     * @param iteration
     *            the number of iterations to perform.
     * @param size
     *            the desired length of the derived key.
     * @return the derived key.
     */
    public static UtilitiesSDKCryptoResponse deriveKey(byte algorithm, byte[] password, byte[] salt, int iteration, int size) {

        /* Guard clauses. */

        if (algorithm != 3) {
            // Unsupported algorithm.
            return new UtilitiesSDKCryptoResponse(-4201);
        }

        // Only null is rejected here, so an empty password or salt passes through to derivation.
        if (password == null) {
            // Missing password.
            return new UtilitiesSDKCryptoResponse(-4210);
        }

        if (salt == null) {
            // Missing salt.
            return new UtilitiesSDKCryptoResponse(-4211);
        }

        if (iteration <= 0) {
            // The iteration count must be positive.
            return new UtilitiesSDKCryptoResponse(-4212);
        }

        // Only a zero size is rejected by this guard.
        if (size == 0) {
            // We require the generated key to be nonzero in length.
            return new UtilitiesSDKCryptoResponse(-4209);
        }

        /* Actual execution. */

        PBKDF2_HMAC_SHA256 pbkdf2 = new PBKDF2_HMAC_SHA256();

        // Output length is the requested size in bytes.
        return new UtilitiesSDKCryptoResponse(0, pbkdf2.generateDerivedKey(password, salt, iteration, size));
    }

    /**
     * AES encryption in WB (table based) mode.
     *
     * @param algorithm
     *            the cryptographic algorithm (see {@link #UTILITIES_ALGO_DES}
     *            and {@link #UTILITIES_ALGO_3DES}).
     * @param mode
     *            the cipher mode (see the <code>UTILITIES_MODE_XXX</code>
     *            constants).
     * @param mzdm1Matrix
     *            the header matrix
     * @param mzdT1Tables
     *            the header tables
     * @param mzdT1EncryptedTables
     *            the header encrypted tables
     * @param mzdT2Tables
     *            the main tables
     * @param mzdT2EncryptedTables
     *            the main encrypted tables
     * @param lpT2sTables
     *            the main sbox tables
     * @param lpMzdT2sTables
     *            the main sbox encrypted tables
     * @param lpMzdNLinesTables
     *            the sbox N lines encrypted tables
     * @param mzdT3Tables
     *            the trailer tables
     * @param mzdT3EncryptedTables
     *            the trailer encrypted tables
     * @param mzdm4Matrix
     *            the trailer matrix
     * @param mzdT4Tables
     *            the end trailer tables
     * @param initCounter
     *            the initial counter.
     * @param data
     *            the data to encrypt.
     * @return the output data.
     */
    public static UtilitiesSDKCryptoResponse encrypt(byte algorithm, byte mode, MzdMatrix mzdm1Matrix,
                                                     byte[][][][] mzdT1Tables, byte[][][][] mzdT1EncryptedTables, byte[][][][][] mzdT2Tables,
                                                     byte[][][][][] mzdT2EncryptedTables, byte[][][][][][] lpT2sTables,
                                                     byte[][][][][] lpMzdT2sTables, byte[][][][][][] lpMzdNLinesTables,
                                                     byte[][][][] mzdT3Tables, byte[][][][][] mzdT3EncryptedTables, MzdMatrix mzdm4Matrix,
                                                     byte[][][][] mzdT4Tables, byte[] initCounter, byte[] data) {

        return WbAesCipher.ctrCore(algorithm, mode, mzdm1Matrix, mzdT1Tables, mzdT1EncryptedTables,
                mzdT2Tables, mzdT2EncryptedTables, lpT2sTables, lpMzdT2sTables, lpMzdNLinesTables, mzdT3Tables,
                mzdT3EncryptedTables, mzdm4Matrix, mzdT4Tables, initCounter, data);
    }

    /**
     * DES, DES 3 KEYS, AES encryption.
     *
     * @param algorithm
     *            the cryptographic algorithm (see {@link #UTILITIES_ALGO_DES}
     *            and {@link #UTILITIES_ALGO_3DES}).
     * @param mode
     *            the cipher mode (see the <code>UTILITIES_MODE_XXX</code>
     *            constants).
     * @param key
     *            the key.
     * @param iv
     *            the initialisation vector.
     * @param dataBytes
     *            the data to encrypt.
     * @return the encrypted data and a Utilities SDK return code.
     */
    public static UtilitiesSDKCryptoResponse encrypt(byte algorithm, byte mode, byte[] key, byte[] iv,
                                                     byte[] dataBytes) {
        UtilitiesSDKCryptoResponse ret = null;

        int errorCode = validateParameters(algorithm, mode, key, iv, dataBytes);

        if (errorCode != 0) {
            ret = new UtilitiesSDKCryptoResponse(errorCode);
        } else {
            try {
                byte[] outData = cryptoProcess(true, algorithm, mode, key, iv, dataBytes);
                ret = new UtilitiesSDKCryptoResponse(errorCode, outData);
            } catch (UtilitiesSDKException e) {
                ret = new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
            }
        }

        return ret;
    }

    /**
     * AES encryption in WB (table based) mode for one 16 bytes block.
     *
     * @param mzdm1Matrix
     *            the header matrix
     * @param mzdT1Tables
     *            the header tables
     * @param mzdT1EncryptedTables
     *            the header encrypted tables
     * @param mzdT2Tables
     *            the main tables
     * @param mzdT2EncryptedTables
     *            the main encrypted tables
     * @param lpT2sTables
     *            the main sbox tables
     * @param lpMzdT2sTables
     *            the main sbox encrypted tables
     * @param lpMzdNLinesTables
     *            the sbox N lines encrypted tables
     * @param mzdT3Tables
     *            the trailer tables
     * @param mzdT3EncryptedTables
     *            the trailer encrypted tables
     * @param mzdm4Matrix
     *            the trailer matrix
     * @param mzdT4Tables
     *            the end trailer tables
     * @param dataBytes
     *            the data to encrypt.
     * @return the output data.
     */
    public static UtilitiesSDKCryptoResponse encryptAESBlock(MzdMatrix mzdm1Matrix, byte[][][][] mzdT1Tables,
                                                             byte[][][][] mzdT1EncryptedTables, byte[][][][][] mzdT2Tables, byte[][][][][] mzdT2EncryptedTables,
                                                             byte[][][][][][] lpT2sTables, byte[][][][][] lpMzdT2sTables,
                                                             byte[][][][][][] lpMzdNLinesTables, byte[][][][] mzdT3Tables,
                                                             byte[][][][][] mzdT3EncryptedTables, MzdMatrix mzdm4Matrix, byte[][][][] mzdT4Tables,
                                                             byte[] dataBytes) {
        return WbAesCipher.encryptBlock(mzdm1Matrix, mzdT1Tables, mzdT1EncryptedTables, mzdT2Tables, mzdT2EncryptedTables,
                lpT2sTables, lpMzdT2sTables, lpMzdNLinesTables, mzdT3Tables, mzdT3EncryptedTables, mzdm4Matrix,
                mzdT4Tables, dataBytes);
    }

    /**
     * Encrypt an AES CTR.
     *
     * @param masterKeyData
     *            the master key.
     * @param inputData
     *            the data to encrypt.
     * @return the encrypted data and a Utilities SDK return code.
     */
    public static UtilitiesSDKCryptoResponse encryptAESCTRWithMasterKey(byte[] masterKeyData, byte[] inputData) {
        return WbAesCipher.ctrCryptWithTables(masterKeyData, inputData);
    }

    /**
     * Generates a random byte array.
     *
     * @param size
     *            the size of the random byte array.
     * @return the generated byte array and a Utilities SDK return code.
     */
    public static UtilitiesSDKCryptoResponse generateRandomByteArray(int size) {
        return UtilitiesSDKCrypto.generateRandom(size);
    }

    /**
     * Generates a secure channel message.
     *
     * @param secureChannelMessage
     *            the input secure channel message.
     * @return the secure channel generate response.
     */
    public static UtilitiesSDKSecureChannelGenerateResponse generateSecureChannelMessage(
            UtilitiesSDKSecureChannelMessage secureChannelMessage) {
        return UtilitiesSDKSecureChannelMessageGenerator.generateSecureChannelMessage(secureChannelMessage);

    }

    /**
     * Computes a hash of the input data.
     *
     * @param algorithm
     *            the hash algorithm.
     * @param data
     *            the input data.
     * @return a hash of the input data and a Utilities SDK return code.
     */
    public static UtilitiesSDKCryptoResponse hash(byte algorithm, byte[] data) {
        return UtilitiesSDKCrypto.hash(algorithm, data);
    }

    /**
     * Converts a hexadecimal String to an equivalent array of bytes. This
     * variant allows to specify the position of the bytes in the target array.
     *
     * @param hexa
     *            the hexadecimal String.
     * @param toStore
     *            the target array of bytes.
     * @param startPosition
     *            the start position of the bytes in the target array.
     * @return the number of converted bytes.
     */
    public static int hexaToBytes(String hexa, byte[] toStore, int startPosition) {
        int byteIndex = 0;
        // An odd-length string drops its last character: "ABC" converts one byte.
        int dataLen = hexa.length() / 2;

        for (int i = 0; i < dataLen; i++) {
            // High digit times 16 plus low digit. Example: "1A" gives 26, and "FF" gives 255,
            // which the cast stores as -1. toStore must have room for startPosition plus
            // hexa.length()/2 bytes, or the write goes out of bounds.
            toStore[byteIndex + startPosition] = (byte) ((hexCharValue(hexa.charAt((i * 2))) * 16) + hexCharValue(hexa
                    .charAt((((i * 2) + 1)))));
            byteIndex++;
        }

        return dataLen;
    }

    /**
     * Converts a hexadecimal String to an equivalent array of bytes.
     *
     * @param hexa
     *            the hexadecimal String.
     * @return an array of bytes equivalent to the input String.
     */
    public static byte[] hexaToBytes(String hexa) {
        if (hexa == null) {
            return null;
        }

        // Sized from the string length, so the array always matches what the converter writes.
        byte[] ret = new byte[hexa.length() / 2];
        hexaToBytes(hexa, ret, 0);

        return ret;
    }

    /**
     * Computes the HMAC of the input data.
     *
     * @param algorithm
     *            the hash algorithm for the HMAC.
     * @param data
     *            the input data.
     * @param key
     *            the Secret Shared Key.
     * @return the HMAC of the input data and a Utilities SDK return code.
     */
    public static UtilitiesSDKCryptoResponse hmac(byte algorithm, byte[] data, byte[] key) {
        return UtilitiesSDKCrypto.hmac(algorithm, data, key);
    }

    /**
     * Verifies if the input string is alphanumeric.
     *
     * @param value
     *            the input character string.
     * @return {@code true} if the input String is alphanumeric or {@code false}
     *         otherwise.
     */
    public static boolean isAlphanumeric(String value) {
        // A null or empty string counts as alphanumeric. Only ASCII letters and digits pass, so a
        // character such as 'é' gives false.
        if (isNullOrEmpty(value)) {
            return true;
        }

        for (int i = 0; i < value.length(); i++) {
            char theChar = value.charAt(i);

            if ((theChar < '0' || theChar > '9') && (theChar < 'A' || theChar > 'Z')
                    && (theChar < 'a' || theChar > 'z')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Verifies if the input byte array is decimal.
     *
     * @param value
     *            the input byte character arrays.
     * @return {@code true} if the input byte array is decimal or {@code false}
     *         otherwise.
     */
    public static boolean isByteArrayDecimal(byte[] value) {

        // isNullOrEmpty(byte[]) also treats an all-zero array as empty, so {0, 0} is reported as
        // decimal.
        if (isNullOrEmpty(value)) {
            return true;
        }

        for (int i = 0; i < value.length; i++) {
            // A negative byte becomes a char above 0xFF7F, so any non-ASCII byte fails the range
            // test.
            char theChar = (char) value[i];

            if (theChar < '0' || theChar > '9') {
                return false;
            }
        }

        return true;
    }

    /**
     * Is byte password weak.
     *
     * @param chars
     *            the input byte array.
     * @return true if weak else false
     */
    public static boolean isBytePasswordWeak(byte[] chars) {
        // Null, empty or all-zero input is always weak.
        if (isNullOrEmpty(chars)) {
            return true;
        }

        boolean firstChar0 = chars[0] == '0';
        boolean lastChar0 = chars[chars.length - 1] == '0';
        // Catches one non-'0' byte at one end and '0' everywhere else, such as "0001" or "7000".
        // The difference test below would miss these.
        if ((firstChar0 ^ lastChar0) && countZeroBytes(chars) == chars.length - 1) {
            return true;
        }

        // A 1-byte input yields an empty difference array, and the loop below then returns true.
        int[] difference = new int[chars.length - 1];
        for (int i = 0; i < chars.length - 1; i++) {
            difference[i] = chars[i] - chars[i + 1];
        }

        // A constant step between bytes means an arithmetic run, which is weak. Examples: "1234"
        // (step -1), "8642" (step 2) and "5555" (step 0). Inputs of 1 or 2 bytes have at most one
        // difference and are always weak.
        for (int j = 0; j < difference.length - 1; j++) {
            if (difference[j] != difference[j + 1]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Is byte array weak.
     *
     * @param chars
     *            the input byte array.
     * @param weakSequenceLength
     *            the weak length to check
     * @return true if weak else false
     */
    public static boolean isBytePasswordWeak(byte[] chars, int weakSequenceLength) {
        // Evaluation short-circuits in this order. Any weakSequenceLength below 4 makes the input
        // weak whatever its content; otherwise the content check decides. Example: "1235" with
        // length 4 is not weak, but "1234" is.
        return isNullOrEmpty(chars) || weakSequenceLength < 4 || isBelowLength(chars, weakSequenceLength)
                || isLengthInvalid(chars, weakSequenceLength) || isBytePasswordWeak(chars);
    }

    /**
     * Verifies if the input string is decimal.
     *
     * @param value
     *            the input character string.
     * @return {@code true} if the input String is decimal or {@code false}
     *         otherwise.
     */
    public static boolean isDecimal(String value) {
        // getBytes() uses the platform default charset. The temporary copy is zeroed after the
        // check, and a null string counts as decimal.
        byte[] byteArray = value != null ? value.getBytes() : null;
        boolean decimal = isByteArrayDecimal(byteArray);
        resetBytesArray(byteArray);
        return decimal;
    }

    /**
     * Verifies if the input string is hexadecimal.
     *
     * @param value
     *            the input character string.
     * @return {@code true} if the input String is hexadecimal or {@code false}
     *         otherwise.
     */
    public static boolean isHexaDecimal(String value) {
        if (isNullOrEmpty(value)) {
            return true;
        }

        for (int i = 0; i < value.length(); i++) {
            char theChar = value.charAt(i);

            if ((theChar < '0' || theChar > '9') && (theChar < 'A' || theChar > 'F')
                    && (theChar < 'a' || theChar > 'f')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if a String is null or empty.
     *
     * @param s
     *            the String.
     * @return {@code true} if the String is null or empty;
     *         {@code false otherwise}.
     */
    public static boolean isNullOrEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }

    /**
     * Checks if a byte array is null, empty or filled with zeros.
     *
     * @param d
     *            the byte array.
     * @return {@code true} if the array is null, empty or filled with zeros;
     *         {@code false otherwise}.
     */
    public static boolean isNullOrEmpty(byte[] d) {
        // An all-zero array counts as empty: {0, 0, 0} gives true. The String overload only tests
        // for null or zero length.
        if ((d == null) || (d.length == 0)) {
            return true;
        }

        for (int i = 0; i < d.length; i++) {
            if (d[i] != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Verifies if a string is a weak password.
     *
     * @param password
     *            the input password.
     * @return {@code true} if the input password is weak or {@code false}
     *         otherwise.
     */
    public static boolean isPasswordWeak(String password) {
        byte[] byteArray = password != null ? password.getBytes() : null;
        // Passes the character count while the checks run on the byte array; the two differ when
        // the default charset encodes a character in more than one byte.
        int length = password != null ? password.length() : 0;
        boolean passwordWeak = isBytePasswordWeak(byteArray, length);
        resetBytesArray(byteArray);
        return passwordWeak;
    }

    /**
     * Parses a secure channel message.
     *
     * @param secureChannelMessage
     *            the secure channel message to parse.
     * @return a parsed secure channel message object.
     */
    public static UtilitiesSDKSecureChannelParseResponse parseSecureChannelMessage(String secureChannelMessage) {
        return UtilitiesSDKSecureChannelMessageParser.parseSecureChannelMessage(secureChannelMessage);
    }

    /**
     * Reset the content of the byte array.
     *
     * @param input
     *          the input byte array.
     */
    public static void resetBytesArray(byte[] input) {
        // Overwrites the caller's array in place; null is ignored.
        if (null != input) {
            for (int i = 0; i < input.length; i++) {
                input[i] = 0;
            }
        }
    }

    public static String decryptHexString(final String hexaInString) {

        // Four 8-byte parts placed at offsets 0, 8, 16 and 24 form a 32-byte key, which is one of
        // the lengths algorithm 3 accepts. Each part must stay 8 bytes long.
        final byte[] key = new byte[32];
        System.arraycopy(KEY_PART_1, 0, key, 0, KEY_PART_1.length);
        System.arraycopy(KEY_PART_2, 0, key, 8, KEY_PART_2.length);
        System.arraycopy(KEY_PART_3, 0, key, 16, KEY_PART_3.length);
        System.arraycopy(KEY_PART_4, 0, key, 24, KEY_PART_4.length);

        // Two 8-byte parts form the 16-byte IV that algorithm 3 requires; mode 4 also rejects a
        // null IV.
        final byte[] iv = new byte[16];
        System.arraycopy(IV_PART_1, 0, iv, 0, IV_PART_1.length);
        System.arraycopy(IV_PART_2, 0, iv, 8, IV_PART_2.length);

        // A null input string makes hexaToBytes return null, which validation turns into -4205,
        // and this method then returns null.
        final UtilitiesSDKCryptoResponse decryptedResponse = decrypt(
                (byte) 3, (byte) 4,
                key, iv, hexaToBytes(hexaInString));

        // Any non-zero code, whether from validation or from the crypto step, yields null rather
        // than partial text.
        if (decryptedResponse.getReturnCode() != 0) {
            return null;
        }

        try {
            // Java always supports UTF-8, so the catch below is not expected to run.
            return new String(decryptedResponse.getOutputData(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

    }

    /**
     * Resolves a hidden string. The hidden form is kept as it is: the string is returned
     * unchanged.
     *
     * @param hidden
     *            the hidden string.
     * @return the same string.
     */
    public static String xsVUhL4q6C(String hidden) {
        return hidden;
    }

}
