/*
 * Converts record data between raw byte buffers and in-memory record objects, in both directions.
 * There are two layouts, chosen by the second byte of the static buffer. A value of 7 or less
 * selects a fixed 56-byte legacy layout that is read at absolute offsets. Larger values select a
 * 4-byte header followed by tag-length-value fields, some of which nest further fields.
 * validateHeader and validateBuffers check sizes and throw SdkException with negative codes;
 * createRecord then dispatches to the legacy readers or to parseFields (static buffer) followed by
 * parseAttributes (dynamic buffer). serialize writes only the dynamic part back, in whichever
 * layout the record's version selects.
 */
package com.cyvevex.digipass.sdk.models;

import com.cyvevex.digipass.sdk.DigipassSDKConstants;
import com.cyvevex.digipass.sdk.obfuscated.DigipassRecord;
import com.cyvevex.digipass.sdk.obfuscated.DigipassCodeCalculator.CodeHelper;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Internal serialization and deserialization helper for {@link DigipassRecord}.
 */
public class RecordCodec implements DigipassSDKConstants {
    /**
     * Reads a one-byte field as unsigned and checks it against an inclusive range, throwing
     * errorCode when it falls outside. For example, a stored 0xC8 becomes 200 and passes 1..255.
     * It is then returned as (byte) 200, which is -56 signed, so callers must mask with 0xFF to
     * get 200 back. A field whose length is not 1 fails in readSingleByte with the same code.
     */
    public static byte readRangedByte(TlvField field, int minimum, int maximum, int errorCode) throws SdkException {
        int value = readSingleByte(field, errorCode) & 0xFF;
        if (value < minimum || value > maximum) {
            throw new SdkException(errorCode);
        }
        return (byte) value;
    }

    /**
     * The value must be exactly four bytes long, otherwise -4006 is thrown regardless of caller.
     * That is the code used throughout dynamic-buffer parsing. CodeHelper.bytesToInt does the
     * conversion into a long.
     */
    public static long readInt32(TlvField field) throws SdkException {
        return CodeHelper.bytesToInt(readBytes(field, 4, -4006));
    }

    /**
     * Builds one activation entry from the legacy 56-byte buffers. Entry 1 reads at base offsets;
     * any other identifier shifts static reads by 9 and dynamic reads by 8. For example,
     * identifier 2 reads the active byte at 47, settings at 40..43 and the counter from dynamic
     * bytes 42..45. Name, lock state and last-use time are not stored in this layout, so they get
     * fixed defaults.
     */
    public static ActivationRecord parseEntry(byte[] staticVector, byte[] dynamicVector, int identifier, DigipassRecord parent) {
        ActivationRecord entry = new ActivationRecord();
        int entrySeedOffset = identifier == 1 ? 0 : 9;
        int entryDataOffset = identifier == 1 ? 0 : 8;

        int activeValue = staticVector[entrySeedOffset + 38];
        // For entry 1, or for records below version 7, any nonzero byte means active. Otherwise
        // only the bit tested by hasFlagBits with mask 1 counts.
        if (identifier == 1 || parent.application.version < 7) {
            entry.active = activeValue != 0;
        } else {
            entry.active = CodeHelper.hasFlagBits(activeValue, 1);
        }
        entry.locked = false;
        entry.index = (byte) identifier;
        entry.name = "";
        byte[] settings = new byte[4];
        System.arraycopy(staticVector, entrySeedOffset + 31, settings, 0, 4);
        entry.settings = parseFlags(settings);

        // Entry 1 has no field-count byte of its own, so the count is derived from the two XOR
        // flags: 0 when neither is set, 1 otherwise. Entry 2 reads static byte 48 directly,
        // without the offset.
        if (identifier == 1) {
            entry.dataFieldNumber = (byte) (!entry.settings.xorFirstHalf && !entry.settings.xorSecondHalf ? 0 : 1);
        } else {
            entry.dataFieldNumber = staticVector[48];
        }
        // The legacy layout holds no per-field limits, so every one of the eight fields gets the
        // range 0..16.
        entry.dataFieldsMinLength = new byte[8];
        entry.dataFieldsMaxLength = new byte[8];
        for (int i = 0; i < 8; i++) {
            entry.dataFieldsMinLength[i] = (byte) 0;
            entry.dataFieldsMaxLength[i] = (byte) 16;
        }
        entry.enabled = staticVector[entrySeedOffset + 35] != 0;
        // The low nibble is the response length, with 0 meaning 16, so the result is 1..16. For
        // example, byte 0x36 gives responseLength 6, and hostCodeLength 3 on the next step.
        entry.responseLength = (byte) (staticVector[entrySeedOffset + 36] & 0x0F);
        if (entry.responseLength == 0) {
            entry.responseLength = (byte) 16;
        }
        // Masking before the shift keeps the result in 0..15 even when the byte is negative.
        entry.hostCodeLength = (staticVector[entrySeedOffset + 36] & 0xF0) >> 4;
        entry.checkDigit = staticVector[entrySeedOffset + 37] != 0;
        // The mode byte sits at fixed offsets 39 and 49 rather than following entrySeedOffset,
        // which would have given 48.
        entry.mode = staticVector[identifier == 1 ? 39 : 49];
        byte[] counter = new byte[4];
        // The counter occupies four bytes starting at 34 for entry 1 and 42 for entry 2. These are
        // the same positions serialize writes through writeCounter with base offsets 0 and 8.
        System.arraycopy(dynamicVector, 34 + entryDataOffset, counter, 0, 4);
        entry.eventCounter = CodeHelper.bytesToInt(counter);
        entry.lastTimeUsed = 0;
        // Computed last, because it depends on the settings and lengths set above.
        entry.inputKind = DigipassRecord.computeInputKind(entry);
        return entry;
    }

