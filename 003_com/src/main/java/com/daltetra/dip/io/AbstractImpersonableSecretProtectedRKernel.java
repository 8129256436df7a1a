/*
 * Base for R kernels that start their process either through the impersonation launch service or
 * as a regular local process, after first exporting the optional API ticket as DKU_API_TICKET in
 * the child environment. It mirrors the impersonable Python kernel but sets no job activity
 * variable, and it takes the cgroup type from the inherited field instead of a parameter.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;
import java.io.IOException;

public abstract class AbstractImpersonableSecretProtectedRKernel<L extends SecretProtectedKernelLink> extends RSecretProtectedKernel<L> {

    /**
     * May be null, in which case no ticket variable is set.
     */
    private final APITicketService.Ticket ticket;

    protected AbstractImpersonableSecretProtectedRKernel(
            L link,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            APITicketService.Ticket ticket,
            boolean useProjectLibs, File workDir,
            boolean impersonate, String projectKey, AuthCtx authCtx, String envName) {
        super(authCtx, link, useProjectLibs, projectKey, envName, impersonate, workDir, cgrouppableProcessType);

        this.ticket = ticket;
        // Spring injection runs after the superclass constructor and the ticket assignment.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {

        if (ticket != null) {
            pb.environment().put("DKU_API_TICKET", ticket.getSecret());
        }

        // The inherited impersonated flag picks the launch path; the launch service is fetched
        // from Spring at each launch.
        if (impersonated) {
            InsecureProcessesLaunchService insecureProcessesLaunchService = (InsecureProcessesLaunchService) SpringUtils.getBean(InsecureProcessesLaunchService.class);
            return insecureProcessesLaunchService.launch(authCtx, projectKey, cgrouppableProcessType, workDir, pb);
        } else {
            IsolableProcess p = new RegularProcess(pb, workDir, cgrouppableProcessType, authCtx, projectKey);
            p.start();
            return p;
        }
    }
}
