/*
 * Enumerates the four condition modes: AND, OR, NATURAL and CUSTOM.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

public enum ConditionsMode {
    AND, OR, NATURAL, CUSTOM
}
