/*
 * Adapts DigipassSDK calls for a host that passes only strings and numbers. Blobs arrive as hex
 * strings and are turned into bytes with UtilitiesSDK.hexaToBytes. Secure channel messages arrive
 * as JSON text and are rebuilt into SecureChannelMessage objects. Each result goes back as a
 * hand-built JSON string in which every scalar value is quoted, numbers and booleans included. The
 * object that parseSecureChannelMessage nests under "scm" uses the same keys the message-taking
 * methods read, so it can be passed back to them as messageSCM. The wrapper keeps no state.
 */
package com.talvenex.mss.kony;

import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.DigipassPropertiesResponse;
import com.cyvevex.digipass.sdk.responses.GenerationResponse;
import com.cyvevex.digipass.sdk.responses.GenericResponse;
import com.cyvevex.digipass.sdk.responses.MultiDeviceLicenseActivationResponse;
import com.cyvevex.digipass.sdk.responses.SecureChannelParseResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DigipassSDKWrapper {
	public DigipassSDKWrapper() {
	}

	public String changePasswordWithFingerprint(String digipassBl, String appKeys, String oldPassword, String newPassword, String fingerprint) {
		GenericResponse res = DigipassSDK.changePasswordWithFingerprint(UtilitiesSDK.hexaToBytes(digipassBl), UtilitiesSDK.hexaToBytes(appKeys),oldPassword,newPassword,fingerprint);
		// The result has returncode, status and dynamicvector, the last written as hex with
		// UtilitiesSDK.bytesToHexa.
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(res.getReturnCode());
		sb.append("\",\"status\":\"");
		sb.append(res.getStatus());
		sb.append("\",\"dynamicvector\":\"");
		sb.append(UtilitiesSDK.bytesToHexa(res.getDynamicVector()));
		sb.append("\"}");
		return sb.toString();

	}

	public long computeClientServerTimeShiftFromServerTime(long serverTime) {
		return DigipassSDK.computeClientServerTimeShiftFromServerTime(serverTime);
	}

	public String generateResponseFromChallenge(String digipassBl, String appKeys, String challenge, String fingerprint, long serverTimeShift, int necessityLevel, String applicationDetails) {

		// The output adds attemptleft, response and hostcode to the keys written by
		// changePasswordWithFingerprint.
		GenerationResponse res = DigipassSDK.generateResponseFromChallenge(UtilitiesSDK.hexaToBytes(digipassBl), UtilitiesSDK.hexaToBytes(appKeys), challenge, fingerprint, serverTimeShift, necessityLevel, applicationDetails);

		StringBuilder sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(res.getReturnCode());
		sb.append("\",\"status\":\"");
		sb.append(res.getStatus());
		sb.append("\",\"dynamicvector\":\"");
		sb.append(UtilitiesSDK.bytesToHexa(res.getDynamicVector()));
		sb.append("\",\"attemptleft\":\"");
		sb.append(res.getAttemptLeft());
		sb.append("\",\"response\":\"");
		sb.append(res.getResponse());
		sb.append("\",\"hostcode\":\"");
		sb.append(res.getHostCode());
		sb.append("\"}");
		return sb.toString();
	}

	public String generateResponseOnly(String digipassBl, String appKeys, String fingerprint, long serverTimeShift, int necessityLevel, String applicationDetails) {
		// Same call and output as generateResponseFromChallenge, except that no challenge is
		// given.
		GenerationResponse res = DigipassSDK.generateResponseOnly(UtilitiesSDK.hexaToBytes(digipassBl), UtilitiesSDK.hexaToBytes(appKeys), fingerprint, serverTimeShift, necessityLevel, applicationDetails);
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(res.getReturnCode());
		sb.append("\",\"status\":\"");
		sb.append(res.getStatus());
		sb.append("\",\"dynamicvector\":\"");
		sb.append(UtilitiesSDK.bytesToHexa(res.getDynamicVector()));
		sb.append("\",\"attemptleft\":\"");
		sb.append(res.getAttemptLeft());
		sb.append("\",\"response\":\"");
		sb.append(res.getResponse());
		sb.append("\",\"hostcode\":\"");
		sb.append(res.getHostCode());
		sb.append("\"}");
		return sb.toString();
	}

	public String generateSignatureFromSecureChannelMessage(String digipassBl, String appKeys, String messageSCM, String fingerprint, long serverTimeShift, int necessityLevel, String applicationDetails) {
		JSONParser parser=new JSONParser();
		JSONObject json= null;
		//Parse JSON String to JSON Object
		try {
			// Text that is not valid JSON returns {"returncode":"-4067"} before the library is
			// called; valid JSON that is not an object throws ClassCastException, which is not
			// caught.
			json = (JSONObject) parser.parse(messageSCM);
		} catch (ParseException e) {
			return "{\"returncode\":\"-4067\"}";
		} 

		SecureChannelMessage sM = new SecureChannelMessage() ;

		// String fields that are absent stay null, but encrypt, messagetype, protectiontype and
		// protocolversion are read through toString, so a missing one throws NullPointerException.
		sM.authenticationTag = (String) json.get("authtag");
		sM.body = (String) json.get("body");
		// parseBoolean accepts "true" in any letter case, or true as a JSON boolean; every other
		// value becomes false.
		sM.encrypted = Boolean.parseBoolean(json.get("encrypt").toString());
		// Byte fields accept a JSON number or quoted decimal digits in -128..127, such as 5 or
		// "5"; "200" or "0x05" throws NumberFormatException.
		sM.messageType = new Byte(json.get("messagetype").toString());
		sM.nonce = (String) json.get("nonce");
		sM.protectionType = new Byte(json.get("protectiontype").toString());
		sM.protocolVersion = new Byte(json.get("protocolversion").toString());
		// rawdata and serialnumber, like authtag, body and nonce, are cast to String, so a JSON
		// number in any of them throws ClassCastException.
		sM.rawData = (String) json.get("rawdata");
		sM.serialNumber = (String) json.get("serialnumber");

		GenerationResponse res = DigipassSDK.generateSignatureFromSecureChannelMessage(UtilitiesSDK.hexaToBytes(digipassBl),UtilitiesSDK.hexaToBytes(appKeys),sM, fingerprint, serverTimeShift, necessityLevel, applicationDetails);

		// Output keys match generateResponseFromChallenge.
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(res.getReturnCode());
		sb.append("\",\"status\":\"");
		sb.append(res.getStatus());
		sb.append("\",\"dynamicvector\":\"");
		sb.append(UtilitiesSDK.bytesToHexa(res.getDynamicVector()));
		sb.append("\",\"attemptleft\":\"");
		sb.append(res.getAttemptLeft());
		sb.append("\",\"response\":\"");
		sb.append(res.getResponse());
		sb.append("\",\"hostcode\":\"");
		sb.append(res.getHostCode());
		sb.append("\"}");
		return sb.toString();

	}

	public String getDigipassProperties(String digipassBl, String appKeys) {
		DigipassPropertiesResponse res = DigipassSDK.getDigipassProperties(UtilitiesSDK.hexaToBytes(digipassBl), UtilitiesSDK.hexaToBytes(appKeys));
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(res.getReturnCode());
		sb.append("\",\"status\":\"");
		// Here status is the message text that getMessageForReturnCode gives for the return code,
		// not a status read from the response.
		sb.append(DigipassSDK.getMessageForReturnCode(res.getReturnCode()));
		sb.append("\",\"passwordchecklevel\":\"");//password check level
		sb.append(res.getPasswordCheckLevel());
		sb.append("\",\"passwordfatal\":\"");//password fatal
		sb.append(res.getPasswordFatal());
		sb.append("\",\"passwordfatalcounter\":\"");//password fatal counter
		sb.append(res.getPasswordFatalCounter());
		sb.append("\",\"sequencenumber\":\"");
		sb.append(res.getSequenceNumber());
		sb.append("\",\"serialnumber\":\"");
		sb.append(res.getSerialNumber());
		sb.append("\",\"utctime\":\"");
		sb.append(res.getUtcTime());
		sb.append("\"}");
		return sb.toString();
	}

	public String getMessageForReturnCode(int resultCode) {
		return DigipassSDK.getMessageForReturnCode(resultCode);
	}

	public String isPasswordWeak(String password) {
		// returncode is fixed at 0 and status is the message for 0 whatever the password; the
		// verdict goes in result as "true" or "false".
		boolean weak = DigipassSDK.isPasswordWeak(password);
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(0);
		sb.append("\",\"status\":\"");
		sb.append(DigipassSDK.getMessageForReturnCode(0));
		sb.append("\",\"result\":\"");
		sb.append(weak);
		sb.append("\"}");
		return sb.toString();
	}

	public String multiDeviceActivateInstance(String digipassBl, String appKeys, String messageSCM, String fingerprint, String instanceName) {
		
		JSONParser parser=new JSONParser();
		JSONObject json= null;
		//Parse JSON String to JSON Object
		try {
			json = (JSONObject) parser.parse(messageSCM);
		} catch (ParseException e) {
			return "{\"returncode\":\"-4067\"}";
		} 

		// Rebuilt from the JSON with the same keys and failure rules as in
		// generateSignatureFromSecureChannelMessage.
		SecureChannelMessage sM = new SecureChannelMessage() ;

		sM.authenticationTag = (String) json.get("authtag");
		sM.body = (String) json.get("body");
		sM.encrypted = Boolean.parseBoolean(json.get("encrypt").toString());
		sM.messageType = new Byte(json.get("messagetype").toString());
		sM.nonce = (String) json.get("nonce");
		sM.protectionType = new Byte(json.get("protectiontype").toString());
		sM.protocolVersion = new Byte(json.get("protocolversion").toString());
		sM.rawData = (String) json.get("rawdata");
		sM.serialNumber = (String) json.get("serialnumber");
		
		ActivationResponse res = DigipassSDK.multiDeviceActivateInstance(UtilitiesSDK.hexaToBytes(digipassBl), UtilitiesSDK.hexaToBytes(appKeys),sM, fingerprint,instanceName);

		// Output has returncode, status, dynamicvector and attemptleft, but no response or
		// hostcode.
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(res.getReturnCode());
		sb.append("\",\"status\":\"");
		sb.append(res.getStatus());
		sb.append("\",\"dynamicvector\":\"");
		sb.append(UtilitiesSDK.bytesToHexa(res.getDynamicVector()));
		sb.append("\",\"attemptleft\":\"");
		sb.append(res.getAttemptLeft());
		sb.append("\"}");
		return sb.toString();
	}

	/**
	 * Unlike the other calls, digipassBl is passed to the library as a string with no hex
	 * conversion. licenseSlot arrives as text that must parse to a byte.
	 */
	public String multiDeviceActivateLicense(String messageSCM, String digipassBl, String deviceName, String licenseSlot, long serverTimeShift) {


		JSONParser parser=new JSONParser();
		JSONObject json= null;
		//Parse JSON String to JSON Object
		try {
			json = (JSONObject) parser.parse(messageSCM);
		} catch (ParseException e) {
			return "{\"returncode\":\"-4067\"}";
		} 

		SecureChannelMessage sM = new SecureChannelMessage() ;

		sM.authenticationTag = (String) json.get("authtag");
		sM.body = (String) json.get("body");
		sM.encrypted = Boolean.parseBoolean(json.get("encrypt").toString());
		sM.messageType = new Byte(json.get("messagetype").toString());
		sM.nonce = (String) json.get("nonce");
		sM.protectionType = new Byte(json.get("protectiontype").toString());
		sM.protocolVersion = new Byte(json.get("protocolversion").toString());
		sM.rawData = (String) json.get("rawdata");
		sM.serialNumber = (String) json.get("serialnumber");


		// licenseSlot is parsed only after the message is rebuilt; text such as "3" works, but
		// "300" or "" throws NumberFormatException instead of returning a code.
		MultiDeviceLicenseActivationResponse res = DigipassSDK.multiDeviceActivateLicense(sM, digipassBl, deviceName, new Byte(licenseSlot), serverTimeShift);

		// Only this method reports staticvector and devicecode; both vectors are written as hex.
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(res.getReturnCode());
		sb.append("\",\"status\":\"");
		sb.append(res.getStatus());
		sb.append("\",\"staticvector\":\"");
		sb.append(UtilitiesSDK.bytesToHexa(res.getStaticVector()));
		sb.append("\",\"dynamicvector\":\"");
		sb.append(UtilitiesSDK.bytesToHexa(res.getDynamicVector()));
		sb.append("\",\"devicecode\":\"");
		sb.append(res.getDeviceCode());
		sb.append("\"}");
		return sb.toString();
	}

	public String parseSecureChannelMessage(String rawData) {
		// rawData is passed as given, with no hex conversion.
		SecureChannelParseResponse res = DigipassSDK.parseSecureChannelMessage(rawData);
		SecureChannelMessage message= res.getMessage();
		// When the library gives no message, only the return code is returned, as
		// {"returncode":"<code>"}, with no scm key.
		if (message == null) return "{\"returncode\":\"" + res.getReturnCode() + "\"}";
		// The inner object is built first so it can be embedded unquoted under "scm"; its encrypt,
		// messagetype, protectiontype and protocolversion are quoted text that the message-taking
		// methods convert back.
		StringBuilder sb = new StringBuilder("{");
		sb.append("\"authtag\":\"");
		sb.append(message.authenticationTag);
		sb.append("\",\"body\":\"");
		sb.append(message.body);
		sb.append("\",\"encrypt\":\"");
		sb.append(message.encrypted);
		sb.append("\",\"messagetype\":\"");
		sb.append(message.messageType);
		sb.append("\",\"nonce\":\"");
		sb.append(message.nonce);
		sb.append("\",\"protectiontype\":\"");
		sb.append(message.protectionType);
		sb.append("\",\"protocolversion\":\"");
		sb.append(message.protocolVersion);
		sb.append("\",\"rawdata\":\"");
		sb.append(message.rawData);
		sb.append("\",\"serialnumber\":\"");
		sb.append(message.serialNumber);
		sb.append("\"}");
		String scmjson = sb.toString();
		
		// Gives {"returncode":"<code>","scm":{...}}, so a caller must extract the scm object
		// before passing it on as messageSCM.
		sb = new StringBuilder("{");
		sb.append("\"returncode\":\"");
		sb.append(res.getReturnCode());
		sb.append("\",\"scm\":");
		sb.append(scmjson);
		sb.append("}");
		return sb.toString();
	}
	

}