    /**
     * Parses a static buffer on its own. For the legacy layout, a zero-filled 56-byte buffer is
     * passed as dynamic data, so the serial suffix, challenge fields and counters come out as zero
     * bytes. For the newer layout only parseFields runs, and challenge state is left as the new
     * record holds it.
     */
    public static DigipassRecord parseData(byte[] staticVector) throws SdkException {
        validateHeader(staticVector);
        if (staticVector[1] <= 7) {
            return createRecord(staticVector, new byte[56]);
        }
        DigipassRecord parsed = new DigipassRecord();
        parseFields(staticVector, parsed);
        return parsed;
    }

    /**
     * Checks both buffers and builds the record, with no derivation-key check.
     */
    public static DigipassRecord parseSecured(byte[] staticVector, byte[] dynamicVector) throws SdkException {
        validateBuffers(staticVector, dynamicVector);
        return createRecord(staticVector, dynamicVector);
    }

    /**
     * Buffer checks run first, so a malformed buffer reports its own error before any key problem.
     * A result of 0 from checkDerivationKey means the key is accepted; any other value is thrown
     * as the error code unchanged.
     */
    public static DigipassRecord parseChecked(byte[] staticVector, byte[] dynamicVector, byte[] derivationKey) throws SdkException {
        validateBuffers(staticVector, dynamicVector);
        int errorCode = DigipassRecord.checkDerivationKey(derivationKey);
        if (errorCode == 0) {
            return createRecord(staticVector, dynamicVector);
        }
        throw new SdkException(errorCode);
    }

    /**
     * The field length must match exactly. The bytes are decoded with the platform default
     * charset.
     */
    public static String readString(TlvField source, int length, int errorCode) throws SdkException {
        return new String(readBytes(source, length, errorCode));
    }

