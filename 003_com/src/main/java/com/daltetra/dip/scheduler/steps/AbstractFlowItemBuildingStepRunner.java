/*
 * Shared base for scenario steps that build flow items: a subclass's run method turns its params
 * into a JobDef with buildJobDef, starts and waits on that job with runBuildJob, then folds the
 * job's outcome into the step report with updateStepReportItemWithJobResult. The nested params
 * class resolves the configured specifications into job outputs or reverse starting points
 * depending on the job type, and expands the find-outputs types into every computable downstream
 * of each specification. runBuildJob registers a report item before waiting and updates it once
 * the job ends, so a running job is visible in the execution view. getSafeJobStatus strips
 * scenario and step run back-references from a status before a caller keeps it.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.kernel.master.BuildUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The type parameter lets a subclass read its own params subclass through the inherited params
 * field without casting.
 */
public abstract class AbstractFlowItemBuildingStepRunner<T extends AbstractFlowItemBuildingStepRunner.FlowItemBuildingStepParams> implements StepRunner {

    /********************************************************
     * Dependencies
     ********************************************************/

    @Autowired protected TransactionService transactionService;
    @Autowired protected FlowExecutionService2 flowExecutionService;
    @Autowired protected ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired protected VariablesService variablesService;
    @Autowired protected FlowGraphService graphService;

    /********************************************************
     * Data
     ********************************************************/

    protected T params;
    protected Step step;
    protected Scenario scenario;

