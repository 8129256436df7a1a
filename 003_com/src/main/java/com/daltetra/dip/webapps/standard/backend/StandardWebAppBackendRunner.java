/*
 * Picks how a standard webapp's Python backend runs. With no container config it starts a local
 * process; otherwise it builds a Docker or Kubernetes kernel from the config's type, passing each
 * the same launch, security, ticket and log arguments. StartCommand is the payload those kernels
 * hand to the backend, and StandardWebAppCommandUtils fills it.
 */
package com.daltetra.dip.webapps.standard.backend;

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
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.google.gson.JsonObject;

import java.io.File;

public class StandardWebAppBackendRunner extends AbstractWebAppBackendRunner {

    private static DKULogger logger = DKULogger.getLogger("dku.webapps." + StandardWebAppMeta.TYPE.toLowerCase());

    public StandardWebAppBackendRunner(WebApp webApp, WebAppBackend backend, JsonObject userVariables, AuthCtx authCtx, WebAppBackendInstance webAppBackendInstance) {
        super(webApp, backend, userVariables, authCtx, webAppBackendInstance);
    }

    @Override
    protected WebAppBackendKernel createKernel(WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, ContainerExecRuntimeConfig containerConfig,
            APITicketService.Ticket ticket, File workingDir, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        // A null config means no container, so the backend runs as a process on this host.
        if (containerConfig == null) {
            return new StandardWebAppLocalKernel(webApp, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
        } else {
            if (containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER) {
                return new StandardWebAppDockerKernel(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
            } else if (containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES) {
                // Only the Kubernetes kernel also receives setupLog.
                return new StandardWebAppKubernetesKernel(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, setupLog, smartLogTailBuilder);
            } else {
                // Any other container type yields no kernel.
                return null;
            }
        }
    }

    /**
     * Returns "/__ping", the same path the Kubernetes kernel uses as its readiness probe.
     */
    @Override
    public String getLivelinessPath() {
        return StandardWebAppMeta.LIVELINESS_CHECK_PATH;
    }

    /**
     * Start payload. The local kernel writes it to start_command.json in its working dir, and the
     * container kernels return it from makeCommand or getCommand.
     */
    public static class StartCommand {
        public String projectKey;
        public String webAppId;
        /**
         * The Python backend source, copied from params.python.
         */
        public String code;
        // Null when the webapp is served through a proxy handler
        public String html;
        // Folder holding the JS / CSS dependencies, relative to the working dir
        public String htmlDepsBase;
        public StandardWebAppMeta.BackendFramework framework;

        /**
         * Copied from params; 0 by default.
         */
        public int nbProcesses;

        /**
         * Left null by the local kernel, which passes security info to its process object instead;
         * the container kernels fill it.
         */
        public WebAppSecurityInfo securityInfo;
    }


}
