package com.daltetra.dip.pivot.backend.dss;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the output of building an indexed data list
 *
 */
public class IndexedDataList {
    public static class Entry {
        public String label;
        public int count;
        public int sortOrder;
    }
    public List<Entry> sortedMapping = new ArrayList<>();
    /**
     * Each value is an index into sortedMapping, which is in first-seen order.
     */
    public int[] data;
}
