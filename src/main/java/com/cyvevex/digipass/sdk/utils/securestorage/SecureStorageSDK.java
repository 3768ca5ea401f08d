/*
 * Keeps a store as one JSON object in memory and saves it to a single file laid out as salt (16),
 * check value (32), IV (16) and ciphertext. init reads the file, derives 64 bytes with PBKDF2,
 * compares the second half with the stored check value and decrypts with the first half. The put,
 * get, remove and clear calls change only memory, and write re-encrypts the whole object with a
 * fresh salt and IV, so nothing reaches the file until write is called.
 */
package com.cyvevex.digipass.sdk.utils.securestorage;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A store of string values kept in a file of the app's private files folder, encrypted with
 * AES-256 in CTR mode under a key derived from a password with PBKDF2 (HMAC-SHA256). The file holds
 * the salt, a password check value, the IV and the encrypted values. Changes are kept in memory
 * until {@link #write(String, int, Context)}.
 * <p>
 * Error codes of {@link SecureStorageSDKException}:
 * <ul>
 * <li>-4300: internal error (random generation, key derivation or cipher)</li>
 * <li>-4301: the store id is null or empty</li>
 * <li>-4302: the password is null</li>
 * <li>-4303: the iteration count is not positive</li>
 * <li>-4304: the context is null</li>
 * <li>-4305: the store can't be opened: wrong password or iteration count, or a damaged file</li>
 * <li>-4306: the store file can't be read, written or deleted</li>
 * <li>-4307: the key or the value is null</li>
 * </ul>
 */
public class SecureStorageSDK {

    private static final int SALT_LENGTH = 16;
    /**
     * CHECK_LENGTH also sets the size of the derived key's second half, so with the other two
     * lengths the file header is always 64 bytes.
     */
    private static final int CHECK_LENGTH = 32;
    private static final int IV_LENGTH = 16;

    /**
     * Fixes which file write saves to; only the id, not the context, is taken from init for that.
     */
    private final String storeId;

    /**
     * Used only by isSecureHardwareProtected; write and delete take their own context.
     */
    private final Context context;

    private JSONObject values;

    private SecureStorageSDK(String storeId, Context context, JSONObject values) {
        this.storeId = storeId;
        this.context = context;
        this.values = values;
    }

    /**
     * Opens the store, or starts an empty one when none is saved under this id.
     *
     * @param storeId
     *            the store's name, a plain file name.
     * @param password
     *            the password the store was written with.
     * @param iterations
     *            the PBKDF2 iteration count the store was written with.
     * @param context
     *            the context whose private files folder holds the store.
     * @return the opened store.
     * @throws SecureStorageSDKException
     *             if a parameter is invalid or the store can't be opened.
     */
    public static SecureStorageSDK init(String storeId, String password, int iterations, Context context)
            throws SecureStorageSDKException {
        // The id and context are validated before the password, so a bad id reports -4301 ahead of
        // -4302.
        File file = storeFile(storeId, context);
        checkPassword(password, iterations);
        // A missing file gives an empty store without checking the password against anything; the
        // first write fixes the password.
        if (!file.exists()) {
            return new SecureStorageSDK(storeId, context, new JSONObject());
        }

        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new SecureStorageSDKException(-4306, e);
        }
        if (data.length < SALT_LENGTH + CHECK_LENGTH + IV_LENGTH) {
            throw new SecureStorageSDKException(-4305);
        }
        // The derived bytes are split: 0 to 31 are the AES key and 32 to 63 the check value. The
        // salt is the file's first 16 bytes.
        byte[] key = deriveKey(password, iterations, Arrays.copyOf(data, SALT_LENGTH));
        byte[] check = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + CHECK_LENGTH);
        // A wrong password or iteration count produces different check bytes and fails here with
        // -4305, before anything is decrypted.
        if (!MessageDigest.isEqual(check, Arrays.copyOfRange(key, 32, 64))) {
            throw new SecureStorageSDKException(-4305);
        }
        // AES (3) in CTR mode (4)
        UtilitiesSDKCryptoResponse plain = UtilitiesSDK.decrypt((byte) 3, (byte) 4, Arrays.copyOf(key, 32),
                Arrays.copyOfRange(data, SALT_LENGTH + CHECK_LENGTH, SALT_LENGTH + CHECK_LENGTH + IV_LENGTH),
                Arrays.copyOfRange(data, SALT_LENGTH + CHECK_LENGTH + IV_LENGTH, data.length));
        if (plain.getReturnCode() != 0) {
            throw new SecureStorageSDKException(-4300);
        }
        // The plaintext must parse as a JSON object; otherwise the file counts as damaged (-4305).
        try {
            return new SecureStorageSDK(storeId, context,
                    new JSONObject(new String(plain.getOutputData(), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new SecureStorageSDKException(-4305, e);
        }
    }

    /**
     * Sets a value in memory; {@link #write(String, int, Context)} saves it.
     */
    public void putString(String key, String value) throws SecureStorageSDKException {
        // Only nulls are rejected; empty keys and values are stored.
        if (key == null || value == null) {
            throw new SecureStorageSDKException(-4307);
        }
        try {
            // An existing value under the key is replaced.
            values.put(key, value);
        } catch (JSONException e) {
            throw new SecureStorageSDKException(-4300, e);
        }
    }

    /**
     * @return the value stored under the key, or null when there is none.
     */
    public String getString(String key) throws SecureStorageSDKException {
        if (key == null) {
            throw new SecureStorageSDKException(-4307);
        }
        // A key that is absent gives null.
        return values.optString(key, null);
    }

    /**
     * Removes a value in memory; {@link #write(String, int, Context)} saves the change.
     */
    public void remove(String key) throws SecureStorageSDKException {
        if (key == null) {
            throw new SecureStorageSDKException(-4307);
        }
        // Removing a key that is absent does nothing.
        values.remove(key);
    }

    /**
     * Removes every value in memory; {@link #write(String, int, Context)} saves the change.
     */
    public void clear() {
        // The previous object is simply dropped; the file keeps the old values until write.
        values = new JSONObject();
    }

    /**
     * Encrypts the values with a fresh salt and IV and saves them under this store's id.
     *
     * @param password
     *            the password that will open the store.
     * @param iterations
     *            the PBKDF2 iteration count that will open the store.
     * @param context
     *            the context whose private files folder holds the store.
     * @throws SecureStorageSDKException
     *             if a parameter is invalid or the store can't be saved.
     */
    public void write(String password, int iterations, Context context) throws SecureStorageSDKException {
        File file = storeFile(storeId, context);
        checkPassword(password, iterations);
        // A new salt and IV on every write mean the same values give different file bytes each
        // time, and a different password or iteration count can be set here.
        byte[] salt = random(SALT_LENGTH);
        byte[] iv = random(IV_LENGTH);
        byte[] key = deriveKey(password, iterations, salt);
        // AES (3) in CTR mode (4)
        UtilitiesSDKCryptoResponse encrypted = UtilitiesSDK.encrypt((byte) 3, (byte) 4, Arrays.copyOf(key, 32), iv,
                values.toString().getBytes(StandardCharsets.UTF_8));
        if (encrypted.getReturnCode() != 0) {
            throw new SecureStorageSDKException(-4300);
        }
        // For example, {"a":"b"} is 9 bytes, so the file is 64 + 9 = 73 bytes.
        byte[] data = new byte[SALT_LENGTH + CHECK_LENGTH + IV_LENGTH + encrypted.getOutputData().length];
        System.arraycopy(salt, 0, data, 0, SALT_LENGTH);
        // The check value is stored unencrypted so init can compare it before decrypting.
        System.arraycopy(key, 32, data, SALT_LENGTH, CHECK_LENGTH);
        System.arraycopy(iv, 0, data, SALT_LENGTH + CHECK_LENGTH, IV_LENGTH);
        System.arraycopy(encrypted.getOutputData(), 0, data, SALT_LENGTH + CHECK_LENGTH + IV_LENGTH,
                encrypted.getOutputData().length);
        try {
            // Files.write with default options creates or truncates the file and replaces its
            // whole content.
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new SecureStorageSDKException(-4306, e);
        }
    }

    /**
     * @return true if the device keeps keys in secure hardware (a hardware-backed keystore).
     */
    public boolean isSecureHardwareProtected() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE);
    }

    /**
     * Deletes the saved store; nothing happens when none is saved under this id.
     *
     * @param storeId
     *            the store's name.
     * @param context
     *            the context whose private files folder holds the store.
     * @throws SecureStorageSDKException
     *             if a parameter is invalid or the file can't be deleted.
     */
    public static void delete(String storeId, Context context) throws SecureStorageSDKException {
        File file = storeFile(storeId, context);
        // A missing file is not an error; a delete that fails gives -4306.
        if (file.exists() && !file.delete()) {
            throw new SecureStorageSDKException(-4306);
        }
    }

    private static File storeFile(String storeId, Context context) throws SecureStorageSDKException {
        if (storeId == null || storeId.isEmpty()) {
            throw new SecureStorageSDKException(-4301);
        }
        if (context == null) {
            throw new SecureStorageSDKException(-4304);
        }
        // For example, the id "wallet" maps to wallet.store in the app's files folder.
        return new File(context.getFilesDir(), storeId + ".store");
    }

    /**
     * An empty password is accepted; only null is rejected, and the iteration count must be at
     * least 1.
     */
    private static void checkPassword(String password, int iterations) throws SecureStorageSDKException {
        if (password == null) {
            throw new SecureStorageSDKException(-4302);
        }
        if (iterations <= 0) {
            throw new SecureStorageSDKException(-4303);
        }
    }

    // PBKDF2 with HMAC-SHA256 (3): the AES key, then the password check value
    private static byte[] deriveKey(String password, int iterations, byte[] salt) throws SecureStorageSDKException {
        // The password is encoded as UTF-8, and 32 + 32 = 64 bytes are derived. The same password,
        // iteration count and salt always give the same bytes, which is what lets init open a file
        // that write saved.
        UtilitiesSDKCryptoResponse key = UtilitiesSDK.deriveKey((byte) 3, password.getBytes(StandardCharsets.UTF_8),
                salt, iterations, 32 + CHECK_LENGTH);
        if (key.getReturnCode() != 0) {
            throw new SecureStorageSDKException(-4300);
        }
        return key.getOutputData();
    }

    private static byte[] random(int size) throws SecureStorageSDKException {
        // Salt and IV come from UtilitiesSDK's random generator, and any failure becomes -4300.
        UtilitiesSDKCryptoResponse random = UtilitiesSDK.generateRandomByteArray(size);
        if (random.getReturnCode() != 0) {
            throw new SecureStorageSDKException(-4300);
        }
        return random.getOutputData();
    }
}
