package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.datalayer.Row;

/**
 * A row with its number in the stream it comes from, which keeps rows apart (and orders equal
 * ones) once they are sorted or spilled.
 */
public class NumberedRow {
    public final Row row;
    public final long number;

    public NumberedRow(Row row, long number) {
        this.row = row;
        this.number = number;
    }

    @Override
    public String toString() {
        return "<NumberedRow " + number + ">";
    }
}
