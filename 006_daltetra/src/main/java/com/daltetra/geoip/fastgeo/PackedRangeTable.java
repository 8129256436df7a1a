/*
 * Stores a sorted map from unsigned 32- or 64-bit keys to int results in a byte array and answers
 * floor lookups: the result of the greatest stored key not above the query, or -1. Entries are
 * grouped in blocks; blockKeys holds each block's first key for binary search and blockOffsets
 * where its bytes start. In a block the first entry is an absolute key and result token as
 * varints, each later one a key delta and a zigzag token delta, a token being result plus one. For
 * two-part keys the constructor also records each block's midpoint so lookups can skip its first
 * half.
 */
package com.daltetra.geoip.fastgeo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PackedRangeTable {
    private final int keySize;
    private final int entryCount;
    private final long[] blockKeys;
    private final int[] blockOffsets;
    private final byte[] data;
    private final long[] midpointKeys;
    private final int[] midpointOffsets;
    private final int[] midpointResultPointers;

    /**
     * Each block's bytes run from its offset to the next block's offset, or to the end of data for
     * the last one, so offsets must ascend; that is not checked.
     */
    public PackedRangeTable(int keySize, int entryCount, long[] blockKeys, int[] blockOffsets, byte[] data) {
        if (keySize != 1 && keySize != 2) {
            throw new IllegalArgumentException("Packed range-table key size must be 1 or 2");
        }
        if (blockKeys.length != blockOffsets.length) {
            throw new IllegalArgumentException("Packed range-table block indexes have different sizes");
        }
        this.keySize = keySize;
        this.entryCount = entryCount;
        this.blockKeys = blockKeys;
        this.blockOffsets = blockOffsets;
        this.data = data;
        if (keySize == 2) {
            this.midpointKeys = new long[blockKeys.length];
            this.midpointOffsets = new int[blockKeys.length];
            this.midpointResultPointers = new int[blockKeys.length];
            buildMidpointIndex();
        } else {
            this.midpointKeys = null;
            this.midpointOffsets = null;
            this.midpointResultPointers = null;
        }
    }

    public int size() {
        return entryCount;
    }

    /**
     * The array length is not compared with keySize; toUnsignedKey reads one or two parts by
     * length alone.
     */
    public int lookup(int[] keys) {
        return lookupUnsignedKey(toUnsignedKey(keys));
    }

    int lookupUnsignedKey(long lookupKey) {
        if (blockKeys.length == 0) {
            return -1;
        }
        int low = 0;
        int high = blockKeys.length - 1;
        int block = -1;
        // Finds the last block whose first key is not above the query, comparing unsigned so keys
        // with the top bit set order correctly.
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (Long.compareUnsigned(blockKeys[middle], lookupKey) <= 0) {
                block = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        if (block < 0) {
            return -1;
        }

        Cursor cursor = new Cursor(blockOffsets[block], block + 1 < blockOffsets.length ? blockOffsets[block + 1] : data.length);
        long currentKey = readUnsignedVarLong(cursor);
        long resultToken = readUnsignedVarLong(cursor);
        if (Long.compareUnsigned(currentKey, lookupKey) > 0) {
            return -1;
        }

        // The midpoint key is not above the query, so scanning resumes from it; its result was
        // saved minus one and is turned back into a token.
        if (midpointKeys != null && Long.compareUnsigned(midpointKeys[block], lookupKey) <= 0) {
            currentKey = midpointKeys[block];
            cursor.position = midpointOffsets[block];
            resultToken = midpointResultPointers[block] + 1L;
        }

        // Example: keys 10, 15, 30 with tokens 4, 4, 8 and query 20 stop after 15 and return 3.
        while (cursor.position < cursor.limit) {
            long nextKey = currentKey + readUnsignedVarLong(cursor);
            if (Long.compareUnsigned(nextKey, lookupKey) > 0) {
                break;
            }
            currentKey = nextKey;
            resultToken += decodeZigZag(readUnsignedVarLong(cursor));
        }

        // Token 0 encodes no result and comes out as -1.
        return (int) resultToken - 1;
    }

    private void buildMidpointIndex() {
        for (int block = 0; block < blockKeys.length; block++) {
            int start = blockOffsets[block];
            int limit = block + 1 < blockOffsets.length ? blockOffsets[block + 1] : data.length;

            Cursor counter = new Cursor(start, limit);
            readUnsignedVarLong(counter);
            readUnsignedVarLong(counter);
            int entries = 1;
            while (counter.position < limit) {
                readUnsignedVarLong(counter);
                readUnsignedVarLong(counter);
                entries++;
            }

            // entries counts the first entry plus each delta pair; with 5 entries midpoint is 2,
            // so two deltas land on the third entry, with the offset just past it.
            int midpoint = entries / 2;
            Cursor cursor = new Cursor(start, limit);
            long key = readUnsignedVarLong(cursor);
            long resultToken = readUnsignedVarLong(cursor);
            for (int entry = 0; entry < midpoint; entry++) {
                key += readUnsignedVarLong(cursor);
                resultToken += decodeZigZag(readUnsignedVarLong(cursor));
            }
            midpointKeys[block] = key;
            midpointOffsets[block] = cursor.position;
            midpointResultPointers[block] = (int) resultToken - 1;
        }
    }

    /**
     * Layout read back by loadFromStream, all big-endian: key size, entry count, block count,
     * block keys, block offsets, data length, data bytes.
     */
    public void writeToStream(DataOutputStream output) throws IOException {
        output.writeInt(keySize);
        output.writeInt(entryCount);
        output.writeInt(blockKeys.length);
        for (long blockKey : blockKeys) {
            output.writeLong(blockKey);
        }
        for (int blockOffset : blockOffsets) {
            output.writeInt(blockOffset);
        }
        output.writeInt(data.length);
        output.write(data);
    }

    public static PackedRangeTable loadFromStream(DataInputStream input) throws IOException {
        int keySize = input.readInt();
        int entryCount = input.readInt();
        int blockCount = input.readInt();
        // Rejects negative sizes before allocating arrays from them; entryCount is not checked
        // against the data.
        if ((keySize != 1 && keySize != 2) || entryCount < 0 || blockCount < 0) {
            throw new IOException("Invalid packed range-table header");
        }
        long[] blockKeys = new long[blockCount];
        int[] blockOffsets = new int[blockCount];
        for (int i = 0; i < blockCount; i++) {
            blockKeys[i] = input.readLong();
        }
        for (int i = 0; i < blockCount; i++) {
            blockOffsets[i] = input.readInt();
        }
        int dataLength = input.readInt();
        if (dataLength < 0) {
            throw new IOException("Invalid packed range-table data length");
        }
        byte[] data = new byte[dataLength];
        input.readFully(data);
        return new PackedRangeTable(keySize, entryCount, blockKeys, blockOffsets, data);
    }

    public static long toUnsignedKey(int[] keys) {
        if (keys.length == 1) {
            return unsignedPart(keys[0]);
        }
        // The first part fills the high 32 bits, so keys order by the first part, then the second.
        return (unsignedPart(keys[0]) << 32) | unsignedPart(keys[1]);
    }

    private static long unsignedPart(int stored) {
        // Shifts signed ints into 0..2^32-1 keeping their order: MIN_VALUE becomes 0, -1 becomes
        // 2^31-1, 0 becomes 2^31.
        return stored - (long) Integer.MIN_VALUE;
    }

    private static long decodeZigZag(long value) {
        // Zigzag decoding: 0, 1, 2, 3 become 0, -1, 1, -2.
        return (value >>> 1) ^ -(value & 1L);
    }

    private static long readUnsignedVarLong(Cursor cursor) {
        long value = 0;
        // Little-endian base-128: seven low bits per byte, the high bit means more follow; bytes
        // 0xAC 0x02 give 44 + 2*128 = 300. Running past the limit or beyond ten bytes throws.
        for (int shift = 0; shift < 64 && cursor.position < cursor.limit; shift += 7) {
            int current = cursor.data[cursor.position++] & 0xff;
            value |= ((long) (current & 0x7f)) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("Invalid packed range-table varint");
    }

    private final class Cursor {
        private int position;
        private final int limit;
        private final byte[] data;

        private Cursor(int position, int limit) {
            this.data = PackedRangeTable.this.data;
            this.position = position;
            this.limit = limit;
        }
    }
}
