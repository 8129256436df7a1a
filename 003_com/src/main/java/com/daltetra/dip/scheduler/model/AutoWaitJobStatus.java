/*
 * Data holder for the live status of one auto-wait job. It holds the current state, which starts
 * at NOT_STARTED, and the expanded job definition. It also holds the required sources and whether
 * each is available, the done and waiting activities, any dependent jobs with their states, and
 * the current job details. Every list starts empty rather than null, so readers can iterate them
 * unless a caller replaces one.
 */
package com.daltetra.dip.scheduler.model;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.utils.DatasetPartition;

import java.util.ArrayList;
import java.util.List;

public class AutoWaitJobStatus {

    public AutoWaitJobHistoryStatus.State state = AutoWaitJobHistoryStatus.State.NOT_STARTED;
    public JobDef expandedDef;
    public List<RequiredSource> sources = new ArrayList<>();
    public List<SerializedJobActivityStatus> doneActivities = new ArrayList<>();
    public List<WaitingActivity> waitingActivities = new ArrayList<>();
    public List<DependentJob> dependentJobs = new ArrayList<>();
    public EnhancedSerializedJobStatus currentJobDetails;

    public static class RequiredSource {
        public String dataset;
        public String partition;
        public boolean available;
        public long availableSince;
    }

    public static class WaitingActivity {
        public String activityId;
        public String recipe;
        public List<DatasetPartition> outputs = new ArrayList<>();
        public List<DatasetPartition> waitingOn = new ArrayList<>();
    }

    public static class DependentJob {
        public String jobId;
        public JobState state;
    }
}
