/*
 * Decides, for an incremental build, which job activities must run, and strips the rest from the
 * activity graph. pruneInternal starts a depth-first walk at topLevelActivity. Each activity first
 * checks the rules that make it unnecessary: never-recompute with all targets present, or an
 * existing write-protected target. It then recurses into its dependencies, keeps only the required
 * ones in its dependencies list and flags the others as pruned. If no dependency is required, it
 * compares the current target settings, generator state, source content and recipe or pipeline
 * code against the hashes recorded in flowStateInternalDB. Answers pass through
 * cacheAndReturnIsActivityRequired and are read back from requiredActivityCache, so an activity
 * shared by several parents is decided once.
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
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

/** Determines partitions of activities that need to be built.
Walks the DAG from the end of the DAG (i.e. write to datasets provided by the user) up to sources.
An activity is not required when either: the recipe has "never recompute existing partitions" enabled and all its targets exist
					  or one of its write-protected targets already exists
Otherwise it is required if one of its dependencies is required, or, if none is, when target settings, source hashes,
generator state or recipe code differ from what was recorded. Dependencies that are not required are pruned.
*/
public class ComputeRequiredRefreshRecursiveBuild extends ComputeRequiredRefreshOfSubgraphs {
    
    /**
     * The two hash computers supply the current settings, content and code hashes that are
     * compared with recorded ones. This class declares no instance fields, so all walk state comes
     * from the superclass.
     */
    public ComputeRequiredRefreshRecursiveBuild(ComputableHashComputer dtComputer, RecipeHashComputer ttComputer, JobDef jobDef, JobActivity topLevelActivity) {
        super(dtComputer, ttComputer, jobDef, topLevelActivity);
    }

    @Override
    public void pruneInternal(DSSDBConnection conn) throws Exception {
        // The boolean answer for the top-level activity is dropped. What matters is the effect on
        // the graph: trimmed dependency lists, pruned flags and the requirement reasons set on
        // each activity.
        prune(conn, topLevelActivity);
    }

    private boolean prune(DSSDBConnection conn, JobActivity item) throws Exception {
        // A fresh set for each walk. It holds the ids of dependencies on the current recursion
        // path, and the starting activity itself is never added to it.
        Set<String> currentlyVisitingStack = new HashSet<>();
        return pruneAndReturnIfNeeded(conn, item, 0, currentlyVisitingStack);
    }

