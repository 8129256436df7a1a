/*
 * Runs all submitted work on a single worker thread whose context class loader is the given Hive
 * class loader, so tasks run one at a time in submission order with that loader. spawnAnother
 * makes a separate executor with the same loader and its own thread. The remaining methods cover
 * blocking or asynchronous submission, shutdown and log output prefixed with an identifier.
 */
package com.daltetra.hproxy.server.hive.executor;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SeparateClassLoaderExecutor {
	
	private final ClassLoader hiveClassLoader;
	private final ExecutorService executor;
	
	SeparateClassLoaderExecutor(ClassLoader hiveClassLoader, String name) {
		this.hiveClassLoader = hiveClassLoader;
		
		// Every thread the executor creates sets the Hive loader as its context class loader
		// before its first task runs, so each task on it sees that loader.
		ThreadFactory classLoaderSetterFactory = new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable runnable) {
				return new Thread(new Runnable() {					
					@Override
					public void run() {
						Thread.currentThread().setContextClassLoader(hiveClassLoader);									
						runnable.run();
					}
				});
			}
		};

		// Guava's builder wraps the factory and names threads from the pattern, for example
		// "SessionHandler-0" for the first thread.
		executor = Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder()
				.setNameFormat(name + "-%d")
				.setThreadFactory(classLoaderSetterFactory)
				.build());

	}
	
	public SeparateClassLoaderExecutor spawnAnother(String name) {
		return new SeparateClassLoaderExecutor(hiveClassLoader, name);
	}
	
	public ClassLoader getClassLoader() {
		return hiveClassLoader;
	}
	
	/**
	 * Blocks until the task ends; an exception thrown inside it arrives wrapped in
	 * ExecutionException.
	 */
	public <T> T runFully(Callable<T> callable) throws Exception {
		return executor.submit(callable).get();
	}

	public <T> Future<T> submit(Callable<T> callable) {
		return executor.submit(callable);
	}
	
	/**
	 * The Future is dropped, so a failure in the runnable is not reported to the caller.
	 */
	public void run(Runnable runnable) {
		executor.submit(runnable);
	}
	
	public void shutdown() {
		executor.shutdown();
	}
	
	public boolean isShutdown() {
		return executor.isShutdown();
	}
	
	/**
	 * awaitTermination returns early only after a shutdown once the tasks have ended. Otherwise it
	 * waits the full 10000 ms, after which shutdownNow interrupts the running task and drops
	 * queued ones.
	 */
	public void patientShutdownNow(String identifier) throws InterruptedException {
		executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
		if (!executor.isTerminated()) {
			info(identifier, "Tried to kill him... but Hive survived. Last chance: interrupt the thread");
			executor.shutdownNow();
		}
	}
	
	public synchronized void info(String identifier, String message) {
		info("[" + identifier + "] " + message);
	}

	public synchronized void info(String identifier, String message, Throwable throwable) {
		info("[" + identifier + "] " + message, throwable);
	}
	
	public synchronized void info(String message) {
		logger.info(message);
	}

	public synchronized void info(String message, Throwable throwable) {
		logger.info(message, throwable);
	}
	
	public synchronized void error(String identifier, String message) {
		error("[" + identifier + "] " + message);
	}

	public synchronized void error(String identifier, String message, Throwable throwable) {
		error("[" + identifier + "] " + message, throwable);
	}
	
	public synchronized void error(String message) {
		logger.error(message);
	}

	public synchronized void error(String message, Throwable throwable) {
		logger.error(message, throwable);
	}
	
	private static Logger logger = Logger.getLogger(SeparateClassLoaderExecutor.class);

}
