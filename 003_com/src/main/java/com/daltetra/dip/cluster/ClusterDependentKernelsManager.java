/*
 * Keeps one shared, reference-counted kernel per key derived from cluster settings, and starts a
 * new one when none exists for the key or the existing one reports finished. acquireKernel
 * serialises acquisitions on a lock shared by every manager instance, while the instance monitor
 * guards the currentKernels map, so starting a kernel outside that monitor doesn't block release
 * or listing. releaseKernel decrements the count and destroys a kernel that is no longer current
 * for its key. A daemon timer removes and kills current kernels that have no references and have
 * idled past the cleanup delay. Subclasses supply the kernel type, the key and a prefix used in
 * names and logs.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public abstract class ClusterDependentKernelsManager<T extends ClusterDependentKernelHandle> implements IClusterDependentKernelsManager<T> {

	

	/**
	 * 300000 ms, used as the timer's first delay, its period, and the idle threshold in
	 * getIdleKernels.
	 */
	private static final long IDLE_CLEANUP_DELAY = 5L * 60L * 1000L; // 5 minutes
	/**
	 * Static, so it is one lock across all managers of every subclass.
	 */
	private static final Object KERNEL_ACQUIRE_LOCK = new Object();

	/**
	 * Plain HashMap, so every access goes through this instance's monitor.
	 */
	private final Map<String, T> currentKernels = Maps.newHashMap();
	/**
	 * Concurrent map, so getStarting can read it without the monitor while newKernel is starting a
	 * kernel.
	 */
	private final Map<String, T> startingKernels = Maps.newConcurrentMap();

	@Override
	public boolean isUsable() {
		// Override in implementations as relevant
		return true;
	}

	public ClusterDependentKernelsManager() {

		// Daemon thread, so it doesn't keep the JVM alive; each manager instance creates its own
		// timer.
		final Timer expirationTimer = new Timer(StringUtils.capitalize(getPrefix()) + "Kernels-cleanup", true);

		final long delay = IDLE_CLEANUP_DELAY;

		expirationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				logger.info("Perform routine cleanup on " + getPrefix() + " kernels (" + currentKernels.size() + " kernels running)");
				cleanUpKernels();
			}
		}, delay, delay);
	}

	/**
	 * Idle kernels are taken out of the map under the monitor, then killed outside it, so a slow
	 * kill doesn't block acquire or release.
	 */
	private void cleanUpKernels() {
		List<T> idleKernels = getIdleKernels();
		logger.info("Found " + idleKernels.size() + " idle kernels to release");
		for (T kernel : idleKernels) {
			destroyKernel(kernel);
		}
	}
	private synchronized List<T> getIdleKernels() {
		List<String> idleKeys = Lists.newArrayList();
		List<T> idleKernels = Lists.newArrayList();
		for (Map.Entry<String, T> kernelEntry : currentKernels.entrySet()) {
			T kernel = kernelEntry.getValue();
			// Example: a kernel with refCount 0 whose getIdle() is 300001 is removed; one with
			// refCount 1 stays however long it has idled.
			if (kernel.getRefCount() <= 0 && kernel.getIdle() > IDLE_CLEANUP_DELAY) {
				idleKeys.add(kernelEntry.getKey());
				idleKernels.add(kernel);
			}
		}
		for (String key : idleKeys) {
			currentKernels.remove(key);
		}
		return idleKernels;
	}

	public synchronized List<ClusterDependentKernelItem> getKernelItems() {
		List<ClusterDependentKernelItem> items = Lists.newArrayList();
		for (T kernel : currentKernels.values()) {
			items.add(new ClusterDependentKernelItem(kernel));
		}
		return items;
	}

	public synchronized void abort(String kernelKeyOrId) {
		T kernel = null;
		for (Map.Entry<String, T> kernelEntry : currentKernels.entrySet()) {
			if (kernelEntry.getKey().equals(kernelKeyOrId)) {
				kernel = kernelEntry.getValue();
			} else if (kernelEntry.getValue().getKernelId().equals(kernelKeyOrId)) {
				kernel = kernelEntry.getValue();
			}
		}
		if (kernel != null) {
			releaseAndKillKernel(kernel);
		} else {
			logger.info("Could not find kernel " + kernelKeyOrId + " to abort");
		}
	}
	
	public T getStarting(String kernelId) {
		return startingKernels.get(kernelId);
	}

	protected abstract T instantiateKernel(String kernelId, String key);

	public abstract String getPrefix();

	protected abstract String getKey(ClusterSettings clusterConfig);

	/**
	 * Kill failures are logged and swallowed, so a sweep goes on to the remaining kernels.
	 */
	private void destroyKernel(T kernel) {
		try {
			kernel.killWithoutMercy();
		} catch (Exception e){
			logger.error("Failure while destroying the kernel", e);
		}
		logger.info("Released " + getPrefix() + " kernel " + kernel.getId());
	}

	/**
	 * The startingKernels entry is removed in finally, whether start returns or throws; on failure
	 * the exception propagates and nothing reaches currentKernels.
	 */
	private T newKernel(String key, ClusterSettings clusterConfig) throws Exception {
		String kernelId = SecretKeyGenerator.generate(8);
		logger.infoV("Creating kernel id=%s for clusterId=%s", kernelId, clusterConfig.getClusterId());

		T kernel = instantiateKernel(kernelId, key);

		startingKernels.put(kernelId, kernel);
		try {
			kernel.start(clusterConfig);
			logger.info(StringUtils.capitalize(getPrefix()) + " kernel " + kernel.getId() + " started and ready to work");
			return kernel;
		} finally {
			startingKernels.remove(kernelId);
		}
	}

	@Override
	public synchronized void invalidateKernels() {
		currentKernels.clear();
	}
	
	@Override
	public synchronized void releaseKernel(T kernel) {
		logger.info("Release " + getPrefix() + " kernel " + kernel.getId());
		kernel.releaseNow();
		kernel.touch();
		// Destroys only when the count drops to zero and another kernel, or none, is now current
		// for its key; a current kernel at zero is left for the idle sweep.
		if (kernel.decRefCount() <= 0 && kernel != this.currentKernels.get(kernel.getKey())) {
			// The kernel belongs to a previous cluster config
			logger.info("Not reusing this " + getPrefix() + " kernel");
			destroyKernel(kernel);
		}
	}
	
	@Override
	public synchronized void releaseAndKillKernel(T kernel) {
		if (this.currentKernels.get(kernel.getKey()) == kernel) {
			// This one is the current kernel, remove it
			currentKernels.remove(kernel.getKey());
		}

		// Whether current or old kernel, destroy it
		destroyKernel(kernel);
	}

	@Override
	public T acquireKernel(ClusterSettings clusterSettings) throws Exception {
		synchronized (KERNEL_ACQUIRE_LOCK) {
			String key = getKey(clusterSettings);
			logger.info("Acquiring a " + getPrefix() + " kernel for " + key);

			T currentKernel;
			boolean finished = false;
			int refCount = 0;
			String existingKeys = null;
			// Lookup and incRefCount share one monitor block, so the idle sweep, which checks
			// refCount under the same monitor, can't remove this kernel in between.
			synchronized (this) {
				currentKernel = (T) currentKernels.get(key);
				if (currentKernel == null) {
					existingKeys = Joiner.on(",").join(currentKernels.keySet());
				} else if (currentKernel.isFinished()) {
					finished = true;
				} else {
					refCount = currentKernel.incRefCount();
				}
			}
			boolean needsNewKernel = false;
			if (currentKernel == null) {
				logger.info("Synchronous failure to get existing " + getPrefix() + " kernel, starting a new one (existing=" + existingKeys + ")");
				needsNewKernel = true;
			} else if(finished) {
				logger.info("Found existing " + getPrefix() + " kernel for " + key + " but it's already stopped, starting a new one");
				needsNewKernel = true;
			}
			// newKernel runs outside the monitor; the static lock still stops a second acquire
			// from starting another kernel for the same key meanwhile.
			if (needsNewKernel) {
				currentKernel = newKernel(key, clusterSettings);
				synchronized (this) {
					currentKernels.put(key, currentKernel);
					refCount = currentKernel.incRefCount();
				}
			}

			final T kernel = currentKernel;
	
			logger.info("Acquired " + getPrefix() + " kernel " + kernel.getId() + " (refCount=" + refCount + "), setting job");
			kernel.acquireNow();
			kernel.touch();
			return kernel;
		}
	}
	protected static DKULogger logger = DKULogger.getLogger("dku.kernels.cluster_dependent.manager");
}
