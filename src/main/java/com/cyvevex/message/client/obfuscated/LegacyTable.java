package com.cyvevex.message.client.obfuscated;

/**
 * Empty: LegacyEncoder does not reject characters above U+00FF, so ISO-8859-15 carries them all.
 */
public class LegacyTable extends EncodingTable {
}
