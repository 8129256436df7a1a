/*
 * Keeps every live session handler and, for each jar set taken from init queries, a list of idle
 * handlers. take reuses an idle handler whose jar set equals the one parsed from its init queries,
 * or creates a new session on the class-loader executor. give marks a handler idle, dispose
 * destroys it only when it is idle, and forget, called from SessionHandler.destroy, removes it
 * from both structures.
 */
package com.daltetra.hproxy.server.hive.executor;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.ExecutionResults;
import com.daltetra.hproxy.utils.Reflector;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SessionHandlerPool {
	
	/**
	 * Every created handler that has not been forgotten yet, whether idle or in use.
	 */
	private final List<SessionHandler> sessionHandlers = Lists.newArrayList();
	/**
	 * Keys are jar sets, so sets with the same elements match in any order; a list may be left
	 * empty after removals.
	 */
	private final Map<Set<String>, List<SessionHandler>> availableSessionHandlers = Maps.newHashMap();
	private final SeparateClassLoaderExecutor classLoaderExecutor;
	private final IHiveLoader hiveLoader;
	
	public SessionHandlerPool(IHiveLoader hiveLoader, SeparateClassLoaderExecutor classLoaderExecutor) {		
		this.hiveLoader = hiveLoader;
		this.classLoaderExecutor = classLoaderExecutor;
	}
	
	public synchronized SessionHandler take(String[] initQueries) throws Exception {
		Set<String> addedJars = buildAddedJarSet(initQueries);
		List<SessionHandler> availableSessionHandlersForJars = availableSessionHandlers.get(addedJars);
		if (availableSessionHandlersForJars != null && availableSessionHandlersForJars.size() > 0) {
			// The oldest idle handler for that jar set is reused first.
			return availableSessionHandlersForJars.remove(0);
		} else {
			return create(addedJars);
		}
	}
	
	/**
	 * "add jar x.jar y.jar" matches with group 1 "x.jar y.jar", and the split below turns that
	 * into the jars x.jar and y.jar.
	 */
	private Pattern addJarPattern = Pattern.compile("^\\s*add\\s+jar\\s+(.*)\\s*(;\\s*)?$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Init queries that do not match are ignored, so an empty array or one with no add-jar lines
	 * gives the empty set, which is itself a valid key.
	 */
	private Set<String> buildAddedJarSet(String[] initQueries) {
		Set<String> jars = Sets.newHashSet();
		for (String initQuery : initQueries) {
			Matcher addJarMatcher = addJarPattern.matcher(initQuery);
			if (addJarMatcher.matches()) {
				jars.addAll(Arrays.asList(addJarMatcher.group(1).split("\\s+")));
			}			
		}
		return jars;
	}
	
	public synchronized void give(SessionHandler handler) {
		List<SessionHandler> availableSessionHandlersForJars = availableSessionHandlers.get(handler.getAddedJars());
		if (availableSessionHandlersForJars == null) {
			availableSessionHandlersForJars = Lists.newArrayList();
			availableSessionHandlers.put(handler.getAddedJars(), availableSessionHandlersForJars);
		}
		availableSessionHandlersForJars.add(handler);
	}
	
	public synchronized void dispose(SessionHandler handler) {
		List<SessionHandler> availableSessionHandlersForJars = availableSessionHandlers.get(handler.getAddedJars());
		// remove returns false when the handler is not idle or is already gone; in that case
		// nothing is destroyed.
		if (availableSessionHandlersForJars == null || !availableSessionHandlersForJars.remove(handler)) {
			logger.info("Could not dispose session");
		} else {
			// destroy calls forget back on this pool from the same thread, which already holds the
			// monitor, so the reentrant lock lets it through.
			handler.destroy();
		}
	}
	
	public synchronized void forget(SessionHandler handler) {
		if (!sessionHandlers.remove(handler)) {
			logger.info("Could not forget session");
		} else {
			List<SessionHandler> availableSessionHandlersForJars = availableSessionHandlers.get(handler.getAddedJars());
			if (availableSessionHandlersForJars != null) {
				availableSessionHandlersForJars.remove(handler);
			}
		}
	}
	
	private SessionHandler create(Set<String> addedJars) throws Exception {
		try {
			// The session is built on the shared executor's thread so that it is constructed with
			// the Hive class loader as its context loader. take holds the pool lock while this
			// blocks.
			IHiveSession hiveSession = classLoaderExecutor.runFully(new Callable<IHiveSession>() {
				@Override
				public IHiveSession call() throws Exception {
					return (IHiveSession) new Reflector(classLoaderExecutor.getClassLoader())
							.newInstance("com.daltetra.hproxy.sandbox.hive.common.HiveSessionImpl", hiveLoader);
				}
			});
			
			SessionHandler handler = new SessionHandler(addedJars, hiveSession, this, classLoaderExecutor);
			sessionHandlers.add(handler);
			return handler;
		} catch (Exception e) {
			logger.error("Failed to create hive session", e);
			// The cause is only logged; the thrown exception carries no cause.
			throw new Exception("Unable to create hive session");
		}
		
	}
	
	/**
	 * One row per live handler; "used" is true when the handler is not in any idle list.
	 */
	synchronized ExecutionResults listHandlers() {
		ExecutionResults ret = new ExecutionResults();
		ret.columns.add(new ColumnSchema().withName("identifier").withType("string"));
		ret.columns.add(new ColumnSchema().withName("sessionActive").withType("boolean"));
		ret.columns.add(new ColumnSchema().withName("threadActive").withType("boolean"));
		ret.columns.add(new ColumnSchema().withName("used").withType("boolean"));
		ret.columns.add(new ColumnSchema().withName("queryRegistered").withType("int"));
		
		List<SessionHandler> allAvailable = Lists.newArrayList();
		for (Map.Entry<Set<String>, List<SessionHandler>> e : availableSessionHandlers.entrySet()) {
			allAvailable.addAll(e.getValue());
		}
		
		for (SessionHandler handler : sessionHandlers) {
			List<String> row = Lists.newArrayList();
			row.add(handler.getSession().getIdentifier());
			row.add(String.valueOf(handler.getSession().isActive()));
			row.add(String.valueOf(!handler.getHiveThread().isShutdown()));
			row.add(String.valueOf(!allAvailable.contains(handler)));
			row.add(String.valueOf(handler.getRegisteredCount()));
			ret.rows.add(row.toArray(new String[0]));
		}
		return ret;
	}
	
	/**
	 * Synchronized, like the methods that change sessionHandlers.
	 */
	public synchronized SessionHandler getHandler(String id) {
		for (SessionHandler sessionHandler : sessionHandlers) {
			if (sessionHandler.getSession().getIdentifier().equals(id)) {
				return sessionHandler;
			}
		}
		return null;
	}
	
	private static Logger logger = Logger.getLogger(SessionHandlerPool.class);
}
