/*
 * Records audit-trail events for the lifecycle of flow jobs and their activities. At startup it
 * subscribes four listeners on the pub-sub service: job started, job done, activity started and
 * activity done. Each listener puts the event's auth context in place, builds one or more generic
 * audit records through the audit trail service, and resets the context in a finally block.
 * Activity events give one record per target object, and activity-start events also give one per
 * source object. The static helpers choose the recipe name and type to report, depending on
 * whether the activity is a pipeline.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ActivityDoneEvent;
import com.daltetra.dip.server.notifications.backend.ActivityStartedEvent;
import com.daltetra.dip.server.notifications.backend.JobDoneEvent;
import com.daltetra.dip.server.notifications.backend.JobStartedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobAuditService {
    private static DKULogger logger = DKULogger.getLogger("dku.audit.jobs");
    private @Autowired AuditTrailService auditTrailService;
    private @Autowired PubSubService pubSubService;

    @PostConstruct
    public void init() {
        pubSubService.subscribe("job-started", new DSSEventListener<JobStartedEvent>() {
            @Override
            public void on(JobStartedEvent evt) {
                // The audit records emitted below are built while this event's auth context is in
                // place rather than whatever context the delivering thread already had.
                AuditContextBase.setAuthContext(evt.authCtx);
                try {
                    // Exactly one record per job start; only this record carries the kernel pid
                    // from the start info.
                    auditTrailService.generic("flow-job-start")
                        .with("jobProjectKey", evt.jobDef.projectKey)
                        .with("jobId", evt.jobDef.id)
                        .with("jobJekPid", evt.startInfo.kernelPid)
                        .with("jobUser", evt.jobDef.initiator)
                        .emit();
                } finally {
                    // Runs even if building or emitting the record throws, so the event's auth
                    // context does not stay set on this thread after the handler returns.
                    AuditContextBase.reset();
                }
            }
        });
        pubSubService.subscribe("job-done", new DSSEventListener<JobDoneEvent>() {
            @Override
            public void on(JobDoneEvent evt) {
                AuditContextBase.setAuthContext(evt.authCtx);
                try {
                    auditTrailService.generic("flow-job-done")
                        .with("jobProjectKey", evt.jobDef.projectKey)
                        .with("jobId", evt.jobDef.id)
                        .with("jobUser", evt.jobDef.initiator)
                        .with("state", evt.status.state.toString())
                        .emit();
                } finally {
                    AuditContextBase.reset();
                }
            }
        });
        pubSubService.subscribe("job-activity-started", new DSSEventListener<ActivityStartedEvent>() {
            @Override
            public void on(ActivityStartedEvent evt) {
                AuditContextBase.setAuthContext(evt.authCtx);
                try {
                    // One record per target: an activity with 2 targets and 3 sources emits 2
                    // build-start records here and 3 use-as-source records in the next loop, 5 in
                    // all; with empty lists it emits nothing.
                    for (SerializedJobActivityStatus.SerializedTargetDS target : evt.status.targets) {
                        // The target id is resolved into a location so that its project key and
                        // object id are recorded as separate fields.
                        AnyLoc loc = AnyLoc.resolveFull(target.id);
                        auditTrailService.generic("flow-object-build-start")
                            .with("objectType", target.type.toString())
                            .with("objectProjectKey", loc.getProjectKey())
                            .with("objectId", loc.getId())
                            .with("jobProjectKey", evt.jobDef.projectKey)
                            .with("jobId", evt.jobDef.id)
                            .with("jobUser", evt.jobDef.initiator)
                            .with("recipeName", getRecipeName(evt.status))
                            .with("recipeType", getRecipeType(evt.status))
                            .emit();
                    }
                    // Source records carry no recipe fields, only the object and the job that used
                    // it.
                    for (SerializedJobActivityStatus.SerializedSourceDS source : evt.status.sources) {
                        AnyLoc loc = AnyLoc.resolveFull(source.id);
                        auditTrailService.generic("flow-object-use-as-source")
                            .with("objectType", source.type.toString())
                            .with("objectProjectKey", loc.getProjectKey())
                            .with("objectId", loc.getId())
                            .with("jobProjectKey", evt.jobDef.projectKey)
                            .with("jobId", evt.jobDef.id)
                            .with("jobUser", evt.jobDef.initiator)
                            .emit();
                    }
                } finally {
                    AuditContextBase.reset();
                }
            }
        });
        pubSubService.subscribe("job-activity-done", new DSSEventListener<ActivityDoneEvent>() {
            @Override
            public void on(ActivityDoneEvent evt) {
                AuditContextBase.setAuthContext(evt.authCtx);
                try {
                    // Only the DONE state counts as success; every other state, whatever it is, is
                    // audited as flow-object-build-failed.
                    String type = evt.status.state == ActivityState.DONE ? "flow-object-build-success" : "flow-object-build-failed";
                    // Unlike activity start, only targets are audited on completion, and each one
                    // gets the same success or failure type.
                    for (SerializedJobActivityStatus.SerializedTargetDS target : evt.status.targets) {
                        AnyLoc loc = AnyLoc.resolveFull(target.id);
                        auditTrailService.generic(type)
                            .with("objectType", target.type.toString())
                            .with("objectProjectKey", loc.getProjectKey())
                            .with("objectId", loc.getId())
                            .with("jobProjectKey", evt.jobDef.projectKey)
                            .with("jobId", evt.jobDef.id)
                            .with("jobUser", evt.jobDef.initiator)
                            .with("recipeName", getRecipeName(evt.status))
                            .with("recipeType", getRecipeType(evt.status))
                            .emit();
                    }
                } finally {
                    AuditContextBase.reset();
                }
            }
        });
        logger.debug("Done init job audit service");
    }

    /**
     * For a pipeline with recipes named A and B this returns "A, B"; otherwise it returns the
     * activity's own recipeName.
     */
    private static String getRecipeName(SerializedJobActivityStatus status) {
        return hasPipelineRecipes(status) ? status.pipelineRecipes.stream().map(pipelineRecipe -> pipelineRecipe.recipeName).collect(Collectors.joining(", ")) : status.recipeName;
    }

    private static String getRecipeType(SerializedJobActivityStatus status) {
        // A pipeline reports the type of its first recipe only, even when its recipes have
        // different types.
        return hasPipelineRecipes(status) ? status.pipelineRecipes.get(0).recipeType : status.recipeType;
    }

    private static boolean hasPipelineRecipes(SerializedJobActivityStatus status) {
        // A null activityType, a non-pipeline activity or an empty pipelineRecipes list all fall
        // back to the activity's own recipe fields.
        return status.activityType != null && status.activityType.isPipeline() && !status.pipelineRecipes.isEmpty();
    }
}
