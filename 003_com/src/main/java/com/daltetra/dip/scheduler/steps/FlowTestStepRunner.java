/*
 * Runs a "flow_test" scenario step: it checks the params, swaps recipe input datasets as the swap
 * list says, runs one build job over the build targets, compares result datasets with expected
 * ones and then restores the swapped inputs. The map returned by swapInputDatasets is the state
 * shared across run, and every exit after the swap hands it to restoreInitialState. META registers
 * the step type, params class and runner factory, and derives a display name, an id and plugin
 * checks from the params.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.scheduler.model.FlowItemsToCompare;
import com.daltetra.dip.scheduler.model.FlowItemsToSwap;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.utils.FlowTestUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableList;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

public class FlowTestStepRunner extends AbstractFlowItemBuildingStepRunner<FlowTestStepRunner.FlowTestStepParams> {

    /**
     * Adds swap and compare lists to the inherited build list; both start empty and the getters
     * return the live lists, so callers can fill them in place.
     */
    public static class FlowTestStepParams extends FlowItemBuildingStepParams {
        private final List<FlowItemsToSwap> swaps = Lists.newArrayList();
        private final List<FlowItemsToCompare> compares = Lists.newArrayList();

        /** Returns a list of flow items to swap (i.e. to replace datasets to their targetSmartName version) */
        public @NonNull List<FlowItemsToSwap> getSwaps() {
            return swaps;
        }

        /** Returns a list of comparisons to perform (i.e. to compare expected results with the actual ones in target datasets) */
        public @NonNull List<FlowItemsToCompare> getCompares() {
            return compares;
        }

        /**
         * build returns the instance the parent builder made through instantiateParams, as is.
         */
        public static class Builder extends FlowItemBuildingStepParams.Builder<FlowTestStepParams> {

            @Override
            protected FlowTestStepParams instantiateParams() {
                return new FlowTestStepParams();
            }

            @Override
            public FlowTestStepParams build() {
                return params;
            }
        }

    }

    public FlowTestStepRunner(Scenario scenario, Step step, FlowTestStepParams params) {
        super(scenario, step, params);
    }

    /**
     * Checks run in order: non-empty same-project builds, swap params, a warning for overlap
     * between sources and builds, then compare params. Only the overlap check logs instead of
     * throwing.
     */
    protected void assertValidParams(AuthCtx authCtx) throws IOException {

        // Build
        Preconditions.checkArgument(!params.getBuilds().isEmpty(), "No builds specified");
        String contextProjectKey = scenario.getProjectKey();
        params.getBuilds().forEach(build -> validateBuildSpec(contextProjectKey, build));

        // Swap
        FlowTestUtils.validateSwapParams(params.getSwaps(), contextProjectKey);

        // Source dataset equal to one of the builds? Warn the user.
        checkSourcesInBuilds(contextProjectKey);

        // Compare
        FlowTestUtils.assertValidCompareParams(authCtx, params.getCompares(), contextProjectKey);
    }

    private void validateBuildSpec(String contextProjectKey, FlowComputableSpecification spec) {
        // Resolves the spec against the scenario's project, so a blank project key counts as that
        // project.
        SmartObjectRef ref = SmartObjectRef.fromResolved(spec.type.toTaggableType(), spec.projectKey, spec.itemId, contextProjectKey);
        if (ref.isForeign()) {
            throw new IllegalArgumentException("All build targets for the Flow Test step must belong to the same project as the scenario");
        }
    }

    /**
     * Only logs a warning. Example: a build target "ds_a" that is also the source of a swap
     * produces a warning naming ds_a. Duplicate sources are collapsed by distinct before the
     * check.
     */
    private void checkSourcesInBuilds(String contextProjectKey) {
        List<String> buildSmartNames = params.getBuilds().stream().map(d -> getSpecSmartName(d, contextProjectKey)).collect(Collectors.toList());
        List<String> sourceSmartNames = params.getSwaps().stream().map(d -> d.sourceSmartName).collect(Collectors.toList());
        Set<String> intersectionSet = sourceSmartNames.stream()
                .distinct()
                .filter(buildSmartNames::contains)
                .collect(Collectors.toSet());
        if(!intersectionSet.isEmpty()) {
            logger.warnV("The following build targets: %s are also swap sources. This may lead to unexpected behaviour", String.join(", ", intersectionSet));
        }
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.infoV("Start step %s", step.getName());

        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        DSSAuthCtx authCtx = scenarioRun.getRunAsUser();
        String contextProjectKey = scenarioRun.getScenario().getProjectKey();

        // Validation runs before any swap, so bad params fail without touching the flow.
        assertValidParams(authCtx);

        logger.infoV("Will swap %d flow items with their target mapping", params.getSwaps().size());

        // Maps each changed recipe to the swaps applied to it; this map is what
        // restoreInitialState needs to undo them.
        Map<SerializedRecipe, List<FlowItemsToSwap>> toSwapBack =
                FlowTestUtils.swapInputDatasets(authCtx, params.getSwaps(), stepRun, contextProjectKey);

        BuildJobInfo buildJobInfo;
        // InterruptedException is caught on its own so it is rethrown without the warning log;
        // both paths restore the swapped inputs first.
        try {
            JobDef buildJobDef = buildJobDef(stepRun);
            buildJobInfo = runBuildJob(buildJobDef);
        } catch (InterruptedException iex) {
            FlowTestUtils.restoreInitialState(authCtx, stepRun, toSwapBack);
            throw iex;
        } catch (Exception e) {
            logger.warnV(e, "Error while building target elements in step %s, reverting to initial state", step.getName());
            FlowTestUtils.restoreInitialState(authCtx, stepRun, toSwapBack);
            throw e;
        }

        ReportItem.JobExecuted jobItem = buildJobInfo.jobItem;
        // Later comparisons write into this updated report item, not the one passed in.
        stepReportItem = updateStepReportItemWithJobResult(stepReportItem, jobItem);

        // A FAILED or ABORTED job restores state and returns without comparing or throwing,
        // leaving the outcome from the job result; any other outcome stores the job status as the
        // step payload.
        if (!ImmutableList.of(ReportItem.Outcome.FAILED, ReportItem.Outcome.ABORTED).contains(jobItem.getOutcome())) { 
            EnhancedSerializedJobStatus sjs = buildJobInfo.jobStatus;
            stepRun.payload = getSafeJobStatus(sjs);
        } else {
            logger.warnV("Build job gave outcome %s, reverting to initial state", jobItem.getOutcome());
            FlowTestUtils.restoreInitialState(authCtx, stepRun, toSwapBack);
            return;
        }

        // Comparison failures get the same restore-then-rethrow handling as build failures.
        try {
            // Compare
            FlowTestUtils.compareDatasets(authCtx, params.getCompares(), contextProjectKey, stepReportItem, stepRun);
        } catch (InterruptedException iex) {
            FlowTestUtils.restoreInitialState(authCtx, stepRun, toSwapBack);
            throw iex;
        } catch (Exception e) {
            FlowTestUtils.restoreInitialState(authCtx, stepRun, toSwapBack);
            throw e;
        }

        logger.infoV("Completed dataset comparisons, restoring initial state");
        // Restore on the normal path; every path above that leaves early restores on its own.
        FlowTestUtils.restoreInitialState(authCtx, stepRun, toSwapBack);

        logger.infoV("End step %s", step.getName());

        // Checked after restoring, so swapped inputs are back in place even when this throws.
        if (Objects.isNull(stepReportItem.getOutcome())) {
            throw new IllegalStateException("Step outcome is null");
        }

    }

    private String getSpecSmartName(FlowComputableSpecification spec, String contextProjectKey) {
        // Smart name relative to the scenario's project, matching the form used for swap sources
        // in checkSourcesInBuilds.
        return spec.getLoc(contextProjectKey).getSmartName(contextProjectKey);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.flowTestStepRunner");

    /**
     * Registers the step type "flow_test" and builds runners from the step's stored params.
     */
    public static final StepMeta META = new StepMeta() {

        @Override
        public String getType() {
            return "flow_test";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return FlowTestStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new FlowTestStepRunner(scenario, step, step.getParamsAs(FlowTestStepParams.class));
        }

        // Lists every build's item name but only the first swap and first comparison with both
        // names set. Example: builds a and b, swap (s, t) gives "Flow Test: Build:  dataset a
        // dataset b Swap: (s, t) Compare:".
        @Override
        public String buildName(Step step) {
            FlowTestStepParams stepParams = step.getParamsAs(FlowTestStepParams.class);
            if (stepParams == null) {
                return "Flow Test";
            }

            StringBuilder sb = new StringBuilder( "Flow Test: ");
            sb.append("Build: ");
            stepParams.getBuilds().forEach(build -> sb.append(String.format(" %s", build.getItemName())));
            sb.append(" Swap:");
            stepParams.getSwaps().stream()
                .filter(swap -> swap.sourceSmartName != null && swap.targetSmartName != null)
                .findFirst()
                .ifPresent(swap -> sb.append(String.format(" (%s, %s)", swap.sourceSmartName, swap.targetSmartName)));
            sb.append(" Compare:");
            stepParams.getCompares().stream()
                .filter(comparison -> comparison.resultSmartName != null && comparison.expectedSmartName != null)
                .findFirst()
                .ifPresent(comparison -> sb.append(String.format("(%s, %s)", comparison.resultSmartName, comparison.expectedSmartName)));
            return sb.toString();
        }

        @Override
        public String buildId(Step step) {
            FlowTestStepParams stepParams = step.getParamsAs(FlowTestStepParams.class);
            if (stepParams == null) {
                return FlowTestStepRunner.META.getType();
            }
            StringBuilder sb = new StringBuilder(String.format("%s__", FlowTestStepRunner.META.getType()));
            sb.append("build_");
            stepParams.getBuilds().stream()
                .findFirst()
                .ifPresent(build -> sb.append(String.format("_%s", build.getPartitionInvariantId())));
            sb.append("__swap");
            stepParams.getSwaps().stream()
                .filter(swap -> swap.sourceSmartName != null && swap.targetSmartName != null)
                .findFirst()
                .ifPresent(swap -> sb.append(String.format("_(%s,%s)", swap.sourceSmartName, swap.targetSmartName)));
            sb.append("__compare");
            stepParams.getCompares().stream()
                .filter(comparison -> comparison.resultSmartName != null && comparison.expectedSmartName != null)
                .findFirst()
                .ifPresent(comparison -> sb.append(String.format("_(%s,%s)", comparison.resultSmartName, comparison.expectedSmartName)));
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            FlowTestStepParams stepParams = step.getParamsAs(FlowTestStepParams.class);
            if (stepParams == null || stepParams.builds == null) {
                return null;
            } else {
                return UnavailableStepInfo.checkFlowComputableSpecs(projectKey, step, pluginUsagesInspector, stepParams.builds, logger);
            }
        }
    };

}
