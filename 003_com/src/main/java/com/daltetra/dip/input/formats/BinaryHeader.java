/*
 * Wraps a byte array that starts empty rather than null, so its length can be read before
 * assignment.
 */
package com.daltetra.dip.input.formats;

public class BinaryHeader {
    
    public byte[] bytes = new byte[0];
   
}
