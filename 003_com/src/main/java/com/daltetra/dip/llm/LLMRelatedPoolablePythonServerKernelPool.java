/*
 * Base for pools of these servers. It forwards dump, lookup, stop and kill calls to a KernelPool
 * manager, and supplies a controller that lets the pool check liveness, read ids and close kernels
 * on its own thread pool. setManager must run before any forwarding method, since each of them
 * dereferences manager.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.kernel.KernelPool;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;

public abstract class LLMRelatedPoolablePythonServerKernelPool<S extends LLMRelatedPoolablePythonServer, G, D extends G> {
	public LLMRelatedPoolablePythonServerKernelPool(String threadsNamePrefix) {
		// A cached pool grows as needed; thread names are the prefix plus a counter, e.g.
		// prefix-0, prefix-1.
		this.executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat(threadsNamePrefix+"-%d").build());
	}

	protected KernelPool<S, G, D> manager;
	protected final ExecutorService executorService;

	protected void setManager(KernelPool<S, G, D> manager){
		this.manager = manager;
	}

	public KernelPool.PoolDump dump(boolean full){
		return manager.dump(full);
    }
    
    public Optional<D> getKernelDescByKernelId(String kernelId){
        return manager.getKernelDescByKernelId(kernelId);
    }
    
    public boolean stopKernelById(String kernelId){
        return manager.forceStopKernel(kernelId, KernelPool.DeathReason.USER_REQUEST);
    }

	public void killAllRequests() {
		manager.killAllRequests();
	}

	public void killAllKernels(KernelPool.DeathReason reason) {
		manager.killAllKernels(reason);
	}

	public abstract class LLMRelatedPoolablePythonServerKernelController implements KernelPool.KernelController<S,G,D> {

		@Override
		public boolean isAlive(S kernel) {
			return kernel.isAlive();
		}

		@Override
		public String getKernelId(S kernel) {
			return kernel.getKernelId();
		}

		@Override
		public @NonNull CompletableFuture<Void> killKernel(S entry) {
			// Closing runs on executorService, so the caller gets a future at once; an exception
			// from close is logged and the future still completes normally.
			return CompletableFuture.runAsync(() -> {
				try {
					entry.close();
				} catch (Exception e) {
					logger.error("Error while closing kernel", e);
	        	}
			}, executorService);
		}
	}

	private static final Logger logger = Logger.getLogger("dku.llm.poolableserver");
}
