/*
 * Runs build jobs from start to finish. startJob and startJobPreview create a session and register
 * it in allJobs, then queue a task on a bounded job queue. On a worker thread that task acquires
 * an execution kernel, starts a session on it and resolves the job. A preview run then waits for
 * the user to confirm, and every run ends with run_fully, post-job checks and cleanup. While a job
 * runs, the kernel calls back for status updates, activity start and end, and build permits, which
 * a constrained lock grants under limits rebuilt on each settings or connections change event.
 * allJobs is guarded by this service's monitor and each session's fields by the session's own
 * monitor. The abortNotified flag decides whether abort_NT or the worker thread releases the
 * kernel and removes the session.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.JobTicketUtils;
import com.daltetra.dip.dataflow.graph.utils.GraphSerializerCommon;
import com.daltetra.dip.dataflow.jobrunner.JobBackendLoggingContext;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.SerializedJob;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobStatus;
import com.daltetra.dip.dataflow.kernel.Model;
import com.daltetra.dip.dataflow.kernel.master.locking.BalancedPrioritizationStrategy;
import com.daltetra.dip.dataflow.kernel.master.locking.ConstrainedLock;
import com.daltetra.dip.dataflow.kernel.master.locking.Permit;
import com.daltetra.dip.dataflow.kernel.master.locking.PermitStatus;
import com.daltetra.dip.dataflow.kernel.master.postactions.PostJobActionsHandler;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.plugins.model.CustomCodeRecipeDesc;
import com.daltetra.dip.processes.AbstractCGroupHelper;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ProcessResourceUsageMonitor;
import com.daltetra.dip.resourceusage.WithMaybePid;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.intercom.t.JobsIntercomController;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ActivityDoneEvent;
import com.daltetra.dip.server.notifications.backend.ActivityStartedEvent;
import com.daltetra.dip.server.notifications.backend.JobDoneEvent;
import com.daltetra.dip.server.notifications.backend.JobStartedEvent;
import com.daltetra.dip.server.notifications.backend.JobStatusUpdatedEvent;
import com.daltetra.dip.server.services.CachesPreloadingService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.LocalProcessResourceUsageService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Singleton service. The constructor reads only static configuration, because the injected fields
 * below are not yet set while it runs.
 */
@Service
public class BuildService {
	
	@Autowired private JobKernelsManager kernelsManager;
	
	@Autowired private ReadWriteJobsInternalDB dbService;

	/**
	 * Used to detect jobs whose builds clash with builds already under way. It is updated as
	 * activities start and finish, and when a session is removed.
	 */
	@Autowired private BuildState buildState;

	@Autowired private PubSubService pubSub;
	
	@Autowired private DatasetsDAO datasetsDAO;
	
	@Autowired private RecipesDAO recipesDAO;

	@Autowired private SavedModelsDAO savedModelsDAO;

    @Autowired private ManagedFolderDAO managedFolderDAO;
	
	@Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

	@Autowired private GeneralSettingsService generalSettingsService;

	@Autowired private ConnectionsDAO connectionsDAO;
	
	@Autowired private TransactionService transactionService;
	
	@Autowired private FlowGraphService graphService;
	
	@Autowired private MetricsLaunchService metricsLaunchService;

	@Autowired private APITicketService apiTicketService;
	
	@Autowired private ImpersonationResolverService impersonationService;

	/**
	 * Optional bean and may be null. listAllRunningJobs checks for null before asking it for
	 * per-process CPU and memory snapshots.
	 */
	@Autowired(required = false) private LocalProcessResourceUsageService localProcessResourceUsageService;

	@Autowired private CachesPreloadingService cachesPreloadingService;

	/**
	 * Grants build permits to activities. Its prioritization is fixed in the constructor, and its
	 * scheduling constraint policy is replaced each time refreshActivityRunLimits runs.
	 */
	ConstrainedLock<ActivityRunRequest> activityConstrainedLock = new ConstrainedLock<>();

	public BuildService() {
		activityConstrainedLock.setPrioritizationStrategy(new BalancedPrioritizationStrategy<>(10));

		// Timeouts in milliseconds for the commands sent to the kernel. Every one except abort
		// defaults to Integer.MAX_VALUE, so by default those calls wait with no practical bound.
		sessionAbortTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.abort.timeoutMs", DEFAULT_SESSION_ABORT_TIMEOUT_MS);
		stopSessionTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.stopSession.timeoutMs", Integer.MAX_VALUE);
		resolveJobTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.resolveJob.timeoutMs", Integer.MAX_VALUE);
		runFullyTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.runFully.timeoutMs", Integer.MAX_VALUE);
		
		startSessionTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.startSession.timeoutMs", Integer.MAX_VALUE);
		GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
		// The queue has a thread count taken from the settings and a task capacity that defaults
		// to 10000. The thread count is changed later through updatePoolSize whenever the settings
		// change.
		int capacity = ApplicationConfigurator.getParams().getIntParam("dku.jobs.queue.capacity", 10000);
		int max = getMaxJekCount(generalSettings);

		executor = new JobTaskQueue<>("dku.jobs.queue.thread-", max, capacity);

		// Reports how many job tasks are queued but not yet running.
		DSSMetrics.registry().register("dku.jobs.pending", new Gauge<Long>() {
			@Override
			public Long getValue() {
				return (long) executor.getQueuedTasksCount();
			}
		});
	}
	
	/**
	 * Called from refreshSettings so that a change to the running-jobs limit resizes the live
	 * queue without a restart.
	 */
	private void updatePoolSize(int maxRunningJobs) {
	    executor.setMaxThreads(maxRunningJobs);
	}


	/**
	 * Synchronized because allJobs is a plain HashMap that is written from submit, abort and
	 * cleanup threads.
	 */
	private synchronized JobSession getJobSession(String projectKey, String jobId) {
	    return allJobs.get(new JobKey(projectKey, jobId));
	}
	
	/**
	 * Uses the job-kernel limit when it is positive and falls back to the activity limit
	 * otherwise. For example, jekSettings.maxRunningJobs = 0 with maxRunningActivities = 5 gives
	 * 5, and if both are negative the result is clamped to 0.
	 */
	private int getMaxJekCount(GeneralSettingsDAO.GeneralSettings generalSettings) {
	    int maxRunningJobs = generalSettings.jekSettings.maxRunningJobs;

	    if (maxRunningJobs <= 0) {
	        maxRunningJobs = generalSettings.maxRunningActivities;
	    }

	    return Math.max(maxRunningJobs, 0);
	}
	
	/**
	 * Counts over the copy made by getAllJobs, so sessions added or removed during the count do
	 * not disturb the iteration.
	 */
	public long getJobWithStateCount(JobState state) {
	    return getAllJobs().stream()
	        .filter(x -> x.state == state)
	        .count();
	}
			
	/**
	 * Copies the active sessions while holding this service's lock, so the caller can iterate the
	 * returned list without holding it.
	 */
	public List<JobSession> getActiveSessions() {
	    List<JobSession> sessions = new ArrayList<>();

	    synchronized (this) {
	        for (JobSession js : this.allJobs.values()) {
	            if (js.state.isActive()) {
	                sessions.add(js);
	            }
	        }
	    }

	    return sessions;
	}

