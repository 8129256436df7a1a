/*
 * Runs a standard webapp's Python backend on Kubernetes. The parent manages the container, while
 * this class supplies the start command, the readiness probe path, the Python env language and the
 * WEBAPP_STD execution type. It is the only standard kernel given the separate setup log. Its
 * command is built the same way as the Docker kernel's, using its own securityInfo and workingDir.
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
import com.daltetra.dip.webapps.backend.AbstractWebAppKubernetesKernel;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

public class StandardWebAppKubernetesKernel extends AbstractWebAppKubernetesKernel {

    public StandardWebAppKubernetesKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, setupLog, smartLogTailBuilder);
    }

    @Override
    protected Object getCommand() throws IOException {
        return new StandardWebAppCommandUtils(webApp).makeCommand(securityInfo, workingDir);
    }

    /**
     * Reuses the "/__ping" liveliness path, so the probe and the runner's liveliness check hit the
     * same endpoint.
     */
    @Override
    protected String getReadinessProbe() {
        return StandardWebAppMeta.LIVELINESS_CHECK_PATH;
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.WEBAPP_STD;
    }
}
