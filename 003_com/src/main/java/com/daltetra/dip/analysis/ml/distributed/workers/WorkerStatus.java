/*
 * Lifecycle states a worker reports, each counted separately in usage metrics.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

public enum WorkerStatus {
    PENDING, READY, DEAD
}
