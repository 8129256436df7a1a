/*
 * Runs a standard webapp's Python backend in a Docker container. The parent handles the container,
 * while this class supplies the Python env language, the WEBAPP_STD execution type and the start
 * command. The command is built by StandardWebAppCommandUtils with this kernel's securityInfo and
 * workingDir, so any deps folder is prepared inside that working dir.
 */
package com.daltetra.dip.webapps.standard.backend;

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
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

public class StandardWebAppDockerKernel extends AbstractWebAppDockerKernel {

    public StandardWebAppDockerKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_STD;
    }

    /**
     * The command is rebuilt from the webapp's current params on each call.
     */
    @Override
    protected Object makeCommand() throws IOException {
        return new StandardWebAppCommandUtils(webApp).makeCommand(securityInfo, workingDir);
    }
}
