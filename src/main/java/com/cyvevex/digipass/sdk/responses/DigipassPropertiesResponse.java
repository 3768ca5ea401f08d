package com.cyvevex.digipass.sdk.responses;

/**
 * Response holding the properties of a digipass.
 */
public class DigipassPropertiesResponse extends DigipassResponse {

    /**
     * Every field is public and has a plain accessor pair with no checks, defaults or copies, so a
     * field assigned directly reads the same through its getter.
     */
    public String serialNumber;
    /**
     * Read by both isPasswordMandatory and isPasswordEnabled; there is no separate enabled flag,
     * so setting it changes both answers.
     */
    public boolean passwordMandatory;
    public boolean passwordProtected;
    /**
     * Neither setter compares passwordMinLength with passwordMaxLength, so any pair is stored as
     * given.
     */
    public int passwordMinLength;
    public int passwordMaxLength;
    public boolean weakPasswordControl;
    /**
     * Byte fields are signed, from -128 to 127, so an unsigned source value of 200 reads back here
     * as -56.
     */
    public byte passwordCheckLevel;
    public boolean penaltyResetAction;
    /**
     * passwordFatal and passwordFatalCounter are two independent bytes; nothing here updates one
     * when the other changes.
     */
    public byte passwordFatal;
    public byte passwordFatalCounter;
    public byte reactivationFatal;
    public byte reactivationFatalCounter;
    /**
     * tokenDerivationSupported and tokenDerivationActivated are separate flags, each set only by
     * its own setter.
     */
    public boolean tokenDerivationSupported;
    public boolean highSecurity;
    /**
     * highSecurity and dpPlusHighSecurity are separate flags; setting one does not change the
     * other.
     */
    public boolean dpPlusHighSecurity;
    public boolean activationCodeFormatHexa;
    public boolean useChecksumForActivationCode;
    public long utcTime;
    /**
     * getMasterKey returns this array and setMasterKey stores the caller's array as is, unlike the
     * vectors in GenericResponse, which go through copyBytes.
     */
    public byte[] masterKey;
    /**
     * iterationNumber and iterationPower are set separately; nothing here derives one from the
     * other.
     */
    public int iterationNumber;
    public byte iterationPower;
    public boolean useSecretDerivation;

    // DIGIPASS Properties
    public byte pinVersion;
    public byte creationVersion;
    public byte version;
    public byte deviceType;
    public byte deviceIdBitsNumber;
    public byte sequenceNumber;
    /**
     * A byte, not linked to the int status in GenericResponse, which is an unrelated class.
     */
    public byte status;
    public byte payloadKeyType;
    public boolean secureChannelEnabled;
    public boolean tokenDerivationActivated;
    public boolean passwordDerivationActivated;
    public boolean multiDeviceActivationEnabled;
    public byte storageVersion;

    /**
     * Null until setActivationCryptoApplication runs or the field is assigned; neither constructor
     * sets it.
     */
    public Application activationCryptoApplication;

    /**
     * This class stores the properties of an application.
     */
    public static class Application {

        /**
         * Setters store values as given and getters return them, so the array fields are shared by
         * reference with whoever set or read them.
         */
        public boolean enabled;
        /**
         * A signed byte, so an unsigned index of 130 from another source reads here as -126.
         */
        public byte index;
        public String name;
        /**
         * timeBased and eventBased are independent; nothing here prevents both or neither from
         * being true.
         */
        public boolean timeBased;
        public boolean eventBased;
        public boolean scoreCapable;
        public byte outputType;
        public int responseLength;
        /**
         * lastTimeUsed and eventCounter hold whatever long the setter receives, with no unit or
         * range check.
         */
        public long lastTimeUsed;
        public long eventCounter;
        /**
         * codeword and the two length arrays are kept by reference, so edits made through the
         * setter's argument or the getter's result show on both sides.
         */
        public byte[] codeword;
        public int hostCodeLength;
        public boolean checkDigit;
        /**
         * Nothing ties dataFieldNumber to the lengths of dataFieldsMinLength or
         * dataFieldsMaxLength; each is set on its own.
         */
        public byte dataFieldNumber;
        /**
         * Entries are signed bytes, so a length of 200 is stored as -56 and reads back as 200 only
         * when masked with 0xFF.
         */
        public byte[] dataFieldsMinLength;
        public byte[] dataFieldsMaxLength;
        public boolean dpPlus;
        public int timeStep;

        /**
         * Null until setAuthenticationMode runs; the getter returns it unchanged.
         */
        public String authenticationMode;

        public String getAuthenticationMode() {
            return this.authenticationMode;
        }

