/*
 * Runs a Shiny backend in a Docker container, relying on the inherited Docker kernel for the
 * container work. The subclass supplies R as the env language, the WEBAPP_SHINY execution type and
 * the start command. makeCommand reads the webapp params each time it is called. It copies the
 * project key, webapp id, both scripts and the security info into a StartCommand.
 */
package com.daltetra.dip.webapps.shiny.backend;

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
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class ShinyWebAppDockerKernel extends AbstractWebAppDockerKernel {


    public ShinyWebAppDockerKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo,
            WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.R;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_SHINY;
    }

    /**
     * The params are read at call time, so edits saved before this call are reflected in the
     * command.
     */
    @Override
    protected Object makeCommand() {
        ShinyWebAppMeta.ShinyWebAppParams params = webApp.getParamsAs(ShinyWebAppMeta.ShinyWebAppParams.class);

        ShinyWebAppBackendRunner.StartCommand startcmd = new ShinyWebAppBackendRunner.StartCommand();
        startcmd.projectKey = webApp.projectKey;
        startcmd.webAppId = webApp.id;
        // The scripts are copied as stored. This method does no project-variable substitution,
        // unlike the local kernel's writeTempFiles.
        startcmd.ui = params.ui;
        startcmd.server = params.server;
        startcmd.securityInfo = securityInfo;

        return startcmd;
    }



}
