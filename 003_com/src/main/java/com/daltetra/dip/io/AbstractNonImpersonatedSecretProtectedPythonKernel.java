/*
 * Base for Python kernels that never impersonate. The constructors pass false for both project
 * libraries and impersonation, and each process is started as a RegularProcess in this class's own
 * work directory.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class AbstractNonImpersonatedSecretProtectedPythonKernel<L extends SecretProtectedKernelLink> extends PythonSecretProtectedKernel<L> {

    /**
     * Hides the inherited work directory. It defaults to the application base folder, which is
     * also what every constructor passes to the superclass. Only the first constructor replaces
     * it, with its workDir argument, so processes run there while the superclass still receives
     * the base folder.
     */
    private File workDir = ApplicationConfigurator.getBaseFolderF();

    public AbstractNonImpersonatedSecretProtectedPythonKernel(AuthCtx authCtx, L link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, String resourceFolderPath, Map<String,String> pythonLibs, String projectKey, String envName, File workDir) {
        super(authCtx, link, resourceFolderPath, false, pythonLibs, projectKey, envName, false, ApplicationConfigurator.getBaseFolderF(), cgrouppableProcessType);
        this.workDir = workDir;
    }

    public AbstractNonImpersonatedSecretProtectedPythonKernel(AuthCtx authCtx, L link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, String resourceFolderPath, Map<String,String> pythonLibs, String projectKey, String envName) {
        super(authCtx, link, resourceFolderPath, false, pythonLibs, projectKey, envName, false, ApplicationConfigurator.getBaseFolderF(), cgrouppableProcessType);
    }

    public AbstractNonImpersonatedSecretProtectedPythonKernel(AuthCtx authCtx, L link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, String resourceFolderPath, Map<String,String> pythonLibs, String projectKey, String envName, WorkerPool workerPool) {
        super(authCtx, link, resourceFolderPath, false, pythonLibs, projectKey, envName, false, ApplicationConfigurator.getBaseFolderF(), cgrouppableProcessType, workerPool);
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // Uses the private workDir field, not the directory given to the superclass.
        IsolableProcess process = new RegularProcess(pb, workDir, cgrouppableProcessType, authCtx, projectKey);
        process.start();
        return process;
    }
}
