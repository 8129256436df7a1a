/*
 * Spring service that pools job execution kernels: it configures the base manager from settings,
 * creates a JobExecutionKernelHandle for each kernel id, and hands out handles for a job. Kernels
 * are not reused after a job, and a registration call from a kernel process is routed to the
 * matching starting handle.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.kernels.DSSKernelManagerBase;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service
public class JobKernelsManager extends DSSKernelManagerBase<JobExecutionKernelHandle> {

    public JobKernelsManager() {
        // Pool check interval defaults to 1000 ms and start wait to 30000 ms; the target number of
        // ready kernels comes from general settings.
        super(logger, "dku.job.kernels", MainLoggingConfigurator.ProcessType.JEK.name(), new KernelManagerConfig() {
            
            @Override
            public int getPoolCheckInterval() {
                return ApplicationConfigurator.getParams().getIntParam("dku.jek.pool.checkIntervalMS", 1000);
            }

            @Override
            public int getPoolStartWait() {
                return ApplicationConfigurator.getParams().getIntParam("dku.jek.pool.waitStartMS", 30000);
            }

            @Override
            public int getTargetMinFreeKernels() {
                return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().jekSettings.numberOfReadyJEKs;
            }

            @Override
            public int getMaxFreeKernels() {
                // Asking this pool for a maximum number of free kernels is an error.
                throw new IllegalArgumentException("JEK has no max kernel");
            }
            
            @Override
            public boolean canReuseKernels() {
                return false;
            }
        });
    }
    
    @PostConstruct
    @Override
    public void onStart() {
        // The pool maintainer thread is skipped under the LEAN_BOOT flag, while the base startup
        // runs in both cases.
        if (!FeatureFlags.isEnabled("LEAN_BOOT")) {
            new PoolMaintainerThread().start();
        }
        super.onStart();
    }


    @Override
    public JobExecutionKernelHandle createKernelHandle(String id) {
        return new JobExecutionKernelHandle(id);
    }
    
    
    /**
     * Passes job id, a null auth context and project key, the same order as the handle's acquire
     * parameters.
     */
    JobExecutionKernelHandle acquireKernel(String projectKey, String jobId) throws Exception {
        return super.acquireKernel(jobId, null, projectKey);
    }
    


    public void onRegister(String kernelId, int port, int jvmPID) {
        // A null lookup result, such as for an id not known as starting, is logged and the
        // registration ignored.
        JobExecutionKernelHandle jekh = getStarting(kernelId);
        if (jekh == null) {
            logger.error("Registration from unknown kernel: " + kernelId);
        } else {
            jekh.onRegister(port, jvmPID);
        }
        
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.job.manager");
}
