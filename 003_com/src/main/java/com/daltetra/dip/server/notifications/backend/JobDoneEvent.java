package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.MarkupFormatter;

/**
 * User and project come from the job definition, so the user returned is the job's initiator.
 */
public class JobDoneEvent extends BackendEvent implements UserEvent, ProjectEvent, EventWithSeverity, EventWithHumanReadableString {
    
    public static final String NAME = "job-done";

    public final AuthCtx authCtx;

    public final JobDef jobDef;
    public final SerializedJobStatus status;
    
    public JobDoneEvent(AuthCtx authCtx, JobDef jobDef, SerializedJobStatus status) {
        this.authCtx = authCtx;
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

    @Override
    public EventSeverity getSeverity() {
        // Only DONE is OK, and only FAILED or ABORTED is ERROR. Every other state is NEUTRAL.
        switch (status.state) {            
            case DONE:
                return EventSeverity.OK;
            case FAILED:
            case ABORTED:
                return EventSeverity.ERROR;                
            default:
                return EventSeverity.NEUTRAL;
        }
    }
   
    @Override
    public String toHumanReadableString(MarkupFormatter mk) {
        // Shows the raw state value as text.
        return String.format("Job done: %s. State: %s", 
            mk.job(jobDef.projectKey, jobDef.id, jobDef.toHumanReadableString()),
            mk.text(status.state)
        );        
    }
}
