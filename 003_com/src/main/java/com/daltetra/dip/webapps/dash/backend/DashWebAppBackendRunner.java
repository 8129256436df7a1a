/*
 * Chooses how a Dash backend is run and names its health-check path. With no container config it
 * builds a local process kernel; otherwise it picks a Docker or Kubernetes kernel from the config
 * type. StartCommand is the payload that both container kernels fill from the web app's params to
 * tell the container what to start.
 */
package com.daltetra.dip.webapps.dash.backend;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.AbstractWebAppBackendRunner;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendKernel;
import com.google.gson.JsonObject;

import java.io.File;

public class DashWebAppBackendRunner extends AbstractWebAppBackendRunner {

    /**
     * Filled from DashWebAppParams. code is the raw backend Python without project variable
     * substitution, unlike the main.py the local kernel writes.
     */
    public static class StartCommand {
        public String projectKey;
        public String webAppId;
        public String code;
        public WebAppSecurityInfo securityInfo;
        public int nbProcesses;
        public boolean serveLocally;
    }

    public DashWebAppBackendRunner(WebApp webApp, WebAppBackend backend, JsonObject userVariables,
            AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        super(webApp, backend, userVariables, user, webAppBackendInstance);
    }

    @Override
    protected WebAppBackendKernel createKernel(WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo,
            ContainerExecRuntimeConfig containerConfig, APITicketService.Ticket ticket, File workingDir,
            DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        if (containerConfig == null) {
            return new DashWebAppLocalKernel(webApp, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
        } else if (containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER) {
            return new DashWebAppDockerKernel(webApp, containerConfig, authCtx, userVariables,
                    launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
        } else if (containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES) {
            return new DashWebAppKubernetesKernel(webApp, containerConfig, authCtx, userVariables,
                    launchInfo, securityInfo, workingDir, ticket, backendLog, setupLog, smartLogTailBuilder);
        } else {
            // Any other container type yields null rather than an exception, so the caller gets no
            // kernel.
            return null;
        }
    }

    @Override
    public String getLivelinessPath() {
        // Same path the Kubernetes kernel declares as its readiness probe.
        return "/__ping";
    }

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.dash");
}
