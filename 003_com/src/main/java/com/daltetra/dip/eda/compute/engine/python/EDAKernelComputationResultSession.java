/*
 * Holds a result computed by a Python kernel and, on close, asks that kernel to drop the data
 * streams the result lists. The same lock is handed to the data streamer built in the constructor,
 * so clearing and streaming requests take turns on the kernel link. Close is idempotent through
 * the isClosed flag, and only the first call attempts the clear.
 */
package com.daltetra.dip.eda.compute.engine.python;

import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.engine.ComputationResultSession;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

public class EDAKernelComputationResultSession implements ComputationResultSession {

    private static final DKULogger logger = DKULogger.getLogger("dku.eda.compute.python");

    private final SimplePythonKernel kernel;
    private final Lock lock;
    private final ComputationResult result;
    private final ComputationResultDataStreamer dataStreamer;
    private boolean isClosed;

    public EDAKernelComputationResultSession(final SimplePythonKernel kernel, final Lock lock, final ComputationResult result) {
        this.kernel = kernel;
        this.lock = lock;
        this.result = result;
        this.dataStreamer = new EDAKernelComputationResultDataStreamer(kernel, lock);
        this.isClosed = false;
    }

    @Override
    public ComputationResult getComputationResult() {
        return result;
    }

    @Override
    public ComputationResultDataStreamer getDataStreamer() {
        return dataStreamer;
    }

    @Override
    public void close() throws Exception {
        // The flag is tested and set under the monitor so that only one of several concurrent
        // closes gets through, while the clear itself runs outside the monitor during kernel I/O.
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }

        clearDataStreams();
    }

    private void clearDataStreams() throws Exception {
        List<ComputationResultDataStreamer.DataStreamId> sIds = result.getDataStreamIds();
        // A result without streams needs no round trip to the kernel.
        if (sIds.isEmpty()) {
            return;
        }
        // A dead kernel cannot be asked to clear anything, so the ids are only logged and close
        // returns normally.
        if (!kernel.isAlive()) {
            logger.warnV(
                    "The EDA kernel is no longer alive: could not clear data streams (ids: %s)",
                    sIds.stream().map(s -> s.value).collect(Collectors.joining(", ")));
            return;
        }

        // The lock is acquired before the try block, so the unlock in finally runs only once the
        // lock is held, and an interrupt while waiting throws out of close.
        lock.lockInterruptibly();
        try {
            // The request and its response are paired under the lock so that another user of the
            // link cannot interleave its own exchange.
            kernel.getLink().sendRequest(new EDAKernelProtocol.ClearDataStreamCommand(sIds));
            kernel.getLink().receiveJsonResponse(EDAKernelProtocol.DataStreamClearedResponse.class);
        } catch (Exception e) {
            logger.errorV(e, "Could not clear data streams from the EDA kernel (ids: %s)",
                    sIds.stream().map(s -> s.value).collect(Collectors.joining(", ")));
            // On any failure the kernel is closed, and the error is then rethrown as a coded
            // kernel-failure exception with the original cause attached.
            kernel.close();
            throw new CodedException(EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE,
                    "Could not clear data streams in the EDA kernel", e);
        } finally {
            lock.unlock();
        }
    }
}
