/*
 * Runnable node that links exactly one predecessor computable to one successor computable under a
 * single role, labelled by a dataset type. Its project key comes from the successor's full id. Its
 * ids and names are built from the dataset type and the successor, and getUniqueId also includes
 * the predecessor.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.NotImplementedException;

public class FlowImplicitRecipe extends FlowRunnable {

    private final String datasetType;
    private final String projectKey;
    private final boolean canSuccessorSurviveWithoutPredecessor;
    public String roleName;

    /**
     * As a record, two ids are equal when all three strings are equal, so an Id can key maps of
     * implicit links.
     */
    public record Id(String datasetType, String predecessorFullId, String successorFullId){ }
    
    public FlowImplicitRecipe(String datasetType, FlowComputable successor, FlowComputable predecessor, String roleName) {
        this(datasetType, successor, predecessor, roleName, false);
    }

    public FlowImplicitRecipe(
            String datasetType,
            FlowComputable successor,
            FlowComputable predecessor,
            String roleName,
            boolean canSuccessorSurviveWithoutPredecessor) {
        this.datasetType = datasetType;
        this.canSuccessorSurviveWithoutPredecessor = canSuccessorSurviveWithoutPredecessor;
        this.roleName = roleName;
        // resolveFull allows the parsing of a cross-project recipe
        projectKey = DatasetLocUtils.resolveFull(successor.getFullId()).getProjectKey();

        // Edges are recorded only on this node; neither computable gets an edge back.
        this.addSuccessor(successor, roleName);
        this.addPredecessor(predecessor, roleName);
    }

    @Override
    public String getFullId() {
        // For dataset type "X" and successor "P.ds" this yields "X->P.ds", so two links into one
        // successor share it; getUniqueId tells them apart.
        return datasetType + "->" + getSuccessor().getFullId();
    }

    public Id getUniqueId() {
        return new Id(datasetType, this.getPredecessor().getFullId(), this.getSuccessor().getFullId());
    }

    @Override
    public String getGraphId() {
        throw new NotImplementedException();
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    public FlowComputable getPredecessor() {
        // Reads the first edge; the constructor adds exactly one, so any edges added later are
        // ignored here.
        GraphNode p = getPredecessors().get(0);
        assert(p instanceof FlowComputable);
        return (FlowComputable) p;
    }

    public FlowComputable getSuccessor() {
        GraphNode s = getSuccessors().get(0);
        assert(s instanceof FlowComputable);
        return (FlowComputable) s;
    }

    @Override
    public String getName() {
        // Same parts as getFullId but with no separator, for example "XP.ds".
        return datasetType + getSuccessor().getFullId();
    }

    @Override
    public String getId() {
        return getName();
    }

    @Override
    public String getType() {
        throw new NotImplementedException();
    }

    public String getDatasetType() {
        return datasetType;
    }

    public boolean canSuccessorSurviveWithoutPredecessor() {
        return canSuccessorSurviveWithoutPredecessor;
    }
}
