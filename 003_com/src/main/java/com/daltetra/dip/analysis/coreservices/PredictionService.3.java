package com.daltetra.dip.analysis.coreservices;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.MLSchemaComparator;
import com.daltetra.dip.analysis.ml.prediction.TabularPredictionParamsExpander;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionService {
    @Autowired
    private ISplitsStatusService splitsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MLBaseService mlBaseService;

    @Autowired
    private AnalysisDataService analysisDataService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");


    /**
     * Collects training readiness into a PreTrainStatus, mostly as messages rather than
     * exceptions. Exceptions still escape for a missing test set with two-dataset splitting, for
     * an unknown task class, and from lookups and split status. In those cases no status is
     * returned.
     */
    public PreTrainStatus getPreTrainStatus_NT(MLTaskLoc taskLoc, AuthCtx user, AnalysisCoreParams coreParams, PredictionMLTask pmlTask) throws Exception {
        PreTrainStatus pts = new PreTrainStatus();

        PartitioningScheme partitioning = null;
        Dataset inputDataSet = null;

        // The dataset is read inside a read transaction. Partitioning is taken only for
        // partitioned tasks, and a null value later means that partition checks are skipped.
        try (Transaction t = transactionService.beginRead()) {
            inputDataSet = datasetAccessService.getMandatoryFromRef(taskLoc.analysisProjectKey, coreParams.inputDatasetSmartName);
            if(pmlTask.isPartitioned())
                partitioning = inputDataSet.getPartitioningSchema();
        }

        // Any failure of the basic task check becomes a single fatal message. The method returns
        // at once, so none of the later checks run on that task.
        try {
            DKUMLUtils.checkPredictionTaskBeforeTraining(pmlTask);
        } catch (Exception e) { // Catch all exceptions to report them as messages
            logger.warn("Check task failed", e);
            pts.messages.add(InfoMessage.fatal(e.getMessage()));
            return pts;
        }

        GuessStatus guessStatus = taskLoc.getGuessStatus();
        // The guess error only surfaces as a warning while settings can still be changed and its
        // message is not blank.
        if (guessStatus != null && GuessStatus.GuessState.CAN_CHANGE_SETTINGS.equals(guessStatus.state) &&
                StringUtils.isNotBlank(guessStatus.error.message)) {
            pts.messages.add(InfoMessage.warning(guessStatus.error.message));
        }

        // Split status is computed only for backends that are not Spark-based; otherwise it stays
        // unset.
        if (!pmlTask.backendType.isSparkBased()) {
            pts.splitStatus = splitsService.getSplitStatus_NT(coreParams, taskLoc, pmlTask, user);
        }
        // Schemas are checked against preprocessing for each split policy. Single-dataset policies
        // skip the check when no dataset name is set. For two datasets, the train set is checked
        // before the missing test set is rejected.
        switch(pmlTask.splitParams.ttPolicy) {
            case EXPLICIT_FILTERING_SINGLE_DATASET :
                if (pmlTask.splitParams.efsdDatasetSmartName != null) {
                    Schema trainSchema = analysisDataService.getInferredSchemaForML_NT(coreParams, pmlTask.splitParams.efsdDatasetSmartName, user);
                    pts.messages.addAll(MLSchemaComparator.checkForTrain("In train set " +  pmlTask.splitParams.efsdDatasetSmartName, pmlTask.getPreprocessingParams(), trainSchema));
                }
                break;
            case EXPLICIT_FILTERING_TWO_DATASETS:
                Schema trainSchema = analysisDataService.getInferredSchemaForML_NT(coreParams, pmlTask.splitParams.eftdTrain.datasetSmartName, user);
                pts.messages.addAll(MLSchemaComparator.checkForTrain("In train set " + pmlTask.splitParams.eftdTrain.datasetSmartName,  pmlTask.getPreprocessingParams(), trainSchema));

                if (pmlTask.splitParams.eftdTest == null) {
                    throw new IllegalArgumentException("Test set is not set");
                }

                Schema testSchema = analysisDataService.getInferredSchemaForML_NT(coreParams, pmlTask.splitParams.eftdTest.datasetSmartName, user);
                pts.messages.addAll(MLSchemaComparator.checkForTrain("In test set " + pmlTask.splitParams.eftdTest.datasetSmartName,  pmlTask.getPreprocessingParams(), testSchema));
                break;
            case SPLIT_SINGLE_DATASET:
                if(pmlTask.splitParams.ssdDatasetSmartName != null) {
                    Schema trainSchema1 = analysisDataService.getInferredSchemaForML_NT(coreParams, pmlTask.splitParams.ssdDatasetSmartName, user);
                    pts.messages.addAll(MLSchemaComparator.checkForTrain("In train set " + pmlTask.splitParams.ssdDatasetSmartName,  pmlTask.getPreprocessingParams(), trainSchema1));
                }
                break;
            default:
                break;
        }

        // The sampling column must exist in the input dataset's own schema. A column created only
        // by the script fails here, even though the inferred ML schema may include it.
        if(pmlTask.splitParams.ssdSelection.samplingMethod.needsColumn) {
            String samplingColumn = pmlTask.splitParams.ssdSelection.column;
            if (!inputDataSet.getSchema().getColumns().stream().anyMatch(p -> p.getName().equals(samplingColumn))) {
                pts.messages.add(InfoMessage.warning(
                    "Missing column for sampling method",
                    String.format("Column '%s' is used for sampling but does not exist in the input dataset as it was created in the script. Select a column from the input dataset for sampling (Train / Test Set tab).", samplingColumn))
                );
            }
        }

        if (pmlTask.splitParams.ssdGrouped) {
            if (pmlTask.splitParams.ssdGroupColumnName == null) {
                pts.messages.add(InfoMessage.warning("Group k-fold column name required",
                        "Group k-fold train/test split has been selected, but a group column has not been selected. " +
                                "Please select a group column to use group k-fold train/test split."));
            }
        }

        // Each task type gets its own checks, and every branch returns the same status object.
        // Order matters only if these classes are subtypes of one another.
        if (pmlTask instanceof SingleTargetPredictionMLTask.DeepHubPredictionMLTask) {
            checkDeepHubMLTask(user, taskLoc.analysisProjectKey, pts, (SingleTargetPredictionMLTask.DeepHubPredictionMLTask)pmlTask);
            return pts;
        } else if (pmlTask instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask) {
            SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) pmlTask;
            Schema schema = analysisDataService.getInferredSchemaForML_NT(coreParams, user);
            checkClassicalMLTask(taskLoc, user, pts, partitioning, inputDataSet, task, schema);
            return pts;
        } else if (pmlTask instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask) {
            SingleTargetPredictionMLTask.CausalPredictionMLTask task = (SingleTargetPredictionMLTask.CausalPredictionMLTask) pmlTask;
            checkCausalMLTask(taskLoc, user, pts, partitioning, inputDataSet, task);
            return pts;
        } else if (pmlTask instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) {
            SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task = (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) pmlTask;
            checkTimeseriesMLTask(taskLoc, user, pts, partitioning, inputDataSet, task, coreParams);
            return pts;
        } else if (pmlTask instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) {
            MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task = (MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) pmlTask;
            checkMultiTargetRegressionMlTask(pts, task);
            return pts;
        } else {
            throw new IllegalArgumentException("Unknown PredictionMLTask: " + pmlTask.getClass().getName());
        }
    }

    /**
     * Maps each generated algorithm name to the name of the strongest strategy it supports, for
     * algorithms that cannot run the current one. GRID needs no check and yields an empty map.
     * Modeling params that are not pre-train params throw.
     */
    private HashMap<String, String> listAlgosIncompatibleWithSearchStrategy(WorkSet workSet, PredictionModelingParams.GridSearchParams.Strategy currentStrategy) throws Exception {
        if(currentStrategy == PredictionModelingParams.GridSearchParams.Strategy.GRID) return new HashMap<>();
        HashMap<String, String> algosIncompatibleWithSearchStrategy = new HashMap<>();
        for (WorkSet.PreprocessingSet pps : workSet.preprocessingSets) {
            for (WorkSet.ModelingSet ms : pps.modelingSets) {
                if(!(ms.modelingParams instanceof PreTrainPredictionModelingParams)) {
                    throw new IllegalArgumentException("Unsupported modeling params: " + ms.modelingParams.getClass().getSimpleName());
                }
                PreTrainPredictionModelingParams rpmp = (PreTrainPredictionModelingParams)ms.modelingParams;
                Optional<PredictionModelingParams.GridSearchParams.Strategy> maxSupportedStrategy = rpmp.checkMaximumSearchStrategy(currentStrategy);
                // Keyed by generated name, so two modeling sets with the same name keep only the
                // last fallback.
                maxSupportedStrategy.ifPresent(strategy -> algosIncompatibleWithSearchStrategy.put(rpmp.generateName(), maxSupportedStrategy.get().name()));
            }
        }
        return algosIncompatibleWithSearchStrategy;
    }

    public HashMap<String, String> listAlgosIncompatibleWithSearchStrategy(SingleTargetPredictionMLTask.TabularPredictionMLTask task) throws Exception {

        PredictionModelingParams.GridSearchParams.Strategy currentStrategy = task.modeling.gridSearchParams.strategy;
        // The task is expanded into a work set without a training session, only to inspect the
        // algorithms it would produce.
        WorkSet workSet = TabularPredictionParamsExpander.createFromMLTask(task, "__no_session__").expand();
        return listAlgosIncompatibleWithSearchStrategy(workSet, currentStrategy);
    }

    /**
     * Returns 0 when the selection method is unknown, when SELECTED has a null list, or when
     * listing partitions fails. A failure is only logged, and the caller then sees a fit estimate
     * of 0.
     */
    private int countNumPartitionsAboutToBeTrained(SingleTargetPredictionMLTask.TabularPredictionMLTask task, AuthCtx user, Dataset inputDataset){
        StreamableDatasetSelection ssdSelection = task.partitionedModel.ssdSelection;
        switch(ssdSelection.partitionSelectionMethod){
            case ALL:
                try(DatasetHandler datasetHandler = DatasetHandlerFactory.build(user, inputDataset)){
                    return datasetHandler.listPartitions().size();
                } catch (Exception e){
                    logger.warn("Could not compute number of partitions");
                    return 0;
                }
            case LATEST_N:
                return ssdSelection.latestPartitionsN;
            case SELECTED:
                if(null != ssdSelection.selectedPartitions)
                    return ssdSelection.selectedPartitions.size();
                else return 0;
            default:
                return 0;
        }

    }


    /**
     * Adds findings to the status instead of throwing. Expansion and estimation failures become a
     * single fatal "Could not prepare models" message, and the partition checks still run.
     */
    private void checkTabularMLTask(MLTaskLoc taskLoc, AuthCtx user, PreTrainStatus pts,
            PartitioningScheme partitioning, Dataset inputDataSet, SingleTargetPredictionMLTask.TabularPredictionMLTask task) {

        pts.messages.addAll(checkCustomMetricParams(task.modeling.metrics.getCustomMetrics()));

        boolean noTarget = true;
        for (FeaturePreprocessingParams params : task.getPreprocessingParams().per_feature.values()) {
            if (params.role.isInput()) {
                pts.nbInputFeatures += 1;
            }
            if (params.role == FeaturePreprocessingParams.Role.TARGET) {
                noTarget = false;
            }
        }

        // The split group column may not be the target, since grouping by the target would leak it
        // across folds.
        if (task.splitParams.kfold && task.splitParams.ssdGrouped) {
            if (task.splitParams.ssdGroupColumnName != null && task.splitParams.ssdGroupColumnName.equals(task.targetVariable)) {
                pts.messages.add(InfoMessage.fatal("Target variable cannot be group k-fold column",
                    String.format("The target column (%s) has been selected as the group column for group k-fold train/test split.", task.targetVariable)));
            }
        }
        if (task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.KFOLD) {
            if (task.modeling.gridSearchParams.grouped) {
                if (task.modeling.gridSearchParams.groupColumnName != null && task.modeling.gridSearchParams.groupColumnName.equals(task.targetVariable)) {
                    // Causal tasks call their target the outcome, so the wording follows the task
                    // type.
                    String targetRoleName = task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask ? "Outcome" : "Target";
                    pts.messages.add(InfoMessage.fatal(String.format("%s variable cannot be group k-fold column", targetRoleName),
                            String.format("The %s column (%s) has been selected as the group column for group k-fold hyperparameter search.", targetRoleName.toLowerCase(), task.targetVariable)));
                }
            }
        }

        if (noTarget) {
            String message;
            if (task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask) {
                message = "No outcome selected";
            } else {
                message = "No target selected";
            }
            pts.messages.add(InfoMessage.fatal(message));
            logger.warn(message);
        }

        // Invalid search parameters make this check throw. The error becomes fatal and the flag
        // stays false, so fits are still estimated.
        boolean isTimeBoundOnlySearch = false;
        try {
            isTimeBoundOnlySearch = isTimeBoundOnlySearch(task.modeling.gridSearchParams);
        } catch (IllegalArgumentException e) {
            pts.messages.add(InfoMessage.fatal(e.getMessage()));
            logger.warn(e.getMessage());
        }

        try {
            WorkSet ws = TabularPredictionParamsExpander.createFromMLTask(task, "__no_session__").expand();
            // Expansion messages are kept even when later steps in this block fail.
            pts.messages.addAll(ws.messages);
            HashMap<String, String> algosIncompatibleWithSearchStrategy =
                    listAlgosIncompatibleWithSearchStrategy(ws, task.modeling.gridSearchParams.strategy);
            List<String> incompatibleSearchStrategyDetails = new ArrayList<>();
            algosIncompatibleWithSearchStrategy.forEach((algoName, maxStrategy) -> {
                incompatibleSearchStrategyDetails.add(String.format("- %s (will fall back to %s search)", algoName, maxStrategy));
            });
            if (!incompatibleSearchStrategyDetails.isEmpty()) {
                String message = "The following algorithms are not compatible with the selected search strategy:";
                pts.messages.add(InfoMessage.warning(message, String.join("\n", incompatibleSearchStrategyDetails)));
            }

            // In CUSTOM cross-validation mode no fit estimate is accumulated. Otherwise each
            // modeling set adds its estimatedTrains, and k-fold adds nFolds more per modeling set.
            // For example, two sets with 10 and 5 trains and 3 folds give 10 + 5 + 3 * 2 = 21.
            boolean customGridSearch = task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.CUSTOM;
            for (WorkSet.PreprocessingSet pps : ws.preprocessingSets) {
                for (WorkSet.ModelingSet ms : pps.modelingSets) {
                    pts.nbModelsPreGS += 1;
                    if (!customGridSearch) {
                        pts.estimatedTotalFits += ms.estimatedTrains;
                    }
                    if (ms.pluginAlgoCustomGridSearch) {
                        pts.pluginAlgoCustomGridSearch = true;
                    }
                }
                if (!customGridSearch) {
                    if (task.splitParams.kfold) {
                        pts.estimatedTotalFits += task.splitParams.nFolds * pps.modelingSets.size();
                    }
                }
            }
            if(task.partitionedModel.enabled){
            	pts.partitionedModelEnabled = true;
            	int nbPartitions = countNumPartitionsAboutToBeTrained(task, user, inputDataSet);
            	// The limit is read from the app params and defaults to 500. Exceeding it only
            	// adds a warning; training is not blocked.
            	if(nbPartitions > DKUApp.getParams().getIntParam("dku.ml.prediction.highPartitionCountLimit", 500)){
            		pts.messages.add(InfoMessage.warning("Number of partitions is unusually high", 
            				"A model with " + nbPartitions + " partitions is about to be trained. Models with lots of partitions have chances to fail training."));
            	}
            	// Scaling by the partition count applies to the per-partition estimate. For
            	// example, 21 fits across 4 partitions gives 84. When the count could not be
            	// computed it is 0, which zeroes the estimate.
            	pts.estimatedTotalFits *= (nbPartitions);
            	if(task.modeling.gridSearchParams.distributed) {
                    // Container bound for distributed search is nContainers times the smaller of
                    // the concurrency limit and models times partitions. For example, 2
                    // containers, a limit of 4, and 3 models over 5 partitions give 2 * min(4, 15)
                    // = 8.
                    int maxNbModelsPerContainer = Math.min(task.maxConcurrentModelTraining, pts.nbModelsPreGS * nbPartitions);
                    pts.maxConcurrentK8sContainers = (task.modeling.gridSearchParams.nContainers) * maxNbModelsPerContainer;
            	}
            } else if(task.modeling.gridSearchParams.distributed) {
            	pts.maxConcurrentK8sContainers = (task.modeling.gridSearchParams.nContainers) * Math.min(task.maxConcurrentModelTraining, pts.nbModelsPreGS);
            }
            // This runs after the partition scaling, so a time-bound-only search always reports 0
            // fits, whatever was summed above.
            if (isTimeBoundOnlySearch) {
                // No fit count estimate for time-bound only searches
                pts.estimatedTotalFits = 0;
            }
            pts.timeout = task.modeling.gridSearchParams.timeout;
            if (pts.nbModelsPreGS == 0) {
                pts.messages.add(InfoMessage.warning("You have not selected any algorithm"));
            }

            // Custom grid search is reported only when there is more than one model to compare.
            pts.customGridSearch = customGridSearch && pts.nbModelsPreGS > 1;
        } catch (Exception e) {
            logger.warn("Expansion failed", e);
            pts.messages.add(InfoMessage.fatal("Could not prepare models", ExceptionUtils.getMessageWithCauses(e)));
        }

        // The partitioning scheme is non-null only when the task is partitioned, because it is
        // loaded only then. A non-partitioned dataset is fatal. A dimension that is also a
        // non-rejected feature only warns, with wording that depends on whether the dimension type
        // is "value".
        if (partitioning != null) {
            if (!partitioning.isPartitioned()) {
                String message = "Partitioned model is enabled but dataset is not partitioned.";
                pts.messages.add(InfoMessage.fatal(message));
                logger.warn(message);
            } else {
                for (String dimensionName : partitioning.getDimensionNames()) {
                    if (task.getPreprocessingParams().per_feature.containsKey(dimensionName)
                            && task.getPreprocessingParams().per_feature.get(dimensionName).role != FeaturePreprocessingParams.Role.REJECT) {
                        String message = "Feature \"" + dimensionName + "\" is not rejected but is also a partitioning dimension.";
                        String details =
                                "This feature "
                                        + ("value".equals(partitioning.getDimension(dimensionName).getType())
                                        ? " is constant for each partition, and thus of no"
                                        : " may be constant for each partition and/or of little")
                                        + " use to the model, but causes issues if required when scoring. You should reject it.";

                        pts.messages.add(InfoMessage.warning(message, details));
                        logger.warn(message);
                    }
                }
            }
        }

        // The runtime check applies only on design nodes and only for Python-based backends.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN && task.backendType.isPythonBased()) {
            mlBaseService.checkVisualMlRuntime(user, pts, taskLoc.analysisProjectKey, task);
        }
    }

    private void checkClassicalMLTask(MLTaskLoc taskLoc, AuthCtx user, PreTrainStatus pts,
                                   PartitioningScheme partitioning, Dataset inputDataSet,
                                   SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, Schema schema) {

        checkTabularMLTask(taskLoc, user, pts, partitioning, inputDataSet, task);

        // A null weight variable and an empty one are both treated as not selected.
        if (task.weight.isSampleWeightEnabled() &&
                (task.weight.sampleWeightVariable == null || task.weight.sampleWeightVariable.isEmpty())) {
            String message = "\"Sample weights\" option is enabled but no weight variable is selected.";
            pts.messages.add(InfoMessage.fatal(message));
            logger.warn(message);
        }

        if (task.time.isTimeOrderingEnabled() &&
                (task.time.timeVariable == null || task.time.timeVariable.isEmpty())) {
            String message = "\"Time ordering\" is enabled but no time variable is selected.";
            pts.messages.add(InfoMessage.fatal(message));
            logger.warn(message);
        }

        // Assertions and overrides are validated against the inferred ML schema, not the raw
        // dataset schema.
        if (task.assertionsParams != null && task.assertionsParams.hasAssertions()) {
            pts.messages.addAll(checkAssertionsParams(task, schema));
        }

        if (task.overridesParams != null && task.overridesParams.hasOverrides()) {
            pts.messages.addAll(checkOverridesParams(task, schema));
        }

        // Prediction intervals and k-fold splitting are mutually exclusive, and the combination is
        // fatal.
        if (task.uncertainty.isPredictionIntervalEnabled() && task.splitParams.kfold) {
            pts.messages.add(InfoMessage.fatal("Kfold is not supported when prediction interval coverage is enabled"));
        }

        if (task.preprocessing.isMonotonicConstrainedEnabled()) {
            pts.messages.addAll(checkMonotonicConstraints(task));
        }

        if (task.preprocessing.isKeepMissingAsNaNEnabled()) {
            pts.messages.addAll(checkKeepNumericalMissingAsNaN(task));
        }

        if (task.modeling.tabicl_classification != null && task.modeling.tabicl_classification.enabled) {
            String message = "TabICL v1 is deprecated and will be removed in a future DSS release. Please migrate to TabICL v2.";
            pts.messages.add(InfoMessage.warning(message));
            logger.warn(message);
        }

        // The algorithm check comes first, so general settings and container selection are only
        // looked up when TabICL v2 is actually enabled.
        if (isTabICLv2Enabled(task) && runsOnDSSHostWithoutCgroups(taskLoc, user, task)) {
            pts.messages.add(InfoMessage.warning(
                    "TabICL v2 is running locally without cgroups.",
                    "TabICL v2 can consume a large amount of memory. Use containerized execution or configure cgroups for "
                            + "\"In-memory machine learning & Generative AI\" and \"Python + R recipes\" before training."
            ));
        }
    }

    private boolean isTabICLv2Enabled(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task) {
        return (task.modeling.tabiclv2_classification != null && task.modeling.tabiclv2_classification.enabled)
                || (task.modeling.tabiclv2_regression != null && task.modeling.tabiclv2_regression.enabled);
    }

    /**
     * Returns true only when the required cgroups are not fully configured and no containerized
     * execution config is selected for this task. A failure to resolve the container config counts
     * as false, so no warning is shown in that case.
     */
    private boolean runsOnDSSHostWithoutCgroups(MLTaskLoc taskLoc, AuthCtx user, SingleTargetPredictionMLTask.ClassicalPredictionMLTask task) {
        GeneralSettingsDAO.LocalProcessesCgroupsSettings cgroupSettings = ApplicationConfigurator.getGeneralSettings().cgroupSettings;
        // The ML kernels and the Python and R recipes target lists must both be non-empty, and
        // cgroups must be enabled. A partial setup counts as missing.
        boolean hasRequiredCgroups = cgroupSettings.enabled
                && !cgroupSettings.mlKernels.targets.isEmpty()
                && !cgroupSettings.pythonRRecipes.targets.isEmpty();
        if (hasRequiredCgroups) return false;

        try {
            return new ContainerExecConfigSelector()
                    .selectForML_autoTXN(user, taskLoc.analysisProjectKey, task.containerSelection, task.backendType) == null;
        } catch (IOException | DKUSecurityException e) {
            logger.warn("Failed to resolve containerized execution for TabICL v2", e);
            return false;
        }
    }

}
