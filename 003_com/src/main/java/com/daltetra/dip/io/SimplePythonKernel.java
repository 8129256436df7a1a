/*
 * Contract for a Python kernel reached through a JavaBlockLink: callers configure it with the
 * with-methods, start it (start returns once it is ready) and close it, and can read its logs,
 * ticket and auth context.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface SimplePythonKernel extends AlivenessCheckableAndClosable {
    String getId();
    JavaBlockLink getLink();
    /**
     * The asynchronous link is always taken from the current synchronous link.
     */
    default JavaBlockLink.AsyncJavaLink getAsyncLink()  { return getLink().getAsyncLink(); }
    AuthCtx getAuthCtx();

    /** Starts the Python kernel. Return once it is ready for execution. */
    void start() throws IOException, CodedException, InterruptedException;
    String getType();
    @Override
    void close() throws IOException;

    SimplePythonKernel withReadablePaths(List<String> readablePaths);
    SimplePythonKernel withExecutionPath(String executionPath);
    SimplePythonKernel withExtraEnv(Map<String, String> extraEnv);
    void appendKernelLogsToLogFile(File outLog) throws FileNotFoundException;
    void appendKernelLogsToSubscription(DKUtils.LineSubscription subscription);
    DKUtils.SmartLogTailBuilder getSmartLogTailBuilder();
    APITicketService.Ticket getTicket();
}
