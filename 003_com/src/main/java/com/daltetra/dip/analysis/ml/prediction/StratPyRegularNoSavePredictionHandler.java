/*
 * Trains stratified prediction models, with one model per dataset partition plus base models,
 * without saving them, by delegating the partition work to a StratifiedPredictionSubHandler. init
 * lists the partitions, runs the parent initialisation, then builds the base and per-partition
 * work sets. train writes the splits, marks the base models PENDING and starts threads that drain
 * one shared queue of preprocessing sets. If training fails, the partitions not yet in a final
 * state are marked ABORTED when abort was called, or FAILED otherwise, and the base model folders
 * are filled before the error is rethrown.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.analysis.ml.shared.PRNSTrainThread;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.security.AuthCtx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

public class StratPyRegularNoSavePredictionHandler extends PyRegularNoSavePredictionHandler {
    private StratifiedPredictionSubHandler stratifiedSubHandler;
    /**
     * Set only by abort and read in the failure path of train to choose ABORTED rather than
     * FAILED.
     */
    private boolean aborting = false;

    public StratPyRegularNoSavePredictionHandler(AnalysisCoreParams acp,
                                                 MLTaskLoc taskLoc, PredictionMLTask task,
                                                 String sessionId, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, user);
        stratifiedSubHandler = new StratifiedPredictionSubHandler(acp, taskLoc, task, sessionId, user);
    }

    public StratPyRegularNoSavePredictionHandler(AnalysisCoreParams acp,
                                                 MLTaskLoc taskLoc, PredictionMLTask task,
                                                 String sessionId, List<FullModelId> fullModelIds, AuthCtx user) {
        super(acp, taskLoc, task, sessionId, fullModelIds, user);
        stratifiedSubHandler = new StratifiedPredictionSubHandler(acp, taskLoc, task, sessionId, user, fullModelIds);
    }

    @Override
    public void init(WorkSetPreparator preparator) throws Exception {
        // Partitions must be listed before the work sets are prepared, and the work set ws
        // produced by init_ must exist first, because preparePartitionWorksets clones ws once per
        // partition name.
        stratifiedSubHandler.handleDatasetPartitions();
        super.init_(false);
        stratifiedSubHandler.preparePartitionWorksets(ws, preparator);
    }

    /**
     * Trains the models of every partition, using several training threads.
     */
    @Override
    public void train() throws Exception {
        DSSMetrics.registry().meter("dku.ml.predictionTrain.strat.pyRegularNoSaveTrain").mark();
        try {
            logger.info("Preparing base & partitions splits");
            stratifiedSubHandler.generateSplitsAndDispatchWork();
            // Base models go to PENDING before any thread starts, so they already have a state
            // while partitions are trained.
            stratifiedSubHandler.setBaseModelsState(ws, ModelTrainInfo.ModelTrainState.PENDING);

            logger.info("Launching the training threads");
            Queue<WorkSet.PreprocessingSet> workParamsQueue = stratifiedSubHandler.getPartitionsWorkQueue();

            // With no partition, the base models are marked FAILED here, and the exception is also
            // caught below, which updates the partition states and fills the base folders before
            // rethrowing.
            if (workParamsQueue.isEmpty()) {
                logger.error("No partition to train");
                stratifiedSubHandler.setBaseModelsState(ws, ModelTrainInfo.ModelTrainState.FAILED);
                throw new IllegalStateException("No partition to train");
            }

            // Uses the same monitor as the failure block, so starting threads and writing failure
            // states never interleave.
            synchronized (this) {
                // At least one thread is started even when the setting is zero or negative, so 0
                // gives 1 thread and 4 gives 4, all pulling from the same queue.
                for (int i = 0; i < Math.max(1, task.maxConcurrentModelTraining); i++) {
                    StratPredictionTrainAdditionalThread tat = new StratPredictionTrainAdditionalThread(user, workParamsQueue, fullModelIds,
                            taskLoc, rpcp, sessionId, task, this, "train_prediction_models_nosave");
                    tat.start();
                    processingThreads.add(tat);
                }
            }

            // Block until all threads have finished
            PRNSTrainThread.join(processingThreads);
            logger.info("Train done");
        } catch (Exception e) {
            logger.error("Failure while training main loop", e);
            synchronized (this) {
                // Only states that are not yet final are overwritten, so partitions that already
                // finished keep their result.
                stratifiedSubHandler.setPartitionedNonFinalStates(ws, aborting ?
                    PartitionedModelExtract.PartitionState.ABORTED : PartitionedModelExtract.PartitionState.FAILED);
                stratifiedSubHandler.fillBaseModelFolders(ws);
            }
            throw e;
        }
    }

    @Override
    public void abort() {
        // The flag is set before delegating, so a failure of train that is handled after this
        // point records ABORTED.
        aborting = true;
        super.abort();
    }

    @Override
    public List<FullModelId> getTrainedModelIds() {
        // When specific model ids were requested, only models whose partitioned base model is
        // among them are returned.
        return stratifiedSubHandler.getTrainedModelIds(ws);
    }

    @Override
    public Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
        Map<FullModelId, ContainerUsageMetrics> containerUsageMetricsPerModel = new HashMap<>();
        // The current models of a thread may have changed by this point, in which case
        // some container usage metrics may be attributed to the thread's new models.

        for (PredictionTrainAdditionalThread tat : processingThreads) {
            ContainerUsageMetrics containerUsageMetricsForThread = tat.getContainerUsageMetrics();

            // Before getting the container usage for a model loc, we remove the partition info and we aggregate
            // Since all model locs belonging to the same partitioned model should aggregate the same information,
            // we can remap that information to the corresponding new identifier, so we have one object
            // for one partitioned model
            for (FullModelId fmi : tat.getCurrentFullModelIds()) {
                // Metrics are keyed by the partitioned base model, so partition models of the same
                // base share one entry. Each call builds a zeroed object that keeps the thread's
                // Kubernetes flag, adds any earlier total, then adds this thread's usage. For
                // example, threads using 2 and 3 units on the same base give 5.
                containerUsageMetricsPerModel.compute(fmi.getPartitionedBaseModel(), (key, oldValue) -> {
                    ContainerUsageMetrics newValue = new ContainerUsageMetrics(0, 0, 0,
                            containerUsageMetricsForThread.isKubernetesEnabled());
                    if (oldValue != null) {
                        newValue = newValue.add(oldValue);
                    }
                    return newValue.add(containerUsageMetricsForThread);
                });
            }
        }
        return containerUsageMetricsPerModel;
    }

    private static Logger logger = Logger.getLogger("dku.analysis.prediction.strat.prns");

}
