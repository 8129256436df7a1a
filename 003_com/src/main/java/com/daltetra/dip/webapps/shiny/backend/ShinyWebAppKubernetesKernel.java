/*
 * Runs a Shiny backend on Kubernetes, relying on the inherited Kubernetes kernel for the cluster
 * work. The subclass passes the setup log through to it. It supplies R as the env language, the
 * WEBAPP_SHINY execution type, the readiness probe path and the start command. getCommand fills a
 * StartCommand exactly as the Docker kernel's makeCommand does.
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
import com.daltetra.dip.webapps.backend.AbstractWebAppKubernetesKernel;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class ShinyWebAppKubernetesKernel extends AbstractWebAppKubernetesKernel {



    public ShinyWebAppKubernetesKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo,
                                       WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, setupLog, smartLogTailBuilder);
    }


    /**
     * The params are read again on each call. The ui and server text go into the command as
     * stored, with no variable substitution here.
     */
    @Override
    protected Object getCommand() {
        ShinyWebAppMeta.ShinyWebAppParams params = webApp.getParamsAs(ShinyWebAppMeta.ShinyWebAppParams.class);

        ShinyWebAppBackendRunner.StartCommand command = new ShinyWebAppBackendRunner.StartCommand();
        command.projectKey = webApp.projectKey;
        command.webAppId = webApp.id;
        command.ui = params.ui;
        command.server = params.server;
        command.securityInfo = securityInfo;
        return command;

    }

    @Override
    protected String getReadinessProbe() {
        // The readiness probe uses the same path the backend runner uses for liveliness checks, so
        // both judge the app ready the same way.
        return ShinyWebAppMeta.LIVELINESS_CHECK_PATH;
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.R;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_SHINY;
    }

}
