/*
 * Base for kernels that run R as a child process, which connects back through a secret-protected
 * link; the link's port and secret follow --args on the command line. The constructor records
 * settings and exports the current project key. start() builds the command from the DKURBIN
 * interpreter, sets up paths and lets the subclass launch the process. It then supplies the
 * subclass's script through the output consumer and waits under a monitor thread until the process
 * connects.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class RSecretProtectedKernel<L extends SecretProtectedKernelLink> extends DSSKernelBase {

    private static Logger logger = Logger.getLogger("dku.r.single_command.kernel");

    private final boolean useProjectLibs;
    protected final L link;
    protected final String envName;
    protected final String projectKey;
    protected final boolean impersonated;
    protected final File workDir;
    protected final AuthCtx authCtx;
    protected final GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType;
    /**
     * Present only for impersonated kernels; start() checks whether it is enabled.
     */
    private final IImpersonationResolverService impersonationResolverService;
    /**
     * Copied into the R process environment by start(); the constructor adds only the project key,
     * and only for a real project.
     */
    protected final Map<String, String> kernelEnvVariables = new HashMap<>();

    protected RSecretProtectedKernel(
            AuthCtx authCtx,
            L link, boolean useProjectLibs, String projectKey, String envName,
            boolean impersonated, File workDir, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) {
        super("r-single-command-kernel");
        this.authCtx = authCtx;
        this.link = link;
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

        if (StringUtils.isNotBlank(projectKey) && !"__DKU_ANY_PROJECT__".equals(projectKey)) {
            kernelEnvVariables.put("DKU_CURRENT_PROJECT_KEY", projectKey);
        }
    }

    protected abstract String getRScript() throws IOException;

    /**
     * Requires DKURBIN in the server's environment; without it an Error is thrown, which catch
     * (Exception) blocks do not catch. The list is mutable because start() appends to it.
     */
    protected List<String> getRCmd() {
        List<String> cmd = new ArrayList<>();

        String rBin = System.getenv("DKURBIN");
        if (rBin == null){
            throw new Error("environment variable DKURBIN not defined");
        }

        cmd.add(new File(rBin).getAbsolutePath());
        return cmd;
    }

    public void start() throws Exception {
        List<String> args = getRCmd();
        // --args makes R hand the port and secret to the script instead of reading them as its own
        // options.
        args.add("--no-save");
        args.add("--args");
        args.add(String.valueOf(link.getPort()));
        args.add(link.getSecret());
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.environment().putAll(kernelEnvVariables);

        boolean impersonate = impersonationResolverService != null && impersonationResolverService.isEnabled();
        // No Python libraries are passed for an R kernel.
        KernelUtils.handlePythonAndRPath(authCtx, projectKey, useProjectLibs, null, workDir, impersonate, pb);

        logger.info("Starting R process for kernel  " + getId());

        // start the process in the most generic way
        process = createAndStartProcess(pb);

        startStandardTailers();

        // The command names no script file, so the R code from getRScript is supplied through the
        // output consumer once the process and its tailers are running.
        outputConsumer.withInput(getRScript());

        monitorThread = new DSSKernelBase.KernelMonitorThread(this);
        if (cgrouppableProcessType != null) {
            monitorThread.enableComputeResourceUsageReporting(args.get(0));
        }
        // The monitor may close the server socket on failure only during the wait; errors from
        // waitForProcess propagate unchanged.
        monitorThread.setCloseOnFailure(link.getServerSocket());
        try {
            monitorThread.start();
            link.waitForProcess();
        }
        finally {
            monitorThread.setCloseOnFailure(null);
        }
    }

    protected abstract IsolableProcess createAndStartProcess(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException;

    public Integer getPid() {
        if(this.process!=null) {
            return this.process.getWorkingPid();
        } else {
            return null;
        }
	}

}
