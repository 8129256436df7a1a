/*
 * Renders a table sample as tab-separated text sized for an LLM context, truncating long cells and
 * stopping once the total output would pass a length budget. Query results are first copied into
 * an in-memory table by toMemTable, so both public toTsv entry points share one serializer. The
 * serializer writes a header line, then one line per sampled row, using a per-cell limit derived
 * from the budget and the cell count. It reports which columns had truncated cells and whether the
 * output was cut short.
 */
package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.utils.StringUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;

public class CobuildFormattingUtils {

    private static final String SEPARATOR = "\t";

    /**
     * These limits are read once, when the class loads, from the application parameters, and later
     * parameter changes do not reach these static final fields.
     */
    private static final int MAX_CELL_LENGTH = DKUApp.getParams().getIntParam("dku.cobuild.sample.truncation.maxCellLength", 4000);

    private static final int MAX_TOTAL_LENGTH = DKUApp.getParams().getIntParam("dku.cobuild.sample.truncation.maxTotalLength", 60000);

    public record ToTsvResult(String tsv, Set<String> columnsWithTruncatedValues, boolean finalOutputTruncated) {
        public static ToTsvResult nonTruncated(String tsv) {
            return new ToTsvResult(tsv, Set.of(), false);
        }
    }

    public static ToTsvResult toTsv(int desiredRows, SerializedMemTableV2 memTable, @Nullable Set<String> columnsToInclude) {
        return toTsv(desiredRows, memTable, columnsToInclude, MAX_CELL_LENGTH, MAX_TOTAL_LENGTH);
    }

    /**
     * Serializes a complete query result as TSV.
     *
     * @param desiredRows maximum number of serialized rows
     * @param queryRunResult complete query result to serialize
     * @return serialized TSV sample
     */
    public static ToTsvResult toTsv(int desiredRows, QueryRunResult queryRunResult) {
        // An empty column set means every column is included.
        return toTsv(desiredRows, toMemTable(queryRunResult), Set.of());
    }

    /**
     * Converts the sample to TSV format, with truncated values to fit the LLMs context.
     *
     * @param memTable The in-memory table sample to convert.
     * @param columnsToInclude The set of columns to include in the TSV output.
     *                         If this set is empty or null, include all columns.
     * @param defaultMaxCellLength The default maximum length of each cell; raised when the total length allows it.
     * @param maxTotalLength The maximum total length of the output before the truncation marker.
     */
    @VisibleForTesting
    static ToTsvResult toTsv(int desiredRows,
                             SerializedMemTableV2 memTable,
                             @Nullable Set<String> columnsToInclude,
                             int defaultMaxCellLength,
                             int maxTotalLength) {
        Preconditions.checkArgument(defaultMaxCellLength > 0, "Default max cell length must be greater than 0 but was: %s", defaultMaxCellLength);
        Preconditions.checkArgument(maxTotalLength > 0, "Max total length must be greater than 0 but was: %s", maxTotalLength);

        // A null or empty filter includes every column.
        final Predicate<String> shouldIncludeColumn = columnName -> CollectionUtils.isEmpty(columnsToInclude)
            || columnsToInclude.contains(columnName);

        List<String> allColumns = memTable.headers.stream().map(h -> h.name).toList();
        // Indices and header names come from the same predicate in header order, so the n-th index
        // lines up with the n-th header written.
        final int[] columnIndicesToInclude = IntStream.range(0, allColumns.size())
            .filter(columnIndex -> shouldIncludeColumn.test(allColumns.get(columnIndex)))
            .toArray();

        List<String> headersToInclude = memTable.headers.stream()
            .map(h -> h.name)
            .filter(shouldIncludeColumn)
            .toList();

        StringBuilder sb = new StringBuilder();

        // Add headers.
        sb.append(Joiner.on(SEPARATOR).join(headersToInclude));

        ImmutableSet.Builder<String> columnsWithTruncatedValues = ImmutableSet.builder();

        SerializedTableChunk tableChunk = memTable.initialChunk;

        // Rows are taken only from the initial chunk, capped by the number of rows it holds.
        int sampleSize = Math.min(desiredRows, tableChunk.nbRows);
        int maxCellLength = getMaxCellLength(headersToInclude.size(), desiredRows, defaultMaxCellLength, maxTotalLength);
        for (int i = 0; i < sampleSize; ++i) {
            sb.append('\n');
            // Content is stored row-major, so with 4 columns the cell at row 2, column 1 sits at
            // index 2*4+1 = 9.
            int chunkIndex = i * tableChunk.nbCols;
            int j = 0;
            StringBuilder row = new StringBuilder();
            for (int colIdx : columnIndicesToInclude) {
                TruncationResult column = truncateColumnValue(tableChunk.content[chunkIndex + colIdx], maxCellLength);
                if (column.truncated()) {
                    columnsWithTruncatedValues.add(memTable.headers.get(colIdx).name);
                }
                row.append(column.output);
                // A tab follows every cell except the last, so no line ends with a separator.
                if (j++ < columnIndicesToInclude.length - 1) {
                    row.append(SEPARATOR);
                }
            }

            // A row is added only whole, and the first row that would push the output past
            // maxTotalLength ends the sample.
            if (sb.length() + row.length() <= maxTotalLength) {
                sb.append(row);
            } else {
                // Only when the very first row does not fit is it cut to the remaining budget, so
                // the output still shows some data before the marker.
                if (i == 0) {
                    sb.append(row, 0, maxTotalLength - sb.length());
                }

                // The marker is appended once the budget is reached, so truncated output can
                // exceed maxTotalLength by the marker's length.
                StringBuilder initializedSb = sb.append("<SAMPLE_TRUNCATED_DUE_TO_LENGTH>");
                return new ToTsvResult(initializedSb.toString(), columnsWithTruncatedValues.build(), true);
            }
        }

        // This is reached when every sampled row fitted. finalOutputTruncated is false here even
        // if individual cells were shortened.
        return new ToTsvResult(sb.toString(), columnsWithTruncatedValues.build(), false);
    }

