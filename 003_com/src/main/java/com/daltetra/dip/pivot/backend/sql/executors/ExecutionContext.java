/*
 * Holds what one SQL chart computation shares: the input table, the request, the cache, a
 * connection pool prepared for the table's dialect, a thread pool for the executor tasks, and a
 * wrapped listener. Tasks receive this context and read its public fields. close waits for running
 * tasks and then closes the connection pool, while cancel interrupts the tasks on a background
 * thread. Both mark the context closed, so only the first of these calls has an effect.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.sql.SQLPivotListener;
import com.daltetra.dip.pivot.backend.sql.cache.CacheContext;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.pivot.backend.sql.utils.ConnectionPool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLServerSQLDialect;
import com.daltetra.dip.sql.SynapseSQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ExecutionContext implements AutoCloseable {
    /**
     * Serializes progress callbacks coming from tasks on different pool threads, and turns a null
     * listener into a no-op.
     */
    public static class SynchronizedListener implements SQLPivotListener {
		private final SQLPivotListener listener;

		public SynchronizedListener(SQLPivotListener listener) {
			this.listener = listener;
		}

		@Override
		public synchronized void facetProgress(int facetId, SQLPivotListener.FacetStatus status) throws InterruptedException {
			if (listener != null) {
				listener.facetProgress(facetId, status);
			}
		}

		@Override
		public synchronized void pivotProgress(SQLPivotListener.PivotStatus status) throws InterruptedException {
			if (listener != null) {
				listener.pivotProgress(status);
			}
		}
    }

	public final InputTable input;
	public final ConnectionPool sqlPool;
	public final PivotTableRequest req;
	public final ExecutorService threadPool;
	public final CacheContext cache;
	public final SQLPivotListener listener;
	public final boolean singleThreadExecution;

	public ExecutionContext(CacheContext cache, InputTable input, PivotTableRequest req, SQLPivotListener listener, AuthCtx authCtx) throws IOException {
		ConnectionPool.ConnectionPreparation preparation;
		String useUTC = input.dialect.useUTCTimezone();
		// The connection preparation is chosen from the dialect: Synapse gets its own preparation,
		// and SQL Server sessions also run SET DATEFIRST 1 so that weeks start on Monday.
		if (input.dialect instanceof SynapseSQLDialect) {
			preparation = new ConnectionPool.SynapsePreparation(useUTC);
		} else if (input.dialect instanceof SQLServerSQLDialect) {
			preparation = new ConnectionPool.InitQueriesPreparation(useUTC, "SET DATEFIRST 1");
		} else {
			preparation = new ConnectionPool.InitQueriesPreparation(useUTC);
		}

		boolean forceSingleConn = false;
		
		this.input = input;
		this.req = req;
		
		
		singleThreadExecution = false;
		if (singleThreadExecution) {
			logger.info("Using single-thread execution for charts");
			this.threadPool = Executors.newSingleThreadExecutor(
			    (Runnable r) -> {
			        long originalStart = DKULogger.getCurrentStartOrNow();
			        Runnable rr = () -> {
			            DKULogger.startCurrentCallWithExplicitStartTime(originalStart);
			            r.run();
			        };
			        return new Thread(rr, Thread.currentThread().getName() + "-SingleExecutor");
			    }
			);
		} else {
			AtomicLong count = new AtomicLong(0);
			this.threadPool = Executors.newCachedThreadPool(
			    (Runnable r) -> {
			    	// The worker copies the logging start time of the thread that created it, so
			    	// log timings inside tasks are measured from the originating call. Threads are
			    	// named after that thread plus a counter.
			    	long originalStart = DKULogger.getCurrentStartOrNow();
			    	Runnable rr = () -> {
			            DKULogger.startCurrentCallWithExplicitStartTime(originalStart);
			    		r.run();
			    	};
			        return new Thread(rr, Thread.currentThread().getName() + "-Executor-" + count.incrementAndGet());
			    }
			);
		}
		this.sqlPool = new ConnectionPool(input.connection, preparation, forceSingleConn, authCtx, input.projectKey);
		this.cache = cache;
		this.listener = new SynchronizedListener(listener);
	}
	
	private boolean closed = false;
	

	@Override
	public synchronized void close() {
		logger.debug("Closing SQL chart ExecutionContext");
		if (!closed) {
			closed = true;
			// The thread pool is drained before the connection pool is closed, so tasks that are
			// still running can finish their queries.
			shutdownAndAwaitTermination(threadPool);
			sqlPool.close();
		}
	}
	
	public synchronized void cancel() {
		if (!closed) {
			closed = true;
			// The shutdown runs on a daemon thread so the caller returns at once. shutdownNow
			// interrupts running tasks. The connection pool is closed in finally after at most
			// thirty seconds of waiting, even if that wait is interrupted.
			Thread t = new Thread() {
				@Override
				public void run() {
					threadPool.shutdown();
					threadPool.shutdownNow();
					try {
						threadPool.awaitTermination(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					} finally {
						sqlPool.close();
					}
				}
			};
			t.setDaemon(true); // Don't wait for this to finish
			t.start();
		}
	}
	
	private static void shutdownAndAwaitTermination(ExecutorService pool) {
	    pool.shutdown();
	    try {
	        // Gives tasks ten seconds to finish, then interrupts them and waits ten seconds more.
	        // If the waiting thread is itself interrupted, the tasks are interrupted and the
	        // interrupt flag is restored.
	        if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
	            pool.shutdownNow();
	            if (!pool.awaitTermination(10, TimeUnit.SECONDS))
	                System.err.println("Pool did not terminate");
	        }
	    } catch (InterruptedException ie) {
	        pool.shutdownNow();
	        Thread.currentThread().interrupt();
	    }
	}
	private static final DKULogger logger = DKULogger.getLogger("dku.charts.sql.context");
}
