/*
 * Pairs a Hive loader with a session pool built from it and the given executor, keeping both
 * together for as long as the pair is held.
 */
package com.daltetra.hproxy.server.hive.executor;

public class HiveLoaderHandler {

	private final IHiveLoader hiveLoader;
	private final SessionHandlerPool sessionHandlers;


	HiveLoaderHandler(IHiveLoader hiveLoader, SeparateClassLoaderExecutor classLoaderExecutor) {
		this.hiveLoader = hiveLoader;
		this.sessionHandlers = new SessionHandlerPool(hiveLoader, classLoaderExecutor);
	}


	public IHiveLoader getHiveLoader() {
		return hiveLoader;
	}


	public SessionHandlerPool getSessionHandlers() {
		return sessionHandlers;
	}

}
