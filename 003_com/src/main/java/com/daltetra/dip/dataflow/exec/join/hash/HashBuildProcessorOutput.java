package com.daltetra.dip.dataflow.exec.join.hash;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;

import gnu.trove.map.hash.THashMap;

import java.util.List;

/**
 * ProcessorOutput that buffers a build table into an in-memory hash index.
 *
 * The output does not push anything downstream while exhausting the build side.
 * It only materializes the join index. Once the build side is complete, callers
 * can hand that index to {@link #newProbeOutput} so the probe side can stream
 * through the remaining processor chain.
 */
public class HashBuildProcessorOutput implements ProcessorOutput {
    private final List<HashJoinKeySpec> buildKeySpecs;
    private final ColumnFactory columnFactory;
    /**
     * Keyed by the list of key components; List equality is element-wise, so rows with equal
     * components land in one bucket.
     */
    private final THashMap<List<String>, BuildKeyBucket> buildRowsByKey = new THashMap<>();
    /**
     * A null key component can never match, so such rows stay out of the map but are still kept
     * for the probe side.
     */
    private final BuildKeyBucket buildRowsWithNullKey = new BuildKeyBucket();

    public HashBuildProcessorOutput(List<HashJoinKeySpec> buildKeySpecs, ColumnFactory columnFactory) {
        this.buildKeySpecs = buildKeySpecs;
        this.columnFactory = columnFactory;
    }

    /**
     * Call only once the build side is exhausted: the probe output receives this map and bucket
     * directly, not copies, so it sees only rows added so far.
     */
    public HashProbeProcessorOutput newProbeOutput(ProcessorOutput downstream,
                                                   List<HashJoinKeySpec> probeKeySpecs,
                                                   List<HashProbeProcessorOutput.ColumnProjection> outputColumnMappings,
                                                   boolean emitUnmatchedProbeRows,
                                                   boolean emitUnmatchedBuildRows) {
        return new HashProbeProcessorOutput(
            downstream,
            this.buildRowsByKey,
            this.buildRowsWithNullKey,
            probeKeySpecs,
            this.columnFactory,
            outputColumnMappings,
            emitUnmatchedProbeRows,
            emitUnmatchedBuildRows
        );
    }

    @Override
    public void emitRow(Row row) throws Exception {
        HashJoinKeySpec.CompositeKey extractedBuildKey = HashJoinKeySpec.extractCompositeKey(buildKeySpecs, row, columnFactory);
        if (extractedBuildKey.hasNull()) {
            buildRowsWithNullKey.add(row);
        } else {
            // The bucket is created on the first row with a given key; rows are stored as the same
            // objects that were emitted.
            buildRowsByKey.computeIfAbsent(extractedBuildKey.components(), ignored -> new BuildKeyBucket()).add(row);
        }
    }

    @Override
    public void lastRowEmitted() throws Exception {
    }

    @Override
    public void cancel() throws Exception {
    }

    @Override
    public void setMaxMemoryUsed(long b) {
    }
}
