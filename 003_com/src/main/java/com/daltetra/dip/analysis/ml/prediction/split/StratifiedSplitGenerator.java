/*
 * Wraps another prediction split generator for one partition of a partitioned task. Policy id and
 * file writing are delegated to the inner generator. The instance id gets a partition suffix, or
 * -base when there is no partition, so each partition's files and descriptor live under their own
 * id. A base schema given at construction replaces the inner schema lookup.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.partitioning.StratifiedModelUtils;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public class StratifiedSplitGenerator extends PredictionSplitGenerator {
    private final SplitGenerator innerSplitGenerator;
    private final @Nullable String partition;
    private final @Nullable Schema baseSplitSchema;

    public StratifiedSplitGenerator(
            final PredictionSplitGenerator innerSplitGenerator,
            @Nullable final String partition,
            @Nullable final Schema basSplitSchema
    ) {
        super(innerSplitGenerator.taskLoc, innerSplitGenerator.coreParams, innerSplitGenerator.params, innerSplitGenerator.authCtx);
        this.innerSplitGenerator = innerSplitGenerator;
        this.partition = partition;
        this.baseSplitSchema = basSplitSchema;
    }

    @Override
    public String getExpectedInstanceId_NT() throws IOException {
        if (partition != null) {
            // The base flow passes this suffixed id to the inner generator, which also uses it to
            // name its files.
            return innerSplitGenerator.getExpectedInstanceId_NT() + StratifiedModelUtils.generatePartitionSuffix(partition);
        }
        // in case of a non-partitioned config, the split id is suffixed
        return innerSplitGenerator.getExpectedInstanceId_NT() + "-base";
    }

    @Override
    public Schema getSplitSchema() throws Exception {
        // A schema passed at construction wins, so every partition can share the same schema.
        if (baseSplitSchema != null) {
            return baseSplitSchema;
        }
        return innerSplitGenerator.getSplitSchema();
    }

    @Override
    public String getPolicyId() throws IOException {
        return innerSplitGenerator.getPolicyId();
    }

    @Override
    public SplitDesc updateSplitAndSplitDesc(final SplitDesc splitDesc, final String expectedInstanceId) throws Exception {
        return innerSplitGenerator.updateSplitAndSplitDesc(splitDesc, expectedInstanceId);
    }
}
