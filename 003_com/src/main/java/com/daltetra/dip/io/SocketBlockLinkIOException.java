package com.daltetra.dip.io;

/**
 * The link itself failed (socket error, kernel gone) rather than the kernel reporting an error.
 */
public class SocketBlockLinkIOException extends SocketBlockLinkException {
    private static final long serialVersionUID = 1L;

    public SocketBlockLinkIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
