/*
 * Lists the tensor value kinds: numerical, alphanumeric, date, object and unknown.
 */
package com.daltetra.dip.pivot.backend.dss;

public enum TensorType {
    NUMERICAL,
    ALPHANUM,
    DATE,
    OBJECT,
    UNKNOWN
}
