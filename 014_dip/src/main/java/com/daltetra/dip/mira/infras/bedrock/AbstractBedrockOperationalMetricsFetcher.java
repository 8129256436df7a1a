/*
 * Shared base for schedule-driven fetchers that read Bedrock agent operational metrics from
 * CloudWatch. The constructor stores the auth context, infra and agent, then has Spring inject the
 * DAO and services. loadFetchPrerequisites pairs one connection and its network settings with
 * every fetch context. buildCloudWatchClient needs one of those FetchPrerequisites, and
 * fetchMetricDataResults needs the client it returns, pages through GetMetricData and checks each
 * series. MetricsBucket and newBucketMap give subclasses a time-ordered place to gather values per
 * timestamp.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockAgentsConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.StatusCode;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractBedrockOperationalMetricsFetcher extends ScheduleBaseOperationalMetricsFetcher {
    protected static final DKULogger logger = DKULogger.getLogger(AbstractBedrockOperationalMetricsFetcher.class);

    protected final AuthCtx authCtx;
    protected final BedrockMiraInfra infra;
    protected final BedrockKnownAgent agent;

    @Autowired
    protected ConnectionsDAO connectionsDAO;
    @Autowired
    protected TransactionService transactionService;
    @Autowired
    protected AWSClientBrokerService awsClientBrokerService;

    protected AbstractBedrockOperationalMetricsFetcher(AuthCtx authCtx, BedrockMiraInfra infra, BedrockKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Injects the @Autowired fields into this instance. Subclass constructors run after this
        // call, so they can already use the services.
        SpringUtils.getInstance()
                .autowire(this);
    }

    @Override
    public int getQueryStabilizationGracePeriodMinutes() {
        return infra.getQueryStabilizationGracePeriodMinutes();
    }

    protected List<FetchPrerequisites> loadFetchPrerequisites() throws Exception {
        BedrockAgentsConnection connection;
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
        // The connection and its resolved network settings are read inside one read transaction.
        // That transaction is closed before the fetch contexts are prepared.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, BedrockAgentsConnection.class);
            networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        }
        // Every fetch context gets the same connection and settings objects, and an empty context
        // list gives an empty result.
        return prepareOperationalMetricsFetchContexts(infra, agent)
                .stream()
                .map(fetchContext -> new FetchPrerequisites(connection, networkSettings, fetchContext))
                .collect(Collectors.toList());
    }

    protected CloudWatchClient buildCloudWatchClient(FetchPrerequisites prerequisites) {
        BedrockAgentsConnection connection = prerequisites.connection();
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = prerequisites.networkSettings();
        // The single query timeout, in milliseconds, is passed as both timeout arguments of the
        // HTTP client builder. Retries follow the network settings, and the region comes from the
        // connection parameters.
        int queryTimeout = networkSettings.queryTimeoutMS;
        return awsClientBrokerService.createCloudWatchClientBuilder(awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), queryTimeout, queryTimeout,
                        connection.params.trustAnySSLCertificate), AWSClientUtils.createRetryStrategy(networkSettings), Region.of(connection.params.region))
                .credentialsProvider(connection.getCredentialsProvider(authCtx))
                .build();
    }

    /**
     * Holds the aggregated values of one time bucket. The boxed types let a missing metric stay
     * null instead of reading as zero.
     */
    protected static class MetricsBucket {
        Long queriesCount;
        Long latencySampleCount;
        Long errorsCount;
        Long throttlesCount;
        Double avgLatencyMs;
        Double p95LatencyMs;
    }

    protected Map<OffsetDateTime, MetricsBucket> newBucketMap() {
        // A TreeMap keeps the buckets in ascending timestamp order when they are iterated.
        return new TreeMap<>();
    }

    protected List<MetricDataResult> fetchMetricDataResults(GetMetricDataRequest request, CloudWatchClient cloudWatchClient)
            throws IOException {
        List<MetricDataResult> results = new ArrayList<>();
        // Keeps the last status seen for each result id across pages. A series can report
        // PARTIAL_DATA on an earlier page and still pass if its final page is COMPLETE.
        Map<String, StatusCode> statuses = new HashMap<>();
        GetMetricDataRequest.Builder requestBuilder = request.toBuilder();
        do {
            GetMetricDataResponse response = cloudWatchClient.getMetricData(requestBuilder.build());
            // A non-200 status or any response-level message aborts the whole fetch, including the
            // pages already collected.
            if (response.sdkHttpResponse()
                    .statusCode() != 200 || !response.messages()
                    .isEmpty()) {
                throw new IOException("CloudWatch operational metrics query failed with code " + response.sdkHttpResponse()
                        .statusCode() + ": " + response.messages() + " (" + describeAgentContext() + ")");
            }

            for (MetricDataResult result : response.metricDataResults()) {
                // Any status other than COMPLETE or PARTIAL_DATA fails at once. PARTIAL_DATA is
                // let through here because later pages may complete the series.
                if (result.statusCode() != StatusCode.COMPLETE && result.statusCode() != StatusCode.PARTIAL_DATA) {
                    throw new IOException("Incomplete CloudWatch operational metrics result " + result.id() + ": "
                            + result.statusCodeAsString() + " " + result.messages() + " (" + describeAgentContext() + ")");
                }
                // Timestamps and values are parallel lists. A length mismatch means they cannot be
                // paired, so the series is rejected.
                if (result.timestamps()
                        .size() != result.values()
                        .size()) {
                    throw new IOException("Mismatched CloudWatch operational metrics timestamps and values for " + result.id());
                }
                statuses.put(result.id(), result.statusCode());
                // A series split across pages appears once per page in the returned list, so
                // callers must merge entries that share an id.
                results.add(result);
            }

            // The response token is copied into the builder. The loop reads it back from a built
            // request and stops once CloudWatch returns no token.
            requestBuilder.nextToken(response.nextToken());
        } while (requestBuilder.build()
                .nextToken() != null);

        // Example: series q is PARTIAL_DATA on page one and COMPLETE on page two, so it passes. If
        // page two were also PARTIAL_DATA, this check would throw.
        for (Map.Entry<String, StatusCode> status : statuses.entrySet()) {
            if (status.getValue() != StatusCode.COMPLETE) {
                throw new IOException("Incomplete CloudWatch operational metrics series " + status.getKey() + " (" + describeAgentContext() + ")");
            }
        }
        return results;
    }

    protected String describeAgentContext() {
        // Builds the identifying text added to error messages: the infra name, the agent
        // description and type, and all Bedrock and runtime ids. Concatenation prints "null" for
        // any id that is unset.
        return "infra=" + infra.name + ", agent=" + KnownAgent.describeAgent(agent) + ", type=" + agent.bedrockAgentType + ", bedrockAgentId="
                + agent.bedrockAgentId + ", agentAliasId=" + agent.bedrockAgentAliasId + ", agentRuntimeId=" + agent.agentRuntimeId
                + ", agentRuntimeEndpointId=" + agent.agentRuntimeEndpointId;
    }

    /**
     * Bundles what buildCloudWatchClient and one fetch need: the shared connection, its network
     * settings and one fetch context.
     */
    protected record FetchPrerequisites(BedrockAgentsConnection connection, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                                        OperationalMetricsFetchContext fetchContext) {
    }
}
