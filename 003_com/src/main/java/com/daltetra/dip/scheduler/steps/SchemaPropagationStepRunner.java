/*
 * Runs automatic schema propagation as a scenario step, starting from one dataset in the
 * scenario's own project. META registers the fixed type, name and id "schema_propagation". run
 * builds an AutoSchemaPropagation from the tile options, calls propagate, and turns the returned
 * messages into the step outcome. Exceptions other than interruption are recorded on the report
 * item instead of being rethrown.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.graphtools.AutoSchemaPropagation;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;

import java.util.Objects;

import org.apache.log4j.Logger;

public class SchemaPropagationStepRunner implements StepRunner {

    private final Scenario scenario;
    private final SchemaPropagationStepParams params;

    SchemaPropagationStepRunner(Scenario scenario, SchemaPropagationStepParams params) {
        this.scenario = scenario;
        this.params = params;
    }

    /**
     * run reads options and its fields without a null check, so a step of this type needs options
     * filled in.
     */
    public static class SchemaPropagationStepParams extends NonFatalStepParams implements StepParams {

        public AppHomepageTile.PropagateSchemaTile options;

    }

    public static final StepMeta META = new StepMeta() {

        @Override
        public Class<? extends StepParams> paramsClass() {
            return SchemaPropagationStepParams.class;
        }

        @Override
        public String getType() {
            return "schema_propagation";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SchemaPropagationStepRunner(scenario, step.getParamsAs(SchemaPropagationStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            // Name and id ignore the params, so every step of this type gets the same name and the
            // same id.
            return "Schema Propagation";
        }

        @Override
        public String buildId(Step step) {
            return "schema_propagation";
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        // The only starting point is options.datasetName, resolved in the scenario's own project.
        // The remaining options are passed through unchanged.
        AutoSchemaPropagation propagation = new AutoSchemaPropagation(
                stepRun.getScenarioRun().getRunAsUser(),
                scenario.getProjectKey(),
                Lists.newArrayList(new AnyLoc(scenario.getProjectKey(), params.options.datasetName)),
                params.options.recipeUpdateOptions,
                params.options.excludedRecipes,
                params.options.partitionByDim,
                params.options.partitionByComputable,
                params.options.markAsOkRecipes);

        try {
            // The first flag is true only for AUTO_WITH_BUILDS; Objects.equals turns a null
            // behavior into false instead of throwing.
            InfoMessage.InfoMessages infoMessages = propagation.propagate(Objects.equals(AppHomepageTile.PropagateSchemaTileBehavior.AUTO_WITH_BUILDS, params.options.behavior), false, true);
            if (infoMessages.error || infoMessages.warning) {
                // Error wins over warning: with both flags set the outcome is FAILED.
                stepReportItem.withOutcome(infoMessages.error ? ReportItem.Outcome.FAILED : ReportItem.Outcome.WARNING);
            } else {
                stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
            }
        } catch (InterruptedException iex) {
            // Interruption is rethrown so it leaves run instead of being recorded as a FAILED
            // outcome by the catch below.
            throw iex;
        } catch (Exception e) {
            logger.error("Failed to propagate changes", e);
            // A propagation failure does not throw. It stores the exception, stamps the end time
            // in epoch milliseconds and marks the step FAILED.
            stepReportItem.withThrown(e).withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
        }
    }

    private static Logger logger = Logger.getLogger("dip.step.propagate");
}
