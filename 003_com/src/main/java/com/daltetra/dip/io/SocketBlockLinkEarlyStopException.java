package com.daltetra.dip.io;

/**
 * The local reader of a stream sent by the kernel stopped before the end of the data.
 */
public class SocketBlockLinkEarlyStopException extends SocketBlockLinkException {
    private static final long serialVersionUID = 1L;

    public SocketBlockLinkEarlyStopException(String message, Throwable cause) {
        super(message, cause);
    }
}