    /**
     * Splits bytes from offset onward into fields of one tag byte, one unsigned length byte and
     * that many value bytes. A null or empty source yields an empty vector. For example, {5, 1, 7}
     * gives one field with tag 5 and value {7}, while {5, 2, 7} throws because 2 + 2 exceeds 3. A
     * tag or length byte that ends the buffer is rejected, including a zero-length field placed
     * last.
     */
    public static Vector parseTlvs(byte[] source, int offset, int errorCode) throws SdkException {
        Vector fields = new Vector();
        if (!UtilitiesSDK.isNullOrEmpty(source)) {
            int index = offset;
            while (index < source.length) {
                TlvField field = new TlvField();
                field.tag = source[index++];
                if (index >= source.length) {
                    throw new SdkException(errorCode);
                }
                // Masking keeps lengths 128..255 from turning negative.
                field.length = source[index++] & 0xFF;
                if (index >= source.length) {
                    throw new SdkException(errorCode);
                }
                if (index + field.length > source.length) {
                    throw new SdkException(errorCode);
                }
                field.value = new byte[field.length];
                System.arraycopy(source, index, field.value, 0, field.length);
                index += field.length;
                fields.addElement(field);
            }
        }
        return fields;
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of value, so for example 300 is
     * written as 44. Fields written here are read back through readRangedByte or readFlag.
     */
    public static void writeByteTlv(ByteArrayOutputStream out, byte tag, int value) {
        out.write(tag);
        out.write(1);
        out.write(value);
    }

    /**
     * Nests an entry's index (20), active flag (52), event counter (54) and last-use time (53),
     * the four tags parseEventInto reads. The outer length is a single byte holding sub.size().
     * With four-byte integers the body is 3 + 3 + 6 + 6 = 18 bytes.
     */
    public static void writeEntryTlv(ByteArrayOutputStream out, byte tag, ActivationRecord entry) {
        ByteArrayOutputStream sub = new ByteArrayOutputStream();
        writeByteTlv(sub, (byte) 20, entry.index);
        writeByteTlv(sub, (byte) 52, entry.active ? 1 : 0);
        writeBytesTlv(sub, (byte) 54, CodeHelper.intToBytes(entry.eventCounter));
        writeBytesTlv(sub, (byte) 53, CodeHelper.intToBytes(entry.lastTimeUsed));
        out.write(tag);
        out.write(sub.size());
        out.write(sub.toByteArray(), 0, sub.size());
    }

    /**
     * The length is written as one byte, so only values up to 255 bytes keep a consistent length
     * prefix.
     */
    public static void writeBytesTlv(ByteArrayOutputStream out, byte tag, byte[] value) {
        int length = value.length;
        out.write(tag);
        out.write(length);
        out.write(value, 0, length);
    }

    /**
     * Each listed tag must occur at least once among the fields, otherwise errorCode is thrown.
     * Extra and repeated tags are not rejected here. With an empty tags array, any field list
     * passes.
     */
    public static void checkTags(Vector fields, byte[] tags, int errorCode) throws SdkException {
        for (int i = 0; i < tags.length; i++) {
            byte tag = tags[i];
            boolean found = false;
            int j = 0;
            while (j < fields.size()) {
                if (tag == ((TlvField) fields.elementAt(j)).tag) {
                    found = true;
                    break;
                }
                j++;
            }
            if (!found) {
                throw new SdkException(errorCode);
            }
        }
    }

    /**
     * Copies the counter of the entry with index entryIndex into bytes baseOffset+34 to
     * baseOffset+37. getEntry must return an entry for that index.
     */
    public static void writeCounter(byte[] output, int entryIndex, int baseOffset, DigipassRecord record) {
        byte[] value = CodeHelper.intToBytes(record.getEntry(entryIndex).eventCounter);
        System.arraycopy(value, 0, output, baseOffset + 34, 4);
    }

    /**
     * Parses a newer-layout static buffer into application settings and entries. Byte 1 is the
     * version, bytes 2..3 a big-endian length of the remaining bytes, and TLV fields start at byte
     * 4. For example, a 200-byte buffer needs bytes 2..3 to be 0x00, 0xC4 (196). Unknown tags are
     * skipped, a repeated tag keeps its last value, and each tag 17 adds another entry.
     */
    public static void parseFields(byte[] content, DigipassRecord target) throws SdkException {
        target.application.version = content[1];
        if (target.application.version > 8) {
            throw new SdkException(-4003);
        }

        int length = ((content[2] & 0xFF) << 8) + (content[3] & 0xFF);
        // A length that does not match the buffer falls through to the -4002 throw at the end.
        if (length == content.length - 4) {
            Vector fields = parseTlvs(content, 4, -4003);
            boolean entryFound = false;
            // Defaults for the optional tags 56, 62, 70 and 71, set before the loop so that absent
            // tags keep them.
            target.application.iterationPower = (byte) 0;
            target.application.reserved = (byte) 32;
            target.application.format = (byte) 0;
            target.application.primary = false;

            for (int i = 0; i < fields.size(); i++) {
                TlvField field = (TlvField) fields.elementAt(i);
                switch (field.tag) {
                    case 1:
                        target.application.serialNumber = readString(field, 3, -4003);
                        break;
                    case 2:
                        target.application.masterKey = readBytes(field, 16, -4003);
                        break;
                    case 3:
                        target.application.passwordMandatory = readFlag(field, -4003);
                        break;
                    case 4:
                        target.application.passwordMinLength = readIntInRange(field, 1, 255);
                        break;
                    case 5:
                        target.application.passwordMaxLength = readIntInRange(field, 1, 255);
                        break;
                    case 6:
                        target.application.weakPasswordControl = readFlag(field, -4003);
                        break;
                    case 7:
                        target.application.deleted = readFlag(field, -4003);
                        break;
                    case 8:
                        target.application.passwordFatal = readRangedByte(field, 1, 255, -4003);
                        break;
                    case 9:
                        target.application.iterationNumber = readIntInRange(field, 0, 255);
                        break;
                    case 10:
                        target.application.penaltyResetAction = readRangedByte(field, 0, 1, -4003);
                        break;
                    case 11:
                        target.application.passwordCheckLevel = readRangedByte(field, 0, 2, -4003);
                        break;
                    case 12:
                        target.application.highSecurity = readFlag(field, -4003);
                        break;
                    case 13:
                        target.application.exported = readFlag(field, -4003);
                        break;
                    case 14:
                        target.application.activationCodeFormatHexa = readFlag(field, -4003);
                        break;
                    case 15:
                        target.application.backup = readFlag(field, -4003);
                        break;
                    case 16:
                        target.application.secureChannelEnabled = readFlag(field, -4003);
                        break;
                    case 17:
                        // parseEntryInto returns that entry's locked flag, so entryFound ends up
                        // true only when the last tag-17 entry read is locked.
                        entryFound = parseEntryInto(field.value, target, false);
                        break;
                    case 60:
                        target.application.multiDeviceActivationEnabled = readFlag(field, -4003);
                        break;
                    case 61:
                        // The pending entry's return value is ignored, so it has no effect on
                        // which tags are required.
                        parseEntryInto(field.value, target, true);
                        break;
                    case 62:
                        target.application.reserved = readRangedByte(field, 8, 32, -4003);
                        break;
                    case 70:
                        target.application.format = readRangedByte(field, 3, 10, -4003);
                        break;
                    case 71:
                        target.application.primary = readFlag(field, -4003);
                        break;
                    case 56:
                        target.application.iterationPower = readRangedByte(field, 0, 255, -4003);
                        break;
                }
            }

            // The newer layout has no slot field; the legacy path takes it from static byte 50.
            target.application.slot = (byte) 0;
            // The required-tag list has 15 fixed tags plus up to three more. For example, with the
            // last entry locked, one entry and multi-device off, the size is 15 + 1 + 0 + 0 = 16
            // and tag 13 is required. With the last entry unlocked, tag 12 is required instead of
            // 13.
            byte[] allowedTags = new byte[15 + (entryFound ? 1 : 0) + ((target.entryCount > 1 || !entryFound) ? 1 : 0) + (target.application.multiDeviceActivationEnabled ? 1 : 0)];
            int cursor = 0;
            System.arraycopy(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17}, 0, allowedTags, cursor, 15);
            cursor += 15;
            if (entryFound) {
                System.arraycopy(new byte[]{13}, 0, allowedTags, cursor, 1);
                cursor++;
            }
            if (!entryFound || target.entryCount > 1) {
                System.arraycopy(new byte[]{12}, 0, allowedTags, cursor, 1);
                cursor++;
            }
            if (target.application.multiDeviceActivationEnabled) {
                System.arraycopy(new byte[]{61}, 0, allowedTags, cursor, 1);
            }
            // Any missing required tag fails with -4003 even after every field has been parsed.
            checkTags(fields, allowedTags, -4003);
            return;
        }
        throw new SdkException(-4002);
    }

    /**
     * Only 0 and 1 are accepted; any other byte throws errorCode.
     */
    public static boolean readFlag(TlvField field, int errorCode) throws SdkException {
        return readRangedByte(field, 0, 1, errorCode) != 0;
    }

