/*
 * Chooses the Streamlit backend kernel for a web app and reports the path used to check that the
 * backend is alive. With no container config a local process kernel is built. A Docker or
 * Kubernetes config builds the matching container kernel instead. StartCommand is the payload that
 * both container kernels fill from the web app's params and return as their start command.
 */
package com.daltetra.dip.webapps.streamlit.backend;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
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

public class StreamlitWebAppBackendRunner extends AbstractWebAppBackendRunner{

    /**
     * Plain data holder with public fields and no checks. The container kernels copy params.python
     * into code unchanged. The local kernel, by contrast, substitutes project variables before
     * writing the file.
     */
    public static class StartCommand {
        public String projectKey;
        public String webAppId;
        public String code;
        public WebAppSecurityInfo securityInfo;
        public String config;
    }
    public StreamlitWebAppBackendRunner(WebApp webApp, WebAppBackend backend, JsonObject userVariables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        super(webApp, backend, userVariables, user, webAppBackendInstance);
    }

    @Override
    protected WebAppBackendKernel createKernel(WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, ContainerExecRuntimeConfig containerConfig, APITicketService.Ticket ticket, File workingDir, DKUtils.LineSubscriptionAttacher localBackendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder localSmartLogTailBuilder) {
        // A null container config is what selects local execution. Only the Kubernetes kernel also
        // receives setupLog; the other two ignore it.
        if(containerConfig == null) {
            return new StreamlitWebAppLocalKernel(webApp, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, localBackendLog, localSmartLogTailBuilder);
        } else if(containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER){
            return new StreamlitWebAppDockerKernel(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, localBackendLog, localSmartLogTailBuilder);
        } else if(containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES){
            return new StreamlitWebAppKubernetesKernel(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, localBackendLog, setupLog, localSmartLogTailBuilder);
        }  else {
            // Any container type other than DOCKER or KUBERNETES builds no kernel and returns
            // null.
            return null;
        }
    }

    @Override
    public String getLivelinessPath() {
        // The Kubernetes kernel uses this same Streamlit health path as its readiness probe.
        return "/_stcore/health";
    }
}
