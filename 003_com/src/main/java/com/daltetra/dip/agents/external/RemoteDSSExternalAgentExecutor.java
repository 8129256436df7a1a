/*
 * Streams a completion from an agent saved model on a remote node. It checks the required config
 * fields, resolves the named connection, builds the model id and the timeouts, then opens a client
 * that streams straight into the caller's consumer. Try-with-resources closes the client whether
 * streaming ends or fails.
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
    public void streamQuery(DSSAuthCtx authCtx,
                            String contextProjectKey,
                            RemoteDSSExternalAgentConfig config,
                            LLMClient.SingleCompletionQuery query,
                            LLMClient.CompletionSettings settings,
                            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        // These checks run before any connection lookup, so a bad config fails without any network
        // work.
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

        RemoteDSSNodeConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connectionName, RemoteDSSNodeConnection.class);
        // A blank version id targets the saved model itself; otherwise the id pins that one
        // version.
        String llmId = StringUtils.isBlank(config.savedModelVersionId)
            ? LLMStructuredRef.forAgentSavedModel(config.savedModelId).encodeToId()
            : LLMStructuredRef.forAgentSavedModelVersion(config.savedModelId, config.savedModelVersionId).encodeToId();
        // Converts seconds to milliseconds, e.g. 30 gives 30000; zero or negative becomes 0, which
        // means no override below.
        int networkTimeoutMs = (config.networkTimeoutSec > 0) ? (config.networkTimeoutSec * 1000) : 0;
        // The connect timeout never exceeds the configured network timeout: with 30000 and a
        // larger default, 30000 is used.
        int connectTimeout = networkTimeoutMs > 0
            ? Math.min(DeployerUtils.getUnifiedMonitoringConnectTimeout(), networkTimeoutMs)
            : DeployerUtils.getUnifiedMonitoringConnectTimeout();
        // With an override the socket timeout is the full network timeout; without one the default
        // socket timeout applies.
        int socketTimeout = (networkTimeoutMs > 0) ? networkTimeoutMs : DeployerUtils.getUnifiedMonitoringSocketTimeout();
        try (RemoteNodeClient client = connection.getClient(authCtx, authCtx, connectTimeout, socketTimeout)) {
            client.streamLLMCompletion(config.projectKey, llmId, query, settings, consumer);
        }
    }
}
