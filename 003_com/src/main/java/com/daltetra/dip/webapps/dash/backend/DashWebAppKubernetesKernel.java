/*
 * Runs a Dash backend as a Kubernetes workload with a Python code env, registered as a WEBAPP_DASH
 * execution. Unlike the Docker kernel, it also receives a setup log and declares a readiness
 * probe. It sends the same StartCommand fields, built from the web app's params each time
 * getCommand is called.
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
import com.daltetra.dip.webapps.backend.AbstractWebAppKubernetesKernel;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class DashWebAppKubernetesKernel extends AbstractWebAppKubernetesKernel {

    public DashWebAppKubernetesKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx,
            JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir,
            APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog,
            DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog,
                setupLog, smartLogTailBuilder);
    }

    @Override
    protected Object getCommand() {
        DashWebAppMeta.DashWebAppParams params = webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class);
        DashWebAppBackendRunner.StartCommand command = new DashWebAppBackendRunner.StartCommand();
        command.projectKey = webApp.projectKey;
        command.webAppId = webApp.id;
        // Raw code without project variable substitution; a null python is passed on as null.
        command.code = params.python;
        command.securityInfo = securityInfo;
        command.nbProcesses = params.nbProcesses;
        command.serveLocally = params.serveLocally;
        return command;
    }

    @Override
    protected String getReadinessProbe() {
        // Matches DashWebAppBackendRunner's liveliness path, so readiness and liveliness are
        // checked on the same path.
        return "/__ping";
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_DASH;
    }
}
