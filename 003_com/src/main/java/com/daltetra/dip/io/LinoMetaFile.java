package com.daltetra.dip.io;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.utils.LongList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a column file: block start index, record count and per-column headers. Transient
 * fields hold working state while writing and are left out of serialization.
 */
public class LinoMetaFile {
    long[] blockIndex;
    long nbRecords;

    transient LongList blockIndexList = new LongList();

    List<ColumnHeader> cols = new ArrayList<>();

    public static class ColumnHeader {
        public String name;
        public ColumnBlock.MemoryType memType;
        public Type realType;
        // true if there were too many strings in the column dictionary, resulting in falling back to BOXED type, or the realType was never STRING anyway
        public boolean fellBack = false;

        /** position of the first record of each block in the col file */
        long[] offsets;

        /** Maximum size of the column dictionary (for string columns only) (-1 => unspecified). */
        transient int columnDictionaryMaxSize = -1;

        transient LongList offsetsList = new LongList();

        transient ColumnBlockWriter curWriter;

        transient Map<String,Integer> stringReverse = new HashMap<>();
        transient List<String> stringForward = new ArrayList<>();

        public List<String> stringDict;

        /**
         * The limit is read once, on first use. This returns true only when the dictionary has
         * reached the limit and the column has not fallen back yet. For example, with a limit of
         * 1000, it turns true at the 1000th distinct string.
         */
        public boolean shouldFallBack() {
            // Lazy initialization
            if(columnDictionaryMaxSize == -1) {
                columnDictionaryMaxSize = BinsAndTensorsSafetyChecks.getInstanceWideMaxStringDictCardinality();
            }

            return stringForward.size() >= columnDictionaryMaxSize && !fellBack;
        }
    }
}
