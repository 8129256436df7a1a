package com.daltetra.dip.datalayer;

/**
 * A reusable view on the characters of one cell, filled by Row.get(Column, CellData) without
 * copying the row's buffer. It is only valid until the row changes.
 */
public class CellData {

    private char[] buffer;
    private int offset;
    private int length;

    /** Points at length characters of buffer, from offset. */
    public void set(char[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    /** Makes the cell empty. */
    public void reset() {
        this.buffer = null;
        this.offset = 0;
        this.length = 0;
    }

    public boolean hasData() {
        return buffer != null && length > 0;
    }

    /** The cell's value, "" for an empty cell. */
    @Override
    public String toString() {
        return hasData() ? new String(buffer, offset, length) : "";
    }
}
