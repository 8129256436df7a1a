/*
 * Runs one attempt of a continuous activity as a kernel process and supervises it until the run
 * ends or is stopped. run() creates an API ticket, builds the kernel in a per-attempt log
 * directory and starts it, then posts a run query over the kernel's API client and waits for the
 * answer. While the kernel is starting it is registered in a static map, so other code can find it
 * by the activity's unique id. Progress is written to status.json as starting, running, done or
 * failed; stop() writes aborted, and after that run() skips its own done and failed writes. run()
 * and stop() share the aborted flag and the kernel field under the object's monitor, so a stop
 * either prevents the start or aborts the kernel and then kills its process tree.
 */
package com.daltetra.dip.dataflow.streaming.slave;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.autorestart.AutoRestartingProcessRunner;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * attemptId, which is used below but not declared here, comes from AutoRestartingProcessRunner.
 */
public class ContinuousActivityRunner extends AutoRestartingProcessRunner {
    private final String runId;

    private final DSSAuthCtx authCtx;
    private final ContinuousActivity activity;

    private @Autowired APITicketService apiTicketService;
    private @Autowired TransactionService transactionService;
    private @Autowired RecipesDAO recipesDAO;
    private @Autowired ComputableFromRefService computableFromRefService;
    private @Autowired NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

    private ContinuousActivityKernel kernel;

    private File jobDir;

    /**
     * stop() and run() both read this outside the monitor, so it is volatile. It is set only
     * inside synchronized (this), together with the kernel check.
     */
    private volatile boolean aborted = false;

    /**
     * Keyed by getActivityUniqueId(). An entry exists only while kernel.start() runs.
     * getStartingKernel() exposes it, and stop() polls it before sending the abort.
     */
    private static Map<String, ContinuousActivityKernel> startingKernels = Maps.newConcurrentMap();

    public ContinuousActivityRunner(DSSAuthCtx authCtx, ContinuousActivity activity, String runId) {
        this.activity = activity;
        this.authCtx = authCtx;
        this.runId = runId;

        // The runner is built with new rather than by Spring, so the @Autowired fields stay null
        // until this call fills them.
        SpringUtils.getInstance().autowire(this);
    }

    private String getActivityUniqueId() {
        // Keys startingKernels and names the API ticket. For example, project P, recipe R, run 7
        // and attempt 2 give "P.R.7 .2".
        return activity.projectKey + "." + activity.recipeId + "." + this.runId + " ." + this.attemptId;
    }

