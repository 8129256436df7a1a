package com.daltetra.dip.coremodel;

import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JobDef {
	public enum JobType {
		RECURSIVE_BUILD,                     // Forwards build, recursive, missing only
		NON_RECURSIVE_FORCED_BUILD,          // Forwards build, stops at first level after dependencies, forced of output
		RECURSIVE_FORCED_BUILD,				 // Forwards build, recursive, forced
		RECURSIVE_MISSING_ONLY_BUILD,        // Forwards build, recursive, missing only
		REVERSE_FORCED_BUILD,				 // Reverse build, all on build path, forced, regardless of status
		FIND_OUTPUTS_RECURSIVE_BUILD,        // Forwards build, find out the outputs, recursive, missing only
		FIND_OUTPUTS_RECURSIVE_FORCED_BUILD; // Forwards build, find out the outputs, recursive, forced
	}
	public enum JobTriggerType {
		API, RECIPE, SCHEDULER;
	}

	public JobType type;
	public String projectKey;

	public String id;
	public String name; // name of build flow job. Will be used to auto generate an id for the job (see assignIdFromNameAndTimestamp)
	public String initiator;
	public JobTriggerType triggeredFrom;
	public String recipe;

	public enum GraphNodeSupertype {
		RUNNABLE, COMPUTABLE;
	}
	public static class ReverseJobStartingPoint {
		public GraphNodeSupertype graphNodeSupertype;
		public FlowComputable.FCType computableType;
		public String projectKey;
		public String id;
	}

	/** If true, you should analyze the job run and output the **required outputs**  */
	public boolean isFindOutputMode = false;

	public long initiationTimestamp;

	public boolean mailNotification;

	public List<JobOutput> outputs = new ArrayList<>();
	public List<ReverseJobStartingPoint> reverseStartingPoints = new ArrayList<>();

	public boolean refreshHiveMetastore = false;

	/** whether we want to update the schemas of all the new outputs computed in the job **/
	public boolean autoUpdateSchemaBeforeEachRecipeRun;

	/** If this is true, when reaching the boundary of a zone, dependent recipes in other zones will be set to VIRTUAL_INPUTS instead of WAITING_DEPENDENCIES
	 * and won't be included in the job */
	public boolean stopAtFlowZoneBoundary;

	public static class JobOutput implements EnrichmentService.Enrichable {
		public FlowComputable.FCType type;
		public String targetDatasetProjectKey;
		public String targetDataset;
		public String targetPartition;
		public JsonObject details;

		public JobOutput() {}

		public JobOutput(String projectKey, String ds, String p){
			this.targetDatasetProjectKey = projectKey;
			this.targetDataset = ds;
			// An empty partition string is treated like no partition.
			if (p != null && p.equals("")) p = null;
			this.targetPartition = p;
		}

		@Override
		public ITaggingService.TaggableType getTaggableType() {
			return this.type != null ? this.type.toTaggableType() : null;
		}

		@Override
		public String getProjectKey() {
			return this.targetDatasetProjectKey;
		}

		@Override
		public String getObjectId() {
			return this.targetDataset;
		}

		@Override
		public String getUserLogin() {
			return null;
		}

		@Override
		public String getWorkspaceKey() {
			return null;
		}

		@Override
		public JsonObject getDetails() {
			if(details == null) {
				details = new JsonObject();
			}

			return details;
		}

		/**
		 * A null partition becomes "NP", so every output has a partition value afterwards.
		 * Non-null values are expanded against vc each time this runs.
		 */
		public void expandInPlaceTargetPartition(VariablesContext vc) {
			if (targetPartition != null) {
				targetPartition = vc.expandAllowUnresolved(targetPartition);
			} else {
				targetPartition = "NP";
			}
		}
	}
	
	/** Stop the job at this list of computables, will stop propagation and report forced status/etc from the latest update info */
	public List<String> stopAtComputableRefs; // Refs: datasets, savedmodels, managedfolders.

	/**
	 * transient: skipped by Java serialization and, by default, by Gson.
	 */
	public transient ScenarioRun scenarioRun;
	public transient StepRun stepRun;

	/**
	 * name must be set. Characters outside A-Z, a-z, 0-9 and _ become '_', and ':' in the
	 * timestamp becomes '-'. For example "my job" gives "my_job_" followed by the timestamp.
	 */
	public void assignIdFromNameAndTimestamp() {
		this.id = this.name.replaceAll("[^A-Za-z0-9_]", "_")
				+ "_"
				+ DKUtils.isoFormatPretty(this.initiationTimestamp).replace(':', '-');
	}

	public void expandInPlaceOutputsTargetPartition(VariablesContext vc) {
		for(JobOutput output: outputs) {
			output.expandInPlaceTargetPartition(vc);
		}
	}

	/**
	 * Reverse builds name only the first starting point. Other jobs count each project.dataset
	 * once, so with outputs A/p1, A/p2 and B the result is "Build A (+1 other)".
	 */
	public String toHumanReadableString(){
		if (type == JobType.REVERSE_FORCED_BUILD) {
			String ret;
			if (reverseStartingPoints.size() > 0) {
				ret = "Build from " + reverseStartingPoints.get(0).id;
			} else {
				ret = "<Empty job: nothing to build>";
			}
			return ret;
		}
		ArrayList<JobOutput> outputsWithoutPartition = new ArrayList<>();
		// list of output full names i.e project.name
		Set<String> outputsFullNames = new HashSet<>();
		// remove duplicate datasets due to multi-partitions
		for (JobOutput output : outputs) {
			String outputName = output.targetDatasetProjectKey + "." + output.targetDataset;
			if(!outputsFullNames.contains(outputName)) {
				outputsFullNames.add(outputName);
				// Builds a copy without a partition, leaving outputs unchanged.
				JobOutput outputWithoutPartition = new JobOutput(output.targetDatasetProjectKey, output.targetDataset, null);
				outputWithoutPartition.type=output.type;
				outputsWithoutPartition.add(outputWithoutPartition);
			}
		}
		String ret;
		if (outputsWithoutPartition.size() > 0) {
			ret = "Build " + outputsWithoutPartition.get(0).targetDataset;
			if (outputsWithoutPartition.size() > 1) {
				ret += " (+" + (outputsWithoutPartition.size() - 1) + " other)";
			}
		} else {
			ret = "<Empty job: nothing to build>";
		}
		return ret;
	}
}
