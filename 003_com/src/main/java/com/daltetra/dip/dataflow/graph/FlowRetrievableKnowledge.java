/*
 * Flow node wrapping a retrievable knowledge object, with its id given as "projectKey.id" and its
 * rebuild behaviour read straight from the wrapped object.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;

import java.io.IOException;

public class FlowRetrievableKnowledge extends FlowComputable {
    private final RetrievableKnowledge rk;

    public FlowRetrievableKnowledge(RetrievableKnowledge rk) {
        super(FCType.RETRIEVABLE_KNOWLEDGE);
        this.rk = rk;
    }

    public RetrievableKnowledge getRetrievableKnowledge() {
        return this.rk;
    }

    @Override
    public String getFullId() {
        return rk.projectKey + "." + rk.id;
    }

    @Override
    public SerializedDataset.RebuildBehavior getRebuildBehavior() throws IOException {
        return this.rk.rebuildBehavior;
    }

    @Override
    public SerializedDataset.CrossProjectBuildBehaviour getCrossProjectBehavior() throws IOException {
        // Fixed to STOP for every instance, whatever the wrapped object holds.
        return SerializedDataset.CrossProjectBuildBehaviour.STOP;
    }

    @Override
    public boolean isPartitionable() {
        // Matches FCType.RETRIEVABLE_KNOWLEDGE, whose partitionable flag is false.
        return false;
    }
}