	/**
	 * Returns false when no session is registered for the key. Otherwise it asks both the
	 * preview-confirmation future and the task future to cancel with interruption. A preview that
	 * is blocked waiting for confirmation then stops waiting with an exception.
	 */
	public synchronized boolean cancelJob(String projectKey, String jobId) {
	    JobSession session = allJobs.get(new JobKey(projectKey, jobId));
	    if (session == null) { 
	    	return false; 
    	}
	    
	    session.validatedPreviewFuture.cancel(true);
	    session.future.cancel(true);
	    return true;
	}
		
	/**
	 * Loads the run limits and pool size once at startup, then reloads them whenever general
	 * settings or connections change. An IOException during a reload is only logged, so the
	 * previous limits stay in force.
	 */
	@PostConstruct
	public void init() throws Exception {
        logger.info("Init BuildService: open timestamps session");
        // refreshSettings reads settings and connections through DAOs, so it runs inside a read
        // transaction both here and in the event listener.
        try (Transaction t = transactionService.beginRead()) {
            refreshSettings();
        }
        DSSEventListener<DSSEvent> listener = new DSSEventListener<DSSEvent>() {
            @Override
            public void on(DSSEvent evt) {
                try (Transaction t = transactionService.beginRead()) {
                    refreshSettings();
                } catch (IOException e) {
                    logger.error("Unable to rebuild global limits", e);
                }
            }
        };
        pubSub.subscribe("general-settings-changed", listener);
        pubSub.subscribe("connections-changed", listener);
        logger.info("Done init BuildService");

		DSSMetrics.registry().register("dku.jobs.runningAlternate", new Gauge<Long>() {
			@Override
			public Long getValue() {
				return (long) getActiveSessions().size();
			}
		});

		// Counts permits in any state other than ACQUIRED across the active sessions. Each session
		// is locked while its buildPermits map is iterated, because that map is changed under the
		// same lock.
		DSSMetrics.registry().register("dku.jobs.activities.waitingForPermit", new Gauge<Long>() {
			@Override
			public Long getValue() {
				List<JobSession> sessions = getActiveSessions();
				long result = 0;
				for (JobSession activeSession : sessions) {
					synchronized (activeSession) {
						for (Permit<ActivityRunRequest> permit : activeSession.buildPermits.values()) {
							if (permit.getStatus().getState() != PermitStatus.PermitState.ACQUIRED) {
								result += 1;
							}
						}
					}
				}
				return result;
			}
		});
		// The complement of the gauge above: it counts only the permits currently in the ACQUIRED
		// state.
		DSSMetrics.registry().register("dku.jobs.activities.runningWithPermit", new Gauge<Long>() {
			@Override
			public Long getValue() {
				List<JobSession> sessions = getActiveSessions();
				long result = 0;
				for (JobSession activeSession : sessions) {
					synchronized (activeSession) {
						for (Permit<ActivityRunRequest> permit : activeSession.buildPermits.values()) {
							if (permit.getStatus().getState() == PermitStatus.PermitState.ACQUIRED) {
								result += 1;
							}
						}
					}
				}
				return result;
			}
		});
    }

	/**
	 * Rebuilds the activity limits first and then resizes the job queue, both from the same
	 * settings read.
	 */
	private void refreshSettings() throws IOException {
		GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
		refreshActivityRunLimits(generalSettings);
		updatePoolSize(getMaxJekCount(generalSettings));
	}

	public void invalidateKernels() {
	    kernelsManager.invalidateKernels();
	}

	/**
	 * Builds a new limiter from every known connection plus the general settings and swaps it into
	 * the lock. Permits requested after the swap are judged by the new limits.
	 */
	public void refreshActivityRunLimits(GeneralSettingsDAO.GeneralSettings generalSettings) throws IOException {
		Map<String, DSSConnection> connections = connectionsDAO.listUnsafe();

		ActivityRunLimiter limiter = new ActivityRunLimiter(connections, generalSettings);

		activityConstrainedLock.setSchedulingConstraintPolicy(limiter);
	}

	/**
	 * Map key made of project and job id. Equal job ids in different projects therefore map to
	 * different sessions.
	 */
	private static class JobKey {
	    final String jobId;
	    final String projectKey;

        public JobKey(String projectKey, String jobId) {
            this.projectKey = projectKey;
            this.jobId = jobId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            JobKey jobKey = (JobKey) o;
            return Objects.equals(jobId, jobKey.jobId) && Objects.equals(projectKey, jobKey.projectKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(jobId, projectKey);
        }
    }

	/**
	 * Default abort timeout of 30 seconds. The dku.jek.abort.timeoutMs parameter overrides it.
	 */
	public static final int DEFAULT_SESSION_ABORT_TIMEOUT_MS = 30000;
	private final int sessionAbortTimeoutMs;
	private static final int DEFAULT_COMMAND_TIMEOUT_MS = Integer.MAX_VALUE;
	private final int stopSessionTimeoutMs;
	private final int resolveJobTimeoutMs;
	private final int runFullyTimeoutMs;
	private final int startSessionTimeoutMs;

	private final JobTaskQueue<Void> executor;

	/**
	 * Guarded by this service's monitor. An entry is added in submitJob before the task is queued
	 * and removed only in removeSessionAndBuildState.
	 */
	private final Map<JobKey, JobSession> allJobs = new HashMap<>();

	/**
	 * Requires an attached kernel. It stops resource monitoring and then asks the kernel to stop
	 * the session. If that command fails, the kernel is killed rather than simply released.
	 */
	private void tryStopSession(JobSession session) {
		assert(session.kernel != null);
		
		stopResourceMonitoring(session);
		
		boolean stoppedProperly = false;
		try {
			session.kernel.executeCommand("stop_session", null, Void.class, stopSessionTimeoutMs);
			stoppedProperly = true;
		} catch(Exception e) {
			logger.error("Failed to properly stop session, destroying kernel", e);
		}

		// If abort_NT has already claimed the session, this method leaves the kernel for abort_NT
		// to destroy. Otherwise it sets isStopped so that any later abort becomes a no-op, which
		// keeps the kernel from being released twice.
		synchronized(session) {
			if(session.abortNotified) {
				logger.info("abort was notified, abort thread will release kernel");
				return;
			}
			
			session.isStopped = true;
		}

		// releaseKernel is used only after a clean stop_session. Any failure of that command leads
		// to releaseAndKillKernel instead.
		if(stoppedProperly) {
			kernelsManager.releaseKernel(session.kernel);
		} else {
			kernelsManager.releaseAndKillKernel(session.kernel);
		}
	    // Clearing the field lets the worker's finally block skip forceDestroySessionKernel after
	    // a normal stop.
	    session.kernel = null;
	}

	/**
	 * Takes the kernel as an argument because abort_NT captures it under the session lock and
	 * session.kernel may change afterwards. It always kills the kernel instead of returning it.
	 */
	private void forceDestroySessionKernel(JobSession session, JobExecutionKernelHandle kernel) {
		assert(kernel != null);
		
		stopResourceMonitoring(session);
	    
		kernelsManager.releaseAndKillKernel(kernel);
		session.kernel = null;
	}
	
