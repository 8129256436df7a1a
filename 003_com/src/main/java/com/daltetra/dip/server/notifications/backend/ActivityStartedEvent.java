/*
 * Marks the start of a job activity as a backend event. It has the same three public fields and
 * accessors as the done event and differs only in its name. The project key and login both come
 * from jobDef.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.security.AuthCtx;

public class ActivityStartedEvent extends BackendEvent implements ProjectEvent, UserEvent {

	public static final String NAME = "job-activity-started";

	public final AuthCtx authCtx;
	public final JobDef jobDef;
	public final SerializedJobActivityStatus status;

	public ActivityStartedEvent(AuthCtx authCtx, JobDef jobDef, SerializedJobActivityStatus status) {
		this.authCtx = authCtx;
		this.jobDef = jobDef;
		this.status = status;
	}

	@Override
	public String getName() {
		return NAME;
	}

    /**
     * The login is jobDef.initiator, read on each call, so a null jobDef throws here.
     */
    @Override public String getUserLogin() {
        return jobDef.initiator;
    }

    @Override
	public String getProjectKey() {
		return jobDef.projectKey;
	}
}
