/*
 * Prunes a job's activity tree so that only activities whose targets are not all present stay in
 * it. The walk is depth-first from the top-level activity, whose own targets are not checked. A
 * dependency whose targets all exist is flagged pruned, removed from its parent's dependency list
 * and not descended into. Answers are cached per activity in the base class, so a shared
 * dependency is decided once.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.util.ArrayList;
import java.util.List;

public class ComputeRequiredRefreshMissingOnlyBuild extends ComputeRequiredRefreshOfSubgraphs  {
	public ComputeRequiredRefreshMissingOnlyBuild(ComputableHashComputer dtComputer,
			RecipeHashComputer ttcomputer,
			JobDef jobDef,
			JobActivity topLevelActivity) {
		super(dtComputer, ttcomputer, jobDef, topLevelActivity);
	}

	@Override
	public void pruneInternal(DSSDBConnection conn) throws Exception {
		// The boolean result for the top-level activity is dropped; only the tree changes made
		// during the walk matter.
		prune(conn, topLevelActivity);
	}

	private boolean prune(DSSDBConnection conn, JobActivity item) throws Exception {		
		return pruneAndReturnIfNeeded(conn, item, 0);
	}
	
	private boolean pruneAndReturnIfNeeded(DSSDBConnection conn, JobActivity item, int indentLevel) throws Exception {
		// An already pruned activity is not needed
		if (item.pruned) {
			return false;
		}
		// If I did already answer the question previously, return the answer
		if (requiredActivityCache.containsKey(item)) {
			return requiredActivityCache.get(item);
		}
		// If all outputs exist, the activity is not needed (not checked for the top-level activity)
		if (indentLevel > 0) {
			infoV(item, indentLevel, "checking if targets exist");
			boolean allTargetsExist = allTargetsExist(conn, item, indentLevel);
			if (allTargetsExist) {
				infoV(item, indentLevel, "all targets exist --> activity is not required");
				// The subtree below is not visited, so its dependency lists are left unchanged.
				return cacheAndReturnIsActivityRequired(item, false);
			}
			infoV(item, indentLevel, "some targets don't exist --> activity is required, and recursing");
		} else {
			infoV(item, indentLevel, "working on top-level activity --> not checking existence");
		}

		infoV(item, indentLevel, "checking the status of its %d dependencies", item.dependencies.size());
		List<JobActivity> neededDependencies = new ArrayList<JobActivity>();
		for (JobActivity dependency : item.dependencies) {
			logger.info(DKUtils.indent(indentLevel) + " checking dep  " + dependency.id());
			// indentLevel doubles as depth, so every activity below the top gets the existence
			// check.
			boolean depIsNeeded = pruneAndReturnIfNeeded(conn, dependency, indentLevel + 1);
			if (depIsNeeded) {
				neededDependencies.add(dependency);
			} else {
				dependency.pruned = true;
			}
		}
		// The item's list is replaced in place, which is what callers see after pruning.
		item.dependencies = neededDependencies;
		
		return cacheAndReturnIsActivityRequired(item, true);
	}
	
	
	
	
	
	private static DKULogger logger = DKULogger.getLogger("dku.flow.compute.prune");
}
