/*
 * Runs a Streamlit web app backend inside Docker. It does this by filling in three hooks of the
 * generic Docker kernel: the Python env language, the Streamlit execution type, and the start
 * command object. The command is built from the web app's stored params and the kernel's security
 * info. It is the same StartCommand that the Kubernetes kernel builds.
 */
package com.daltetra.dip.webapps.streamlit.backend;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.AbstractWebAppDockerKernel;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class StreamlitWebAppDockerKernel extends AbstractWebAppDockerKernel{
    /**
     * Passes everything straight to the Docker base kernel; this kernel takes no setup log, unlike
     * the Kubernetes one.
     */
    public StreamlitWebAppDockerKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir,
                                  APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher localBackendLog, DKUtils.SmartLogTailBuilder localSmartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, localBackendLog, localSmartLogTailBuilder);
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_STREAMLIT;
    }

    @Override
    protected Object makeCommand() {
        // Params are read again on each call, so the command reflects the web app's current stored
        // code and config.
        StreamlitWebAppMeta.StreamlitWebAppParams params = webApp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class);

        // Mirrors getCommand in the Kubernetes kernel field for field, so a change here should be
        // made there too. Code and config are passed as stored, with no variable substitution.
        StreamlitWebAppBackendRunner.StartCommand command = new StreamlitWebAppBackendRunner.StartCommand();
        command.projectKey = webApp.projectKey;
        command.webAppId = webApp.id;
        command.code = params.python;
        command.config = params.config;
        command.securityInfo = securityInfo;
        return command;
    }

}