    /**
     * Package-private, so only runners in this package can extend it; the injected services are
     * not set here.
     */
    AbstractFlowItemBuildingStepRunner(Scenario scenario, Step step, T params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    /**
     * buildJobDef and runBuildJob log through this, so their messages appear under the subclass's
     * logger category.
     */
    protected abstract DKULogger getLogger();

    /********************************************************
     * Job build definition preparation
     ********************************************************/

    protected JobDef buildJobDef(StepRun stepRun) throws IOException {
        // Project-level variables are passed down so that params.buildJobDef can expand in-place
        // output partitions with them.
        VariablesContext variablesContext = variablesService.getForProject(scenario.getProjectKey());
        JobDef jobDef = params.buildJobDef(scenario.getProjectKey(), variablesContext, graphService, transactionService);
        // Counts both kinds of targets, e.g. 3 outputs and 0 reverse starting points logs "Build 3
        // flow items".
        getLogger().infoV("Build %d flow items", jobDef.outputs.size() + jobDef.reverseStartingPoints.size());
        getLogger().infoV("Built job def: %s", JSON.log(jobDef));
        // runBuildJob dereferences jobDef.stepRun and its scenario run, so it must receive a
        // JobDef prepared here or it fails with a null pointer.
        jobDef.scenarioRun = stepRun.getScenarioRun();
        jobDef.stepRun = stepRun;
        // Overwrites the timestamp set inside params.buildJobDef with the time right after
        // preparation finished.
        jobDef.initiationTimestamp = System.currentTimeMillis();
        jobDef.initiator = stepRun.getScenarioRun().getRunAsUser().getIdentifier();
        return jobDef;
    }

    /********************************************************
     * Report item building
     ********************************************************/

    protected ReportItem.StepDone updateStepReportItemWithJobResult(ReportItem.StepDone stepReportItem, ReportItem.JobExecuted jobItem) {

        // A WARNING job outcome becomes the configured handleWarningsAs value (WARNING by default,
        // but e.g. SUCCESS so warnings do not mark the step); any other outcome is copied as is.
        if (jobItem.getOutcome() == ReportItem.Outcome.WARNING) {
            stepReportItem.withOutcome(params.handleWarningsAs);
        } else {
            stepReportItem.withOutcome(jobItem.getOutcome());
        }

        // Warnings are copied for every outcome; runBuildJob only sets them on the job item in the
        // DONE-with-warnings case.
        stepReportItem.withWarnings(jobItem.getWarnings());

        return stepReportItem;
    }

    /**
     * Clears the back-references in place and returns the same object, so the BuildJobInfo holding
     * it sees them cleared too; null comes back as null.
     */
    protected EnhancedSerializedJobStatus getSafeJobStatus(EnhancedSerializedJobStatus esjs) {
        if (esjs != null) {
            esjs.stepRun = null;
            if (esjs.baseStatus != null && esjs.baseStatus.def != null) {
                esjs.baseStatus.def.stepRun = null;
                esjs.baseStatus.def.scenarioRun = null;
            }
        }
        return esjs;
    }

    /********************************************************
     * Actual job building
     ********************************************************/

    /** Info about what happened when a job has been built */
    public static class BuildJobInfo {
        // Beware there's a 1/1 relation between jobitem & reportstatus. You must first figure out the outcome, and then both this.jobItem AND returned ReportItem.StepDone must be updated

        /** Report item for this job */
        public final ReportItem.JobExecuted jobItem;
        /** Status yielded by the job, including activities */
        public final EnhancedSerializedJobStatus jobStatus;

        public BuildJobInfo(ReportItem.JobExecuted jobItem, EnhancedSerializedJobStatus jobStatus) {
            this.jobItem = jobItem;
            this.jobStatus = jobStatus;
        }
    }

    /** Runs a job build definition to completion and registers job report item status. */
    protected BuildJobInfo runBuildJob(JobDef jobDef) throws Exception {
        // The job is started inside a read transaction that is closed as soon as startJob returns,
        // before the long wait below.
        String jobId;
        getLogger().infoV("Starting build job %s", jobDef.id);
        try (Transaction t = transactionService.beginRead()) {
            jobId = flowExecutionService.startJob(jobDef, jobDef.stepRun.getScenarioRun().getRunAsUser());
        }
        // The start time is taken after startJob returns, so it reflects when the job was launched
        // rather than when the step began.
        ReportItem.JobExecuted jobItem = (ReportItem.JobExecuted) new ReportItem.JobExecuted(jobId).withStart(DateTime.now().getMillis());
        // save job item in DB (to display running job in execution view)
        jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(jobDef.projectKey, jobDef.id), null, null,  // we have no local report yet, so link it to the scenario run instead
                jobDef.stepRun.getScenarioRun(), jobDef.stepRun, jobItem);

        // abort job if we are aborted (yes, we may be aborted elsewhere, so we brutally abort it ourselves)
        EnhancedSerializedJobStatus esjs;

        // wait for job to finish
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(() ->
            flowExecutionService.abort_NT(jobDef.stepRun.getScenarioRun().getRunAsUser(), scenario.getProjectKey(), jobId) // abort job if scenario is aborted
        )) {
            // Blocks until the job ends; the abort hook pushed by this try is active only during
            // this wait and is removed when the block closes. The initiator is added only when a
            // base status came back.
            esjs = flowExecutionService.waitUntilFinished_NT(jobDef.projectKey, jobId);
            if (esjs != null && esjs.baseStatus != null) {
                flowExecutionService.addInitiator(esjs);
            }
        }

        // Sums warning counts over all activities; it stays empty when no status or base status is
        // available.
        WarningsContext.SerializedWarnings allWarningCounts = new WarningsContext.SerializedWarnings();

        if (esjs != null && esjs.baseStatus != null) {
            // With a base status present, its activities map is iterated without a null check;
            // activities with no warnings are skipped.
            for (SerializedJobActivityStatus sjas : esjs.baseStatus.activities.values()) {
                if (sjas.warnings != null) {
                    allWarningCounts.mergeCountsFrom(sjas.warnings);
                }
            }
        }

        // now we build the report item for the run job
        if (esjs == null || esjs.baseStatus == null) {
            // remain neutral
        } else if (esjs.baseStatus.state == JobState.DONE) {
            // For example a DONE job whose activities report 2 and 1 warnings gives a total of 3
            // and the WARNING outcome with those counts; a total of 0 gives SUCCESS.
            if (allWarningCounts.totalCount > 0) {
                jobItem.withOutcome(ReportItem.Outcome.WARNING);
                jobItem.withWarnings(allWarningCounts);
            } else {
                jobItem.withOutcome(ReportItem.Outcome.SUCCESS);
            }
        } else if (esjs.baseStatus.state == JobState.FAILED) {
            // The log tail is attached so the failure can be read from the report item; when the
            // job reports incompatibilities but no error message, a fixed message about datasets
            // already being built replaces the missing one.
            jobItem.withOutcome(ReportItem.Outcome.FAILED);
            jobItem.withLogTail(esjs.logTail);
            if (CollectionUtils.isNotEmpty(esjs.baseStatus.incompatibilities) && esjs.errorMessage == null) {
                jobItem.withThrown(new WarningsContext.SerializedThrowable("This job could not be executed because some datasets were already being built."));
            } else {
                jobItem.withThrown(new WarningsContext.SerializedThrowable(esjs.errorMessage));
            }
        } else if (esjs.baseStatus.state == JobState.ABORTED) {
            // Any other state, like a missing status, leaves the job item's outcome unset.
            jobItem.withOutcome(ReportItem.Outcome.ABORTED);
        }

