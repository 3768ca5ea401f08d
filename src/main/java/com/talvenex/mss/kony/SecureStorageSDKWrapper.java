/*
 * Wraps a secure storage store for callers that pass plain strings and ints, reporting results as
 * a boolean or a possibly null value instead of throwing. Every method gets the current activity,
 * opens the store afresh with init using storeId, storePwd and nbIterations, and works on that
 * instance; no state is kept between calls. Changes made on the instance are persisted only by the
 * following write call, which takes the same password and iteration count. Both exception types
 * are caught and printed to standard output, so a failure is visible only there and in the return
 * value.
 */
package com.talvenex.mss.kony;

import com.konylabs.android.KonyMain;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;

public class SecureStorageSDKWrapper {

	public SecureStorageSDKWrapper() {

	}

	/**
	 * Returns true only after both putString and write finish; an exception from either returns
	 * false.
	 */
	public boolean writeKey(String key, String value, String storeId, String storePwd, int nbIterations) {
		try {
			KonyMain activity = KonyMain.getActivityContext();
			SecureStorageSDK secureStorageSdkInstance = SecureStorageSDK.init(storeId, storePwd, nbIterations, activity);
			secureStorageSdkInstance.putString(key, value);
			// Later calls re-open the store through init, so a change that is not written here is
			// not seen by them.
			secureStorageSdkInstance.write(storePwd, nbIterations, activity);
			return true;

		} catch (SecureStorageSDKException se) {
			System.out.println("SecureStorageSDKException occurred with error code: " + se.getErrorCode());
			return false;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	public boolean removeKey(String key, String storeId, String storePwd, int nbIterations) {
		try {
			KonyMain activity = KonyMain.getActivityContext();
			SecureStorageSDK secureStorageSdkInstance = SecureStorageSDK.init(storeId, storePwd, nbIterations, activity);
			secureStorageSdkInstance.remove(key);
			// As in writeKey, the removal takes effect for later calls only once this write
			// completes.
			secureStorageSdkInstance.write(storePwd, nbIterations, activity);
			return true;

		} catch (SecureStorageSDKException se) {
			System.out.println("SecureStorageSDKException occurred with error code: " + se.getErrorCode());
			return false;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	/**
	 * Returns null when opening or reading fails and also when getString itself yields null, so
	 * the return value alone does not tell these cases apart.
	 */
	public String readKey(String key, String storeId, String storePwd, int nbIterations) {
		String value = null;
		try {
			KonyMain activity = KonyMain.getActivityContext();
			SecureStorageSDK secureStorageSdkInstance = SecureStorageSDK.init(storeId, storePwd, nbIterations, activity);
			value = secureStorageSdkInstance.getString(key);

		} catch (SecureStorageSDKException se) {
			System.out.println("SecureStorageSDKException occurred with error code: " + se.getErrorCode());

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return value;
	}

	public boolean clearAll(String storeId, String storePwd, int nbIterations) {
		try {
			KonyMain activity = KonyMain.getActivityContext();
			SecureStorageSDK secureStorageSdkInstance = SecureStorageSDK.init(storeId, storePwd, nbIterations, activity);
			secureStorageSdkInstance.clear();
			secureStorageSdkInstance.write(storePwd, nbIterations, activity);
			return true;

		} catch (SecureStorageSDKException se) {
			System.out.println("SecureStorageSDKException occurred with error code: " + se.getErrorCode());
			return false;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	public boolean checkSupported(String storeId, String storePwd, int nbIterations) {
		try {
			KonyMain activity = KonyMain.getActivityContext();
			SecureStorageSDK secureStorageSdkInstance = SecureStorageSDK.init(storeId, storePwd, nbIterations, activity);
			// Any exception gives false, the same answer as a store that reports no hardware
			// protection.
			return secureStorageSdkInstance.isSecureHardwareProtected();

		} catch (SecureStorageSDKException se) {
			System.out.println("SecureStorageSDKException occurred with error code: " + se.getErrorCode());
			return false;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}
	
	public boolean deleteStorage(String storeId, String storePwd, int nbIterations) {
		try {
			KonyMain activity = KonyMain.getActivityContext();
			// If init throws, delete is never reached and the method returns false.
			SecureStorageSDK.init(storeId, storePwd, nbIterations, activity);
			SecureStorageSDK.delete(storeId, activity);
			return true;

		} catch (SecureStorageSDKException se) {
			System.out.println("SecureStorageSDKException occurred with error code: " + se.getErrorCode());
			return false;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}
}
