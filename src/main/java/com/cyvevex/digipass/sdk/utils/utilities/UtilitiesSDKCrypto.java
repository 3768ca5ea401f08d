/*
 * Provides the SDK's crypto entry points: symmetric encryption, hashing, HMAC and random bytes.
 * runCipher, digest, mac and randomBytes work directly on the JCE and throw its checked
 * exceptions. hash, hmac and generateRandom wrap them and return a UtilitiesSDKCryptoResponse
 * carrying 0 or a negative error code. algorithmName and cipherTransformation turn byte codes into
 * the JCE names that runCipher passes to SecretKeySpec and Cipher.getInstance. encryptOrDecrypt
 * and hash send some codes to the JCE and the rest to BouncyCastleCrypto, and mac falls back to
 * hmacRaw for a zero-length key.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDK cryptographic functions.
 */
public class UtilitiesSDKCrypto implements UtilitiesSDKConstants {


	/**
	 * Any code other than the DES and triple-DES constants yields AES, so no code is rejected
	 * here.
	 */
	public static String algorithmName(byte metAlg) {
    	String algorithmName;

    	switch(metAlg) {
        	case UTILITIES_ALGO_DES:
            	algorithmName = "DES";
            	break;

        	case UTILITIES_ALGO_3DES:
            	algorithmName = "DESede";
            	break;

        	default: // AES
            	algorithmName = "AES";
            	break;
    	}
    	return(algorithmName);
	}
	
	/**
	 * Builds a JCE transformation string; for example the triple-DES constant with mode 2 gives
	 * DESede/CBC/NoPadding. Every mode code outside 1 to 3 maps to CTR.
	 */
	public static String  cipherTransformation(byte metAlg, byte metHow) {

    	StringBuilder cipherTransformation = new StringBuilder();

    	cipherTransformation.append(algorithmName(metAlg));
    	cipherTransformation.append("/");

    	switch(metHow) {
        	case 1:
            	cipherTransformation.append("ECB");
            	break;

        	case 2:
            	cipherTransformation.append("CBC");
            	break;

        	case 3:
            	cipherTransformation.append("CFB8"); // assumes 8-bit feedback
            	break;

        	default: // CTR
            	cipherTransformation.append("CTR");
            	break;
    	}

    	cipherTransformation.append("/NoPadding");

    	return cipherTransformation.toString();
	}

	/**
	 * A negative amount throws NegativeArraySizeException at the allocation, and zero returns an
	 * empty array; generateRandom rejects both before calling.
	 */
	public static byte[] randomBytes(int amount) throws NoSuchAlgorithmException {

    	byte[] returnBytes = new byte[amount];
    	SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

    	random.nextBytes(returnBytes);

    	return returnBytes;
	}
	
	/**
	 * For triple DES, a key whose length is not 24 is widened to 24 bytes: its first 16 bytes are
	 * followed by its first 8 again, so K1 K2 becomes K1 K2 K1. Such a key must hold at least 16
	 * bytes.
	 */
	public static byte[] runCipher(int opmode, byte metAlg, byte metHow, byte[] key, byte[] iv, int len, byte[] data)
        	throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
    	
		byte[] tdKey = key;

    	if(metAlg == UTILITIES_ALGO_3DES) { // Triple DES: expand a 16-byte key to 24 bytes
        	if(key.length != 24) {
            	tdKey = new byte[24];
            	System.arraycopy(key, 0, tdKey, 0, 16);
            	System.arraycopy(key, 0, tdKey, 16, 8);
        	}
    	}

    	SecretKeySpec symmKey = new SecretKeySpec(tdKey, UtilitiesSDKCrypto.algorithmName(metAlg));
    	Cipher cipher = Cipher.getInstance(UtilitiesSDKCrypto.cipherTransformation(metAlg, metHow));

    	if (metHow != 1) {
        	
    		IvParameterSpec parameterSpec;
        	byte[] ivBytes;

        	// Only the first len bytes of the caller's IV are used; encryptOrDecrypt passes
        	// iv.length, so the whole array is taken.
        	if (iv != null) {
            	ivBytes = iv;
            	parameterSpec = new IvParameterSpec(ivBytes, 0, len);
        	}
        	else {
            	// Without a caller IV, a zero-filled IV is used: 16 bytes for algorithm code 3 and
            	// 8 bytes for every other code.
            	if (metAlg != 3) {
                	ivBytes = new byte[8];
            	}
            	else {
                	ivBytes = new byte[16];
            	}
            	parameterSpec = new IvParameterSpec(ivBytes);
        	}

        	cipher.init(opmode, symmKey, parameterSpec);

    	}
    	else { // ECB takes no IV
        	cipher.init(opmode, symmKey);
    	}

