/*
 * Base for kernels that run a Python module as a child process, which connects back through a
 * secret-protected link whose port and secret are passed on its command line. The constructor
 * records the settings and fills kernelEnvVariables. It also attaches a worker pool, creating one
 * when none is given, puts the pool's id into that environment and registers the pool to be closed
 * on shutdown. start() builds the command and environment, lets the subclass launch the process,
 * starts log tailers and a monitor thread, then blocks until the process connects through the
 * link.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerService;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.ICodeEnvResolutionService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.engine.AsyncCloser;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Link is the connection the child process reaches back through; its port and secret are the last
 * fixed arguments before any subclass arguments.
 */
public abstract class PythonSecretProtectedKernel<Link extends SecretProtectedKernelLink> extends DSSKernelBase {

    private static final DKULogger logger = DKULogger.getLogger("dku.python.kernel");

    protected final String resourceFolderPath;
    protected final Map<String, String> pythonlibs;
    protected final boolean useProjectLibs;
    protected final Link link;
    protected final String envName;
    protected final String projectKey;
    protected final boolean impersonated;
    protected final File workDir;
    protected final AuthCtx authCtx;
    protected final GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType;
    /**
     * Looked up only when the kernel is built as impersonated, otherwise null; start() asks it
     * whether impersonation is actually enabled.
     */
    private final IImpersonationResolverService impersonationResolverService;
    /**
     * Either passed in or created by the constructor; in both cases it is registered to be closed
     * when the kernel shuts down.
     */
    protected final WorkerPool workerPool;

    /**
     * Environment for the Python process, copied in by start() after the code env variables, so
     * entries here win on any shared name.
     */
    @VisibleForTesting
    public final Map<String, String> kernelEnvVariables = new HashMap<>();

    protected PythonSecretProtectedKernel(
            AuthCtx authCtx,
            Link link, String resourceFolderPath, boolean useProjectLibs, Map<String, String> pythonLibs, String projectKey,
            String envName, boolean impersonated, File workDir,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            @Nullable WorkerPool workerPool) {
        // Uses the default error prefix for single-command Python kernels.
        this(
            authCtx,
            link, resourceFolderPath, useProjectLibs, pythonLibs, projectKey, envName, impersonated, workDir, cgrouppableProcessType,
            workerPool,
            "python-single-command-kernel"
        );
    }

    protected PythonSecretProtectedKernel(
        AuthCtx authCtx,
        Link link, String resourceFolderPath, boolean useProjectLibs, Map<String, String> pythonLibs, String projectKey,
        String envName, boolean impersonated, File workDir,
        GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
        @Nullable WorkerPool workerPool,
        String kernelErrorPrefix) {
        super(kernelErrorPrefix);
        this.authCtx = authCtx;
        this.link = link;
        this.resourceFolderPath = resourceFolderPath;
        this.pythonlibs = pythonLibs;
        this.useProjectLibs = useProjectLibs;
        this.projectKey = projectKey;
        this.envName = envName;
        this.cgrouppableProcessType = cgrouppableProcessType;
        this.impersonated = impersonated;
        this.workDir = workDir;

        if (impersonated) {
            this.impersonationResolverService = SpringUtils.getBean(IImpersonationResolverService.class);
        } else {
            this.impersonationResolverService = null;
        }

        kernelEnvVariables.put("PYTHONIOENCODING", "UTF-8");

        // The project key is exported only when it names a real project: blank keys and the
        // any-project placeholder are left out.
        if (StringUtils.isNotBlank(projectKey) && !"__DKU_ANY_PROJECT__".equals(projectKey)) {
            kernelEnvVariables.put("DKU_CURRENT_PROJECT_KEY", projectKey);
        }
        if (resourceFolderPath != null && resourceFolderPath.length() > 0) {
            kernelEnvVariables.put("DKU_CUSTOM_RESOURCE_FOLDER", resourceFolderPath);
        }

        // With no pool given, one is created from this kernel's project, code env, auth context,
        // impersonation flag and libraries.
        if (workerPool == null) {
            workerPool = SpringUtils.getBean(WorkerService.class).createWorkerPool(projectKey, envName, authCtx, null, null, impersonated, useProjectLibs, pythonLibs);
        }
        this.workerPool = workerPool;
        kernelEnvVariables.put("REMOTE_WORKER_POOL_ID", workerPool.getId());
        
        if (logger.isTraceEnabled()) {
            logger.trace("Attached worker pool to " + this.getClass().getName() + " kernel: " + workerPool.getId());
        }

        // Registered here so that a pool created by this constructor does not outlive the kernel.
        addOnShutdown(() -> new AsyncCloser().close(this.workerPool));
    }

    public PythonSecretProtectedKernel(
            AuthCtx authCtx,
            Link link, String resourceFolderPath, boolean useProjectLibs, Map<String, String> pythonlibs, String projectKey,
            String envName, boolean impersonated, File workDir,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) {
        // Public entry point that passes no pool, so a new worker pool is always created.
        this(
                authCtx,
                link, resourceFolderPath, useProjectLibs, pythonlibs, projectKey, envName, impersonated, workDir,
                cgrouppableProcessType,
                null
        );
    }

