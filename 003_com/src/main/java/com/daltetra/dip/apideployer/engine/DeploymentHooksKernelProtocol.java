/*
 * Drives a Python kernel that runs deployment hooks, using request and response messages over the
 * kernel's link. Each public method sends one command object and then blocks until it reads the
 * matching response class, so each exchange is complete before the method returns. Commands and
 * responses are polymorphic JSON types, and each carries the type name given in its PolyJSON
 * mapping. Two calls load project or API deployment metadata together with the deployment report,
 * and execute runs a single hook and returns its result.
 */
package com.daltetra.dip.apideployer.engine;

import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentHook;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentHookResult;
import com.daltetra.dip.apideployer.datamodel.config.ProjectDeployment;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.threads.BaseKernelProtocol;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.io.IOException;

public class DeploymentHooksKernelProtocol extends BaseKernelProtocol implements AutoCloseable {

    public static final String PYTHON_PACKAGE = "daltetra.deployer.hooks.server";

    public DeploymentHooksKernelProtocol(SimplePythonKernel simplePythonKernel) {
        super(simplePythonKernel);
    }

    /**
     * Sends the requesting user's name, the deploying user, the deployment id, the automation
     * node's URL, admin API key and SSL trust flag, the target project key and the report.
     */
    public void loadProjectMetadata(AuthCtx requestingUser, String deployingUser, NodeConnection nodeConnection, ProjectDeployment projectDeployment, DeploymentReport deploymentReport) throws IOException, DKUSecurityException {
        simplePythonKernel.getLink().sendRequest(new LoadProjectMetadataCommand(requestingUser.getAssociatedDSSUserMand(), deployingUser, projectDeployment.id, nodeConnection.url, nodeConnection.adminAPIKey, nodeConnection.trustAllSSLCertificates, projectDeployment.getTargetProjectKey(), deploymentReport));
        // The reply has no content, but reading it takes it off the link, so it cannot be read
        // later as the reply to another request.
        simplePythonKernel.getLink().receiveJsonResponse(LoadProjectMetadataResultResponse.class);
    }

    /**
     * Works like loadProjectMetadata for an API service deployment, but sends only the requesting
     * user, the deployment id and the report.
     */
    public void loadApiMetadata(AuthCtx requestingUser, AbstractAPIServiceDeployment apiServiceDeployment, DeploymentReport deploymentReport) throws IOException, DKUSecurityException {
        simplePythonKernel.getLink().sendRequest(new LoadApiMetadataCommand(requestingUser.getAssociatedDSSUserMand(), apiServiceDeployment.id, deploymentReport));
        simplePythonKernel.getLink().receiveJsonResponse(LoadApiMetadataResultResponse.class);
    }

    public DeploymentHookResult execute(DeploymentHook hook) throws IOException {
        simplePythonKernel.getLink().sendRequest(new ExecuteHookCommand(hook));
        // The cast assumes the kernel replied with an ExecuteHookResult. Any other response type
        // throws ClassCastException.
        ExecuteHookResultResponse response = (ExecuteHookResultResponse)simplePythonKernel.getLink().receiveJsonResponse(ExecuteHookResultResponse.class);
        return response.result;
    }

    /**
     * These type names go into the JSON so that the kernel side can tell the commands apart. A new
     * command type needs its own entry here.
     */
    @PolyJSON({
            @Mapping(value = LoadProjectMetadataCommand.class, type = "LoadProjectMetadata"),
            @Mapping(value = LoadApiMetadataCommand.class, type = "LoadApiMetadata"),
            @Mapping(value = ExecuteHookCommand.class, type = "ExecuteHook")
    })
    static abstract class Command {
    }

    static class LoadProjectMetadataCommand extends Command {
        public LoadProjectMetadataCommand(String requestingUser, String deployingUser, String deploymentId, String automationNodeUrl, String automationNodeApiKey, boolean trustAllSSLCertificates, String deployedProjectKey, DeploymentReport deploymentReport) {
            this.requestingUser = requestingUser;
            this.deployingUser = deployingUser;
            this.deploymentId = deploymentId;
            this.automationNodeUrl = automationNodeUrl;
            this.automationNodeApiKey = automationNodeApiKey;
            this.trustAllSSLCertificates = trustAllSSLCertificates;
            this.deployedProjectKey = deployedProjectKey;
            this.deploymentReport = deploymentReport;
        }

        /**
         * Lets a JSON library build an empty instance by reflection before it fills in the fields.
         */
        private LoadProjectMetadataCommand() {}

        String requestingUser;
        String deployingUser;
        String deploymentId;
        String automationNodeUrl;
        String automationNodeApiKey;
        boolean trustAllSSLCertificates;
        String deployedProjectKey;
        DeploymentReport deploymentReport;
    }

    static class LoadApiMetadataCommand extends Command {
        public LoadApiMetadataCommand(String requestingUser, String deploymentId, DeploymentReport deploymentReport) {
            this.requestingUser = requestingUser;
            this.deploymentId = deploymentId;
            this.deploymentReport = deploymentReport;
        }

        private LoadApiMetadataCommand() {}

        String requestingUser;
        String deploymentId;
        DeploymentReport deploymentReport;
    }

    static class ExecuteHookCommand extends Command {
        public ExecuteHookCommand(DeploymentHook hook) {
            this.hook = hook;
        }

        private ExecuteHookCommand() {}

        DeploymentHook hook;
    }


    /**
     * The response names repeat the command names with a "Result" suffix. Both metadata responses
     * have no fields and serve only to acknowledge the command.
     */
    @PolyJSON({
            @Mapping(value = LoadProjectMetadataResultResponse.class, type = "LoadProjectMetadataResult"),
            @Mapping(value = LoadApiMetadataResultResponse.class, type = "LoadApiMetadataResult"),
            @Mapping(value = ExecuteHookResultResponse.class, type = "ExecuteHookResult")
    })
    static abstract class Response {
    }

    static class LoadProjectMetadataResultResponse extends Response {
    }

    static class LoadApiMetadataResultResponse extends Response {
    }

    static class ExecuteHookResultResponse extends Response {
        /**
         * Filled only when the reply is deserialized, and returned as is by execute.
         */
        DeploymentHookResult result;
    }

}
