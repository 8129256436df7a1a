/*
 * Runs k-fold prediction training stratified by dataset partition. A stratified sub-handler owns
 * partition work, while the inherited k-fold handler supplies the work set, the worker threads and
 * the abort logic. init must run before train: it resolves partitions, builds the base work set
 * and prepares a work set per partition. train then splits the partitions, queues their
 * preprocessing sets and runs a pool of threads that drain that queue. On failure it marks
 * unfinished states, and container usage metrics are summed per partitioned base model.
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

public class StratPyKFoldPredictionHandler extends PyKFoldPredictionHandler {

	private StratifiedPredictionSubHandler stratifiedSubHandler;

	/**
	 * Set by abort and read only in train's failure handler, where it picks ABORTED rather than
	 * FAILED for partitions not yet final.
	 */
	private boolean aborting;

	public StratPyKFoldPredictionHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, AuthCtx user) {
		super(acp, taskLoc, task, sessionId, user);
		this.stratifiedSubHandler = new StratifiedPredictionSubHandler(acp, taskLoc, task, sessionId, user);
	}

	public StratPyKFoldPredictionHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, List<FullModelId> fullModelIds, AuthCtx user) {
		super(acp, taskLoc, task, sessionId, fullModelIds, user);
		this.stratifiedSubHandler = new StratifiedPredictionSubHandler(acp, taskLoc, task, sessionId, user, fullModelIds);
	}

	@Override
	public void init(WorkSetPreparator preparator) throws Exception {
		// Order matters: partitions are resolved first, then the parent init builds ws, which
		// preparePartitionWorksets then reads.
		stratifiedSubHandler.handleDatasetPartitions();
		super.init_(false);
		/*
		 * We only use the generated ws to split each partition
		 */
		stratifiedSubHandler.preparePartitionWorksets(ws, preparator);
	}

	@Override
	public void train() throws Exception {
		DSSMetrics.registry().meter("dku.ml.predictionTrain.stratPyKFoldTrain").mark();
		try {
			logger.info("Preparing base & partitions splits");
			stratifiedSubHandler.generateSplitsAndDispatchWork();
			// Base models go to PENDING before the queue is checked, so an empty queue moves them
			// straight to FAILED.
			stratifiedSubHandler.setBaseModelsState(ws, ModelTrainInfo.ModelTrainState.PENDING);

			logger.info("Launching the training threads");
			Queue<WorkSet.PreprocessingSet> workParamsQueue = stratifiedSubHandler.getPartitionsWorkQueue();
			if(workParamsQueue.isEmpty()) {
				logger.error("No partition to train");
				stratifiedSubHandler.setBaseModelsState(ws, ModelTrainInfo.ModelTrainState.FAILED);
				throw new IllegalStateException("No partition to train");
			}

			// Locks the same monitor as the failure handler below, so marking final states cannot
			// interleave with thread registration.
			synchronized (this) {
				// At least one thread always starts: a limit of 0 gives one thread, and 3 gives
				// three threads sharing the same queue.
				for (int i = 0; i < Math.max(1, task.maxConcurrentModelTraining); i++) {
					StratPredictionTrainAdditionalThread tat = new StratPredictionTrainAdditionalThread(user, workParamsQueue, fullModelIds, taskLoc, rpcp, sessionId, task, this, "train_prediction_kfold");
					tat.start();
					processingThreads.add(tat);
				}
			}
			// Blocks until every registered thread has finished.
			PRNSTrainThread.join(processingThreads);
			logger.info("Train done");
		} catch (Exception e) {
			logger.error("Failure while training main loop", e);
			synchronized (this) {
				// Any exception reaches this handler, including the empty-queue
				// IllegalStateException above.
				stratifiedSubHandler.setPartitionedNonFinalStates(ws, aborting ? PartitionedModelExtract.PartitionState.ABORTED : PartitionedModelExtract.PartitionState.FAILED);
				stratifiedSubHandler.fillBaseModelFolders(ws);
			}
			// The original exception is rethrown after states and folders are set.
			throw e;
		}
	}

	@Override
	public void abort() {
		this.aborting = true;
		super.abort();
	}

	@Override
	public List<FullModelId> getTrainedModelIds() {
		// Trained IDs come from the sub-handler's view of ws, not from the parent.
		return stratifiedSubHandler.getTrainedModelIds(ws);
	}

	@Override
	public Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
		Map<FullModelId, ContainerUsageMetrics> containerUsageMetricsPerModel = new HashMap<>();

		for(PredictionTrainAdditionalThread tat : processingThreads) {
			ContainerUsageMetrics containerUsageMetricsForThread = tat.getContainerUsageMetrics();
			for (FullModelId fmi : tat.getCurrentFullModelIds()) {
				// Keys are partitioned base models, so IDs from different partitions merge into
				// one total. A thread holding two IDs of the same base model adds its metrics
				// twice.
				containerUsageMetricsPerModel.compute(fmi.getPartitionedBaseModel(), (key, oldValue) -> {
					ContainerUsageMetrics newValue =
						new ContainerUsageMetrics(0, 0, 0, containerUsageMetricsForThread.isKubernetesEnabled());
					if (oldValue != null) {
						newValue = newValue.add(oldValue);
					}
					return newValue.add(containerUsageMetricsForThread);
				});
			}
		}
		return containerUsageMetricsPerModel;
	}

	private static Logger logger = Logger.getLogger("dku.analysis.prediction.strat.kfold");
}
