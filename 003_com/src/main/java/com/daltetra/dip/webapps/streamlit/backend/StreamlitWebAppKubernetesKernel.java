/*
 * Runs a Streamlit web app backend on Kubernetes through the generic Kubernetes kernel. It
 * supplies the Python env language, the Streamlit execution type, a readiness probe path and the
 * start command. Unlike the Docker kernel, it also takes a setup log and hands it to the base
 * class. The command object is the shared StartCommand, filled from the web app's params.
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
import com.daltetra.dip.webapps.backend.AbstractWebAppKubernetesKernel;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class StreamlitWebAppKubernetesKernel extends AbstractWebAppKubernetesKernel {
    /**
     * The extra setupLog argument is forwarded to the Kubernetes base kernel, which the Docker
     * variant does not receive.
     */
    public StreamlitWebAppKubernetesKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir,
                                       APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher localBackendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder localSmartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, localBackendLog, setupLog, localSmartLogTailBuilder);
    }

    @Override
    protected Object getCommand() {
        // Params are fetched on each call rather than at construction, so later edits to the web
        // app's code or config show up in a new command.
        StreamlitWebAppMeta.StreamlitWebAppParams params = webApp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class);

        // Same field mapping as makeCommand in the Docker kernel; the raw Python and config.toml
        // text go in without variable substitution.
        StreamlitWebAppBackendRunner.StartCommand command = new StreamlitWebAppBackendRunner.StartCommand();
        command.projectKey = webApp.projectKey;
        command.webAppId = webApp.id;
        command.code = params.python;
        command.config = params.config;
        command.securityInfo = securityInfo;
        return command;
    }

    @Override
    protected String getReadinessProbe() {
        // Same path the runner returns as its liveliness path, so readiness and liveliness checks
        // hit one endpoint.
        return "/_stcore/health";
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_STREAMLIT;
    }
}