	/**
	 * Does nothing when no monitor was started, which is the case when the job failed before a
	 * kernel was attached. If the wait for the monitor is interrupted, the interrupt flag is
	 * restored and completion is still reported.
	 */
	private void stopResourceMonitoring(JobSession session) {
		if (session.resourceUsageMonitor != null) {
			try {
				session.resourceUsageMonitor.finish(true);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.warn("Interrupted while waiting for resource usage monitor to finish");
			}
			session.cru.reportCompleteNoFail();
		}		
	}

	/**
	 * Marks the job FAILED, records the conflicting builds so they appear in the written status,
	 * persists the state and then stops the kernel session normally.
	 */
	private void handleIncompatibilities(JobSession session, Set<BuildState.BeingBuilt> incompatible) {
		logger.warn("Job is incompatible with build state: " + JSON.log(incompatible));
		session.log("Job is incompatible with build state: " + JSON.log(incompatible));
		assert(incompatible != null);
		synchronized (session) {
			session.transitionToState(JobState.FAILED);
			dbService.tryUpdateJob(session.projectKey, session.jobId, System.currentTimeMillis(), session.state, 0);
			session.incompatibilities = incompatible;
			session.diskWriteStatus(session.getLastKnownStatus());
		}
		tryStopSession(session);
	}

	/**
	 * Removes the entry, the build-state record and the API ticket under this service's lock. Only
	 * then does it release every permit still held under the session's lock. The two locks are
	 * taken one after the other, never nested. Releasing all remaining permits frees lock capacity
	 * even for activities that never called onReleaseBuildPermit. Post-job actions run last, after
	 * the job is no longer listed.
	 */
	private void removeSessionAndBuildState(JobSession session) {
		synchronized(this) {
			JobKey key = new JobKey(session.projectKey, session.jobId);
			logger.info("Removing jobId '" + key.jobId + "' from job list");
			allJobs.remove(key);
			buildState.removeJob(session.projectKey, session.jobId);
			buildState.dump();
			if(session.apiTicket != null) {
				apiTicketService.expireTicket(session.apiTicket);
			}
		}

		synchronized (session) {
			for (Permit<ActivityRunRequest> permit : session.buildPermits.values()) {
				permit.release(); // make sure releasing
			}
		}
		
		SpringUtils.getBean(PostJobActionsHandler.class).onEndOfJob(session.projectKey, session.jobId);
	    
	}

	/**
	 * Collects, for each recipe of the activity, its per-recipe activity limit, tags, plugin
	 * resource keys and type. A recipe that cannot be found still adds its type, plus a Recipe
	 * entry with a limit of 0. For example, an activity with a found custom-code recipe and a
	 * missing recipe yields two Recipe entries, one with the stored limit and one with 0, and
	 * resource keys from the first only.
	 */
	private ActivityRunRequest createActivityRunRequest(String jobProjectKey, String jobId, SerializedJobActivity activity, String userIdentifier) throws IOException {
		Set<ActivityRunRequest.Recipe> recipes = Sets.newHashSet();
		Set<String> recipeTypes = Sets.newHashSet();
		Set<String> tags = Sets.newHashSet();
		Set<String> resourceKeys = Sets.newHashSet();
		for (SerializedJobActivity.Recipe jobRecipe : activity.recipes) {

			int maxRunningActivities = 0;
			SerializedRecipe serializedRecipe = recipesDAO.getOrNullUnsafe(jobRecipe.projectKey, jobRecipe.name);
			if (serializedRecipe != null) {
				maxRunningActivities = serializedRecipe.maxRunningActivities;
				tags.addAll(serializedRecipe.tags);
				RecipeDesc recipeDesc = RecipeRegistry.getMeta(serializedRecipe).getRecipeDesc();
				if (recipeDesc instanceof CustomCodeRecipeDesc) {
					resourceKeys.addAll(((CustomCodeRecipeDesc) recipeDesc).resourceKeys);
				}
			}
			recipes.add(new ActivityRunRequest.Recipe(jobRecipe.projectKey, jobRecipe.name, maxRunningActivities));
			recipeTypes.add(jobRecipe.type);
		}
		return new ActivityRunRequest(jobProjectKey, jobId, userIdentifier, recipes, recipeTypes, tags, resourceKeys, extractInvolvedConnections(activity));
	}

	/**
	 * Gathers the connection names of every source and target dataset into a set. Datasets that
	 * cannot be found, or that have no connection, are skipped. A source and a target on the same
	 * connection give one name.
	 */
	private Set<String> extractInvolvedConnections(SerializedJobActivity activity) throws IOException {
		Set<String> result = Sets.newHashSet();
		for (SerializedJobActivity.Source src : activity.sources) {
			SerializedDataset sd = datasetsDAO.getOrNull(src.projectKey, src.datasetName);
			if(sd != null) {
	            String connectionName = sd.getParams().getConnection();
	            if(connectionName != null) {
	                result.add(connectionName);
	            }
			}
		}
		for (SerializedJobActivity.Target tg : activity.targets) {
			SerializedDataset sd = datasetsDAO.getOrNull(tg.projectKey, tg.datasetName);
			if(sd != null) {
	            String connectionName = sd.getParams().getConnection();
	            if(connectionName != null) {
	                result.add(connectionName);
	            }
			}
		}
		return result;
	}

	/**
	 * Called by the kernel when an activity needs to run. It creates a permit, stores it in the
	 * session under its id and returns the id, which the kernel then passes to onWaitBuildPermit
	 * and onReleaseBuildPermit. It throws IllegalArgumentException if the job has no session.
	 */
	public String onAskBuildPermit(String jobProjectKey, String jobId, SerializedJobActivity activity) throws IOException {
		JobSession session = findSessionMand(jobProjectKey, jobId);
		String userIdentifier = session.authCtx.getIdentifier();
		ActivityRunRequest request = createActivityRunRequest(jobProjectKey, jobId, activity, userIdentifier);
		Permit<ActivityRunRequest> newPermit = activityConstrainedLock.newPermit(request);
		synchronized (session) {
			session.buildPermits.put(newPermit.getPermitId(), newPermit);
		}
		return newPermit.getPermitId();
	}

	/**
	 * acquire is called on every wait call. If the timeout ends with the permit still WAITING, the
	 * permit is released before the status is returned, so the request is not left pending between
	 * calls. An id that is not in the map, for example one already removed by
	 * onReleaseBuildPermit, reports RELEASED.
	 */
	public PermitStatus onWaitBuildPermit(String jobProjectKey, String jobId, String permitId, int timeoutMs) throws InterruptedException {
		JobSession session = findSessionMand(jobProjectKey, jobId);
		Permit<ActivityRunRequest> permit;
		synchronized (session) {
			permit = session.buildPermits.get(permitId);	
		}
		if (permit != null) {
			permit.acquire();
			PermitStatus result = permit.await(timeoutMs);
			if (PermitStatus.PermitState.WAITING.equals(result.getState())) {
				permit.release();
			}
			return result;
		} else {
			return new PermitStatus(permitId, PermitStatus.PermitState.RELEASED);
		}
	}

