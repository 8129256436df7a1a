/*
 * Plain model of a job request: the job type, the list of outputs to build (each located by
 * project key, id, computable type and optional partition), and flags controlling schema refresh
 * and where building stops.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.dataflow.graph.FlowComputable;

import java.util.ArrayList;
import java.util.List;

public class CreationJobDef {
	public JobDef.JobType type;
	public List<Output> outputs = new ArrayList<Output>();
	public boolean refreshHiveMetastore = false;
    public boolean autoUpdateSchemaBeforeEachRecipeRun = false;

	public boolean stopAtFlowZoneBoundary;
	public List<String> stopAtComputableRefs;

	public static class Output {
		public String projectKey;
		public String id;
		public FlowComputable.FCType type;
		public String partition;
	}
}
