/*
 * Trains the partitions of partitioned prediction models on a worker thread that takes its
 * preprocessing sets from a queue shared under that queue's lock. Before a set goes to the
 * superclass's process, each partition's base model train info and extract summary move from
 * PENDING to RUNNING. After post-processing or an error, each partition's results are read into a
 * snippet stored in the base model's extract, the partition state is updated, and the base model
 * info is refreshed once no partition is RUNNING or PENDING. A partial abort drops queued sets of
 * the given base models, marks their unfinished partitions ABORTED and aborts the kernel if it is
 * running one of them.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.core.WorkSet.PreprocessingSet;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract.PartitionState;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class StratPredictionTrainAdditionalThread extends PredictionTrainAdditionalThread {

    private static DKULogger logger = DKULogger.getLogger("dku.analysis.prediction.strat");
    /**
     * Both services come from the Spring context in the constructor, so it must be built once that
     * context is available.
     */
    private final PartitionedExtractService extractCacheService;
    private final PartitionedModelsService partitionedModelsService;
    /**
     * Every access in this class locks the queue object itself, so other threads sharing the queue
     * must lock it too.
     */
    private final Queue<PreprocessingSet> partitionsWorkQueue;
    /**
     * Last set returned by pollPreprocessingSet; getSplitDesc reads it, so it must only be called
     * after a poll that returned a non-null set.
     */
    private PreprocessingSet currentSet;
    /**
     * Set just before the kernel abort and read by handleError, so a failure caused by a partial
     * abort is recorded as ABORTED rather than FAILED.
     */
    private boolean partialAbort = false;

    public StratPredictionTrainAdditionalThread(AuthCtx authCtx,
            Queue<PreprocessingSet> partitionsWorkQueue, List<FullModelId> fullModelIds, MLTaskLoc taskLoc,
            ResolvedPredictionCoreParams rpcp, String sessionId, PredictionMLTask task, Object sync, String command) {
        super(authCtx, null, fullModelIds, null, taskLoc, rpcp, sessionId, task, sync, command);
        this.partitionsWorkQueue = partitionsWorkQueue;
        this.extractCacheService = SpringUtils.getBean(PartitionedExtractService.class);
        this.partitionedModelsService = SpringUtils.getBean(PartitionedModelsService.class);
    }

    @Override
    public PreprocessingSet pollPreprocessingSet() {
        // Cleared for each new set, so an abort of an earlier set cannot mark a later failure as
        // ABORTED.
        partialAbort = false;
        synchronized (partitionsWorkQueue) {
            // An empty queue gives null, which tells the caller this thread has no more work.
            currentSet = partitionsWorkQueue.poll();
            if (currentSet == null) {
                logger.info("StratPredictionTrainAdditionalThread done");
                return null;
            }
            return currentSet;
        }
    }

    @Override
    public void partialAbort(List<FullModelId> fmis) throws IOException {
        logger.info("Partially aborting partitioned python train thread");
        synchronized (partitionsWorkQueue) {
            // Removing under the queue lock keeps other threads from polling a set while the
            // iteration is running.
            removePPSMatchingFMIs(partitionsWorkQueue, fmis);
        }
        for (FullModelId fmi : fmis) {
            extractCacheService.setPartitionedNonFinalStates(fmi, PartitionState.ABORTED);
            partitionedModelsService.updateBaseModelInfo(fmi);
        }
        // The kernel is stopped only when the set it is running belongs to one of the aborted base
        // models; queued sets were already removed above.
        if (kernel != null && isPreprocessingIdInFullModelIdSet(currentPreprocessingSet, fmis)) {
            logger.infoV("Aborting kernel ...%s", kernel.getId());
            try {
                partialAbort = true;
                kernel.abort();
            } catch (InterruptedException e) {
                // Restores the interrupt status so code further up can still see the interruption.
                Thread.currentThread().interrupt();
                logger.info("Kernel was interrupted", e);
            }
        }
    }

    /**
     * Removal goes through the iterator so the collection can change during the loop without a
     * ConcurrentModificationException.
     */
    private void removePPSMatchingFMIs(Collection<PreprocessingSet> preprocessingSets, List<FullModelId> fmis) {
        Iterator<PreprocessingSet> iterator = preprocessingSets.iterator();
        while (iterator.hasNext()) {
            PreprocessingSet pps = iterator.next();
            if (isPreprocessingIdInFullModelIdSet(pps, fmis)) {
                logger.infoV("Discarding preprocessingset %s", pps.preprocessingId);
                iterator.remove();
            }
        }
    }

    @Override
    protected boolean isPreprocessingIdInFullModelIdSet(PreprocessingSet pps, List<FullModelId> fmis) {
        // A null set matches nothing, for example when no set is being run.
        if (pps == null) return false;
        for (ModelingSet ms : pps.modelingSets) {
            // Ids are compared by partitioned base model, so a partition id and the base id both
            // match every partition of that base model.
            FullModelId baseModelingFmi = ms.fullId.getPartitionedBaseModel();
            for (FullModelId fmi : fmis) {
                FullModelId baseFmi = fmi.getPartitionedBaseModel();
                if (baseModelingFmi.equals(baseFmi)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public SplitDesc getSplitDesc() {
        return currentSet.partitionSplitDesc;
    }

    @Override
    public void process(PreprocessingSet pps) throws Exception {
        if (shallNotProcess(pps)) {
            return;
        }

        for (ModelingSet ms : pps.modelingSets) {
            FullModelId partitionFmi = ms.fullId;
            FullModelId baseFmi = partitionFmi.getPartitionedBaseModel();
            File mtiFile = baseFmi.getModelInfoFile();
            // Only a PENDING state becomes RUNNING, so the first partition to start sets the start
            // time and later partitions leave that time and any later state unchanged.
            ModelStateHelper.updateModelTrainInfoAtomically(mtiFile, new Runnable() {
                @Override public void run() {
                    try {
                        ModelTrainInfo mti = JSON.parseFile(mtiFile, ModelTrainInfo.class);
                        if (mti.state == ModelTrainState.PENDING) {
                            mti.startTime = System.currentTimeMillis();
                            mti.state = ModelTrainState.RUNNING;
                            JSON.prettyToFile(mti, mtiFile);
                        }
                    } catch (IOException e) {
                        logger.warn("Failed to record running state", e);
                    }
                }
            });

            PartitionedModelExtract extract = extractCacheService.read(baseFmi);
            // Without an extract nothing changes here; only a partition still PENDING in the
            // extract moves to RUNNING.
            if (extract != null && extract.summaries.get(partitionFmi.getPartitionName()).state == PartitionState.PENDING) {
                extractCacheService.updateStates(baseFmi, PartitionState.RUNNING, partitionFmi.getPartitionName());
            }
        }
        super.process(pps);
    }

    @Override
    public void postProcess(PreprocessingSet pps) throws IOException {
        // The superclass runs first so the partition results exist before the snippets are built
        // from them.
        super.postProcess(pps);
        retrieveSnippetsFromPartitions(pps);
    }

    /**
     * Returns whether or not this thread shouldn't process this pps.
     *
     * When a list of models to train is set, the pps is skipped unless its model id or its partitioned base model
     * id is in that list.
     *
     * @param pps PreprocessingSet to validate
     * @return true if this PreprocessingSet should not be processed
     */
    @Override
    protected boolean shallNotProcess(PreprocessingSet pps) {
        // The id is built from the first modeling set's model id only.
        FullModelId currentFmi = new FullModelId(taskLoc, sessionId, pps.preprocessingId, pps.modelingSets.get(0).modelId);
        if (fullModelIds != null && !fullModelIds.isEmpty()) {
            // The list is checked by string form, against either the partition's own id or its
            // base model's id; an empty or null list means process everything.
            return !fullModelIds.contains(currentFmi.toString()) && !fullModelIds.contains(currentFmi.getPartitionedBaseModel().toString());
        }
        return false;
    }

    @Override
    public void handleError(PreprocessingSet pps, Throwable e) {
        // Either abort flag gives ABORTED; otherwise, for example an exception during training,
        // the unfinished models become FAILED.
        final ModelTrainState state = !abort && !partialAbort ? ModelTrainState.FAILED : ModelTrainState.ABORTED;
        synchronized (sync) {
            ModelStateHelper.markAllNotFinalAsState(pps, state, e);
        }
        // Snippets are collected on failure too, so the extract still records a final state for
        // each partition.
        retrieveSnippetsFromPartitions(pps);
    }

    private void retrieveSnippetsFromPartitions(PreprocessingSet pps) {
        for (ModelingSet ms : pps.modelingSets) {
            FullModelId partitionFmi = ms.fullId;
            FullModelId baseFmi = partitionFmi.getPartitionedBaseModel();
            // Defaults to FAILED so that, if anything below throws before the state is read, the
            // finally block still records a failure.
            PartitionState newState = PartitionState.FAILED;
            try {
                PredictionModelDetails details = PredictionResultsReader.makeModelDetails(partitionFmi);
                // The partition state is taken from the train state recorded in the partition's
                // own results.
                newState = PartitionState.fromModelTrainState(details.trainInfo.state);
                MLTask mlTask = partitionFmi.getHeadMLTask();
                // For classical tasks the head task's cost matrix weights are copied into the
                // details before the snippet is built from them.
                if (mlTask instanceof ClassicalPredictionMLTask) {
                    ((ClassicalPredictionModelDetails) details).headTaskCMW = ((ClassicalPredictionMLTask) mlTask).modeling.metrics.costMatrixWeights;
                }
                PredictionModelSnippetData snippet = PredictionResultsReader.makeSnippet(details);
                PredictionResultsReader.addPartitionedModelInfo(snippet, partitionFmi);
                extractCacheService.updateSnippet(baseFmi, snippet);
            } catch (IOException | RuntimeException ex) {
                newState = PartitionState.FAILED;
                logger.warn("Failed to retrieve or persist partitioned model snippet", ex);
                // Kept in its own try so an error while recording the failure cannot escape the
                // loop and stop the other partitions.
                try {
                    extractCacheService.markPartitionFailure(baseFmi, partitionFmi, ex);
                } catch (RuntimeException markerEx) {
                    logger.warn("Failed to store partition snippet failure details", markerEx);
                }
            } finally {
                // Runs on success and on failure, so the partition never stays RUNNING after this
                // method.
                extractCacheService.updateStates(baseFmi, newState, partitionFmi.getPartitionName());
            }
            try {
                // Example: with three partitions, two already finished and this one just updated,
                // the count is 0, so this call refreshes the base model info.
                boolean isLastPartition = extractCacheService.getNumPartitionsWithStates(baseFmi, PartitionState.RUNNING, PartitionState.PENDING) <= 0;
                if (isLastPartition) {
                    partitionedModelsService.updateBaseModelInfo(baseFmi);
                }
            } catch (IOException e) {
                // A failed read leaves the base model info as it was; the loop carries on with the
                // next partition.
                logger.warn("Failed to read extract of following fmi: '"+baseFmi+"'", e);
            }
        }
    }

}