	/**
	 * Removing the permit from the map makes later waits on the same id return RELEASED. A second
	 * release of the same id finds nothing and does nothing.
	 */
	public void onReleaseBuildPermit(String jobProjectKey, String jobId, String permitId) {
		JobSession session = findSessionMand(jobProjectKey, jobId);
		Permit<ActivityRunRequest> permit;
		synchronized (session) {
			permit = session.buildPermits.remove(permitId);
		}
		if(permit != null) {
			permit.release();
		}
	}
	
	/**
	 * Resolves the job on the kernel. If nothing needs building, the job goes straight to DONE and
	 * the method returns without stopping the session, so the worker's finally block destroys the
	 * kernel. Otherwise the job moves to WAITING_CONFIRMATION and blocks until validateRunFully
	 * supplies the activities to skip, up to dku.jobs.preview.timeoutSeconds (600 by default).
	 */
	public void runPreview(JobSession session) throws Exception {
		logger.info("Starting to compute job preview");
		session.resolveStartTime = System.currentTimeMillis();

		Model.ResolveQuery rq = new Model.ResolveQuery(session.projectKey, session.jobId);
		Model.ResolveResponse rr = session.kernel.executeCommand("resolve_job", rq, Model.ResolveResponse.class, resolveJobTimeoutMs);
		logger.info("Job preview computed");

		synchronized (session) {
			session.resolveEndTime = System.currentTimeMillis();
			if (rr.job.allActivities.size() == 0) {
				session.previewResponse = rr;
				session.transitionToState(JobState.DONE, 0);
				session.lastKnownCoreStatus = rr.initialStatus;
				dbService.tryUpdateJob(session.projectKey, session.jobId, System.currentTimeMillis(), session.state, 0);
				session.diskWriteStatus(session.getLastKnownStatus());
				session.log("Nothing to do -> Cleaning up");
				return;
			}
			session.previewResponse = rr;
			session.transitionToState(JobState.WAITING_CONFIRMATION);
			session.lastKnownCoreStatus = rr.initialStatus;
			session.diskWriteStatus(session.getLastKnownStatus());
		}

		/* Now, waiting for validation */
		int previewTimeout = ApplicationConfigurator.getParams().getIntParam("dku.jobs.preview.timeoutSeconds", 600);
		Set<String> skippedActivityIds;
		try {
			// A timeout is rethrown with a readable message, and the worker's catch block records
			// it as the job's failure.
			skippedActivityIds = session.validatedPreviewFuture.get(previewTimeout, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			throw new TimeoutException("Waited too long (" + previewTimeout+ " seconds) for user confirmation, killing job");
		}
		/* Confirmed, run */

		Set<BuildState.BeingBuilt> incompatibilities = buildState.testAndSetIncompatibilities(session.projectKey, session.jobId, session.previewResponse.job);
		// The conflict check runs only after confirmation, so it reflects the builds running at
		// that moment rather than when the preview was computed. A non-null result is the set of
		// conflicting builds.
		if(incompatibilities != null) {
			handleIncompatibilities(session, incompatibilities);
			return;
		}

		executeRunFully(session, skippedActivityIds);
	}
	
	/**
	 * Non-preview path: it resolves, persists the initial status, checks for conflicts and runs
	 * with nothing skipped. Unlike runPreview it does not return early when there are no
	 * activities.
	 */
	private void runAllFully(JobSession session) throws Exception {		
		logger.info("Job runAllFully started");
		
		session.resolveStartTime = System.currentTimeMillis();
		Model.ResolveQuery rq = new Model.ResolveQuery(session.projectKey, session.jobId);
		session.previewResponse = session.kernel.executeCommand("resolve_job", rq, Model.ResolveResponse.class, resolveJobTimeoutMs);
		session.lastKnownCoreStatus = session.previewResponse.initialStatus;
		session.resolveEndTime = System.currentTimeMillis();
		session.diskWriteStatus(session.getLastKnownStatus());
		logger.info("Job resolution done");
		buildState.dump();
				
		Set<BuildState.BeingBuilt> incompatibilities = buildState.testAndSetIncompatibilities(session.projectKey, session.jobId, session.previewResponse.job);
		if(incompatibilities != null) {
			handleIncompatibilities(session, incompatibilities);
			return;
		}

		logger.info("Incompatibilities OK");
		buildState.dump();
		
		Set<String> emptySkippedIds = new HashSet<>();
		executeRunFully(session, emptySkippedIds);
	}
	
	/**
	 * Moves the job to RUNNING and blocks on run_fully. If abort_NT ran during that call, this
	 * thread returns and abort_NT does all cleanup. Otherwise post-job checks run and may turn a
	 * success into a failure, then the final state is persisted, JobDoneEvent is published and the
	 * kernel session is stopped.
	 */
	private void executeRunFully(JobSession session, Set<String> skippedActivityIds) throws Exception {
		/* contacting JEK */
		synchronized (session) {
			session.transitionToState(JobState.RUNNING);
			session.execStartTime = System.currentTimeMillis();
		}
		
		Model.RunFullyQuery rfq = new Model.RunFullyQuery(session.projectKey, session.jobId, session.getKernelPid());
		rfq.skippedActivityIds = skippedActivityIds;
		Model.RunFullyResponse rfr = session.kernel.executeCommand("run_fully", rfq, Model.RunFullyResponse.class, runFullyTimeoutMs);

		synchronized (session) {
			if(session.abortNotified) {
				logger.info("abort was notified, skip end of run thread");
				return;
			}
		}
		buildState.dump();
		logger.info("Job is complete success=" + rfr.success);

		/* Set the job context for the post-job checks, then clear it */
        try {
            // The job context is set only for the duration of onJobDone and is cleared in finally
            // whether or not the checks throw. onJobDone asserts that a context is present.
            assert JobContext.getCurrentJobContext() == null;
            JobContext.setJob(session.projectKey, session.jobId, null);

			onJobDone(session.previewResponse, rfr, session);
        } finally {
            JobContext.setJobContext(null);
        }

		synchronized (session)  {
			session.execEndTime = System.currentTimeMillis();
			session.updateAndWriteStatus(rfr.finalStatus); // this should be immediately before/after updating job state
			// rfr.success and rfr.warningCount may have been overwritten by onJobDone when the
			// checks reported errors.
			session.transitionToState(rfr.success ? JobState.DONE : JobState.FAILED, rfr.warningCount);
			dbService.updateJob(session.projectKey, session.jobId, System.currentTimeMillis(), session.state, rfr.warningCount);
			session.updateAndWriteStatus(rfr.finalStatus); // this should be immediately before/after updating job state
		}
		
		pubSub.publish(new JobDoneEvent(session.authCtx, session.def, session.getLastKnownStatus()));
		logger.info("*** end of session");
		tryStopSession(session);
	}
	
	/**
	 * Unlike getJobSession, this throws IllegalArgumentException when no session exists. Kernel
	 * callbacks for a job already removed therefore fail instead of acting on nothing.
	 */
	private JobSession findSessionMand(String projectKey, String jobId) {
		JobSession js = getJobSession(projectKey, jobId);
		if (js != null) return js;
		throw new IllegalArgumentException("Session not found " + projectKey + " / " + jobId);
	}
	
	/**
	 * Sets abortNotified under the session lock so that only the first call proceeds, and does
	 * nothing if the session already stopped. It then cancels the futures, asks the kernel to
	 * abort (failures are only logged), marks the job ABORTED, kills the kernel, fills any
	 * timestamps still at zero, persists the state and always removes the session. The worker
	 * thread sees the flag and skips its own cleanup.
	 */
	public void abort_NT(AuthCtx u, String projectKey, String jobId) {
		logger.info("Aborting job " + projectKey + "." + jobId);
		
		JobSession session = getJobSession(projectKey, jobId);
	    if(session == null){
			logger.info("Unable to abort: the job session '"+jobId+"' doesn't exist anymore.");
	    	return;
	    }
		JobExecutionKernelHandle kernel;
		synchronized (session) {
			if(session.abortNotified) {
				logger.info("Abort already requested");
				return;
			}
			if(session.isStopped) {
				logger.info("session is already stopped, abort is no-op");
				return;
			}
			session.abortNotified = true;
			// May be null when the worker has not yet attached a kernel. In that case the worker
			// sees abortNotified after acquiring a kernel, releases it and throws
			// CancellationException.
			kernel = session.kernel;
		}
		
        try {
            cancelJob(projectKey, jobId);

            if (kernel != null) {

                try {
                    Model.AbortSessionQuery rfq = new Model.AbortSessionQuery();
                    kernel.executeCommand("abort_session", rfq, Model.AbortSessionQuery.class, sessionAbortTimeoutMs);
                } catch (Throwable t) {
                    logger.warn("Failed to properly stop job", t);
                }
            }

            synchronized (session) {
                session.transitionToState(JobState.ABORTED);
            }

            if (kernel != null) {
                forceDestroySessionKernel(session, kernel);
            }

            synchronized (session) {
                // Each timestamp still at zero is set to the abort time. An aborted job therefore
                // never reports a start or end time of zero.
                if (session.resolveStartTime == 0) {
                    session.resolveStartTime = System.currentTimeMillis();
                }
                if (session.execStartTime == 0) {
                    session.execStartTime = System.currentTimeMillis();
                }
                if (session.resolveEndTime == 0) {
                    session.resolveEndTime = System.currentTimeMillis();
                }
                session.execEndTime = System.currentTimeMillis();
                dbService.tryUpdateJob(session.projectKey, session.jobId, System.currentTimeMillis(), session.state, 0);
                if (kernel != null) {
                    // just in case it did not happen in onStatusUpdate yet
                    session.diskWriteStatus(session.getLastKnownStatus());
                }
                session.log("Job was ABORTED");
            }
        } finally {
            removeSessionAndBuildState(session);
        }
    }


	/**
	 * Returns the job id right away. The preview is computed on a queue thread, and the caller
	 * later reads it through getPreviewResult and confirms it through validateRunFully.
	 */
	public String startJobPreview(final JobDef jd, final DSSAuthCtx authCtx) throws Exception {
		DSSMetrics.registry().meter("dku.jobs.startJobPreview").mark();
		Pair<JobSession, BuildUtils.JobLocalConfigSnapshot> pair = initSession(jd, authCtx);
		submitJob(pair.first, pair.second, true);
		return jd.id;
	}
	
	/**
	 * Registers the job in the database, marks it PENDING and publishes it in allJobs before
	 * queuing. Callbacks and aborts can therefore find the session even while it waits in the
	 * queue. The third argument of the PENDING transition is true only when the queue reports it
	 * cannot take more tasks.
	 */
	private void submitJob(JobSession session, BuildUtils.JobLocalConfigSnapshot snapshot, boolean forPreview) throws SQLException {
		JobDef jd = session.def;
		dbService.registerNewJob(jd.projectKey, jd.id, jd, System.currentTimeMillis());
		boolean publishEventChanged = !executor.canHaveMoreTasks();
		synchronized (session) {
			session.transitionToState(JobState.PENDING, 0, publishEventChanged);
		}
		
		synchronized(this) {
			JobKey key = new JobKey(session.projectKey, session.jobId);
			logger.info("Adding jobId '" + key.jobId + "' from job list");
			allJobs.put(key, session);
		}

		// Body run on a queue thread. The thread is renamed for the duration of the job and the
		// name is restored on every exit path.
		Callable<Void> callable = () -> {

			String previousThreadName = Thread.currentThread().getName();
			try {
				String suffix = forPreview ? "-preview" : "-full";
				Thread.currentThread().setName("JWT-" + session.projectKey + "." + session.jobId + suffix);
				synchronized(session) {
					session.jobStartTime = System.currentTimeMillis();
					session.transitionToState(JobState.STARTING);
				}

				logger.info("Starting job:" + session.jobId);
				
				// Writes the configuration snapshot taken in initSession to disk before a kernel
				// is requested.
				snapshot.copyConfigOnDisk();

				JobExecutionKernelHandle kernel = null;
				try (DSSMetrics.TimeCtx timeCtx = DSSMetrics.timeCtx("dku.jobs.acquireKernel")) {
			        kernel = kernelsManager.acquireKernel(session.projectKey, session.jobId);
				}
				
				{
					// Covers an abort that arrives while acquireKernel is blocked. Because
					// abort_NT saw no kernel, the kernel is released here and the task ends
					// through the abort branches below.
					boolean aborted;
					synchronized(session) {
						aborted = session.abortNotified;
						if(!aborted) {
							session.kernel = kernel;
						}
					}

					if(aborted) {
						kernelsManager.releaseKernel(kernel);
						throw new CancellationException("Job was aborted, kernel was released");
					}
				}
				int pid = session.getKernelPid();
				logger.info("Session " + session.jobId + " acquired kernel with PID " + pid);

				// Applies cgroup limits to the kernel process only when they are enabled for this
				// project and process type.
				AbstractCGroupHelper cGroupHelper = AbstractCGroupHelper.getCGroupHelper(session.authCtx, session.projectKey, GeneralSettingsDAO.CGrouppableProcessType.JOB_EXECUTION_KERNEL);
				if (cGroupHelper.isEnabled()) {
					cGroupHelper.applyCGroupsConfigToProcess(pid);
				}

				// Resource accounting starts only once the kernel's pid is known.
				// stopResourceMonitoring finishes it when the session is stopped or the kernel
				// destroyed.
				session.cru = ComputeResourceUsage.forLocalProcess();
				session.cru.context = ComputeResourceUsageContext.forJobMainProcess(session.authCtx, session.projectKey, session.jobId);
				session.cru.reportStartNoFail();
				session.resourceUsageMonitor = new ProcessResourceUsageMonitor(session.cru, "java", new WithMaybePid() {
					public int getPidIfAvailable() {
						return pid;
					}
				});
				session.resourceUsageMonitor.start();
				JobStartedEvent.JobStartInfo startInfo = new JobStartedEvent.JobStartInfo();
				startInfo.kernelPid = session.getKernelPid();
				pubSub.publish(new JobStartedEvent(session.authCtx, jd, startInfo));
				// The running-jobs counter is decremented in the finally below, so it stays
				// balanced when start_session or the run throws.
				DSSMetrics.registry().counter("dku.jobs.running").inc();
				try (DSSMetrics.MTimeCtx mt = DSSMetrics.mtimeCtx("dku.jobs.runTime.overall", "dku.jobs.runTime.byUser." + session.authCtx.getIdentifier()) ;
					 DSSMetrics.TimeCtx mtByProject = DSSMetrics.timeCtxIf(FlowGraphService.mustStoreMetricsForProject(session.projectKey), "dku.jobs.runTime.byProject." + session.projectKey)) {
					
					Model.StartSessionQuery ssq = new Model.StartSessionQuery();
					ssq.jobProjectKey = session.projectKey;
					ssq.jobId = session.jobId;
					// Passes the job's API ticket secret to the kernel. The ticket is expired in
					// removeSessionAndBuildState.
					ssq.jobTicketSecret = session.apiTicket.getSecret();
					ssq.initiatorAuthContext = (DSSAuthCtx) session.authCtx;

					// Scenario and step information is forwarded only for full runs.
					if (!forPreview) {
						ssq.scenarioRun = jd.scenarioRun;
						ssq.stepRun = jd.stepRun;
					}

					session.kernel.executeCommand("start_session", ssq, Model.StartSessionResponse.class, startSessionTimeoutMs);

					synchronized (session) {
						session.transitionToState(JobState.COMPUTING_DEPS);
					}

					if (forPreview) {
						runPreview(session);
					} else {
						runAllFully(session);
					}
				} finally {
					DSSMetrics.registry().counter("dku.jobs.running").dec();
				}

				return null;
			} catch (Throwable t) {
				synchronized(session) {
					if (session.abortNotified || session.state == JobState.ABORTED) {
						logger.error("Job was aborted, not performing cleanup");
						return null;
					}

					session.resolveEndTime = System.currentTimeMillis();
					session.unexpectedFailureThrowable = t;
					session.onJobFailed();
					session.transitionToState(JobState.FAILED);
					dbService.tryUpdateJob(session.projectKey, session.jobId, System.currentTimeMillis(), session.state, 0);
					session.diskWriteStatus(session.getLastKnownStatus());

					session.log("Unexpected ERROR waiting for job to complete\n" + ExceptionUtils.getStackTrace(t));
				}
			} finally {
				// When aborted, abort_NT owns the kernel and the session entry, so only the thread
				// name is restored. Otherwise any kernel still attached, for example after a
				// failure or an empty preview, is killed before the session is removed.
				synchronized (session) {
					// Aborted sessions are cleaned immediately in abort_NT
					if (session.abortNotified || session.state == JobState.ABORTED) {
						Thread.currentThread().setName(previousThreadName);
						return null;
					}
				}
				
				try {
					if(session.kernel != null) {
						forceDestroySessionKernel(session, session.kernel);
					}
				} finally {
					// make really sure this always happen
					removeSessionAndBuildState(session);
					Thread.currentThread().setName(previousThreadName);
				}
			}

			return null;
		};

		logger.info("Job '" + session.jobId + "' submitted");
		// The pending-time timers start at submission and are closed when the queued task begins,
		// so they measure the time spent waiting in the queue.
		DSSMetrics.MTimeCtx pendingMTimeCtx = DSSMetrics.mtimeCtx("dku.jobs.pendingTime.overall", "dku.jobs.pendingTime.byUser." + session.authCtx.getIdentifier());
		DSSMetrics.TimeCtx pendingProjectTimeCtx = DSSMetrics.timeCtxIf(FlowGraphService.mustStoreMetricsForProject(session.projectKey) , "dku.jobs.pendingTime.byProject." + session.projectKey);
		session.future = executor.submit(() -> {
			pendingMTimeCtx.close();
			pendingProjectTimeCtx.close();
			return callable.call();
		}, session.jobId);
	}
	
	public static class DatasetUI {
		String name;
		String projectKey;
		String type;
	}
	
	/**
	 * Non-static so that addComputable can use this service's DAOs. The fields are filled first by
	 * getPreviewResult and then by expand.
	 */
	public class PreviewResult {
		public SerializedJob jobBeforePrune;
		public SerializedJob job;
		public Map<String, Collection<String>> activitiesByRecipeNodeId;
		public Map<String, Collection<String>> activitiesByDatasetNodeId;

		/**
		 * Does nothing if the name is already stored under any of its four candidate node ids.
		 * Otherwise it tries a dataset, a saved model, a managed folder and then a retrievable
		 * knowledge, and stores the first match under that kind's node id. For example, a managed
		 * folder X in project P is stored under the escaped form of "managedfolder_P.X". It throws
		 * IOException when nothing matches.
		 */
		public void addComputable(String projectKey, String name) throws IOException {
			String datasetNodeId = GraphSerializerCommon.graphVizEscape("dataset_" + projectKey + "." + name);
			String savedModelNodeId = GraphSerializerCommon.graphVizEscape("savedmodel_" + projectKey + "." + name);
			String managedFolderNodeId = GraphSerializerCommon.graphVizEscape("managedfolder_" + projectKey + "." + name);
			String retrievableKnowledgeId = GraphSerializerCommon.graphVizEscape("retrievableknowledge_" + projectKey + "." + name);

			if (datasetDataByDatasetNodeId.get(datasetNodeId) == null && datasetDataByDatasetNodeId.get(savedModelNodeId) == null && datasetDataByDatasetNodeId.get(managedFolderNodeId) == null && datasetDataByDatasetNodeId.get(retrievableKnowledgeId) == null) {
				DatasetUI dui = new DatasetUI();
				dui.projectKey = projectKey;

				SerializedDataset sd = datasetsDAO.getOrNullUnsafe(projectKey, name);
				if (sd != null) {
					dui.name = sd.name;
					dui.type = sd.type;
					datasetDataByDatasetNodeId.put(datasetNodeId, dui);
					return;
				}
				SavedModel savedModel = savedModelsDAO.getOrNull(projectKey, name);
				if (savedModel != null) {
					dui.name = savedModel.name;
					dui.type = "SAVED_MODEL";
					datasetDataByDatasetNodeId.put(savedModelNodeId, dui);
					return;
				}
				ManagedFolder managedFolder = managedFolderDAO.getOrNull(projectKey, name);
				if (managedFolder != null) {
					dui.name = managedFolder.name;
					dui.type = "MANAGED_FOLDER";
					datasetDataByDatasetNodeId.put(managedFolderNodeId, dui);
					return;
				}
				RetrievableKnowledge retrievableKnowledge = retrievableKnowledgeDAO.getOrNull(projectKey, name);
				if (retrievableKnowledge != null) {
					dui.name = retrievableKnowledge.name;
					dui.type = "RETRIEVABLE_KNOWLEDGE";
					datasetDataByDatasetNodeId.put(retrievableKnowledgeId, dui);
					return;
				}
				throw new IOException("Unknown object " + name + "in project " + projectKey);
			}
		}

		/**
		 * Indexes the resolved activities for display: dataset node to the activities that write
		 * it, recipe node to its activities, and each dependency to the activities that depend on
		 * it. Recipe node ids use only the recipe name, while dataset ids include the project key.
		 * When an activity has no recipe list, its recipeName is used instead. Every source and
		 * target is resolved through addComputable.
		 */
		public void expand() throws IOException {

			Multimap<String, String> activitiesByRecipeMM = ArrayListMultimap.<String, String>create();
			Multimap<String, String> activitiesByDatasetMM = ArrayListMultimap.<String, String>create();
			Multimap<String, String> reverseDepsMM = ArrayListMultimap.<String, String>create();

			for (SerializedJobActivity sja : job.allActivities.values()) {
				for (SerializedJobActivity.Target target : sja.targets) {
					String datasetNodeId = GraphSerializerCommon.graphVizEscape("dataset_" + target.projectKey + "." + target.datasetName);
					activitiesByDatasetMM.put(datasetNodeId, sja.activityId);
				}
				if(sja.recipes != null && sja.recipes.size() > 0) {
					for(SerializedJobActivity.Recipe recipe : sja.recipes) {
						String recipeNodeId = GraphSerializerCommon.graphVizEscape("recipe_" + recipe.name);
						activitiesByRecipeMM.put(recipeNodeId, sja.activityId);
					}
				} else {
					String recipeNodeId = GraphSerializerCommon.graphVizEscape("recipe_" + sja.recipeName);
					activitiesByRecipeMM.put(recipeNodeId, sja.activityId);
				}
				for (String dep : sja.dependencies) {
					reverseDepsMM.put(dep, sja.activityId);
				}
				for (SerializedJobActivity.Target target : sja.targets) {
					addComputable(target.projectKey, target.datasetName);
				}
				for (SerializedJobActivity.Source source : sja.sources) {
					addComputable(source.projectKey, source.datasetName);
				}
			}
			// asMap returns views of the multimaps. These multimaps are local to this method, so
			// nothing else changes the maps afterwards.
			activitiesByRecipeNodeId = activitiesByRecipeMM.asMap();
			activitiesByDatasetNodeId = activitiesByDatasetMM.asMap();
			reverseDeps = reverseDepsMM.asMap();
		}

		// asUI props
		public Map<String, DatasetUI> datasetDataByDatasetNodeId = new HashMap<>();
		/**
		 * Maps each activity id to the ids of the activities that list it as a dependency.
		 */
		public Map<String, Collection<String>> reverseDeps;
		/**
		 * Stays empty unless getPreviewResult finds conflicting builds.
		 */
		public List<BuildState.BeingBuilt> conflictingSteps = new ArrayList<>();
	}

	/**
	 * Only valid while the preview waits for confirmation, otherwise it throws
	 * IllegalStateException. Unlike the run paths, it only tests for conflicts without registering
	 * anything. The session lock is held while expand performs its DAO lookups.
	 */
	public PreviewResult getPreviewResult(String projectKey, String jobId) throws IOException {
		JobSession js = findSessionMand(projectKey, jobId);
		synchronized (js) {
			if (js.state != JobState.WAITING_CONFIRMATION)
				throw new IllegalStateException("Can't get preview result, state is " + js.state);
			assert (js.previewResponse != null);
			
			PreviewResult result = new PreviewResult();
			result.jobBeforePrune = js.previewResponse.jobBeforePrune;
			result.job = js.previewResponse.job;

			Set<BuildState.BeingBuilt> incompatible = buildState.testIncompatibilities(result.job);
			if(incompatible != null) {
				result.conflictingSteps = Lists.newArrayList(incompatible);
			}
			result.expand();
			return result;
		}
	}
	
	/**
	 * Throws if the job has no session. getStatusOrNull returns null in that case instead.
	 */
	public SerializedJobStatus getStatus(String projectKey, String jobId) {
		JobSession js = findSessionMand(projectKey, jobId);
		synchronized (js) {
			return js.getLastKnownStatus();
		}
	}

    public SerializedJobStatus getStatusOrNull(String projectKey, String jobId) {
        JobSession js = getJobSession(projectKey, jobId);
        if(js == null) {
            return null;
        }

        synchronized (js) {
            return js.getLastKnownStatus();
        }
    }

	/**
	 * Unblocks runPreview with the set of activity ids to skip, so duplicate ids collapse. The
	 * state checks are assertions only and are not enforced when assertions are disabled.
	 */
	public void validateRunFully(String projectKey, String jobId, List<String> skippedActivityIds) {
		JobSession js = findSessionMand(projectKey, jobId);
		synchronized (js) {
			assert (js.previewResponse != null);
			assert (js.state == JobState.WAITING_CONFIRMATION);
		}
		js.validatedPreviewFuture.complete(Sets.newHashSet(skippedActivityIds));
	}

	/**
	 * Returns the job id right away. The full run continues on a queue thread.
	 */
	public String startJob(final JobDef jd, final DSSAuthCtx authCtx) throws Exception {
		DSSMetrics.registry().meter("dku.jobs.startJob").mark();
		
		Pair<JobSession, BuildUtils.JobLocalConfigSnapshot> pair = initSession(jd, authCtx);
		submitJob(pair.first, pair.second, false);
		return jd.id;
	}
	
	/**
	 * Prepares the job definition and builds a session that owns an API ticket for the initiator.
	 * It creates the job folder and writes the definition file, then snapshots the configuration
	 * from the whole instance graph when cross-project traversal is enabled and from the project
	 * graph otherwise. The session is not yet registered; submitJob does that.
	 */
	private Pair<JobSession, BuildUtils.JobLocalConfigSnapshot> initSession(final JobDef jd, AuthCtx initiatorAuthCtx) throws Exception {
	    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.jobs.initSession")) {
			Validate.notNull(jd);
			Validate.notNull(initiatorAuthCtx);
			logger.info("Initializing job session");
			/*
			 * Unsafe statements
			 */
			
			BuildUtils.prepareJobDef("Build", jd);
			JobSession session = new JobSession();
			session.authCtx = initiatorAuthCtx;
			session.apiTicket = apiTicketService.createTicket(initiatorAuthCtx, "job:" + jd.projectKey + "." + jd.id, session);
			session.projectKey = jd.projectKey;
			session.jobId = jd.id;
			session.def = jd;
			session.pubSub = pubSub;
			JobTicketUtils.setJobMetadataInTicket(session, session.apiTicket);


			File jobAttemptFolder = FlowJobUtils.jobFolder(false, jd.projectKey , jd.id);
			DKUFileUtils.mkdirs(jobAttemptFolder);
			// With impersonation enabled, the parent of the job folder is made world-traversable
			// so that impersonated processes can reach the folder.
			if(impersonationService.isEnabled()) {
				// allow impersonated users to access job folder
				FilesystemACLHandler aclHandler = new FilesystemACLHandler();
				aclHandler.ensureWorldTraversableOnly(jobAttemptFolder.getParentFile());
			}
			JSON.prettyToFile(jd, FlowJobUtils.jobDefFile(false, jd.projectKey, jd.id));
			
			/* 
			 * Unsafe statement: we query the graph in a non transactional way.
			 * The purpose is to have the most recent copy.
			 */
			GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
			BuildUtils.JobLocalConfigSnapshot snapshot;
			if(gs.globalCrossProjectBuildBehaviour == GeneralSettingsDAO.GlobalCrossProjectBuildBehaviour.TRAVERSE_BOUNDARIES) {
				FlowGraph ggraphUnsafe = graphService.getGlobalGraphUnsafe(true);
	
				/*
				 * Continued unsafe statements, local copy of configurations.
				 */
				snapshot = BuildUtils.copyJobLocalConfig(initiatorAuthCtx, ggraphUnsafe, jd);
			} else {
				logger.trace("Copying using local graph");
				FlowGraph pgraphUnsafe = graphService.getProjectGraphUnsafe(jd.projectKey);
				
				/*
				 * Continued unsafe statements, local copy of configurations.
				 */
				snapshot = BuildUtils.copyJobLocalConfig(initiatorAuthCtx, pgraphUnsafe, jd);
			}
			logger.trace("Config ready");
			return new Pair<>(session, snapshot);
	    }
	}
	
