/*
 * Finalizes the global model of a stratified model from its partitions. It runs through
 * ModelStateHelper's atomic train-info update and skips models whose train_info.json already shows
 * a final state. Otherwise it aggregates outputs from partitions with model details into the
 * global folder, then writes and evicts the partition extract via PartitionedExtractService. Last,
 * it derives the global times and state from the partitions and the freshly reloaded extract
 * counters. Errors while aggregating are kept and become a FAILED state rather than being thrown.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract.PartitionState;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.FileFilter;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A service that provides partition utils for stratified models
 */
@Service
public class PartitionedModelsService {

    /**
     * Shared extract cache; this service only dumps and clears it and reads its state counters.
     */
    @Autowired
    private PartitionedExtractService partitionedExtractService;

    /**
     * Updates the base model info (train info, metrics, ...)
     */
    public void updateBaseModelInfo(FullModelId globalModelId) throws IOException {
        // The whole gathering runs as the task handed to
        // ModelStateHelper.updateModelTrainInfoAtomically for this model's info file, so the
        // completion check and the train_info write happen inside that one call.
        ModelStateHelper.updateModelTrainInfoAtomically(globalModelId.getModelInfoFile(),
                (ExceptionUtils.ThrowingRunnable) () -> {
            safeGatherBaseModelInfo(globalModelId);
        });
    }

    private void safeGatherBaseModelInfo(FullModelId globalModelId) throws IOException {
        // Bail out if the model status has already been computed
        if (hasModelCompleted(globalModelId)) {
            // Makes repeated calls harmless: once a final state is written, later calls change
            // nothing.
            return;
        }

        // Gather the failure inside `error`, do NOT fail here
        Throwable error = null;
        // Any exception, including an unsupported details class, is logged and kept, so the
        // extract is still dumped and a FAILED train info is still written.
        try {
            fillBaseModelFolder(globalModelId);
        } catch (Exception e) {
            logger.warn("Failed to fill base model folder of model '" + globalModelId + "'", e);
            error = new RuntimeException("Failed to gather global model information", e);
        }

        // Save the partitioned train extract to disk and clear it from the internal cache
        partitionedExtractService.dumpAndClear(globalModelId);

        // Runs after dumpAndClear, so the read inside setTrainInfo reloads the extract from the
        // part file just written.
        ModelTrainInfo mti = setTrainInfo(globalModelId, error);
        ModelStateHelper.addModelDateLabel(globalModelId, mti);
    }

    /**
     * Whether this model has already been completed (neither running nor pending)
     */
    private boolean hasModelCompleted(FullModelId globalModelId) throws IOException {
        // No train_info.json counts as not completed; otherwise any state other than RUNNING and
        // PENDING, such as DONE, FAILED or ABORTED, counts as completed.
        if (!globalModelId.getModelFile("train_info.json").exists()) {
            return false;
        }
        ModelTrainInfo mti = globalModelId.parseModelFile("train_info.json",
                ModelTrainInfo.class);
        return mti.state != ModelTrainState.RUNNING && mti.state != ModelTrainState.PENDING;
    }