    /**
     * Creates an entry and attaches it to the record before reading its fields. If parsing then
     * throws, the partly filled entry is already stored and entryCount already incremented. A
     * pending entry replaces target.pending. A regular entry takes the next slot in the array from
     * getEntries; if that array is full, Java throws ArrayIndexOutOfBoundsException rather than
     * SdkException.
     */
    public static boolean parseEntryInto(byte[] content, DigipassRecord target, boolean isPending) throws SdkException {
        boolean someLocked = false;
        ActivationRecord entry = new ActivationRecord();
        if (isPending) {
            target.pending = entry;
        } else {
            ActivationRecord[] entries = target.getEntries();
            entries[target.entryCount++] = entry;
        }
        // Default limits of 0..16, which tags 25..32 (minimums) and 33..40 (maximums) override one
        // slot at a time.
        for (int i = 0; i < 8; i++) {
            entry.dataFieldsMinLength[i] = (byte) 0;
            entry.dataFieldsMaxLength[i] = (byte) 16;
        }
        Vector fields = parseTlvs(content, 0, -4003);
        for (int i = 0; i < fields.size(); i++) {
            TlvField field = (TlvField) fields.elementAt(i);
            switch (field.tag) {
                case 18:
                    entry.locked = readFlag(field, -4003);
                    if (entry.locked) {
                        someLocked = true;
                    }
                    break;
                case 19:
                    entry.active = readFlag(field, -4003);
                    break;
                case 20:
                    // The pending entry's index is forced to 100, and its stored byte is not read
                    // or checked. parseEventInto uses the same 100 to find it again.
                    if (isPending) {
                        entry.index = (byte) 100;
                    } else {
                        // Regular entries must have an index of 1..8.
                        entry.index = readRangedByte(field, 1, 8, -4003);
                    }
                    break;
                case 21:
                    entry.name = readString(field, 12, -4003);
                    break;
                case 22:
                    entry.enabled = readFlag(field, -4003);
                    break;
                case 23:
                    entry.settings = parseFlags(readBytes(field, 4, -4003));
                    break;
                case 24:
                    entry.dataFieldNumber = readRangedByte(field, 0, 8, -4003);
                    break;
                case 25:
                    entry.dataFieldsMinLength[0] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 26:
                    entry.dataFieldsMinLength[1] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 27:
                    entry.dataFieldsMinLength[2] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 28:
                    entry.dataFieldsMinLength[3] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 29:
                    entry.dataFieldsMinLength[4] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 30:
                    entry.dataFieldsMinLength[5] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 31:
                    entry.dataFieldsMinLength[6] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 32:
                    entry.dataFieldsMinLength[7] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 33:
                    entry.dataFieldsMaxLength[0] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 34:
                    entry.dataFieldsMaxLength[1] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 35:
                    entry.dataFieldsMaxLength[2] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 36:
                    entry.dataFieldsMaxLength[3] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 37:
                    entry.dataFieldsMaxLength[4] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 38:
                    entry.dataFieldsMaxLength[5] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 39:
                    entry.dataFieldsMaxLength[6] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 40:
                    entry.dataFieldsMaxLength[7] = readRangedByte(field, 0, 16, -4003);
                    break;
                case 41:
                    // This layout accepts response lengths 3..16, while the legacy derivation can
                    // yield 1..16.
                    entry.responseLength = readIntInRange(field, 3, 16);
                    break;
                case 42:
                    entry.hostCodeLength = readIntInRange(field, 0, 10);
                    break;
                case 43:
                    entry.checkDigit = readFlag(field, -4003);
                    break;
                case 44:
                    entry.mode = readRangedByte(field, 0, 2, -4003);
                    break;
            }
        }
        checkTags(fields, new byte[]{}, -4003);
        // Runs after all tags, because the input kind depends on the final settings and lengths.
        entry.inputKind = DigipassRecord.computeInputKind(entry);
        return someLocked;
    }

