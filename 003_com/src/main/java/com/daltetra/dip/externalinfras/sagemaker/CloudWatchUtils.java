/*
 * Connects to Amazon CloudWatch with the credentials and proxy of a SageMaker connection, and
 * reads SageMaker metric definitions and metric values from it. loginCloudWatch builds the client
 * that every other call takes as input. fetchMetricDefinitions calls fetchAllMetricDefinitions to
 * list the metrics in the AWS/SageMaker namespace, then uses getMetricDimensionValue to group them
 * by endpoint name. fetchMetricDataResults runs a GetMetricData request built by the caller. Both
 * fetches follow CloudWatch next tokens until none is returned, and throw IOException on any
 * non-200 status.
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

    /**
     * Every ListMetrics request is restricted to this namespace, so only SageMaker metrics are
     * listed.
     */
    private static final String SAGEMAKER_NAMESPACE = "AWS/SageMaker";

    /**
     * Metric names as CloudWatch reports them under the SageMaker namespace. getMetricName values
     * can serve as the metricNames filter of fetchMetricDefinitions.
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
            return metricName;
        }
    }

    /**
     * Looks up the named connection through getAndCheckConnection, then asks the Spring-managed
     * AWS client broker for an HTTP client builder carrying the connection's proxy and both
     * timeouts, and for a CloudWatch builder for that region. Credentials from the connection are
     * attached before build. The cast throws ClassCastException if the name refers to another
     * connection type.
     */
    public static CloudWatchClient loginCloudWatch(AuthCtx authCtx, String sageMakerConnectionName, String region, int connectTimeout, int socketTimeout)
            throws DKUSecurityException, IOException {
        final SageMakerConnection connection = (SageMakerConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, sageMakerConnectionName);
        logger.debugV("Trying to login into CloudWatch on region %s ...", region);

        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);

        SdkHttpClient.Builder<?> httpClientBuilder = awsClientBrokerService.getHttpClientBuilder(proxySettings, connectTimeout, socketTimeout);
        CloudWatchClientBuilder builder = awsClientBrokerService.createCloudWatchClientBuilder(httpClientBuilder, Region.of(region));
        SageMakerUtils.addCredentialsFromConnection(builder, authCtx, connection);

        return builder.build();
    }

    /**
     * Fetches all monitored CloudWatch metrics data from AWS
     */
    public static List<MetricDataResult> fetchMetricDataResults(GetMetricDataRequest initialDataRequest, CloudWatchClient cloudWatchClient) throws IOException {
        List<MetricDataResult> results = new ArrayList<>();

        // Paginate through the list of retrieved values and fetch complete results
        GetMetricDataRequest.Builder dataRequestBuilder = initialDataRequest.toBuilder();
        // Each pass sends the request with the current token and copies the response token into
        // the builder. A first page returning token t1 triggers a second request carrying t1. A
        // second page with no token ends the loop, with both pages' results appended in order.
        do {
            GetMetricDataResponse response = cloudWatchClient.getMetricData(dataRequestBuilder.build());

            if (response.sdkHttpResponse().statusCode() != 200) {
                // Only the first message is reported. With no messages, code and value become
                // empty strings, so a 400 yields "Error 400" followed by two spaces.
                MessageData message = !response.messages().isEmpty() ? response.messages().get(0) : null;
                String messageCode = message != null ? message.code() : "";
                String messageValue = message != null ? message.value() : "";
                String errorMessage = String.format("Error %d %s %s", response.sdkHttpResponse().statusCode(), messageCode, messageValue);
                throw new IOException(errorMessage);
            }

            // Null or empty result lists are skipped rather than added.
            if (response.metricDataResults() != null && !response.metricDataResults().isEmpty()) {
                results.addAll(response.metricDataResults());
            }

            // Setting the token from the response, even when it is null, replaces the previous
            // one; that is what lets the loop condition end.
            dataRequestBuilder.nextToken(response.nextToken());
            if (response.nextToken() != null) logger.debug("More endpoint activity metrics data available from CloudWatch, fetching next page.");
        } while (dataRequestBuilder.build().nextToken() != null);

        return results;
    }

    /**
     * Returns map from endpoint names to a set of available CloudWatch metrics
     * defined in the selected region.
     */
    public static Map<String, Set<Metric>> fetchMetricDefinitions(CloudWatchClient cloudWatchClient, List<String> endpointNames, List<String> metricNames,
            boolean onlyRecentlyActive) throws IOException {
        // Metric definitions are listed once, then filtered in memory for each endpoint.
        List<Metric> metricDefinitions = fetchAllMetricDefinitions(cloudWatchClient, onlyRecentlyActive);
        Map<String, Set<Metric>> result = new HashMap<>();

        // Filter metric definitions by endpoint name and monitored metric name
        endpointNames.forEach(endpointName -> {
            Set<Metric> endpointMetrics = metricDefinitions.stream()
                    .filter(metricDefinition -> metricNames.contains(metricDefinition.metricName()))
                    .filter(metricDefinition -> {
                        Optional<String> endpointNameValue = getMetricDimensionValue(metricDefinition, "EndpointName");
                        return endpointNameValue.filter(endpointName::equals).isPresent();
                    }).collect(Collectors.toSet());
            result.put(endpointName, endpointMetrics);
        });

        return result;
    }

    /**
     * Fetches CloudWatch metric definitions from AWS
     */
    public static List<Metric> fetchAllMetricDefinitions(CloudWatchClient cloudWatchClient, boolean onlyRecentlyActive) throws IOException {
        List<Metric> results = new ArrayList<>();

        ListMetricsRequest.Builder listMetricsRequestBuilder = ListMetricsRequest.builder().namespace(SAGEMAKER_NAMESPACE);
        // With the flag set, CloudWatch returns only metrics that received data in the past three
        // hours.
        if (onlyRecentlyActive) listMetricsRequestBuilder.recentlyActive(RecentlyActive.PT3_H);

        // Pages the same way as fetchMetricDataResults, but errors report only the status code.
        do {
            ListMetricsResponse response = cloudWatchClient.listMetrics(listMetricsRequestBuilder.build());

            int responseStatusCode = response.sdkHttpResponse().statusCode();
            if (responseStatusCode != 200) {
                throw new IOException(String.format("Listing available CloudWatch endpoint metrics failed with code %d", responseStatusCode));
            }

            if (response.metrics() != null && !response.metrics().isEmpty()) {
                results.addAll(response.metrics());
            }

            listMetricsRequestBuilder.nextToken(response.nextToken());
            if (response.nextToken() != null) logger.debug("More queryable endpoint metrics available from CloudWatch, fetching next page.");
        } while (listMetricsRequestBuilder.build().nextToken() != null);

        return results;
    }

    /**
     * Returns the first match of the provided dimension name of a CloudWatch metric
     * or an empty Optional.
     */
    public static Optional<String> getMetricDimensionValue(Metric metric, String dimensionName) {
        // Dimensions are scanned in the order CloudWatch returned them. A metric without the named
        // dimension gives an empty Optional.
        return metric.dimensions().stream().filter(dimension -> dimension.name().equals(dimensionName))
                .map(Dimension::value).findFirst();
    }


    /**
     * Names keep the dimension order and are not deduplicated.
     */
    public static List<String> getDimensionNames(Metric metric) {
        return metric.dimensions().stream().map(Dimension::name).collect(Collectors.toList());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.externalInfras.cloudWatch.utils");
}
