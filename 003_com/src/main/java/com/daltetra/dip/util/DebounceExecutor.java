package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Runs queued actions on one background thread. Re-adding an id before it runs replaces the
 * earlier action and restarts its delay.
 */
public class DebounceExecutor {
    protected static final DKULogger logger = DKULogger.getLogger(DebounceExecutor.class.getCanonicalName());
    private String name;

    /** Delay in milliseconds before a non-urgent pending action is run */
    public int debounceDelay;

    /** DebounceExecutor closed ? */
    boolean closed = false;

    /** List of actions to be run */
    private final List<DebounceAction> pendingActions = new ArrayList<>();

    public DebounceExecutor(String name, int debounceDelay) {
        this.name = name;
        this.debounceDelay = debounceDelay;
        // One runner thread per instance. It only exits once closed is set.
        new Thread(new DebounceActionRunner()).start();
    }

    public static class DebounceAction {
        String id;
        Runnable runnable;
        long timestamp;
        boolean urgent = false;

        DebounceAction(String id, Runnable runnable, long timestamp) {
            this.id = id;
            this.runnable = runnable;
            this.timestamp = timestamp;
        }
    }

    /**
     * Urgent marker queued by executePending. When run, it drains and runs everything still
     * pending, then wakes the waiting caller.
     */
    public class ExecutePendingAction extends DebounceAction {
        public boolean done = false;
        /** Used to block the caller thread until the action is finished */
        public final Object lock = new Object();
        ExecutePendingAction(String id, long timestamp) {
            super(id, null, timestamp);
            this.urgent = true;
            runnable = new Runnable() {
                @Override
                public void run() {
                    List<DebounceAction> actionsToRun;
                    // Snapshot and clear under the executor lock, so the actions run without
                    // holding it.
                    synchronized(DebounceExecutor.this) {
                        actionsToRun = new ArrayList<DebounceAction>(pendingActions.size());
                        actionsToRun.addAll(pendingActions);
                        pendingActions.clear();
                    }
                    for (DebounceAction action: actionsToRun) {
                        logger.debugV("Running action %s", action.id, name);
                        try {
                            action.runnable.run();
                        } catch (RuntimeException e) {
                            logger.warnV(e, "Action %s failed for %s", action.id, name);
                        }
                    };
                    // done is set under the same lock the caller waits on, so the caller cannot
                    // miss the wake-up.
                    synchronized(lock) {
                        done = true;
                        lock.notify();
                    }
                }
            };
        }
    }

    public class DebounceActionRunner implements Runnable {
        public void run() {
            Thread.currentThread().setName(String.format("DebounceExecutorRunner-%s", name));
            while (true) {
                List<DebounceAction> actionsToRun = new ArrayList<>();
                synchronized(DebounceExecutor.this) {
                    if (closed)
                        return;
                    long now = System.currentTimeMillis();
                    // Fill lists with urgent or debounce timeout reached
                    ListIterator<DebounceAction> it = pendingActions.listIterator();
                    while (it.hasNext()) {
                        DebounceAction pendingAction = it.next();
                        // Example: with a 500 ms delay, an action added at t=1000 becomes eligible
                        // once now is at least 1500.
                        if (pendingAction.urgent || pendingAction.timestamp + debounceDelay <= now) {
                            it.remove();
                            actionsToRun.add(pendingAction);
                        }
                    }
                }
                // Run action out of synchronized, some of them may take some time to execute
                for (DebounceAction action: actionsToRun) {
                    logger.debugV("Running action %s", action.id, name);
                    try {
                        action.runnable.run();
                    } catch (RuntimeException e) {
                        logger.warnV(e, "Action %s failed for %s", action.id, name);
                    }
                }
                // Wait for next occurring action
                try {
                    synchronized(DebounceExecutor.this) {
                        // If a urgent action is in the list skip sleeping, execute again as soon as possible.
                        int nbUrgent = 0;
                        for (DebounceAction da : pendingActions) {
                            if (da.urgent) nbUrgent++;
                        }
                        // The wait ends early on notify from addAction or executePending.
                        // Otherwise the queue is rescanned after debounceDelay.
                        if (nbUrgent == 0) {
                            DebounceExecutor.this.wait(debounceDelay);
                        } else {
                            logger.debugV("Not sleeping, there are %d urgent actions", nbUrgent);
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.debugV("Debounce action runner thread interrupted while waiting", e);
                }
            }
        }
    }

    /**
     * Add a {@link Runnable} action to be executed after a debounce timeout.
     * @param actionId Identifier of the action to track and make debounce workable
     * @param action {@link Runnable} action to be executed. Use closures to pass arguments.
     */
    public void addAction(String actionId, Runnable action) {
        addAction(actionId, action, false);
    }

    /**
     * Add a {@link Runnable} action to be executed after a debounce timeout.
     * @param actionId Identifier of the action to track and make debounce workable
     * @param action {@link Runnable} action to be executed. Use closures to pass arguments.
     * @param clearPending If True, wipes out all pending actions to add the new one.
     */
    public void addAction(String actionId, Runnable action, boolean clearPending) {
        logger.debugV("Registering action %s for %s", actionId, name);
        // Add the new action and clean duplicates
        synchronized(DebounceExecutor.this) {
            checkOpen();
            if (clearPending) {
                logger.debugV("Dropped %d pending actions for %s", pendingActions.size(), name);
                pendingActions.clear();
            } else {
                ListIterator<DebounceAction> it = pendingActions.listIterator();
                while (it.hasNext()) {
                    DebounceAction pendingAction = it.next();
                    // Matching ids are removed, so only the newest runnable and timestamp remain.
                    // Repeated adds keep postponing execution.
                    if (pendingAction.id.equals(actionId)) {
                        it.remove();
                        logger.debugV("Dropped duplicate pending action %s with timestamp %d for %s",
                                pendingAction.id, pendingAction.timestamp, name);
                    }
                }
            }
            pendingActions.add(new DebounceAction(actionId, action, System.currentTimeMillis()));
            // Wakes the runner so it rescans with the new entry.
            DebounceExecutor.this.notify();
        }
    }

    /**
     * Blocks until every action queued before this call has run on the runner thread, whether or
     * not its delay elapsed. Calling it from inside an action makes the runner wait on itself.
     */
    public void executePending() throws InterruptedException {
        // Add urgent action to the list of actions to execute
        ExecutePendingAction action = new ExecutePendingAction("ExecutePendingAction", System.currentTimeMillis());
        synchronized(DebounceExecutor.this) {
            checkOpen();
            pendingActions.add(action);
            DebounceExecutor.this.notify();
        }
        // Wait for it to complete
        synchronized(action.lock) {
            // The loop covers spurious wake-ups and the case where done was set before waiting
            // began.
            while (!action.done) {
                action.lock.wait();
            }
        }
    }

    private void checkOpen(){
         if(closed){
             throw new IllegalStateException(String.format("DebounceExecutor %s has been closed", name));
         }
    }

    /**
     * Pending actions are flushed before closed is set. Afterwards addAction and executePending
     * throw IllegalStateException.
     */
    public void close() throws InterruptedException {
        while (true) {
            executePending();
            synchronized(DebounceExecutor.this) {
                if (pendingActions.isEmpty()) {
                    closed = true;
                    return;
                }
            }
        }
    }
}
