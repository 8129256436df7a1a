/*
 * A runnable pipeline subgraph rooted at one job activity. It reports the Spark pipeline activity
 * type and uses the name "spark" for its display and its id prefix.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;

public class SparkPipelineRunnableSubgraph extends AbstractPipelineRunnableSubgraph {

    SparkPipelineRunnableSubgraph(JobActivity root) {
        super(root);
    }

    @Override
    public SerializedJobActivityStatus.ActivityType getActivityType() {
        return SerializedJobActivityStatus.ActivityType.SPARK_PIPELINE;
    }

    @Override
    public String getName() {
        return "spark";
    }

    @Override
    protected String getIdPrefix() {
        // The prefix is tied to the name, so a change to getName also changes the ids.
        return getName();
    }

}
