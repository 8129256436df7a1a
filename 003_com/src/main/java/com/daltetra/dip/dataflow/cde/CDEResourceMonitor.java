/*
 * Records compute resource usage of the current Java process for one CDE activity. The constructor
 * fills in the usage context from the engine definition and activity, then starts reporting and
 * monitoring at once. close() finishes the monitor before reporting completion, so it is meant to
 * wrap the activity in try-with-resources.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ProcessResourceUsageMonitor;
import com.daltetra.dip.resourceusage.WithMaybePid;
import com.daltetra.dip.utils.DKUtils;

public class CDEResourceMonitor implements AutoCloseable {

    private final ComputeResourceUsage cru = new ComputeResourceUsage();
    private final ProcessResourceUsageMonitor monitor;

    public CDEResourceMonitor(ContainerizedDSSEngineDef cdeDef, JobActivity activity) {
        cru.type = ComputeResourceUsage.ComputeResourceUsageType.CONTAINERIZED_PROCESS;
        cru.context = ComputeResourceUsageContext.forCDE(cdeDef.authCtx, cdeDef.projectKey, cdeDef.jobId, activity.id());
        // Monitors the current java process
        monitor = new ProcessResourceUsageMonitor(
            cru,
            "java",
            new WithMaybePid() {
                // Zero means not looked up yet; the own pid is fetched on first request and cached
                // afterwards.
                private int pid;
                @Override
                public int getPidIfAvailable() {
                    if (pid == 0) {
                        pid = DKUtils.getOwnPid();
                    }
                    return pid;
                }
            }
        );
        // Monitoring starts as soon as the object exists; there is no separate start call for
        // callers.
        start();
    }

    @Override
    public void close() throws Exception {
        stop();
    }

    private void start() {
        cru.reportStartNoFail();
        monitor.start();
    }

    private void stop() throws InterruptedException {
        // The monitor is finished first so its last readings are in place before completion is
        // reported.
        monitor.finish(true);
        cru.reportCompleteNoFail();
    }
}