    /**
     * Example: a folder "/libs/p" gives {"plugin-lib": "/libs/p"}, while a null or blank folder
     * gives an empty map; the key is the fixed string plugin-lib.
     */
    protected static Map<String, String> makePythonLibs(String libName, String libFolder) {
        if (StringUtils.isNotBlank(libFolder)) {
            return ImmutableMap.of("plugin-lib", libFolder);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Mutates and returns this kernel; it only reaches the process if called before start(), and
     * its entries replace same-named ones set by the constructor, such as the project key or pool
     * id.
     */
    public PythonSecretProtectedKernel<Link> withExtraKernelEnv(Map<String, String> extraEnv) {
        this.kernelEnvVariables.putAll(extraEnv);
        return this;
    }
    
        
    protected abstract String getPythonModule();
    
    /**
     * start() appends to the returned list, so an override must return a mutable list.
     */
    protected List<String> getPythonCmd() throws IOException {
        return SpringUtils.getBean(ICodeEnvResolutionService.class).getPythonCmd(envName, projectKey, new ArrayList<>());
    }

    /**
     * Appended after the module, port and secret, so these become arguments of the module, not of
     * the interpreter.
     */
    protected List<String> getAdditionalPythonArgs() {
        return Collections.emptyList();
    }

    protected Map<String, String> getCodeEnvResourcesEnvVariables() throws IOException {
        return SpringUtils.getBean(ICodeEnvResolutionService.class).getEnvironmentVariablesForPythonCmd(envName, projectKey);
    }

    public void start() throws Exception  {
        List<String> args = getPythonCmd();
        // -u makes the interpreter's standard streams unbuffered, so the tailers see output as
        // soon as it is written.
        args.add("-u");
        boolean coverageEnabled = false;
        if (PythonCoverageHelper.isEnabled()) {
            // Coverage is optional: any failure while reading the interpreter version leaves it
            // disabled instead of failing the start.
            try {
                StandardPythonInterpreter interpreter = SpringUtils.getBean(CodeEnvResolutionService.class).getPythonInterpreterVersion(envName, projectKey);
                coverageEnabled = PythonCoverageHelper.isSupported(envName, interpreter);
            } catch (Exception e) {
                // error on getting interpreter version
            }
        }
        if (coverageEnabled) {
            PythonCoverageHelper.appendCoverageRunArgs(args);
        }
        // Resulting command: the code env's interpreter command, -u, any coverage arguments, then
        // -m, the module, the port (e.g. 51234), the secret and the subclass arguments.
        args.add("-m");
        args.add(getPythonModule());
        args.add(String.valueOf(link.getPort()));
        args.add(link.getSecret());
        args.addAll(getAdditionalPythonArgs());
        ProcessBuilder pb = new ProcessBuilder(args);
        // Code env variables go in first so that kernelEnvVariables override them.
        pb.environment().putAll(getCodeEnvResourcesEnvVariables());
        pb.environment().putAll(kernelEnvVariables);

        if (coverageEnabled) {
            PythonCoverageHelper.addCoverageFileEnvVar(pb.environment());
        }
        // Path handling uses impersonation only when the resolver exists and reports itself
        // enabled at start time, not merely when the constructor flag was set.
        boolean impersonated = impersonationResolverService != null && impersonationResolverService.isEnabled();
        KernelUtils.handlePythonAndRPath(authCtx, projectKey, useProjectLibs, pythonlibs, workDir, impersonated, pb);

        logger.info("Starting Python process for kernel  " + getId());

        // start the process in the most generic way
        process = createAndStartProcess(pb, cgrouppableProcessType);

        // Tailers start before the wait below, so the process's output is read while start() is
        // blocked.
        startStandardTailers();

        monitorThread = new DSSKernelBase.KernelMonitorThread(this);
        if (cgrouppableProcessType != null) {
            // the first argument is the interpreter executable
            monitorThread.enableComputeResourceUsageReporting(args.get(0));
        }
        // The monitor is allowed to close the link's server socket on failure only while start()
        // waits for the connection; the finally block withdraws it whatever the outcome.
        monitorThread.setCloseOnFailure(link.getServerSocket());
        try {
            monitorThread.start();

            link.waitForProcess();
        } catch (IOException e) {
            // When the connect wait fails and an exit of the process has been recorded, that exit
            // becomes the cause, so the error shows why the process ended; other I/O errors pass
            // through unchanged.
            if (StringUtils.isNotBlank(e.getMessage()) && e.getMessage().startsWith("Subprocess failed to connect") && processExitException != null) {
                throw new IOException("Failure while waiting for process to connect", processExitException);
            } else {
                throw e;
            }
        }
        finally {
            monitorThread.setCloseOnFailure(null);
        }
    }

    /**
     * Subclasses decide how the process is launched and isolated; start() stores the result in
     * process.
     */
    protected abstract IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException;

    /**
     * Null until start() has launched the process.
     */
    public Integer getPid() {
        if(this.process!=null) {
            return this.process.getWorkingPid();
        } else {
            return null;
        }
    }
}
