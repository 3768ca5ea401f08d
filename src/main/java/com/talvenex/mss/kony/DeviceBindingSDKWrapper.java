/*
 * Gives the host app a device fingerprint: it builds fingerprint parameters from the key alias and
 * the app's Android Context, turns on use of the Android ID, and returns the fingerprint string
 * from DeviceBindingSDK.
 */
package com.talvenex.mss.kony;

import android.content.Context;

import com.konylabs.android.KonyMain;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;

public class DeviceBindingSDKWrapper {
    public static final String TAG = "DeviceBindingSDKWrapper";

    public String getDeviceFingerprint(String keyAlias) {
    	// Returned unchanged when no app context is available or a DeviceBindingSDKException is
    	// thrown; other exceptions propagate.
    	String result = "default";
    	try {
    		Context context = KonyMain.getAppContext();
    		if(context!= null){
    			DeviceBindingSDKParams params = new DeviceBindingSDKParams(keyAlias, context);
	            params.useAndroidId(true);
	            result = DeviceBindingSDK.getFingerprint(params);
	        }
	    } catch ( DeviceBindingSDKException e) {   
	        // Known device binding error codes are not handled further; the default is returned
	        switch (e.getErrorCode()) {

	        case -4405 :
	            break;

	        case -4404 :
	            break;

	        case -4403 :
	            break;

	        case -4402 :
	            break;

	        case -4401 :
	            break;

	        case -4400 :
	            break;

	        default:
	            break;
	        }
	    }
    	return result;
    }
    
}
