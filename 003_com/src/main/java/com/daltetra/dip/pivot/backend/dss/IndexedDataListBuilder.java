/*
 * Encodes a fixed number of rows as integer indexes into a table of distinct labels. Each addData
 * call stores the label's index and counts it, while addEmptyData stores -1. build then hands over
 * the index array and copies labels and counts in first-seen order. The array is sized once, so
 * more than len add calls throw ArrayIndexOutOfBoundsException.
 */
package com.daltetra.dip.pivot.backend.dss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexedDataListBuilder {
    public IndexedDataListBuilder(int len) {
        data = new int[len];
    }

    /**
     * One distinct label, with its position in mapping and how many rows used it.
     */
    static class MappingEntry {
        String label;
        int dataIndex;
        int count;
    }

    public List<MappingEntry> mapping = new ArrayList<>();
    public Map<String, MappingEntry> index = new HashMap<>();
    public int[] data;
    public int added = 0;

    private MappingEntry getBin(String label) {
        MappingEntry entry = index.get(label);
        if (entry == null) {
            entry = new MappingEntry();
            entry.label = label;
            // The size is read before the put, so indexes run 0, 1, 2 in first-seen order and
            // match positions in mapping.
            entry.dataIndex = index.size();
            mapping.add(entry);
            index.put(label, entry);
        }
        return entry;
    }

    public void addEmptyData() {
        // An empty row is marked with -1, which is never a label index.
        data[added++] = -1;
    }

    public void addData(String label) {
        MappingEntry bin = getBin(label);
        bin.count++;
        // Adding "a", "b", "a" yields data [0, 1, 0] with counts a=2 and b=1.
        data[added++] = bin.dataIndex;
    }

    public IndexedDataList build() {
        IndexedDataList ret = new IndexedDataList();
        // The array is passed on, not copied.
        ret.data = data;
        for (int i = 0; i < mapping.size(); i++) {
            IndexedDataList.Entry entry =  new IndexedDataList.Entry();
            entry.label = mapping.get(i).label;
            entry.count = mapping.get(i).count;
            ret.sortedMapping.add(entry);
        }
        return ret;
    }
}
