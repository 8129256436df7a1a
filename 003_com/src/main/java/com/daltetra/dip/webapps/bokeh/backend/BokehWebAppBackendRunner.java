/*
 * Picks how a Bokeh web app backend runs and defines the start payload used by its container
 * kernels. createKernel reads the container config: no config gives a process on the host, while
 * DOCKER and KUBERNETES configs give the matching container kernel. The Docker and Kubernetes
 * kernels fill a StartCommand from the web app's params to tell the container what to run.
 * getLivelinessPath names a static script that the Bokeh server serves.
 */
package com.daltetra.dip.webapps.bokeh.backend;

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

public class BokehWebAppBackendRunner extends AbstractWebAppBackendRunner {

    /**
     * Payload built by the Docker and Kubernetes kernels from the web app params; code holds the
     * raw Python text, with no project-variable substitution, unlike the local kernel, which
     * substitutes before writing main.py.
     */
    public static class StartCommand {
        public String projectKey;
        public String webAppId;
        public String code;
        public WebAppSecurityInfo securityInfo;
        /**
         * Copied from the web app params' nbProcesses; the local kernel passes the same value as
         * the last command-line argument.
         */
        public int nbProcesses;
    }

    public BokehWebAppBackendRunner(WebApp webApp, WebAppBackend backend, JsonObject userVariables, AuthCtx authCtx, WebAppBackendInstance webAppBackendInstance) {
        super(webApp, backend, userVariables, authCtx, webAppBackendInstance);
    }

    /**
     * Only the Kubernetes kernel receives setupLog; the other two get backendLog and
     * smartLogTailBuilder alone. Example: a config whose type is DOCKER yields a
     * BokehWebAppDockerKernel.
     */
    @Override
    protected WebAppBackendKernel createKernel(WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, ContainerExecRuntimeConfig containerConfig, APITicketService.Ticket ticket, File workingDir,
                                               DKUtils.LineSubscriptionAttacher backendLog,
                                               DKUtils.LineSubscriptionAttacher setupLog,
                                               DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        if (containerConfig == null) {
            return new BokehWebAppLocalKernel(webApp, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
        } else if(containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER) {
            return new BokehWebAppDockerKernel(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, smartLogTailBuilder);
        } else if(containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES) {
            return new BokehWebAppKubernetesKernel(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, backendLog, setupLog, smartLogTailBuilder);
        }
        // Reached when a container config is given but its type is neither DOCKER nor KUBERNETES.
        return null;
    }

    /**
     * The same path is returned by the Kubernetes kernel's getReadinessProbe, so both checks look
     * at one static file.
     */
    @Override
    public String getLivelinessPath() {
        return "/static/js/bokeh.min.js";
    }

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.bokeh");
}
