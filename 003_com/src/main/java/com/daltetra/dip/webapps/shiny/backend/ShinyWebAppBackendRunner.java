package com.daltetra.dip.webapps.shiny.backend;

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
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * Backend runs go through a kernel chosen by execution mode. With no container config, a
 * ShinyWebAppLocalKernel runs the app as a local process. A DOCKER config gets a
 * ShinyWebAppDockerKernel, and a KUBERNETES config gets a ShinyWebAppKubernetesKernel. Of the
 * three, only the Kubernetes kernel also receives the setup log. StartCommand is the payload both
 * container kernels fill with project key, webapp id, both scripts and security info. The
 * liveliness path is the shared constant from ShinyWebAppMeta.
 */
public class ShinyWebAppBackendRunner extends AbstractWebAppBackendRunner {

    /**
     * The Docker kernel and the Kubernetes kernel both build one of these from the webapp params
     * at command time.
     */
    public static class StartCommand {
        public String projectKey;
        public String webAppId;
        public String ui;
        public String server;
        public WebAppSecurityInfo securityInfo;
    }

    public ShinyWebAppBackendRunner(WebApp webApp, WebAppBackend backend, JsonObject userVariables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        super(webApp, backend, userVariables, user, webAppBackendInstance);
    }

    @Override
    protected WebAppBackendKernel createKernel(WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, ContainerExecRuntimeConfig containerConfig,
                                               APITicketService.Ticket ticket, File workingDir, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog,
                                               DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        // A null container config selects the local process kernel. The container config is not
        // passed to it.
        if (containerConfig == null) {
            return new ShinyWebAppLocalKernel(webApp, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog,smartLogTailBuilder);
        } else {
            if (containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER){
                return new ShinyWebAppDockerKernel(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
            } else if (containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES){
                // The setup log goes only to this kernel. Both other kernels are built without it.
                return new ShinyWebAppKubernetesKernel(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, setupLog, smartLogTailBuilder);
            } else {
                // Any container type other than DOCKER or KUBERNETES yields no kernel.
                return null;
            }
        }
    }

    @Override
    public String getLivelinessPath() {
        return ShinyWebAppMeta.LIVELINESS_CHECK_PATH;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.shiny");

}
