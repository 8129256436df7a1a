/*
 * Lists four kinds a variable can be: category, numeric, text or date.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

public enum VariableType {
    CATEGORY, NUMERIC, TEXT, DATE
}
