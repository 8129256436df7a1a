/*
 * Adapts a model evaluation store into the flow graph as a computable that can also be
 * partitioned. The rebuild behaviour, the identity and the partitionable object come from the
 * wrapped store. Cross-project behaviour is fixed rather than read from the store.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;

import java.io.IOException;

public class FlowModelEvaluationStore extends FlowComputable implements FlowPartitionable {

    private ModelEvaluationStore mes;

    public FlowModelEvaluationStore(ModelEvaluationStore mes) {
        super(FCType.MODEL_EVALUATION_STORE);
        this.mes = mes;
    }

    public ModelEvaluationStore getModelEvaluationStore() {
        return mes;
    }

    @Override
    public String getFullId() {
        return mes.projectKey + "." + mes.id;
    }

    @Override
    public SerializedDataset.RebuildBehavior getRebuildBehavior() throws IOException {
        // Read from a field on the store itself, not from a flow options object as managed folders
        // do.
        return mes.rebuildBehavior;
    }

    @Override
    public SerializedDataset.CrossProjectBuildBehaviour getCrossProjectBehavior() throws IOException {
        // Constant STOP: no setting on the store can change how builds cross into other projects.
        return SerializedDataset.CrossProjectBuildBehaviour.STOP;
    }

    @Override
    public boolean isPartitionable() {
        // Unconditional, with no check of the store's partitioning.
        return true;
    }

    @Override
    public Partitionable getPartitioned(DatasetsDAO datasetsDAO) throws IOException {
        return mes;
    }

    @Override
    public String getFullName() {
        return mes.getFullName();
    }
}
