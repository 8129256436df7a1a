/*
 * Collects the build-side rows that share one join key, with a flag that stays false until
 * markMatched is called. rows() returns the live list, not a copy.
 */
package com.daltetra.dip.dataflow.exec.join.hash;

import com.daltetra.dip.datalayer.Row;

import java.util.ArrayList;
import java.util.List;

public class BuildKeyBucket {
    private final List<Row> rows = new ArrayList<>();
    private boolean matched;

    public void add(Row row) {
        rows.add(row);
    }

    public List<Row> rows() {
        return rows;
    }

    public void markMatched() {
        matched = true;
    }

    public boolean isMatched() {
        return matched;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
