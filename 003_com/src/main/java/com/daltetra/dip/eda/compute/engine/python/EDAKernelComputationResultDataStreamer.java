package com.daltetra.dip.eda.compute.engine.python;

import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.ProxyInputStream;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

public class EDAKernelComputationResultDataStreamer implements ComputationResultDataStreamer {
    private static final DKULogger logger = DKULogger.getLogger("dku.eda.compute.python");

    private final SimplePythonKernel kernel;
    private final Lock lock;

    public EDAKernelComputationResultDataStreamer(SimplePythonKernel kernel, Lock lock) {
        this.kernel = kernel;
        this.lock = lock;
    }

    @Override
    public InputStream streamData(ComputationResultDataStreamer.DataStreamId streamId) throws Exception {
        // Lock ownership: on success the returned stream holds the lock and releases it in
        // close(); only on failure is it released here.
        boolean errorCaught = false;

        // Called before the try, so an interrupt throws without acquiring the lock and the finally
        // block never unlocks.
        this.lock.lockInterruptibly();
        try {
            this.kernel.getLink().sendRequest(new EDAKernelProtocol.FetchDataStreamCommand(streamId));
            InputStream stream = this.kernel.getLink().receiveStream();
            return new KernelDataInputStream(stream, streamId);
        } catch (Exception e) {
            errorCaught = true;
            logger.errorV(e, "Error occurred while streaming data (id: %s) to the backend", streamId.value);
            // Closing the kernel discards a link that may be left in the middle of an exchange.
            this.kernel.close();
            throw new CodedException(
                EdaErrorCodes.ERR_EDA_COMPUTE_KERNEL_FAILURE,
                "Could not start data stream from the EDA kernel",
                e
            );
        } finally {
            if (errorCaught) {
                this.lock.unlock();
            }
        }
    }

    /**
     * Inner class so close() can reach the outer lock and afterRead the kernel link.
     */
    private class KernelDataInputStream extends ProxyInputStream {

        private final ComputationResultDataStreamer.DataStreamId dataStreamId;
        private EDAKernelProtocol.DataStreamEndedResponse kernelHandshake;
        private boolean isClosed;
        private boolean isConsumed;

        public KernelDataInputStream(
            InputStream proxy,
            ComputationResultDataStreamer.DataStreamId dataStreamId
        ) {
            super(proxy);
            this.dataStreamId = dataStreamId;
            this.kernelHandshake = null;
            this.isClosed = false;
            this.isConsumed = false;
        }

        @Override
        protected void afterRead(int n) throws IOException {
            // Check whether the EOF has been reached
            if (n != -1) return;

            this.isConsumed = true;

            // If good kernel,
            // - [about to be closed] close() needs it to release the Python kernel lock
            // - [not yet closed] close() ensure the data stream has successfully been written till the end
            if (this.kernelHandshake == null) {
                // EOF may be reported several times; caching the handshake keeps a second read
                // from consuming another response.
                this.kernelHandshake = kernel.getLink().receiveJsonResponse(
                    EDAKernelProtocol.DataStreamEndedResponse.class
                );
            }

            // If bad kernel,
            // - notify the IO user that the stream crashed
            if (this.kernelHandshake.error != null) {
                // Thrown on every EOF read once the handshake carries an error.
                throw new IOException(String.format(
                    "Streaming data id=%s failed with message: %s",
                    this.dataStreamId.value,
                    this.kernelHandshake.error
                ));
            }

        }

        @Override
        public void close() throws IOException {
            // Simulate an AtomicBoolean.compareAndSet(false, true)
            synchronized (this) {
                // Makes close idempotent, so the lock is unlocked only once.
                if (this.isClosed) {
                    return;
                } else {
                    this.isClosed = true;
                }
            }

            try {
                // If data stream hasn't been entirely read, then the client is saying he is not interested in it.
                // We need to make sure it stops streaming and that we send the response to the kernel
                //   that will unblock the current kernel stream lock.
                if (!this.isConsumed) {
                    // Reads through this stream, so afterRead receives the handshake at EOF; if it
                    // reports an error the IOException propagates, but the finally block still
                    // unlocks.
                    ByteStreams.exhaust(this);
                }
                super.close();
            } finally {
                EDAKernelComputationResultDataStreamer.this.lock.unlock();
            }
        }
    }

}
