/*
 * Decides which activities run in a forced recursive build. Every activity reached is rebuilt
 * unless one of its write-protected targets already exists. pruneInternal walks depth-first from
 * topLevelActivity. checkRec first recurses into dependencies, keeps only those it found required,
 * and marks each surviving activity with setRequiredRecursiveForcedBuild. No recorded source or
 * code hash decides the outcome. For activities without dependencies, source partitions are only
 * checked for readiness, and a non-ready one is either skipped or sent to throwSourceNotReady.
 * Answers pass through cacheAndReturnIsActivityRequired and are read back from
 * requiredActivityCache.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.HashesModel;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.graph.GeneratorEvaluator;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ComputeRequiredRefreshRecursiveForcedBuild extends ComputeRequiredRefreshOfSubgraphs {
    
    public ComputeRequiredRefreshRecursiveForcedBuild(ComputableHashComputer dtComputer, RecipeHashComputer ttComputer, JobDef jobDef, JobActivity topLevelActivity) {
        super(dtComputer, ttComputer, jobDef, topLevelActivity);
    }
    
    @Override
    public void pruneInternal(DSSDBConnection conn) throws Exception {
        Set<String> currentlyVisitingStack = new HashSet<>();
        // The returned value is dropped. The walk matters for the trimmed dependency lists and the
        // requirement reasons set on activities.
        checkRec(conn, topLevelActivity, 0, currentlyVisitingStack);

        // Each add in checkRec is paired with a remove after its recursive call, so the set is
        // empty again once the walk ends.
        assert currentlyVisitingStack.isEmpty();
    }
    
    private boolean checkRec(DSSDBConnection conn, JobActivity item, int indentLevel, Set<String> currentlyVisitingStack) throws Exception {
        // Nothing in this walk sets pruned, so every activity reached is expected to be unpruned.
        assert !item.pruned;
        if(requiredActivityCache.containsKey(item)) {
            return requiredActivityCache.get(item);
        }

        infoV(item, indentLevel, "Checking " + item.id());
        if (item.getSubgraph() != null) {
            // Same write-protect rule as the incremental build: WRITE_PROTECT targets always,
            // EXPLICIT targets only below the top level. Finding an existing protected partition
            // is the only check here that yields false.
            for (FlowComputable target : item.getSubgraph().getTargets()) {
                SerializedDataset.RebuildBehavior rb = target.getRebuildBehavior();
                boolean considerAsWriteProtected = rb == SerializedDataset.RebuildBehavior.WRITE_PROTECT
                        || (rb == SerializedDataset.RebuildBehavior.EXPLICIT && !item.topLevelActivity);
                if (considerAsWriteProtected) {
                    infoV(item, indentLevel, "Target %s is write-protected: checking if target partition exists", target.getFullId());
                    if (this.dtComputer.partitionExists(target, item.getSubgraph().getTargetPartition(target))) {
                        // The target is write-protected
                        infoV(item, indentLevel, "Target %s is write-protected: not writing target %s", target.getFullId(), item.getSubgraph().getTargetPartition(target));
                        return cacheAndReturnIsActivityRequired(item, false);
                    }
                }
            }
        }
        
        // Recurse into our dependencies
        if (item.dependencies.size() > 0) {
            List<JobActivity> requiredDeps = new ArrayList<>();
            for (JobActivity dependency : item.dependencies) {
                infoV(item, indentLevel, "Recursing on dependency: %s", dependency.id());

                // A dependency already on the current path closes a cycle. It is skipped without
                // being recursed into or kept.
                if (currentlyVisitingStack.contains(dependency.id())) {
                    infoV(item, indentLevel, "%s is already in the currently visiting set. Loop in Flow likely", dependency.id());
                    continue;
                } else {
                    currentlyVisitingStack.add(dependency.id());
                }

                boolean required = checkRec(conn, dependency, indentLevel+1, currentlyVisitingStack);
                
                currentlyVisitingStack.remove(dependency.id());

                // Dependencies answering false, that is those stopped by write protection, are
                // removed from the graph but not flagged as pruned.
                if(required) {
                    requiredDeps.add(dependency);
                }
            }
            item.dependencies = requiredDeps;
            // With a required dependency the activity is marked required for its dependencies and
            // later also forced. With none left, it still runs, and its sources are not checked,
            // because that check happens only for activities without dependencies.
            if(item.dependencies.size() > 0) {
                item.setRequiredForDeps();
            }
        } else {
            // A leaf activity without a subgraph is required with no source check.
            if (item.getSubgraph() == null) {
                return cacheAndReturnIsActivityRequired(item, true);
            }
            infoV(item, indentLevel, "Item has no dependencies, checking its sources");

            // Check generators
            if (item.getSubgraph() instanceof RecipeRunnableSubgraph && ((RecipeRunnableSubgraph) item.getSubgraph()).getRecipe().isGenerator()) {
                RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) item.getSubgraph();
                infoV(item, indentLevel, "Checking a generator recipe");
                GeneratorEvaluator g = subgraph.getRecipe().getGeneratorEvaluator();
                // Each target's recorded generator hash is looked up and logged, and
                // cachedIsGeneratorExecutionNeeded is called when a record exists. Neither changes
                // the answer, because the activity is marked forced right after the loop.
                for (FlowComputable targetComputable : item.getSubgraph().getTargets()) {
                    Partition targetP = item.getSubgraph().getTargetPartition(targetComputable);
                    HashesModel.PropagatedHashInfo recordedHash = flowStateInternalDB.getPropagatedGeneratorTaskHash(conn, targetComputable.getFullId(), targetP.id(), item.getSubgraph().getName());
        
                    if(recordedHash == null) {
                        infoV(item, indentLevel, "generator task never propagated to %s, so item is required", prettyDSP(targetComputable, targetP));
                    } else {
                        cachedIsGeneratorExecutionNeeded(g, targetComputable, targetP);
                    }
    
                    infoV(item, indentLevel, " gtask:"+item.getSubgraph().getName()+" required by nobody");
                }
                item.setRequiredRecursiveForcedBuild();
            }
            SerializedRecipe.RecipeHashPropagationBehavior hashPropagationBehavior = SerializedRecipe.RecipeHashPropagationBehavior.getEffectivePropagationBehavior(getProjectUnsafe(), item);
            // With propagation DISABLED, source readiness is not checked at all. Otherwise
            // readiness can only lead to skipping or to throwSourceNotReady; it never turns the
            // answer to false.
            if (hashPropagationBehavior == SerializedRecipe.RecipeHashPropagationBehavior.DISABLED) {
                infoV(item, indentLevel, "Not checking readiness of sources, disabled");
            } else {
                for (FlowComputable sourceDS : item.getSubgraph().getSources()) {
                    for(Partition sourceP : item.getSubgraph().getSourcePartitions(sourceDS)) {
                        infoV(item, indentLevel, "Checking readiness of %s", prettyDSP(sourceDS, sourceP));
                        DatasetReadiness sourcePartitionHash = dtComputer.getCurrentContentHash(conn, sourceDS, sourceP);
                        infoV(item, indentLevel, "Readiness of %s: %s", prettyDSP(sourceDS, sourceP), sourcePartitionHash.status);
                        // Ready partitions need no action. Only non-ready ones go through the
                        // rules below, which are the same as in the incremental build.
                        if (sourcePartitionHash.isReady()) {
                            // source partition ready
                        } else {
                            // source partition not ready
                            if (hashPropagationBehavior == SerializedRecipe.RecipeHashPropagationBehavior.ENABLED_BUT_IGNORE_NON_READY_SOURCES) {
                                // ignore sources that are not ready
                                infoV(item, indentLevel, "%s is not ready but non-ready-sources allowed --> skipping", prettyDSP(sourceDS, sourceP));
                                continue;
                            } else if (sourceDS instanceof FlowPartitionable){
                                Partitionable sourceDataset = ((FlowPartitionable) sourceDS).getPartitioned(dao);
                                if (sourceDataset.getPartitioningSchema().considerMissingRequestedPartitionsAsEmpty) {
                                    // just ignore the source
                                    item.warnContext.addWarning(WarningsContext.WarningType.MISSING_SOURCE_PARTITION, String.format("Partition %s of source %s was missing, considering it as empty", sourceP.id(), sourceDS.getFullId()), logger);
                                    continue;
                                } else {
                                    throwSourceNotReady(sourceDS, sourceP, sourcePartitionHash.error);
                                }
                            } else {
                                throwSourceNotReady(sourceDS, sourceP, sourcePartitionHash.error);
                            }
                        }
                    }
                }
            }
        }
        // Every path reaching here answers true: a forced build runs each activity not stopped by
        // a write-protected target.
        item.setRequiredRecursiveForcedBuild();
        return cacheAndReturnIsActivityRequired(item, true);
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.flow.compute.prune");

}
