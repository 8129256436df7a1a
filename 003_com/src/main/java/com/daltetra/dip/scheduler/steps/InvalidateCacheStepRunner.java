/*
 * Defines a scenario step that clears the cached data and build status of the datasets it lists.
 * The nested params class holds the item specifications and, on validation, rejects any entry
 * whose type is not DATASET. The META object registers the step type, builds a runner from a
 * step's params, and derives a display name and an id from the listed items. At run time each
 * specification is resolved against the scenario's project key, and the dataset is loaded inside a
 * read transaction. Its cache is cleared after that transaction closes, and the step reports
 * success once every item has been handled without an exception.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.services.TaggableObjectCodes;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class InvalidateCacheStepRunner implements StepRunner {

    public static class InvalidateStepParams extends NonFatalStepParams implements StepParams, StepParamsWithComputables {
        /**
         * Mutable and empty by default, so a step with no entries clears nothing and still reports
         * success.
         */
        public List<FlowComputableSpecification> invalidates = Lists.newArrayList();

        @Override
        public Collection<FlowComputableSpecification> getComputablesSpec() {
            return invalidates;
        }


        @Override
        public void validate() throws IllegalConfigurationException {
            // The interface's default checks run first, then the per-entry type check; the first
            // bad entry throws with its index, e.g. a MANAGED_FOLDER entry at index 2 yields
            // "computables[2].type: MANAGED_FOLDER".
            StepParamsWithComputables.super.validate();
            for (int computableIndex = 0; computableIndex < invalidates.size(); computableIndex++) {
                FlowComputableSpecification computable = invalidates.get(computableIndex);
                if(computable.type != FlowComputable.FCType.DATASET) {
                    throw new IllegalConfigurationException("Invalid value for computables[%d].type: %s; accepted value is DATASET", computableIndex, computable.type);
                }

            }
        }

    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "invalidate_cache";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return InvalidateStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new InvalidateCacheStepRunner(scenario, step, step.getParamsAs(InvalidateStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            // With null params the name is just "Invalidate cache"; otherwise each item's name
            // follows after a single space.
            InvalidateStepParams params = step.getParamsAs(InvalidateStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("Invalidate cache");
            if (params != null) {
                for (FlowComputableSpecification built : params.invalidates) {
                    sb.append(" ").append(built.getItemName());
                 }

            }
            return sb.toString();
        }

        @Override
        public String buildId(Step step) {
            // With params, one "_" is appended and then "_" before each partition-invariant id, so
            // items a and b give "invalidatecache__a_b" and an empty list gives
            // "invalidatecache_".
            InvalidateStepParams params = step.getParamsAs(InvalidateStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("invalidatecache");
            if(params != null) {
                sb.append("_");
                for(FlowComputableSpecification built : params.invalidates) {
                     sb.append("_").append(built.getPartitionInvariantId());
                }
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // Reads step.params by a direct cast instead of getParamsAs, and returns null when
            // there are no specifications to inspect.
            final InvalidateStepParams stepParams = (InvalidateStepParams) step.params;
            if (null != stepParams && null != stepParams.invalidates && !stepParams.invalidates.isEmpty()) {
                return UnavailableStepInfo.checkFlowComputableSpecs(projectKey, step, pluginUsagesInspector,
                    stepParams.invalidates, logger);
            }
            return null;
        }
    };

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetDeletionService datasetDeletionService;

    @Autowired
    private TransactionService transactionService;

    private final InvalidateStepParams params;
    private final Step step;
    private final Scenario scenario;

    public InvalidateCacheStepRunner(Scenario scenario, Step step, InvalidateStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(final StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);
        for (FlowComputableSpecification item : params.invalidates) {
            // Checked before each item, so an interrupted scenario stops between datasets;
            // datasets already cleared stay cleared.
            ScenarioThread.checkInterrupted();
            logger.info("Will clear " + JSON.log(item));
            // The specification's location is resolved relative to this scenario's project key,
            // and the resulting project key is used for the lookup.
            final String pkey = item.getLoc(scenario.getProjectKey()).getProjectKey();
            switch (item.type) {
            case DATASET: {
                final Dataset dataset;
                // The lookup runs in a read transaction that is closed before the clear call
                // below, which is made outside any transaction opened here.
                try (final Transaction t = transactionService.beginRead()) {
                    dataset = datasetAccessService.getMandatory(pkey, item.itemId);
                }

                datasetDeletionService.clearCacheAndStatus_NT(dataset);
                break;
            }

            // Non-dataset types throw and fail the step at that item; validate normally rejects
            // them earlier, and items before it remain cleared.
            case SAVED_MODEL:
                throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot invalidate caches on a saved model");

            case MANAGED_FOLDER:
                throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot invalidate caches on a managed folder");

            case STREAMING_ENDPOINT:
                throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot invalidate caches on a streaming endpoint");

            case MODEL_EVALUATION_STORE:
                throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot invalidate caches on a model evaluation");

            case RETRIEVABLE_KNOWLEDGE:
                throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot invalidate caches on a knowledge bank");
            }
        }
        // Reached only after every listed item has been processed without an exception.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        logger.info("Done InvalidateCache step " + step.name);
        assert stepReportItem.getOutcome() != null;
    }

    /**
     * Static, so the anonymous META object can also use it when checking plugin components.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.invalidatecache");
}
