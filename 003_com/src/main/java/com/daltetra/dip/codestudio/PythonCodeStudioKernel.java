/*
 * Runs a Python kernel process that receives the API ticket through the DKU_API_TICKET environment
 * variable. The ticket is injected in the process-creation hook just before the parent class
 * starts the process, so it never appears on a command line. Dependencies are autowired through
 * Spring once the constructor finishes.
 */
package com.daltetra.dip.codestudio;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Kernel that runs the daltetra.code_studio.server module and hands it the API ticket.
 */
public class PythonCodeStudioKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {

    /**
     * Kept only so createAndStartProcess can place it in the child environment.
     */
    private final String ticketSecret;

    public PythonCodeStudioKernel(SingleCommandKernelLink link, String ticketSecret, String resourceFolderPath, String additionalPythonLibFolderPath, File tmpDir, String projectKey, AuthCtx authCtx, String envName) {
        // makePythonLibs combines the fixed "python-lib" folder with the additional lib folder to
        // form the kernel's library paths.
        super(authCtx, link, null, resourceFolderPath, makePythonLibs("python-lib", additionalPythonLibFolderPath), projectKey, envName);
        this.ticketSecret = ticketSecret;
        // Autowiring runs after ticketSecret is assigned, so the object is fully set up before
        // Spring injects into it.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // A ProcessBuilder environment starts as a copy of the current process environment, so put
        // overrides any inherited DKU_API_TICKET for this child only.
        pb.environment().put("DKU_API_TICKET", ticketSecret);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.code_studio.server";
    }
}
