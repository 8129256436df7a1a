/*
 * Runs drift computations against a single drift kernel protocol, one at a time. The base class
 * holds the protocol and a reference count. compute restarts a dead kernel, loads the reference
 * and current models into it, and asks it for the drift result. Any failure closes the protocol.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.engine.SmoothlyClosableRunner;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.drift.DataDriftParams;
import com.daltetra.dip.mec.drift.DataDriftResult;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataDriftRunner extends SmoothlyClosableRunner<DriftKernelProtocol> {

    /**
     * Serialises compute calls that share this runner's kernel.
     */
    Lock lock = new ReentrantLock();
    public DataDriftRunner(DriftKernelProtocol runner) {
        super(runner);
    }

    public DataDriftResult compute(DataDriftParams params, ModelLikeId referenceModelLikeId, ModelLikeId currentModelLikeId, String jobId) throws Exception {
        // The count is increased before waiting for the lock, so a waiting caller already counts
        // as a user.
        incRefCount();
        String referenceId = referenceModelLikeId.toString();
        lock.lockInterruptibly();
        try {
            if (isDeadKernel()) {
                runner.getKernel().start();
            }
            // When both ids are the same full model evaluation, it is compared with its own stored
            // drift reference. The suffix keeps the two loads distinct inside the kernel: for
            // example, id "X" becomes "X-reference".
            if (referenceModelLikeId.equals(currentModelLikeId) && referenceModelLikeId instanceof FullModelEvaluationId) {
                if (!((FullModelEvaluationId)referenceModelLikeId).hasDriftReference()) {
                    throw new IllegalArgumentException("Reference not available");
                } else {
                    referenceId = referenceId + "-reference";
                    runner.loadReferenceModelEvaluationWithDriftReference((FullModelEvaluationId) referenceModelLikeId);
                }
            } else {
                runner.loadModelLike(referenceModelLikeId);
            }
            runner.loadModelLike(currentModelLikeId);
            return runner.computeDataDrift(params, referenceId, currentModelLikeId.toString(), jobId);
        } catch (Exception e) {
            // On any failure the protocol is closed before rethrowing. The finally block still
            // releases the lock.
            this.runner.close();
            throw e;
        } finally {
            lock.unlock();
        }
    }

    public boolean isDeadKernel() {
        // The kernel counts as dead if it has no link or its process is no longer alive.
        return runner.getKernel().getLink() == null || !runner.getKernel().isAlive();
    }
}
