/*
 * Mutable data holder for one job's status, with no logic: per-activity statuses keyed by string,
 * the job before and after pruning, its definition, state and errors, timings and process ids.
 */
package com.daltetra.dip.dataflow.jobrunner.status;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.SerializedJob;
import com.daltetra.dip.dataflow.kernel.master.BuildState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerializedJobStatus {
    /**
     * Starts as an empty map, so callers can add entries without a null check.
     */
    public Map<String, SerializedJobActivityStatus> activities = new HashMap<>();
    public SerializedJob jobBeforePrune;
    public SerializedJob job;
    public JobDef def;
    public JobState state;
    public List<BuildState.BeingBuilt> incompatibilities;
    public SerializedError unexpectedFailure;
    public SerializedError checksFailure;

    public long jobStartTime;
    public long jobEndTime;
    public long resolveDuration;
    public long execDuration;

    /**
     * Both pids hold -1 until a process id is assigned.
     */
    public int kernelPid = -1;
    public int jvmPid = -1;
}
