/*
 * Drives one Hive query through its life cycle on its session's single Hive thread. The session
 * constructor marks the query ready and registers it with the session. startExecution then queues
 * a task that loads and runs the controller, and update polls that task's Future to reach
 * READY_TO_FETCH, COMPLETE or DEAD. Fetch, count and lower-bound requests are queued on the same
 * thread, so they run one at a time after execution. Every state change goes through setState,
 * which wakes callers blocked in waitForNextState, and kill either destroys the session or only
 * deregisters from it, depending on whether this handler still holds it.
 */
package com.daltetra.hproxy.server.hive.executor;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.ExecutionQuery;
import com.daltetra.hproxy.model.hive.ExecutionResults;
import com.daltetra.hproxy.model.hive.QueryStatus.HiveQueryState;
import com.daltetra.hproxy.model.hive.ResultCount;
import com.daltetra.hproxy.utils.Reflector;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

class QueryHandler implements IQueryHandler {

	/** Used to monitor the state of QueryHandler */
	private final Object stateWait = new Object();

	/** State of the Query, may be used from elsewhere ! */
	private volatile HiveQueryState state = HiveQueryState.DEAD;

	/** Query handled by this handler */
	private final ExecutionQuery query;

	/** All our messages will be prefixed with this identifier */
	private final String identifier;

	/**
	 * Created inside the queued execution task and set back to null by either kill path; the
	 * methods that read it from outside the Hive thread check for null first.
	 */
	private IHiveExecutorImpl hiveController;
	private final SessionHandler session;
	/**
	 * releaseSession reads and clears this flag under the monitor. Of the completion path, the
	 * error path and kill, only the first to call it gets true, so the session is given back or
	 * destroyed at most once.
	 */
	private boolean holdsSession = false;
	private String deathReason;
	private List<ColumnSchema> schema;
	/**
	 * Set by kill and checked at the start of queued tasks, so a task that had not begun when the
	 * kill arrived throws instead of using the controller.
	 */
	private boolean killed = false;
	/**
	 * -1 is logged as autokill disabled; any other value is logged as the idle limit in
	 * milliseconds.
	 */
	private long maxIdleTime = -1;

	private final Object timingLock = new Object();

	/**
	 * True only while a fetch, count or lower-bound task is running on the Hive thread; each of
	 * those tasks clears it in a finally block.
	 */
	private volatile boolean fetchFlag = false;
	
	/**
	 * Refreshed when the execution task starts and ends, and around every fetch, count and
	 * lower-bound task.
	 */
	private volatile long lastUsedTime;
	private long startTime;
	private long finishTime;

	private static Logger logger = Logger.getLogger(QueryHandler.class);

	/* Result of the query execution submitted to the Hive thread */
	private Future<Boolean> hiveExecutionResult;

	@Override
	public ExecutionQuery getQuery() {
		return query;
	}

	/** Constructors */

	/** Builds a handler without any session */
	protected QueryHandler(ExecutionQuery query, String identifier) {
		this.query = query;
		this.identifier = identifier;
		this.session = null;
	}

	public QueryHandler(SessionHandler session, ExecutionQuery query, String identifier) {
		this.session = session;
		this.holdsSession = true;
		this.query = query;
		this.identifier = identifier;
		// startExecution asserts this state, so it has to be set before the handler is handed out.
		setState(HiveQueryState.READY_TO_EXECUTE);
		// Registration lets deregisterUsage dispose of the session once its last query leaves.
		session.registerUsage(this);
	}

	@Override
	public synchronized void setMaxIdleTime(long millis) {
		if (millis == -1) {
			info("Disabled autokill");
		} else {
			info("Enabled autokill after " + millis + " ms");
		}
		maxIdleTime = millis;
	}

	@Override
	public synchronized long getMaxIdleTime() {
		return maxIdleTime;
	}

	/**
	 * Takes timingLock so that lastUsedTime and startTime change together for readers that take
	 * the same lock.
	 */
	private void updateStartTime() {
		synchronized (timingLock) {
			updateLastUsedTime();
			startTime = System.currentTimeMillis();
		}
	}

