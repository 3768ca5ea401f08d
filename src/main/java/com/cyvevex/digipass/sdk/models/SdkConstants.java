/*
 * Holds only a nested Tags class of one-byte tag arrays. The array references are final, but their
 * single bytes can still be changed.
 */
package com.cyvevex.digipass.sdk.models;

public interface SdkConstants {

    public static class Tags {
        public static final byte[] tagA0 = new byte[] {(byte) 0xA0};
        public static final byte[] tagA1 = new byte[] {(byte) 0xA1};
        public static final byte[] tagB0 = new byte[] {(byte) 0xB0};
        public static final byte[] tagB1 = new byte[] {(byte) 0xB1};
        public static final byte[] tagB2 = new byte[] {(byte) 0xB2};
        public static final byte[] tagB3 = new byte[] {(byte) 0xB3};
    }

}
