/*
 * Adapts a saved model into the flow graph as a saved-model computable. The identity, the rebuild
 * behaviour and the partitionable object come from the wrapped model. Cross-project behaviour is
 * fixed at STOP.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;

import java.io.IOException;

public class FlowSavedModel extends FlowComputable implements FlowPartitionable {

    private SavedModel sm;

    public FlowSavedModel(SavedModel sm) {
        super(FCType.SAVED_MODEL);
        this.sm = sm;
    }

    public SavedModel getSavedModel() {
        return sm;
    }


    @Override
    public String getFullId() {
        return sm.projectKey + "." + sm.id;
    }

    @Override
    public SerializedDataset.RebuildBehavior getRebuildBehavior() throws IOException {
        return sm.rebuildBehavior;
    }

    @Override
    public SerializedDataset.CrossProjectBuildBehaviour getCrossProjectBehavior() throws IOException {
        // Fixed value; the model has no setting that changes it.
        return SerializedDataset.CrossProjectBuildBehaviour.STOP;
    }

    @Override
    public boolean isPartitionable() {
        // Depends on the model: one whose partitioning is null reports false here.
        return sm.partitioning != null;
    }

    @Override
    public Partitionable getPartitioned(DatasetsDAO datasetsDAO) {
        // Returns the model even when its partitioning is null, so isPartitionable is what tells
        // the two cases apart.
        return sm;
    }
    
    @Override
    public String getFullName() {
        return sm.getFullName();
    }
}
