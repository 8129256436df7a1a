/*
 * Identifies one input row by its table and row index and holds its join values in the order they
 * were added, which is the order of the join conditions.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.io;

import java.util.ArrayList;
import java.util.List;

public class Record {
    private final int table;
    private final int index;
    private final List<String> joinValues;

    public Record(int table, int index) {
        this.table = table;
        this.index = index;
        this.joinValues = new ArrayList<>();
    }

    public void addJoinValue(String joinValue) {
        joinValues.add(joinValue);
    }

    public int getTable() {
        return table;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Throws IndexOutOfBoundsException if i is at or past the number of values added.
     */
    public String getJoinValue(int i) {
        return joinValues.get(i);
    }
}
