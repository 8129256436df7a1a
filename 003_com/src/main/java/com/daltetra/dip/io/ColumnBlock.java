/*
 * Holds one decoded column of records as doubles, length-prefixed strings or dictionary codes,
 * chosen by its MemoryType. The stream constructor reads a layout of one type byte (the enum
 * ordinal), a little-endian 32-bit record count and then a payload specific to the type, which is
 * the layout ColumnBlockWriter.flush produces. The other constructor allocates an empty DOUBLE or
 * STRING block in memory. Values are read back by index through getAsStringSlow; STRING_DICT
 * blocks need stringDict assigned first.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.pivot.backend.model.CorruptedDataException;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import java.io.RandomAccessFile;
import org.jspecify.annotations.Nullable;

public class ColumnBlock {

    public int[] ints;
    public double[] doubles;
    public StringBlock strings;

    private final int records;

    public ColumnBlock(RandomAccessFile stream) throws IOException {
        BinaryStreamDecoderRAF decoder = new BinaryStreamDecoderRAF(stream);

        try {
            // A type byte outside the enum range throws an index exception here, which the catch
            // below turns into a CorruptedDataException.
            this.memType = MemoryType.values()[decoder.readByte()];
            this.records = decoder.readLE32();

            switch (memType) {
                case DOUBLE:
                    doubles = new double[records];
                    decoder.readRawDoubleBlock(records, doubles);
                    break;
                case STRING:
                    strings = new StringBlock(records);
                    decoder.readLE32Block(records, strings.lengths);

                    // Offsets are running sums of the lengths, so lengths 3, 0, 2 give offsets 0,
                    // 3, 3 and a total of 5.
                    int total = 0;
                    for (int i = 0; i < records; ++i) {
                        int l = strings.lengths[i];
                        strings.offsets[i] = total;
                        total += l;
                    }

                    // The string payload is one byte count followed by all values' UTF-8 bytes
                    // joined together.
                    int utfLength = decoder.readLE32();
                    strings.data = decoder.readUTF8(utfLength);
                    break;
                case STRING_DICT:
                    ints = new int[records];
                    decoder.readLE32Block(records, ints);
                    break;
            }
        } catch (Exception e) {
            logger.error("Failed to read memory type or record count: possible data corruption", e);
            throw new CorruptedDataException(
                    "Data inconsistency detected, please clear your chart cache or create a new sampling.");
        }
    }

    public enum MemoryType { DOUBLE, STRING, STRING_DICT }

    public ColumnBlock(MemoryType memType, int nbRecords) {
        this.memType = memType;
        records = nbRecords;
        switch (memType) {
            case DOUBLE:
                doubles = new double[records];
                break;
            case STRING:
                strings = new StringBlock(nbRecords);
                break;
            case STRING_DICT:
                // STRING_DICT blocks can only come from the stream constructor, because the
                // dictionary codes must already exist.
                throw new Error("Can't create a new String_DICT block");
        }
    }

    public MemoryType getMemoryType() {
        return memType;
    }

    public int nbRecords() {
        return records;
    }

    public boolean fellBack = false;
    public List<String> stringDict;

    public String name;

    private MemoryType memType;
    public @Nullable Type realType;

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");

    public String getAsStringSlow(int index) {
        switch (memType) {
            case DOUBLE:
                // NaN is read as a missing value.
                if (Double.isNaN(doubles[index]))
                    return null;
                // Whole values print without a fractional part, so 2.0 gives "2" while 2.5 gives
                // "2.5".
                return doubles[index] == (long) doubles[index] ? Long.toString((long) doubles[index]) : Double.toString(doubles[index]);
            case STRING:
                return strings.getSlow(index);
            case STRING_DICT:
                assert stringDict != null;
                int idx = ints[index];
                String val = stringDict.get(idx);
                // This marker is what ColumnBlockWriter.appendForDict stores for null or empty
                // input, so it maps back to null.
                if ("___dku_no_value___".equals(val))
                    return null;

                return val;
            default:
                throw new NotImplementedException();
        }
    }
}
