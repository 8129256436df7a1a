/*
 * Builds a compact, block-indexed range table from entries that must be added in non-decreasing
 * unsigned key order. Entries are grouped into blocks of sixteen. The first entry of each block is
 * written with its absolute key and result token, and that key and its byte offset are recorded as
 * the block index. Every later entry stores its key delta and a zig-zag result delta as
 * variable-length integers. build copies the index into primitive arrays along with the encoded
 * bytes.
 */
package com.daltetra.geoip.fastgeo.builder;

import com.daltetra.geoip.fastgeo.PackedRangeTable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class PackedRangeTableBuilder {
    private static final int BLOCK_SIZE = 16;
    private final int keySize;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final List<Long> blockKeys = new ArrayList<>();
    private final List<Integer> blockOffsets = new ArrayList<>();
    private int entryCount;
    private long previousKey;
    private long previousResultToken;

    PackedRangeTableBuilder(int keySize) {
        this.keySize = keySize;
    }

    void add(int[] keys, int resultPointer) {
        long key = PackedRangeTable.toUnsignedKey(keys);
        // The pointer is shifted by one, so pointer 0 is stored as token 1.
        long resultToken = resultPointer + 1L;
        if (entryCount % BLOCK_SIZE == 0) {
            // Each block starts with absolute values
            blockKeys.add(key);
            blockOffsets.add(data.size());
            writeUnsignedVarLong(key);
            writeUnsignedVarLong(resultToken);
        } else {
            // Order is checked only against the previous entry of the same block, so the key delta
            // written below is never negative.
            if (Long.compareUnsigned(key, previousKey) < 0) {
                throw new IllegalArgumentException("Packed range-table keys are not ordered");
            }
            writeUnsignedVarLong(key - previousKey);
            long resultDelta = resultToken - previousResultToken;
            // Zig-zag encoding of the signed delta
            writeUnsignedVarLong((resultDelta << 1) ^ (resultDelta >> 63));
        }
        previousKey = key;
        previousResultToken = resultToken;
        entryCount++;
    }

    PackedRangeTable build() {
        long[] nativeBlockKeys = new long[blockKeys.size()];
        int[] nativeBlockOffsets = new int[blockOffsets.size()];
        for (int i = 0; i < nativeBlockKeys.length; i++) {
            nativeBlockKeys[i] = blockKeys.get(i);
            nativeBlockOffsets[i] = blockOffsets.get(i);
        }
        return new PackedRangeTable(keySize, entryCount, nativeBlockKeys, nativeBlockOffsets, data.toByteArray());
    }

    // 7 bits per byte, high bit set on all bytes but the last
    private void writeUnsignedVarLong(long value) {
        // For example, 300 is written as 0xAC then 0x02. Because the shift is unsigned, a negative
        // value takes ten bytes.
        while ((value & ~0x7FL) != 0) {
            data.write(((int) value & 0x7F) | 0x80);
            value >>>= 7;
        }
        data.write((int) value);
    }
}
