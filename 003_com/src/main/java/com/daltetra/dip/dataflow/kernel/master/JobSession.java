/*
 * Holds the live and recorded state of one job run: its definition, lifecycle state, timings,
 * kernel handle, failures and the latest core status reported for its activities. New activity
 * status comes in through updateAndWriteStatus, which caches it and writes a full JSON snapshot
 * built by getLastKnownStatus. State changes go through transitionToState, which enforces the
 * allowed lifecycle moves and publishes a job state event; when the job finishes it also publishes
 * dataset change events derived from the cached activity status. openTicketContext lets
 * ticket-bound code run with the job's scenario and step run installed in the shared
 * ScenarioRunContext. The log, getLastKnownStatus, diskWriteStatus and updateAndWriteStatus
 * methods are synchronized on the session instance.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.status.CoreJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobStatus;
import com.daltetra.dip.dataflow.kernel.Model;
import com.daltetra.dip.dataflow.kernel.master.locking.Permit;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ProcessResourceUsageMonitor;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.ContextAwareTicketPayload;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.notifications.backend.JobStateChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;

// Ongoing and past jobs
public class JobSession implements ContextAwareTicketPayload {
	/**
	 * Returns a handle that first saves the scenario and step run held by the ScenarioRunContext
	 * bean. When the job definition has a step run, it installs the definition's scenario run and
	 * step run. Closing the handle releases those log contexts and puts the saved values back, so
	 * it belongs in a try-with-resources block around the ticket-bound work.
	 */
	public AutoCloseable openTicketContext() {
		return new AutoCloseable() {
			private final ScenarioRun previousScenarioRun;
			private final StepRun previousStepRun;

			private final AutoCloseable currentScenarioRunLogContext;
			private final AutoCloseable currentStepRunLogContext;

			private ScenarioRunContext scenarioRunContext = SpringUtils.getBean(ScenarioRunContext.class);
			{
				previousScenarioRun = scenarioRunContext.getScenarioRun();
				previousStepRun = scenarioRunContext.getStepRun();

				// Only the step run is checked; when it is null nothing is installed and both
				// contexts stay null, so close just restores the saved values.
				if (def.stepRun != null) {
					currentScenarioRunLogContext = scenarioRunContext.setScenarioRun(def.scenarioRun);
					currentStepRunLogContext = scenarioRunContext.setStepRun(def.stepRun);
				} else {
					currentScenarioRunLogContext = null;
					currentStepRunLogContext = null;

				}
			}
			
			@Override
			public void close() {
				// Each context is closed in its own try block, so a failure closing the first
				// still lets the second close and the previous runs be restored.
				if (currentScenarioRunLogContext != null) {
					try {
						currentScenarioRunLogContext.close();
					} catch (Exception e) {
						logger.warn("Failed to clear log context", e);
					}
				}
				if (currentStepRunLogContext != null) {
					try {
						currentStepRunLogContext.close();
					} catch (Exception e) {
						logger.warn("Failed to clear log context", e);
					}
				}
				scenarioRunContext.setScenarioRun(previousScenarioRun);
				scenarioRunContext.setStepRun(previousStepRun);
			}
		};
	}
	
	PubSubService pubSub;
	public JobDef def;

	/**
	 * Starts at NOT_STARTED and is assigned only inside transitionToState.
	 */
	JobState state = JobState.NOT_STARTED;
	
	String projectKey, jobId;

	/**
	 * Volatile because it is read outside the session lock, for example by the pid getters.
	 */
	volatile JobExecutionKernelHandle kernel;
	AuthCtx authCtx;
	APITicketService.Ticket apiTicket;

	/**
	 * Epoch millisecond times where zero means the phase has not been reached; getLastKnownStatus
	 * uses that to decide whether to report a duration.
	 */
	long jobStartTime, resolveStartTime, resolveEndTime, execStartTime, execEndTime;
	/**
	 * -1 means not known yet; getKernelPid and getJvmPid fill them lazily from the kernel handle.
	 */
	int kernelPid = -1, jvmPid = -1;
	ComputeResourceUsage cru;
	
	ProcessResourceUsageMonitor resourceUsageMonitor;
	/**
	 * Sends the line to the kernel's log once a kernel handle is attached, otherwise to this
	 * class's logger.
	 */
	public synchronized void log(String line) {
		if (kernel == null) {
			logger.info(line);
		} else {
			kernel.log(line);
		}
	}

	FutureTask<Void> future; 
	final CompletableFuture<Set<String>> validatedPreviewFuture = new CompletableFuture<>();
	volatile boolean abortNotified;

	boolean isStopped;

	Map<String, Permit<ActivityRunRequest>> buildPermits = new HashMap<>();

	Throwable unexpectedFailureThrowable;
	Throwable checksFailureThrowable;
	Model.ResolveResponse previewResponse;
	Set<BuildState.BeingBuilt> incompatibilities;
	CoreJobStatus lastKnownCoreStatus;

	/**
	 * Builds a fresh snapshot from the session fields; activities come from the last core status
	 * when there is one, and the resolved jobs only once a resolve response exists.
	 */
	synchronized SerializedJobStatus getLastKnownStatus() {
		SerializedJobStatus sjs = new SerializedJobStatus();
		if (lastKnownCoreStatus != null) {
			sjs.activities = lastKnownCoreStatus.activities;
		}

		sjs.def = def;
		sjs.jobStartTime = jobStartTime;
		sjs.jobEndTime = execEndTime;
		sjs.state = state;
		sjs.kernelPid = getKernelPid();
		sjs.jvmPid = getJvmPid();
		if (previewResponse != null) {
			sjs.job = previewResponse.job;
			sjs.jobBeforePrune = previewResponse.jobBeforePrune;
		}
		// A phase still in progress reports the time elapsed so far: resolveStartTime 1000,
		// resolveEndTime 0 and a current time of 4000 give a resolveDuration of 3000.
		if (resolveStartTime > 0 ) {
			if (resolveEndTime > 0) {
				sjs.resolveDuration = resolveEndTime - resolveStartTime;
			} else {
				sjs.resolveDuration = System.currentTimeMillis() - resolveStartTime;
			}
		}
		if (execStartTime > 0) {
			if (execEndTime != 0) {
				sjs.execDuration = execEndTime - execStartTime;
			} else {
				sjs.execDuration = System.currentTimeMillis() - execStartTime;
			}
		}
		// A throwable that already carries a SerializedError passes it through as is; any other
		// throwable is wrapped in a new SerializedError.
		if (unexpectedFailureThrowable != null && unexpectedFailureThrowable instanceof APIError.SerializedErrorException) {
			sjs.unexpectedFailure = ((APIError.SerializedErrorException) unexpectedFailureThrowable).error;
		} else if (unexpectedFailureThrowable != null) {
			sjs.unexpectedFailure = new SerializedError(unexpectedFailureThrowable, true);
		}
		if (checksFailureThrowable != null && checksFailureThrowable instanceof APIError.SerializedErrorException) {
			sjs.checksFailure = ((APIError.SerializedErrorException) checksFailureThrowable).error;
		} else if (checksFailureThrowable != null) {
			sjs.checksFailure = new SerializedError(checksFailureThrowable, true);
		}
		if (incompatibilities != null) {
			// Copied into a new list so the snapshot does not share the session's set.
			sjs.incompatibilities = Lists.newArrayList(incompatibilities);
		}

		return sjs;
	}

	/**
	 * Asks the kernel only while the cached value is negative, so once a non-negative pid is read
	 * it is kept; with no kernel attached it returns -1.
	 */
	int getKernelPid() {
		if (kernelPid < 0 && kernel != null) {
			kernelPid = kernel.getPid();
		}
		return kernelPid;
	}
	
	/**
	 * Same lazy caching as getKernelPid, applied to the JVM pid.
	 */
	int getJvmPid() {
		if (jvmPid < 0 && kernel != null) {
			jvmPid = kernel.getJvmPID();
		}
		return jvmPid;
	}

	synchronized void diskWriteStatus(SerializedJobStatus sjs) {
		try {
			// Overwrites the state with the current one so the file matches the session even if
			// the snapshot was built earlier.
			sjs.state = state;

			JSON.prettyToFile(
										sjs,
										FlowJobUtils.jobStatusFile(
																				false,
																				projectKey,
																				jobId));
		} catch (Throwable e) {
			// Any throwable is only logged, so a failed status write never interrupts the caller.
			logger.error("Failed to write job status", e);
		}
	}

	/**
	 * Caches the new core status first so the written snapshot includes it.
	 */
	synchronized void updateAndWriteStatus(CoreJobStatus cjs) {
		lastKnownCoreStatus = cjs;
		diskWriteStatus(getLastKnownStatus());
	}
	
	void transitionToState(JobState target) {
		transitionToState(target, 0);
	}
	
	void transitionToState(JobState target, long warningCount) {
		transitionToState(target, warningCount, true);
	}

	/**
	 * Checks the move against the allowed transitions and throws IllegalStateException, leaving
	 * the state unchanged and publishing nothing, when it is not allowed. A move to the current
	 * state returns at once without an event. Finished states may only move to ABORTED, and PAUSED
	 * only back to RUNNING.
	 */
	void transitionToState(JobState target, long warningCount, boolean publishEventChanged) {
		if (target == state) return;
		boolean ok = false;
		switch (state) {
			case NOT_STARTED:
				ok = (target == JobState.PENDING);
				break;
			case PENDING:
				ok = (target == JobState.STARTING || target == JobState.ABORTED || target == JobState.FAILED);
				break;
			case STARTING:
				ok = (target == JobState.COMPUTING_DEPS || target == JobState.ABORTED || target == JobState.FAILED);
				break;
			case COMPUTING_DEPS:
				ok = (target == JobState.RUNNING || target == JobState.WAITING_CONFIRMATION || target == JobState.FAILED
						|| target == JobState.ABORTED || target == JobState.DONE);
				break;
			case PAUSED:
				ok = (target == JobState.RUNNING);
				break;
			case RUNNING:
				ok = (target == JobState.PAUSED || target == JobState.FAILED
						|| target == JobState.DONE || target == JobState.ABORTED);
				break;
			case WAITING_CONFIRMATION:
				ok = (target == JobState.RUNNING || target == JobState.ABORTED || target == JobState.FAILED);
				break;
			case ABORTED:
			case DONE:
			case FAILED:
				ok = (target == JobState.ABORTED);
				break;
		}

		if (ok) {
			state = target;
		} else {
			throw new IllegalStateException("Invalid job state transition: " + state + " -> " + target);
		}
		
		if (publishEventChanged) {
			pubSub.publish(new JobStateChangedEvent(def, this.state, warningCount));
		}
		
		// On a finished target with known status, each dataset target of an activity that ended
		// DONE, SKIPPED, ABORTED or FAILED is grouped by resolved dataset. Two activities writing
		// partitions a and b of one dataset yield a single DatasetChangedEvent listing both, and a
		// repeated partition id appears once.
		if (target.isFinished() && lastKnownCoreStatus != null) {
			HashMultimap<DatasetLoc, String> datasetChangedPartitions = HashMultimap.create();
			for (Entry<String, SerializedJobActivityStatus> entry : lastKnownCoreStatus.activities.entrySet()) {
				SerializedJobActivityStatus sjas = entry.getValue();

				if (sjas.state == ActivityState.DONE
						|| sjas.state == ActivityState.SKIPPED
						|| sjas.state == ActivityState.ABORTED
						|| sjas.state == ActivityState.FAILED ) {
					// In any case new outputs may have appeared, notify about them
					for (SerializedJobActivityStatus.SerializedTargetDS activityTarget : sjas.targets) {
						switch (activityTarget.type) {
							case DATASET:
								DatasetLoc resolvedFullName = DatasetLocUtils.resolveSmart(def.projectKey, activityTarget.id);
								datasetChangedPartitions.put(resolvedFullName, activityTarget.partition.id);
								break;
							default:
								break;
						}					
					}
				}
			}
			for (Entry<DatasetLoc, Collection<String>> entry : datasetChangedPartitions.asMap().entrySet()) {
				pubSub.publish(new DatasetChangedEvent(entry.getKey(), new ArrayList<>(entry.getValue())));
			}
		}
	}
	
	/**
	 * Marks every cached activity still RUNNING or WAITING as FAILED, with end time now and total
	 * time measured from its start, and clears its message fields. It only changes the cached
	 * objects; nothing is written or published here.
	 */
	void onJobFailed() {
		if (lastKnownCoreStatus != null) {
			for (SerializedJobActivityStatus activityStatus : lastKnownCoreStatus.activities.values()) {
				if (activityStatus.state == ActivityState.RUNNING || activityStatus.state == ActivityState.WAITING) {
					activityStatus.endTime = System.currentTimeMillis();
					activityStatus.totalTime = activityStatus.endTime - activityStatus.startTime;
					activityStatus.messageCode = null;
					activityStatus.message = null;
					activityStatus.detailedState = null;
					activityStatus.state = ActivityState.FAILED;
				}
			}
		}
	}

	/**
	 * Counts cached activities per state, and with no status every count stays zero. The pid is
	 * filled only when requested, since getKernelPid may query the kernel; otherwise it stays 0.
	 */
	public JobLightSummary toLightJobSummary(boolean withKernelPid) {
		JobLightSummary js = new JobLightSummary();
		js.def = def;
		js.state = state;
		js.stableState = state.isFinished();
		js.startTime = jobStartTime;
		
		if (lastKnownCoreStatus != null && lastKnownCoreStatus.activities != null) {
			for (SerializedJobActivityStatus activityStatus : lastKnownCoreStatus.activities.values()) {
				switch (activityStatus.state) {
					case DONE:
						js.activitiesCount.done++;
						break;
					case FAILED:
						js.activitiesCount.failed++;
						break;
					case RUNNING:
						js.activitiesCount.running++;
						break;
					case SKIPPED:
						js.activitiesCount.skipped++;
						break;
					case WAITING:
						js.activitiesCount.waiting++;
						break;
					case ABORTED:
						js.activitiesCount.aborted++;
						break;
					case NOT_STARTED:
						js.activitiesCount.notStarted++;
						break;
				}
			}
		}

		if (withKernelPid) {
			js.kernelPid = getKernelPid();
		}
		
		return js;
	}

	/**
	 * Compact view of a job; toLightJobSummary never sets endTime, localCPU or localMemoryRSSMB.
	 */
	public static class JobLightSummary {
		public boolean stableState;
		public JobDef def;
		public JobState state;
		public ActivitiesCountPerState activitiesCount = new ActivitiesCountPerState();
		public long startTime, endTime;
		public int kernelPid;
		public Double localCPU;
		public Long localMemoryRSSMB;

		public static class ActivitiesCountPerState {
			public int aborted;
			public int done;
			public int failed;
			public int notStarted;
			public int running;
			public int skipped;
			public int waiting;
		}
	}

	private static final Logger logger = Logger.getLogger("dku.jobs");

}
