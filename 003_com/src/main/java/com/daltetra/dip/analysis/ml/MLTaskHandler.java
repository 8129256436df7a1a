/*
 * Base for handlers that train the models of one ML task, holding the constructor's inputs and a
 * work set for subclasses to share. The constructor leaves ws null, so it must be assigned before
 * dispatchWork or getTrainedModelIds runs. dispatchWork copies the work set's preprocessing sets
 * into a bounded queue for training to draw from.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MLTaskHandler<T extends MLTask> {

	protected T task;
	protected MLTaskLoc taskLoc;
	protected AnalysisCoreParams acp;
	protected String sessionId;
	protected WorkSet ws;
	/**
	 * Stays null until dispatchWork runs.
	 */
	protected Queue<WorkSet.PreprocessingSet> workQueue;

	protected AuthCtx user;

	public MLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, T task, String sessionId, AuthCtx user) {
		this.acp = acp;
		this.taskLoc = taskLoc;
		this.sessionId = sessionId;
		this.user = user;

		this.task = task;
	}

	public abstract void train() throws Exception;
	
	public abstract void init(WorkSetPreparator preparator) throws Exception;

	public abstract void abort();
	
	public abstract void abort(List<FullModelId> modelIds) throws IOException;

	protected void dispatchWork() {
		// An empty list is rejected up front; a zero capacity would also make the
		// LinkedBlockingQueue constructor throw.
		if (ws.preprocessingSets.size() == 0)
			throw new IllegalArgumentException("No model to train");
		// Capacity equals the set count, so addAll fills the queue exactly without overflowing.
		workQueue = new LinkedBlockingQueue<WorkSet.PreprocessingSet>(ws.preprocessingSets.size());
		workQueue.addAll(ws.preprocessingSets);
	}

	public List<FullModelId> getTrainedModelIds() {
		return ws.getModelIds();
	}
	
	public abstract Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel();

	public abstract List<Integer> getKernelPids();

}
