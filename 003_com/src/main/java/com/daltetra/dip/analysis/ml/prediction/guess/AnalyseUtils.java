/*
 * Counts how often each string value occurs in one column of an in-memory table by scanning its
 * rows into a hash map of counts, then returns the values, the counts, or value-count pairs.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyseUtils {
    /**
     * Counts every row, deleted ones included, and a null cell counts as its own key; keeps values
     * whose count is at least min, so with min 2 a value seen exactly twice is kept. The list
     * follows hash map order.
     */
    public static List<String> getValuesPresentMoreThan(MemTable table, MemColumn col, int min) {
        Map<String, Integer> bag = new HashMap<String, Integer>();

        for (int i = 0 ; i < table.nrows(); i++) {
            MemRow row = table.rows.get(i);
            String v = row.get(col);
            Integer cur = bag.get(v);
            if (cur == null) cur = 0;
            cur += 1;
            bag.put(v, cur);
        }

        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : bag.entrySet()) {
            if (e.getValue() >= min) {
                list.add(e.getKey());
            }
        }

        return list;
    }

    public static Map<String, Integer> getValueFreqs(MemTable table, MemColumn col) {
        Map<String, Integer> bag = new HashMap<String, Integer>();

        for (int i = 0 ; i < table.nrows(); i++) {
            MemRow row = table.rows.get(i);
            if (row.isDeleted()) {
                continue;
            }
            String v = row.get(col);
            // Skipping nulls here and deleted rows above means every stored count is at least 1.
            if (v == null) {
                continue;
            }
            Integer cur = bag.get(v);
            if (cur == null) cur = 0;
            cur += 1;
            bag.put(v, cur);
        }

        return bag;
    }

    public static class TermFreq {
        public String val;
        public int freq;
        public TermFreq(String val, int freq) {
            this.val = val;
            this.freq = freq;
        }
    }

    /**
     * Builds one TermFreq per distinct value from getValueFreqs, in hash map iteration order.
     */
    public static List<TermFreq> getValueFreqs2(MemTable table, MemColumn col) {
        List<TermFreq> ret = new ArrayList<TermFreq>();
        for (Map.Entry<String, Integer> e : getValueFreqs(table, col).entrySet()) {
            ret.add(new TermFreq(e.getKey(), e.getValue()));
        }
        return ret;
    }
}
