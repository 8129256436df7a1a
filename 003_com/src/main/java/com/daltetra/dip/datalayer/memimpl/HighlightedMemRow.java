/*
 * Adds to the char-buffer row a list of int arrays per cell, keyed by the cell's column index and
 * kept in step with the cell data: the three-argument put stores it, both deletes drop it, and
 * rewrite remaps its keys the same way the cells are reordered.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Column;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighlightedMemRow extends MemRow {
    public HighlightedMemRow(MemTable table) {
        super(table);
    }

    public HighlightedMemRow(MemTable table, int[] cellLengths, char[] buffer) {
        super(table, cellLengths, buffer);
    }

    public void put(Column key, String value, List<int[]> highlightedIndices) {
        super.put(key, value);
        this.highlightedIndices.put(((MemColumn)key).index, highlightedIndices);
    }

    @Override
    public void delete(Column key) {
        super.delete(key);
        highlightedIndices.remove(((MemColumn)key).index);
    }

    @Override
    public void delete() {
        super.delete();
        highlightedIndices.clear();
    }

    @Override
    public int rewrite(int[] oldIndexes) {
        int newLength = super.rewrite(oldIndexes);
        Map<Integer, List<int[]>> newHighlightedIndices = new HashMap<>();
        // Slot i takes the list of old cell oldIndexes[i], e.g. [2,0] moves cell 2's list to key 0
        // and cell 0's to key 1; lists of cells not named are dropped.
        for (int i = 0; i < oldIndexes.length; i++) {
            if (highlightedIndices.containsKey(oldIndexes[i]))
                newHighlightedIndices.put(i, highlightedIndices.get(oldIndexes[i]));
        }
        highlightedIndices = newHighlightedIndices;
        return newLength;
    }

    public List<int[]> getHighlighted(Column key) {
        return highlightedIndices.get(((MemColumn)key).index);
    }

    @Override
    public long getMemoryUsed() {
        return super.getMemoryUsed();
    }

    Map<Integer, List<int[]>> highlightedIndices = new HashMap<>();
}
