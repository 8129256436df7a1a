/*
 * Owns a listening server socket and the JavaBlockLink that carries messages once a kernel
 * connects. A constructor binds the socket, then waitForConnection accepts a single client and
 * hands its socket to the block link. All the send and receive methods delegate to that block
 * link, so they depend on a prior waitForConnection. newInteraction builds request/response
 * exchanges over the same block link for subclasses. close shuts the block link and then the
 * server socket, and it attempts both even when the first fails.
 */
package com.daltetra.dip.io;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

public abstract class SocketBlockLink implements AutoCloseable {

    private final int port;

    private final ServerSocket serverSocket;
    public ServerSocket getServerSocket() { return serverSocket; }

    private final JavaBlockLink blockLink;

    public SocketBlockLink() throws IOException {
        // Port 0 lets the OS pick a free port, read back just below. A backlog of 1 asks the OS to
        // queue at most one pending connection.
        serverSocket = new ServerSocket(0, 1);
        port = serverSocket.getLocalPort();
        logger.info("Started a socket on port " + port);
        blockLink = new JavaBlockLink();
    }

    /**
     * Listens on a port of the range when it is enabled (the first free one), else on a port
     * chosen by the OS; with an SSL context, the kernel must connect over TLS.
     */
    public SocketBlockLink(PortRangeParams portRange, SSLContext sslContext) throws IOException {
        // A null SSL context gives a plain socket factory; otherwise connections must complete a
        // TLS handshake.
        ServerSocketFactory factory = sslContext != null ? sslContext.getServerSocketFactory() : ServerSocketFactory.getDefault();
        serverSocket = bindServerSocket(factory, portRange);
        port = serverSocket.getLocalPort();
        logger.info("Started a socket on port " + port);
        blockLink = new JavaBlockLink();
    }

    /**
     * Returns the first port in getRange order that binds. For example, with ports 10000 to 10002
     * and 10000 already taken, it returns a socket on 10001. Only BindException moves on to the
     * next candidate; other IOExceptions propagate at once. A null or disabled range falls back to
     * an OS-chosen port.
     */
    private static ServerSocket bindServerSocket(ServerSocketFactory factory, PortRangeParams portRange) throws IOException {
        if (portRange == null || !portRange.enabled) {
            return factory.createServerSocket(0, 1);
        }
        for (int candidate : portRange.getRange()) {
            try {
                return factory.createServerSocket(candidate, 1);
            } catch (BindException e) {
                logger.info("Can't use port " + candidate);
            }
        }
        // Reached only when every candidate raised BindException.
        throw new BindException(String.format("Failed to find usable port in range [%d, %d]", portRange.start, portRange.end));
    }

    public int getPort() {
        return port;
    }

    public JavaBlockLink getBlockLink() {
        return blockLink;
    }

    /**
     * Thrown by waitForConnection both on timeout and on any other accept failure, with the
     * original exception kept as cause.
     */
    public static class SecretKernelTimeoutException extends IOException {
        private static final long serialVersionUID = 1L;

        SecretKernelTimeoutException(String message, IOException cause) {
            super(message, cause);
        }
    }

    public boolean isConnected() { return blockLink.hasSocket(); }

    public void waitForConnection(int timeout) throws IOException {
        // The timeout is in milliseconds; by ServerSocket rules, 0 means accept waits forever.
        serverSocket.setSoTimeout(timeout);
        final Socket socket;
        try {
            socket = serverSocket.accept();
        } catch (SocketTimeoutException e) {
            throw new SecretKernelTimeoutException("Subprocess did not connect in "+timeout+"ms, it probably crashed at startup. Check the logs.", e);
        } catch (IOException e) {
            throw new SecretKernelTimeoutException("Subprocess failed to connect, it probably crashed at startup. Check the logs.", e);
        }
        // TCP_NODELAY sends small messages immediately instead of batching them, and keep-alive
        // lets the OS probe an idle connection.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        blockLink.setSocket(socket);
    }

    public void flush() throws IOException {
        blockLink.flush();
    }

    public void sendRequest(Object command) throws IOException {
        blockLink.sendRequest(command);
    }

    public void sendNullCommand() throws IOException {
        blockLink.sendNullCommand();
    }

    public void receiveNullCommand() throws IOException {
        blockLink.receiveNullCommand();
    }

    public <TResp> TResp receiveResponse(Class<? extends TResp> clazz) throws IOException {
        return blockLink.receiveResponse(clazz);
    }

    public String receiveStringResponse() throws IOException {
        return blockLink.receiveStringResponse();
    }

    public <TResp> TResp receiveJsonResponse(Class<? extends TResp> clazz) throws IOException {
        return blockLink.receiveJsonResponse(clazz);
    }

    public <TResp> TResp receiveJsonResponse(TypeToken<? extends TResp> clazz) throws IOException {
        return blockLink.receiveJsonResponse(clazz);
    }

    public void sendStream(InputStream stream, int maxChunkSize) throws IOException {
        blockLink.sendStream(stream, maxChunkSize);
    }

    public void receiveStream(OutputStream stream, int maxChunkSize) throws IOException {
        blockLink.receiveStream(stream, maxChunkSize);
    }

    @Override
    public void close() throws IOException {
        // Keeps only the last error. If both closes fail, the server socket's error is thrown and
        // the block link's error is only logged.
        IOException closeError = null;
        try {
            blockLink.close();
            logger.info("Closed socket");
        } catch (IOException e) {
            logger.warn("Failed to close socket", e);
            closeError = e;
        }
        try {
            serverSocket.close();
            logger.info("Closed serverSocket");
        } catch (IOException e) {
            logger.warn("Failed to close serverSocket", e);
            closeError = e;
        }
        if (closeError != null) {
            throw closeError;
        }
    }

    /**
     * Each call returns a new interaction bound to the same block link.
     */
    protected <TResp> SocketBlockLinkInteraction<TResp> newInteraction() {
        return new SocketBlockLinkInteraction<TResp>(blockLink);
    }

    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("dku.block.link");
}
