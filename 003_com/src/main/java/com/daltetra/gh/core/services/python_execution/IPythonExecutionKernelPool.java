package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Runs Govern's Python scripts (hooks, actions, migration paths, auto-governance) in a pool of
 * Python kernels.
 */
public interface IPythonExecutionKernelPool {

    /**
     * A request and the response the kernel gave to it.
     */
    record RequestResponseData<REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse>(REQ request, RESP response) {
    }

    <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScript(Supplier<REQ> requestSupplier, Class<RESP> responseClass)
            throws IOException;

    /**
     * Runs the requests that the supplier hands out, one after the other, until it returns null;
     * each response goes to the consumer before the next request is fetched. Returns the last
     * response.
     */
    <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScriptsSequentially(Class<REQ> requestClass,
            ExceptionUtils.ThrowingSupplier<REQ, IOException> requestsSupplier, Class<RESP> responseClass,
            ExceptionUtils.ThrowingConsumer<RequestResponseData<REQ, RESP>, IOException> postResponseConsumer, Object executionLoggingObject) throws IOException;

    KernelPool.PoolDump dump(boolean full);

    void killAllKernels(KernelPool.DeathReason deathReason);

    void killAllRequests();
}
