/*
 * Runs a Dash backend in a Docker container with a Python code env, registered as a WEBAPP_DASH
 * execution. The container learns what to start from a StartCommand, which makeCommand builds from
 * the web app's params on each call.
 */
package com.daltetra.dip.webapps.dash.backend;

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
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class DashWebAppDockerKernel extends AbstractWebAppDockerKernel {
    public DashWebAppDockerKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables,
            WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir,
            APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        // Same execution type as the Kubernetes kernel, so both container runs are registered
        // under the Dash web app type.
        return RemoteRunsRegistry.ExecutionType.WEBAPP_DASH;
    }

    @Override
    protected Object makeCommand() {
        DashWebAppMeta.DashWebAppParams params = webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class);
        DashWebAppBackendRunner.StartCommand command = new DashWebAppBackendRunner.StartCommand();
        command.projectKey = webApp.projectKey;
        command.webAppId = webApp.id;
        // The code goes in as stored; ${...} project variables are not replaced here as they are
        // by the local kernel.
        command.code = params.python;
        command.securityInfo = securityInfo;
        // These are the same two values the local kernel passes as trailing command-line
        // arguments.
        command.nbProcesses = params.nbProcesses;
        command.serveLocally = params.serveLocally;
        return command;
    }
}
