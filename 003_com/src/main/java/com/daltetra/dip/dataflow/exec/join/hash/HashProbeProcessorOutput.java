/*
 * Consumes probe rows for one hash-join stage against build rows grouped by key, and emits joined
 * rows to the next stage or the final writer. Each probe row's composite key selects a bucket, and
 * the row is joined with every build row in it. Buckets are marked when matched, so after the last
 * probe row lastRowEmitted can emit unmatched build rows for outer joins. Columns of the missing
 * side are null in unmatched output.
 */
package com.daltetra.dip.dataflow.exec.join.hash;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;

import gnu.trove.map.hash.THashMap;

import java.util.List;

public class HashProbeProcessorOutput implements ProcessorOutput {

    public enum JoinSide {
        PROBE, BUILD
    }

    /**
     * Copies one value from the probe or build row under sourceColumnName into the joined row
     * under targetColumnName.
     */
    public record ColumnProjection(JoinSide sourceSide, String sourceColumnName, String targetColumnName) {
    }

    private final ProcessorOutput downstream;
    private final THashMap<List<String>, BuildKeyBucket> buildRowsByKey;
    /**
     * Build rows whose key had a null part; they never match, so they appear only as unmatched
     * build rows.
     */
    private final BuildKeyBucket buildRowsWithNullKey;
    private final List<HashJoinKeySpec> probeKeySpecs;
    private final ColumnFactory columnFactory;
    private final List<ColumnProjection> outputColumnMappings;
    private final boolean emitUnmatchedProbeRows;
    private final boolean emitUnmatchedBuildRows;
    private final RowFactory rowFactory = new StreamRowFactory();

    public HashProbeProcessorOutput(ProcessorOutput downstream,
                                    THashMap<List<String>, BuildKeyBucket> buildRowsByKey,
                                    BuildKeyBucket buildRowsWithNullKey,
                                    List<HashJoinKeySpec> probeKeySpecs,
                                    ColumnFactory columnFactory,
                                    List<ColumnProjection> outputColumnMappings,
                                    boolean emitUnmatchedProbeRows) {
        // The shorter form never emits unmatched build rows.
        this(downstream, buildRowsByKey, buildRowsWithNullKey, probeKeySpecs, columnFactory,
                outputColumnMappings, emitUnmatchedProbeRows, false);
    }

    public HashProbeProcessorOutput(ProcessorOutput downstream,
                                    THashMap<List<String>, BuildKeyBucket> buildRowsByKey,
                                    BuildKeyBucket buildRowsWithNullKey,
                                    List<HashJoinKeySpec> probeKeySpecs,
                                    ColumnFactory columnFactory,
                                    List<ColumnProjection> outputColumnMappings,
                                    boolean emitUnmatchedProbeRows,
                                    boolean emitUnmatchedBuildRows) {
        this.downstream = downstream;
        this.buildRowsByKey = buildRowsByKey;
        this.buildRowsWithNullKey = buildRowsWithNullKey;
        this.probeKeySpecs = probeKeySpecs;
        this.columnFactory = columnFactory;
        this.outputColumnMappings = outputColumnMappings;
        this.emitUnmatchedProbeRows = emitUnmatchedProbeRows;
        this.emitUnmatchedBuildRows = emitUnmatchedBuildRows;
    }

    @Override
    public void emitRow(Row probeRow) throws Exception {
        HashJoinKeySpec.CompositeKey probeCompositeKey = HashJoinKeySpec.extractCompositeKey(probeKeySpecs, probeRow, columnFactory);
        // A key with any null part matches nothing, as SQL equality does, even when the map holds
        // a bucket for it.
        BuildKeyBucket matchingBuildRows = probeCompositeKey.hasNull() ? null : buildRowsByKey.get(probeCompositeKey.components());

        if (matchingBuildRows == null || matchingBuildRows.isEmpty()) {
            // When enabled, an unmatched probe row is emitted with null build columns, as in an
            // outer join that keeps the probe side.
            if (emitUnmatchedProbeRows) {
                emitOutputRow(probeRow, null);
            }
            return;
        }

        // Matches are tracked per bucket, not per build row; any match marks every row that shares
        // the key.
        matchingBuildRows.markMatched();
        // Each build row in the bucket yields one output row. For example, two build rows with key
        // a and three probe rows with key a give six rows.
        for (Row buildRow : matchingBuildRows.rows()) {
            emitOutputRow(probeRow, buildRow);
        }
    }

    private void emitOutputRow(Row probeRow, Row buildRow) throws Exception {
        // A new row is built per output, so rows already emitted downstream are never changed
        // afterwards.
        Row joinedRow = rowFactory.row();
        for (ColumnProjection projection : outputColumnMappings) {
            Row source = projection.sourceSide() == JoinSide.PROBE ? probeRow : buildRow;
            // A null side row gives null for every column projected from it.
            String value = source == null ? null : source.get(columnFactory.column(projection.sourceColumnName()));
            joinedRow.put(columnFactory.column(projection.targetColumnName()), value);
        }
        downstream.emitRow(joinedRow);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        // Unmatched build rows are known only after every probe row has been seen, so they are
        // emitted here, before the end is forwarded, with null probe columns.
        if (emitUnmatchedBuildRows) {
            for (BuildKeyBucket matchingBuildRows : buildRowsByKey.values()) {
                if (matchingBuildRows != null && !matchingBuildRows.isMatched()) {
                    for (Row buildRow : matchingBuildRows.rows()) {
                        emitOutputRow(null, buildRow);
                    }
                }
            }
            if (buildRowsWithNullKey != null) {
                for (Row buildRow : buildRowsWithNullKey.rows()) {
                    emitOutputRow(null, buildRow);
                }
            }
        }
        downstream.lastRowEmitted();
    }

    @Override
    public void cancel() throws Exception {
        downstream.cancel();
    }

    @Override
    public void setMaxMemoryUsed(long size) {
        downstream.setMaxMemoryUsed(size);
    }
}
