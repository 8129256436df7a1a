package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.security.AuthCtx;

public class JobStartedEvent extends BackendEvent {
    
    public static final String NAME = "job-started";

    public final AuthCtx authCtx;

    public final JobDef jobDef;
    public final JobStartInfo startInfo;
    
    /**
     * Stored as given. kernelPid stays 0 unless assigned.
     */
    public static class JobStartInfo {
        public int kernelPid;
    }
    
    public JobStartedEvent(AuthCtx authCtx, JobDef jobDef, JobStartInfo startInfo) {
        this.authCtx = authCtx;
        this.jobDef = jobDef;
        this.startInfo = startInfo;
    }
    
    @Override
    public String getName() {
        return NAME;
    }

}
