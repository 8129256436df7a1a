/*
 * Runs a computation in a Python kernel under a named lock and reports its progress. execute()
 * first calls init(), then waits interruptibly for the lock named by getLockName(). It then builds
 * a kernel, which is local when no container config is selected and Docker or Kubernetes
 * otherwise, sets the resource-usage context and starts the kernel. Under a 100-unit progress
 * state and an abort hook, it grants file-system rights and runs compute() through a protocol that
 * the subclass builds. Finally blocks close the kernel and release the lock, and getResult() reads
 * results only after compute() has finished without an abort.
 */
package com.daltetra.dip.threads;

import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.io.DockerSimplePythonKernel;
import com.daltetra.dip.io.KubernetesSimplePythonKernel;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.NamedLocks;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Base class for a thread running some kind of computations in a python kernel, and reporting its progress
 */
public abstract class BaseKernelThread<T, P extends BaseKernelProtocol> extends BaseProgressingWorkThread<T> {

    final private FuturePayload futurePayload;
    protected final String projectKey;
    /**
     * Set to true only once compute() returns normally; getResult() checks it so that partial
     * results are never read.
     */
    private boolean done = false;
    /**
     * Assigned in execute() and closed before execute() returns, so it is usable only while
     * compute() runs.
     */
    protected SimplePythonKernel kernel;

    final private String pythonPackage;
    final private GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType;
    final private String kernelId;
    final private String kernelPrefix;
    final private boolean impersonateKernel;
    final private Map<String, String> pythonLibs;
    final private String computationLib;

    public BaseKernelThread(DSSAuthCtx owner, String projectKey, FuturePayload futurePayload, String pythonPackage, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType, String kernelId, String kernelPrefix, boolean impersonateKernel, Map<String, String> pythonLibs, String computationLib) {
        super(owner);
        this.futurePayload = futurePayload;
        this.projectKey = projectKey;
        this.pythonPackage = pythonPackage;
        this.cGrouppableProcessType = cGrouppableProcessType;
        this.kernelId = kernelId;
        this.kernelPrefix = kernelPrefix;
        this.impersonateKernel = impersonateKernel;
        this.pythonLibs = pythonLibs;
        this.computationLib = computationLib;
    }

