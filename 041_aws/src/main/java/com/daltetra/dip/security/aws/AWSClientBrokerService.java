/*
 * Hands out AWS SDK clients and client builders that all share one scheduled executor, created
 * with this service and sized from an application property, which the SDK uses for its scheduled
 * work. Each factory method starts from the service's own builder and sets that executor through
 * the override configuration. Some methods also set the HTTP client builder, the standard retry
 * mode, or a region or endpoint parsed from one string by setRegionOrEndpoint. Methods returning
 * builders leave the rest of the setup and the build call to the caller; the S3, Secrets Manager
 * and one STS method return finished clients.
 */
package com.daltetra.dip.security.aws;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.util.AwsHostNameUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.builder.SdkClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.retry.RetryMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.acm.AcmClientBuilder;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Holds a ScheduledExecutorService to be USED ONLY BY AWS SDK
 */
@Service
public class AWSClientBrokerService {

    /**
     * Application property holding the executor's core pool size; when it is not set,
     * DEFAULT_AWS_SDK_THREAD_POOL_SIZE (8) is used.
     */
    private static final String AWS_SDK_THREAD_POOL_SIZE = "dku.aws.sdk.threadpool.size";
    private static final int DEFAULT_AWS_SDK_THREAD_POOL_SIZE = 8;

    /**
     * Created once per service instance, and shared by every client and builder made here; a
     * negative configured size makes Executors throw IllegalArgumentException while the service is
     * being constructed.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(DKUApp.getProperty(AWS_SDK_THREAD_POOL_SIZE, DEFAULT_AWS_SDK_THREAD_POOL_SIZE), new ThreadFactoryBuilder().threadNamePrefix("sdk-ScheduledExecutor-dkuClient").build());

    /**
     * Built immediately, so the caller gets a client with only the shared executor set and every
     * other setting left at the SDK's defaults.
     */
    public SecretsManagerClient createSecretsManagerClient() {
        return applyCommonConfiguration(SecretsManagerClient.builder()).build();
    }

    /**
     * Same as the Secrets Manager case: the shared executor is the only setting applied before
     * build.
     */
    public S3Client createS3Client() {
        return applyCommonConfiguration(S3Client.builder()).build();
    }

    /**
     * Returned unbuilt, so the caller can add credentials, region or other settings before calling
     * build.
     */
    public SesV2ClientBuilder createSesV2ClientBuilder() {
        return applyCommonConfiguration(SesV2Client.builder());
    }

