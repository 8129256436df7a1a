/*
 * Collects rows of strings and renders them as left-aligned text columns, one line per row; column
 * widths are measured from all buffered rows only when format runs.
 */
package com.daltetra.dip.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * Formatter for tabulated output. Providing a fixed len formatter allows
 * displaying the output in a reasonner way.
 *
 */
public class TabulatedOutput {


    static class Row {
        List<String> elts = new ArrayList<>();
    }

    List<Integer> colWidths = new ArrayList<>();
    List<Row> rows = new ArrayList<>();

    /**
     * Null cells become empty strings so format can take their length.
     */
    public void addRow(String... data) {
        Row r = new Row();
        for (String d : data) {
            if (d == null)
                d = "";
            r.elts.add(d);
        }
        rows.add(r);
    }

    public String format() {
        StringBuilder sb = new StringBuilder();
        for (Row r : rows) {
            // Rows may differ in length, so the width list grows to match the longest row.
            while (colWidths.size() < r.elts.size()) {
                colWidths.add(0);
            }
            for (int i = 0; i < r.elts.size(); i++) {
                colWidths.set(i, Math.max(colWidths.get(i), r.elts.get(i).length()));
            }
        }

        for (Row r : rows) {
            for (int i = 0; i < r.elts.size(); ++i) {
                // Each cell is padded to four spaces past the widest cell in its column, even the
                // last cell in a row: a width of 5 and "ab" give 7 spaces.
                int padding = colWidths.get(i) - r.elts.get(i).length() + 4;
                sb.append(r.elts.get(i));
                for (int j = 0; j < padding; ++j) {
                    sb.append(' ');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
