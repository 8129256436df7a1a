/*
 * Empties the datasets and managed folders listed in a scenario step, either wholly or only the
 * chosen partitions. META registers the "clear_items" step type, builds the step's display name
 * and id, and creates the runner from the step's params. For each listed item, run() looks the
 * object up inside a short read transaction, then clears outside it and merges the returned
 * messages. A dataset or folder that fails to clear is recorded as a fatal message and the loop
 * goes on to the next item. After the loop, the step outcome comes from whether any fatal message
 * was recorded and from a lenient application flag.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.scheduler.ScenarioCodes;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.services.TaggableObjectCodes;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class ClearItemsStepRunner implements StepRunner {

    /**
     * Params for the step; clears lists the items to empty, in the order run() processes them.
     */
    public static class ClearItemsStepParams extends NonFatalStepParams implements StepParams, StepParamsWithComputables {
        public List<FlowComputableSpecification> clears = Lists.newArrayList();

        /**
         * Returns the same list instance held in clears, so changes made through it change the
         * params.
         */
        @Override public Collection<FlowComputableSpecification> getComputablesSpec() {
            return clears;
        }

        @Override
        public void validate() throws IllegalConfigurationException {
            // The interface's default validation runs first. Each entry is then checked by index,
            // so an error names its position, for example "computables[2].type".
            StepParamsWithComputables.super.validate();
            for (int computableIndex = 0; computableIndex < clears.size(); computableIndex++) {
                FlowComputableSpecification computable = clears.get(computableIndex);
                // Only these two types pass, which keeps the SAVED_MODEL and similar throwing
                // branches in run() out of reach for validated params.
                if (computable.type != FlowComputable.FCType.DATASET && computable.type != FlowComputable.FCType.MANAGED_FOLDER) {
                    throw new IllegalConfigurationException("Invalid value for computables[%d].type: %s; accepted values are DATASET, MANAGED_FOLDER",
                            computableIndex, computable.type);
                }
            }
        }
    }

    public static final StepMeta META = new StepMeta() {
        @Override public String getType() {
            return "clear_items";
        }
        @Override
        public Class<? extends StepParams> paramsClass() {
            return ClearItemsStepParams.class;
        }
        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new ClearItemsStepRunner(scenario, step, step.getParamsAs(ClearItemsStepParams.class));
        }
        // Joins "Clear" with each item name, each preceded by a space: items a and b give "Clear a
        // b", and null params give just "Clear".
        @Override public String buildName(Step step) {
            ClearItemsStepParams params = step.getParamsAs(ClearItemsStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("Clear");
            if (params != null) {
                for(FlowComputableSpecification built : params.clears) {
                    sb.append(" ");
                    sb.append(built.getItemName());
                }
            }
            return sb.toString();
        }

        // With items x and y this yields "clear__x_y", because one "_" is appended before the loop
        // and another before each id. Null params give "clear", and an empty list gives "clear_".
        @Override
        public String buildId(Step step) {
            ClearItemsStepParams params = step.getParamsAs(ClearItemsStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("clear");
            if (params != null) {
                sb.append("_");
                for (FlowComputableSpecification built : params.clears) {
                    sb.append("_").append(built.getPartitionInvariantId());
                }
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(
                String projectKey,
                Step step,
                PluginUsagesInspector pluginUsagesInspector
        ) {
            // Casts step.params directly instead of using getParamsAs. When the params or the
            // clears list is null, there are no specs to check and null is returned.
            ClearItemsStepParams stepParams = (ClearItemsStepParams) step.params;
            if (
                    null != stepParams &&
                            null != stepParams.clears
            ) {
                return UnavailableStepInfo.checkFlowComputableSpecs(
                        projectKey,
                        step,
                        pluginUsagesInspector,
                        stepParams.clears,
                        logger
                );
            } else {
                return null;
            }
        }
    };

    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetDeletionService deletionService;
    @Autowired private ManagedFoldersService foldersService;
    @Autowired private VariablesService variablesService;

    private final ClearItemsStepParams params;
    private final Step step;
    private final Scenario scenario;
    @Autowired private TransactionService transactionService;

    public ClearItemsStepRunner(Scenario scenario, Step step , ClearItemsStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    /**
     * Throws only for interruption, for the item types that cannot be cleared, or for errors
     * outside the per-item try blocks. Clearing failures instead become fatal messages that decide
     * the outcome at the end.
     */
    @Override
    public void run(final StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);
        // Project variables feed StrSubstitutor, which expands ${name} placeholders in partition
        // specs. For example, spec "${part}" with variable part=fr becomes "fr".
        VariablesContext variablesContext = variablesService.getForProject(scenario.getProjectKey());
        StrSubstitutor substitutor = new StrSubstitutor(variablesContext.getAllVariables());
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        for (FlowComputableSpecification item : params.clears) {

            // Checked before each item, so a cancelled scenario stops between items rather than
            // partway through one.
            ScenarioThread.checkInterrupted();
            logger.info("Will clear " + JSON.log(item));
            // The item may point at another project; the scenario's project key is passed as the
            // default when resolving its location.
            String pkey = item.getLoc(scenario.getProjectKey()).getProjectKey();
            InfoMessage.InfoMessages im;
            switch (item.type) {
                case DATASET: {
                    Dataset d = null;
                    try {
                        // The transaction only wraps the lookup and is closed before any clearing
                        // call runs.
                        try (Transaction t = transactionService.beginRead()) {
                            // If the dataset is missing, getMandatory fails, and the catch below
                            // records that as a fatal message for this item.
                            d = datasetAccessService.getMandatory(pkey, item.itemId);
                        }
                        if (d.getPartitioningSchema().isPartitioned()) {
                            // A blank or "ALL" spec means the whole dataset. Any other spec is
                            // expanded, parsed against the partitioning schema, and reduced to
                            // partition ids.
                            if (!StringUtils.isBlank(item.partitionsSpec) && !"ALL".equals(item.partitionsSpec)) {
                                String expanded = substitutor.replace(item.partitionsSpec);
                                List<Partition> partitions = PartitionFactory.fromPartitionSpec(d.getPartitioningSchema(), expanded);
                                logger.info("Clearing " + partitions.size() + " partitions");
                                List<String>ids = new ArrayList<>();
                                for (Partition p : partitions) {
                                    logger.info("  " + p.id());
                                    ids.add(p.id());
                                }
                                im = deletionService.clearPartitions_NT(stepRun.getScenarioRun().getRunAsUser(), d, ids);
                            } else {
                                logger.info("Clearing whole partitioned dataset");
                                im = deletionService.clearDatasetData_NT(stepRun.getScenarioRun().getRunAsUser(), d, true, false);
                            }
                        } else {
                            logger.info("Clearing whole unpartitioned dataset");
                            im = deletionService.clearDatasetData_NT(stepRun.getScenarioRun().getRunAsUser(), d, true, false);
                        }
                        messages.mergeFrom(im);
                    } catch (InterruptedException iex) {
                        throw iex;
                    } catch (Exception e) {
                        // Any other failure is recorded with the item id and the chained cause
                        // messages, and the loop continues.
                        messages.withFatalV(ScenarioCodes.ERR_SCENARIO_INVALID_STEP_CONFIG, "Unable to delete dataset %s: %s", item.itemId, ExceptionUtils.getMessageWithCauses(e));
                    }
                    break;
                }
                // These types throw at once, which ends the whole step and skips any later items.
                case SAVED_MODEL:
                    throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear a saved model");
                case MODEL_EVALUATION_STORE:
                    throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear a model evaluation store");
                case RETRIEVABLE_KNOWLEDGE:
                    throw new CodedException(TaggableObjectCodes.ERR_OBJECT_OPERATION_NOT_AVAILABLE_FOR_TYPE, "Cannot clear a knowledge bank");
                case MANAGED_FOLDER: {
                    try {
                        ManagedFolder managedFolder;
                        try (Transaction t = transactionService.beginRead()) {
                            managedFolder = foldersService.getOrNull(pkey, item.itemId);
                        }
                        // getOrNull returns null for a missing folder; it is turned into an
                        // exception here so the catch below records it like any other failure.
                        if (managedFolder == null) {
                            throw new NotFoundException("Managed folder " + pkey + "." + item.itemId + " not found");
                        }
                        // Uses the same partition rule as datasets: a blank or "ALL" spec clears
                        // the whole folder.
                        if (managedFolder.getPartitioningSchema().isPartitioned()) {
                            if (!StringUtils.isBlank(item.partitionsSpec) && !"ALL".equals(item.partitionsSpec)) {
                                String expanded = substitutor.replace(item.partitionsSpec);
                                List<Partition> partitions = PartitionFactory.fromPartitionSpec(managedFolder.getPartitioningSchema(), expanded);
                                logger.info("Clearing " + partitions.size() + " partitions");
                                List<String>ids = new ArrayList<>();
                                for (Partition p : partitions) {
                                    logger.info("  " + p.id());
                                    ids.add(p.id());
                                }
                                logger.info("Clearing managed folder " + pkey + "." + item.itemId);
                                im = foldersService.clear(stepRun.getScenarioRun().getRunAsUser(), managedFolder, ids);
                            } else {
                                logger.info("Clearing whole managed folder " + pkey + "." + item.itemId);
                                im = foldersService.clear(stepRun.getScenarioRun().getRunAsUser(), managedFolder);
                            }
                        } else {
                            logger.info("Clearing managed folder " + pkey + "." + item.itemId);
                            im = foldersService.clear(stepRun.getScenarioRun().getRunAsUser(), managedFolder);
                        }
                        messages.mergeFrom(im);
                    } catch (Exception e) {
                        messages.withFatalV(ScenarioCodes.ERR_SCENARIO_INVALID_STEP_CONFIG, "Unable to delete folder %s: %s", item.itemId, ExceptionUtils.getMessageWithCauses(e));
                    }
                    break;
                }
                case STREAMING_ENDPOINT:
                    throw new IllegalStateException("Streaming endpoints are not built");
            }
        }
        // With fatal messages the step is FAILED, unless "dip.clearItemsStep.lenient" is set true
        // (default false); in that case it reports SUCCESS despite the errors.
        if (messages.anyFatal()) {
            boolean lenient = DKUApp.getParams().getBoolParam("dip.clearItemsStep.lenient", false);
            if (lenient) {
                stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
            } else {
                stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
            }
        } else {
            stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        }
        logger.info("Done CLEAR step " + step.name);
        // Only evaluated when assertions are enabled; every branch above sets an outcome.
        assert stepReportItem.getOutcome() != null;
    }

    /**
     * Shared by run() and by META's plugin check.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.clearitems");
}