    /**
     * If some models are successfully trained in the partition, computes aggregated output for the global model
     */
    private void fillBaseModelFolder(FullModelId globalModelId) throws IOException {
        // Get any partition with model details
        List<ModelDetailsBase> doneModelDetailsList = StratifiedMetricsAggregator
                .retrievePerPartitionMetrics(globalModelId);
        // No partition with details means nothing to aggregate and no error; the final state then
        // comes from the extract counters alone.
        if (doneModelDetailsList.isEmpty()) {
            return;
        }
        // The first entry's details supply both the template preprocessing folder and the core
        // params.
        ModelDetailsBase anyModelDetails = doneModelDetailsList.iterator().next();
        FullModelId anyPartitionFmi = FullModelId.parse(anyModelDetails.fullModelId);

        // Copies only .json files from that partition's preprocessing folder and keeps any file
        // already in the global folder.
        DKUFileUtils.copyDirectory(anyPartitionFmi.getPreprocessingFolder(), globalModelId.getPreprocessingFolder(),
                EnumSet.of(DKUFileUtils.CopyDirectoryFlags.NoReplacing),
                new FileFilter[]{f -> f.getName().endsWith(".json") /* basic *.json */});
        
        // Build and save actual_params for base model
        ActualModelParameters amp = new ActualModelParameters();
        // Only algorithm and skipExpensiveReports are taken from rmodeling_params.json; the other
        // resolved params keep their defaults and other is an empty object.
        PostTrainPredictionModelingParams postModeling = new PostTrainPredictionModelingParams();
        PreTrainPredictionModelingParams preModeling = globalModelId.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
        postModeling.algorithm = preModeling.algorithm;
        postModeling.skipExpensiveReports = preModeling.skipExpensiveReports;
        amp.resolved = postModeling;
        amp.other = new JsonObject();
        JSON.prettyToFile(amp, globalModelId.getModelFile("actual_params.json"));

        ResolvedPredictionCoreParams rpcp;
        // Only classical and time series details give the core params that supply the prediction
        // type; other classes throw, which safeGatherBaseModelInfo turns into FAILED after
        // actual_params.json has already been written.
        if (anyModelDetails instanceof ClassicalPredictionModelDetails) {
            rpcp = ((ClassicalPredictionModelDetails) anyModelDetails).coreParams;
        } else if (anyModelDetails instanceof TimeseriesForecastingModelDetails) {
            rpcp = ((TimeseriesForecastingModelDetails) anyModelDetails).coreParams;
        } else {
            throw new IllegalArgumentException(
                    "Unsupported model details class: " + anyModelDetails.getClass().getSimpleName());
        }

        StratifiedMetricsAggregator.computeAndSaveOverallMetrics(rpcp.prediction_type, doneModelDetailsList, globalModelId);
    }

    /**
     * Sets the Train Info in the global model, returning the set train_info
     */
    private ModelTrainInfo setTrainInfo(FullModelId globalModelId, Throwable error) throws IOException {
        // startTime keeps the earliest positive partition start and endTime the latest end; e.g.
        // starts 100, 0, 80 and ends 150, 0, 200 give 80 and 200, and with no usable partition
        // they stay Long.MAX_VALUE and 0.
        long startTime = Long.MAX_VALUE;
        long endTime = 0;
        for (FullModelId partitionFmi : StratifiedModelUtils.fetchPartitionFmis(globalModelId)) {
            if (partitionFmi.getModelFile("train_info.json").exists()) {
                ModelTrainInfo trainInfo = partitionFmi.parseModelFile("train_info.json", ModelTrainInfo.class);
                if (trainInfo.startTime > 0 && trainInfo.startTime < startTime) {
                    startTime = trainInfo.startTime;
                }
                if (trainInfo.endTime > endTime) {
                    endTime = trainInfo.endTime;
                }
            }
        }
        // Requires the global train_info.json to exist; its other fields are kept and rewritten
        // below.
        ModelTrainInfo mti = globalModelId.parseModelFile("train_info.json", ModelTrainInfo.class);
        StratifiedMetricsAggregator.setTrainInfo(mti, startTime, endTime);

        ModelTrainState globalModelState;

        // A gathering error overrides the counters and is stored as the failure.
        if (error != null) {
            globalModelState = ModelTrainState.FAILED;
            mti.failure = new APIError(error, true);
        } else {
            Map<PartitionState, Integer> states = partitionedExtractService.read(globalModelId).states;

            // Any DONE partition makes the model DONE, else any ABORTED makes it ABORTED, else
            // FAILED; e.g. DONE=0, ABORTED=2, FAILED=1 gives ABORTED.
            Integer numDone = states.get(PartitionState.DONE);
            if (numDone != null && numDone.intValue() > 0) {
                // At least one partition has been trained for this global model => Done
                globalModelState = ModelTrainState.DONE;
            } else {
                Integer numAborted = states.get(PartitionState.ABORTED);
                if (numAborted != null && numAborted.intValue() > 0) {
                    // At least one partition has been aborted but none trained => Global model aborted
                    globalModelState = ModelTrainState.ABORTED;
                } else {
                    // No partition trained nor aborted => Global model failed
                    globalModelState = ModelTrainState.FAILED;
                }
            }
        }

        mti.state = globalModelState;
        JSON.prettyToFile(mti, globalModelId.getModelFile("train_info.json"));
        return mti;
    }

    private DKULogger logger = DKULogger.getLogger("dku.ml.partitions");

}
