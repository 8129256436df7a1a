/*
 * Specializes the abstract pipeline subgraph for SQL pipelines by supplying the SQL_PIPELINE
 * activity type, the name "sqlpipeline" and the id prefix "sqlpi".
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;

public class SqlPipelineRunnableSubgraph extends AbstractPipelineRunnableSubgraph {

    /**
     * Package-private, so only classes in this package can build one from a root activity.
     */
    SqlPipelineRunnableSubgraph(JobActivity root) {
        super(root);
    }

    @Override
    public SerializedJobActivityStatus.ActivityType getActivityType() {
        return SerializedJobActivityStatus.ActivityType.SQL_PIPELINE;
    }

    @Override
    public String getName() {
        return "sqlpipeline";
    }

    @Override
    protected String getIdPrefix() {
        return "sqlpi";
    }

}