    	// Processes the whole input in one call. With NoPadding, ECB or CBC data that is not a
    	// multiple of the block size throws IllegalBlockSizeException.
    	return cipher.doFinal(data);
	}
	
	/**
	 * digestType must be a JCE digest name such as SHA-256; an unknown name throws
	 * NoSuchAlgorithmException.
	 */
	public static byte[] digest(String digestType, byte[] data)
        	throws NoSuchAlgorithmException {

    	return MessageDigest.getInstance(digestType).digest(data);
	}
	
	/**
	 * keyLen is the number of leading bytes of key used as the HMAC key. Zero skips the JCE Mac
	 * and computes an empty-key HMAC in hmacRaw, which never reads key.
	 */
	public static byte[] mac(String algorithmName, byte[] key, int keyLen, byte[] data)
        	throws NoSuchAlgorithmException, InvalidKeyException {

    	if(keyLen == 0) {
        	return hmacRaw(algorithmName, data);
    	}

    	Mac mac= Mac.getInstance(algorithmName);
    	SecretKeySpec secretKey= new SecretKeySpec(key, 0, keyLen, algorithmName);

    	mac.init(secretKey);

    	return mac.doFinal(data);
	}
	
	/**
	 * Sends the triple-DES constant and code 3 to the JCE through runCipher, wrapping any failure
	 * as -4299. All other codes go to BouncyCastleCrypto.blockCipher, which throws its own -4299.
	 */
	static byte[] encryptOrDecrypt(boolean isEncryption, byte metAlg, byte metHow, byte[] key, byte[] iv, byte[] data)
        	throws UtilitiesSDKException {

    	byte[] out = null; // the output buffer of the operation
    	UtilitiesSDKException genericException = null;

    	if ( metAlg == UTILITIES_ALGO_3DES || metAlg == 3 ) { // Using JCE for TDES and AES
        	try {
            	final int ivLength = (iv != null) ? iv.length : 0;
            	out = isEncryption ? runCipher(Cipher.ENCRYPT_MODE, metAlg, metHow, key, iv, ivLength, data):
                	runCipher(Cipher.DECRYPT_MODE, metAlg, metHow, key, iv, ivLength, data);
        	}
        	catch (Exception ex){
            	genericException = new UtilitiesSDKException(-4299, ex);
        	}
    	}
    	else {
        	out = BouncyCastleCrypto.blockCipher(isEncryption, metAlg, metHow, key, iv, data);
    	}

    	if(genericException != null) {
        	throw genericException;
    	}
    	else {
        	return out;
    	}
	}
    
	
	/**
	 * Returns -4209 for an amount of zero or less, and -4299 if the SHA1PRNG generator is
	 * unavailable. Otherwise it returns code 0 with amount random bytes.
	 */
	static UtilitiesSDKCryptoResponse generateRandom(int amount) {

    	UtilitiesSDKCryptoResponse response;
    	NoSuchAlgorithmException noSuchAlgorithmException = null;

    	// amount zero or negative
    	if(amount <= 0) {
        	return(new UtilitiesSDKCryptoResponse(-4209));
    	}

    	try {
        	response = new UtilitiesSDKCryptoResponse(0, UtilitiesSDKCrypto.randomBytes(amount));
    	}
    	catch (NoSuchAlgorithmException ex) {
        	noSuchAlgorithmException = ex;
        	response = null;
    	}

    	if (noSuchAlgorithmException != null) { // in case an exception hit us
        	return(new UtilitiesSDKCryptoResponse(-4299));
    	}
    	else {
        	return(response);
    	}
	}

	/**
	 * Computes HMAC with an empty key by hashing twice. macType is matched by substring, so
	 * HmacSHA256 selects SHA-256, and an unmatched name is handed to MessageDigest unchanged and
	 * may throw NoSuchAlgorithmException.
	 */
	public static byte[] hmacRaw(String macType, byte[] data)
	        throws NoSuchAlgorithmException {

	    	final String digestType; // digest type, derived from mac type
	    	final int bloc_length; // length of a block: 128 for SHA-384 and SHA-512, else 64
	    	int offset; // write offset into padded_data
	    	byte[] padded_data; 
	    	byte[] result;
	        	
	    	if(macType.contains("SHA256")) {
	        	digestType = "SHA-256";
	    	} 
	    	else if(macType.contains("SHA384")) {
	        	digestType = "SHA-384";
	    	} 
	    	else if(macType.contains("SHA512")) {
	        	digestType = "SHA-512";
	    	} 
	    	else if(macType.contains("SHA1")) {
	        	digestType = "SHA-1";
	    	} 
	    	else if(macType.contains("MD5")) {
	        	digestType = "MD5";
	    	}
	    	else {
	    		digestType =  macType;
	    	}
	        	
	    	// in various MACs/HMACs, the length of a block is considered to be 64 or 128 bytes
	    	bloc_length = (digestType.equals("SHA-384") || digestType.equals("SHA-512")) ? 128 : 64;
	    	offset = 0;

	    	/* HMAC with an empty key:
	        	mac(m) = hash(OPAD || hash(IPAD || m))
			 */
	    
	    	byte[] K1_innerPad = new byte[bloc_length];
	    	// Each pad spans a full digest block: 128 bytes for SHA-384 and SHA-512, 64 bytes for
	    	// SHA-256, SHA-1 and MD5.
	    	Arrays.fill(K1_innerPad, (byte) 0x36); 		// inner pad (IPAD) over a full block
	    
	    	byte[] K2_outerPad= new byte[bloc_length];
	    	Arrays.fill(K2_outerPad, (byte) 0x5C); 		// outer pad (OPAD) over a full block
	    
	    	// For HmacSHA256 and 10 bytes of data, this inner buffer is 64 + 10 = 74 bytes. Its
	    	// 32-byte hash then goes into a 64 + 32 = 96-byte outer buffer.
	    	padded_data = new byte[K1_innerPad.length + data.length];
	    
	    	// an all-zero key leaves the pads unchanged by the XOR, so they are copied directly
	    	System.arraycopy(K1_innerPad, 0, padded_data, offset, K1_innerPad.length);
	    	offset += K1_innerPad.length;
	    	System.arraycopy(data, 0, padded_data, offset, data.length);
	        
	    	result = UtilitiesSDKCrypto.digest(digestType, padded_data); // call internal method
	    
	    	padded_data = new byte[K2_outerPad.length + result.length];
	    
	    	offset = 0;
	    	System.arraycopy(K2_outerPad, 0, padded_data, offset, K2_outerPad.length);
	    	offset += K2_outerPad.length;
	    	System.arraycopy(result, 0, padded_data, offset, result.length);
	           	
	    	return UtilitiesSDKCrypto.digest(digestType, padded_data); // call internal method

	}

	
	/**
	 * Codes 2 and 3 (SHA-1 and SHA-256) use the JCE. Every other code, unknown ones included, goes
	 * to BouncyCastleCrypto.hashData, which handles 1 and 4 and returns -4201 for the rest.
	 */
	public static UtilitiesSDKCryptoResponse hash(byte hashAlg, byte[] data) {

    	if ( hashAlg == 2 || hashAlg == 3 ) {
        	final String digestType; // digest type, derived from hashAlg given in input
            
        	if ( data != null ) { // if there's real data to digest
           	
        		if ( hashAlg == 2 ) {
        			digestType= "SHA-1";
        		}
           	
        		else { // hashAlg == 3
           		digestType= "SHA-256";
           	}
        		try {
            
        			return new UtilitiesSDKCryptoResponse (
        					0, 
        					UtilitiesSDKCrypto.digest(digestType, data)); // re-used internal method
        		}
           	
        		catch (NoSuchAlgorithmException ex) {
        			return new UtilitiesSDKCryptoResponse(-4299);
           	}
        
        	}
        	else { // data == null
           	return new UtilitiesSDKCryptoResponse(-4205);
        	}
    	}
    	else { // other digest algorithms
        	return BouncyCastleCrypto.hashData(hashAlg, data);
    	}
	}
	
	
	/**
	 * Nulls are checked before the algorithm code, so a null challenge reports -4205 even with an
	 * unsupported code. An empty subkey reaches mac with keyLen 0 and is handled by hmacRaw.
	 */
	public static UtilitiesSDKCryptoResponse hmac(byte hmacAlg, byte[] challenge, byte[] subkey) {

    	UtilitiesSDKCryptoResponse returned_value; // the returned value

    	if(challenge == null)
        	return new UtilitiesSDKCryptoResponse(-4205);
    	if(subkey == null)
        	return new UtilitiesSDKCryptoResponse(-4203);

    	if((hmacAlg == 3) || (hmacAlg == 2)) {

        	byte[] response = null;
        	Exception Error = null; // accepts any error

        	try {
            	if(hmacAlg == 2) { // SHA1
                	response = UtilitiesSDKCrypto.mac("HmacSHA1", subkey, subkey.length, challenge);
            	}
            	else { // SHA256
                	response = UtilitiesSDKCrypto.mac("HmacSHA256", subkey, subkey.length, challenge);
            	}
        	}
        	catch (Exception ex) {
            	Error = ex;
        	}
        	// Any exception from mac, not only a missing algorithm, becomes -4299 with no output.
        	if(Error != null) {
           	returned_value = new UtilitiesSDKCryptoResponse(-4299);
        	}
        	else {
            	returned_value = new UtilitiesSDKCryptoResponse(0, response);
        	}
    	}
    	else { // unknown algorithm
        	returned_value = new UtilitiesSDKCryptoResponse(-4201);
    	}

    	return returned_value;
	}
	
}
