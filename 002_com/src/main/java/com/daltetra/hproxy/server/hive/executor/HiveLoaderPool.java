/*
 * Caches one Hive loader and its session pool for each distinct ExecutionQueryParams, creating
 * them on first request. Creation runs a static factory inside the Hive class loader through the
 * executor, passing the Hadoop file system from the context with the forceMr and extraConf
 * parameters. Lookup uses the params' equals and hashCode, so a key must not change once used.
 */
package com.daltetra.hproxy.server.hive.executor;

import com.daltetra.hproxy.model.hive.ExecutionQueryParams;
import com.daltetra.hproxy.server.Context;
import com.daltetra.hproxy.utils.Reflector;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class HiveLoaderPool {

	/**
	 * Entries are only ever added in this class, never removed.
	 */
	private final Map<ExecutionQueryParams, HiveLoaderHandler> hiveLoaders = Maps.newHashMap();

	private final ClassLoader hiveClassLoader;
	private final Context ctx;
	private final SeparateClassLoaderExecutor classLoaderExecutor;


	HiveLoaderPool(ClassLoader hiveClassLoader, Context ctx, SeparateClassLoaderExecutor classLoaderExecutor) {
		this.hiveClassLoader = hiveClassLoader;
		this.ctx = ctx;
		this.classLoaderExecutor = classLoaderExecutor;
	}

	public IHiveLoader getHiveLoader(final ExecutionQueryParams params) throws Exception {
		return get(params).getHiveLoader();
	}


	public SessionHandlerPool getSessionHandlers(final ExecutionQueryParams params) throws Exception {
		return get(params).getSessionHandlers();
	}


	private HiveLoaderHandler get(final ExecutionQueryParams params) throws Exception {
		HiveLoaderHandler hiveLoaderHandler = hiveLoaders.get(params);
		if (hiveLoaderHandler == null) {
			logger.info("Create new hive loader for parameters: " + params.toString());
			return create(params);
		}
		logger.info("Use existing hive loader for parameters: " + params.toString());
		return hiveLoaderHandler;
	}


	private HiveLoaderHandler create(final ExecutionQueryParams params) throws Exception {
		try {
			IHiveLoader hiveLoader = classLoaderExecutor.runFully(new Callable<IHiveLoader>() {
				@Override
				public IHiveLoader call() throws Exception {
					return (IHiveLoader) new Reflector(hiveClassLoader).callStatic("com.daltetra.hproxy.sandbox.hive.common.HiveLoaderImpl", "initTunedHiveForNotebook",
							ctx.getHadoopFS(), params.forceMr, params.extraConf);
				}
			});
			HiveLoaderHandler hiveLoaderHandler = new HiveLoaderHandler(hiveLoader, classLoaderExecutor);
			hiveLoaders.put(params, hiveLoaderHandler);
			return hiveLoaderHandler;
		} catch (Exception e) {
			logger.error("Failed to create hive loader", e);
			throw new Exception("Unable to create hive loader");
		}

	}

	private static Logger logger = Logger.getLogger(HiveLoaderPool.class);

}
