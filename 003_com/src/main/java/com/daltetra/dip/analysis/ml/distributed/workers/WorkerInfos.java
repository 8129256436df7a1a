/*
 * Immutable snapshot of a worker's state; port, host and secret are null in the PENDING and DEAD
 * snapshots built in this code.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

public class WorkerInfos {

    public final WorkerStatus status;
    public final Integer port;
    public final String host;
    public final String secret;

    public WorkerInfos(WorkerStatus status, Integer port, String host, String secret) {
        this.status = status;
        this.port = port;
        this.host = host;
        this.secret = secret;
    }

}
