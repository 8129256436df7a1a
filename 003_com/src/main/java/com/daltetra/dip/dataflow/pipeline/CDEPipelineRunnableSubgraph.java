/*
 * CDE variant of the pipeline subgraph. It reports activity type CDE_PIPELINE and name
 * "cdepipeline", and uses "cdepi" as its id prefix, so its ids begin "cdepi_", followed by a
 * target partition part when targets exist.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;

@SuppressWarnings("serial")
public class CDEPipelineRunnableSubgraph extends AbstractPipelineRunnableSubgraph {
    public CDEPipelineRunnableSubgraph(JobActivity root) {
        super(root);
    }

    @Override
    public SerializedJobActivityStatus.ActivityType getActivityType() {
        return SerializedJobActivityStatus.ActivityType.CDE_PIPELINE;
    }

    @Override
    public String getName() {
        return "cdepipeline";
    }

    @Override
    protected String getIdPrefix() {
        return "cdepi";
    }
}
