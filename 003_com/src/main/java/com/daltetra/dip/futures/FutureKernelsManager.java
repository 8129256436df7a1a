/*
 * Spring service that pools future kernels on top of DSSKernelManagerBase. Its pool settings are
 * read from configuration each time the base class asks, and kernels may be reused. It creates
 * handles bound to the API ticket service and, when a starting kernel registers, hands the port to
 * that handle, which lets the handle's start finish.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.kernels.DSSKernelManagerBase;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.CachesPreloadingService;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FutureKernelsManager extends DSSKernelManagerBase<FutureKernelHandle> implements IFutureKernelsManager {
    @Autowired private CachesPreloadingService cachesPreloadingService;
    @Autowired private APITicketService apiTicketService;

    public FutureKernelsManager() {
        // Each getter reads its parameter again on every call. Defaults: at least 1 free kernel,
        // at most 4 free, checks every 30000 ms, and a first check after 30000 ms.
        super(logger, "dku.futures.kernels", MainLoggingConfigurator.ProcessType.FEK.name(), new KernelManagerConfig() {

            @Override
            public int getTargetMinFreeKernels() {
                return ApplicationConfigurator.getParams().getIntParam("dku.futures.pool.targetMinFreeKernels", 1);
            }

            @Override
            public int getMaxFreeKernels() {
                return ApplicationConfigurator.getParams().getIntParam("dku.futures.pool.maxFreeKernels", 4);
            }

            @Override
            public int getPoolCheckInterval() {
                return ApplicationConfigurator.getParams().getIntParam("dku.futures.pool.check.ms", 30000);
            }

            @Override
            public int getPoolStartWait() {
                return ApplicationConfigurator.getParams().getIntParam("dku.futures.pool.check.initial.ms", 30000);
            }

            @Override
            public boolean canReuseKernels() {
                return true;
            }
        });
    }

    @PostConstruct
    @Override
    public void onStart() {
        logger.info("Init futures kernels service");

        // The maintainer and returner threads start before the base onStart runs.
        new PoolMaintainerThread().start();
        new PoolReturnerThread().start();
        logger.debug("Done init futures kernels service");
        super.onStart();
    }

    @Override
    protected FutureKernelHandle createKernelHandle(String id) {
        // Each handle gets the shared ticket service, which its acquire, release and kill use.
        return new FutureKernelHandle(id, apiTicketService);
    }

    @Override
    public boolean isUsable() {
        return true;
    }

    @Override
    public FutureKernelHandle acquireKernel(AuthCtx authCtx, String jobId) throws Exception {
        // The project key is always passed as null.
        return super.acquireKernel(jobId, authCtx, null);
    }

    /**
     * Only kernels still starting can register; an unknown id throws IllegalArgumentException. The
     * stored port ends that handle's waitForPort loop.
     */
    public void onRegister(String kernelId, int port) {
        FutureKernelHandle kernelHandle = getStarting(kernelId);
        if (kernelHandle == null)
            throw new IllegalArgumentException("Registration from unknown kernel: " + kernelId);
        else {
            kernelHandle.onRegister(port);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.futures.manager");
}
