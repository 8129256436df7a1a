/*
 * Base for post-job actions that work one activity at a time. run fetches the job status through
 * the flow execution service and calls runForActivity once per entry in the activity map, keyed by
 * activity id. An exception from any activity stops the loop and propagates out of run, so the
 * remaining activities are skipped.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.utils.DKULogger;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class PerActivityPostJobAction extends PostJobAction {

    /**
     * Dereferenced in run without a null check, so it must be injected before run is called.
     */
    @Autowired
    protected FlowExecutionService2 flowExecutionService;

    public PerActivityPostJobAction(String projectKey, String jobId) {
        super(projectKey, jobId);
    }

    @Override
    public void run() throws Exception {

        logger.debug("Executing post-action " + getClass().getSimpleName());

        EnhancedSerializedJobStatus esjs = flowExecutionService.getStatus_NT(projectKey, jobId);
        for (Map.Entry<String, SerializedJobActivityStatus> e: esjs.baseStatus.activities.entrySet()) {
            runForActivity(e.getKey(), e.getValue());
        }
    }

    /**
     * Receives the activity id and its serialized status. Calls follow the map's iteration order
     * and nothing more.
     */
    public abstract void runForActivity(String activityId, SerializedJobActivityStatus status) throws Exception;

    private static DKULogger logger = DKULogger.getLogger("dku.jobs.postactions");
}
