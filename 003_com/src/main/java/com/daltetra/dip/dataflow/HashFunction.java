/*
 * Algorithms HashFormat.hash can apply; NONE leaves the value unchanged.
 */
package com.daltetra.dip.dataflow;

public enum HashFunction {
    MD5_HEX,
    MD5_BASE64,
    NONE
}
