/*
 * Groups the request and response value types for the kernel's session operations: starting a
 * session, resolving a job, running it, reading its status, aborting and stopping. Each query
 * pairs with a response of the same prefix. Several of them have no fields, so the type on its own
 * names the operation.
 */
package com.daltetra.dip.dataflow.kernel;

import com.daltetra.dip.dataflow.jobrunner.SerializedJob;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;
import com.daltetra.dip.dataflow.kernel.master.BuildState;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.DSSAuthCtx;

import java.util.HashSet;
import java.util.Set;

public class Model {
    
    /**
     * Holds the job's project key, id and ticket secret, the initiator's auth context, and the
     * step run and scenario run it is linked to; no constructor is given, so callers set the
     * fields directly.
     */
    public static class StartSessionQuery {
        public String jobProjectKey;
        public String jobId;
        public String jobTicketSecret;
        public DSSAuthCtx initiatorAuthContext;
        
        public StepRun stepRun;
        public ScenarioRun scenarioRun;
    }
    
    public static class StartSessionResponse {
    }
    
    public static class ResolveQuery {
        public String jobProjectKey;
        public String jobId;
        
        public ResolveQuery(String projectKey, String jobId) {
            this.jobProjectKey = projectKey;
            this.jobId = jobId;
        }
    }
    
    public static class ResolveResponse {
        /** The job as it was resolved, before pruning */
        public SerializedJob jobBeforePrune;
        /* The job as the kernel wants to execute it */
        public SerializedJob job;
        /* Status of datasets when the job was started */
        public CoreJobStatus initialStatus;
        /**
         * Has no access modifier, unlike the other fields, so only code in this package can read
         * or set it.
         */
        Set<BuildState.BeingBuilt> previewIncompatibilities;
    }
    
    public static class RunFullyQuery {
        public String projectKey;
        public String jobId;
        public int kernelPid;
        
        /**
         * Only the job identity and kernel pid are set here; the skipped set is always created
         * empty by its field initializer.
         */
        public RunFullyQuery(String projectKey, String jobId, int kernelPid) {
            this.projectKey = projectKey;
            this.jobId = jobId;
            this.kernelPid = kernelPid;
        }
        
        /**
         * Starts as an empty, mutable set, so callers can add ids after construction without a
         * null check.
         */
        public Set<String> skippedActivityIds = new HashSet<String>(); 		
    }
    
    public static class RunFullyResponse {
        /** Success of the current execution stage */
        public boolean success;
        /** Current job state, including failure details */
        public CoreJobStatus finalStatus;
        public int warningCount;
    }
    
    /**
     * Has no fields; the request targets the session it is sent to.
     */
    public static class GetStatusQuery {
    }
    
    public static class GetStatusResponse {
        /** Current job state, including failure details */
        public CoreJobStatus status;
    }
    
    public static class AbortSessionQuery {
    }
    
    public static class AbortSessionResponse {
    }
    
    public static class StopSessionQuery {
    }
    
    public static class StopSessionResponse {
    }
}