	private void updateFinishTime() {
		synchronized (timingLock) {
			updateLastUsedTime();
			finishTime = System.currentTimeMillis();
		}
	}

	@Override
	public void updateLastUsedTime() {
		synchronized (timingLock) {
			lastUsedTime = System.currentTimeMillis();
		}
	}

	@Override
	public long getStartTime() {
		synchronized (timingLock) {
			return startTime;
		}
	}

	@Override
	public long getFinishTime() {
		synchronized (timingLock) {
			return finishTime;
		}		
	}

	@Override
	public long getLastUsedTime() {
		synchronized (timingLock) {
			return lastUsedTime;
		}
	}

	@Override
	public String getDeathReason() {
		synchronized (timingLock) {
			return deathReason;
		}
	}

	private synchronized void info(String message) {
		logger.info("[" + identifier + "] " + message);
	}

	private synchronized void info(String message, Throwable throwable) {
		logger.info("[" + identifier + "] " + message, throwable);
	}

	/**
	 * The state check below only runs when assertions are enabled.
	 */
	@Override
	public synchronized void startExecution() {
		assert state == HiveQueryState.READY_TO_EXECUTE;

		info("Prepare Hive query executor");

		// The Hive thread runs one task at a time, so this task waits behind earlier ones, and
		// fetches submitted later run after it.
		hiveExecutionResult = session.getHiveThread().submit(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				try {
					// kill may have run between submission and the moment this task started.
					if (killed) {
						throw new Exception("Query [" + identifier + "] has been killed");
					}

					updateStartTime();
					info("Instanciate Hive controller");
					// The controller is loaded by class name through the Hive thread's class
					// loader rather than referenced directly, so its class is resolved from that
					// loader.
					hiveController = (IHiveExecutorImpl) new Reflector(session.getHiveThread().getClassLoader())
							.newInstance("com.daltetra.hproxy.sandbox.hive.executor.HiveExecutorImpl");
					info("Initialize Hive controller");
					hiveController.initialize(session.getSession(), query);
					info("Start Hive query execution");
					boolean ret = hiveController.executeQuery();
					updateFinishTime();
					// Sets the final state from the Hive thread, so waiters wake as soon as
					// execution ends, without waiting for update.
					checkFinishedQuery(ret);

					/* Hand the session back to the pool if we still hold it */
					if (releaseSession()) {
						session.give();
					}

					return ret;
				} catch (WrappedHiveException ex) {
					// Only WrappedHiveException gets this cleanup. Rethrowing it makes the Future
					// fail, which checkRunningQuery turns into DEAD. Other exceptions, such as the
					// killed one, reach the Future without it.
					release();
					if (releaseSession()) {
						session.give();
					}
					// When no other query is registered, this deregistration makes the pool
					// dispose of the session.
					session.deregisterUsage(QueryHandler.this);

					throw ex;
				}
			}

		});

		// The execution task's own setState calls need this object's monitor, which startExecution
		// still holds, so they cannot land before this EXECUTING_QUERY.
		setState(HiveQueryState.EXECUTING_QUERY);
	}

	/**
	 * Test-and-clear under the monitor: a second call always returns false.
	 */
	private synchronized boolean releaseSession() {
		boolean ret = holdsSession;
		holdsSession = false;
		return ret;
	}

	/**
	 * Null until execution finishes with results.
	 */
	@Override
	public synchronized List<ColumnSchema> getSchema() {
		return schema;
	}

	private synchronized void checkRunningQuery() {
		assert state == HiveQueryState.EXECUTING_QUERY;
		// Does not block: the Future is only read once the task is done.
		if (hiveExecutionResult.isDone()) {
			try {
				// If the task already set the same state, setState sees no change and notifies
				// nobody. A task failure arrives here as ExecutionException.
				checkFinishedQuery(hiveExecutionResult.get());
			} catch (ExecutionException | WrappedHiveException e) {
				setState(HiveQueryState.DEAD);
				// For an ExecutionException the cause is the exception thrown inside the task, and
				// its message becomes the death reason.
				Throwable t = e.getCause();
				info("Got error from Hive", t);
				deathReason = t.getMessage();
			} catch (InterruptedException e) {
				info("The single thread executor has been interrupted !");
				Thread.currentThread().interrupt();
				setState(HiveQueryState.DEAD);
			}
		}
	}

	/**
	 * true means the query produced rows to fetch and leads to READY_TO_FETCH plus a schema; false
	 * leads to COMPLETE.
	 */
	private void checkFinishedQuery(boolean hasResults) {
		try {
			if (hasResults) {
				setState(HiveQueryState.READY_TO_FETCH);
				schema = hiveController.getSchema();
			} else {
				setState(HiveQueryState.COMPLETE);
			}
		} catch (CancellationException e) {
			setState(HiveQueryState.DEAD);
		}
	}

	/**
	 * Takes the monitor first, then stateWait, in the same order as getState, and notifies only
	 * when the value really changes.
	 */
	protected synchronized void setState(HiveQueryState newState) {
		synchronized (stateWait) {
			if (newState != state) {
				info("State changed (" + state + " > " + newState + ")");
				state = newState;
				stateWait.notifyAll();
			}
		}
	}

	/**
	 * Returns once the state leaves the one seen on entry, or is already DEAD, COMPLETE or
	 * READY_TO_FETCH, or the timeout passes. Entering in READY_TO_FETCH returns at once without
	 * waiting.
	 */
	@Override
	public HiveQueryState waitForNextState(long timeout) throws InterruptedException {
		long start = System.currentTimeMillis();
		synchronized (stateWait) {
			HiveQueryState initialState = state;
			while (state != HiveQueryState.DEAD && state != HiveQueryState.COMPLETE
					&& state != HiveQueryState.READY_TO_FETCH && state == initialState) {
				long now = System.currentTimeMillis();
				long elapsed = now - start;
				long remaining = timeout - elapsed;

				// A timeout of zero or less means no limit, since wait(0) blocks until notified.
				if (timeout <= 0 || remaining > 0) {
					stateWait.wait(timeout);
				} else {
					break;
				}
			}

			return state;
		}

	}

	/**
	 * Polling entry point: it acts only while the query is executing.
	 */
	@Override
	public synchronized void update() {
		if (state == HiveQueryState.EXECUTING_QUERY) {
			checkRunningQuery();
		}
	}

	/**
	 * Queued behind earlier tasks on the Hive thread; it has no killed check, unlike fetch and
	 * count.
	 */
	@Override
	public synchronized Future<Long> getLowerBoundOnCount() {
		assert state == HiveQueryState.READY_TO_FETCH;

		return session.getHiveThread().submit(new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				try {
					updateLastUsedTime();
					setFetchFlag(true);
					return hiveController.getMostAdvancedFetcherPosition();
				} finally {
					setFetchFlag(false);
					updateLastUsedTime();
				}
			}
		});
	}

	@Override
	public boolean isFetching() {
		synchronized (timingLock) {
			return fetchFlag;
		}
	}

	private void setFetchFlag(boolean flag) {
		synchronized (timingLock) {
			fetchFlag = flag;
		}
	}

	/**
	 * from and limit are passed to the controller unchanged, after any tasks queued earlier have
	 * run.
	 */
	@Override
	public synchronized Future<ExecutionResults> fetchResult(final long from, final long limit) {
		assert state == HiveQueryState.READY_TO_FETCH;

		info("Register new fetch request [offset=" + from + ", limit=" + limit + "]");

		return session.getHiveThread().submit(new Callable<ExecutionResults>() {

			@Override
			public ExecutionResults call() throws Exception {
				try {
					updateLastUsedTime();
					setFetchFlag(true);

					// A kill that arrives after submission but before this task runs makes the
					// returned Future fail.
					if (killed) {
						throw new Exception("Query [" + identifier + "] has been killed");
					}

					info("Process fetch request [offset=" + from + ", limit=" + limit + "]");

					ExecutionResults ret = hiveController.fetchResults(from, limit);
					updateLastUsedTime();
					return ret;
				} finally {
					setFetchFlag(false);
					updateLastUsedTime();
				}
			}

		});
	}

	/**
	 * The count runs on the Hive thread after earlier requests, with limit passed unchanged.
	 */
	@Override
	public synchronized Future<ResultCount> countResults(final long limit) {
		assert state == HiveQueryState.READY_TO_FETCH;

		info("Register new count request [limit=" + limit + "]");

		return session.getHiveThread().submit(new Callable<ResultCount>() {

			@Override
			public ResultCount call() throws Exception {
				try {
					setFetchFlag(true);
					updateLastUsedTime();

					if (killed) {
						throw new Exception("Query [" + identifier + "] has been killed");
					}

					info("Process count request [limit=" + limit + "]");

					return hiveController.countResults(limit);
				} finally {
					updateLastUsedTime();
					setFetchFlag(false);
				}
			}

		});
	}

	/**
	 * Same lock order as setState: the monitor, then stateWait.
	 */
	@Override
	public synchronized HiveQueryState getState() {
		synchronized (stateWait) {
			return state;
		}
	}

	/**
	 * Kills the running query from a separate thread, then shuts the Hive thread down.
	 */
	private synchronized void killHiveInParallel() {
		// A task queued on the Hive thread would wait behind the running executeQuery, so the kill
		// runs on a new thread instead.
		info("Hive is executing a query, we have to kill it in parallel");

		// If the execution task has not created the controller yet, the killed flag alone makes it
		// throw when it starts.
		if (hiveController == null) {
			return;
		}

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					hiveController.kill();
					hiveController = null;
					// patientShutdownNow waits up to ten seconds for the Hive thread to terminate,
					// then calls shutdownNow to interrupt it.
					session.getHiveThread().patientShutdownNow(identifier);
				} catch (InterruptedException e) {
					info("Interruption occurred when trying to kill the query", e);
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					info("Error occurred when trying to kill the query", e);
				}
			}
		};

		t.start();
	}

	/**
	 * Kills the Hive controller from within the Hive thread.
	 */
	private synchronized void killHiveGracefully() {
		// The controller is queued on the Hive thread, so it is killed after any fetch or count
		// already queued and never while one of them runs.
		info("Hive is not executing a query, we can kill it nicely");

		session.getHiveThread().submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				info("Kill Hive now");

				if (hiveController != null) {
					info("Kill Hive now");
					hiveController.kill();
					hiveController = null;
				}

				return null;
			}

		});
	}

	/**
	 * Called a second time, this is caught by the assertion only when assertions are enabled.
	 */
	@Override
	public synchronized void kill() {
		assert !killed;

		info("Received kill request !");

		// Set before either kill path runs, so tasks still queued see it.
		killed = true;

		try {
			if (state == HiveQueryState.EXECUTING_QUERY) {
				killHiveInParallel();
			} else {
				killHiveGracefully();
			}

			// If the query still holds its session, the session is destroyed instead of returned
			// to the pool. Otherwise the handler only deregisters, which disposes of the session
			// once no other query uses it.
			if (releaseSession()) {
				info("still using the session, destroying it");
				session.destroy();
			} else {
				info("not using the session anymore, just unregistering");
				session.deregisterUsage(this);
			}
		} finally {
			// In the finally block, so the handler ends DEAD even if the kill or the session
			// cleanup throws.
			setState(HiveQueryState.DEAD);
		}
	}

	/**
	 * Releases the Hive controller. It does *not* kill the query.
	 */
	@Override
	public synchronized void release() {
		// Queued on the Hive thread so it does not run while a task is using the controller; the
		// controller reference is kept.
		session.getHiveThread().submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				if (hiveController != null) {
					hiveController.release();
				}
				return null;
			}	

		});
	}

	@Override
	public synchronized String getLogTail() {
		if (hiveController == null) {
			return "";
		}
		return hiveController.getLogTail();
	}

	@Override
	public synchronized void injectLogMessage(String msg) {
		if (hiveController != null) {
			hiveController.injectLogMessage(msg);
		}
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

}