    @Override
    public void run() throws Exception {
        logger.info("Running CA runner");

        boolean wasStarted = false;

        String activityUniqueId = getActivityUniqueId();

        // Gives one directory per attempt, e.g. streaming-logs/P/R/runs/run-7/attempt-2. It holds
        // status.json, error.json and the kernel's files.
        jobDir = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId, "runs", "run-" + runId, "attempt-" + attemptId);
        File statusFile = new File(jobDir, "status.json");
        JSON.prettyToFile("starting", statusFile);
        // The ticket is created before the try, so the finally block can always expire it. Its
        // secret reaches the kernel through the run query.
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "continuous_activity:" + activityUniqueId, this);

        try {
            DKUFileUtils.mkdirs(jobDir);

            // Checking aborted and assigning kernel under the same lock as stop() leaves two
            // outcomes. Either stop() sees no kernel and this check returns, or stop() sees the
            // kernel and aborts it.
            synchronized (this) { // Synchronize for interaction with stop()
                if (aborted) { /* don't even try to start */
                    logger.info("Skipping activity as it has been aborted before it was started.");
                    // The return still goes through finally, which expires the ticket. kernel is
                    // null here, so nothing is killed.
                    return;
                }

                kernel = new ContinuousActivityKernel(activityUniqueId, jobDir);
            }

            // The finally below removes the entry even if start() throws, so a failed start leaves
            // no stale kernel behind.
            startingKernels.put(activityUniqueId, kernel);

            try {
                kernel.start();
            } finally {
                startingKernels.remove(activityUniqueId);
            }

            // From here on, failures are reported as BackendDiedException instead of
            // BackendStartFailedException.
            wasStarted = true;
            Thread currentThread = Thread.currentThread();
            if (currentThread instanceof FutureThread) {
                ((FutureThread) currentThread).clearScenarioRunContext();
            }

            // Carries the activity definition, the attempt, the ticket secret and the initiator's
            // auth context to the kernel.
            RPCModel.RunQuery ssq = new RPCModel.RunQuery();
            ssq.definition = activity;
            ssq.attemptId = this.attemptId;
            ssq.ticketSecret = ticket.getSecret();
            ssq.initiatorAuthContext = this.authCtx;

            JSON.prettyToFile("running", statusFile);

            // Outputs are about to be built: remove them from the never-built cache
            try (Transaction tr = transactionService.beginRead()) {
                SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(activity.projectKey, activity.recipeId);
                for (SerializedRecipe.RecipeOutput output : recipe.getFlatOutputs()) {
                    FlowComputable target = computableFromRefService.get(activity.projectKey, output.ref);
                    ITaggingService.TaggableType type = target.getType().toTaggableType();
                    AnyLoc resolved = DatasetLocUtils.resolveFull(target.getFullId());
                    TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(resolved.getProjectKey(), type, resolved.getId());
                    neverBuiltComputablesCacheService.remove(ref);
                }
            } catch (Exception e) {
                logger.warn("Failed to mark outputs as built", e);
            }
            // Blocks until the kernel answers. A non-null SerializedError means the run failed on
            // the kernel side; it is saved to error.json and rethrown below.
            SerializedError err = kernel.apiClient.postObject("/cak/pintercom/run", SerializedError.class, ssq);
            // Don't overwrite the aborted status
            if (!aborted) {
                JSON.prettyToFile("done", statusFile);
            }
            kernel.killNoWaitNoException(true); // kill while the apiticket is still valid (ie before apiTicketService.expireTicket in finally).
            if (err != null) {
                JSON.prettyToFile(err, new File(jobDir, "error.json"));
                throw new APIError.SerializedErrorException(err);
            }
            // The return code is checked only if the process has already exited. An exit code
            // other than zero turns into an exception.
            if (kernel.isFinished() && kernel.getReturnCode() != 0) {
                throw new Exception("Process exited with code " + kernel.getReturnCode());
            }
        } catch (Exception e) {
            logger.error("Failure during kernel run (wasStarted=" + wasStarted + ")", e);
            if (!aborted) {
                JSON.prettyToFile("failed", statusFile);
            }

            // wasStarted picks the exception type. Both exceptions carry the kernel's log tail,
            // which is null if the kernel was never created.
            if (!wasStarted) {
                throw new BackendStartFailedException("Backend died before start", e, getLogTail());
            } else {
                // any error after the process has started
                throw new BackendDiedException("Backend died while running", e, getLogTail());
            }
        } finally {
            // Runs on every path, including the early return on abort, so the ticket never
            // outlives the run.
            apiTicketService.expireTicket(ticket);

            if (kernel != null) {
                try {
                    kernel.killWithoutMercy(); // Be sure to kill properly this time
                } catch (Throwable t2) {
                    logger.error("Failed to kill kernel", t2);
                }
            }
        }
    }

    @Override
    public SmartLogTail getLogTail() {
        // Returns null until run() has created the kernel. getPid() follows the same rule.
        if (kernel != null) {
            return kernel.getLogTail();
        }
        return null;
    }

    @Override
    public Integer getPid() {
        if (kernel != null) {
            return kernel.getPid();
        }
        return null;
    }

    @Override
    public void stop() {
        logger.info("Stopping continuous activity runner: sending abort signal");

        // Read before taking the lock, so only the first stop() call writes the aborted status.
        boolean alreadyAborted = this.aborted;
        boolean noKernel;

        synchronized (this) { // synchronize with run()
            this.aborted = true;
            noKernel = this.kernel == null;
        }

        // Only write the aborted status once
        if (!alreadyAborted) {
            try {
                JSON.prettyToFile("aborted", new File(jobDir, "status.json"));
            } catch (IOException e) {
                logger.warn("Unable to write aborted status", e);
            }
        }

        // With no kernel yet, run() will see aborted and skip the start, so there is nothing to
        // signal or kill.
        if (noKernel) {
            return;
        }

        String activityUniqueId = getActivityUniqueId();
        try {
            // Waits up to 10 × 250 ms = 2.5 s for kernel.start() to return, which drops the entry
            // from startingKernels. After that it sends the abort anyway and logs a warning.
            int count = 0;
            while (startingKernels.containsKey(activityUniqueId) && count < 10) {
                Thread.sleep(250);
                count++;
            }
            if (startingKernels.containsKey(activityUniqueId)) {
                logger.warn("CA kernel is still in starting mode while aborting.");
            }
            if (kernel.apiClient != null) {
                // Any failure here, timeout included, is only logged. The process-tree kill after
                // this block runs regardless.
                kernel.apiClient.postObject("/cak/pintercom/abort", 30000, Void.class, new Object());
            }
        } catch (Throwable t) {
            logger.warn("Failed to properly stop CA kernel. Will kill", t);
        }

        // Try to kill nicely first
        kernel.killTreeNoWaitNoException(true);
    }

    /**
     * Returns null once the kernel's start has returned or failed, or if no kernel with that id is
     * starting.
     */
    public static ContinuousActivityKernel getStartingKernel(String kernelId) {
        return startingKernels.get(kernelId);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.standard");
}
