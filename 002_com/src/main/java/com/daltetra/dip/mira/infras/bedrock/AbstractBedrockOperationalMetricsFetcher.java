/*
 * Provides shared plumbing for scheduled fetchers that read a Bedrock agent's operational metrics
 * from CloudWatch. The constructor stores the auth context, infra and agent, then has Spring
 * inject the DAO, transaction and AWS broker services. loadFetchPrerequisites reads the connection
 * and its network settings once and pairs them with each fetch context. buildCloudWatchClient
 * turns one such pairing into a configured client, and fetchMetricDataResults pages through
 * GetMetricData and rejects failed or incomplete series. Building the request and filling
 * MetricsBucket entries is left to the caller.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockAgentsConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.StatusCode;

import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractBedrockOperationalMetricsFetcher extends ScheduleBaseOperationalMetricsFetcher {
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
        // The @Autowired fields stay null until this call, so nothing in the constructor may use
        // them before it. This is also why those fields cannot be final.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public int getQueryStabilizationGracePeriodMinutes() {
        return infra.getQueryStabilizationGracePeriodMinutes();
    }

    /**
     * Returns one entry per fetch context, and every entry shares the same connection and network
     * settings. If there are no fetch contexts, the result is an empty list.
     */
    protected List<FetchPrerequisites> loadFetchPrerequisites() throws Exception {
        BedrockAgentsConnection connection;
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
        // The read transaction covers only the DAO lookup and settings resolution. It closes
        // before any CloudWatch call is made.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, BedrockAgentsConnection.class);
            networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        }
        return prepareOperationalMetricsFetchContexts(infra, agent).stream()
                .map(fetchContext -> new FetchPrerequisites(connection, networkSettings, fetchContext))
                .collect(Collectors.toList());
    }

    protected CloudWatchClient buildCloudWatchClient(FetchPrerequisites prerequisites) {
        var connection = prerequisites.connection();
        var networkSettings = prerequisites.networkSettings();
        MiraInfraWithConnection.TimeoutSettings timeouts = infra.getResolvedTimeoutSettings();
        // The HTTP client takes milliseconds, so each timeout in seconds is multiplied by 1000;
        // for example, 30 becomes 30000. The API call timeout takes the fetch timeout in seconds
        // and bounds the whole SDK call, retries included. The casts are needed because the
        // broker's builders come back under wider types.
        return ((CloudWatchClientBuilder) awsClientBrokerService.createCloudWatchClientBuilder(
                        awsClientBrokerService.getHttpClientBuilder(connection.getProxySettings(), timeouts.connectTimeoutSeconds * 1000, timeouts.metricsFetchTimeoutSeconds * 1000, connection.params.trustAnySSLCertificate, timeouts.connectionRequestTimeoutSeconds * 1000),
                        (ClientOverrideConfiguration) AWSClientUtils.createRetryStrategy(networkSettings).toBuilder()
                                .apiCallTimeout(Duration.ofSeconds(timeouts.metricsFetchTimeoutSeconds))
                                .build(),
                        Region.of(connection.params.region)))
                .credentialsProvider(connection.getCredentialsProvider(authCtx))
                .build();
    }

    /**
     * A TreeMap keeps the buckets ordered by ascending timestamp when they are iterated.
     */
    protected Map<OffsetDateTime, MetricsBucket> newBucketMap() {
        return new TreeMap<>();
    }

    protected List<MetricDataResult> fetchMetricDataResults(GetMetricDataRequest request, CloudWatchClient cloudWatchClient) throws IOException {
        List<MetricDataResult> results = new ArrayList<>();
        Map<String, StatusCode> statuses = new HashMap<>();
        // The copied builder receives each page's nextToken, so the caller's request is never
        // changed.
        GetMetricDataRequest.Builder requestBuilder = request.toBuilder();
        do {
            GetMetricDataResponse response = cloudWatchClient.getMetricData(requestBuilder.build());
            // A non-200 status or any response-level message aborts the whole fetch. Results
            // gathered from earlier pages are then dropped.
            if (response.sdkHttpResponse().statusCode() != 200 || !response.messages().isEmpty()) {
                throw new IOException(
                        "CloudWatch operational metrics query failed with code "
                                + response.sdkHttpResponse().statusCode()
                                + ": " + response.messages()
                                + " (" + describeAgentContext() + ")"
                );
            }
            for (MetricDataResult result : response.metricDataResults()) {
                // PARTIAL_DATA is tolerated on a single page because the same series may continue
                // on later pages. The final check below demands COMPLETE.
                if (result.statusCode() != StatusCode.COMPLETE && result.statusCode() != StatusCode.PARTIAL_DATA) {
                    throw new IOException(
                            "Incomplete CloudWatch operational metrics result "
                                    + result.id() + ": " + result.statusCodeAsString() + " " + result.messages()
                                    + " (" + describeAgentContext() + ")"
                    );
                }
                // Timestamps and values are read as index-aligned pairs, so their counts must
                // match.
                if (result.timestamps().size() != result.values().size()) {
                    throw new IOException("Mismatched CloudWatch operational metrics timestamps and values for " + result.id());
                }
                // Each page overwrites the status for an id, so only the last page's status
                // counts. A series that is PARTIAL_DATA on page 1 and COMPLETE on page 2 ends as
                // COMPLETE.
                statuses.put(result.id(), result.statusCode());
                results.add(result);
            }
            // Rebuilding tests the token just set, and a null token from the response ends the
            // loop.
            requestBuilder.nextToken(response.nextToken());
        } while (requestBuilder.build().nextToken() != null);
        // Any series whose final status is not COMPLETE fails the fetch, even after all of its
        // pages were read.
        for (Map.Entry<String, StatusCode> status : statuses.entrySet()) {
            if (status.getValue() != StatusCode.COMPLETE) {
                throw new IOException(
                        "Incomplete CloudWatch operational metrics series " + status.getKey()
                                + " (" + describeAgentContext() + ")"
                );
            }
        }
        // The list can hold several results with the same id, one per page on which that series
        // appeared. Callers have to merge them.
        return results;
    }

    /**
     * Appended to error messages so a failure can be traced to its infra and agent. Unset agent
     * fields print as "null".
     */
    protected String describeAgentContext() {
        return "infra=" + infra.name
                + ", agent=" + KnownAgent.describeAgent(agent)
                + ", type=" + agent.bedrockAgentType
                + ", bedrockAgentId=" + agent.bedrockAgentId
                + ", agentAliasId=" + agent.bedrockAgentAliasId
                + ", agentRuntimeId=" + agent.agentRuntimeId
                + ", agentRuntimeEndpointId=" + agent.agentRuntimeEndpointId;
    }

    /**
     * Carries what one client build and metrics query need for a single fetch context.
     */
    protected record FetchPrerequisites(BedrockAgentsConnection connection, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                                        OperationalMetricsFetchContext fetchContext) {}

    /**
     * The fields are boxed, so they can stay null, whereas primitives would default to zero.
     */
    protected static class MetricsBucket {
        Long queriesCount;
        Long latencySampleCount;
        Long errorsCount;
        Long throttlesCount;
        Double avgLatencyMs;
        Double p95LatencyMs;
    }

    protected static final DKULogger logger = DKULogger.getLogger(AbstractBedrockOperationalMetricsFetcher.class);
}
