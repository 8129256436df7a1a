package com.daltetra.dip.server.services;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A static utility to execute short tasks within the JVM, and to close objects later in the background.
 * <p>
 *
 * This is a singleton implemented with an enum.
 */
public enum ShortTaskExecutor {

	/**
	 * Initialize an instance of #{@link ShortTaskExecutor} when the class is loaded.
	 */
	_INSTANCE;

	private DKULogger logger = DKULogger.getLogger(ShortTaskExecutor.class);
	/**
	 * Constant false, so none of the debug logging below is emitted unless this is changed.
	 */
	private boolean loggingEnabled = false;

	/**
	 * Five core threads with names like "ShortTaskExec-0". Further tasks wait in the queue, so a
	 * long task delays the others.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(5,
			new ThreadFactoryBuilder().setNameFormat("ShortTaskExec-%d").build());

	// ================================================================================
	/**
	 * Schedule a short task, it will wait for the time delay to expire and then, execute it.
	 * <p>
	 *
	 * Please see the documentation of the method {@link ScheduledExecutorService#schedule(Callable, long, TimeUnit)} for more informations:
	 */
	public static <V> ScheduledFuture<V> schedule(final Callable<V> callable, long delay, TimeUnit timeUnit) {
		return _INSTANCE.scheduleImpl(callable, delay, timeUnit);
	}

	/**
	 * Submit a short task, it will execute it right away if possible, or if not wait for it to be executed.
	 * <p>
	 *
	 * Please see the documentation of the method {@link java.util.concurrent.ExecutorService#submit(Callable)} for more informations:
	 */
	public static <T> Future<T> submit(Callable<T> callable) {
		return _INSTANCE.submitImpl(callable);
	}

	/**
	 * Ensure that the object received as an argument will be properly closed later.
	 * <p>
	 *
	 * The object will be closed into a short task, please see #{@link ShortTaskExecutor} for more informations.
	 */
	public static <T extends AutoCloseable> CloseableLater<T> closeLater(T closeable) {
		return _INSTANCE.closeLaterImpl(closeable);
	}

	// ================================================================================

	/**
	 * Schedule a short task, it will wait for the time delay to expire and then, execute it.
	 * <p>
	 *
	 * Please see the documentation of the method {@link ScheduledExecutorService#schedule(Callable, long, TimeUnit)} for more informations:
	 */
	private <V> ScheduledFuture<V> scheduleImpl(final Callable<V> callable, long delay, TimeUnit timeUnit) {
		// The id only correlates the debug lines of one task. It is generated even when logging is
		// off.
		String id = generateId();
		if (loggingEnabled) {
			logger.debug("Scheduled a new task in " + delay + " " + timeUnit.name() + " [" + id + "]");
		}
		return executor.schedule(wrap(callable, id), delay, timeUnit);
	}

	private String generateId() {
		return SecretKeyGenerator.generate(5);
	}

	/**
	 * The duration is logged in finally, so it is also reported when the task throws.
	 */
	private <T> Callable<T> wrap(final Callable<T> callable, final String id) {
		return new Callable<T>() {
			@Override
			public T call() throws Exception {
				long start = System.currentTimeMillis();
				try {
					if (loggingEnabled) {
						logger.debug("Execute task [" + id + "]");
					}
					return callable.call();
				} finally {
					long end = System.currentTimeMillis();
					long duration = end - start;
					if (loggingEnabled) {
						logger.debug("Executed task in " + duration + "ms" + " [" + id + "]");
					}
				}
			}
		};
	}

	/**
	 * Submit a short task, it will execute it right away if possible, or if not wait for it to be executed.
	 * <p>
	 *
	 * Please see the documentation of the method {@link java.util.concurrent.ExecutorService#submit(Callable)} for more informations:
	 */
	private <T> Future<T> submitImpl(Callable<T> callable) {
		String id = generateId();
		if (loggingEnabled) {
			logger.debug("Submitted a new task" + " [" + id + "]");
		}
		return executor.submit(wrap(callable, id));
	}

	/**
	 * Ensure that the object received as an argument will be properly closed later.
	 * <p>
	 *
	 * The object will be closed into a short task, please see #{@link ShortTaskExecutor} for more informations.
	 */
	private <T extends AutoCloseable> CloseableLater<T> closeLaterImpl(T closeable) {
		return new CloseableLater<T>(closeable);
	}

	// ================================================================================

	/**
	 * An implementation of autocloseable that closes in the background using the ShortTaskExecutor
	 */
	public class CloseableLater<T extends AutoCloseable> implements AutoCloseable {
		private T closableObject;

		public CloseableLater(T closeableObject) {
			this.closableObject = closeableObject;
		}

		public T get() {
			return closableObject;
		}

		@Override
		public void close() {
			// The field is cleared before submitting, so a second close() is a no-op and the
			// object is closed at most once.
			if (closableObject != null) {
				// If we have something, close it later
				final T closableObjectCopy = closableObject;
				closableObject = null;
				// close() returns before the object is actually closed. The returned Future is
				// dropped, so a failure shows up only in the log.
				submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							closableObjectCopy.close();
						} catch (Throwable t) {
							logger.info("Unable to close resource " + closableObjectCopy.getClass().getName() + " :", t);
							// Rethrowing makes the discarded Future complete exceptionally. The
							// log line above is the only visible trace.
							throw t;
						}
						return null;
					}
				});
			}
		}
	}

}