    /**
     * Selects in INHERIT mode; a null name makes prepareKernel start a local kernel instead of a
     * container one.
     */
    protected String getContainerConfName() throws IOException, DKUSecurityException {
        return new ContainerExecConfigSelector().selectConfName_autoTXN(owner, projectKey, new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT));
    }

    /**
     * The anonymous subclass keeps the parameterized type FutureResponse<T> available to Gson at
     * runtime.
     */
    public TypeToken<FutureResponse<T>> getTypeToken() {
        return new TypeToken<FutureResponse<T>>(){};
    }

    /**
     * Called first in execute(), before the lock is taken; the default does nothing.
     */
    protected void init() {

    }

    private SimplePythonKernel prepareKernel() throws IOException, DKUSecurityException, CodedException {
        return prepareKernel(owner, projectKey, cGrouppableProcessType, envName(), pythonPackage, impersonateKernel, pythonLibs, getContainerConfName(), kernelId, kernelPrefix);
    }

    /**
     * A null containerConfName gives a local kernel. Otherwise the named container settings are
     * looked up on the project's selected cluster, and the owner's right to use them is checked.
     * The config type then picks Docker or Kubernetes, with kernelId suffixed "-docker" or "-k8s".
     * envName, impersonateKernel and pythonLibs reach only the local kernel.
     */
    public static SimplePythonKernel prepareKernel(
            DSSAuthCtx owner,
            String projectKey,
            GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType,
            String envName,
            String pythonPackage,
            boolean impersonateKernel,
            Map<String, String> pythonLibs,
            String containerConfName,
            String kernelId,
            String kernelPrefix) throws IOException, DKUSecurityException, CodedException {
        if (containerConfName == null) {
            return new LocalSimplePythonKernel(owner, projectKey, cGrouppableProcessType, envName, pythonPackage, impersonateKernel, pythonLibs);
        } else {
            ContainerExecRuntimeConfig containerConfig = new ClusterSelector().selectForProject(owner, projectKey)
                    .getContainerSettings().getByName(containerConfName);
            // The permission check runs before any container kernel object is created.
            owner.failIfCantUseContainerConf(containerConfig);
            switch (containerConfig.type) {
                case DOCKER:
                    return new DockerSimplePythonKernel(kernelId + "-docker", owner,
                            projectKey, containerConfig, pythonPackage, kernelPrefix);
                case KUBERNETES:
                    return new KubernetesSimplePythonKernel(kernelId + "-k8s", owner,
                            projectKey, containerConfig, pythonPackage, kernelPrefix);
            }
            // Reached only when the config type matches neither switch case.
            throw new CodedException(ThreadCodes.ERR_UNSUPPORTED_CONTAINER_TYPE, "Unsupported container type: " + containerConfig.type);
        }
    }

    /**
     * Default null; it is passed only to a local kernel.
     */
    protected String envName() {
        return null;
    }

    protected Map<String, MLPluginsService.PluginInfo> getUsedPlugins() throws IOException {
        return new HashMap<>();
    }

    /**
     * Runs inside the abort hook, after the kernel has started and just before compute().
     */
    protected abstract void grantFSRights() throws DKUSecurityException, InterruptedException, IOException;

    /**
     * Installed on the current thread before kernel.start(), so the kernel's work is attributed to
     * this context.
     */
    protected abstract ComputeResourceUsageContext getComputeResourceUsageContext();

    public T getActualResults() throws Exception {
        return null;
    }

    @Override
    public FuturePayload getPayload() {
        return futurePayload;
    }

    @Override
    public double getDangerosity() {
        return 0;
    }

    @Override
    public T getResult() {
        // Returns null while the computation is unfinished, after an abort, or when
        // getActualResults() throws, in which case the failure is logged as a warning.
        if(!done || isAborted()) return null;

        try {
            return getActualResults();
        } catch (Exception e) {
            logger.warn("Failed to read computation results", e);
            return null;
        }
    }

    /**
     * Passed to NamedLocks.getLock; the lock is held from kernel preparation until after the
     * kernel is closed.
     */
    protected abstract String getLockName();

    protected abstract void compute(P protocol) throws InterruptedException, CodedException, IOException;

    public void execute() throws Exception {
        init();


        ReentrantLock l = NamedLocks.getLock(getLockName());
        // The waiting state is shown only while blocked on the lock. An interrupt ends the wait
        // with InterruptedException before the lock is held, so the unlock in the finally block is
        // never reached.
        try (FutureProgress.AutocloseableFutureProgressState progress = FutureProgress.pushAutoCloseableState("Waiting completion of another computation")) {
            l.lockInterruptibly();
        }
        // Everything after acquiring the lock sits in this try, so a failure in prepareKernel
        // still releases the lock.
        try {
            // prepare kernel
            kernel = prepareKernel();
            // The kernel is closed even if setting the context, starting the kernel, granting
            // rights or computing throws.
            try {
                CurrentComputeResourceUsageContext.setInCurrentThread(getComputeResourceUsageContext());
                kernel.start();
                // Total of 100 with no unit; it is exposed through percentageProgressState so
                // compute() can report progress with setPercentage.
                try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState(computationLib, 100.0, FutureProgressState.StateUnit.NONE)) {

                    percentageProgressState = state;

                    // While computing, an abort request calls abort(); exceptions from it are
                    // logged, not rethrown. The hook is removed when the block exits.
                    try (FutureAborter.AutoCloseableAbortHook handler = FutureAborter.pushAutoCloseableHook(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                abort();
                            } catch (Exception e) {
                                logger.warn("Error while aborting the task", e);
                            }
                        }
                    })) {
                        grantFSRights();
                        compute(instantiateProtocol(kernel));
                        // Reached only when both grantFSRights() and compute() return without
                        // throwing.
                        done = true;
                    }
                }
            } finally {
                kernel.close();
            }
        } finally {
            l.unlock();
        }
    }

    /**
     * Wraps the started kernel in the protocol handed to compute().
     */
    protected abstract P instantiateProtocol(SimplePythonKernel kernel);

    final private static Logger logger = Logger.getLogger("dku.threads.computation");
}