        /**
         * Gets the codeword.
         *
         * @return A <code>byte[]</code> containing the codeword.
         */
        public byte[] getCodeword() {
            // Returns the stored array itself, not a copy.
            return this.codeword;
        }

        /**
         * Gets the number of data field.
         *
         * @return A <code>byte</code> containing the number of data field.
         */
        public byte getDataFieldNumber() {
            return this.dataFieldNumber;
        }

        /**
         * Gets the data field max length.
         *
         * @return A <code>byte[]</code> containing the data field max length.
         */
        public byte[] getDataFieldsMaxLength() {
            // Returns the same array the setter received.
            return this.dataFieldsMaxLength;
        }

        /**
         * Gets the data field min length.
         *
         * @return A <code>byte[]</code> containing the data field min length.
         */
        public byte[] getDataFieldsMinLength() {
            // Returns the same array the setter received.
            return this.dataFieldsMinLength;
        }

        /**
         * Gets the event counter.
         *
         * @return A <code>long</code> containing the event counter.
         */
        public long getEventCounter() {
            return this.eventCounter;
        }

        /**
         * Gets the host code length.
         *
         * @return A <code>int</code> containing the host code length.
         */
        public int getHostCodeLength() {
            return this.hostCodeLength;
        }

        /**
         * Gets the application index.
         *
         * @return A <code>byte</code> containing the application index.
         */
        public byte getIndex() {
            return this.index;
        }

        /**
         * Gets the last use time.
         *
         * @return A <code>long</code> containing the last use time.
         */
        public long getLastTimeUsed() {
            return this.lastTimeUsed;
        }

        /**
         * Gets the application name.
         *
         * @return A <code>String</code> containing the application name.
         */
        public String getName() {
            return this.name;
        }

        /**
         * Gets the output type.
         *
         * @return A <code>byte</code> containing the output type.
         */
        public byte getOutputType() {
            return this.outputType;
        }

        /**
         * Gets the response length.
         *
         * @return A <code>int</code> containing the response length.
         */
        public int getResponseLength() {
            return this.responseLength;
        }

        public int getTimeStep() {
            return this.timeStep;
        }

        /**
         * Returns whether the checkdigit option is enabled or not.
         *
         * @return <code>true</code> if checkdigit option is enabled, <code>false</code> otherwise.
         */
        public boolean isCheckDigit() {
            return this.checkDigit;
        }

        /**
         * Returns whether the DP+ option is enabled or not.
         *
         * @return <code>true</code> if DP+ option is enabled, <code>false</code> otherwise.
         */
        public boolean isDpPlus() {
            return this.dpPlus;
        }

        /**
         * Returns whether the application is enabled or not.
         *
         * @return <code>true</code> if application is enabled, <code>false</code> otherwise.
         */
        public boolean isEnabled() {
            return this.enabled;
        }

        /**
         * Returns whether the application is event based or not.
         *
         * @return <code>true</code> if application is event based, <code>false</code> otherwise.
         */
        public boolean isEventBased() {
            return this.eventBased;
        }

        /**
         * Returns whether the application is score capable or not.
         *
         * @return <code>true</code> if application is score capable, <code>false</code> otherwise.
         */
        public boolean isScoreCapable() {
            return this.scoreCapable;
        }

        /**
         * Returns whether the application is time based or not.
         *
         * @return <code>true</code> if application is time based, <code>false</code> otherwise.
         */
        public boolean isTimeBased() {
            return this.timeBased;
        }

        public void setAuthenticationMode(String authenticationMode) {
            this.authenticationMode = authenticationMode;
        }

        public void setCheckDigit(boolean checkDigit) {
            this.checkDigit = checkDigit;
        }

        /**
         * Keeps the caller's reference, and null is accepted.
         */
        public void setCodeword(byte[] codeword) {
            this.codeword = codeword;
        }

        public void setDataFieldNumber(byte dataFieldNumber) {
            this.dataFieldNumber = dataFieldNumber;
        }

        public void setDataFieldsMaxLength(byte[] dataFieldsMaxLength) {
            this.dataFieldsMaxLength = dataFieldsMaxLength;
        }

        public void setDataFieldsMinLength(byte[] dataFieldsMinLength) {
            this.dataFieldsMinLength = dataFieldsMinLength;
        }

