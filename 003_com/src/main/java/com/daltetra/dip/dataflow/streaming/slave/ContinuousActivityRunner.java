/*
 * Runs one attempt of a continuous activity. It starts a separate kernel process, sends that
 * process the activity definition over HTTP and waits for the call to return. Along the way it
 * writes the attempt's state (starting, running, done, failed or aborted) to a status file under
 * the run's streaming-logs directory. run() and stop() can be called from different threads. They
 * share the kernel and aborted fields, guarded by the instance monitor, and a static map of
 * kernels that are still starting. An API ticket is created for each attempt, handed to the kernel
 * and expired when run() ends.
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

public class ContinuousActivityRunner extends AutoRestartingProcessRunner {
	private final String runId;
	private final DSSAuthCtx authCtx;
	private final ContinuousActivity activity;
	
	@Autowired
	private APITicketService apiTicketService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private ComputableFromRefService computableFromRefService;

    @Autowired
    private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
	
	private ContinuousActivityKernel kernel;
	private File jobDir;

	/**
	 * Volatile so that run() sees an abort set by stop() on another thread, including the reads
	 * outside the synchronized block.
	 */
	private volatile boolean aborted = false;

	/**
	 * Shared by all runners and keyed by getActivityUniqueId(). An entry exists only while that
	 * kernel's start() call is in progress.
	 */
	private static Map<String, ContinuousActivityKernel> startingKernels = Maps.newConcurrentMap();
	
	public ContinuousActivityRunner(DSSAuthCtx authCtx, ContinuousActivity activity, String runId) {
		super();
		this.activity = activity;
		this.authCtx = authCtx;
		this.runId = runId;
		SpringUtils.getInstance().autowire(this);
	}

	private String getActivityUniqueId() {
		// The same string names the API ticket and keys startingKernels. stop() calls this method
		// again to find the entry, so both calls must produce the identical string.
		return activity.projectKey + "." + activity.recipeId + "." + runId + " ." + attemptId;
	}

	@Override
	public void run() throws Exception {
	    logger.info("Running CA runner");
	    boolean wasStarted = false;
		String activityUniqueId = getActivityUniqueId();
        jobDir = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId, "runs", "run-" + runId, "attempt-" + attemptId);
        File statusFile = new File(jobDir, "status.json");
        JSON.prettyToFile("starting", statusFile);
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "continuous_activity:" + activityUniqueId, this);
		try {
            DKUFileUtils.mkdirs(jobDir);
		    // This block pairs with the one in stop(). If stop() runs first, aborted is true here
		    // and no kernel is ever created. If this block runs first, stop() sees a non-null
		    // kernel and goes on to abort it.
		    synchronized (this) {
                if (aborted) {
                    logger.info("Skipping activity as it has been aborted before it was started.");
                    return;
                }
                kernel = new ContinuousActivityKernel(activityUniqueId, jobDir);
		    }
		    // The kernel is published while start() runs so that getStartingKernel can find it.
		    // The finally block removes it even when start() throws, which ends stop()'s polling
		    // loop.
		    startingKernels.put(activityUniqueId, kernel);
		    try {
			kernel.start();
		    } finally {
			startingKernels.remove(activityUniqueId);
		    }
		    // From here on, a failure is reported as BackendDiedException rather than
		    // BackendStartFailedException.
		    wasStarted=true;
		    Thread t = Thread.currentThread();
            if (t instanceof FutureThread) {
                ((FutureThread<?>) t).clearScenarioRunContext();
            }
			// The ticket secret lets the kernel act with this attempt's ticket. The ticket becomes
			// unusable once the finally block expires it.
			RPCModel.RunQuery ssq = new RPCModel.RunQuery();
			ssq.definition = activity;
			ssq.attemptId = attemptId;
			ssq.ticketSecret = ticket.getSecret();
			ssq.initiatorAuthContext = authCtx;
			JSON.prettyToFile("running", statusFile);

			/* Mark stream outputs as built so that they do not appear as *|never|* in API calls */
			try (Transaction tr = transactionService.beginRead()) {
                // Each flat output of the recipe is resolved to a taggable reference and removed
                // from the never-built cache. Any exception here is only logged and does not stop
                // the run.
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

			// Blocks until the kernel's run endpoint answers. A non-null SerializedError means the
			// activity reported a failure.
			SerializedError err = kernel.apiClient.postObject("/cak/pintercom/run", SerializedError.class, ssq);
			// Skipped after an abort so the "aborted" status written by stop() is not overwritten.
			if (!aborted) {
				JSON.prettyToFile("done", statusFile);
			}
			kernel.killNoWaitNoException(true);
			if (err != null) {
				JSON.prettyToFile(err, new File(jobDir, "error.json"));
				throw new APIError.SerializedErrorException(err);
			} else if (kernel.isFinished() && kernel.getReturnCode() != 0) {
				throw new Exception("Process exited with code " + kernel.getReturnCode());
			}
		} catch (Exception e) {
			logger.error("Failure during kernel run (wasStarted=" + wasStarted + ")", e);
			if (!aborted) {
				JSON.prettyToFile("failed", statusFile);
			}
			if (!wasStarted) {
				throw new BackendStartFailedException("Backend died before start", e, getLogTail());
			} else {
				throw new BackendDiedException("Backend died while running", e, getLogTail());
			}
		} finally {
			apiTicketService.expireTicket(ticket);
			if (kernel != null) {
			    try {
	                kernel.killWithoutMercy();
			    } catch (Throwable t) {
			        logger.error("Failed to kill kernel", t);
			    }
			}
		}

	}
	
	@Override
	public SmartLogTail getLogTail() {
		if (kernel != null) {
			return kernel.getLogTail();
		}
		return null;
	}
	
	@Override
	public Integer getPid() {
		if (kernel != null) {
			return kernel.getPid();
		} else {
			return null;
		}
	}

	/**
	 * Writes the aborted status once. If a kernel exists, it waits up to about 2.5 s (10 polls of
	 * 250 ms) for the kernel to leave the starting state, then requests a graceful abort. Finally
	 * it kills the process tree, whether or not the abort request succeeded.
	 */
	@Override
	public void stop() {
		logger.info("Stopping continuous activity runner: sending abort signal");
		// Read before aborted is set, so only the first call to stop() writes the status file.
		final boolean alreadyAborted = this.aborted;
		final boolean noKernel;
		synchronized (this) {
			aborted = true;
			noKernel = kernel==null;
		}
		if (!alreadyAborted) {
			try {
				JSON.prettyToFile("aborted", new File(jobDir, "status.json"));
			} catch (IOException e) {
				logger.warn("Unable to write aborted status", e);
			}
		}

		// No kernel means run() either has not reached kernel creation or will skip it, so there
		// is no process to stop.
		if (noKernel) return;
		String activityUniqueId = getActivityUniqueId();

		try {
			/* Wait a bit for the kernel to leave the starting state */
			int count = 0;
			while (startingKernels.containsKey(activityUniqueId) && count<10) {
				Thread.sleep(250);
				count++;
			}

			if (startingKernels.containsKey(activityUniqueId)) {
				logger.warn("CA kernel is still in starting mode while aborting.");
			}

			// we have a kernel and try to ask him to shut down gracefully
			if (kernel.apiClient != null) {
				// 30s read timeout for the graceful abort request
				kernel.apiClient.postObject("/cak/pintercom/abort", 30000, Void.class, new Object());
			}
		} catch(Throwable t){
			logger.warn("Failed to properly stop CA kernel. Will kill",t);
		}
		// Runs even after a successful graceful abort, so the kernel's whole process tree is
		// always signalled.
		kernel.killTreeNoWaitNoException(true);
	}
	/**
	 * Returns null once start() has completed or failed, because the entry is removed in either
	 * case.
	 */
	public static ContinuousActivityKernel getStartingKernel(String kernelId) {
		return startingKernels.get(kernelId);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.webapps.standard");
}
