/*
 * Runs a snippet of Python code supplied at call time as a runnable inside a future thread.
 * compute creates an API ticket for the owner and registers this future under it. It also pushes
 * an abort hook, so aborting the future aborts work tied to the ticket. It then builds an
 * InlinePythonDSSRunnable and runs it in the context directory. Whatever the outcome, the future
 * is deregistered and the ticket expired. getLog reads the runnable's log tail only once compute
 * has created it.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * This represents executing on-the-fly python code as a python runnable
 */
public class InlinePythonDSSRunnableThread extends SimpleFutureThread<DSSRunnableResult> {
    private final File contextDir;
    private final String projectKey;
    private final LoadedInlinePythonRunnable loaded;
    private final String code;
    private final CodeEnvSelection envSelection;
    private final APITicketService apiTicketService;

    /**
     * Set only inside compute, so it is null before the run starts; getLog checks for that.
     */
    private @Nullable InlinePythonDSSRunnable runnable;

    public InlinePythonDSSRunnableThread(
            AuthCtx authCtx,
            String code,
            PythonRunnableDesc desc,
            CodeEnvSelection envSelection,
            String projectKey,
            File contextDir,
            APITicketService apiTicketService) {
        super(authCtx);
        this.code = code;
        this.envSelection = envSelection;
        loaded = new LoadedInlinePythonRunnable(desc);
        this.projectKey = projectKey;
        this.contextDir = contextDir;
        this.apiTicketService = apiTicketService;
    }

    @Override
    protected DSSRunnableResult compute() throws Exception {
        APITicketService.Ticket ticket = apiTicketService.createTicket(owner, "dss_macro:inline", this);
        apiTicketService.registerFutureUsingTicket(ticket, this);
        // The hook is popped when the try block exits, so an abort reaches the ticket only while
        // the runnable is being built or run.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                apiTicketService.abortFutureUsingTicket(ticket);
            }
        })) {
            runnable = new InlinePythonDSSRunnable(owner, projectKey, loaded, envSelection,
                    code);
            // The ticket is handed to the runnable so that its work can be tied to this future for
            // aborting.
            return runnable.run(contextDir, ticket);
        } finally {
            // Runs on success or failure, after try-with-resources has already closed the abort
            // hook, so the ticket stops being usable once the run ends.
            apiTicketService.deregisterFutureUsingTicket(ticket, this);
            apiTicketService.expireTicket(ticket);
        }
    }

    @Override
    public SmartLogTail getLog() {
        return runnable == null ? null : runnable.getLogTail();
    }

    @Override
    public FuturePayload getPayload() {
        FuturePayload fp = new FuturePayload();
        fp.displayName = "Running inline Python";
        return fp;
    }
}
