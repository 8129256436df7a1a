/*
 * Ties one Hive session to its own Hive thread and to the jar set it was created for, and tracks
 * the queries using it by identifier. When the last query deregisters, it asks the pool to dispose
 * of it. give puts it back in the pool unless its thread is shut down, and destroy ends the
 * session, stops the thread and removes it from the pool.
 */
package com.daltetra.hproxy.server.hive.executor;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SessionHandler {

	private final IHiveSession session;
	private final SessionHandlerPool pool;
	private final SeparateClassLoaderExecutor hiveThread;
	private final Map<String, IQueryHandler> queries;
	private final Set<String> addedJars;
	
	public SessionHandler(Set<String> addedJars, IHiveSession session, SessionHandlerPool pool, SeparateClassLoaderExecutor executor) {
		this.addedJars = addedJars;
		this.session = session;
		this.pool = pool;
		// Each handler gets its own single-threaded executor with the shared Hive class loader.
		this.hiveThread = executor.spawnAnother("SessionHandler");
		queries = Maps.newHashMap();
	}
	
	public IHiveSession getSession() {
		return session;
	}
	
	public Set<String> getAddedJars() {
		return addedJars;
	}
	
	public void give() {
		// After destroy has shut the thread down, the handler is never put back in the pool.
		if (!hiveThread.isShutdown()) {
			pool.give(this);
		}
	}
	
	public SeparateClassLoaderExecutor getHiveThread() {
		return hiveThread;
	}
	
	public void destroy() {
		logger.info("Destroying session handler");
		session.destroy();
		hiveThread.shutdown();
		pool.forget(this);
	}
	
	public synchronized int getRegisteredCount() {
		return queries.size();
	}
	
	public synchronized void registerUsage(IQueryHandler query) {
		// Keyed by identifier: a second query with the same identifier replaces the first.
		queries.put(query.getIdentifier(), query);
	}
	
	public void deregisterUsage(IQueryHandler query) {
		boolean unused;
		synchronized (this) {
			queries.remove(query.getIdentifier());
			unused = queries.size() == 0;
		}
		// The pool is called outside this handler's lock; dispose takes the pool's lock and may
		// call destroy.
		if (unused) {
			logger.info("Session not used by any query anymore, disposing");
			pool.dispose(this);
		}
	}
	
	private static Logger logger = Logger.getLogger(SessionHandler.class);
}
