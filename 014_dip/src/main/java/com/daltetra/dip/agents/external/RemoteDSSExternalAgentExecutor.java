/*
 * Sends a streamed completion to an agent saved model on another DSS node. streamQuery rejects
 * missing config, connection name, project key or saved model id, then looks up the remote node
 * connection. It encodes an LLM id for either the saved model or one of its versions, derives the
 * timeouts and hands the caller's consumer straight to the remote client. Unlike the Databricks
 * executor, it makes a single attempt with no retry.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.security.DSSAuthCtx;

import org.apache.commons.lang.StringUtils;

public class RemoteDSSExternalAgentExecutor implements ExternalAgentExecutor<RemoteDSSExternalAgentConfig> {
    @Override
    public void streamQuery(
            DSSAuthCtx authCtx,
            String contextProjectKey,
            RemoteDSSExternalAgentConfig config,
            LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings,
            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("Missing remote DSS external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing remote DSS connection name");
        }
        if (StringUtils.isBlank(config.projectKey)) {
            throw new IllegalArgumentException("Missing remote DSS agent project key");
        }
        if (StringUtils.isBlank(config.savedModelId)) {
            throw new IllegalArgumentException("Missing remote DSS agent saved model id");
        }

        RemoteDSSNodeConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(
                authCtx,
                config.connectionName,
                RemoteDSSNodeConnection.class);
        // A blank version id encodes a reference to the saved model alone; otherwise the given
        // version is encoded.
        String llmId = StringUtils.isBlank(config.savedModelVersionId)
                ? LLMStructuredRef.forAgentSavedModel(config.savedModelId).encodeToId()
                : LLMStructuredRef.forAgentSavedModelVersion(config.savedModelId, config.savedModelVersionId).encodeToId();
        // A 30 s setting gives 30000 ms, so the connect timeout is the smaller of the monitoring
        // default and 30000, and the socket timeout is 30000. With 0 or less, both monitoring
        // defaults apply unchanged.
        int networkTimeoutMs = config.networkTimeoutSec > 0 ? config.networkTimeoutSec * 1000 : 0;
        int connectTimeout = networkTimeoutMs > 0 ?
                Math.min(DeployerUtils.getUnifiedMonitoringConnectTimeout(), networkTimeoutMs) :
                DeployerUtils.getUnifiedMonitoringConnectTimeout();
        int socketTimeout = networkTimeoutMs > 0 ?
                networkTimeoutMs :
                DeployerUtils.getUnifiedMonitoringSocketTimeout();

        // The client is closed once streaming returns or throws.
        try (RemoteNodeClient client = connection.getClient(authCtx, connectTimeout, socketTimeout)) {
            client.streamLLMCompletion(config.projectKey, llmId, query, settings, consumer);
        }
    }
}