    private static int getMaxCellLength(
        int columnsCount,
        int rowsCount,
        int defaultMaxCellLength,
        int maxTotalLength
    ) {
        // Example with a 60000 budget and a 4000 default: 2 columns by 5 rows give 10 cells and
        // 6000 per cell. 3 columns by 5 rows give 4000, so the default stands. The default acts as
        // a floor and is never lowered.
        int cellsCount = columnsCount * rowsCount;
        if (cellsCount == 0) {
            return defaultMaxCellLength;
        }
        return Math.max(
            maxTotalLength / cellsCount,
            defaultMaxCellLength
        );
    }

    private record TruncationResult(String output, boolean truncated) {
    }

    /**
     * A cell counts as truncated when the shortened text is shorter than the input, and the marker
     * is then appended, so it can exceed maxLength by the marker's length. A null cell stays null
     * and unflagged, and StringBuilder writes it as the text null.
     */
    private static TruncationResult truncateColumnValue(String s, int maxLength) {
        if (s == null) {
            return new TruncationResult(null, false);
        } else {
            String truncated = StringUtils.truncate(s, maxLength);
            return truncated.length() < s.length()
                ? new TruncationResult(truncated + "<LARGE_TRUNCATED_CELL>", true)
                : new TruncationResult(s, false);
        }
    }

    @VisibleForTesting
    static SerializedMemTableV2 toMemTable(QueryRunResult queryRunResult) {
        SerializedMemTableV2 memTable = new SerializedMemTableV2();

        memTable.headers = queryRunResult.columns.stream()
            .map(column -> header(column.name))
            .toList();
        memTable.allColumnNames = memTable.headers.stream().map(h -> h.name).toList();

        int nbRows = queryRunResult.rows.size();
        int nbCols = queryRunResult.columns.size();
        // The chunk is filled row-major, matching the indexing toTsv uses to read cells back.
        SerializedTableChunk chunk = new SerializedTableChunk(0, nbRows, 0, nbCols);
        for (int i = 0; i < nbRows; ++i) {
            String[] row = queryRunResult.rows.get(i);
            // A row whose cell count differs from the declared columns throws
            // IllegalArgumentException naming the row index, since row-major indexing would
            // otherwise shift cells into the wrong columns.
            Preconditions.checkArgument(row.length == nbCols, "Query result row %s has %s cell(s) but %s columns were declared", i, row.length, nbCols);
            for (int j = 0; j < nbCols; ++j) {
                String cellValue = row[j];
                chunk.content[i * nbCols + j] = cellValue;
            }
        }
        memTable.initialChunk = chunk;
        return memTable;
    }

    private static SerializedMemTableV2.Header header(String name) {
        SerializedMemTableV2.Header header = new SerializedMemTableV2.Header();
        header.name = name;
        return header;
    }
}
