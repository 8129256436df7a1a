/*
 * Adapts a managed folder into the flow graph as a managed-folder computable that can also be
 * partitioned. Each query goes straight to the wrapped folder: its identity comes from its project
 * key and id, and its build behaviours are read from its flow options. The folder itself serves as
 * its partitionable object.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;

import java.io.IOException;

public class FlowManagedFolder extends FlowComputable implements FlowPartitionable {

    private ManagedFolder odb;

    public FlowManagedFolder(ManagedFolder odb) {
        super(FCType.MANAGED_FOLDER);
        this.odb = odb;
    }

    public ManagedFolder getManagedFolder() {
        return odb;
    }

    @Override
    public String getFullId() {
        // For project key P and folder id f this gives P.f, the form shared by the other flow
        // computables here.
        return odb.projectKey + "." + odb.id;
    }

    @Override
    public SerializedDataset.RebuildBehavior getRebuildBehavior() throws IOException {
        return odb.flowOptions.rebuildBehavior;
    }

    @Override
    public SerializedDataset.CrossProjectBuildBehaviour getCrossProjectBehavior() throws IOException {
        return odb.flowOptions.crossProjectBuildBehavior;
    }

    @Override
    public Partitionable getPartitioned(DatasetsDAO datasetsDAO) throws IOException {
        // The DAO is not needed, since the folder already carries its own partitioning.
        return odb;
    }

    @Override
    public String getFullName() {
        return odb.getFullName();
    }

    @Override
    public boolean isPartitionable() {
        // True whatever the folder's settings, unlike saved models, where it depends on whether
        // partitioning is set.
        return true;
    }
}
