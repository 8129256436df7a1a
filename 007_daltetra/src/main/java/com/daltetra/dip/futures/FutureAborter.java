package com.daltetra.dip.futures;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * This class uses a ThreadLocal to implement an abort mechanism available in
 * the current thread, so that no parameters need to be passed to the code. It
 * is therefore necessary to initialize a FutureAborter in the code that wants
 * to abort.
 * 
 * The FutureAborter supports having hooks that are run when an abort happens.
 */
public class FutureAborter {

    /**
     * When true, child threads created by the current thread do not inherit a
     * FutureAborter.
     */
    private static final ThreadLocal<Boolean> suppressPropagation = ThreadLocal.withInitial(() -> false);
    
    /**
     * Child threads get their own FutureAborter, registered as a sub-aborter of the
     * parent thread's one, so that aborting the parent also aborts the children.
     *
     * This value is inherited by child threads unless {@link FutureAborter#withoutAbortPropagation(Supplier)}
     * is used
     */
    static ThreadLocal<FutureAborter> localFA = new InheritableThreadLocal<>() {
        @Override
        public FutureAborter childValue(FutureAborter parentValue) {
            // Checked on the thread that constructs the child Thread, so suppression applies to
            // threads created inside withoutAbortPropagation. A null result leaves the child with
            // no aborter until it calls init.
            if (suppressPropagation.get()) {
                logger.info("Suppressing FutureAborter hierarchy propagation to child thread");
                return null;
            } else {
                return new FutureAborter(parentValue, true);
            }
        }
    };
    
    private final boolean createdByChildValue;
    private final String threadId;
    
    private FutureAborter(FutureAborter parentValue, boolean createdByChildValue) {
        this.createdByChildValue = createdByChildValue;
        // When created through childValue this runs on the parent thread, so threadId names the
        // thread that created the child, not the child.
        this.threadId = Thread.currentThread().getName() + "-" + Thread.currentThread().getId();
        if(parentValue != null) {
            parentValue.addSubAborter(this);
        }
    }
    
    /**
     * Prevent the propagation of the FutureAborter to child thread(s) that would be created
     * in {@code threadCreator}.
     */
    public static <T> T withoutAbortPropagation(Supplier<T> threadCreator) {
        // Only clears the flag when it was false on entry, so nested calls keep suppression until
        // the outermost one returns.
        final boolean previous = suppressPropagation.get();
        suppressPropagation.set(true);
        try {
            return threadCreator.get();
        } finally {
            if (!previous) {
                suppressPropagation.remove();
            }
        }
    }

    public String toString() {
        return "FutureAborter@" + hashCode() + ",createdInThread=" + threadId + ",forChildThread=" + createdByChildValue;
    }

    // Aborters of child threads, weakly referenced
    private Set<FutureAborter> subAborters = Collections.newSetFromMap(new WeakHashMap<>());
    
    /**
     * Entries vanish once a sub-aborter is no longer strongly reachable, so this set never keeps
     * child aborters alive.
     */
    private synchronized void addSubAborter(FutureAborter aborter) {
        if (aborted) {
            aborter.aborted = true;
        }
        subAborters.add(aborter);
    }

    /**
     * Get a reference to the current thread FutureAborter. Returns null if not
     * yet initialized.
     */
    public static FutureAborter getFutureAborter() {
        return localFA.get();
    }

    /**
     * Idempotent. In a child thread this returns the inherited aborter, which keeps its link to
     * the parent's aborter.
     */
    public static FutureAborter init() {
        if (localFA.get() != null)
            return localFA.get();
        FutureAborter fa = new FutureAborter(null, false);
        localFA.set(fa);
        return fa;
    }

    /**
     * Clears only this thread's reference. Any parent still holds the aborter weakly until it is
     * collected.
     */
    public static void deinit() {
        localFA.remove();
    }

    public static void pushHook(Runnable hook) {
        if(localFA.get() != null) {
            localFA.get().push(hook);
        } else {
            logger.trace("pushHook: The FutureAborter has not been initialized");
        }
    }

    /**
     * Always returns a hook, even without an aborter. Its close pops whatever hook is on top of
     * the stack, not necessarily this one.
     */
    public static AutoCloseableAbortHook pushAutoCloseableHook(Runnable hook) {
        if(localFA.get() != null) {
            localFA.get().push(hook);
        } else {
            logger.trace("pushAutoCloseableHook: The FutureAborter has not been initialized");
        }

        return new AutoCloseableAbortHook();
    }

    /**
     * Remember to call once for each call to the pushHook method.
     */
    public static void popHook() {
        if(localFA.get() != null) {
            localFA.get().pop();
        } else {
            logger.trace("popHook: The FutureAborter has not been initialized");
        }
    }

    /**
     * Hooks run, most recent first, when this FutureAborter is aborted.
     */
    public Stack<Runnable> hookStack = new Stack<>();

    /**
     * Set once this FutureAborter has been aborted.
     */
    private volatile boolean aborted;

    public synchronized void push(Runnable hook) {
        hookStack.push(hook);
    }

    /**
     * After an abort has drained the stack, the matching pops land here and only log a warning.
     */
    public synchronized void pop() {
        if(! hookStack.isEmpty()) {
            hookStack.pop();
        } else {
            logger.warn("No hook to pop. May have been popped already by an abort.");
        }
    }

    /**
     * Removes this very hook wherever it stands in the stack; does nothing once an abort has run it.
     */
    public synchronized void remove(Runnable hook) {
        hookStack.remove(hook);
    }

    /**
     * Returns false when no aborter has been initialized on this thread.
     */
    public static boolean isAborted() {
        if (localFA.get() != null) {
            logger.info("Check aborted on " + localFA.get());
            return localFA.get().aborted;
        } else {
            logger.trace("isAborted: The FutureAborter has not been initialized");
            return false;
        }
    }

    public void abort() {
        logger.info("Executing abort on FutureAborter " + this);
        List<Runnable> hooks = Lists.newArrayList();
        List<FutureAborter> subAborters;
        // The stack is drained and the sub-aborters are copied under the lock, so a second abort
        // runs no hooks. Hooks are then run outside the lock, so they may push or pop without
        // blocking.
        synchronized (this) {
            aborted = true;
            // hooks can only be run once
            subAborters = Lists.newArrayList(this.subAborters);
            while(!hookStack.isEmpty()) {
                hooks.add(hookStack.pop());
            }
        }
        // Hooks run most recent first. Only Exception is caught, so a failing hook does not stop
        // the others, but an Error propagates.
        for(Runnable hook: hooks) {
            try {
                logger.info("Executing abort hook: " + hook);
                hook.run();
            } catch(Exception ex) {
                logger.error("Abort hook failed to run.", ex);
            }
        }
        // Sub-aborters are aborted after this aborter's hooks have all run.
        for (FutureAborter aborter : subAborters) {
            if (aborter != null) {
                aborter.abort();
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.future.aborter");

    public static class AutoCloseableAbortHook implements AutoCloseable {

        @Override
        public void close() {
            popHook();
        }
    }
}
