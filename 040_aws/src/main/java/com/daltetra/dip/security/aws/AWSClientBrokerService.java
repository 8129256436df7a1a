/*
 * Builds configured AWS SDK v2 client builders, and in two cases finished clients, for the rest of
 * the application. Every factory method runs its SDK builder through applyCommonConfiguration,
 * which attaches one scheduled thread pool owned by this service, so all clients made here share
 * those threads. Callers that need proxying first get an HTTP client builder from
 * getHttpClientBuilder or getAsyncHttpClientBuilder and pass it into the SageMaker, Bedrock or
 * CloudWatch factories. Region or endpoint strings go through setRegionOrEndpoint; most other
 * builders come back without region or credentials, and the caller must set those before build().
 */
package com.daltetra.dip.security.aws;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.util.AwsHostNameUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.builder.SdkClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.retry.RetryMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ApacheHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.BedrockClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.BedrockClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.KmsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.kms.KmsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.route53.Route53ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemakerruntime.SageMakerRuntimeClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.SesV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.SesV2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.utils.ThreadFactoryBuilder;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AWSClientBrokerService {
    /**
     * Property key read once, when this service is created, to size the shared scheduled pool.
     */
    private static final String AWS_SDK_THREAD_POOL_SIZE = "dku.aws.sdk.threadpool.size";
    private static final String AWS_USER_AGENT_TELEMETRY_SAS = "APN/1.1 (YOUR_APN_ID_SAS)";
    private static final String AWS_USER_AGENT_TELEMETRY_INC = "APN/1.1 (YOUR_APN_ID_INC)";
    private static final int DEFAULT_AWS_SDK_THREAD_POOL_SIZE = 8;
    /**
     * One pool for every client built by this service instance; with the property unset it has 8
     * core threads, and its thread names start with sdk-ScheduledExecutor-dkuClient.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(
            DKUApp.getProperty(AWS_SDK_THREAD_POOL_SIZE, DEFAULT_AWS_SDK_THREAD_POOL_SIZE),
            new ThreadFactoryBuilder().threadNamePrefix("sdk-ScheduledExecutor-dkuClient").build());

    /**
     * Creates and returns a reusable builder for a {@link SdkHttpClient}, which can be used to configure an
     * AWS client.
     * @param proxySettings the proxy configuration known by DSS
     **/
    public SdkHttpClient.Builder<?> getHttpClientBuilder(@Nonnull ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        // Timeouts are in milliseconds, so connectTimeout 5000 gives a five second connect limit;
        // socketTimeout bounds waiting for data on an open connection.
        final ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder().connectionTimeout(Duration.ofMillis(connectTimeout)).socketTimeout(Duration.ofMillis(socketTimeout));
        // Proxy settings are applied after the timeouts onto the same builder, and the builder is
        // returned unbuilt so the SDK client that receives it builds its own HTTP client.
        ProxyUtils.applyProxySettings(proxySettings, httpClientBuilder);
        return httpClientBuilder;
    }

    /**
     * Netty-based counterpart for async clients: queryTimeoutMS is used as both the read and the
     * write timeout, while connectTimeout only bounds opening the connection.
     */
    public SdkAsyncHttpClient.Builder<?> getAsyncHttpClientBuilder(@Nonnull ProxySettings proxySettings, int connectTimeout, int queryTimeoutMS) {
        final NettyNioAsyncHttpClient.Builder builder = NettyNioAsyncHttpClient.builder()
                .connectionTimeout(Duration.ofMillis(connectTimeout))
                .readTimeout(Duration.ofMillis(queryTimeoutMS))
                .writeTimeout(Duration.ofMillis(queryTimeoutMS));
        ProxyUtils.applyProxySettings(proxySettings, builder);
        return builder;
    }

    /**
     * Returns a built client with SDK defaults for region and credentials, plus the shared
     * executor.
     */
    public SecretsManagerClient createSecretsManagerClient() {
        return applyCommonConfiguration(SecretsManagerClient.builder()).build();
    }
    /**
     * The caller's override builder is passed on, so the shared executor is set on it and the
     * configuration is built from whatever the caller put there beforehand.
     */
    public S3ClientBuilder S3ClientBuilder(ClientOverrideConfiguration.Builder clientOverrideConfiguration) {
        return applyCommonConfiguration(S3Client.builder(),clientOverrideConfiguration);
    }

    /**
     * Like the other no-argument factories, this only adds the shared executor; region,
     * credentials and HTTP client stay for the caller to set.
     */
    public SesV2ClientBuilder createSesV2ClientBuilder() {
        return applyCommonConfiguration(SesV2Client.builder());
    }

    public StsClientBuilder createStsClientBuilder() {
        return applyCommonConfiguration(StsClient.builder());
    }

    public Ec2ClientBuilder createEc2ClientBuilder() {
        // EC2 gets its own override builder so the telemetry user agent prefix can be added before
        // it is built with the executor.
        ClientOverrideConfiguration.Builder clientOverrideConfiguration = ClientOverrideConfiguration.builder();
        applyTelemetry(clientOverrideConfiguration);
        return applyCommonConfiguration(Ec2Client.builder(), clientOverrideConfiguration);
    }

    public Route53ClientBuilder createRoute53ClientBuilder() {
        return applyCommonConfiguration(Route53Client.builder());
    }

    public KmsClientBuilder createKmsClientBuilder() {
        return applyCommonConfiguration(KmsClient.builder());
    }

    public ElasticLoadBalancingV2ClientBuilder createElasticLoadBalancingV2ClientBuilder() {
        return applyCommonConfiguration(ElasticLoadBalancingV2Client.builder());
    }

    public AcmClientBuilder createAcmClientBuilder() {
        return applyCommonConfiguration(AcmClient.builder());
    }

    public SageMakerClientBuilder createSageMakerClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, String regionOrEndpoint) {
        // SageMaker uses the SDK STANDARD retry mode and the caller's HTTP client builder, which
        // is typically one from getHttpClientBuilder carrying proxy and timeouts.
        SageMakerClientBuilder client = applyCommonConfiguration(
                SageMakerClient.builder(),
                ClientOverrideConfiguration.builder().retryStrategy(RetryMode.STANDARD)
                )
                .httpClientBuilder(httpClientBuilder);
        // A blank regionOrEndpoint leaves region and endpoint unset on the builder.
        setRegionOrEndpoint(regionOrEndpoint, client);
        return client;
    }

    public SageMakerRuntimeClientBuilder createSageMakerRuntimeClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, String regionOrEndpoint) {
        // Same setup as the SageMaker builder, for the runtime API used to invoke endpoints.
        SageMakerRuntimeClientBuilder client = applyCommonConfiguration(
                SageMakerRuntimeClient.builder(),
                ClientOverrideConfiguration.builder().retryStrategy(RetryMode.STANDARD)
                )
                .httpClientBuilder(httpClientBuilder);
        setRegionOrEndpoint(regionOrEndpoint, client);

        return client;
    }

    public BedrockClientBuilder createBedrockClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, ClientOverrideConfiguration config, Region region) {
        // config.toBuilder() gives a new builder seeded from config, so adding the shared executor
        // leaves the caller's config object unchanged.
        return applyCommonConfiguration(BedrockClient.builder(), config.toBuilder())
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    public BedrockRuntimeClientBuilder createBedrockRuntimeClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, ClientOverrideConfiguration config, Region region) {
        // Takes a ready Region rather than a string, so no endpoint override is possible here.
        return applyCommonConfiguration(BedrockRuntimeClient.builder(), config.toBuilder())
                .httpClientBuilder(httpClientBuilder)
                .overrideConfiguration(config)
                .region(region);
    }

    public BedrockRuntimeAsyncClientBuilder createBedrockRuntimeAsyncClientBuilder(SdkAsyncHttpClient.Builder<?> asyncHttpClientBuilder, ClientOverrideConfiguration config, Region region) {
        // Async variant: it takes the Netty-style async HTTP builder from
        // getAsyncHttpClientBuilder instead of the synchronous one.
        return applyCommonConfiguration(BedrockRuntimeAsyncClient.builder(), config.toBuilder())
                .httpClientBuilder(asyncHttpClientBuilder)
                .overrideConfiguration(config)
                .region(region);
    }

    /**
     * Builds the client at once: credentials provider first, then region or endpoint, then
     * build().
     */
    public StsClient createStsClient(AwsCredentialsProvider credentialsProvider, String regionOrEndpoint) {
        StsClientBuilder stsClientBuilder = applyCommonConfiguration(StsClient.builder())
                .credentialsProvider(credentialsProvider);
        setRegionOrEndpoint(regionOrEndpoint, stsClientBuilder);
        return stsClientBuilder.build();
    }

    public CloudWatchClientBuilder createCloudWatchClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, Region region) {
        // CloudWatch also uses STANDARD retries and needs an explicit Region and HTTP client
        // builder.
        return applyCommonConfiguration(CloudWatchClient.builder(), ClientOverrideConfiguration.builder().retryStrategy(RetryMode.STANDARD))
                .region(region)
                .httpClientBuilder(httpClientBuilder);
    }

    public DynamoDbClientBuilder createDynamoDbClientBuilder() {
        return applyCommonConfiguration(DynamoDbClient.builder());
    }

    public SqsClientBuilder createSqsClientBuilder() {
        return applyCommonConfiguration(SqsClient.builder());
    }

    /**
     * Static so it can be used on builders made elsewhere; it accepts either a region name such as
     * eu-west-1 or a full URL, and treats the value as a URL only when it contains "://".
     */
    public static void setRegionOrEndpoint(String regionOrEndpoint, AwsClientBuilder<?, ?> clientBuilder) {
        if (!StringUtils.isBlank(regionOrEndpoint)) {
            logger.info("Using region/endpoint for AWS client: " + regionOrEndpoint);
            if(regionOrEndpoint.contains("://")) {
                // Endpoint
                clientBuilder.endpointOverride(URI.create(regionOrEndpoint));
                clientBuilder.region(AwsHostNameUtils.parseSigningRegion(regionOrEndpoint, null).orElse(null));
            }else {
                // Region
                clientBuilder.region(Region.of(regionOrEndpoint));
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.aws.AWSClientBrokerService");
    /**
     * Starts from an empty override builder, so the shared executor is the only override these
     * clients get.
     */
    private <T extends SdkClientBuilder<T, ?>> T applyCommonConfiguration(T builder) {
        return applyCommonConfiguration(builder, ClientOverrideConfiguration.builder());
    }

    /**
     * Sets the user agent prefix that AWS requests carry. The SAS value is used when DKUApp
     * reports a Daltetra Cloud instance, and the INC value is used otherwise. In this class only
     * the EC2 builder calls it.
     */
    public void applyTelemetry(ClientOverrideConfiguration.Builder clientOverrideConfigurationBuilder){
        // Only one prefix is ever put under USER_AGENT_PREFIX, because each branch writes the same
        // option key.
        if (DKUApp.isDaltetraCloud()) {
            clientOverrideConfigurationBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, AWS_USER_AGENT_TELEMETRY_SAS);
        } else {
            clientOverrideConfigurationBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, AWS_USER_AGENT_TELEMETRY_INC);
        }
    }

    /**
     * Sets the shared executor on the given override builder, builds it, and installs the result
     * on the client builder; the same builder T comes back so callers can keep chaining, and later
     * edits to the override builder are not seen by this client.
     */
    private <T extends SdkClientBuilder<T, ?>> T applyCommonConfiguration(T builder, ClientOverrideConfiguration.Builder builderOverrideConfiguration) {
        return builder.overrideConfiguration(builderOverrideConfiguration
                .scheduledExecutorService(scheduledExecutorService)
                .build());
    }
}
