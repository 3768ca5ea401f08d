/*
 * Pairs a key and a value, each a KeyValueText with clear and encoded forms; toString joins their
 * toString results as "key=value", or gives only the key when the value is null or prints as
 * empty.
 */
package com.cyvevex.message.model;

public class KeyValue {

    public interface KeyValueText {
        public String getClearText();
        public String getEncodedText();
    }

    public KeyValueText key;
    public KeyValueText value;

    public KeyValue(KeyValueText key, KeyValueText value){
        this.key = key;
        this.value = value;
    }

    public KeyValueText getKey() {
        return key;
    }

    public KeyValueText getValue() {
        return value;
    }

    @Override
    public String toString() {
        String keyString = (this.key != null) ? this.key.toString() : "";
        String valueString = (this.value != null) ? this.value.toString() : "";

        // A null key with a non-empty value prints as "=value".
        if(valueString.length() != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(keyString);
            sb.append("=");
            sb.append(valueString);
            return sb.toString();
        }
        return keyString;
    }
}
