package com.daltetra.dip.futures;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * This class allows to register-or-keep that a future started from a job may be cancelled/aborted or not.
 * 
 * You can add hooks which will be executed in case of abort (failing hooks will not interrupt the execution). Hooks are executed in LIFO order.
 *
 */
public class FutureAborter {
	
	/**
	 * Each child thread gets its own aborter, registered under the parent's, so aborting the
	 * parent reaches it without sharing the parent's hook stack.
	 */
	static ThreadLocal<FutureAborter> localFA = new InheritableThreadLocal<FutureAborter>() {
	@Override
	public FutureAborter childValue(FutureAborter parentValue) {
	    FutureAborter childValue = new FutureAborter(parentValue, true);
	    return childValue;
	};
	};
	
	private final boolean createdByChildValue;
	private final String threadId;
	
	/**
	 * Weak keys keep a child's aborter from being held alive by its parent; guarded by this
	 * instance's lock.
	 */
	private Set<FutureAborter> subAborters = Collections.newSetFromMap(new WeakHashMap<>());

	private FutureAborter(FutureAborter parentValue, boolean createdByChildValue) {
		this.createdByChildValue = createdByChildValue;
		// For an inherited aborter this runs in the parent thread while it creates the child, so
		// the name is the parent's.
		this.threadId = Thread.currentThread().getName() + "-" + Thread.currentThread().getId();
		if (parentValue != null) {
			parentValue.addSubAborter(this);
		}
	}
	
	@Override
	public String toString() {
		return FutureAborter.class.getSimpleName() + "@" + hashCode() + ",createdInThread=" + threadId + ",forChildThread=" + createdByChildValue;
	}
	
	private synchronized void addSubAborter(FutureAborter aborter) {
		if (aborted) {
			aborter.aborted = true;
		}
		subAborters.add(aborter);
	}

	public static FutureAborter getFutureAborter() {
		return localFA.get();
	}
	
	public static FutureAborter init() {
		if (localFA.get() != null) {
			return localFA.get(); // don't overwrite an existing FA
		}
		
		FutureAborter fa = new FutureAborter(null, false);
		localFA.set(fa);
		return fa;
	}
	
	/**
	 * Remove a thread-local version that may have been inherited
	 */
	public static void deinit() {
		localFA.remove();
	}
	
	public static void pushHook(Runnable hook) {
		if (localFA.get() != null)
			localFA.get().push(hook);
		else
			logger.trace("pushHook: The FutureAborter has not been initialized");
	}

	public static AutoCloseableAbortHook pushAutoCloseableHook(Runnable hook) {
		if (localFA.get() != null)
			localFA.get().push(hook);
		else
			logger.trace("pushAutoCloseableHook: The FutureAborter has not been initialized");
		// Closing the handle pops whatever hook is on top, so handles must be closed in reverse
		// order of pushing.
		return new AutoCloseableAbortHook();
	}
	
	public static void popHook() {
		if (localFA.get() != null)
			localFA.get().pop();
		else
			logger.trace("popHook: The FutureAborter has not been initialized");
	}
	
	public Stack<Runnable> hookStack = new Stack<Runnable>();

	private volatile boolean aborted;
	
	/**
	 * Add a hook to run upon abort. In case multiple hooks are added, later hooks are run before preceding ones. <br>
	 * If hook execution fails, then abort-process continues.
	 */
	public synchronized void push(Runnable hook) {
		hookStack.push(hook);
	}
	
	public synchronized void pop() {
		// An abort empties the stack, so a pop after it finds nothing and only logs.
		if (!hookStack.isEmpty()) {
			hookStack.pop();
		} else {
			logger.warn("No hook to pop. May have been popped already by an abort.");
		}
	}
	

	public static boolean isAborted() {
		if (localFA.get() != null) {
			logger.info("Check aborted on " + String.valueOf(localFA.get()));
			return localFA.get().aborted;
		} else {
			logger.trace("isAborted: The FutureAborter has not been initialized");
			// A thread without an aborter never counts as aborted.
			return false;
		}
	}

	public void abort() {
		logger.info("Executing abort on " + FutureAborter.class.getSimpleName() + " " + this);
		List<Runnable> hooks = Lists.newArrayList();
		List<FutureAborter> subAborters;
		// Hooks are removed under the lock and run outside it, so a second abort finds an empty
		// stack and no hook runs twice.
		synchronized(this) {
			aborted = true;
			subAborters = Lists.newArrayList(this.subAborters);
			while (!hookStack.isEmpty()) {
				// Popping gives LIFO order: the most recently pushed hook runs first.
				hooks.add(hookStack.pop());
			}
		}
		
		for (Runnable hook : hooks) {
			try {
				logger.info("Executing abort hook: " + hook);
				hook.run();
			} catch (Exception ex) {
				logger.error("Abort hook failed to run.", ex);
			}
		}
		
		// Child aborters are aborted only after all of this aborter's own hooks have run.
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
