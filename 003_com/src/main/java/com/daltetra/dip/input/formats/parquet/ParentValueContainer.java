package com.daltetra.dip.input.formats.parquet;

/**
 * Receives the values that a child converter reads. Each typed adder hands the boxed value to
 * add(Object) unless the container overrides it.
 */
abstract class ParentValueContainer {
    abstract void add(Object value);

    void addInteger(int value) {
        add(value);
    }

    void addLong(long value) {
        add(value);
    }

    void addFloat(float value) {
        add(value);
    }

    void addDouble(double value) {
        add(value);
    }

    void addBoolean(boolean value) {
        add(value);
    }

    void addString(String value) {
        add(value);
    }
}
