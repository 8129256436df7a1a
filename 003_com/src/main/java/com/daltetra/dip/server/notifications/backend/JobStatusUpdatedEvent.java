package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;

/**
 * Project and user are read from jobDef on each call. status is carried as given and not inspected
 * here.
 */
public class JobStatusUpdatedEvent extends BackendEvent implements UserEvent, ProjectEvent {
    
    public static final String NAME = "job-status-updated";

    public final JobDef jobDef;
    public final CoreJobStatus status;
    
    public JobStatusUpdatedEvent(JobDef jobDef, CoreJobStatus status) {
        this.jobDef = jobDef;
        this.status = status;
    }
    
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProjectKey() {
        return jobDef.projectKey;
    }

    @Override
    public String getUserLogin() {
        return jobDef.initiator;
    }

}