        public void setDpPlus(boolean dpPlus) {
            this.dpPlus = dpPlus;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setEventBased(boolean eventBased) {
            this.eventBased = eventBased;
        }

        public void setEventCounter(long eventCounter) {
            this.eventCounter = eventCounter;
        }

        public void setHostCodeLength(int hostCodeLength) {
            this.hostCodeLength = hostCodeLength;
        }

        public void setIndex(byte index) {
            this.index = index;
        }

        public void setLastTimeUsed(long lastTimeUsed) {
            this.lastTimeUsed = lastTimeUsed;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOutputType(byte outputType) {
            this.outputType = outputType;
        }

        public void setResponseLength(int responseLength) {
            this.responseLength = responseLength;
        }

        public void setScoreCapable(boolean scoreCapable) {
            this.scoreCapable = scoreCapable;
        }

        public void setTimeBased(boolean timeBased) {
            this.timeBased = timeBased;
        }

        public void setTimeStep(int timeStep) {
            this.timeStep = timeStep;
        }
    }

    /**
     * Sets only returnCode; every property keeps the Java default (false, 0 or null) until its
     * setter runs, and applications stays null.
     */
    public DigipassPropertiesResponse(int returnCode) {
        super(returnCode);
    }

    /**
     * Same defaults as the one-argument constructor, with the cause kept as well.
     */
    public DigipassPropertiesResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * Returns null unless the application was set after construction.
     */
    public Application getActivationCryptoApplication() {
        return this.activationCryptoApplication;
    }

    /**
     * Gets the applications list.
     *
     * @return A <code>Application[]</code> containing all the applications.
     */
    public Application[] getApplications() {
        // Returns the stored array itself, so it is null until setApplications runs, and a
        // caller's element changes show here.
        return this.applications;
    }

    /**
     * Gets the digipass creation version.
     *
     * @return A <code>byte</code> containing the creation version of the digipass.
     */
    public byte getCreationVersion() {
        return this.creationVersion;
    }

    /**
     * Gets the number of bits used for storing the device id.
     *
     * @return A <code>byte</code> containing the number of bits used for storing the device id.
     */
    public byte getDeviceIdBitsNumber() {
        return this.deviceIdBitsNumber;
    }

    /**
     * Gets the device type.
     *
     * @return A <code>byte</code> containing the device type.
     */
    public byte getDeviceType() {
        return this.deviceType;
    }

    /**
     * Gets the number of secret derivation iterations.
     *
     * @return A <code>int</code> containing the number of secret derivation iterations.
     */
    public int getIterationNumber() {
        return this.iterationNumber;
    }

    /**
     * Gets the iteration power.
     *
     * @return A <code>byte</code> containing the iteration power.
     */
    public byte getIterationPower() {
        return this.iterationPower;
    }

    /**
     * Gets the master keys of the digipass.
     *
     * @return A <code>byte[]</code> containing the master keys of the digipass.
     */
    public byte[] getMasterKey() {
        // Returns the stored reference, so editing the returned array changes this object's
        // masterKey.
        return this.masterKey;
    }

    /**
     * Gets the password check level.
     *
     * @return A <code>byte</code> containing the password check level.
     */
    public byte getPasswordCheckLevel() {
        return this.passwordCheckLevel;
    }

    /**
     * Gets the password fatal.
     *
     * @return A <code>byte</code> containing the password fatal.
     */
    public byte getPasswordFatal() {
        return this.passwordFatal;
    }

    /**
     * Gets the password fatal counter.
     *
     * @return A <code>byte</code> containing the password fatal counter.
     */
    public byte getPasswordFatalCounter() {
        return this.passwordFatalCounter;
    }

    /**
     * Gets the max length of the password.
     *
     * @return A <code>int</code> containing the max length of the password.
     */
    public int getPasswordMaxLength() {
        return this.passwordMaxLength;
    }

    /**
     * Gets the min length of the password.
     *
     * @return A <code>int</code> containing the min length of the password.
     */
    public int getPasswordMinLength() {
        return this.passwordMinLength;
    }

    /**
     * Gets the payload key type.
     *
     * @return A <code>byte</code> containing the payload key type.
     */
    public byte getPayloadKeyType() {
        return this.payloadKeyType;
    }

    /**
     * Gets the PIN version of the digipass.
     *
     * @return A <code>byte</code> containing the PIN version of the digipass.
     */
    public byte getPinVersion() {
        return this.pinVersion;
    }

    /**
     * Gets the reactivation fatal.
     *
     * @return A <code>byte</code> containing the reactivation fatal.
     */
    public byte getReactivationFatal() {
        return this.reactivationFatal;
    }

    /**
     * Gets the reactivation fatal counter.
     *
     * @return A <code>byte</code> containing the reactivation fatal counter.
     */
    public byte getReactivationFatalCounter() {
        return this.reactivationFatalCounter;
    }

    /**
     * Gets the sequence number.
     *
     * @return A <code>byte</code> containing the sequence number.
     */
    public byte getSequenceNumber() {
        return this.sequenceNumber;
    }

    /**
     * Gets the serial number.
     *
     * @return A <code>String</code> containing the serial number.
     */
    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Gets the status.
     *
     * @return A <code>byte</code> containing the status.
     */
    public byte getStatus() {
        // Returns a byte, unlike GenericResponse.getStatus, which returns an int.
        return this.status;
    }

    /**
     * Gets the storage version.
     *
     * @return A <code>byte</code> containing the storage version.
     */
    public byte getStorageVersion() {
        return this.storageVersion;
    }

    /**
     * Gets the time of the digipass.
     *
     * @return A <code>long</code> containing the time of the digipass.
     */
    public long getUtcTime() {
        return this.utcTime;
    }

    /**
     * Gets the digipass version.
     *
     * @return A <code>byte</code> containing the version of the digipass.
     */
    public byte getVersion() {
        return this.version;
    }

    /**
     * Returns whether the activation code format is Hexa or not.
     *
     * @return <code>true</code> if activation code format is Hexa, <code>false</code> otherwise.
     */
    public boolean isActivationCodeFormatHexa() {
        return this.activationCodeFormatHexa;
    }

    /**
     * Returns whether the digipass is DP+ high security or not.
     *
     * @return <code>true</code> if digipass is DP+ high security, <code>false</code> otherwise.
     */
    public boolean isDpPlusHighSecurity() {
        return this.dpPlusHighSecurity;
    }

    /**
     * Returns whether the digipass is high security or not.
     *
     * @return <code>true</code> if digipass is high security, <code>false</code> otherwise.
     */
    public boolean isHighSecurity() {
        return this.highSecurity;
    }

    /**
     * Returns whether the multi-device activation is enabled or not.
     *
     * @return <code>true</code> if multi-device activation is enabled, <code>false</code> otherwise.
     */
    public boolean isMultiDeviceActivationEnabled() {
        return this.multiDeviceActivationEnabled;
    }

    public boolean isPasswordDerivationActivated() {
        return this.passwordDerivationActivated;
    }

    /**
     * Returns whether a password is enabled or not; same value as {@link #isPasswordMandatory()}.
     *
     * @return <code>true</code> if a password is mandatory, <code>false</code> otherwise.
     */
    public boolean isPasswordEnabled() {
        // Reads passwordMandatory, so it always equals isPasswordMandatory.
        return this.passwordMandatory;
    }

    /**
     * Returns whether a password is mandatory to access the digipass or not.
     *
     * @return <code>true</code> if a password is mandatory, <code>false</code> otherwise.
     */
    public boolean isPasswordMandatory() {
        // Shares its field with isPasswordEnabled.
        return this.passwordMandatory;
    }

    /**
     * Returns whether the digipass is password protected or not.
     *
     * @return <code>true</code> if digipass is password protected, <code>false</code> otherwise.
     */
    public boolean isPasswordProtected() {
        return this.passwordProtected;
    }

    /**
     * Returns whether the penalty reset action is set or not.
     *
     * @return <code>true</code> if the penalty reset action is set, <code>false</code> otherwise.
     */
    public boolean isPenaltyResetAction() {
        return this.penaltyResetAction;
    }

    /**
     * Returns whether the secure channel is enabled or not.
     *
     * @return <code>true</code> if secure channel is enabled, <code>false</code> otherwise.
     */
    public boolean isSecureChannelEnabled() {
        return this.secureChannelEnabled;
    }

    public boolean isTokenDerivationActivated() {
        return this.tokenDerivationActivated;
    }

    /**
     * Returns whether the digipass is token derivation supported or not.
     *
     * @return <code>true</code> if digipass is token derivation supported, <code>false</code> otherwise.
     */
    public boolean isTokenDerivationSupported() {
        return this.tokenDerivationSupported;
    }

    /**
     * Returns whether the checksum is activated or not for the activation code.
     *
     * @return <code>true</code> if the checksum is activated, <code>false</code> otherwise.
     */
    public boolean isUseChecksumForActivationCode() {
        return this.useChecksumForActivationCode;
    }

    /**
     * Returns whether secret derivation is used or not.
     *
     * @return <code>true</code> if secret derivation is used, <code>false</code> otherwise.
     */
    public boolean isUseSecretDerivation() {
        return this.useSecretDerivation;
    }

    /**
     * Returns whether the weak password control is enabled or not.
     *
     * @return <code>true</code> if the weak password control is enabled, <code>false</code> otherwise.
     */
    public boolean isWeakPasswordControl() {
        return this.weakPasswordControl;
    }

    public void setActivationCodeFormatHexa(boolean activationCodeFormatHexa) {
        this.activationCodeFormatHexa = activationCodeFormatHexa;
    }

    /**
     * Stored by reference, so later changes to that Application object show through this response.
     */
    public void setActivationCryptoApplication(Application activationCryptoApplication) {
        this.activationCryptoApplication = activationCryptoApplication;
    }

    /**
     * Keeps the caller's array rather than a copy, and passing null clears the list.
     */
    public void setApplications(Application[] applications) {
        this.applications = applications;
    }

    public void setCreationVersion(byte creationVersion) {
        this.creationVersion = creationVersion;
    }

    public void setDeviceIdBitsNumber(byte deviceIdBitsNumber) {
        this.deviceIdBitsNumber = deviceIdBitsNumber;
    }

    public void setDeviceType(byte deviceType) {
        this.deviceType = deviceType;
    }

    public void setDpPlusHighSecurity(boolean dpPlusHighSecurity) {
        this.dpPlusHighSecurity = dpPlusHighSecurity;
    }

    public void setHighSecurity(boolean highSecurity) {
        this.highSecurity = highSecurity;
    }

    public void setIterationNumber(int iterationNumber) {
        this.iterationNumber = iterationNumber;
    }

    public void setIterationPower(byte iterationPower) {
        this.iterationPower = iterationPower;
    }

    /**
     * Keeps the caller's array, so the caller's later edits change masterKey here.
     */
    public void setMasterKey(byte[] masterKey) {
        this.masterKey = masterKey;
    }

    public void setMultiDeviceActivationEnabled(boolean multiDeviceActivationEnabled) {
        this.multiDeviceActivationEnabled = multiDeviceActivationEnabled;
    }

    public void setPasswordCheckLevel(byte passwordCheckLevel) {
        this.passwordCheckLevel = passwordCheckLevel;
    }

    public void setPasswordDerivationActivated(boolean passwordDerivationActivated) {
        this.passwordDerivationActivated = passwordDerivationActivated;
    }

    public void setPasswordFatal(byte passwordFatal) {
        this.passwordFatal = passwordFatal;
    }

    public void setPasswordFatalCounter(byte passwordFatalCounter) {
        this.passwordFatalCounter = passwordFatalCounter;
    }

    /**
     * Sets the value read by both isPasswordMandatory and isPasswordEnabled.
     */
    public void setPasswordMandatory(boolean passwordMandatory) {
        this.passwordMandatory = passwordMandatory;
    }

    public void setPasswordMaxLength(int passwordMaxLength) {
        this.passwordMaxLength = passwordMaxLength;
    }

    public void setPasswordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public void setPayloadKeyType(byte payloadKeyType) {
        this.payloadKeyType = payloadKeyType;
    }

    public void setPenaltyResetAction(boolean penaltyResetAction) {
        this.penaltyResetAction = penaltyResetAction;
    }

    public void setPinVersion(byte pinVersion) {
        this.pinVersion = pinVersion;
    }

    public void setReactivationFatal(byte reactivationFatal) {
        this.reactivationFatal = reactivationFatal;
    }

    public void setReactivationFatalCounter(byte reactivationFatalCounter) {
        this.reactivationFatalCounter = reactivationFatalCounter;
    }

    public void setSecureChannelEnabled(boolean secureChannelEnabled) {
        this.secureChannelEnabled = secureChannelEnabled;
    }

    public void setSequenceNumber(byte sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public void setStorageVersion(byte storageVersion) {
        this.storageVersion = storageVersion;
    }

    public void setTokenDerivationActivated(boolean tokenDerivationActivated) {
        this.tokenDerivationActivated = tokenDerivationActivated;
    }

    public void setTokenDerivationSupported(boolean tokenDerivationSupported) {
        this.tokenDerivationSupported = tokenDerivationSupported;
    }

    public void setUseChecksumForActivationCode(boolean useChecksumForActivationCode) {
        this.useChecksumForActivationCode = useChecksumForActivationCode;
    }

    public void setUseSecretDerivation(boolean useSecretDerivation) {
        this.useSecretDerivation = useSecretDerivation;
    }

    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public void setWeakPasswordControl(boolean weakPasswordControl) {
        this.weakPasswordControl = weakPasswordControl;
    }

    /**
     * Declared after the methods that use it, which Java allows, and it is null until
     * setApplications or a direct assignment.
     */
    public Application[] applications;
}
