/*
 * Keeps the debug info of every open read and write transaction in two lists. It records timing
 * metrics as each transaction is unregistered and warns about transactions that wait or run too
 * long. Transactions call a register method when they start and unregister when they end. Both
 * lists are guarded by this object's monitor, and readers copy them under that lock before
 * iterating. With doBackground, a thread polls runSyncCheck in an endless loop; with
 * doSyncLogging, long transactions are logged when they end.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.impl.MinimalRWTransactionImpl;
import com.daltetra.dip.transactions.impl.MinimalTransactionImpl;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


public class DebugTransactionRegistry {
	/**
	 * All thresholds are milliseconds, compared against differences of System.currentTimeMillis. A
	 * read lasting 7000 ms in total is logged when it ends; one lasting 12000 ms also logs its
	 * starting stack.
	 */
	public static final long END_LOG_MIN_READ_TOTAL_DURATION = 5000;
	public static final long END_DUMP_MIN_READ_TOTAL_DURATION = 10000;
	public static final long END_LOG_MIN_WRITE_TOTAL_DURATION = 5000;
	public static final long END_DUMP_MIN_WRITE_TOTAL_DURATION = 10000;
	
	/**
	 * The background check reports a waiting transaction after more than 5 s and a running one
	 * after more than 15 s.
	 */
	public static final long SYNC_LOG_MIN_WAIT_DURATION = 5000;
	public static final long SYNC_LOG_MIN_RUNNING_DURATION = 15000;

	/**
	 * The checker polls every 2 s but stays quiet for 60 s after a dump.
	 */
	public static final long BKD_CHECKER_DELAY = 2000;
	public static final long BKD_CHECKER_POST_DUMP_DELAY = 60000;

	private boolean doBackground;
	private boolean doSyncLogging;

	public DebugTransactionRegistry(boolean doBackground, boolean doSyncLogging) {
		this.doBackground = doBackground;
		this.doSyncLogging = doSyncLogging;
		// Each registry built with doBackground starts its own checker thread here, and that
		// thread never leaves its loop.
		if(doBackground) {
			new BackgroundChecker().start();
		}
	}

	public class BackgroundChecker extends Thread {
		public void run() {
			Thread.currentThread().setName("BackgroundTransactionChecker");
			long lastDump = 0;
			while(true) {
				long now = System.currentTimeMillis();
				// lastDump starts at 0, so the first pass sleeps 2 s. After a dump at t = 100000,
				// a pass at now = 130000 sleeps 30000, so checks resume 60 s after the dump.
				if(now - lastDump < BKD_CHECKER_POST_DUMP_DELAY) {
					DKUtils.unsafeSleep(BKD_CHECKER_POST_DUMP_DELAY - (now - lastDump));
				} else {
					DKUtils.unsafeSleep(BKD_CHECKER_DELAY);
				}
				// Exceptions are logged and swallowed so the loop keeps running.
				try {
					boolean didDump = runSyncCheck();
					if(didDump) {
						lastDump = System.currentTimeMillis();
					}
				} catch(Exception e) {
					logger.warn("Failed to check trnasactions state", e);
				}
			}
		}
	}

	public String getTransactionStateDump() {
		StringBuilder sb = new StringBuilder();
		
		List<TransactionDebugInfo> localActive = null;
		List<TransactionDebugInfo> localRWActive = null;
		// Both lists are copied under the lock and formatted outside it, so building the text does
		// not hold up register or unregister.
		synchronized (this) {
			localActive = Lists.newArrayList(activeReadTxns);
			localRWActive = Lists.newArrayList(activeWriteTxns);
		}

		for(TransactionDebugInfo di: localActive) {
			sb.append("Read txn thread=" + di.threadName + " state=" + di.state + " start=" + DKUtils.isoFormatPretty(di.requestedTime) + "\n");
			sb.append(di.getFormattedStackStrace() + "\n");
			sb.append("\n");
		}
		for(TransactionDebugInfo di: localRWActive) {
			sb.append("Write txn thread=" + di.threadName + " state=" + di.state + " start=" + DKUtils.isoFormatPretty(di.requestedTime) + "\n");
			sb.append(di.getFormattedStackStrace() + "\n");
			sb.append("\n");
		}
		return sb.toString();
	}

	private void logCheckWarnHeader() {
		logger.warn("------------------------------------");
		logger.warn("Detected concurrent transaction state");
	}

	/**
	 * Returns true when any transaction exceeded a threshold. The warning header is logged once,
	 * at the first hit, and a full state dump follows the scan.
	 */
	private boolean runSyncCheck() {
		long now = System.currentTimeMillis();
		
		List<TransactionDebugInfo> localActive = null;
		List<TransactionDebugInfo> localRWActive = null;
		synchronized (this) {
			localActive = Lists.newArrayList(activeReadTxns);
			localRWActive = Lists.newArrayList(activeWriteTxns);
		}
		
		boolean dumpAll = false;
		
		for(TransactionDebugInfo di: localActive) {
			if(di.state == TransactionProvider.TransactionState.WAITING_START) {
				// Waiting is measured from requestedTime and running from startedTime. For
				// example, requested at 0, started at 3000 and checked at 20000 gives a running
				// time of 17000, which is over 15000 and so is reported.
				long waitTime = now - di.requestedTime;
				if(waitTime > SYNC_LOG_MIN_WAIT_DURATION) {
					if(!dumpAll) {
						logCheckWarnHeader();
					}
					dumpAll = true;
					logger.warn("READ TXN in WAIT state for " + waitTime + " thread=" + di.threadName);
				}
			} else if (di.state == TransactionProvider.TransactionState.RUNNING) {
				long runTime = now - di.startedTime;
				if(runTime > SYNC_LOG_MIN_RUNNING_DURATION) {
					if(!dumpAll) {
						logCheckWarnHeader();
					}
					dumpAll = true;
					logger.warn("READ TXN in RUNNING state for " + runTime + " thread=" + di.threadName);
				}
			}
		}
		
		for(TransactionDebugInfo di: localRWActive) {
			// For writes, WAITING_UPGRADE also counts as waiting.
			if(di.state == TransactionProvider.TransactionState.WAITING_START || di.state == TransactionProvider.TransactionState.WAITING_UPGRADE) {
				long waitTime = now - di.requestedTime;
				if(waitTime > SYNC_LOG_MIN_WAIT_DURATION) {
					if(!dumpAll) {
						logCheckWarnHeader();
					}
					dumpAll = true;
					logger.warn("WRITE TXN in WAIT state for " + waitTime + " thread=" + di.threadName);
				}
			} else if (di.state == TransactionProvider.TransactionState.RUNNING) {
				long runTime = now - di.startedTime;
				if(runTime > SYNC_LOG_MIN_RUNNING_DURATION) {
					if(!dumpAll) {
						logCheckWarnHeader();
					}
					dumpAll = true;
					logger.warn("WRITE TXN in RUNNING state for " + runTime + " thread=" + di.threadName);
				}
			}
		}

		if(dumpAll) {
			logger.info("DUMPING Transactions state");
			logger.info("--------------------------");
			logger.info(getTransactionStateDump());
			logger.warn("------------------------------------");
		}

		return dumpAll;
	}

	/**
	 * Each transaction is tracked by its own debug info, which it sets before registering.
	 */
	private List<TransactionDebugInfo> activeReadTxns = new ArrayList<TransactionDebugInfo>();

	private List<TransactionDebugInfo> activeWriteTxns = new ArrayList<TransactionDebugInfo>(); 

	/**
	 * Every register overload adds getDebugInfo(). Unregister must supply an equal info object,
	 * because removal goes through List.remove(Object).
	 */
	public synchronized void registerRead(MinimalTransactionImpl mt) {
		activeReadTxns.add(mt.getDebugInfo());
	}

	public synchronized void registerRead(Transaction t) {
		activeReadTxns.add(t.getDebugInfo());
	}

	public synchronized void registerWrite(MinimalRWTransactionImpl mt) {
		activeWriteTxns.add(mt.getDebugInfo());
	}

	public synchronized void registerWrite(RWTransaction t) {
		activeWriteTxns.add(t.getDebugInfo());
	}

	public synchronized void unregister(MinimalTransactionImpl mt) {
		unregisterRead(mt.getDebugInfo());
	}

	public synchronized void unregister(Transaction t) {
		unregisterRead(t.getDebugInfo());
	}

	public synchronized void unregister(MinimalRWTransactionImpl mt) {
		unregisterWrite(mt.getDebugInfo());
	}

	public synchronized void unregister(RWTransaction t) {
		unregisterWrite(t.getDebugInfo());
	}

	private void unregisterRead(TransactionDebugInfo debugInfo) {
		// An info that is not in the list, such as one unregistered a second time, returns without
		// metrics or logs, so each transaction is counted once.
		if(!activeReadTxns.remove(debugInfo)) {
			return;
		}

		// For example, requested at 1000, started at 1500 and ended at 7500 gives a wait of 500
		// and an execution of 6000. The total of 6500 is at least 5000, so it is logged, but it is
		// below 10000, so no stack is logged.
		long lockWaitDelay = debugInfo.startedTime - debugInfo.requestedTime;
		long insideTransaction = debugInfo.endTime - debugInfo.startedTime;
		long total = lockWaitDelay + insideTransaction;
		
		DSSMetrics.registry().counter("dku.transactions.ro").inc();
		DSSMetrics.registry().timer("dku.transactiontime.ro.lockWait").update(lockWaitDelay, TimeUnit.MILLISECONDS);
		DSSMetrics.registry().timer("dku.transactiontime.ro.execute").update(insideTransaction, TimeUnit.MILLISECONDS);
	
		if(doSyncLogging && total >= END_LOG_MIN_READ_TOTAL_DURATION) {
			logger.infoV("End of long read txn [total=%dms wait=%dms exec=%dms]", total, lockWaitDelay, insideTransaction);
		}
		if(doSyncLogging && total >= END_DUMP_MIN_READ_TOTAL_DURATION) {
			logger.info("It was started as:\n" + debugInfo.getFormattedStackStrace());	
		}
	}

	private void unregisterWrite(TransactionDebugInfo debugInfo) {
		if(!activeWriteTxns.remove(debugInfo)) {
			return;
		}

		// The write total runs from request to end. A positive commitStartedTime marks a commit;
		// anything else is counted as a rollback.
		long total = debugInfo.endTime - debugInfo.requestedTime;
		boolean committed = debugInfo.commitStartedTime > 0;

		long lockWaitDelay = debugInfo.startedTime - debugInfo.requestedTime;
		if(committed) {
			// A commit splits into execution, commit preparation, commit wait and commit
			// execution. Together with the lock wait, these five spans add up exactly to total.
			long insideDelay = debugInfo.commitStartedTime - debugInfo.startedTime;
			long commitPrepDelay = debugInfo.commitWaitStartTime - debugInfo.commitStartedTime;
			long commitWaitDelay = debugInfo.commitWaitDoneTime - debugInfo.commitWaitStartTime;
			long commitExecDelay =  debugInfo.endTime - debugInfo.commitWaitDoneTime;

			if(doSyncLogging && total >= END_LOG_MIN_WRITE_TOTAL_DURATION) {
				logger.infoV("End of long write txn [COMMIT] [total=%dms waitStart=%dms exec=%dms commitPrep=%dms commitWait=%dms commitExec=%dms]",
						total, lockWaitDelay, insideDelay, commitPrepDelay, commitWaitDelay, commitExecDelay);
			}

			DSSMetrics.registry().counter("dku.transactions.rw.committed").inc();
			DSSMetrics.registry().timer("dku.transactiontime.rw.lockWait").update(lockWaitDelay, TimeUnit.MILLISECONDS);
			DSSMetrics.registry().timer("dku.transactiontime.rw.execute").update(insideDelay, TimeUnit.MILLISECONDS);
			DSSMetrics.registry().timer("dku.transactiontime.rw.commitPrep").update(commitPrepDelay, TimeUnit.MILLISECONDS);
			DSSMetrics.registry().timer("dku.transactiontime.rw.commitWait").update(commitWaitDelay, TimeUnit.MILLISECONDS);
			DSSMetrics.registry().timer("dku.transactiontime.rw.commitExec").update(commitExecDelay, TimeUnit.MILLISECONDS);
		} else {
			// Without a commit, execution runs from start to end, and only the lock-wait and
			// execute timers are updated.
			long insideDelay = debugInfo.endTime - debugInfo.startedTime;
			if(doSyncLogging && total >= END_LOG_MIN_WRITE_TOTAL_DURATION) {
				logger.infoV("End of long write txn [ROLLBACK] [total=%dms waitStart=%dms exec=%dms]",
						total, lockWaitDelay, insideDelay);
			}

			DSSMetrics.registry().counter("dku.transactions.rw.rolledback").inc();
			DSSMetrics.registry().timer("dku.transactiontime.rw.lockWait").update(lockWaitDelay, TimeUnit.MILLISECONDS);
			DSSMetrics.registry().timer("dku.transactiontime.rw.execute").update(insideDelay, TimeUnit.MILLISECONDS);
		}

		// The starting stack is logged for writes of 10 s or more, whether they committed or not.
		if(doSyncLogging && total >= END_DUMP_MIN_WRITE_TOTAL_DURATION) {
			logger.info("It was started as:\n" + debugInfo.getFormattedStackStrace());	
		}
	}

    /**
     * This logger is shared by the checker thread and all unregister calls.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.transactions");
}
