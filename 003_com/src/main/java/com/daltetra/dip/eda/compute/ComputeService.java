/*
 * Hands out computation runners for EDA work, backed by Python kernels started either on a saved
 * sample or directly on a dataset. Sample runners are shared through the kernel cache keyed by
 * sample id and wrapped in a CachedRunner that consults the per-sample result cache first. Dataset
 * runners are built fresh on each call and are not cached. After construction, a single background
 * thread runs cleanup on both caches every five minutes until the bean is destroyed.
 */
package com.daltetra.dip.eda.compute;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.eda.compute.caching.CachedRunner;
import com.daltetra.dip.eda.compute.caching.ComputeResultCachingService;
import com.daltetra.dip.eda.compute.caching.KernelCachingService;
import com.daltetra.dip.eda.compute.computations.transformers.Factorizer;
import com.daltetra.dip.eda.compute.computations.transformers.Flattener;
import com.daltetra.dip.eda.compute.computations.transformers.TransformingRunner;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.engine.NoopRunner;
import com.daltetra.dip.eda.compute.engine.SmoothlyClosableComputationRunner;
import com.daltetra.dip.eda.compute.engine.python.EDAKernelProtocol;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.compute.sampling.SampleRequest;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.KubernetesSimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComputeService {
    @Autowired
    ComputeResultCachingService resultCache;

    @Autowired
    KernelCachingService kernelCache;

    /**
     * Thrown instead of the original kernel error when loading a sample fails and the sample's
     * meta file is no longer present, so callers can tell a deleted sample apart from other
     * failures.
     */
    public static class DeletedSampleException extends RuntimeException {
        public DeletedSampleException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    /**
     * A single thread runs the periodic cache cleanup scheduled in postConstruct, so cleanup runs
     * never overlap.
     */
    private ScheduledExecutorService maintenanceThread = Executors.newSingleThreadScheduledExecutor();

    public ComputationRunner getCacheReader(Sample sample) {
        // Reads from the result cache only: anything not cached is left uncomputed
        logger.infoV("Getting cache runner for sample %s", sample.id);
        // The NoopRunner stands behind the cache, so no kernel is ever started on this path.
        return new CachedRunner(resultCache.get(sample.id), new NoopRunner());
    }

    public ComputationRunner getCachedSampleRunner(final AuthCtx authCtx, final Sample sample) {
        // Under the kernel cache's lock, an existing live runner for this sample id is reused;
        // otherwise a new one is built around createSampleKernel.
        SmoothlyClosableComputationRunner runner = kernelCache.get(sample.getId(), () -> createSampleKernel(authCtx, sample));
        // Each caller adds a reference to the shared runner; closing the returned CachedRunner
        // forwards close to this runner.
        runner.incRefCount();

        // The result cache view is scoped to this sample id, so identical computations on
        // different samples never share results.
        return new CachedRunner(resultCache.get(sample.getId()), runner);
    }

    /**
     * Starts a new kernel on every call with no caching of the kernel or its results; the caller
     * owns the returned runner and must close it.
     */
    public ComputationRunner getDatasetRunner(final AuthCtx authCtx, SampleRequest sampleRequest) throws Exception {
        logger.infoV("Creating python kernel runner for dataset %s", sampleRequest.dataset.getFullName());
        SimplePythonKernel simplePythonKernel = prepareKernel(authCtx, sampleRequest.projectKey, sampleRequest.containerConfName);
        EDAKernelProtocol protocol = new EDAKernelProtocol(simplePythonKernel);

        try {
            simplePythonKernel.start();
            protocol.loadDataset(sampleRequest.dataset, sampleRequest.dataSpec.datasetSelection);
            logCRUForSimplePythonKernel(simplePythonKernel);
        } catch (Exception e) {
            // Closing the protocol on any start or load failure stops the kernel process from
            // outliving the failed call; the original exception is then rethrown unchanged.
            protocol.close();
            throw e;
        }

        // Flattener wraps the Factorizer-wrapped protocol. Sample runners omit the Flattener
        // because CachedRunner already flattens every computation it receives.
        return new TransformingRunner(new Flattener(), new TransformingRunner(new Factorizer(), protocol));
    }


    /**
     * Runs as the builder passed to the kernel cache. The resource usage context is attached to
     * the current thread while the kernel is prepared and started.
     */
    private ComputationRunner createSampleKernel(AuthCtx authCtx, Sample sample) throws Exception {
        ComputeResourceUsageContext ctx =
                ComputeResourceUsageContext.forEDA(authCtx, sample.getProjectKey(), sample.dataSpec.inputDatasetSmartName);

        CurrentComputeResourceUsageContext.setInCurrentThread(ctx);

        try {
            AnyLoc datasetLoc = sample.getDatasetLoc();
            if (logger.isDebugEnabled()) {
                logger.debugV("Creating python kernel runner for sample %s", sample.id);
            }
            SimplePythonKernel simplePythonKernel = prepareKernel(authCtx, datasetLoc.getProjectKey(), sample.containerConfName);
            EDAKernelProtocol protocol = new EDAKernelProtocol(simplePythonKernel);

            try {
                simplePythonKernel.start();
                protocol.loadSample(sample);
                logCRUForSimplePythonKernel(simplePythonKernel);
            } catch (Exception e) {
                // Throw a more user friendly exception if the sample's meta file is gone
                protocol.close();

                // If the meta file still exists, the failure is unrelated to deletion and is
                // rethrown as is; a null, missing or non-file path is treated as a deleted sample.
                File sampleMetaFile = Sample.metaFile(sample.id);
                if(null != sampleMetaFile && sampleMetaFile.exists() && sampleMetaFile.isFile()) {
                    throw e;
                }

                throw new DeletedSampleException("Sample " + sample.id + " seems to have been deleted", e);

            }
            // Only the Factorizer is applied here; flattening is left to the CachedRunner that
            // wraps this runner.
            return new TransformingRunner(new Factorizer(), protocol);
        } finally {
            // Clearing in finally keeps the context from leaking into later work on the same
            // thread, whether the kernel started or failed.
            CurrentComputeResourceUsageContext.clear();
        }

    }
    private void logCRUForSimplePythonKernel(SimplePythonKernel simplePythonKernel) {
        try {
            // Resource usage is reported only for Kubernetes kernels; other kernel types are
            // skipped.
            if(simplePythonKernel instanceof KubernetesSimplePythonKernel) {
                KubernetesSimplePythonKernel k8sSimplePythonKernel = (KubernetesSimplePythonKernel) simplePythonKernel;
                ComputeResourceUsage cru = k8sSimplePythonKernel.buildComputeResourceUsage();
                cru.reportCompleteNoFail();
            }
        } catch (IOException e) {
            // An IOException is logged rather than thrown, so a failed usage report does not fail
            // kernel creation.
            logger.error("An error occurred during construction or logging of the CRU",e);
        }

    }

    private SimplePythonKernel prepareKernel(
            AuthCtx authCtx, String projectKey, String containerConfName
    ) throws IOException, DKUSecurityException, CodedException {
        // Both sample and dataset kernels are built with the same EDA process type and Python
        // package; only the project key and container configuration vary.
        SimplePythonKernel simplePythonKernel = SimplePythonKernelFactory.builder(authCtx, "eda")
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.EDA)
                .pythonPackage("daltetra.eda.server")
                .containerConfName(containerConfName)
                .build();

        return simplePythonKernel;
    }

    public void clearCaches() {
        logger.info("Clearing computation results and kernel caches");

        resultCache.invalidateAll();
        // Invalidating the kernel cache fires its removal listener, which closes every cached
        // runner.
        kernelCache.invalidateAll();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.eda.compute");

    @PostConstruct
    public void postConstruct() {
        // The first cleanup runs five minutes after startup, then five minutes after each previous
        // run ends.
        final int CLEANUP_PERIOD_MN = 5;

        logger.infoV("Scheduling periodic cleanup of kernel and result cache every %d minutes, starting in %d minutes", CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN);

        // Guava cache has no background maintenance thread, which means we cannot ensure that
        // the entries with expired TTL will be cleaned up. Asynchronous cleanup is however safe
        maintenanceThread.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        kernelCache.cleanUp();
                        resultCache.cleanUp();
                    }
                }, CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void preDestroy() {
        // Interrupts any running cleanup and cancels pending ones; the caches themselves are left
        // as they are.
        maintenanceThread.shutdownNow();
    }
}
