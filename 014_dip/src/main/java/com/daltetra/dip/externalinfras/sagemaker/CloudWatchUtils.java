/*
 * Builds CloudWatch clients from a SageMaker connection and reads SageMaker endpoint metrics from
 * them. loginCloudWatch resolves the connection, its proxy and its credentials, then builds a
 * client for one region with the standard retry mode. fetchAllMetricDefinitions lists metric
 * definitions in the SageMaker namespace page by page, and fetchMetricDefinitions groups them by
 * endpoint for the requested metric names. fetchMetricDataResults pages through GetMetricData for
 * a request the caller prepares. Both paging loops throw IOException on any HTTP status other than
 * 200 and stop once a response carries no next token.
 */
package com.daltetra.dip.externalinfras.sagemaker;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.retry.RetryMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.Dimension;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.GetMetricDataResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.ListMetricsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.ListMetricsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MessageData;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.Metric;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.model.RecentlyActive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class CloudWatchUtils {
    private static final String SAGEMAKER_NAMESPACE = "AWS/SageMaker";
    /**
     * Maps each constant to the metric name CloudWatch uses, which callers can pass as metricNames
     * to fetchMetricDefinitions.
     */
    public enum CloudWatchEndpointMetrics {
        INVOCATIONS("Invocations"),
        INVOCATION_MODEL_ERRORS("InvocationModelErrors"),
        MODEL_LATENCY("ModelLatency"),
        OVERHEAD_LATENCY("OverheadLatency");

        public final String metricName;

        CloudWatchEndpointMetrics(String metricName) {
            this.metricName = metricName;
        }

        public String getMetricName() {
            return this.metricName;
        }
    }

    public static CloudWatchClient loginCloudWatch(
        AuthCtx authCtx,
        String sageMakerConnectionName,
        String region,
        int connectTimeout,
        int socketTimeout
    ) throws DKUSecurityException, IOException {
        // The cast throws ClassCastException if the named connection is not a SageMakerConnection.
        SageMakerConnection connection = (SageMakerConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, sageMakerConnectionName);
        logger.debugV("Trying to login into CloudWatch on region %s ...", region);
        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);
        // The connect and socket timeouts and the connection's proxy apply to the HTTP client
        // behind the built CloudWatch client.
        SdkHttpClient.Builder<?> httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, connectTimeout, socketTimeout, false);
        CloudWatchClientBuilder builder = awsClientBrokerService.createCloudWatchClientBuilder(
            httpClientBuilder,
            ClientOverrideConfiguration.builder()
                .retryStrategy(RetryMode.STANDARD)
                .build(),
            Region.of(region)
        );
        // Credentials from the connection are added to the builder before build(), so the returned
        // client uses them.
        SageMakerUtils.addCredentialsFromConnection((AwsClientBuilder) builder, authCtx, connection);
        return builder.build();
    }

    public static List<MetricDataResult> fetchMetricDataResults(GetMetricDataRequest initialDataRequest, CloudWatchClient cloudWatchClient)
        throws IOException {
        List<MetricDataResult> results = new ArrayList<>();
        // toBuilder() keeps every field of the caller's request, so each page repeats the same
        // query with only the next token changed.
        GetMetricDataRequest.Builder dataRequestBuilder = initialDataRequest.toBuilder();

        // paginated results: repeat request requesting initial request except for next page token
        do {
            GetMetricDataResponse response = cloudWatchClient.getMetricData(dataRequestBuilder.build());

            int responseStatusCode = response.sdkHttpResponse().statusCode();
            if (responseStatusCode != 200) {
                // Uses the first message if there is one and empty strings otherwise. For example,
                // status 400 with no messages gives "Error 400  ".
                MessageData message = !response.messages().isEmpty() ? response.messages().get(0) : null;
                String messageCode = message != null ? message.code() : "";
                String messageValue = message != null ? message.value() : "";
                throw new IOException(String.format("Error %d %s %s", responseStatusCode, messageCode, messageValue));
            }

            if (response.metricDataResults() != null && !response.metricDataResults().isEmpty()) {
                results.addAll(response.metricDataResults());
            }

            // On the last page the token is null, which makes the loop condition false. Two pages,
            // for instance, set the token to T and then to null.
            dataRequestBuilder.nextToken(response.nextToken());
            if (response.nextToken() != null) {
                logger.debug("More endpoint activity metrics data available from CloudWatch, fetching next page.");
            }
        } while (dataRequestBuilder.build().nextToken() != null);

        return results;
    }

    public static Map<String, Set<Metric>> fetchMetricDefinitions(
        CloudWatchClient cloudWatchClient,
        List<String> endpointNames,
        List<String> metricNames,
        boolean onlyRecentlyActive
    ) throws IOException {
        // Lists every definition once, then filters in memory for each endpoint rather than
        // querying per endpoint.
        List<Metric> metricDefinitions = fetchAllMetricDefinitions(cloudWatchClient, onlyRecentlyActive);
        Map<String, Set<Metric>> result = new HashMap<>();

        endpointNames.forEach(endpointName -> {
            // Keeps a metric only if its name is in metricNames and its EndpointName dimension
            // equals this endpoint. A metric without that dimension is dropped.
            Set<Metric> endpointMetrics = metricDefinitions.stream()
                .filter(metricDefinition -> metricNames.contains(metricDefinition.metricName())) // filter model metrics to fetch
                .filter(metricDefinition -> { // filter metrics dimensions for current endpoint
                    Optional<String> endpointNameValue = getMetricDimensionValue(metricDefinition, "EndpointName");
                    return endpointNameValue.filter(endpointName::equals).isPresent();
                })
                .collect(Collectors.toSet());
            // An endpoint with no matching metric still gets an entry, mapped to an empty set. A
            // repeated endpoint name overwrites its entry with the same set.
            result.put(endpointName, endpointMetrics);
        });

        return result;
    }

    public static List<Metric> fetchAllMetricDefinitions(CloudWatchClient cloudWatchClient, boolean onlyRecentlyActive)
        throws IOException {
        List<Metric> results = new ArrayList<>();

        ListMetricsRequest.Builder listMetricsRequestBuilder = ListMetricsRequest.builder().namespace(SAGEMAKER_NAMESPACE);
        if (onlyRecentlyActive) {
            // Limits the listing to metrics that CloudWatch reports as active in the past three
            // hours.
            listMetricsRequestBuilder.recentlyActive(RecentlyActive.PT3_H);
        }

        // paginated results: initial request + list all metrics by setting next token from previous response

        do {
            ListMetricsResponse response = cloudWatchClient.listMetrics(listMetricsRequestBuilder.build());

            int responseStatusCode = response.sdkHttpResponse().statusCode();
            if (responseStatusCode != 200) {
                // Unlike fetchMetricDataResults, the error message carries only the status code.
                throw new IOException(String.format("Listing available CloudWatch endpoint metrics failed with code %d", responseStatusCode));
            }
            if (response.metrics() != null && !response.metrics().isEmpty()) {
                results.addAll(response.metrics());
            }
            listMetricsRequestBuilder.nextToken(response.nextToken());
            if (response.nextToken() != null) {
                logger.debug("More queryable endpoint metrics available from CloudWatch, fetching next page.");
            }
        } while (listMetricsRequestBuilder.build().nextToken() != null);
        return results;
    }

    public static Optional<String> getMetricDimensionValue(Metric metric, String dimensionName) {
        // Returns the value of the first dimension with that name, or an empty Optional if the
        // metric has none.
        return metric.dimensions()
            .stream()
            .filter(dimension -> dimension.name().equals(dimensionName))
            .map(Dimension::value)
            .findFirst();
    }

    public static List<String> getDimensionNames(Metric metric) {
        // Names come back in the metric's dimension order, with duplicates kept.
        return metric.dimensions().stream().map(Dimension::name).collect(Collectors.toList());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.externalInfras.cloudWatch.utils");
}
