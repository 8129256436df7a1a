/*
 * Creates AWS SDK v2 HTTP client builders and service client builders that all share one common
 * override configuration. getHttpClientBuilder (Apache, blocking) and getAsyncHttpClientBuilder
 * (Netty) apply timeouts and proxy settings, and their results are meant for the factories that
 * take an HTTP client builder and a region. Every service factory goes through
 * applyCommonConfiguration, which puts this service's single scheduled executor into the
 * ClientOverrideConfiguration, so all clients built here share that thread pool. Some factories
 * first copy a caller-supplied configuration and add a user-agent prefix chosen by
 * getTelemetryUserAgent. setRegionOrEndpoint turns one string into either a region or an endpoint
 * override.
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
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.Protocol;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.ProtocolNegotiation;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ApacheHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.BedrockClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrock.BedrockClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.BedrockAgentClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagent.BedrockAgentClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.BedrockAgentCoreAsyncClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcore.BedrockAgentCoreAsyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol.BedrockAgentCoreControlClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatch.CloudWatchClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClientBuilder;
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

import java.net.Socket;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class AWSClientBrokerService {
    /**
     * Property key read only once, when the bean is constructed, to size the shared executor;
     * changing the property later does not resize the pool.
     */
    private static final String AWS_SDK_THREAD_POOL_SIZE = "dku.aws.sdk.threadpool.size";
    public static final String AWS_USER_AGENT_TELEMETRY_ENV_VAR = "_DKU_AWS_USER_AGENT_TELEMETRY";
    /**
     * getTelemetryUserAgent returns exactly one of these two prefixes, and applyTelemetry installs
     * it as the SDK user-agent prefix.
     */
    private static final String AWS_USER_AGENT_TELEMETRY_SAS = "APN/1.1 (APN_PARTNER_ID_SAS)";
    private static final String AWS_USER_AGENT_TELEMETRY_INC = "APN/1.1 (APN_PARTNER_ID_INC)";

    /**
     * Default value passed to DKUApp.getProperty for the pool size.
     */
    private static final int DEFAULT_AWS_SDK_THREAD_POOL_SIZE = 8;
    /**
     * One executor per service instance, created when the bean is constructed. Every builder that
     * goes through applyCommonConfiguration receives this same instance, so SDK timers for all
     * those clients run on these threads, which are named with the sdk-ScheduledExecutor-dkuClient
     * prefix.
     */
    private final ScheduledExecutorService scheduledExecutorService =
            Executors.newScheduledThreadPool(
                    DKUApp.getProperty(AWS_SDK_THREAD_POOL_SIZE, DEFAULT_AWS_SDK_THREAD_POOL_SIZE),
                    new ThreadFactoryBuilder().threadNamePrefix("sdk-ScheduledExecutor-dkuClient").build());

    /**
     * Timeouts are in milliseconds: a connectTimeout of 5000 becomes Duration.ofMillis(5000), that
     * is five seconds. Proxy settings are applied after the timeouts on the same Apache builder.
     * The concrete type is hidden behind SdkHttpClient.Builder so the result can go straight into
     * any factory's httpClientBuilder.
     */
    public SdkHttpClient.Builder<?> getHttpClientBuilder(@NonNull final ProxySettings proxySettings,
                                                          final int connectTimeout, final int socketTimeout,
                                                          final boolean trustAllSSLCertificates) {
        ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder()
                .connectionTimeout(Duration.ofMillis(connectTimeout))
                .socketTimeout(Duration.ofMillis(socketTimeout));

        ProxyUtils.applyProxySettings(proxySettings, httpClientBuilder);
        if (trustAllSSLCertificates) {
            ProxyUtils.disableSslVerification(httpClientBuilder);
        }
        return httpClientBuilder;
    }

    /**
     * Adds how long a request waits for a pooled connection, for example 2000 giving a two-second
     * wait. The cast holds because the four-argument overload builds and returns an
     * ApacheHttpClient.Builder in every case.
     */
    public SdkHttpClient.Builder<?> getHttpClientBuilder(@NonNull final ProxySettings proxySettings,
                                                          final int connectTimeout, final int socketTimeout,
                                                          final boolean trustAllSSLCertificates,
                                                          final int connectionRequestTimeout) {
        ApacheHttpClient.Builder builder = (ApacheHttpClient.Builder) getHttpClientBuilder(proxySettings, connectTimeout, socketTimeout, trustAllSSLCertificates);
        return builder.connectionAcquisitionTimeout(Duration.ofMillis(connectionRequestTimeout));
    }

    /**
     * Sets only the proxy and leaves connect and socket timeouts at the SDK defaults;
     * createStsClient uses it when proxy settings are given.
     */
    public SdkHttpClient.Builder<?> getHttpClientBuilder(@NonNull final ProxySettings proxySettings) {
        ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
        ProxyUtils.applyProxySettings(proxySettings, httpClientBuilder);
        return httpClientBuilder;
    }

    /**
     * queryTimeoutMS sets both the read and the write timeout, so 60000 gives 60 seconds for each.
     * HTTP/1.1 with ASSUME_PROTOCOL makes the Netty client use that protocol directly instead of
     * negotiating one during the TLS handshake.
     */
    public SdkAsyncHttpClient.Builder<?> getAsyncHttpClientBuilder(@NonNull final ProxySettings proxySettings,
                                                                   final int connectTimeout, final int queryTimeoutMS,
                                                                   final boolean trustAllSSLCertificates) {
        NettyNioAsyncHttpClient.Builder asyncHttpClientBuilder = NettyNioAsyncHttpClient.builder()
                .connectionTimeout(Duration.ofMillis(connectTimeout))
                .readTimeout(Duration.ofMillis(queryTimeoutMS))
                .writeTimeout(Duration.ofMillis(queryTimeoutMS))
                .protocol(Protocol.HTTP1_1)
                .protocolNegotiation(ProtocolNegotiation.ASSUME_PROTOCOL);
        ProxyUtils.applyProxySettings(proxySettings, asyncHttpClientBuilder);
        if (trustAllSSLCertificates) {
            asyncHttpClientBuilder.tlsTrustManagersProvider(AWSClientBrokerService::trustAnyCertificateManagers);
        }
        return asyncHttpClientBuilder;
    }

    private static TrustManager[] trustAnyCertificateManagers() {
        return new TrustManager[]{
            new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
                }
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
                }
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }
        };
    }

    /**
     * Builds at once with no region or credentials set here, so the SDK resolves both from its
     * default providers during build().
     */
    public SecretsManagerClient createSecretsManagerClient() {
        SecretsManagerClientBuilder builder = applyCommonConfiguration(SecretsManagerClient.builder());
        return builder.build();
    }

    /**
     * Same configuration as createSecretsManagerClient, but returned unbuilt so the caller can set
     * region, credentials or an HTTP client first. Each call starts from a new SDK builder.
     */
    public SecretsManagerClientBuilder createSecretsManagerClientBuilder() {
        return applyCommonConfiguration(SecretsManagerClient.builder());
    }

    /**
     * The caller's override builder is used directly rather than copied, so the shared executor is
     * set on that same builder object. Unlike the EC2 factory, no telemetry prefix is added.
     */
    public S3ClientBuilder S3ClientBuilder(ClientOverrideConfiguration.Builder clientOverrideConfiguration) {
        return applyCommonConfiguration(S3Client.builder(), clientOverrideConfiguration);
    }

    public SesV2ClientBuilder createSesV2ClientBuilder() {
        return applyCommonConfiguration(SesV2Client.builder());
    }

    public StsClientBuilder createStsClientBuilder() {
        return applyCommonConfiguration(StsClient.builder());
    }

    /**
     * Among the factories that take no arguments, this one alone adds the telemetry user-agent
     * prefix before the common configuration is applied.
     */
    public Ec2ClientBuilder createEc2ClientBuilder() {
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

    /**
     * A null config yields an empty builder. Otherwise toBuilder gives a separate builder, so
     * later changes such as the executor or telemetry leave the caller's immutable configuration
     * unchanged.
     */
    private ClientOverrideConfiguration.Builder getClientOverrideConfigurationBuilder(ClientOverrideConfiguration config) {
        if (config == null) {
            return ClientOverrideConfiguration.builder();
        } else {
            return config.toBuilder();
        }
    }

    /**
     * Telemetry goes onto the copied builder. putAdvancedOption replaces any USER_AGENT_PREFIX the
     * caller's configuration already held.
     */
    private ClientOverrideConfiguration.Builder getTelemetryEnabledClientOverrideConfigurationBuilder(@Nullable ClientOverrideConfiguration config) {
        ClientOverrideConfiguration.Builder builder = getClientOverrideConfigurationBuilder(config);
        applyTelemetry(builder);
        return builder;
    }

    /**
     * applyCommonConfiguration must run first because it returns the typed SageMaker builder, on
     * which the HTTP client and region are then set. The caller still has to call build(). A null
     * config works and falls back to an empty configuration plus telemetry.
     */
    public SageMakerClientBuilder createSageMakerClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(SageMakerClient.builder(), getTelemetryEnabledClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    public SageMakerRuntimeClientBuilder createSageMakerRuntimeClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(SageMakerRuntimeClient.builder(), getTelemetryEnabledClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    public BedrockClientBuilder createBedrockClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(BedrockClient.builder(), getTelemetryEnabledClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    public BedrockRuntimeClientBuilder createBedrockRuntimeClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(BedrockRuntimeClient.builder(), getTelemetryEnabledClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    /**
     * Async counterpart of the Bedrock runtime factory. It expects an async HTTP client builder,
     * such as the Netty one from getAsyncHttpClientBuilder, rather than the Apache builder.
     */
    public BedrockRuntimeAsyncClientBuilder createBedrockRuntimeAsyncClientBuilder(SdkAsyncHttpClient.Builder<?> asyncHttpClientBuilder, ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(BedrockRuntimeAsyncClient.builder(), getTelemetryEnabledClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(asyncHttpClientBuilder)
                .region(region);
    }

    /**
     * Credentials are set explicitly. A blank regionOrEndpoint leaves the region unset here, so
     * the SDK resolves it from its defaults when build() runs.
     */
    public StsClient createStsClient(AwsCredentialsProvider credentialsProvider, String regionOrEndpoint) {
        StsClientBuilder stsClientBuilder = applyCommonConfiguration(StsClient.builder())
            .credentialsProvider(credentialsProvider);
        setRegionOrEndpoint(regionOrEndpoint, stsClientBuilder);
        return stsClientBuilder.build();
    }

    /**
     * With null proxySettings the SDK picks its own HTTP client. Otherwise an Apache builder that
     * has the proxy and no custom timeouts is installed.
     */
    public StsClient createStsClient(AwsCredentialsProvider credentialsProvider, String regionOrEndpoint, @Nullable ProxySettings proxySettings) {
        StsClientBuilder stsClientBuilder = applyCommonConfiguration(StsClient.builder())
            .credentialsProvider(credentialsProvider);
        // Checked here because getHttpClientBuilder requires non-null settings.
        if (proxySettings != null) {
            stsClientBuilder.httpClientBuilder(getHttpClientBuilder(proxySettings));
        }
        setRegionOrEndpoint(regionOrEndpoint, stsClientBuilder);
        return stsClientBuilder.build();
    }

    /**
     * The CloudWatch, CloudWatch Logs and Bedrock AgentCore and Agent factories copy the caller's
     * configuration but add no telemetry prefix, unlike the SageMaker and Bedrock ones above.
     * Setting the region before the HTTP client makes no difference, because both are plain
     * builder setters.
     */
    public CloudWatchClientBuilder createCloudWatchClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(CloudWatchClient.builder(), getClientOverrideConfigurationBuilder(config))
                .region(region)
                .httpClientBuilder(httpClientBuilder);
    }

    public CloudWatchLogsClientBuilder createCloudWatchLogsClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(CloudWatchLogsClient.builder(), getClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    public BedrockAgentCoreControlClientBuilder createBedrockAgentCoreControlClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(BedrockAgentCoreControlClient.builder(), getClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    /**
     * Takes an async HTTP client builder, so it pairs with getAsyncHttpClientBuilder rather than
     * the Apache variant.
     */
    public BedrockAgentCoreAsyncClientBuilder createBedrockAgentCoreAsyncClientBuilder(SdkAsyncHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(BedrockAgentCoreAsyncClient.builder(), getClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    public BedrockAgentClientBuilder createBedrockAgentClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, @Nullable ClientOverrideConfiguration config, Region region) {
        return applyCommonConfiguration(BedrockAgentClient.builder(), getClientOverrideConfigurationBuilder(config))
                .httpClientBuilder(httpClientBuilder)
                .region(region);
    }

    /**
     * DynamoDB and SQS builders get only the shared executor. Region, credentials and HTTP client
     * are left for the caller to set.
     */
    public DynamoDbClientBuilder createDynamoDbClientBuilder() {
        return applyCommonConfiguration(DynamoDbClient.builder());
    }

    public SqsClientBuilder createSqsClientBuilder() {
        return applyCommonConfiguration(SqsClient.builder());
    }

    /**
     * Static, so it works on any AWS client builder, including ones not created here. A null or
     * blank value changes nothing. A value containing "://" is taken as an endpoint URL: it
     * becomes the endpoint override, and the signing region is whatever
     * AwsHostNameUtils.parseSigningRegion derives from it, or null if it derives none. Any other
     * value is used as a region code, so "eu-west-1" becomes Region.of("eu-west-1").
     */
    public static void setRegionOrEndpoint(String regionOrEndpoint, AwsClientBuilder<?, ?> clientBuilder) {
        if (!StringUtils.isBlank(regionOrEndpoint)) {
            logger.info("Using region/endpoint for AWS client: " + regionOrEndpoint);
            if (regionOrEndpoint.contains("://")) {
                // URI.create throws IllegalArgumentException on a malformed URL, which stops the
                // client setup here.
                clientBuilder.endpointOverride(URI.create(regionOrEndpoint));
                clientBuilder.region(AwsHostNameUtils.parseSigningRegion(regionOrEndpoint, null).orElse(null));
            } else {
                clientBuilder.region(Region.of(regionOrEndpoint));
            }
        }
    }

    /**
     * A static field, so it is initialised when the class loads, before any method, including the
     * static setRegionOrEndpoint above, can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.aws.AWSClientBrokerService");

    /**
     * Starts from an empty override configuration, so clients built this way get the shared
     * executor and nothing else, with no telemetry prefix.
     */
    private <T extends SdkClientBuilder<T, ?>> T applyCommonConfiguration(final T builder) {
        return applyCommonConfiguration(builder, ClientOverrideConfiguration.builder());
    }

    /**
     * Changes the builder it is given and returns nothing. Callers must call it before that
     * builder is turned into a configuration, as createEc2ClientBuilder does.
     */
    public void applyTelemetry(ClientOverrideConfiguration.Builder clientOverrideConfigurationBuilder) {
        clientOverrideConfigurationBuilder.putAdvancedOption(SdkAdvancedClientOption.USER_AGENT_PREFIX, getTelemetryUserAgent());
    }

    /**
     * Picks the prefix from the DKUApp cloud check at each call; nothing is cached.
     */
    public static String getTelemetryUserAgent() {
        if (DKUApp.isDaltetraCloud()) {
            return AWS_USER_AGENT_TELEMETRY_SAS;
        } else {
            return AWS_USER_AGENT_TELEMETRY_INC;
        }
    }

    /**
     * Every factory ends up here. The executor is set on the given override builder, which is then
     * built into an immutable configuration and attached to the client builder. A later
     * overrideConfiguration call on the returned client builder would replace this value and drop
     * the shared executor, so extra options belong in the override builder passed in.
     */
    private <T extends SdkClientBuilder<T, ?>> T applyCommonConfiguration(final T builder, final ClientOverrideConfiguration.Builder builderOverrideConfiguration) {
        return builder.overrideConfiguration(
            builderOverrideConfiguration
                .scheduledExecutorService(scheduledExecutorService)
                .build()
        );
    }
}
