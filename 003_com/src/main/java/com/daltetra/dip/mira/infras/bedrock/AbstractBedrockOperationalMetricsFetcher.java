/*
 * Shared base for fetchers that read Bedrock operational metrics from CloudWatch for one infra and
 * one known agent. A subclass calls loadFetchPrerequisites to read the connection once and pair it
 * with each fetch context. It then builds a CloudWatch client from that connection and gathers
 * values per bucket start into MetricsBucket objects held in the map from newBucketMap.
 * describeAgentContext gives the identity text used in log messages.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractBedrockOperationalMetricsFetcher extends ScheduleBaseOperationalMetricsFetcher {

    protected final AuthCtx authCtx;
    protected final BedrockMiraInfra infra;
    protected final BedrockKnownAgent agent;

    @Autowired protected ConnectionsDAO connectionsDAO;
    @Autowired protected TransactionService transactionService;
    @Autowired protected AWSClientBrokerService awsClientBrokerService;

    protected AbstractBedrockOperationalMetricsFetcher(AuthCtx authCtx, BedrockMiraInfra infra, BedrockKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Fills the @Autowired fields on this instance; without this call connectionsDAO,
        // transactionService and awsClientBrokerService would stay null and the later methods
        // would fail.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public int getQueryStabilizationGracePeriodMinutes() {
        // The stabilization grace period comes straight from the infra settings, so every agent on
        // the same infra uses the same value.
        return infra.getQueryStabilizationGracePeriodMinutes();
    }

    protected List<FetchPrerequisites> loadFetchPrerequisites() throws Exception {
        BedrockConnection connection;
        // The connection is read in a short read transaction that is closed before any CloudWatch
        // traffic starts.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, BedrockConnection.class);
        }
        // Builds one entry per fetch context, and every entry holds the same connection object.
        // Subclasses can therefore open a single client from the first entry.
        return prepareOperationalMetricsFetchContexts(infra, agent).stream()
                .map(fetchContext -> new FetchPrerequisites(connection, fetchContext))
                .collect(Collectors.toList());
    }

    protected CloudWatchClient buildCloudWatchClient(BedrockConnection connection) {
        // The connection's query timeout is passed as both timing arguments of the HTTP client
        // builder. The region and credentials also come from the connection, with credentials
        // resolved for authCtx.
        int queryTimeout = connection.params.networkSettings.queryTimeoutMS;
        return awsClientBrokerService.createCloudWatchClientBuilder(
                awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), queryTimeout, queryTimeout),
                Region.of(connection.params.region)
        ).credentialsProvider(connection.getCredentialsProvider(authCtx)).build();
    }

    /**
     * A TreeMap keeps bucket starts in ascending order, so rows built by iterating it come out in
     * time order.
     */
    protected Map<OffsetDateTime, MetricsBucket> newBucketMap() {
        return new TreeMap<>();
    }

    /**
     * Plain-text identity of the infra and agent, used only in log and error messages. Subclasses
     * append their own identifiers to it.
     */
    protected String describeAgentContext() {
        return "infra=" + infra.name
                + ", agentId=" + agent.id
                + ", type=" + agent.bedrockAgentType
                + ", bedrockAgentId=" + agent.bedrockAgentId
                + ", agentAliasId=" + agent.bedrockAgentAliasId
                + ", agentRuntimeId=" + agent.agentRuntimeId
                + ", agentRuntimeEndpointId=" + agent.agentRuntimeEndpointId;
    }

    /**
     * Pairs the shared connection with one fetch context, meaning one time bucketing and query
     * window.
     */
    protected record FetchPrerequisites(
            BedrockConnection connection,
            ScheduleBaseOperationalMetricsFetcher.OperationalMetricsFetchContext fetchContext
    ) {
    }

    /**
     * Mutable per-bucket holder. Each field stays null until some metric series supplies a value
     * for that bucket start.
     */
    protected static class MetricsBucket {

        Long queriesCount;
        Long errorsCount;
        Long throttlesCount;
        Double avgLatencyMs;
        Double p95LatencyMs;
    }

    protected static final DKULogger logger = DKULogger.getLogger(AbstractBedrockOperationalMetricsFetcher.class);
}
