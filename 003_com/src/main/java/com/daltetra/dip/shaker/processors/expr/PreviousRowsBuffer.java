/*
 * Keeps a bounded window of recent rows' values for expressions that refer to earlier rows. The
 * constructors merge each expression's per-column look-back need into one buffer size, or disable
 * buffering when none is needed. Callers check needBuffering, call addRow after each row so the
 * oldest entry is evicted once the window is full, and read a snapshot with getPreviousRows.
 */
package com.daltetra.dip.shaker.processors.expr;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.EvictingQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class PreviousRowsBuffer {

    public static final int DEFAULT_BUFFER_MAX_SIZE = 1000;

    /**
     * Null when buffering is off, or when every column must be buffered.
     */
    private final Set<String> columnsToBuffer;

    private final Queue<Map<String, Object>> previousRowsComputedValues;

    public PreviousRowsBuffer(Expression expr) {
        this(Collections.singletonList(expr));
    }

    public PreviousRowsBuffer(Expression expr, int maxSize) {
        this(Collections.singletonList(expr), maxSize);
    }

    public PreviousRowsBuffer(List<Expression> expressions) {
        // The size cap comes from DKUApp.getProperty, with DEFAULT_BUFFER_MAX_SIZE passed as the
        // fallback.
        this(expressions, DKUApp.getProperty("dku.shaker.previousRowsBufferMaxSize", DEFAULT_BUFFER_MAX_SIZE));
    }

    public PreviousRowsBuffer(List<Expression> expressions, int maxSize) {
        Map<String, Integer> previousRowsRequired = new HashMap<>();

        for (Expression expr : expressions) {
            // Get max number of previous rows at a per column base
            Map<String, Integer> previousRowsRequiredForExpr = expr.getNumberOfPreviousRowsRequiredByColumns();

            // Keeps the largest requirement per column across all expressions. If one expression
            // needs 3 rows of "a" and another needs 5, "a" needs 5.
            previousRowsRequiredForExpr.forEach((key, value) -> previousRowsRequired.merge(key, value, Math::max));
        }

        // Integer.MAX_VALUE marks an unbounded need and is capped at maxSize. With {a: 3, b: MAX}
        // and maxSize 1000, the size is 1000; with {a: 3, b: 5}, it is 5.
        int requestedSize = !previousRowsRequired.isEmpty()
                ? previousRowsRequired.values().stream().mapToInt(value -> value == Integer.MAX_VALUE ? maxSize : value)
                .max().orElse(0)
                : 0;

        if (requestedSize > 0) {
            if (requestedSize > maxSize) {
                throw new IllegalArgumentException(
                        String.format("Maximum number of previous rows cannot be greater than %d", maxSize));
            }

            // The queue keeps only the last requestedSize rows, dropping the oldest on each add.
            previousRowsComputedValues = EvictingQueue.create(requestedSize);
            columnsToBuffer = getColumnsToBuffer(previousRowsRequired.keySet());

            logger.debug("Using row buffer of size : " + requestedSize);
        } else {
            previousRowsComputedValues = null;
            columnsToBuffer = null;
        }
    }

    public boolean needBuffering() {
        return previousRowsComputedValues != null;
    }

    public List<Map<String, Object>> getPreviousRows() {
        // Returns a separate list, oldest row first, so callers can iterate it while later adds
        // evict entries.
        return previousRowsComputedValues == null ? null : new ArrayList<>(previousRowsComputedValues);
    }

    public void addRow(Row tableRow, ColumnFactory cf) {
        addRow(tableRow, cf, null, null);
    }

    public void addRow(Row tableRow, ColumnFactory cf, String outputColumn, Object out) {
        if (previousRowsComputedValues != null) {
            Map<String, Object> rowValues = new HashMap<>();

            if (columnsToBuffer != null) {
                for (String columnName : columnsToBuffer) {
                    Column column = cf.getColumn(columnName);

                    // Columns that no longer exist in the factory are skipped rather than stored
                    // as null.
                    if (column != null) {
                        rowValues.put(column.getName(), tableRow.get(column));
                    }
                }
            } else {
                for (Column column : cf.columns()) {
                    rowValues.put(column.getName(), tableRow.get(column));
                }
            }

            if (outputColumn != null) {
                // Stored after the column values, so it replaces a buffered column of the same
                // name. It is stored as a string, or null.
                rowValues.put(outputColumn, out == null ? null : out.toString());
            }

            previousRowsComputedValues.add(rowValues);
        }
    }

    private Set<String> getColumnsToBuffer(Set<String> columns) {
        // An empty-string entry among the required columns switches to buffering every column of
        // each row.
        return columns == null || columns.contains("") ? null : columns;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.shaker.previousRowsBuffer");
}
