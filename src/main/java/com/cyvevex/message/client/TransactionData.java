/*
 * Holds what the transaction parser reads from a request: the three header bytes, an optional
 * hidden field and the decoded message. The message is stored in one of three shapes. Each field
 * is public and also has a plain getter and setter, and nothing here validates or derives values,
 * so any range limits come only from the parser. messageType picks the shape: 2 sets freeText or
 * multiFormattedFreeText, 0 sets title and keyValueArray, and 1 sets title and challenge.
 */
package com.cyvevex.message.client;

import com.cyvevex.message.model.FormattedText;
import com.cyvevex.message.model.KeyValue;
import com.cyvevex.message.model.MultiFormattedText;

/**
 * Contains the parsed data of a transaction request.
 */
public class TransactionData {
	
	/**
	 * The top two bits of the first header byte, so 0 to 3.
	 */
	public int appSecurityVersion;
	/**
	 * Alphanumeric text decoded from the body with trailing whitespace removed, kept before it is
	 * split on '&'.
	 */
	public String messageEncoded;
	/**
	 * Bits 5 to 3 of the first header byte (0 to 7); it is read and written through getVersion and
	 * setVersion.
	 */
	public int versionRequestString;
	public int messageType;
	/**
	 * The low three bits of the first header byte plus one, so 1 to 8 and never 0.
	 */
	public int cryptoIndex;
	/**
	 * The high nibble of the second header byte, 0 to 15.
	 */
	public int templateNumber;
	/**
	 * The low two bits of the second header byte, 0 to 3.
	 */
	public int encodingType;
	/**
	 * Bit 2 of the third header byte; when set, the parser reads a one-byte length and then that
	 * many bytes into hiddenField.
	 */
	public boolean containsHiddenField;
	public boolean showMAC;
	public boolean showWarning;
	public boolean askApproval;
	public boolean askPIN;
	public boolean showData;	
	/**
	 * Stays null unless containsHiddenField is true.
	 */
	public byte[] hiddenField;
	/**
	 * A key into the encoder registry, not the raw two header bits: with the default active list
	 * [0,1,2,3], bits 2 give 2, but after setTableIndexes(4,-1,-1,-1), bits 0 give 4.
	 */
	public int fontTableIndex;
	public FormattedText freeText;
	public FormattedText title;
	/**
	 * Parsed with the registry's default table index rather than fontTableIndex.
	 */
	public FormattedText challenge; 
	public MultiFormattedText multiFormattedFreeText;
	/**
	 * Slot i holds field i+1 after the title; its value is parsed only when the field splits on
	 * '=' into exactly two parts, and otherwise it is an empty FormattedText.
	 */
	public KeyValue[] keyValueArray;
	

	public byte[] getHiddenField() {
		return hiddenField;
	}


	public int getAppSecurityVersion() {
		return appSecurityVersion;
	}


	public String getMessageEncoded() {
		return messageEncoded;
	}


	/**
	 * Returns versionRequestString.
	 */
	public int getVersion() {
		return versionRequestString;
	}

	public FormattedText getChallenge() {
		return challenge;
	}


	public int getMessageType() {
		return messageType;
	}	

	
	public int getCryptoIndex() {
		return cryptoIndex;
	}

	public int getTemplateNumber() {
		return templateNumber;
	}

	public int getEncodingType() {
		return encodingType;
	}

	public FormattedText getTitle() {
		return title;
	}
	
	public FormattedText getFreeText() {
		return freeText;
	}
	
	public KeyValue[] getKeyValueArray() {
		return keyValueArray;
	}

	public int getFontTableIndex() {
		return fontTableIndex;
	}


	public void setAppSecurityVersion(int appSecurityVersion) {
		this.appSecurityVersion = appSecurityVersion;
	}


	public void setMessageEncoded(String messageEncoded) {
		this.messageEncoded = messageEncoded;
	}


	public void setVersion(int version) {
		versionRequestString = version;
	}


	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}


	public void setCryptoIndex(int cryptoIndex) {
		this.cryptoIndex = cryptoIndex;
	}


	public void setTemplateNumber(int templateNumber) {
		this.templateNumber = templateNumber;
	}


	public void setEncodingType(int encodingType) {
		this.encodingType = encodingType;
	}


	public void setTitle(FormattedText title) {
		this.title = title;
	}


	public void setFreeText(FormattedText freeText) {
		this.freeText = freeText;
	}

	
	public void setKeyValueArray(KeyValue[] keyValueArray) {
		this.keyValueArray = keyValueArray;
	}


	public void setFontTableIndex(int fontTableIndex) {
		this.fontTableIndex = fontTableIndex;
	}


	public void setShowMAC(boolean showMAC) {
		this.showMAC = showMAC;
	}


	public void setShowWarning(boolean showWarning) {
		this.showWarning = showWarning;
	}


	public void setAskApproval(boolean askApproval) {
		this.askApproval = askApproval;
	}


	public void setAskPIN(boolean askPIN) {
		this.askPIN = askPIN;
	}


	public void setShowData(boolean showData) {
		this.showData = showData;
	}


	public void setContainsHiddenField(boolean containsHiddenField) {
		this.containsHiddenField = containsHiddenField;
	}

	public boolean isShowMAC() {
		return showMAC;
	}


	public boolean isShowWarning() {
		return showWarning;
	}


	public boolean isAskApproval() {
		return askApproval;
	}


	public boolean isAskPIN() {
		return askPIN;
	}


	public boolean isShowData() {
		return showData;	
	}	


	public void setChallenge(FormattedText challenge) {
		this.challenge = challenge;
	}

	public void setHiddenField(byte[] hiddenField){
		this.hiddenField = hiddenField;
	}
	
	/**
	 * The getter for containsHiddenField, without the usual "is" prefix.
	 */
	public boolean containsHiddenField(){
		return containsHiddenField;
	}

	public void setMultiFormattedFreeText(MultiFormattedText multiFormattedFreeText) {
		this.multiFormattedFreeText = multiFormattedFreeText;
	}


	public MultiFormattedText getMultiFormattedFreeText() {
		return multiFormattedFreeText;
	}
}
