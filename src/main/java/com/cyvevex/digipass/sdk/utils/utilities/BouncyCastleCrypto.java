/*
 * Wraps Bouncy Castle digests and block ciphers behind byte-coded algorithm selectors. hashData
 * maps codes 1 to 4 to a digest and returns a UtilitiesSDKCryptoResponse with code 0 or an error
 * code. blockCipher picks an engine, then a mode, then key and IV parameters, and throws
 * UtilitiesSDKException on failure. UtilitiesSDKCrypto calls hashData for hash codes other than 2
 * and 3, and calls blockCipher for algorithms it does not send to the JCE. No state is shared,
 * because every call builds fresh digest and cipher objects.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// Internal class for Bouncy Castle cryptographic features like hashing and general-purpose ciphering/deciphering
final class BouncyCastleCrypto implements UtilitiesSDKConstants{
	
	/**
	 * Null data is checked before the algorithm code, so null data with an unknown code reports
	 * -4205, not -4201.
	 */
	static UtilitiesSDKCryptoResponse hashData(byte hashAlg, byte[] data) {
    	
		if(data == null) {
        	return new UtilitiesSDKCryptoResponse(-4205);
    	}
    	if(hashAlg != 1 && hashAlg != 2 && hashAlg != 3 && hashAlg != 4){
			return new UtilitiesSDKCryptoResponse(-4201);
		}

    	final Digest digest;

    	switch(hashAlg) {
        	case 2:
            	digest = new SHA1Digest();
            	break;
        	case 3:
            	digest = new SHA256Digest(); 
            	break;
        	case 4:
        		digest = new SHA512Digest();
        		break;
        	default:
        		// Only code 1 reaches this branch, because the guard above already rejected every
        		// code outside 1 to 4.
        		digest = new MD5Digest();
				break;	
    	}
    	// The output size follows the digest: 16 bytes for MD5, 20 for SHA-1, 32 for SHA-256 and
    	// 64 for SHA-512.
    	final byte[] returned_data = new byte[digest.getDigestSize()];
    	digest.update(data, 0, data.length); // call method of inherited object
    	digest.doFinal(returned_data, 0); // idem
    	return new UtilitiesSDKCryptoResponse(0, returned_data);
	}
	
	/**
	 * Encrypts or decrypts in one pass with no padding. With ECB or CBC the data length must
	 * therefore be a whole number of blocks (8 bytes for DES, 16 for AES), or doFinal fails and is
	 * reported as -4299.
	 */
	static byte[] blockCipher(boolean isEncryption, byte metAlg, byte metHow, byte[] key, byte[] iv, byte[] data)
        	throws UtilitiesSDKException {
    	
		final BlockCipher cipher;
    	switch(metAlg) {
        	case UTILITIES_ALGO_DES:
            	cipher = new DESEngine();
            	break;

        	case UTILITIES_ALGO_3DES:
            	cipher = new DESedeEngine();
            	break;

        	default: // AES
            	cipher = new AESEngine();
    	}

    	final BlockCipher modeCipher;
    	switch (metHow) {
        	case 2:
            	modeCipher = new CBCBlockCipher(cipher);
            	break;
            
        	case 3:
            	modeCipher =  new org.bouncycastle.crypto.modes.CFBBlockCipher(cipher, 8); // assumes 8-bit feedback
            	break;
            
        	case 4:
            	modeCipher = new org.bouncycastle.crypto.modes.SICBlockCipher(cipher);
            	break;

        	default: // Treated as ECB
            	modeCipher = cipher;
            	break;
        }

    	final KeyParameter keyParameter;
    	keyParameter= new KeyParameter(key);
    	CipherParameters params = keyParameter;

    	try {
        	// An IV is attached only outside mode 1. It is attached when the caller gives one, or
        	// always for mode 4 (SIC counter), which gets a zero-filled block-sized IV when none
        	// is given.
        	if (metHow != 1 && (iv != null || metHow == 4)) {
            	params = new ParametersWithIV(params, iv != null ? iv : new byte[cipher.getBlockSize()]);
        	}

        	// The output is exactly as long as the input, since nothing is padded or unpadded.
        	final byte[] outputBuffer = new byte[data.length];
        	final BufferedBlockCipher bufferedCipher = new BufferedBlockCipher(modeCipher);
        	bufferedCipher.init(isEncryption, params);

        	// Calculate and return buffer
            int processedLength = bufferedCipher.processBytes(data, 0, data.length, outputBuffer, 0); 
        	try {
            	bufferedCipher.doFinal(outputBuffer, processedLength);
        	}
        	catch (Exception e) {
            	throw new UtilitiesSDKException(-4299, e);
        	}
        
        	return outputBuffer;
    	}
    	finally {
        	// Runs whether the cipher succeeded or threw, and overwrites the key bytes held by
        	// keyParameter with zeros.
        	if(keyParameter != null)
        	{
        		java.util.Arrays.fill(keyParameter.getKey(), (byte) 0);    // Clear sensitive data
        	}
    	}
	}
}
