/*
 * Base for Python kernels that always run impersonated: the constructors pass true for
 * impersonation to the superclass, and every process is started through the Spring-injected launch
 * service. Subclasses can ask for an exchange directory shared between the launcher and the
 * process. The task returned alongside that process is registered to run when the kernel shuts
 * down.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractImpersonatedSecretProtectedPythonKernel<L extends SecretProtectedKernelLink> extends PythonSecretProtectedKernel<L>{

    /**
     * Injected by Spring; both launch paths call it, so it must be set before
     * createAndStartProcess runs.
     */
    @Autowired
    private InsecureProcessesLaunchService insecureProcessesLaunchService;

    protected AbstractImpersonatedSecretProtectedPythonKernel(L link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            AuthCtx authCtx, File workDir,
            String resourceFolderPath, boolean useProjectLibs, Map<String,String> pythonLibs,
            String projectKey, String envName) {
        super(authCtx, link, resourceFolderPath, useProjectLibs, pythonLibs, projectKey, envName, true, workDir, cgrouppableProcessType);
    }

    protected AbstractImpersonatedSecretProtectedPythonKernel(L link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            AuthCtx authCtx, File workDir,
            String resourceFolderPath, boolean useProjectLibs, Map<String,String> pythonLibs,
            String projectKey, String envName, WorkerPool workerPool) {
        super(authCtx, link, resourceFolderPath, useProjectLibs, pythonLibs, projectKey, envName, true, workDir, cgrouppableProcessType, workerPool);
    }

    /** Setting this to true allows you to create a special directory for exchanging files between the launcher and the process */
    protected boolean createTempDirForImpersonation = false;

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // The flag is read at launch time, so a subclass must set it before the process is
        // started. The two null arguments are passed to launchWithIntercomDir unchanged.
        if (createTempDirForImpersonation) {
            Pair<IsolableProcess, Runnable> isolableProcessWithCleanup = insecureProcessesLaunchService.launchWithIntercomDir(authCtx, projectKey, cgrouppableProcessType, workDir, pb, null, null);
            // The Runnable returned with the process is handed to addOnShutdown, so it runs at
            // kernel shutdown rather than when the process starts.
            addOnShutdown(isolableProcessWithCleanup.second);
            return isolableProcessWithCleanup.first;
        } else {
            return insecureProcessesLaunchService.launch(authCtx, projectKey, cgrouppableProcessType, workDir, pb);
        }
    }
}
