/*
 * Keeps per-instance queues of commands for a remote agent and brokers them between server-side
 * callers and the agent's long-polling requests. A caller enqueues a command and gets a future
 * whose AgentWaitFutureThread polls the command's state. The agent side picks commands up through
 * waitForCommand, may push progress with updateState, and reports the outcome through
 * acknowledgeCommandCompletion. All queue state sits in one map guarded by the service's own
 * monitor, and enqueueCommand's notifyAll wakes an agent blocked in waitForCommand. The waiting
 * thread removes its command when it ends, whether it succeeded, failed or timed out.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressStateSnapshot;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.futures.FMFutureThread;
import com.daltetra.fm.model.db.PhysicalInstance;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.agentapi.AgentAPIController;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

public class InstanceAgentActionsQueueService {

    /**
     * Milliseconds one waitForCommand call may hold an agent poll before answering NO_OP; the same
     * value is the wait() timeout.
     */
    private static final long WAIT_FOR_COMMAND_TIMEOUT = 60000L;

    @Autowired
    private DatabaseAccessService dbService;

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private InstancesEventLogService eventLogService;

    public static enum AgentCommandType {
        /** Do nothing **/
        NO_OP,
        PING,

        RESTART_DSS,
        RESET_USER_PASSWORD,
        UPDATE_INSTANCE_SETTINGS,
        REPLAY_SETUP_ACTIONS,
        GROW_FILESYSTEM,
        SEND_LOGS,
        UPDATE_NODES_DIRECTORY,

        UPDATE_LICENSE,
        GET_ASSIGNED_USER_PROFILES
    }

    /**
     * QUEUED is set by enqueueCommand and SENT once waitForCommand hands the command out; DONE or
     * FAILED is copied from the agent's reported outcome.
     */
    public static enum CommandState {
        QUEUED,
        SENT,
        DONE,
        FAILED
    }

    public static class AgentCommand {
        /**
         * Shared instance returned when a poll times out. It is never added to a queue, so
         * acknowledgeCommandCompletion returns early on its id.
         */
        public static String NO_OP_ID = "NO_OP";
        public static AgentCommand NO_OP =  create(NO_OP_ID, AgentCommandType.NO_OP);
        public String commandId;
        public AgentCommandType type;
        public JsonObject payload;

        /**
         * Server-side tracking only, marked transient so that field-based serializers such as Gson
         * skip them; commandId, type and payload describe the command itself.
         */
        public transient CommandState state;
        public transient FutureResponse<JsonObject> response;
        public transient SerializedError error;

        /**
         * Sets only id and type; enqueueCommand fills state and response. Every lookup matches on
         * commandId, so entries sharing an id are all updated by acknowledgeCommandCompletion and
         * all dropped by remove, while getState sees only the first.
         */
        public static AgentCommand create(String commandId, AgentCommandType type) {
            AgentCommand result = new AgentCommand();
            result.type = type;
            result.commandId = commandId;
            return result;
        }
    }


    /**
     * Queues are keyed by tenantId + "__" + instanceId, the same key every method builds. Each
     * call returns either a real command or NO_OP.
     */
    public synchronized AgentCommand waitForCommand(String tenantId, String instanceId) throws InterruptedException {
        String key = tenantId + "__" + instanceId;
        long startDate = System.currentTimeMillis();
        logger.infoV("Waiting for command tenant=%s instance=%s startDate=%d", tenantId, instanceId, startDate);
        while (true) {
            // let's look for a command to send
            List<AgentCommand> pending = queuePerInstance.get(key);
            // Because enqueueCommand appends, the oldest QUEUED entry goes first. SENT, DONE and
            // FAILED entries stay in the list until remove drops them.
            if (pending != null) {
                for (AgentCommand ac : pending) {
                    if (ac.state == CommandState.QUEUED) {
                        ac.state = CommandState.SENT;
                        logger.infoV("Sending to agent command tenant=%s instance=%s command=%s", tenantId, instanceId, JSON.json(ac));
                        return ac;
                    }
                }
            } else {
                logger.debugV("Agent requested command for tenant=%s instance=%s, but there was no queue for this instance.", tenantId, instanceId);
            }

            // the command hasn't been found so far. Wait for new commands (or 60 more seconds...)
            if (System.currentTimeMillis() >= startDate + WAIT_FOR_COMMAND_TIMEOUT) {
                logger.info("Timeout waiting for command. Sending NO_OP to agent.");
                return AgentCommand.NO_OP;
            }
            // wait() releases the monitor so enqueueCommand can run. A wake-up for another
            // instance leads to a rescan and a fresh full wait, so a poll woken at 59 s can last
            // until about 119 s.
            this.wait(WAIT_FOR_COMMAND_TIMEOUT);
        }
    }

    public synchronized void acknowledgeCommandCompletion(String tenantId, String instanceId, String commandId, AgentAPIController.CommandResult commandResult) {
    	if (AgentCommand.NO_OP_ID.equals(commandId)) return;
        String key = tenantId + "__" + instanceId;
        logger.infoV("Acknowledging command completion tenant=%s instance=%s commandId=%s result=%s", tenantId, instanceId, commandId, JSON.json(commandResult));
        List<AgentCommand> pending = queuePerInstance.get(key);
        if (pending != null) {
            for (AgentCommand ac : pending) {
                // The result goes into the same response object getState returns, and setting
                // hasResult is what ends the waiting thread's poll loop. A stored error makes the
                // next getState throw instead.
                if (ac.commandId.equals(commandId)) {
                	ac.response.hasResult = true;
                	ac.response.result = commandResult.result;
                	ac.state = commandResult.outcome;
                	if(commandResult.outcome == CommandState.FAILED){
                		eventLogService.addEventASync_NT(tenantId, instanceId, null, "li-command-failed", JF.obj().with("commandType", ac.type.toString()).with("errorMessage", commandResult.error.detailedMessage));
                		ac.error = commandResult.error;
                	}
                }
            }
        } else {
            logger.warnV("Agent sent command completion for tenant=%s instance=%s, but there was no queue for this instance.", tenantId, instanceId);
        }
    }

    /**
     * Returns the live response object through an unchecked cast, so later changes by
     * acknowledgeCommandCompletion are visible through it.
     */
    public synchronized <T> FutureResponse<T> getState(String tenantId, String instanceId, String commandId) throws APIError.SerializedErrorException {
        String key = tenantId + "__" + instanceId;
        List<AgentCommand> pending = queuePerInstance.get(key);
        assert pending != null;

        // let's look for the requested command
        for (AgentCommand ac : pending) {
            if (ac.commandId.equals(commandId)) {
                logger.infoV("Returning state of command tenant=%s instance=%s commandId=%s -> %s", tenantId, instanceId, commandId, JSON.json(ac));
                // A failure recorded by acknowledgeCommandCompletion surfaces here as an
                // exception, which ends AgentWaitFutureThread.execute.
                if (ac.error != null) throw new APIError.SerializedErrorException(ac.error);
                return (FutureResponse<T>) ac.response;
            }
        }
        // Also reached once remove has dropped the command.
        throw new IllegalStateException("Command not found");
    }
    /**
     * Replaces the response object wholesale with the agent's, so the progress it carries reaches
     * the next getState. A later acknowledgement writes its result into this new object.
     */
    public synchronized <T> void updateState(String tenantId, String instanceId, String commandId, FutureResponse<JsonObject> state) {
        String key = tenantId + "__" + instanceId;
        List<AgentCommand> pending = queuePerInstance.get(key);
        assert pending != null;

        logger.infoV("Agent updating state of command tenant=%s instance=%s commandId=%s -> %s", tenantId, instanceId, commandId, JSON.json(state));

        // let's look for the command to update
        for (AgentCommand ac : pending) {
            if (ac.commandId.equals(commandId)) {
                ac.response = state;
                return;
            }
        }
        throw new IllegalStateException("Command not found");
    }
    /**
     * Removes every entry with the id. The list stays in the map even when emptied. Called from
     * the waiting thread's finally block.
     */
    public synchronized void remove(String tenantId, String instanceId, String commandId) {
    	logger.infoV("Removing command tenant=%s instance=%s commandId=%s", tenantId, instanceId, commandId);
        String key = tenantId + "__" + instanceId;
        List<AgentCommand> pending = queuePerInstance.get(key);
        for (ListIterator<AgentCommand> it = pending.listIterator();it.hasNext();) {
        	AgentCommand ac = it.next();
            if (ac.commandId.equals(commandId)) {
            	it.remove();
            }
        }
    }

    /**
     * Gives each command a fresh response with hasResult false, which keeps AgentWaitFutureThread
     * polling until the agent acknowledges.
     */
    public synchronized void enqueueCommand(AuthCtx authCtx, String tenantId, String instanceId, AgentCommand command) {
        command.state = CommandState.QUEUED;
        command.response = new FutureResponse<>();
        command.response.hasResult = false;
        logger.infoV("Enqueue command tenant=%s instance=%s command=%s", tenantId, instanceId, JSON.json(command));

        String key = tenantId + "__" + instanceId;
        List<AgentCommand> pending = queuePerInstance.get(key);
        if (pending == null) {
            pending = new ArrayList<>();
            queuePerInstance.put(key, pending);
        }
        // The enqueue event is logged before the command is added, while the monitor is still
        // held.
        eventLogService.addEventASync_NT(tenantId, instanceId, null, "li-command-enqueue",
        		JF.obj().with("commandType", command.type.toString()));
        pending.add(command);
        // Wakes every thread blocked in waitForCommand. Only the one whose key has a QUEUED entry
        // returns it, and the others wait again.
        this.notifyAll();
    }

    /**
     * Future body that polls this service until the command has a result, fails, times out or the
     * instance stops running. It mirrors agent progress into the local future.
     */
    public class AgentWaitFutureThread extends FMFutureThread<JsonObject> {
        private FutureResponse<JsonObject> currentReponse;
        private String instanceId;
        private String commandId;
        private Runnable onSuccess;
        private final long maxWaitTimeMS;
        /**
         * Poll interval in ms once 20 minutes of summed sleep time have passed.
         */
        private long delayForLostAgent = TimeUnit.SECONDS.toMillis(20L);

        AgentWaitFutureThread(FMAuthCtx authCtx, String instanceId, String commandId, Runnable onSuccess, long maxWaitTimeMS) throws IOException {
            super(authCtx, "x");
            this.instanceId = instanceId;
            this.commandId = commandId;
            this.onSuccess = onSuccess;
            this.maxWaitTimeMS = maxWaitTimeMS;
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        /**
         * Null until the first poll has stored a response.
         */
        @Override
		public JsonObject getResult() {
            return currentReponse != null ? currentReponse.result : null;
		}

        @Override
		public FutureProgressStateSnapshot getProgressSnapshot() {
        	 return currentReponse != null ? currentReponse.progress : super.getProgressSnapshot();
		}
        
        @Override
        public void abort() {
        }

        @Override
        public void execute() throws Exception {
            // Every exit path, including exceptions from getState, the timeout or the instance
            // check, passes through the finally block, which removes the command and clears the
            // progress stack.
            try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.agentExecute.overall")) {
            	FutureProgress currentProgress = FutureProgress.getLocalDangerous();
            	try {
            		long start = System.currentTimeMillis();
            		long delay = 50L;
            		Duration duration = Duration.ZERO;
            		while (true) {
	                    Thread.sleep(delay);
	                    duration = duration.plusMillis(delay);
	                    // duration sums only sleep time, not time spent in getState or the
	                    // database.
	                    delay = calculateNewDelay(delay, duration);
	                    currentReponse = InstanceAgentActionsQueueService.this.getState(tenantId, instanceId, commandId);
	                    if (currentReponse.hasResult) {
	                        logger.info("Command has result, interrupting wait loop");
	                        if (onSuccess != null) {
	                        	onSuccess.run();
	                        }
	                        break;
	                    } else {
	                        // update progress
	                        if (currentProgress != null && currentReponse.progress != null) {
	                        	// The agent's progress replaces the local state stack under the
	                        	// progress object's lock.
	                        	synchronized (currentProgress) {
	                        		currentProgress.stateStack = currentReponse.progress;
	                        	}
	                        }
	                        // check time and instance status to bail out
	                        if (maxWaitTimeMS > 0 && System.currentTimeMillis() - start > maxWaitTimeMS) {
	                            logger.warn("Timeout waiting for agent response, bailing out ...");
	                            // The aborted flag is set on the shared response object before
	                            // failing, so other readers of that object can see it.
	                            currentReponse.aborted = true;
	    					    throw new IOException("Timeout waiting for agent to respond");
	                        }
	                        // The instance's lifecycle stage is checked on every iteration; any
	                        // exception from assertInstanceRunning ends the wait.
	                        PhysicalInstance instance = InstancesHelper.getPhysicalInstance(dbService, tenantId, instanceId);
	                        PhysicalInstance.LifecycleStage stage = InstancesHelper.computeLifeCycleStage(instance);
	                        InstancesHelper.assertInstanceRunning(stage);
	                    }
	                }
            	} finally {
            		InstanceAgentActionsQueueService.this.remove(tenantId, instanceId, commandId);
                	if (currentProgress != null) {
                		currentProgress.stateStack.clear();
                	}
            	}
            }
        }
        /**
         * Adds 50 ms per poll up to 500 ms, e.g. 50, 100, 150 … 500 after ten polls. Once duration
         * reaches 20 minutes it returns 20 s instead.
         */
        private long calculateNewDelay(long delay, Duration duration) {
        	if(duration.toMinutes() >= 20){
        		return delayForLostAgent;
        	}
        			
        	// increase delay linearly up to 500 ms
            return Math.min(delay + 50, 500);
		}
    }


    /**
     * Accessed only from synchronized methods of this service; lists are created on first enqueue
     * and never removed from the map.
     */
    private final Map<String, List<AgentCommand>> queuePerInstance = new HashMap<>();

    /**
     * Enqueues first so the command is already visible to the agent when the future starts
     * polling. Passes -1 so there is no time limit.
     */
    public FutureResponse<JsonObject> enqueueAndStartWait(FMAuthCtx authCtx, String instanceId, AgentCommand command, Runnable onSuccess) throws Exception {
        enqueueCommand(authCtx, authCtx.getTenantId(), instanceId, command);
        AgentWaitFutureThread awt = new AgentWaitFutureThread(authCtx, instanceId, command.commandId, onSuccess, -1);
        return futureService.runFuture(awt, 0, new TypeToken<FutureResponse<JsonObject>>(){});
    }
    
    /**
     * Same as enqueueAndStartWait, but a positive maxWaitTimeMS makes the wait fail with an
     * IOException after that many ms.
     */
    public FutureResponse<JsonObject> enqueueAndStartWaitWithTimeout(FMAuthCtx authCtx, String instanceId, AgentCommand command, Runnable onSuccess, long maxWaitTimeMS) throws Exception {
        enqueueCommand(authCtx, authCtx.getTenantId(), instanceId, command);
        AgentWaitFutureThread awt = new AgentWaitFutureThread(authCtx, instanceId, command.commandId, onSuccess, maxWaitTimeMS);
        return futureService.runFuture(awt, 0, new TypeToken<FutureResponse<JsonObject>>(){});
    }

    /**
     * Convenience overloads that pass no onSuccess callback.
     */
    public FutureResponse<JsonObject> enqueueAndStartWait(FMAuthCtx authCtx, String instanceId, AgentCommand command) throws Exception {
    	return enqueueAndStartWait(authCtx, instanceId, command, null);
    }
    
    public FutureResponse<JsonObject> enqueueAndStartWaitWithTimeout(FMAuthCtx authCtx, String instanceId, AgentCommand command, long maxWaitTimeMS) throws Exception {
    	return enqueueAndStartWaitWithTimeout(authCtx, instanceId, command, null, maxWaitTimeMS);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.commands");

}
