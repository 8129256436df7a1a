package com.daltetra.dip.coremodel;

/**
 * A key and a value, both strings, as found in settings (properties, headers, labels...).
 */
public class SimpleKeyValue extends KeyValue<String, String> {

    public SimpleKeyValue() {
    }

    public SimpleKeyValue(String key, String value) {
        super(key, value);
    }

    /** Copy constructor */
    public SimpleKeyValue(SimpleKeyValue other) {
        super(other.key, other.value);
    }
}
