package com.daltetra.dip.io;

/**
 * The strings of a column block: one text, and for each record the offset and length (in chars)
 * of its value in it. A value of length 0 stands for a null or empty string.
 */
public class StringBlock {
    public String data;
    public final int[] lengths;
    public final int[] offsets;

    public StringBlock(int nbRecords) {
        lengths = new int[nbRecords];
        offsets = new int[nbRecords];
    }

    /** The value of a record, or null when it is empty */
    public String getSlow(int index) {
        if (lengths[index] == 0) {
            return null;
        }
        return data.substring(offsets[index], offsets[index] + lengths[index]);
    }
}
