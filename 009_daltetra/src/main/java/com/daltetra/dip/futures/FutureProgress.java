/*
 * Tracks nested progress states for each thread. Each thread holds one FutureProgress in an
 * inheritable thread-local. A thread started from a tracked thread gets its own child node, one
 * level deeper, which is registered in the parent's sub-progress list. Code in the thread pushes
 * and pops named states on its node's stack through the static helpers, which return detached
 * states or do nothing when the thread has no node. getSnapshot merges a node's stack with those
 * of all its descendants, and getState climbs the parent chain when the local stack is empty.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.plugin.ProgressTracker;
import com.google.common.collect.Lists;

import java.util.List;

public class FutureProgress {
    /**
     * A child thread gets a fresh node instead of sharing its parent's. Its states then go on its
     * own stack, yet stay reachable through the parent's snapshot.
     */
    static ThreadLocal<FutureProgress> localFP = new InheritableThreadLocal<FutureProgress>() {
        public FutureProgress childValue(FutureProgress parentValue) {
            if (parentValue != null) {
                return new FutureProgress(parentValue);
            }
            return new FutureProgress(null);
        };
    };

    public final int depth;
    private final FutureProgress parent;
    /**
     * Guarded by this node's monitor. The shown code only ever adds to this list, so a parent
     * keeps every child node it was given.
     */
    private List<FutureProgress> subProgresses = Lists.newArrayList();

    private synchronized void addSubProgress(FutureProgress progress) {
        this.subProgresses.add(progress);
    }

    FutureProgress(FutureProgress parent) {
        // Depth counts ancestors: a root is 0, a thread started from a root thread is 1, and that
        // thread's children are 2.
        this.depth = parent == null ? 0 : parent.depth + 1;
        this.parent = parent;
    	if(parent != null) {
		    parent.addSubProgress(this);
    	}
    }

    /**
     * Reuses any node already present, including one inherited from the parent thread. Only a
     * thread with no node gets a new root.
     */
    public static FutureProgress init() {
        if (localFP.get() != null) {
            return localFP.get();
        }
        FutureProgress fp = new FutureProgress(null);
        localFP.set(fp);
        return fp;
    }

    /**
     * Once the entry is removed, push calls on this thread return detached states and peekState
     * returns null.
     */
    public static void deinit() {
        localFP.remove();
    }

    public static FutureProgress getLocalDangerous() {
        if (localFP.get() == null) {
            return null;
        }
        return localFP.get();
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name) {
        return pushAutoCloseableState(name, -1, FutureProgressState.StateUnit.NONE);
    }

    public static FutureProgressState pushState(String name) {
        return pushState(name, -1, FutureProgressState.StateUnit.NONE);
    }

    public static FutureProgressState pushState(String name, double target, FutureProgressState.StateUnit unit) {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            // No progress tracking on this thread: hand back a detached state
            return new FutureProgressState("No progress tracking", 0);
        } else {
            FutureProgressState state;
            // The push runs under the node's own monitor, which getSnapshot also holds. A snapshot
            // taken from another thread therefore reads the stack under the same lock.
            synchronized (futureProgress) {
                state = new FutureProgressState(name, unit, target, futureProgress.depth);
                futureProgress.stateStack.push(state);
            }
            return state;
        }
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name, double target, FutureProgressState.StateUnit unit) {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            // No progress tracking on this thread: hand back a detached state
            return new AutocloseableFutureProgressState("No progress tracking", 0);
        } else {
            AutocloseableFutureProgressState state;
            synchronized (futureProgress) {
                state = new AutocloseableFutureProgressState(name, unit, target, futureProgress.depth);
                futureProgress.stateStack.push(state);
            }
            return state;
        }
    }

    /**
     * Pops the top state of the calling thread's node. Pushes and pops must pair up; the
     * autocloseable variant pairs them through close.
     */
    public static void popState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            return;
        } else {
            synchronized (futureProgress) {
                futureProgress.stateStack.pop();
            }
        }
    }

    public static FutureProgressState peekState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            return null;
        } else {
            synchronized (futureProgress) {
                return futureProgress.stateStack.safePeek();
            }
        }
    }

	/**
	 *
	 * @return the top state of the local future (or of its closest ancestor having one), or a placeholder state if there is none
	 */
    public static FutureProgressState getState() {
        FutureProgress futureProgress = localFP.get();
        if (futureProgress == null) {
            return new FutureProgressState("No state", 0);
        } else {
        	FutureProgressState state;
            synchronized (futureProgress) {
            	state = futureProgress.stateStack.safePeek();
            }
            // Walks toward the root, reading each ancestor's top state under that ancestor's lock,
            // until a state is found. For example, a depth-2 thread whose own stack and whose
            // parent's stack are both empty reads the root's top state.
            var fp = futureProgress.parent;
            while(fp != null && state == null) {
            	synchronized (fp) {
            		state = fp.stateStack.safePeek();
            	}
            	fp = fp.parent;
            }
            // If no ancestor has a state either, a fresh placeholder is returned, and it is
            // attached to no stack.
            if(state == null) state = new FutureProgressState("No state", 0);
            return state;
        }
    }

    /**
     * Set the current state of the current FutureProgressState, if a current state exists
     *
     * @param cur new "current" amount for the futureprogress
     * @throws InterruptedException
     */
    public static void updateState(double cur) throws InterruptedException {
        if (localFP.get() == null) {
            // NoOp, we're not in a thread with progress tracking
            return;
        }
        // getState may return an ancestor's state, so the new value can land on a state pushed by
        // the parent thread.
        getState().set(cur);
    }

    /**
     * Increment the current state of the current FutureProgressState
     *
     * @param amount added amount to the "current" amount for the futureprogress
     * @throws InterruptedException
     */
    public static void incrementState(double amount) throws InterruptedException {
        if (localFP.get() == null) {
            // NoOp, we're not in a thread with progress tracking
            return;
        }
        getState().increment(amount);
    }

    public FutureProgressStateSnapshot stateStack = new FutureProgressStateSnapshot();

    public synchronized FutureProgressStateSnapshot getSnapshot() {
        FutureProgressStateSnapshot snapshot = stateStack.getSnapshot();
        // Snapshots are built recursively, taking the parent lock before each child's lock. Each
        // descendant's states are appended after this node's own, following the order in which the
        // children were added.
        for (FutureProgress subProgress : subProgresses) {
            for (FutureProgressState state : subProgress.getSnapshot().states) {
                snapshot.push(state);
            }
        }
        return snapshot;
    }

    /**
     * Autocloseable ProgressState: closing it pops the current state of the local progress.
     */
    public static class AutocloseableFutureProgressState extends FutureProgressState
            implements AutoCloseable, ProgressTracker.ProgressTrackerState {

        public AutocloseableFutureProgressState(String name, FutureProgressState.StateUnit unit, double target, int depth) {
            super(name, unit, target, depth);
        }

        public AutocloseableFutureProgressState(String name, int depth) {
            super(name, depth);
        }

        @Override
        public void close() {
            // Pops whatever is on top of the calling thread's stack. Close it on the same thread,
            // in reverse order of pushing.
            popState();
        }
    }
}
