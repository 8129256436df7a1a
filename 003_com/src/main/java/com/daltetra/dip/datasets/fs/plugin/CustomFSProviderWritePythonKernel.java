/*
 * Launches the plugin's Python write server as an impersonated child process over a
 * SingleCommandKernelLink. StartServerRequest gives it the provider code, configuration, plugin
 * configuration, root and target path, with no limit field. The constructor keeps the API ticket,
 * and createAndStartProcess places the ticket's secret in the child's environment under
 * DKU_API_TICKET. killWithoutMercy attempts to expire the ticket before killing the process.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

/**
 * Kernel that runs "daltetra.fsprovider.write_server" over a SingleCommandKernelLink. It starts and
 * authenticates the child the same way as the read kernel.
 */
@SuppressWarnings("serial")
public class CustomFSProviderWritePythonKernel extends AbstractImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {


    public CustomFSProviderWritePythonKernel(SingleCommandKernelLink r, AuthCtx ctx, final File workDir, String pluginResourceFolderPath, String pluginPythonLibFolderPath, String projectKey, String envName, APITicketService.Ticket ticket) {
        super(r, GeneralSettingsDAO.CGrouppableProcessType.CUSTOM_PYTHON_DATA_ACCESS_COMPONENT, ctx, workDir, pluginResourceFolderPath, false, makePythonLibs("python-lib", pluginPythonLibFolderPath), projectKey, envName);
        // Set only after the parent constructor returns, so it is read only by the start and kill
        // overrides.
        this.ticket = ticket;
        SpringUtils.getInstance().autowire(this);
    }

    private final APITicketService.Ticket ticket;

    @Override
    protected IsolableProcess createAndStartProcess(final ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        // Must come before the delegated start, since ProcessBuilder copies this environment into
        // the new process at start time.
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    @Override
    public void killWithoutMercy() throws IOException, InterruptedException {
        // expire the ticket explicitly before killing the process
        try {
            // Any exception here is swallowed after a warning, so the parent's kill still runs.
            APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
            apiTicketService.expireTicket(ticket);
        } catch (Exception e) {
            logger.warn("Unable to expire ticket", e);
        }

        super.killWithoutMercy();
    }

    @Override
    protected String getPythonModule() {
        // Module run by the child; this kernel differs from the read kernel in this module name
        // and in having no limit in its start request.
        return "daltetra.fsprovider.write_server";
    }

    public static class StartServerRequest {
        public StartServerRequest(String code, JsonObject config, JsonObject pluginConfig, String root, String path) {
            this.code = code;
            this.config = config;
            this.pluginConfig = pluginConfig;
            this.root = root;
            this.path = path;
        }

        public String code;
        public JsonObject config;
        public JsonObject pluginConfig;
        public String root;
        public String path;
    }

    public static class StartServerResponse {
        public String reason;
    }

    private static DKULogger logger = DKULogger.getLogger("dip.fsprovider.read.kernel");
}
