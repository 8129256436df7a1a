/*
 * Scenario step that builds a chosen set of flow items in a single job. META gives the step's
 * type, its params class, a readable name and an id built from the params, and creates runners
 * from a step's params. run checks that something is to be built, then chains the base class's
 * buildJobDef, runBuildJob and updateStepReportItemWithJobResult, and stores the job status,
 * stripped of run back-references, as the step run payload.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

public class BuildFlowItemStepRunner extends AbstractFlowItemBuildingStepRunner<BuildFlowItemStepRunner.BuildFlowItemStepParams> {

    /********************************************************
     * Meta
     ********************************************************/

    public static final StepMeta META = new StepMeta() {

        @Override
        public String getType() { return "build_flowitem"; }

        @Override
        public Class<? extends StepParams> paramsClass() { return BuildFlowItemStepParams.class; }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            // The runner receives the step's params converted to this step's params class.
            return new BuildFlowItemStepRunner(scenario, step, step.getParamsAs(BuildFlowItemStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            BuildFlowItemStepParams params = step.getParamsAs(BuildFlowItemStepParams.class);
            StringBuilder sb = new StringBuilder();
            // For example two specifications named x and y give "build x y"; with null params the
            // name is just "build".
            sb.append("build");
            if (params != null) {
                for (FlowComputableSpecification built : params.getBuilds()) {
                    sb.append(" ");
                    sb.append(built.getItemName());
                }
            }
            return sb.toString();
        }

        @Override
        public String buildId(Step step) {
            BuildFlowItemStepParams params = step.getParamsAs(BuildFlowItemStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("build");
            if (params != null) {
                sb.append("_");
                // The id embeds the enum ordinal of the job type, so reordering the JobType
                // constants changes existing ids; e.g. ordinal 2, refresh true and one spec give
                // "build_2_true_" followed by that spec's partition-invariant id, so partition
                // changes do not alter the id.
                sb.append(params.getJobType().ordinal());
                sb.append("_");
                sb.append(params.refreshHiveMetastore);
                for (FlowComputableSpecification built : params.getBuilds()) {
                    sb.append("_");
                    sb.append(built.getPartitionInvariantId());
                }
            }
            return sb.toString();
        }


        /**
         * Checks if any plugin component used by the step was deleted
         */
        @Override
        public StepMeta.UnavailableStepInfo checkStepForDeletedPluginComponents(
                String projectKey,
                Step step,
                PluginUsagesInspector pluginUsagesInspector) {
            // Casts step.params directly rather than converting it; with no params or no builds
            // there is nothing to check and null is returned.
            BuildFlowItemStepParams stepParams = (BuildFlowItemStepParams) step.params;
            if (null != stepParams && null != stepParams.builds) {
                return StepMeta.UnavailableStepInfo.checkFlowComputableSpecs(projectKey, step, pluginUsagesInspector, stepParams.builds, BuildFlowItemStepRunner.logger);
            }
            return null;
        }

    };

    public BuildFlowItemStepRunner(Scenario scenario, Step step, BuildFlowItemStepParams params) {
        super(scenario, step, params);
        this.params = params;
    }

    /********************************************************
     * Params
     ********************************************************/

    public static class BuildFlowItemStepParams extends FlowItemBuildingStepParams {
        public static class Builder extends FlowItemBuildingStepParams.Builder<BuildFlowItemStepParams> {
            @Override
            protected BuildFlowItemStepParams instantiateParams() {
                return new BuildFlowItemStepParams();
            }

            @Override
            public BuildFlowItemStepParams build() {
                return params;
            }
        }
    }

    /********************************************************
     * Jobs building and running
     ********************************************************/

    protected void assertValidParams() {
        // Rejects an empty build list before any JobDef is prepared or job started.
        if (params.builds.isEmpty()) {
            throw ErrorContext.iae("Empty job (nothing to build)");
        }
    }


    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.infoV("Start step %s", step.name);

        // The order matters: buildJobDef sets the step run that runBuildJob reads, and the report
        // update needs the finished job's item.
        assertValidParams();
        JobDef buildJobDef = buildJobDef(stepRun);
        BuildJobInfo buildJobInfo = runBuildJob(buildJobDef);
        ReportItem.JobExecuted jobItem = buildJobInfo.jobItem;
        // The update sets fields on the given report item and returns that same object, so the
        // caller's item carries the outcome and warnings.
        stepReportItem = updateStepReportItemWithJobResult(stepReportItem, jobItem);

        EnhancedSerializedJobStatus sjs = buildJobInfo.jobStatus;
        // The payload holds the status without scenario and step run back-references.
        stepRun.payload = getSafeJobStatus(sjs);

        logger.infoV("Done step %s", step.name);

        // Only checked when JVM assertions are enabled.
        assert stepReportItem.getOutcome() != null;
    }

    /********************************************************
     * Standard stuff
     ********************************************************/

    @Override protected DKULogger getLogger() {
        return logger;
    }

    /**
     * Logger category shared by the META callbacks and the runner instances.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.buildflowitem");

}