	/**
	 * Throws if the job's session is already removed. The status is persisted before the event is
	 * published.
	 */
	public void onStatusUpdate(String jobProjectKey, String jobId, CoreJobStatus cjs) {
		JobSession js = findSessionMand(jobProjectKey, jobId);
		js.updateAndWriteStatus(cjs); // in case the job crashes before end, we can still get some status

		pubSub.publish(new JobStatusUpdatedEvent(js.def, cjs));
	}
	
	/**
	 * Publishes the event before recording the activity in the build state, and throws if the
	 * job's session is already removed.
	 */
	public void onActivityStarted(JobDef jobDef, SerializedJobActivityStatus sja) {
		DSSMetrics.registry().meter("dku.jobs.activityStarted").mark();
		
		JobSession session = findSessionMand(jobDef.projectKey, jobDef.id);
		pubSub.publish(new ActivityStartedEvent(session.authCtx, jobDef, sja));
		buildState.onActivityStarted(jobDef.projectKey, jobDef.id, sja.def);
	}
	
	/**
	 * Same order as onActivityStarted, but it removes the activity's record in the build state
	 * instead of adding one.
	 */
	public void onActivityDone(JobDef jobDef, SerializedJobActivityStatus sja) {
		DSSMetrics.registry().meter("dku.jobs.activityDone").mark();
		
		JobSession session = findSessionMand(jobDef.projectKey, jobDef.id);
		pubSub.publish(new ActivityDoneEvent(session.authCtx, jobDef, sja));
		buildState.onActivityDone(jobDef.projectKey, jobDef.id, sja.def);
		
	}
	    
