package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * What a job run was and how each of its activities went, written in the job folder at the end of
 * the run.
 */
public class JobRuntimeSummary {
    public JobDef.JobType jobType;
    public JobDef.JobTriggerType triggerType;
    public List<JobActivity.ActivityRunSummary> activities = new ArrayList<>();

    public synchronized void withActivity(JobActivity activity) {
        activities.add(activity.runSummary);
    }
}
