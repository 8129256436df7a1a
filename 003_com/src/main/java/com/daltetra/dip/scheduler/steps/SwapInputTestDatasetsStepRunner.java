/*
 * Implements the "swap_datasets" scenario step, which swaps flow items for their target mappings
 * inside the scenario's project. META builds the runner and the step's name and id from the params
 * attached to the Step. buildName and buildId show only the first swap whose source and target
 * smart names are both set. run rejects an empty swap list, passes the list to
 * FlowTestUtils.validateSwapParams, and then hands it to FlowTestUtils.swapInputDatasets with the
 * run-as user of the scenario run.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.scheduler.model.FlowItemsToSwap;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.utils.FlowTestUtils;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class SwapInputTestDatasetsStepRunner implements StepRunner {
    private final Scenario scenario;
    private final SwapInputTestDatasetsStepParams params;
    private final Step step;
    
    public SwapInputTestDatasetsStepRunner(Scenario scenario, Step step, SwapInputTestDatasetsStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }
    
    public static class SwapInputTestDatasetsStepParams extends NonFatalStepParams implements StepParams {
        /**
         * Starts empty, and getSwaps returns this same list rather than a copy, so callers fill it
         * in place; run refuses to proceed while it is still empty.
         */
        private final List<FlowItemsToSwap> swaps = Lists.newArrayList();

        public @NonNull List<FlowItemsToSwap> getSwaps() {
            return swaps;
        }
    }

    public static final StepMeta META = new StepMeta() {
        public String getType() {
            return "swap_datasets";
        }

        public Class<? extends StepParams> paramsClass() {
            return SwapInputTestDatasetsStepParams.class;
        }

        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SwapInputTestDatasetsStepRunner(scenario, step, step.getParamsAs(SwapInputTestDatasetsStepParams.class));
        }

        public String buildName(Step step) {
            SwapInputTestDatasetsStepParams stepParams = step.getParamsAs(SwapInputTestDatasetsStepParams.class);

            // With no params object the label is the bare step description, with no swap pair.
            if(stepParams == null) {
                return "Swap input test datasets";
            }

            StringBuilder sb = new StringBuilder("Swap input test datasets: ");
            // Only the first complete pair is appended. For example, swaps (a, null) and (b, c)
            // give "Swap input test datasets:  (b, c)". The space ending the prefix and the space
            // starting the format both appear. If no pair is complete, only the prefix remains.
            stepParams.getSwaps().stream()
                    .filter(swap -> swap.sourceSmartName != null && swap.targetSmartName != null)
                    .findFirst()
                    .ifPresent(swap -> sb.append(String.format(" (%s, %s)", swap.sourceSmartName, swap.targetSmartName)));

            return sb.toString();
        }

        public String buildId(Step step) {
            SwapInputTestDatasetsStepParams stepParams = step.getParamsAs(SwapInputTestDatasetsStepParams.class);
            if (stepParams == null) {
                return META.getType();
            }

            // The prefix is "swap_datasets__" and "__swap" follows it, so a first complete pair
            // (a, b) yields "swap_datasets____swap_(a,b)". Without a complete pair the id ends at
            // "__swap".
            StringBuilder sb = new StringBuilder(String.format("%s__", META.getType()));
            sb.append("__swap");
            stepParams.getSwaps().stream()
                    .filter(swap -> swap.sourceSmartName != null && swap.targetSmartName != null)
                    .findFirst()
                    .ifPresent(swap -> sb.append(String.format("_(%s,%s)", swap.sourceSmartName, swap.targetSmartName)));
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // This step type returns null here for every project and step.
            return null;
        }
    };
    
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws IOException, CodedException, DKUSecurityException {
        logger.infoV("Start step %s", step.getName());

        ScenarioRun scenarioRun = stepRun.getScenarioRun();
        DSSAuthCtx authCtx = scenarioRun.getRunAsUser();
        String contextProjectKey = scenario.getProjectKey();

        // Guava's checkArgument throws IllegalArgumentException with this message, before any
        // validation or swapping happens.
        Preconditions.checkArgument(!params.getSwaps().isEmpty(), "No swaps specified");
        FlowTestUtils.validateSwapParams(params.getSwaps(), contextProjectKey);

        logger.infoV("Will swap %d flow items with their target mapping", params.getSwaps().size());
        // The swaps run as the scenario run's run-as user, resolved against the scenario's own
        // project key, with the StepRun passed through.
        FlowTestUtils.swapInputDatasets(authCtx, params.getSwaps(), stepRun, contextProjectKey);
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.swapInputTestDatasetsStepRunner");
}
