/*
 * Runs the Bokeh backend on Kubernetes, reusing the StartCommand payload that the Docker kernel
 * builds. Unlike the Docker variant, its constructor also takes setupLog, and it names a readiness
 * probe path. It also declares Python as the code env language and WEBAPP_BOKEH as the execution
 * type, the same values the Docker kernel reports.
 */
package com.daltetra.dip.webapps.bokeh.backend;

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
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class BokehWebAppKubernetesKernel extends AbstractWebAppKubernetesKernel {

    public BokehWebAppKubernetesKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, setupLog, smartLogTailBuilder);
    }

    /**
     * Builds the same StartCommand as the Docker kernel's makeCommand, with raw Python code,
     * project key, web app id, security info and process count read from the params at call time.
     */
    @Override
    protected Object getCommand() {
        BokehWebAppMeta.BokehWebAppParams params = webApp.getParamsAs(BokehWebAppMeta.BokehWebAppParams.class);
        BokehWebAppBackendRunner.StartCommand command = new BokehWebAppBackendRunner.StartCommand();
        command.projectKey = webApp.projectKey;
        command.webAppId = webApp.id;
        command.code = params.python;
        command.securityInfo = securityInfo;
        command.nbProcesses = params.nbProcesses;
        return command;
    }

    /**
     * Matches the runner's liveliness path; the Bokeh server serves this static script.
     */
    @Override
    protected String getReadinessProbe() {
        return "/static/js/bokeh.min.js";
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_BOKEH;
    }

}