    /**
     * Unlike createStsClient, this sets only the executor and leaves credentials and region to the
     * caller; the lambda form has the same effect as applyCommonConfiguration.
     */
    public StsClientBuilder createStsClientBuilder() {
        return StsClient.builder().overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService));
    }

    public Ec2ClientBuilder createEc2ClientBuilder() {
        return Ec2Client.builder().overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService));
    }

    public Route53ClientBuilder createRoute53ClientBuilder() {
        return Route53Client.builder().overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService));
    }

    public KmsClientBuilder createKmsClientBuilder() {
        return KmsClient.builder().overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService));
    }

    public ElasticLoadBalancingV2ClientBuilder createElasticLoadBalancingV2ClientBuilder() {
        return ElasticLoadBalancingV2Client.builder().overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService));
    }

    public AcmClientBuilder createAcmClientBuilder() {
        return AcmClient.builder().overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService));
    }

    /**
     * Takes a caller-supplied HTTP client builder and opts into RetryMode.STANDARD, which the
     * plain builder methods do not set.
     */
    public SageMakerClientBuilder createSageMakerClientBuilder(
            SdkHttpClient.Builder<?> httpClientBuilder, String regionOrEndpoint) {
        final SageMakerClientBuilder client = SageMakerClient.builder()
                .httpClientBuilder(httpClientBuilder)
                .overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService).retryStrategy(RetryMode.STANDARD));
        // A blank regionOrEndpoint changes nothing here, so region resolution is then left to the
        // SDK or to the caller.
        setRegionOrEndpoint(regionOrEndpoint, client);
        return client;

    }

    /**
     * Same configuration as createSageMakerClientBuilder, applied to the SageMaker runtime
     * builder.
     */
    public SageMakerRuntimeClientBuilder createSageMakerRuntimeClientBuilder(
            SdkHttpClient.Builder<?> httpClientBuilder, String regionOrEndpoint) {
        final SageMakerRuntimeClientBuilder client = SageMakerRuntimeClient.builder()
                .httpClientBuilder(httpClientBuilder)
                .overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService).retryStrategy(RetryMode.STANDARD));
        setRegionOrEndpoint(regionOrEndpoint, client);
        return client;
    }

    /**
     * Returns a built client whose credentials come from the given provider and whose region or
     * endpoint comes from regionOrEndpoint.
     */
    public StsClient createStsClient(AwsCredentialsProvider credentialsProvider, String regionOrEndpoint) {
        // Builds the override object directly instead of passing a lambda; its only setting is
        // still the shared executor.
        final ClientOverrideConfiguration overrideConfig =
                ClientOverrideConfiguration.builder().scheduledExecutorService(scheduledExecutorService).build();
        final StsClientBuilder stsClientBuilder =
                StsClient.builder()
                        .overrideConfiguration(overrideConfig)
                        .credentialsProvider(credentialsProvider);
        // Must run before build, because the built client keeps whatever region and endpoint the
        // builder held at that point.
        setRegionOrEndpoint(regionOrEndpoint, stsClientBuilder);
        final StsClient build = stsClientBuilder.build();
        return build;
    }

    /**
     * Takes a Region object instead of a string, so no endpoint override is possible; it uses the
     * same HTTP builder and standard retry setup as the SageMaker builders.
     */
    public CloudWatchClientBuilder createCloudWatchClientBuilder(SdkHttpClient.Builder<?> httpClientBuilder, Region region) {
        return CloudWatchClient.builder()
                .region(region)
                .httpClientBuilder(httpClientBuilder)
                .overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService).retryStrategy(RetryMode.STANDARD));
    }

    /**
     * Executor only, like the other plain builder methods; the caller supplies region and
     * credentials.
     */
    public DynamoDbClientBuilder createDynamoDbClientBuilder() {
        return DynamoDbClient.builder().overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService));
    }

    public SqsClientBuilder createSqsClientBuilder() {
        return SqsClient.builder().overrideConfiguration(c -> c.scheduledExecutorService(scheduledExecutorService));
    }

    /**
     * Static so it can configure builders that did not come from this service; it works on any
     * AwsClientBuilder.
     */
    public static void setRegionOrEndpoint(String regionOrEndpoint, AwsClientBuilder<?, ?> clientBuilder) {
        // Null, empty and whitespace-only strings are all ignored, so the builder is left
        // unchanged.
        if (!StringUtils.isBlank(regionOrEndpoint)) {
            logger.info("Using region/endpoint for AWS client: " + regionOrEndpoint);
            if (regionOrEndpoint.contains("://")) {
                // endpoint
                clientBuilder.endpointOverride(URI.create(regionOrEndpoint));
                // The signing region is parsed from the endpoint string, and when none can be
                // found the region is set to null; URI.create above throws
                // IllegalArgumentException on a malformed URL.
                clientBuilder.region(AwsHostNameUtils.parseSigningRegion(regionOrEndpoint, null).orElse(null));
            } else {
                // region
                clientBuilder.region(Region.of(regionOrEndpoint));
            }
        }
    }

    /**
     * Declared after setRegionOrEndpoint, but as a static field it is initialized when the class
     * loads, before any call to that method.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.aws.AWSClientBrokerService");


    /**
     * The bound T extends SdkClientBuilder<T,?> lets overrideConfiguration return the concrete
     * builder type, so callers can keep chaining service-specific methods without a cast.
     */
    private <T extends SdkClientBuilder<T,?>> T applyCommonConfiguration(T builder) {
        return builder.overrideConfiguration(overrideConfiguration -> overrideConfiguration.scheduledExecutorService(scheduledExecutorService));
    }
}