	/**
	 * Runs the post-job metrics and checks on partitioned outputs that were built successfully. If
	 * any check fails, the job is turned into a failure with the checks' warning count. It returns
	 * without doing anything when either response or either status is missing.
	 */
	public void onJobDone(Model.ResolveResponse rr, Model.RunFullyResponse frf, JobSession session) throws Exception {
		DSSMetrics.registry().meter("dku.jobs.jobDone").mark();

		if (rr == null || frf == null || rr.initialStatus == null || frf.finalStatus == null) {
			return;
		}

		Set<String> partitioneds = Sets.newHashSet();

		for (Map.Entry<String, SerializedJobActivityStatus> activity : rr.initialStatus.activities.entrySet()) {
			for (SerializedJobActivityStatus.SerializedTargetDS target : activity.getValue().targets) {
				String partitionId = target.partition.id;
				// A target counts only if its type is partitionable and it has a real partition
				// id. For example, a partitionable target with partition "p1" counts, while one
				// with "NP" or a blank id does not.
				if (target.type.isPartitionable() && StringUtils.isNotBlank(partitionId) && !"NP".equals(partitionId)) {
					partitioneds.add(target.id);
				}
			}
		}

		Set<String> failedPartitioneds = Sets.newHashSet();
		// Every target of an activity whose final state is not DONE is excluded. A dataset written
		// by two activities, one of which failed, is therefore dropped even if the other
		// succeeded.
		for (Map.Entry<String, SerializedJobActivityStatus> activity : frf.finalStatus.activities.entrySet()) {
			if (activity.getValue().state != ActivityState.DONE) {
				for (SerializedJobActivityStatus.SerializedTargetDS target : activity.getValue().targets) {
					failedPartitioneds.add(target.id);
				}
			}
		}

		partitioneds.removeAll(failedPartitioneds);

		Callable<List<AbstractCheckReport>> callable;

		// Only creating the callable needs the read transaction. The checks themselves run after
		// it closes.
		try(Transaction t = transactionService.beginRead()) {
			callable =  metricsLaunchService.onJobDone(
					session.apiTicket.getViaAuthCtx(), partitioneds, session.projectKey, session.jobId);
		}

		List<AbstractCheckReport> reports;
		try {
            assert JobBackendLoggingContext.getCurrentJobContext() == null;
            assert JobContext.getCurrentJobContext() != null;
			// Uses the job context set by executeRunFully to route the checks' logs to the METRICS
			// topic, and resets it in finally.
			JobBackendLoggingContext.setJobContext(JobBackendLoggingContext.Topic.METRICS, JobContext.getCurrentJobContext().jobId, JobContext.getCurrentJobContext().projectKey, null);
			reports = callable.call();
		} finally {
            JobBackendLoggingContext.resetJobContext();
        }

		JobsIntercomController.ActivityChecksResults checksReport = new JobsIntercomController.ActivityChecksResults(reports);

		// Overwrites the success flag and warning count that executeRunFully then persists, and
		// keeps the exception as the reason for the failure.
		if (!checksReport.success) {
			frf.success = false;
			frf.warningCount = checksReport.warningCount;
			session.checksFailureThrowable = new JobsIntercomController.CheckFailedException("Checks on the jobs full outputs produced " + checksReport.errorCount + " errors");
		}
	}