    /**
     * Returns whether item must run; indentLevel only indents log lines. The checks run in a fixed
     * order and the first one that decides returns at once, so a required dependency makes the
     * activity required before any of its own hashes are read.
     */
    private boolean pruneAndReturnIfNeeded(DSSDBConnection conn, JobActivity item, int indentLevel, Set<String> currentlyVisitingStack) throws Exception  {
        // An activity already pruned through another parent answers false before the cache is
        // consulted, so this parent drops it from its own list too.
        if (item.pruned) {
            return false;
        } else if(requiredActivityCache.containsKey(item)) {
            return requiredActivityCache.get(item);
        }

        // Check for "never recompute if all exists"
        if (item.getSubgraph() instanceof RecipeRunnableSubgraph && ((RecipeRunnableSubgraph) item.getSubgraph()).getRecipe().isNeverRecomputeExistingPartitions()) {
            // Only recipe subgraphs carry this flag. When some targets are missing, the walk falls
            // through to the normal checks below rather than forcing a build.
            infoV(item, indentLevel, "is never-recompute, checking if targets exist");
            boolean allTargetsExist = allTargetsExist(conn, item, indentLevel);
            if (allTargetsExist) {
                infoV(item, indentLevel, "all targets exist --> activity is not required");
                return cacheAndReturnIsActivityRequired(item, false);
            } else {
                infoV(item, indentLevel, "some targets don't exist --> recursing");
            }
        }

        // Check for write-protected targets that already exist
        if (item.getSubgraph() != null) {
            // WRITE_PROTECT targets are always protected. EXPLICIT targets are protected only when
            // this is not the top-level activity. Example: an EXPLICIT target whose partition
            // exists makes an upstream activity not required, yet the same activity requested at
            // top level goes on to the remaining checks.
            for (FlowComputable target : item.getSubgraph().getTargets()) {
                SerializedDataset.RebuildBehavior rb = target.getRebuildBehavior();
                boolean considerAsWriteProtected = rb == SerializedDataset.RebuildBehavior.WRITE_PROTECT
                        || (rb == SerializedDataset.RebuildBehavior.EXPLICIT && !item.topLevelActivity);
                if (considerAsWriteProtected) {
                    infoV(item, indentLevel, "Target %s is write-protected: checking if target partition exists", target.getFullId());
                    Partition targetPart = item.getSubgraph().getTargetPartition(target);
                    // One existing protected partition is enough to skip the whole activity, even
                    // if its other targets are missing.
                    if (dtComputer.partitionExists(target, targetPart)) {
                        // The target is write-protected
                        infoV(item, indentLevel, "Target %s is write-protected: not writing target %s", target.getFullId(), targetPart);
                        return cacheAndReturnIsActivityRequired(item, false);
                    }
                }
            }
        }

        // Recurse into our dependencies
        if (item.dependencies.size() > 0) {
            infoV(item, indentLevel, "checking if activity is required by its %d dependencies", item.dependencies.size());
            // Rebuilt list of dependencies that must run. It replaces item.dependencies after the
            // loop, so dropped dependencies disappear from the graph.
            List<JobActivity> neededDependencies = new ArrayList<JobActivity>();
            for (JobActivity dependency : item.dependencies) {
                infoV(item, indentLevel, "checking dep  " + dependency.id());

                // A dependency already on the recursion path closes a cycle. It is skipped,
                // neither kept nor pruned, so the walk does not recurse forever.
                if (currentlyVisitingStack.contains(dependency.id())) {
                    infoV(item, indentLevel, "%s is already in the currently visiting set. Loop in Flow likely", dependency.id());
                    continue;
                } else {
                    currentlyVisitingStack.add(dependency.id());
                }

                // Adding the id before the call and removing it after keeps the set equal to the
                // current path. A dependency reachable from two siblings is therefore not taken
                // for a loop; the second visit hits the cache instead.
                boolean depIsNeeded = pruneAndReturnIfNeeded(conn, dependency, indentLevel+1, currentlyVisitingStack);

                currentlyVisitingStack.remove(dependency.id());

                if (depIsNeeded) {
                    neededDependencies.add(dependency);
                } else if (!dependency.pruned) {
                    infoV(item, indentLevel, "Pruning one dependency: %s", dependency.id());
                    dependency.pruned = true;
                }
            }
            item.dependencies = neededDependencies;

            // Any one required dependency makes this activity required, and its own settings,
            // source and code hashes are then never checked.
            if (item.dependencies.size() > 0) {
                infoV(item, indentLevel, "yes, %s is required by %d dependencies", item.id(), item.dependencies.size());
                item.setRequiredForDeps();
                return cacheAndReturnIsActivityRequired(item, true);
            } else {
                infoV(item, indentLevel, "no, %s is not required by its dependencies -> will check if itself is needed", item.id());
            }
        } else {
            infoV(item, indentLevel, "no dependencies -> checking if itself is needed");
        }
        
        // Reached only when no dependency is required. An activity without a subgraph has nothing
        // to compare, so it is kept.
        if (item.getSubgraph() == null) {
            return cacheAndReturnIsActivityRequired(item, true);
        }
        
        // Not required by our dependencies, check if we're needed ourselves ...

        // Check if the settings of one of our targets are missing or changed
        for (FlowComputable targetDS : item.getSubgraph().getTargets()) {
            // The recorded settings hash is keyed by target id and target partition id. A missing
            // record means the partition was never built. A mismatch, judged by hashComparator
            // rather than plain equality, means its settings changed. The first target failing
            // either test decides.
            Partition targetP = item.getSubgraph().getTargetPartition(targetDS);
            String settingsHash = dtComputer.getSettingsHash(targetDS);
            final HashesModel.PropagatedHashInfo recordedHash = flowStateInternalDB.getPropagatedTargetSettingsHash(conn, targetDS.getFullId(), targetP.id());
            if (recordedHash == null) {
                item.setRequiredNeverExecuted();
                infoV(item, indentLevel, "activity required: target %s does not have recorded settings", prettyDSP(targetDS, targetP));
                return cacheAndReturnIsActivityRequired(item, true);
            } else {
                infoV(item, indentLevel, "target %s built with settings has %s (on %s - %s)", prettyDSP(targetDS, targetP), recordedHash.propagatedHash, DKUtils.isoFormat(recordedHash.propagatedOn), recordedHash.reason);
                if (!hashComparator.matchesSettings(targetDS, recordedHash.propagatedHash, settingsHash)) {
                    infoV(item, indentLevel, "activity required: target %s settings-hash mismatch : cur:%s propagated:%s (on %s - %s)", prettyDSP(targetDS, targetP), settingsHash, recordedHash.propagatedHash, DKUtils.isoFormat(recordedHash.propagatedOn), recordedHash.reason);
                    item.setRequiredTargetSettingsChanged(targetDS.getFullId(), recordedHash.propagatedOn, recordedHash.reason);
                    return cacheAndReturnIsActivityRequired(item, true);
                }
            }
        }

        // Check generators
        if (item.getSubgraph() instanceof RecipeRunnableSubgraph && ((RecipeRunnableSubgraph) item.getSubgraph()).getRecipe().isGenerator()) {
            // Generator recipes are decided only by their task record and
            // cachedIsGeneratorExecutionNeeded. The source and code hash checks in the other
            // branch are skipped for them.
            RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) item.getSubgraph();
            infoV(item, indentLevel, "Checking a generator recipe");
            GeneratorEvaluator g = subgraph.getRecipe().getGeneratorEvaluator();
            for (FlowComputable targetComputable : item.getSubgraph().getTargets()) {
                Partition targetP = item.getSubgraph().getTargetPartition(targetComputable);
                // Keyed by target id, target partition id and subgraph name. A missing record
                // makes the activity required without asking the evaluator.
                HashesModel.PropagatedHashInfo recordedHash = flowStateInternalDB.getPropagatedGeneratorTaskHash(conn, targetComputable.getFullId(), targetP.id(), item.getSubgraph().getName());
    
                if(recordedHash == null) {
                    infoV(item, indentLevel, "generator task never propagated to %s, so item is required", prettyDSP(targetComputable, targetP));
                    item.setRequiredNeverExecuted();
                    return cacheAndReturnIsActivityRequired(item, true);
                }
    
                if (cachedIsGeneratorExecutionNeeded(g, targetComputable, targetP)) {
                    infoV(item, indentLevel, " gtask: target %s propagatedHash %s is required", prettyDSP(targetComputable, targetP), recordedHash.propagatedHash);
                    item.setRequiredSourceOutOfDate(recordedHash.propagatedOn, recordedHash.reason);
                    return cacheAndReturnIsActivityRequired(item, true);
                } else {
                    infoV(item, indentLevel, " gtask: target %s propagatedHash %s is not required", prettyDSP(targetComputable, targetP), recordedHash.propagatedHash);
                }
            }
            logger.info(DKUtils.indent(indentLevel) + " gtask:" + item.getSubgraph().getName() + " required by nobody");
            // Every target had a recorded task and none needed execution, so the generator is not
            // required.
            return cacheAndReturnIsActivityRequired(item, false);
        } else {
            // Check inputs
            boolean needed = false;

            // Resolved from the project and the activity. It decides below how a non-ready source
            // partition is treated.
            SerializedRecipe.RecipeHashPropagationBehavior hashPropagationBehavior = SerializedRecipe.RecipeHashPropagationBehavior.getEffectivePropagationBehavior(getProjectUnsafe(), item);
            for (FlowComputable sourceDS : item.getSubgraph().getSources()) {
                for (Partition sourceP : item.getSubgraph().getSourcePartitions(sourceDS)) {
                    // The current content hash of each source partition is compared, per target,
                    // with the hash recorded when that partition was last propagated into the
                    // target partition.
                    DatasetReadiness sourcePartitionHash = dtComputer.getCurrentContentHash(conn, sourceDS, sourceP);
                    if (sourcePartitionHash.isReady()) {
                        infoV(item, indentLevel, "src %s is ready and provides hash %s", prettyDSP(sourceDS, sourceP), sourcePartitionHash.hash);
                    } else {
                        // source partition not ready
                        if (hashPropagationBehavior == SerializedRecipe.RecipeHashPropagationBehavior.ENABLED_BUT_IGNORE_NON_READY_SOURCES) {
                            // ignore sources that are not ready
                            infoV(item, indentLevel, "%s is not ready but non-ready-sources allowed --> skipping", prettyDSP(sourceDS, sourceP));
                            // Skipped sources take no part in the comparison, so a source
                            // partition that is not ready cannot by itself make the activity
                            // required.
                            continue;
                        } else if (sourceDS instanceof FlowPartitionable){
                            // A non-ready partition of a partitioned source is tolerated when its
                            // partitioning schema treats missing requested partitions as empty,
                            // and a warning is added to the activity. Every other non-ready case
                            // goes to throwSourceNotReady.
                            Partitionable sourceDataset = ((FlowPartitionable) sourceDS).getPartitioned(dao);
                            if (sourceDataset.getPartitioningSchema().considerMissingRequestedPartitionsAsEmpty) {
                                // just ignore the source
                                item.warnContext.addWarning(WarningsContext.WarningType.MISSING_SOURCE_PARTITION, String.format("Partition %s of source %s was missing, considering it as empty", sourceP.id(), sourceDS.getFullId()), logger);
                                continue;
                            } else {
                                throwSourceNotReady(sourceDS, sourceP, sourcePartitionHash.error);
                                continue;
                            }
                        } else {
                            throwSourceNotReady(sourceDS, sourceP, sourcePartitionHash.error);
                            continue;
                        }
                    }

                    for (FlowComputable targetDS : item.getSubgraph().getTargets()) {
                        Partition targetP = item.getSubgraph().getTargetPartition(targetDS);

                        infoV(item, indentLevel, "  -> Checking target recorded has for %s %s %s %s", targetDS, targetP, sourceDS, sourceP);

                        // Records are keyed by four ids: target dataset, target partition, source
                        // dataset and source partition. Example: 2 ready source partitions and 3
                        // targets lead to up to 6 lookups.
                        HashesModel.PropagatedHashInfo recordedHash = flowStateInternalDB.getPropagatedDatasetHash(conn, targetDS.getFullId(), targetP.id(), sourceDS.getFullId(), sourceP.id());
                        if (recordedHash == null) {
                            infoV(item, indentLevel, "activity required: src %s was never propagated in %s", prettyDSP(sourceDS, sourceP), prettyDSP(targetDS, targetP));
                            item.setRequiredNeverExecuted();
                            needed = true;
                            // The break leaves only the target loop. The remaining source
                            // partitions are still read, and a later one can set needed again with
                            // its own reason.
                            break;
                        } else {
                            infoV(item, indentLevel, "src %s (hash %s) propagated in %s with hash %s (on %s - %s)", prettyDSP(sourceDS, sourceP), sourcePartitionHash.hash, prettyDSP(targetDS, targetP),
                                    recordedHash.propagatedHash,
                                    DKUtils.isoFormat(recordedHash.propagatedOn),
                                    recordedHash.reason);
                            if (!hashComparator.matchesSource(sourceDS, recordedHash.propagatedHash, sourcePartitionHash.hash)) {
                                infoV(item, indentLevel, "activity required: src %s hash mismatch : src:%s propagated:%s in %s (on %s - %s)", prettyDSP(sourceDS, sourceP), sourcePartitionHash.hash, recordedHash.propagatedHash,
                                    prettyDSP(targetDS, targetP),
                                    DKUtils.isoFormat(recordedHash.propagatedOn),
                                    recordedHash.reason);
                                needed = true;
                                item.setRequiredSourceChanged(sourceDS.getFullId(), sourceP.id(), recordedHash.propagatedOn, recordedHash.reason);
                                break;
                            }
                        }
                    }
                }
            }

            // Code check. A subgraph that is not a recipe must be a pipeline; any other kind
            // raises NotImplementedException. This step runs even when a source has already set
            // needed.
            if (!(item.getSubgraph() instanceof RecipeRunnableSubgraph)) {
                if (!(item.getSubgraph() instanceof AbstractPipelineRunnableSubgraph)) {
                    throw new NotImplementedException();
                }

                AbstractPipelineRunnableSubgraph subgraph = (AbstractPipelineRunnableSubgraph) item.getSubgraph();
                // The whole pipeline is hashed through ttComputer. The result is compared with the
                // same recipe-code record that recipes use, keyed by target, target partition and
                // subgraph name.
                String pipelineHash = ttComputer.getPipelineHash(subgraph);
                infoV(item, indentLevel, "pipeline hash %s", pipelineHash);

                for (FlowComputable targetDS : item.getSubgraph().getTargets()) {
                    Partition targetP = item.getSubgraph().getTargetPartition(targetDS);

                    HashesModel.PropagatedHashInfo recordedHash = flowStateInternalDB.getPropagatedRecipeCodeHash(conn, targetDS.getFullId(), targetP.id(), item.getSubgraph().getName());
                    if (recordedHash == null) {
                        infoV(item, indentLevel, "pipeline %s was never propagated in %s, so item is required", item.getSubgraph().getName(), prettyDSP(targetDS, targetP));
                        item.setRequiredNeverExecuted();
                        needed = true;
                        break;
                    } else {
                        if (!hashComparator.matchesPipeline(subgraph, recordedHash.propagatedHash, pipelineHash)) {
                            infoV(item, indentLevel, "item needed because pipeline %s is different from propagated info in %s", item.getSubgraph().getName(), prettyDSP(targetDS, targetP));
                            needed = true;
                            item.setRequiredRecipeChanged(recordedHash.propagatedOn, recordedHash.reason);
                            break;
                        } else {
                            infoV(item, indentLevel, "pipeline %s correctly propagated in %s (hash %s)", item.getSubgraph().getName(), prettyDSP(targetDS, targetP), pipelineHash);
                        }
                    }
                }

            } else {
                RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) item.getSubgraph();
                // Example: if the recipe hash fails hashComparator against the record of any one
                // target, needed becomes true and the remaining targets are not checked.
                String recipeHash = ttComputer.getRecipeHash(subgraph.getRecipe());
                infoV(item, indentLevel, "recipe hash %s", recipeHash);

                for (FlowComputable targetDS : item.getSubgraph().getTargets()) {
                    Partition targetP = item.getSubgraph().getTargetPartition(targetDS);

                    HashesModel.PropagatedHashInfo recordedHash = flowStateInternalDB.getPropagatedRecipeCodeHash(conn, targetDS.getFullId(), targetP.id(), item.getSubgraph().getName());
                    if(recordedHash == null) {
                        infoV(item, indentLevel, "recipe %s was never propagated in %s, so item is required", item.getSubgraph().getName(), prettyDSP(targetDS, targetP));
                        item.setRequiredNeverExecuted();
                        needed = true;
                        break;
                    } else {
                        if (!hashComparator.matchesRecipe(subgraph.getRecipe(), recordedHash.propagatedHash, recipeHash)) {
                            infoV(item, indentLevel, "item needed because recipe %s is different from propagated info in %s", item.getSubgraph().getName(), prettyDSP(targetDS, targetP));
                            needed = true;
                            item.setRequiredRecipeChanged(recordedHash.propagatedOn, recordedHash.reason);
                            break;
                        } else {
                            infoV(item, indentLevel, "recipe %s correctly propagated in %s (hash %s)", item.getSubgraph().getName(), prettyDSP(targetDS, targetP), recipeHash);
                        }
                    }
                }
            }

            // A false answer does not prune this activity by itself. The calling parent sets its
            // pruned flag and drops it from its list.
            if (!needed) {
                // Previous build is up-to-date
                infoV(item, indentLevel, "not required, pruning");
            }
            return cacheAndReturnIsActivityRequired(item, needed);
        }
    }

    /**
     * Shares its category name with the forced-build variant.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.compute.prune");

}
