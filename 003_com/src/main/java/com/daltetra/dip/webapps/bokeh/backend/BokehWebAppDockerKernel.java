/*
 * Runs the Bokeh backend in a Docker container. The base class drives the container. This class
 * supplies three things: Python as the code env language, WEBAPP_BOKEH as the execution type for
 * the remote runs registry, and the start command object that tells the container what code to
 * run.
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
import com.daltetra.dip.webapps.backend.AbstractWebAppDockerKernel;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class BokehWebAppDockerKernel extends AbstractWebAppDockerKernel {

    public BokehWebAppDockerKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_BOKEH;
    }

    /**
     * Builds a new StartCommand on each call, reading the web app params at that moment. The code
     * is sent unsubstituted, and securityInfo is the one passed to the constructor. This method
     * matches the Kubernetes kernel's getCommand field for field, so change both together.
     */
    @Override
    protected Object makeCommand() {
        BokehWebAppMeta.BokehWebAppParams params = webApp.getParamsAs(BokehWebAppMeta.BokehWebAppParams.class);
        BokehWebAppBackendRunner.StartCommand command = new BokehWebAppBackendRunner.StartCommand();
        command.projectKey = webApp.projectKey;
        command.webAppId = webApp.id;
        command.code = params.python;
        command.securityInfo = securityInfo;
        command.nbProcesses = params.nbProcesses;

        return command;
    }
}
