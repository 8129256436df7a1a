/*
 * Immutable pair of a field name and one of eight data types, set once in the constructor and read
 * through accessors.
 */
package com.ralvilix.yxdb;

public class YxdbField {
    public enum DataType {
        BLOB, BOOLEAN, BYTE, DATE, DATETIME, DOUBLE, LONG, STRING
    }

    private final String name;
    public String name() {return name;}

    private final DataType type;
    public DataType type() {return type;}

    public YxdbField(String name, DataType type) {
        this.name = name;
        this.type = type;
    }
}
