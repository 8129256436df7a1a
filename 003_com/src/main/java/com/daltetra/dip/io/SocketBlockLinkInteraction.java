package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.StackTraceElt;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One exchange with a kernel over a block link: an optional JSON request, an optional stream
 * sent after it, an optional stream received, then an optional JSON response. A kernel that
 * fails answers a null block followed by a SocketBlockLinkKernelError.
 */
public class SocketBlockLinkInteraction<TResp> {

    static final int MAX_CHUNK_SIZE = 1 << 20;

    /** The error a kernel reports, as it sends it. */
    public static class SocketBlockLinkKernelError {
        public String errorType;
        public String message;
        public List<StackTraceElt> stack;

        public List<StackTraceElt> getStackTraceElts() {
            return stack == null ? new ArrayList<>() : stack;
        }

        public WarningsContext.SerializedThrowable getSerializedThrowable() {
            WarningsContext.SerializedThrowable ret = new WarningsContext.SerializedThrowable(message);
            ret.clazz = errorType;
            StringBuilder sb = new StringBuilder();
            for (StackTraceElt elt : getStackTraceElts()) {
                sb.append(elt.getForeignRepr()).append('\n');
            }
            ret.stack = sb.toString();
            return ret;
        }
    }

    /** The outcome of an interaction run in its own thread. */
    public static class AsyncResult<T> implements SingleCommandKernelLink.IOCallable<T> {
        private final Thread thread;
        private T result;
        private IOException error;

        AsyncResult(String name, SingleCommandKernelLink.IOCallable<T> work) {
            thread = new Thread(() -> {
                try {
                    result = work.call();
                } catch (IOException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = new SocketBlockLinkIOException("Kernel interaction failed", e);
                }
            }, name);
            thread.setDaemon(true);
            thread.start();
        }

        /** Waits for the end of the interaction, and gives its result or throws its failure. */
        public T get() throws IOException {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SocketBlockLinkIOException("Interrupted while waiting for the kernel", e);
            }
            if (error != null) {
                throw error;
            }
            return result;
        }

        @Override
        public T call() throws IOException {
            return get();
        }
    }

    private final JavaBlockLink link;
    private Object request;
    private boolean hasRequest;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Class<? extends TResp> responseClass;
    private String exceptionIfNullMessage = "Kernel call failed";

    public SocketBlockLinkInteraction(JavaBlockLink link) {
        this.link = link;
    }

    public SocketBlockLinkInteraction<TResp> withRequest(Object request) {
        this.request = request;
        this.hasRequest = true;
        return this;
    }

    public SocketBlockLinkInteraction<TResp> withInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public SocketBlockLinkInteraction<TResp> withOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    public SocketBlockLinkInteraction<TResp> expectsObject(Class<? extends TResp> responseClass) {
        this.responseClass = responseClass;
        return this;
    }

    /** The message of the exception thrown when the kernel answers an error. */
    public SocketBlockLinkInteraction<TResp> withExceptionIfNullMessage(String message) {
        this.exceptionIfNullMessage = message;
        return this;
    }

    /**
     * Runs the exchange in the calling thread. With both an input and an output stream, the input
     * is sent from another thread while the output is received, so that a kernel answering as it
     * reads can't block on a full socket.
     */
    public TResp execute() throws IOException {
        try {
            if (hasRequest) {
                link.sendRequest(request);
            }
            AsyncResult<Void> sender = null;
            if (inputStream != null && outputStream != null) {
                sender = new AsyncResult<>("kernel-link-sender", () -> {
                    sendInput();
                    return null;
                });
            } else if (inputStream != null) {
                sendInput();
            } else {
                link.flush();
            }
            if (outputStream != null) {
                try {
                    try {
                        link.receiveStream(outputStream, MAX_CHUNK_SIZE);
                    } catch (JavaBlockLink.ReceiveToStreamIOException e) {
                        throw new SocketBlockLinkEarlyStopException("Reader of the kernel output stopped early", e);
                    } finally {
                        outputStream.close();
                    }
                } catch (IOException | RuntimeException e) {
                    if (sender != null) {
                        // The output was not read to its end, so the link is out of step and the
                        // kernel may have stopped reading the input. Closing the link ends the
                        // sender, which is joined so that it writes nothing after this exchange.
                        try {
                            link.close();
                        } catch (IOException ce) {
                            e.addSuppressed(ce);
                        }
                        try {
                            sender.get();
                        } catch (IOException se) {
                            e.addSuppressed(se);
                        }
                    }
                    throw e;
                }
            }
            if (sender != null) {
                sender.get();
            }
            if (responseClass == null) {
                return null;
            }
            TResp resp = link.receiveJsonResponse(responseClass);
            if (resp == null) {
                throw readKernelError(link, exceptionIfNullMessage);
            }
            return resp;
        } catch (SocketBlockLinkException e) {
            throw e;
        } catch (IOException e) {
            throw new SocketBlockLinkIOException(exceptionIfNullMessage, e);
        }
    }

    private void sendInput() throws IOException {
        try {
            link.sendStream(inputStream, MAX_CHUNK_SIZE);
        } finally {
            inputStream.close();
        }
    }

    /** Runs the exchange in its own thread. */
    public AsyncResult<TResp> executeAsync() {
        return new AsyncResult<>("kernel-link-interaction", this::execute);
    }

    /**
     * Reads the error that a kernel sends after a null response, and makes the exception to
     * throw. A kernel that sends nothing readable probably died.
     */
    public static SocketBlockLinkException throwExceptionFromPython(SocketBlockLink link, String message) {
        return readKernelError(link.getBlockLink(), message);
    }

    static SocketBlockLinkException readKernelError(JavaBlockLink link, String message) {
        SocketBlockLinkKernelError error;
        try {
            error = link.receiveJsonResponse(SocketBlockLinkKernelError.class);
        } catch (IOException e) {
            return new SocketBlockLinkIOException(message + " (no error from the kernel, it probably died)", e);
        }
        if (error == null) {
            return new SocketBlockLinkIOException(message + " (no error from the kernel, it probably died)", null);
        }
        return new SocketBlockLinkKernelException(message, error);
    }
}
