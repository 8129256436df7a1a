/*
 * Talks to the Python kernel that runs deployment hooks by sending one JSON command at a time over
 * the kernel link and reading back a reply of the matching type. Callers first load the metadata
 * for a single-node project, multi-node project or API deployment, then run hooks one by one with
 * `execute`. Each send is followed by a blocking receive, which keeps requests and replies in step
 * on the link. Commands and responses are serialized with a type tag taken from the `PolyJSON`
 * mappings below.
 */
package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.deployer.common.datamodel.config.DeploymentHook;
import com.daltetra.dip.deployer.common.datamodel.config.DeploymentHookResult;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.threads.BaseKernelProtocol;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.io.IOException;
import java.util.List;

/**
 * Protocol to talk to the Python kernel that runs deployment hooks
 */
public class DeploymentHooksKernelProtocol extends BaseKernelProtocol implements AutoCloseable {

    public static final String PYTHON_PACKAGE = "daltetra.deployer.hooks.server";

    public DeploymentHooksKernelProtocol(SimplePythonKernel simplePythonKernel) {
        super(simplePythonKernel);
    }

    /**
     * Load deployment metadata in the Python kernel
     */
    public void loadMetadata(AuthCtx requestingUser, DeploymentHooksRunner.DeploymentHookMetadata metadata, DeploymentReportForPostHooksCode deploymentReportForPostHooksCode) throws IOException, DKUSecurityException {
        // Dispatch is by the runtime type of the metadata. Anything that is neither project kind
        // is cast to API metadata, so an unknown metadata kind throws `ClassCastException` here.
        if (metadata instanceof DeploymentHooksRunner.SingleNodeProjectDeploymentHookMetadata) {
            loadProjectMetadata(requestingUser, (DeploymentHooksRunner.SingleNodeProjectDeploymentHookMetadata) metadata, deploymentReportForPostHooksCode);
        } else if (metadata instanceof DeploymentHooksRunner.MultiNodeProjectDeploymentHookMetadata) {
            loadProjectMetadata(requestingUser, (DeploymentHooksRunner.MultiNodeProjectDeploymentHookMetadata) metadata, deploymentReportForPostHooksCode);
        } else {
            loadApiMetadata(requestingUser, (DeploymentHooksRunner.ApiDeploymentHookMetadata) metadata, deploymentReportForPostHooksCode);
        }
    }

    public void loadProjectMetadata(AuthCtx requestingUser, DeploymentHooksRunner.SingleNodeProjectDeploymentHookMetadata metadata,
                                     DeploymentReportForPostHooksCode deploymentReport) throws IOException, DKUSecurityException {
        // The single-node form sends the node URL and admin API key and leaves the connection list
        // null; the multi-node overload below does the reverse.
        simplePythonKernel.getLink().sendRequest(new LoadProjectMetadataCommand(
                requestingUser.getAssociatedDSSUserMand(),
                metadata.deployingUser,
                metadata.deployment.id,
                metadata.nodeConnection.url,
                metadata.nodeConnection.adminAPIKey,
                null,
                metadata.trustAllSSLCertificates,
                metadata.deployment.getTargetProjectKey(),
                deploymentReport));
        // The reply has no fields, but it must be read so that the next request's reply is not
        // mistaken for this one.
        simplePythonKernel.getLink().receiveJsonResponse(LoadProjectMetadataResultResponse.class);
    }

    public void loadProjectMetadata(AuthCtx requestingUser, DeploymentHooksRunner.MultiNodeProjectDeploymentHookMetadata metadata,
                                     DeploymentReportForPostHooksCode deploymentReport) throws IOException, DKUSecurityException {
        // For multi-node deployments the URL and key are null and the whole list of node
        // connections is sent instead.
        simplePythonKernel.getLink().sendRequest(new LoadProjectMetadataCommand(
                requestingUser.getAssociatedDSSUserMand(),
                metadata.deployingUser,
                metadata.deployment.id,
                null,
                null,
                metadata.nodeConnections,
                metadata.trustAllSSLCertificates,
                metadata.deployment.getTargetProjectKey(),
                deploymentReport));
        simplePythonKernel.getLink().receiveJsonResponse(LoadProjectMetadataResultResponse.class);
    }

