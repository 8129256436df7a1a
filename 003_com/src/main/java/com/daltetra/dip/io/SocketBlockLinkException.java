package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.kernels.IDSSKernelBase;
import com.daltetra.dip.utils.SmartLogTail;

/**
 * A failure of an exchange with a kernel over a socket block link. The log tail of the kernel can
 * be attached, so that the user sees why the kernel failed.
 */
public class SocketBlockLinkException extends java.io.IOException implements ExceptionWithLogTail {
    private static final long serialVersionUID = 1L;

    private SmartLogTail logTail;

    public SocketBlockLinkException(String message) {
        super(message);
    }

    public SocketBlockLinkException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public SmartLogTail getLogTail() {
        return logTail;
    }

    public SocketBlockLinkException withLogTail(SmartLogTail logTail) {
        this.logTail = logTail;
        return this;
    }

    /**
     * Waits up to 500 ms for the kernel to stop, so the tail includes its final output.
     */
    public SocketBlockLinkException withLogTail(IDSSKernelBase kernel) {
        kernel.waitForShutdownNoException(500);
        this.logTail = kernel.getLogTail();
        return this;
    }
}
