/*
 * Starts a Python kernel running the daltetra.businessapps.server module for one Business
 * Application instance project. When its process is launched, the kernel adds the API ticket
 * secret and the project key to the process environment, then lets the superclass start the
 * process.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;

import java.io.IOException;
import java.util.Map;

/**
 * Python kernel that passes the API ticket and the project key to the process as environment variables
 */
public class UpgradeBusinessAppInstancePythonKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {

    private final APITicketService.Ticket ticket;
    private final String projectKey;

    public UpgradeBusinessAppInstancePythonKernel(SingleCommandKernelLink link, Map<String, String> pythonLibs, APITicketService.Ticket ticket, String projectKey, String envName) {
        // The process is attributed to the ticket's original user, and the project key and env
        // name are also forwarded to the superclass.
        super(ticket.getOriginalUser(), link, null, null, pythonLibs, projectKey, envName);
        this.ticket = ticket;
        this.projectKey = projectKey;
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.businessapps.server";
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // The variables must be set before delegating, because the superclass starts the process
        // from this builder, and a started process does not pick up later environment changes.
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());
        pb.environment().put("DKU_CURRENT_PROJECT_KEY", projectKey);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }
}
