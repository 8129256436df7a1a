/*
 * Scenario step that compares flow items pairwise, a produced result against an expected one,
 * through FlowTestUtils. META registers "compare_test_datasets" and derives the step's display
 * name and id from the first pair that has both names set. run() validates all pairs with the
 * run-as user's auth context, then performs the comparisons, which write into the step's report
 * item.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.model.FlowItemsToCompare;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.utils.FlowTestUtils;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class CompareTestDatasetsStepRunner implements StepRunner {
    private final Scenario scenario;
    private final CompareTestDatasetsStepParams params;
    private final Step step;

    public CompareTestDatasetsStepRunner(Scenario scenario, Step step, CompareTestDatasetsStepParams params) {
        this.scenario = scenario;
        this.params = params;
        this.step = step;
    }

    public static class CompareTestDatasetsStepParams extends NonFatalStepParams implements StepParams {

        /**
         * Final and initialised empty, so getCompares() never returns null; it returns this same
         * list instance.
         */
        private final List<FlowItemsToCompare>  compares =  Lists.newArrayList();

        public @NonNull List<FlowItemsToCompare> getCompares() {
            return compares;
        }
    }

    public static final StepMeta META = new StepMeta() {

        @Override
        public String getType() {
            return "compare_test_datasets";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return CompareTestDatasetsStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CompareTestDatasetsStepRunner(scenario, step, step.getParamsAs(CompareTestDatasetsStepParams.class));
        }

        // Only the first pair with both names contributes. For example, pair (out, ref) gives
        // "Compare test datasets:(out, ref)", and with no complete pair the text ends at the
        // colon.
        @Override
        public String buildName(Step step) {
            CompareTestDatasetsStepParams stepParams = step.getParamsAs(CompareTestDatasetsStepParams.class);
            if (stepParams == null) {
                return "Compare test datasets";
            }

            StringBuilder sb = new StringBuilder("Compare test datasets:");

            stepParams.getCompares().stream()
                .filter(comparison -> comparison.resultSmartName != null && comparison.expectedSmartName != null)
                .findFirst().ifPresent(comparison -> sb.append(String.format("(%s, %s)", comparison.resultSmartName, comparison.expectedSmartName)));

            return sb.toString();
        }

        // Pair (out, ref) gives "compare_test_datasets____compare_(out,ref)": the format adds "__"
        // and the next append adds "__compare". Null params give just the type.
        @Override
        public String buildId(Step step) {
            CompareTestDatasetsStepParams stepParams = step.getParamsAs(CompareTestDatasetsStepParams.class);
            if (stepParams == null) {
                return META.getType();
            }

            StringBuilder sb = new StringBuilder(String.format("%s__", META.getType()));
            sb.append("__compare");


            stepParams.getCompares().stream()
                .filter(comparison -> comparison.resultSmartName != null && comparison.expectedSmartName != null)
                .findFirst().ifPresent(comparison -> {
                    sb.append(String.format("_(%s,%s)", comparison.resultSmartName, comparison.expectedSmartName));
                });

            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // No plugin component in this step
            return null;
        }
    };

    /**
     * Validation runs before any comparison, so an invalid pair fails the step before anything is
     * compared.
     */
    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        logger.infoV("Start step %s", step.getName());

        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        DSSAuthCtx authCtx = scenarioRun.getRunAsUser();
        String contextProjectKey = scenario.getProjectKey();

        FlowTestUtils.assertValidCompareParams(authCtx, params.getCompares(), contextProjectKey );

        // The logged count is the number of compare entries.
        logger.infoV("Will swap %d flow items with their target mapping", params.getCompares().size());
        FlowTestUtils.compareDatasets(authCtx, params.getCompares(), contextProjectKey, reportItem, stepRun);
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.compareTestDatasetsStepRunner");
}
