/*
 * Provides per-thread cancellation through an inheritable thread local holding one FutureAborter
 * per thread. A thread calls init to get a root aborter, and threads it then starts get their own
 * aborter, registered as a weakly held sub-aborter of the parent's. Work that can be cancelled
 * pushes a Runnable hook before it starts and pops it afterwards. abort marks the aborter as
 * aborted, drains the hooks, runs them, then aborts every sub-aborter still reachable, so
 * cancelling a parent reaches its child threads. Until init has run in a thread, or after deinit,
 * the static helpers only log at trace level, and isAborted returns false.
 */
package com.daltetra.dip.futures;

import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;

public class FutureAborter {

    /**
     * childValue runs when a thread holding an aborter creates a new thread, so the child gets a
     * fresh aborter linked under the parent's instead of sharing the parent's instance.
     */
    static ThreadLocal<FutureAborter> localFA = new InheritableThreadLocal<FutureAborter>() {
        @Override
        public FutureAborter childValue(FutureAborter parentValue) {
            return new FutureAborter(parentValue, true);
        }
        
    };
    
    private final boolean createdByChildValue;

    private final String threadId;
    
    private FutureAborter(FutureAborter parentValue, boolean createdByChildValue) {
        super();
        this.createdByChildValue = createdByChildValue;
        // For aborters made by childValue this names the parent thread, because childValue runs in
        // the creating thread, not in the child.
        this.threadId = Thread.currentThread().getName() + "-" + Thread.currentThread().getId();

        if (parentValue != null) {
            parentValue.addSubAborter(this);
        }
    }

    public String toString() {
        return "FutureAborter@" + this.hashCode() + ",createdInThread=" + threadId + ",forChildThread=" + createdByChildValue;
    }
    
    /**
     * Weak references keep this list from holding sub-aborters of finished threads alive; cleared
     * entries are skipped in abort.
     */
    private List<WeakReference<FutureAborter>> subAborters = Lists.newArrayList();

    private synchronized void addSubAborter(FutureAborter aborter) {
        // A child created after its parent was aborted starts out aborted, so isAborted in the
        // child already returns true.
        if (aborted) {
            aborter.aborted = true;
        }
        subAborters.add(new WeakReference<FutureAborter>(aborter));
    }
    
    public static FutureAborter getFutureAborter() {
        return localFA.get();
    }

    /**
     * Calling init again, or in a thread that inherited an aborter, returns the existing aborter
     * instead of replacing it.
     */
    public static FutureAborter init() {
        if (localFA.get() != null) {
            return localFA.get();
        }
        
        FutureAborter fa = new FutureAborter(null, false);
        localFA.set(fa);
        return fa;
    }

    public static void deinit() {
        localFA.remove();
    }

    public static void pushHook(Runnable hook) {
        if (localFA.get() != null) {
            localFA.get().push(hook);
        } else {
            logger.trace("pushHook: The FutureAborter has not been initialized");
        }
    }

    public static class AutoCloseableAbortHook implements AutoCloseable {
        @Override
        public void close() throws Exception {
            FutureAborter.popHook();
        }
    }
    
    /**
     * The returned closer pops whatever hook is on top of the stack, not necessarily this one. It
     * is returned even without an aborter, and then closing it only logs.
     */
    public static AutoCloseableAbortHook pushAutoCloseableHook(Runnable hook) {
        if (localFA.get() != null) {
            localFA.get().push(hook);
        } else {
            logger.trace("pushAutoCloseableHook: The FutureAborter has not been initialized");
        }
        return new AutoCloseableAbortHook();
    }

    public static void popHook() {
        if (localFA.get() != null) {
            localFA.get().pop();
        } else {
            logger.trace("popHook: The FutureAborter has not been initialized");
        }
    }

    public Stack<Runnable> hookStack = new Stack<Runnable>();
    private volatile boolean aborted;

    public synchronized void push(Runnable hook) {
        hookStack.push(hook);
    }
    
    /**
     * The stack can already be empty here because abort drains every hook.
     */
    public synchronized void pop() {
        if (!hookStack.isEmpty()) {
            hookStack.pop();
        } else {
            logger.warn("No hook to pop. May have been popped already by an abort.");
        }
    }

    public static boolean isAborted() {  
        if (localFA.get() != null) {
            logger.info("Check aborted on " + localFA.get());
            return localFA.get().aborted;
        } else {
            logger.trace("isAborted: The FutureAborter has not been initialized");
            return false;
        }
    }

    /**
     * Hooks are taken under the lock but run outside it, last pushed first: after pushing A then
     * B, B runs before A. A failing hook is logged and the rest still run. aborted is set before
     * the sub-aborters are copied, so one added later starts aborted through addSubAborter.
     */
    public void abort() {
        logger.info("Executing abort on FutureAborter " + this);
        List<Runnable> hooks = Lists.newArrayList();
        List<WeakReference<FutureAborter>> subs;
        synchronized (this) {
            aborted = true;
            while (!hookStack.isEmpty()) {
                hooks.add(hookStack.pop());
            }
            subs = Lists.newArrayList(subAborters);
        }

        for (Runnable hook: hooks) {
            try {
                logger.info("Executing abort hook: " + hook);
                hook.run();
            } catch(Exception ex) {
                logger.error("Abort hook failed to run.", ex);
            }
        }
        
        // Abort sub aborters
        for (WeakReference<FutureAborter> aborterRef : subs) {
            FutureAborter aborter = aborterRef.get();
            if (aborter != null) {
                aborter.abort();
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.future.aborter");

}
