/*
 * Serializes drift computations on one shared kernel protocol. Each compute takes the lock,
 * restarts the kernel if it is dead, loads the reference and then the current model-like, and
 * computes drift between them. Any failure closes the protocol before the exception is rethrown.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.engine.SmoothlyClosableRunner;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.DriftResult;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DriftRunner extends SmoothlyClosableRunner<DriftKernelProtocol> {
	public DriftRunner(DriftKernelProtocol runner) {
		super(runner);
	}

	Lock lock = new ReentrantLock();

	/**
	 * lockInterruptibly may throw InterruptedException before the try block is entered, so unlock
	 * runs only when the lock was acquired.
	 */
	public DriftResult compute(DriftParams params, ModelLikeId referenceModelLikeId, ModelLikeId currentModelLikeId, String jobId, boolean computePredictionDrift, double referenceThreshold, double currentThreshold) throws Exception {
		incRefCount();
		// Lock now and unlock when completed, results are ready
		String referenceId = referenceModelLikeId.toString();
		lock.lockInterruptibly();
		try {
			if (isDeadKernel()) {
				this.runner.getKernel().start();
			}
			// Comparing a model evaluation with itself uses its stored drift reference as the
			// reference side, loaded under the "-reference" id. If it has no drift reference, an
			// IllegalArgumentException is thrown and the runner is closed.
			if (referenceModelLikeId.equals(currentModelLikeId) && referenceModelLikeId instanceof FullModelEvaluationId) {
				if (!((FullModelEvaluationId) referenceModelLikeId).hasDriftReference()) {
					throw new IllegalArgumentException("Reference not available");
				}
				referenceId = referenceId + "-reference";
				this.runner.loadReferenceModelEvaluationWithDriftReferenceAndStatistics((FullModelEvaluationId) referenceModelLikeId);
			} else {
				this.runner.loadModelLike(referenceModelLikeId);
			}
			this.runner.loadModelLike(currentModelLikeId);

			return this.runner.computeDrift(params, referenceId, currentModelLikeId.toString(), jobId, computePredictionDrift, referenceThreshold, currentThreshold);
		} catch (Exception e) {
			runner.close();
			throw e;
		} finally {
			lock.unlock();
		}

	}

	/**
	 * The kernel counts as dead when it has no link or is not alive.
	 */
	public boolean isDeadKernel() {
		return this.runner.getKernel().getLink() == null || !this.runner.getKernel().isAlive();
	}
}
