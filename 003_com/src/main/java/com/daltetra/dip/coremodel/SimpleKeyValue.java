package com.daltetra.dip.coremodel;

/**
 * A key and a value, both strings, as found in settings (properties, headers, labels...).
 */
public class SimpleKeyValue extends KeyValue<String, String> {
    /** Whether the value is to be kept from display */
    public boolean secret;

    public SimpleKeyValue() {
    }

    public SimpleKeyValue(String key, String value) {
        super(key, value);
    }

    public SimpleKeyValue(String key, String value, boolean secret) {
        super(key, value);
        this.secret = secret;
    }

    /** Copy constructor */
    public SimpleKeyValue(SimpleKeyValue other) {
        this(other.key, other.value, other.secret);
    }
}
