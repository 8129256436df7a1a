/*
 * Adds a shared-secret handshake and an acknowledgement call on top of the socket link. After
 * construction, waitForProcess must run first: it accepts the kernel's connection and requires the
 * kernel's first string message to equal the secret. acknowledgeLastCall then sends an optional
 * task and reads an AcknowledgeResponse. A null or not-ok reply becomes an exception, which gets
 * the kernel's log tail attached and is rethrown through the kernel.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class SecretProtectedKernelLink extends SocketBlockLink {

    private final String secret;
    public SecretProtectedKernelLink(String secret) throws IOException {
        super();
        this.secret = secret;
    }

    public SecretProtectedKernelLink(String secret, PortRangeParams portRange, SSLContext sslContext) throws IOException {
        super(portRange, sslContext);
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * The timeout is in milliseconds and covers only the accept. The secret is compared once, on
     * the first string received, and any other reply throws SecurityException.
     */
    public void waitForProcess(int timeout) throws IOException {
        waitForConnection(timeout);
        String responseSecret = receiveStringResponse();
        if (secret.equals(responseSecret)) {
            logger.info("Connected to kernel");
        } else {
            throw new SecurityException("Kernel didn't reply with the secret.");
        }
    }

    public void waitForProcess() throws IOException {
        waitForProcess(60000); // one minute
    }

    /**
     * Serialized as the request body; its only content is the task name.
     */
    public static class AcknowledgeRequest {
        public final String task;

        public AcknowledgeRequest(String task) {
            this.task = task;
        }
    }

    /**
     * Filled from the kernel's reply; when ok is false, error is handed to the thrown
     * SocketBlockLinkKernelException.
     */
    public static class AcknowledgeResponse {
        public boolean ok;
        public long count;

        public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
        public String reason;
    }

    /**
     * @param errorMessage message of the exception thrown if the kernel returns nothing or reports a failure
     */
    public AcknowledgeResponse acknowledgeLastCall(DSSKernelBase kernel, String task, String errorMessage) throws IOException {
        try {
            SocketBlockLinkInteraction<AcknowledgeResponse> interaction = newInteraction();
            interaction.withExceptionIfNullMessage(errorMessage);
            // A null or blank task sends no request, so the interaction only waits for the
            // kernel's response.
            if(StringUtils.isNotBlank(task)) {
                interaction.withRequest(new AcknowledgeRequest(task));
            }
            interaction.expectsObject(AcknowledgeResponse.class);
            // get() blocks until the asynchronous exchange finishes, so this method returns or
            // throws synchronously.
            AcknowledgeResponse resp = interaction.executeAsync().get();
            logger.info("Got acknowledgment : " + (resp == null ? "null" : JSON.pretty(resp)));

            if (resp == null) {
                throw new SocketBlockLinkIOException("Failed to get ack", null);
            } else if (!resp.ok) {
                throw new SocketBlockLinkKernelException(errorMessage, resp.error);
            } else {
                return resp;
            }
        } catch (SocketBlockLinkException e) {
            // The kernel's log tail is attached before rethrowing. maybeRethrowAsProcessDied picks
            // the exception that is actually thrown.
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        }
    }

    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("dku.link.secret_protected");
}
