/*
 * Builds one column in memory and serialises it in the layout read by ColumnBlock's stream
 * constructor. A writer is created for a fixed type and capacity, filled by the append method
 * matching that type, then written out with flush. Dictionary columns store an integer code for
 * each record and collect the distinct strings in stringForward, in order of first appearance.
 */
package com.daltetra.dip.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ColumnBlockWriter {
    public void flush(BinaryStreamEncoder encoder) throws IOException {
        // The header is the type ordinal and then only the count actually appended, not the
        // allocated capacity.
        encoder.writeByte((byte)memType.ordinal());
        encoder.writeLE32(written);

        switch (memType) {
            case DOUBLE:
                for (int i = 0; i < written; ++i) {
                    // Doubles are written as their raw IEEE 754 bits, eight little-endian bytes
                    // each.
                    encoder.writeLE64(Double.doubleToLongBits(doubles[i]));
                }
                break;
            case STRING:
                for (int i = 0; i < written; ++i) {
                    encoder.writeLE32(strLengths[i]);
                }

                // The stored lengths are String.length() char counts, while the count written next
                // is in UTF-8 bytes.
                byte[] utf8Data = stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
                encoder.writeLE32(utf8Data.length);
                encoder.writeBytes(utf8Data);
                break;
            case STRING_DICT:
                for (int i = 0; i < written; ++i) {
                    encoder.writeLE32(ints[i]);
                }
                break;
        }
    }

    public ColumnBlockWriter(ColumnBlock.MemoryType type, int records) {
        memType = type;
        switch (memType) {
            case DOUBLE:
                doubles = new double[records];
                break;
            case STRING:
                strLengths = new int[records];
                break;
            case STRING_DICT:
                ints = new int[records];
                break;
        }
    }

    public void append(double data) {
        assert memType == ColumnBlock.MemoryType.DOUBLE : "Trying to write double " + data + " in col of type " + memType;
        doubles[written++] = data;
    }

    public void append(String data) {
        // Null and empty strings both store length 0 and add no text, so they read back the same.
        if ((data == null) || (data.length() == 0))
            strLengths[written] = 0;
        else {
            strLengths[written] = data.length();
            stringBuilder.append(data);
        }
        ++written;
    }

    public void appendForDict(String data) {
        if ((data == null) || data.isEmpty())
            data = "___dku_no_value___";

        // Codes are assigned in order of first appearance, so appending "a", "b", "a" stores codes
        // 0, 1, 0 and stringForward becomes [a, b].
        Integer bin = stringReverse.get(data);
        if (bin == null) {
            bin = stringReverse.size();
            stringReverse.put(data, bin);
            stringForward.add(data);
        }
        ints[written++] = bin;
    }

    public ColumnBlock.MemoryType getMemoryType() {
        return memType;
    }

    /**
     * These are not created here, so both must be assigned before appendForDict is called.
     */
    public Map<String, Integer> stringReverse;
    public List<String> stringForward;

    private final StringBuilder stringBuilder = new StringBuilder();
    private int[] strLengths;
    /**
     * Counts appended records; appending beyond the capacity given to the constructor throws
     * ArrayIndexOutOfBoundsException.
     */
    private int written;

    private final ColumnBlock.MemoryType memType;
    private int[] ints;
    private double[] doubles;
}