    public void loadApiMetadata(AuthCtx requestingUser, DeploymentHooksRunner.ApiDeploymentHookMetadata metadata, DeploymentReportForPostHooksCode deploymentReportForPostHooksCode) throws IOException, DKUSecurityException {
        // API deployments send only the requesting user, the deployment id and the report; no node
        // connection or deploying user is involved.
        simplePythonKernel.getLink().sendRequest(new LoadApiMetadataCommand(
                requestingUser.getAssociatedDSSUserMand(),
                metadata.apiServiceDeployment.id,
                deploymentReportForPostHooksCode));
        simplePythonKernel.getLink().receiveJsonResponse(LoadApiMetadataResultResponse.class);
    }

    /**
     * Execute deployment hook
     */
    public DeploymentHookResult execute(DeploymentHook hook) throws IOException {
        // Blocks until the kernel answers; the runner calls this on its executor thread so that it
        // can apply a timeout.
        simplePythonKernel.getLink().sendRequest(new ExecuteHookCommand(hook));
        ExecuteHookResultResponse response = simplePythonKernel.getLink().receiveJsonResponse(ExecuteHookResultResponse.class);
        return response.result;
    }

    /**
     * The type strings are the tags written into and read from the JSON, so each command class
     * must keep a distinct tag.
     */
    @PolyJSON(value = {
            @Mapping(value = LoadProjectMetadataCommand.class, type = "LoadProjectMetadata"),
            @Mapping(value = LoadApiMetadataCommand.class, type = "LoadApiMetadata"),
            @Mapping(value = ExecuteHookCommand.class, type = "ExecuteHook")
    })
    static abstract class Command { }

    /**
     * Exactly one of the URL and key pair or `automationConnectionInfos` is filled, depending on
     * which `loadProjectMetadata` overload built the command.
     */
    static class LoadProjectMetadataCommand extends Command {
        String requestingUser;
        String deployingUser;
        String deploymentId;
        String automationNodeUrl;
        String automationNodeApiKey;
        List<NodeConnection> automationConnectionInfos; // only for multinode update
        boolean trustAllSSLCertificates;
        String deployedProjectKey;
        DeploymentReportForPostHooksCode deploymentReport;

        public LoadProjectMetadataCommand(String requestingUser, String deployingUser, String deploymentId,
                                          String automationNodeUrl, String automationNodeApiKey, List<NodeConnection> nodeConnections,
                                          boolean trustAllSSLCertificates, String deployedProjectKey, DeploymentReportForPostHooksCode deploymentReportForPostHooksCode) {
            this.requestingUser = requestingUser;
            this.deployingUser = deployingUser;
            this.deploymentId = deploymentId;
            this.automationNodeUrl = automationNodeUrl;
            this.automationNodeApiKey = automationNodeApiKey;
            this.automationConnectionInfos = nodeConnections;
            this.trustAllSSLCertificates = trustAllSSLCertificates;
            this.deployedProjectKey = deployedProjectKey;
            this.deploymentReport = deploymentReportForPostHooksCode;
        }

        private LoadProjectMetadataCommand() {}
    }

    static class LoadApiMetadataCommand extends Command {
        String requestingUser;
        String deploymentId;
        DeploymentReportForPostHooksCode deploymentReport;

        public LoadApiMetadataCommand(String requestingUser, String deploymentId, DeploymentReportForPostHooksCode deploymentReportForPostHooksCode) {
            this.requestingUser = requestingUser;
            this.deploymentId = deploymentId;
            this.deploymentReport = deploymentReportForPostHooksCode;
        }

        private LoadApiMetadataCommand() {}
    }

    static class ExecuteHookCommand extends Command {
        DeploymentHook hook;

        public ExecuteHookCommand(DeploymentHook hook) {
            this.hook = hook;
        }

        private ExecuteHookCommand() {}
    }

    @PolyJSON(value = {
            @Mapping(value = LoadProjectMetadataResultResponse.class, type = "LoadProjectMetadataResult"),
            @Mapping(value = LoadApiMetadataResultResponse.class, type = "LoadApiMetadataResult"),
            @Mapping(value = ExecuteHookResultResponse.class, type = "ExecuteHookResult")
    })
    static abstract class Response { }

    /**
     * The two metadata responses are empty acknowledgements; only the hook result response carries
     * data.
     */
    static class LoadProjectMetadataResultResponse extends Response { }

    static class LoadApiMetadataResultResponse extends Response { }

    static class ExecuteHookResultResponse extends Response {
        /**
         * This is the hook outcome that `execute` hands back to the runner.
         */
        DeploymentHookResult result;
    }

}