    /**
     * Produces only the dynamic buffer. Version 7 or below gives the fixed 56-byte legacy layout,
     * in which unwritten bytes such as 55 stay zero. Higher versions give a TLV sequence with no
     * 4-byte header, which parseAttributes reads from offset 0.
     */
    public static byte[] serialize(DigipassRecord record) {
        if (record.application.version <= 7) {
            byte[] output = new byte[56];
            output[0] = (byte) record.challenge.type;
            output[1] = (byte) record.challenge.status;
            // The first three serial characters live in the static buffer, so only serial bytes
            // 3..9 go into dynamic bytes 2..8. This matches createRecord's 3 + 7 split and
            // requires a serial of at least 10 bytes in the default charset.
            System.arraycopy(record.application.serialNumber.getBytes(), 3, output, 2, 7);
            output[9] = (byte) record.challenge.version;
            System.arraycopy(record.challenge.response, 0, output, 10, 16);
            // Entries 1 and 2 are written at bytes 34 and 42, where parseEntry reads them.
            writeCounter(output, 1, 0, record);
            writeCounter(output, 2, 8, record);
            System.arraycopy(record.challenge.header, 0, output, 50, 4);
            output[54] = (byte) record.challenge.passwordFatalCounter;
            return output;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tag 45 is always written as 7, whatever challenge.type holds. On reload parseAttributes
        // therefore sees type 7 and keeps the stored flags rather than deriving them.
        writeByteTlv(out, (byte) 45, 7);
        writeByteTlv(out, (byte) 46, record.challenge.status);
        // The whole serial is written under tag 73, which parseAttributes accepts only when it is
        // exactly 10 bytes.
        writeBytesTlv(out, (byte) 73, record.application.serialNumber.getBytes());
        writeBytesTlv(out, (byte) 48, record.challenge.header);
        writeByteTlv(out, (byte) 49, record.challenge.passwordFatalCounter);
        writeBytesTlv(out, (byte) 50, record.challenge.response);
        writeBytesTlv(out, (byte) 51, record.challenge.digest);
        writeByteTlv(out, (byte) 55, record.challenge.passwordProtected ? 1 : 0);
        writeByteTlv(out, (byte) 57, record.challenge.channel);
        writeByteTlv(out, (byte) 58, record.challenge.tokenDerivationActivated ? 1 : 0);
        writeByteTlv(out, (byte) 59, record.challenge.passwordDerivationActivated ? 1 : 0);
        for (int i = 0; i < record.entryCount; i++) {
            writeEntryTlv(out, (byte) 17, record.getEntries()[i]);
        }
        // Mutates the record itself: with multi-device off, these challenge fields are reset to
        // index 1, zero-filled arrays and zero rank and option. They stay reset after serialize
        // returns.
        if (!record.application.multiDeviceActivationEnabled) {
            record.challenge.index = (byte) 1;
            record.challenge.secretB = new byte[16];
            record.challenge.rank = (byte) 0;
            record.challenge.sessionMac = new byte[16];
            record.challenge.option = (byte) 0;
        }
        writeByteTlv(out, (byte) 63, record.challenge.index);
        writeBytesTlv(out, (byte) 64, record.challenge.secretB);
        writeByteTlv(out, (byte) 65, record.challenge.rank);
        writeBytesTlv(out, (byte) 66, record.challenge.sessionMac);
        writeByteTlv(out, (byte) 67, record.challenge.option);
        writeByteTlv(out, (byte) 69, record.challenge.secureChannelActivated ? 1 : 0);
        // The pending entry is always written, so record.pending must be set before calling.
        writeEntryTlv(out, (byte) 61, record.pending);
        writeByteTlv(out, (byte) 74, record.challenge.flags);
        return out.toByteArray();
    }

    /**
     * Requires a length of exactly 1 and returns the byte signed, so callers mask it when they
     * need 0..255.
     */
    public static byte readSingleByte(TlvField source, int errorCode) throws SdkException {
        if (source.length != 1) {
            throw new SdkException(errorCode);
        }
        return source.value[0];
    }

    /**
     * Checks the static buffer before anything reads it. Null gives -4001, and a length of 0 or 1
     * gives -4002. If byte 1 is 7 or less, the buffer must be exactly 56 bytes, byte 0 must equal
     * 56, and each checked field must hold an allowed value, otherwise -4003. Higher versions need
     * only a length of 91..958 here.
     */
    public static void validateHeader(byte[] records) throws SdkException {
        if (records == null) {
            throw new SdkException(-4001);
        }
        if (records.length <= 1) {
            throw new SdkException(-4002);
        }
        if (records[1] <= 7) {
            if (records.length != 56) {
                throw new SdkException(-4002);
            }
            int errorCode = -4001;
            if (!UtilitiesSDK.isNullOrEmpty(records)) {
                // A legacy buffer whose first byte is not 56 is reported as -4002.
                if (records.length == 56 && records[0] == 56) {
                    // Starts at -4003 so that every break out of the block below leaves the
                    // failure code; only reaching the end sets 0.
                    errorCode = -4003;
                    // A legacy record is accepted only when every field holds a known value
                    legacyCheck:
                    {
                        // Masked to unsigned so the values above 127 in the list can match.
                        int value21 = records[21] & 0xFF;
                        if (value21 != 27 && value21 != 47 && value21 != 139 && value21 != 159
                                && value21 != 34 && value21 != 54 && value21 != 146 && value21 != 166
                                && value21 != 30 && value21 != 46 && value21 != 142 && value21 != 158) {
                            break legacyCheck;
                        }
                        // When byte 23 is 15, byte 24 is not range-checked. createRecord treats 15
                        // as "password not mandatory".
                        byte level = records[23];
                        if (level != 0 && level != 1 && level != 2 && level != 15) {
                            break legacyCheck;
                        }
                        // Byte 24 becomes passwordMinLength in createRecord and must be 4..15
                        // whenever a password applies.
                        byte maxValue = records[24];
                        if (level != 15 && (maxValue < 4 || maxValue > 15)) {
                            break legacyCheck;
                        }
                        // createRecord marks the record deleted when byte 25 is 2.
                        byte value25 = records[25];
                        if (value25 != 0 && value25 != 1 && value25 != 2) {
                            break legacyCheck;
                        }
                        // Byte 26 becomes passwordFatal in createRecord.
                        byte group = records[26];
                        if (group < 0 || group > 9) {
                            break legacyCheck;
                        }
                        byte value27 = records[27];
                        if (value27 != 15 && (value27 < 0 || value27 > 9)) {
                            break legacyCheck;
                        }
                        int value28 = records[28] & 0xFF;
                        if (value28 < 10 || value28 > 200) {
                            break legacyCheck;
                        }
                        int high29 = (records[29] & 0xF0) >> 4;
                        if (high29 < 0 || high29 > 255) {
                            break legacyCheck;
                        }
                        // A nonzero high nibble in byte 29 requires byte 30, the penalty reset
                        // action, to be 1.
                        if (high29 != 0 && records[30] != 1) {
                            break legacyCheck;
                        }

                        // Repeats parseEntry's response-length rule for entry 1: low nibble of
                        // byte 36, with 0 meaning 16. When mode byte 39 is 2, values 1..4 are
                        // raised by 16 and the maximum becomes 20. For example, 0x32 with mode 2
                        // gives 18 + 3 = 21, which fails; 0x22 gives 18 + 2 = 20, which passes.
                        int firstCounter = records[36] & 0x0F;
                        if (firstCounter == 0) {
                            firstCounter = 16;
                        }
                        int firstMaximum = 16;
                        if (records[39] == 2) {
                            if (firstCounter >= 1 && firstCounter <= 4) {
                                firstCounter += 16;
                            }
                            firstMaximum = 20;
                        }
                        if (firstCounter < 4 || firstCounter > firstMaximum) {
                            break legacyCheck;
                        }
                        // The host code length (high nibble) must be 0..10, must fit with the
                        // response length under the maximum, and must be 0 when the check-digit
                        // byte 37 is 1.
                        int firstLimit = (records[36] & 0xF0) >> 4;
                        if (firstLimit < 0 || firstLimit > 10 || firstCounter + firstLimit > firstMaximum
                                || (records[37] == 1 && firstLimit > 0)) {
                            break legacyCheck;
                        }

                        // The same checks for entry 2, using bytes 45 and 46 and mode byte 49,
                        // matching parseEntry's offsets for identifier 2.
                        byte secondMode = records[49];
                        if (secondMode < 0 || secondMode > 2) {
                            break legacyCheck;
                        }
                        int secondCounter = records[45] & 0x0F;
                        if (secondCounter == 0) {
                            secondCounter = 16;
                        }
                        int secondMaximum = 16;
                        if (secondMode == 2) {
                            if (secondCounter >= 1 && secondCounter <= 4) {
                                secondCounter += 16;
                            }
                            secondMaximum = 20;
                        }
                        if (secondCounter < 4 || secondCounter > secondMaximum) {
                            break legacyCheck;
                        }
                        int secondLimit = (records[45] & 0xF0) >> 4;
                        if (secondLimit < 0 || secondLimit > 10 || secondCounter + secondLimit > secondMaximum
                                || (records[46] == 1 && secondLimit > 0)) {
                            break legacyCheck;
                        }

                        // Byte 47 is entry 2's active byte in parseEntry.
                        byte value47 = records[47];
                        if (value47 < 0 || value47 > 3) {
                            break legacyCheck;
                        }
                        // Byte 48 is entry 2's data field count.
                        byte value48 = records[48];
                        if (value48 < 0 || value48 > 8) {
                            break legacyCheck;
                        }
                        // The low nibble of byte 50 becomes the slot in createRecord.
                        int low50 = records[50] & 0x0F;
                        if (low50 != 15 && (low50 < 0 || low50 > 9)) {
                            break legacyCheck;
                        }
                        int high50 = (records[50] & 0xF0) >> 4;
                        if (high50 < 0 || high50 > 1) {
                            break legacyCheck;
                        }
                        int low51 = records[51] & 0x0F;
                        if (low51 < 0 || low51 > 7) {
                            break legacyCheck;
                        }
                        int high51 = (records[51] & 0xF0) >> 4;
                        if (high51 < 0 || high51 > 3) {
                            break legacyCheck;
                        }
                        int low52 = records[52] & 0x0F;
                        if (low52 < 0 || low52 > 7) {
                            break legacyCheck;
                        }
                        int high52 = (records[52] & 0xF0) >> 4;
                        if (high52 < 0 || high52 > 3) {
                            break legacyCheck;
                        }
                        byte value53 = records[53];
                        if (value53 < 0 || value53 > 1) {
                            break legacyCheck;
                        }
                        errorCode = 0;
                    }
                } else {
                    errorCode = -4002;
                }
            }
            if (errorCode != 0) {
                throw new SdkException(errorCode);
            }
            return;
        }
        // For the newer layout only the total length is bounded here; content is checked later by
        // parseFields.
        if (records.length < 91 || records.length > 958) {
            throw new SdkException(-4002);
        }
    }

    /**
     * Reads a newer-layout dynamic buffer into challenge state and entry counters, using -4006 for
     * every error. It must run after parseFields, because it reads passwordMandatory, appends to
     * the serial, and updates entries that parseFields created. passwordDerivationActivated starts
     * as true, so an absent tag 59 leaves it true unless the type rules below override it.
     */
    public static void parseAttributes(byte[] source, DigipassRecord target) throws SdkException {
        target.challenge.passwordDerivationActivated = true;
        Vector properties = parseTlvs(source, 0, -4006);
        for (int i = 0; i < properties.size(); i++) {
            TlvField field = (TlvField) properties.elementAt(i);
            switch (field.tag) {
                case 45:
                    target.challenge.type = readRangedByte(field, 1, 7, -4006);
                    break;
                case 46:
                    target.challenge.status = readRangedByte(field, 0, 4, -4006);
                    break;
                case 47:
                    // Tag 47 appends 7 characters to the 3 from static tag 1, while tag 73
                    // replaces the whole serial. Their order in the buffer therefore decides the
                    // result.
                    target.application.serialNumber = target.application.serialNumber + readString(field, 7, -4006);
                    break;
                case 48:
                    target.challenge.header = readBytes(field, 4, -4006);
                    break;
                case 49:
                    target.challenge.passwordFatalCounter = readRangedByte(field, 0, 255, -4006);
                    break;
                case 50:
                    target.challenge.response = readBytes(field, 16, -4006);
                    break;
                case 51:
                    target.challenge.digest = readBytes(field, 16, -4006);
                    break;
                case 55:
                    target.challenge.passwordProtected = readFlag(field, -4006);
                    break;
                case 57:
                    target.challenge.channel = readRangedByte(field, 1, 7, -4006);
                    break;
                case 58:
                    target.challenge.tokenDerivationActivated = readFlag(field, -4006);
                    break;
                case 59:
                    target.challenge.passwordDerivationActivated = readFlag(field, -4006);
                    break;
                case 63:
                    target.challenge.index = readRangedByte(field, 1, 31, -4006);
                    break;
                case 64:
                    target.challenge.secretB = readBytes(field, 16, -4006);
                    break;
                case 65:
                    target.challenge.rank = readRangedByte(field, 0, 99, -4006);
                    break;
                case 66:
                    byte[] sessionMac = readBytes(field, 16, -4006);
                    target.challenge.sessionMac = sessionMac;
                    break;
                case 67:
                    // Only 0 is accepted for the option.
                    target.challenge.option = readRangedByte(field, 0, 0, -4006);
                    break;
                case 69:
                    target.challenge.secureChannelActivated = readFlag(field, -4006);
                    break;
                case 73:
                    target.application.serialNumber = readString(field, 10, -4006);
                    break;
                case 74:
                    target.challenge.flags = readRangedByte(field, 1, 7, -4006);
                    break;
                case 17:
                    parseEventInto(field.value, target, false);
                    break;
                case 61:
                    parseEventInto(field.value, target, true);
                    break;
            }
        }
        // These values are not stored in the dynamic buffer, so they are reset to zero on every
        // load.
        target.challenge.version = (byte) 0;
        target.challenge.sessionKey = new byte[16];
        target.challenge.secretA = new byte[16];
        target.challenge.nonce = new byte[16];
        target.challenge.challenge = new byte[16];
        checkTags(properties, new byte[]{}, -4006);
        // The type decides which stored values survive. For example, type 1 copies
        // passwordProtected from the application and then also gets the channel and derivation
        // overrides below. Type 5 keeps those but has its flags replaced by 5. Only type 7 keeps
        // the flags from tag 74.
        if (target.challenge.type < 2) {
            target.challenge.passwordProtected = target.application.passwordMandatory;
        }
        if (target.challenge.type < 3) {
            target.challenge.channel = (byte) 2;
            target.challenge.tokenDerivationActivated = true;
            target.challenge.passwordDerivationActivated = false;
        }
        if (target.challenge.type < 7) {
            target.challenge.flags = (byte) target.challenge.type;
        }
    }

    /**
     * Collects one entry's four values and applies them to an entry that already exists, found by
     * getEntry using the index, or 100 for the pending block. Nothing is created here, so an index
     * with no matching entry throws -4006.
     */
    public static void parseEventInto(byte[] source, DigipassRecord target, boolean pending) throws SdkException {
        byte type = 0;
        // Tags that are absent leave these defaults, which still overwrite the entry's current
        // values.
        long eventCounter = 0L;
        long lastTimeUsed = 0L;
        boolean active = false;
        Vector values = parseTlvs(source, 0, -4006);
        for (int i = 0; i < values.size(); i++) {
            TlvField field = (TlvField) values.elementAt(i);
            switch (field.tag) {
                case 20:
                    if (pending) {
                        type = (byte) 100;
                    } else {
                        type = readRangedByte(field, 1, 8, -4006);
                    }
                    break;
                case 52:
                    active = readFlag(field, -4006);
                    break;
                case 53:
                    lastTimeUsed = readInt32(field);
                    break;
                case 54:
                    eventCounter = readInt32(field);
                    break;
            }
        }
        checkTags(values, new byte[]{}, -4006);
        ActivationRecord entry = target.getEntry(type);
        if (entry != null) {
            entry.active = active;
            entry.eventCounter = eventCounter;
            entry.lastTimeUsed = lastTimeUsed;
            return;
        }
        throw new SdkException(-4006);
    }

    /**
     * The static buffer is checked first, so its errors take precedence. Byte 1 of the static
     * buffer picks the expected dynamic size: exactly 56 for legacy, 80..306 otherwise. A wrong
     * size gives -4005 and a null dynamic buffer gives -4004.
     */
    public static void validateBuffers(byte[] staticVector, byte[] dynamicVector) throws SdkException {
        validateHeader(staticVector);
        if (dynamicVector == null) {
            throw new SdkException(-4004);
        }
        if (staticVector[1] <= 7) {
            if (dynamicVector.length != 56) {
                throw new SdkException(-4005);
            }
        } else if (dynamicVector.length < 80 || dynamicVector.length > 306) {
            throw new SdkException(-4005);
        }
    }

    /**
     * Returns the field's own array, so the record ends up sharing storage with the parsed field.
     */
    public static byte[] readBytes(TlvField source, int length, int errorCode) throws SdkException {
        if (source.length != length) {
            throw new SdkException(errorCode);
        }
        return source.value;
    }

    /**
     * Like readRangedByte but with a fixed -4003 code, and it returns the unsigned value as an
     * int, so 200 stays 200.
     */
    public static int readIntInRange(TlvField source, int minimum, int maximum) throws SdkException {
        int value = readSingleByte(source, -4003) & 0xFF;
        if (value < minimum || value > maximum) {
            throw new SdkException(-4003);
        }
        return value;
    }

    /**
     * Keeps the raw four bytes and decodes the 32-bit value into flags and small bit groups. For
     * example, 0x000D0005 gives encoding 3 (bits 18..19), paddingHigh 0xD (bits 16..19),
     * xorSecondHalf true, xorFirstHalf false and timeStep 5.
     */
    public static ProtectionSettings parseFlags(byte[] flags) {
        ProtectionSettings settings = new ProtectionSettings();
        System.arraycopy(flags, 0, settings.bytes, 0, 4);
        long value = CodeHelper.bytesToInt(flags);

        settings.bit31 = CodeHelper.hasFlagBits(value, -2147483648L);
        settings.binaryTail = CodeHelper.hasFlagBits(value, 1073741824L);
        settings.padDigit = CodeHelper.hasFlagBits(value, 268435456L);
        settings.binaryHead = CodeHelper.hasFlagBits(value, 134217728L);
        settings.modTime = CodeHelper.hasFlagBits(value, 67108864L);
        settings.bit25 = CodeHelper.hasFlagBits(value, 33554432L);
        settings.encrypted = CodeHelper.hasFlagBits(value, 8388608L);
        settings.singleEncrypted = CodeHelper.hasFlagBits(value, 256L);
        settings.bit24 = CodeHelper.hasFlagBits(value, 16777216L);
        settings.packed = CodeHelper.hasFlagBits(value, 4194304L);
        settings.paddingCount = (value & 3145728L) >> 20;
        settings.encoding = (value & 786432L) >> 18;
        settings.xorFirstHalf = CodeHelper.hasFlagBits(value, 131072L);
        settings.xorSecondHalf = CodeHelper.hasFlagBits(value, 65536L);
        settings.paddingHigh = (value & 983040L) >> 16;
        settings.timeBased = CodeHelper.hasFlagBits(value, 32768L);
        settings.copyByte = CodeHelper.hasFlagBits(value, 32768L);
        settings.useTimeHigh = CodeHelper.hasFlagBits(value, 16384L);
        settings.useCounter = CodeHelper.hasFlagBits(value, 8192L);
        settings.useTimeLow = CodeHelper.hasFlagBits(value, 4096L);
        settings.foldTag = CodeHelper.hasFlagBits(value, 2048L);
        settings.bit10 = CodeHelper.hasFlagBits(value, 1024L);
        settings.reversed = CodeHelper.hasFlagBits(value, 512L);
        settings.paddingLow = (value & 240L) >> 4;
        settings.timeStep = value & 15L;

        // Evaluated before the merges below, so plainText and chained see the original modTime,
        // reversed, bit24 and bit10.
        settings.plainText = settings.packed && settings.modTime && !settings.reversed;
        settings.chained = settings.bit24 && settings.bit10;
        // When both bits are set they are cleared and replaced by hashMode.
        if (settings.modTime && settings.reversed) {
            settings.modTime = false;
            settings.reversed = false;
            settings.hashMode = true;
        }
        // When both bits are set they are cleared and replaced by doubleEncrypted.
        if (settings.bit25 && settings.encrypted) {
            settings.bit25 = false;
            settings.encrypted = false;
            settings.doubleEncrypted = true;
        }
        return settings;
    }

    /**
     * Assumes both buffers have already been validated. The legacy path reads application settings
     * from static offsets, challenge state from dynamic offsets, and exactly two entries. The
     * newer path runs parseFields and then parseAttributes, an order the second call depends on.
     */
    public static DigipassRecord createRecord(byte[] content, byte[] status) throws SdkException {
        DigipassRecord record = new DigipassRecord();
        if (content[1] <= 7) {
            record.application.version = content[1];
            // The serial is 3 characters from static bytes 2..4 plus 7 from dynamic bytes 2..8,
            // decoded with the default charset.
            String part1 = new String(content, 2, 3);
            String part2 = new String(status, 2, 7);
            record.application.serialNumber = part1 + part2;
            System.arraycopy(content, 5, record.application.masterKey, 0, 16);
            // Byte 23 is read twice: 15 means no mandatory password, and the raw value also
            // becomes the check level.
            record.application.passwordMandatory = content[23] != 15;
            record.application.passwordMinLength = content[24];
            record.application.passwordMaxLength = 255;
            record.application.deleted = content[25] == 2;
            record.application.passwordCheckLevel = content[23];
            record.application.passwordFatal = content[26];
            // The low nibble of byte 50; validateHeader allows 0..9 or 15.
            record.application.slot = (byte) (content[50] & 15);
            record.application.penaltyResetAction = content[30];
            record.application.iterationNumber = (byte) (content[29] & 15);
            record.application.iterationPower = (byte) 0;
            record.application.weakPasswordControl = false;
            record.application.highSecurity = CodeHelper.hasFlagBits(content[22], 32);
            record.application.exported = false;
            record.application.activationCodeFormatHexa = !CodeHelper.hasFlagBits(content[22], 2);
            record.application.backup = false;
            record.application.secureChannelEnabled = false;
            record.application.multiDeviceActivationEnabled = false;
            record.application.reserved = (byte) 32;
            record.challenge.type = (byte) status[0];
            // Mirrors the type into flags, as parseAttributes does for types below 7.
            record.challenge.flags = (byte) record.challenge.type;
            record.challenge.status = (byte) status[1];
            System.arraycopy(status, 50, record.challenge.header, 0, 4);
            record.challenge.passwordFatalCounter = (byte) status[54];
            record.challenge.version = (byte) status[9];
            record.challenge.sessionKey = new byte[16];
            System.arraycopy(status, 10, record.challenge.response, 0, 16);
            record.challenge.secretA = new byte[16];
            record.challenge.digest = new byte[16];
            record.challenge.passwordProtected = record.application.passwordMandatory;
            record.challenge.channel = (byte) 0;
            record.challenge.tokenDerivationActivated = false;
            record.challenge.passwordDerivationActivated = false;
            record.challenge.index = (byte) 0;
            record.challenge.nonce = new byte[16];
            record.challenge.secretB = new byte[16];
            record.challenge.rank = (byte) 0;
            record.challenge.challenge = new byte[16];
            record.challenge.sessionMac = new byte[16];
            record.challenge.option = (byte) 0;
            record.challenge.secureChannelActivated = false;
            // Runs after application.version is set, because parseEntry reads the version for
            // entry 2's active bit.
            record.entryCount = 2;
            record.getEntries()[0] = parseEntry(content, status, 1, record);
            record.getEntries()[1] = parseEntry(content, status, 2, record);
        } else {
            parseFields(content, record);
            parseAttributes(status, record);
        }
        return record;
    }

    /**
     * One parsed tag-length-value field. When built by parseTlvs, length is 0..255 and equals
     * value.length.
     */
    static final class TlvField {
        public byte tag;
        public int length;
        public byte[] value;

        public TlvField() {}
    }
}
