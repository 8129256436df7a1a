/*
 * Builds, but does not start, the worker for an ID within a pool; WorkerPool.createWorker starts
 * it afterwards.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;

@FunctionalInterface
public interface WorkerFactory {
    Worker createWorker(String workerId, WorkerPool workerPool)
            throws IOException, CodedException, DKUSecurityException;
}