        // Updates the same event registered before the wait, keyed by project and job id, now
        // carrying the outcome and end time.
        jobItem.withEnd(DateTime.now().getMillis());
        // now we can save
        jobsDatabaseService.tryUpdateFlowObjectEvent(new AnyLoc(jobDef.projectKey, jobItem.jobId), null, null, // no local report
                jobDef.stepRun.getScenarioRun(), jobDef.stepRun, jobItem);

        // jobStatus may be null when waiting returned no status.
        return new BuildJobInfo(jobItem, esjs);
    }

    /********************************************************
     * Params
     ********************************************************/

    public static class FlowItemBuildingStepParams extends NonFatalStepParams implements StepParams, StepParamsWithComputables {

        /**
         * How each specification is turned into job targets depends on jobType; see buildJobDef.
         */
        public List<FlowComputableSpecification> builds = Lists.newArrayList();

        public JobDef.JobType jobType = JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
        public boolean autoUpdateSchemaBeforeEachRecipeRun = false;
        /**
         * Only copied into the JobDef for recursive and find-outputs job types.
         */
        public boolean stopAtFlowZoneBoundary = false;
        public boolean refreshHiveMetastore = true;

        /**
         * Outcome the step reports in place of WARNING when the job ends with warnings.
         */
        public ReportItem.Outcome handleWarningsAs = ReportItem.Outcome.WARNING;

        public abstract static class Builder<T extends FlowItemBuildingStepParams> {
            protected T params;

            protected abstract T instantiateParams();

            public abstract T build();

            protected Builder() {
                // Called from the base constructor, before any subclass field initializers run, so
                // instantiateParams implementations must not rely on their own instance fields.
                params = instantiateParams();
            }

            public Builder<T> withAutoUpdateSchemaBeforeEachRecipeRun(boolean autoUpdateSchemaBeforeEachRecipeRun) {
                params.autoUpdateSchemaBeforeEachRecipeRun = autoUpdateSchemaBeforeEachRecipeRun;
                return this;
            }

            public Builder<T> withJobType(JobDef.JobType jobType) {
                params.jobType = jobType;
                return this;
            }

            public Builder<T> withRefreshHiveMetastore(boolean refreshHiveMetastore) {
                params.refreshHiveMetastore = refreshHiveMetastore;
                return this;
            }

            public Builder<T> withBuilds(List<FlowComputableSpecification> builds) {
                // Copies the list, so later changes to the caller's list do not reach the params.
                params.builds = Lists.newArrayList(builds);
                return this;
            }

            public Builder<T> withBuilds(FlowComputableSpecification... builds) {
                params.builds = Lists.newArrayList(builds);
                return this;
            }

            public Builder<T> withStopAtFlowZoneBoundary(boolean val) {
                params.stopAtFlowZoneBoundary = val;
                return this;
            }

            public Builder<T> withHandleWarningsAs(ReportItem.Outcome handleWarningsAs) {
                params.handleWarningsAs = handleWarningsAs;
                return this;
            }

        }

        /**
         * Exactly one of three branches fills the JobDef targets: find-outputs types collect
         * downstream computables as outputs, REVERSE_FORCED_BUILD fills reverse starting points,
         * and every other type maps each specification to one output.
         */
        public JobDef buildJobDef(String scenarioProjectKey, VariablesContext vc, FlowGraphService graphService, TransactionService transactionService) throws IOException {
            JobDef jobDef = new JobDef();
            jobDef.initiationTimestamp = System.currentTimeMillis();
            jobDef.projectKey = scenarioProjectKey;
            jobDef.type = jobType;

            // Generic way of know which are the datasets downstream
            if (isFindOutputCase()) {
                // The graph lookups need a read transaction; the set removes duplicates when
                // several specifications share downstream computables.
                try (Transaction t = transactionService.beginRead()) {
                    Set<FlowComputable> downstreamComputables = new HashSet<>();
                    for (FlowComputableSpecification dwp : builds) {
                        // A spec with a null or blank project key refers to the scenario's own project.
                        AnyLoc computableLoc = dwp.getLoc(scenarioProjectKey);
                        // A spec with a null or blank project key refers to the scenario's own
                        // project; its smart name is computed relative to that project before the
                        // downstream lookup.
                        downstreamComputables.addAll(graphService.getDownstreamFromComputable(scenarioProjectKey, computableLoc.getSmartName(scenarioProjectKey)));
                    }
                    jobDef.outputs = downstreamComputables.stream().map(e -> {
                        AnyLoc loc = AnyLoc.resolveFull(e.getFullId());
                        // Each downstream computable's full id is split back into project key and
                        // id to form a job output.
                        return new JobDef.JobOutput(loc.getProjectKey(), loc.getId(), "");
                    }).collect(Collectors.toList());

                    // The find-outputs flag is recorded on the JobDef and the type is rewritten to
                    // the plain recursive type, e.g. FIND_OUTPUTS_RECURSIVE_FORCED_BUILD becomes
                    // RECURSIVE_FORCED_BUILD.
                    jobDef.isFindOutputMode = true;
                    if (jobDef.type.equals(JobDef.JobType.FIND_OUTPUTS_RECURSIVE_BUILD)) {
                        jobDef.type = JobDef.JobType.RECURSIVE_BUILD;
                    } else if (jobDef.type.equals(JobDef.JobType.FIND_OUTPUTS_RECURSIVE_FORCED_BUILD)) {
                        jobDef.type = JobDef.JobType.RECURSIVE_FORCED_BUILD;
                    }
                }
            } else if (jobType == JobDef.JobType.REVERSE_FORCED_BUILD) {
                for (FlowComputableSpecification dwp : builds) {
                    // Only reverse starting points are filled here; outputs are left untouched.
                    jobDef.reverseStartingPoints.add(dwp.buildReverseStartingPoint(scenarioProjectKey));
                }
            } else {
                for (FlowComputableSpecification dwp : builds) {
                    jobDef.outputs.add(dwp.buildOutput(scenarioProjectKey));
                }
            }

            jobDef.expandInPlaceOutputsTargetPartition(vc);
            jobDef.triggeredFrom = JobDef.JobTriggerType.SCHEDULER;
            jobDef.autoUpdateSchemaBeforeEachRecipeRun = autoUpdateSchemaBeforeEachRecipeRun;
            // Tests the params' jobType field rather than jobDef.type, so find-outputs types still
            // qualify after their type was rewritten above.
            if (jobType == JobDef.JobType.RECURSIVE_BUILD
                    || jobType == JobDef.JobType.RECURSIVE_FORCED_BUILD
                    || isFindOutputCase()) {
                jobDef.stopAtFlowZoneBoundary = stopAtFlowZoneBoundary;
            }
            jobDef.refreshHiveMetastore = refreshHiveMetastore;

            // Reuses a transaction already open on this thread or begins a read one, using the
            // bean from the Spring context rather than the transactionService argument.
            try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
                BuildUtils.prepareJobDef("Scenario build", jobDef);
            }

            return jobDef;
        }

        public JobDef.JobType getJobType() {
            return jobType;
        }

        public List<FlowComputableSpecification> getBuilds() {
            // Returns a copy, so callers cannot change the configured builds through it.
            return Lists.newArrayList(builds);
        }

        private boolean isFindOutputCase() {
            return jobType.equals(JobDef.JobType.FIND_OUTPUTS_RECURSIVE_BUILD) || jobType.equals(JobDef.JobType.FIND_OUTPUTS_RECURSIVE_FORCED_BUILD);
        }

        @Override
        public Collection<FlowComputableSpecification> getComputablesSpec() {
            return getBuilds();
        }
    }

}