	public void onRegister(String kernelId, int port, int jvmPID) {
	    DSSMetrics.registry().meter("dku.jobs.jekRegister").mark();
	    
		kernelsManager.onRegister(kernelId, port, jvmPID);
	}

	/**
	 * Copies the sessions under this service's lock, then reads each state under the session's own
	 * lock, so the two locks are never held together. It keeps pending and running jobs, adds CPU
	 * and memory figures when asked and when the resource service is available, and sorts the
	 * newest initiation first.
	 */
	public List<JobSession.JobLightSummary> listAllRunningJobs(boolean withKernelPid) {
		List<JobSession.JobLightSummary> runningJobs = new ArrayList<>();
		Collection<JobSession> allSessions;

		synchronized (this) {
			allSessions = new ArrayList<>(allJobs.values());
		}

		for (JobSession session : allSessions) {
			JobState state;
			synchronized (session) {
				state = session.state;
			}
			if (state.isPendingOrRunning()) {
				JobSession.JobLightSummary summary = session.toLightJobSummary(withKernelPid);
				if (withKernelPid && localProcessResourceUsageService != null) {
					localProcessResourceUsageService.getSnapshotForPid(summary.kernelPid)
							.ifPresent(snapshot -> {
								summary.localCPU = snapshot.cpu();
								summary.localMemoryRSSMB = snapshot.memoryRSSMB();
							});
				}
				runningJobs.add(summary);
			}
		}

		runningJobs.sort((a,b) -> Long.compare(b.def.initiationTimestamp, a.def.initiationTimestamp));
		return runningJobs;
	}

	/**
	 * Package-private copy of every registered session, whatever its state.
	 */
	synchronized List<JobSession> getAllJobs() {
		return new ArrayList<>(allJobs.values());
	}

	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("dku.jobs.master");
}
