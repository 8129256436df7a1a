/*
 * Plain data snapshot of an auto-restarting process: its future and response, current and
 * last-crash log tails, last error, port, and run and attempt ids.
 */
package com.daltetra.dip.autorestart;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.utils.SmartLogTail;

public class AutoRestartingProcessState {
    public String futureId;
    public FutureResponse<?> futureInfo;

    public SmartLogTail currentLogTail;
    public SmartLogTail lastCrashLogTail;
    public SerializedError lastError;
    public Integer port;

    public String runId;
    public String attemptId;
}
