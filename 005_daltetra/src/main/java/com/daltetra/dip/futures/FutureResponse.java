/*
 * A status snapshot of one future: liveness and abort flags, timing, resource fields, payload,
 * progress, log and, once the future is finished, its result. complete builds a response that
 * already holds a result. FutureServiceBase fills the other fields from the running thread.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;

/**
 * All APIs waiting for a future execution to be completed are expected to return
 * this object.
 *
 *
 * Sent over the wire to UI
 */
@UIModel
public class FutureResponse<T> {
    public boolean hasResult;
    public boolean aborted;
    /**
     * Starts as true, and complete leaves it that way.
     */
    public boolean abortable = true;
    public boolean alive;

    public long startTime;
    /**
     * Both values are in milliseconds. startTime is the thread's creation time from
     * System.currentTimeMillis.
     */
    public long runningTime;

    public Integer fekPort;
    public List<Integer> underlyingPids;
    public Double localCPU;
    public Long localMemoryRSSMB;

    public boolean unknown;

    public T result;

    public String jobId;

    public String jobDisplayName;
    public FuturePayload payload;

    @UINullable
    public FutureProgressStateSnapshot progress;

    @UINullable
    public SmartLogTail log;

    public String tenantId;
    public String owner;

    public long getStartTime() {
        return startTime;
    }

    /**
     * A response made by complete counts as completed, because alive keeps its default false and
     * hasResult is set.
     */
    public boolean isCompleted() {
        return (!alive && hasResult);
    }

    public static <T> FutureResponse<T> complete(T result) {
        FutureResponse<T> response = new FutureResponse<>();
        response.hasResult = true;
        response.result = result;
        return response;
    }
}
