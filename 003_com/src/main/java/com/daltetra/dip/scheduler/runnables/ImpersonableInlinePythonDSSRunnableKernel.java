/*
 * Declares the kernel process for inline Python runnables by naming the Python module the
 * superclass launches. It forwards its settings to the impersonable, secret-protected superclass
 * kernel.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

import java.io.File;
import java.util.HashMap;

/**
 * Kernel for inline Python runnables. It starts the daltetra.runnables.server module.
 */
public class ImpersonableInlinePythonDSSRunnableKernel extends AbstractImpersonableSecretProtectedPythonKernel<BasicKernelLink>  {

    public ImpersonableInlinePythonDSSRunnableKernel(BasicKernelLink link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, APITicketService.Ticket ticket,
            File tmpDir, boolean impersonate, String projectKey, AuthCtx authCtx, String envName) 
    {
        // Fixes three superclass arguments the caller cannot choose: null, true, and a new empty
        // map created per kernel, so no two kernels share that map.
        super(link, cgrouppableProcessType, ticket, null, true, new HashMap<>(), tmpDir, impersonate, projectKey, authCtx, envName);
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.runnables.server";
    }

}
