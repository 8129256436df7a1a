/*
 * Serializable parameters for a dataset that reads one of several statistics views; the view field
 * picks which one, and each view has its own nested parameter object, each created at declaration.
 */
package com.daltetra.dip.datasets.statsdb;

import com.daltetra.dip.datasets.DatasetHandler;

public class StatsDBDatasetParams implements DatasetHandler.DatasetParams {
    private static final long serialVersionUID = 1L;
    
    public enum View {
        CLUSTER_TASKS,
        COMMITS,
        JOBS,
        SCENARIO_RUNS,
        FLOW_ACTIONS;
    }
    
    /**
     * Defaults to cluster tasks, so a new instance reads that view.
     */
    public View view = View.CLUSTER_TASKS;

    /** To be used for FLOWACTION view */
    public boolean orderByDate;
    
    public static class ClusterTasksParams {
        public String connection;
        public String projectKey;
    }
    /**
     * Only the cluster tasks parameters carry a connection; the other views take just a project
     * key.
     */
    public ClusterTasksParams clusterTasks = new ClusterTasksParams();
    
    public static class CommitsParams {
        public String projectKey;
    }    
    public CommitsParams commits = new CommitsParams();
    
    public static class JobsParams {
        public String projectKey;
    }
    public JobsParams jobs = new JobsParams();

    public static class ScenarioRunsParams {
        public String projectKey;
    }
    public ScenarioRunsParams scenarioRuns = new ScenarioRunsParams();

    public static class FlowActionsParams {
        public String projectKey;
    }
    public FlowActionsParams flowActions = new FlowActionsParams();
    
	
	@Override
	public String getConnection() {
		return null;
	}
	
	@Override
	public boolean isNotReadyIfEmpty() {
		return false;
	}
}
