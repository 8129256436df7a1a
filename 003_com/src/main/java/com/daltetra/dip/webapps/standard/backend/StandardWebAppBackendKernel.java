/*
 * Starts a Python child process that runs the webapp backend module, and passes it the webapp
 * context through environment variables. The constructor hands the process type, libraries,
 * project and environment settings to the parent kernel, keeps the ticket and configuration
 * objects, then autowires the instance through Spring. Before the parent starts the process, the
 * environment is filled from those stored values. The nested types are plain data holders for a
 * start request and for a reply that carries either a port or an error.
 */
package com.daltetra.dip.webapps.standard.backend;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Python kernel that runs the daltetra.webapps.backend module. The webapp context reaches the child
 * process through environment variables.
 */
public class StandardWebAppBackendKernel extends AbstractImpersonatedSecretProtectedPythonKernel<SecretProtectedKernelLink> {

    private final JsonObject userVariables;
    private final APITicketService.Ticket ticket;
    private JsonObject webAppConfig;
    private JsonObject pluginConfig;
    private String pluginResourceFolder;

    public StandardWebAppBackendKernel(final SecretProtectedKernelLink link, APITicketService.Ticket ticket,
                               final File tmpDir, final String projectKey, JsonObject userVariables, JsonObject webAppConfig, JsonObject pluginConfig,AuthCtx authCtx,
                               final boolean useProjectLibs, final Map<String, String> pythonLibs,
                               String envName,
                               String pluginResourceFolder) {
        super(link, GeneralSettingsDAO.CGrouppableProcessType.WEBAPP_DEV_BACKEND, authCtx, tmpDir, pluginResourceFolder, useProjectLibs, pythonLibs, projectKey, envName);
        this.ticket = ticket;
        this.userVariables = userVariables;
        this.webAppConfig = webAppConfig;
        this.pluginConfig = pluginConfig;
        this.pluginResourceFolder = pluginResourceFolder;
        // Runs last, after every field is assigned, so Spring injects dependencies into a fully
        // built kernel.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.webapps.backend";
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        // The ticket secret is always set, so the ticket must be non-null here, unlike the
        // optional values below, which are skipped when null.
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());
        if (userVariables != null) {
            // Written as indented JSON text, while the webapp config below uses the compact form.
            pb.environment().put("DKU_CUSTOM_VARIABLES", JSON.pretty(userVariables));
        }
        if (webAppConfig != null) {
            pb.environment().put("DKU_CUSTOM_WEBAPP_CONFIG", JSON.json(webAppConfig));
        }

        if (pluginConfig != null) {
            pb.environment().put("DKU_PLUGIN_CONFIG", JSON.pretty(pluginConfig));
        }
        if (pluginResourceFolder != null) {
            pb.environment().put("DKU_PLUGIN_RESOURCES", pluginResourceFolder);
        }

        // The environment is filled first because the parent uses this builder to start the
        // process, and the child reads these variables from it.
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    public static class StartCommand {
        public String projectKey;
        public String webAppId;
        public String code;
    }

    public enum MessageType {
        STARTED,
        ERROR
    }

    /**
     * The fields have package access only and no defaults beyond null, so port and error stay null
     * unless set.
     */
    public static class ReturnMessage {
        MessageType type;
        Integer port;
        String error;
    }


}
