/*
 * Turns a SageMaker API deployment and its infrastructure settings into the AWS SDK model objects
 * needed to create an endpoint: the container definition, production variant, VPC settings, data
 * capture settings and blue/green deployment settings. Each builder method reads the final
 * deployment and infra fields set in the constructor, plus what it inherits from the base manager.
 * Data capture is the only step that calls other services. It looks up an S3 connection inside a
 * read transaction, checks that the caller may use it, and builds the destination URI from that
 * connection's default managed bucket. Three methods return null when their feature is not
 * configured.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.fs.ChrootUtils;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CaptureContentTypeHeader;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CaptureMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CaptureOption;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ContainerDefinition;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ContainerMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DataCaptureConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DeploymentConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.TrafficRoutingConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.VpcConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class SageMakerDeploymentConfigManager extends FullyManagedAPIServiceDeploymentConfigManager {

    private final SageMakerAPIDeployment deployment;
    private final SageMakerAPIDeploymentInfra infra;

    /**
     * These fields are filled by the autowire call in the constructor, not by plain construction;
     * getS3Connection uses both of them.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsDAO connectionsDAO;

    public SageMakerDeploymentConfigManager(SageMakerAPIDeployment deployment,
                                            SageMakerAPIDeploymentInfra infra,
                                            VariablesContext vc) {
        super(vc);
        this.deployment = deployment;
        this.infra = infra;
        // Fills the @Autowired fields of this object, which is built by hand; without this call
        // they stay null and getS3Connection fails with a NullPointerException.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public SageMakerAPIDeployment getDeployment() {
        return deployment;
    }

    @Override
    public SageMakerAPIDeploymentInfra getInfra() {
        return infra;
    }

    /**
     * Delegates to the base class generator, passing 63, "dss" and "-" as its arguments.
     */
    public String generateResourceName() {
        return generateDeploymentConfigName(63, "dss", "-");
    }

    public ContainerDefinition getContainerDefinition(String containerImageUri) {
        Map<String, String> environment = getEnvironmentVariablesMap();

        return ContainerDefinition.builder()
                .mode(ContainerMode.SINGLE_MODEL)
                .image(containerImageUri)
                .environment(environment)
                .build();
    }

    public Boolean getEnableNetworkIsolation() {
        return infra.enableNetworkIsolation;
    }

    public String getExecutionRoleArn() {
        return infra.executionRoleArn;
    }

    /**
     * Returns null when both the security group list and the subnet list are empty, so no VPC
     * settings are sent; if either list has entries, both lists are passed, even if one of them is
     * empty.
     */
    public VpcConfig getVpcConfig() {
        VpcConfig vpcConfig = null;
        if (!infra.vpcConfig.securityGroupIds.isEmpty() || !infra.vpcConfig.subnets.isEmpty()) {
            vpcConfig = VpcConfig.builder()
                    .securityGroupIds(infra.vpcConfig.securityGroupIds)
                    .subnets(infra.vpcConfig.subnets)
                    .build();
        }

        return vpcConfig;
    }

    /**
     * Builds the data capture destination by expanding the configured base path with the variables
     * context, placing it under the connection's chroot, canonicalising it and appending it to the
     * connection's default managed bucket. The format puts no separator between bucket and path,
     * so the slash has to come from the path itself.
     */
    private String getFullS3Uri(EC2Connection connection) throws DKUSecurityException {
        String basePath = getVC().expand(infra.dataCaptureConfig.s3BasePath);
        String pathInBucket = PathUtils.makeLeadingNoTrailing(
                PathUtils.canonical(
                        ChrootUtils.getChrootedPath(connection.params.chroot, basePath, false)));
        // Dot segments still present after canonicalisation are rejected with a security exception
        // that carries the illegal-path code, so they never reach the URI.
        if (pathInBucket.contains("/../") || pathInBucket.contains("/./")) {
            throw new DKUSecurityException("`.` and `..` segments not permitted in S3 path")
                    .withCode(FSProviderCodes.ERR_FSPROVIDER_ILLEGAL_PATH);
        }
        return String.format("s3://%s%s", connection.params.getDefaultManagedBucket(), pathInBucket);
    }

    /**
     * Resolves the named connection as an EC2Connection for the caller. It rejects the connection
     * unless the caller can use it freely and it has a default managed bucket, which getFullS3Uri
     * needs. A blank name fails before any lookup.
     */
    private EC2Connection getS3Connection(AuthCtx authCtx, String s3Connection) throws IOException, DKUSecurityException {
        if (StringUtils.isBlank(s3Connection)) {
            throw new DSSIllegalArgumentException("S3 connection not specified in the infrastructure.");
        }

        EC2Connection connection;
        // Try-with-resources closes the read transaction even when one of the checks below throws.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, s3Connection, EC2Connection.class);
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("User is not allowed to access connection " + s3Connection);
            }
            if (StringUtils.isBlank(connection.params.getDefaultManagedBucket())) {
                throw new DSSIllegalArgumentException("S3 Connection used for data capture must have a default bucket for managed datasets and folders.");
            }
        }
        return connection;
    }

    /**
     * Returns null when data capture is disabled, so callers must handle null. Otherwise the
     * connection is resolved and checked first, so a bad connection fails before any SDK object is
     * built.
     */
    public @Nullable DataCaptureConfig getDataCaptureConfig(AuthCtx authCtx) throws IOException, DKUSecurityException {
        if (!infra.dataCaptureConfig.isEnabled()) {
            logger.debugV("Data capture is not enabled for infrastructure %s.", infra.id);
            return null;
        }
        logger.debugV("Data capture enabled for infrastructure %s. Configuring it for deployment %s.", infra.id, deployment.id);
        EC2Connection connection = getS3Connection(authCtx, infra.dataCaptureConfig.s3Connection);

        // Each enabled direction adds one option; with both flags off the list stays empty and is
        // still passed to the builder.
        List<CaptureOption> captureOptions = new ArrayList<>();
        if (infra.dataCaptureConfig.captureInput) {
            captureOptions.add(CaptureOption.builder().captureMode(CaptureMode.INPUT).build());
        }
        if (infra.dataCaptureConfig.captureOutput) {
            captureOptions.add(CaptureOption.builder().captureMode(CaptureMode.OUTPUT).build());
        }

        // A content-type list is set only when it is non-empty, so an empty list leaves its field
        // unset rather than sending it empty.
        CaptureContentTypeHeader.Builder captureContentTypeHeader = CaptureContentTypeHeader.builder();
        if (!infra.dataCaptureConfig.captureContentTypeHeader.csvContentTypes.isEmpty()) {
            captureContentTypeHeader.csvContentTypes(infra.dataCaptureConfig.captureContentTypeHeader.csvContentTypes);
        }
        if (!infra.dataCaptureConfig.captureContentTypeHeader.jsonContentTypes.isEmpty()) {
            captureContentTypeHeader.jsonContentTypes(infra.dataCaptureConfig.captureContentTypeHeader.jsonContentTypes);
        }

        DataCaptureConfig.Builder dataCaptureConfig = DataCaptureConfig.builder()
                .enableCapture(true)
                .initialSamplingPercentage(infra.dataCaptureConfig.initialSamplingPercentage)
                .captureOptions(captureOptions)
                .destinationS3Uri(getFullS3Uri(connection))
                .captureContentTypeHeader(captureContentTypeHeader.build());
        // A blank KMS key id leaves the key unset on the capture config.
        String kmsKeyid = infra.dataCaptureConfig.kmsKeyId;
        if (StringUtils.isNotBlank(kmsKeyid)) {
            dataCaptureConfig.kmsKeyId(kmsKeyid);
        }

        return dataCaptureConfig.build();
    }

    /**
     * The variant takes the model name as its own name and a weight of 1.0. Its capacity settings
     * come from the deployment's real-time or serverless config for this infra.
     */
    public ProductionVariant getProductionVariant(String modelName) {
        ProductionVariant.Builder productionVariant = ProductionVariant.builder()
                .modelName(modelName)
                .variantName(modelName)
                .initialVariantWeight(1.0F);
        // The constant is the receiver of equals, so a null endpoint type goes to the serverless
        // branch instead of throwing; every type other than REAL_TIME is treated as serverless.
        if (AbstractFullyManagedAPIDeploymentInfra.EndpointType.REAL_TIME.equals(infra.endpointType)) {
            SageMakerAPIDeploymentInfra.RealTimeConfig realTimeConfig = deployment.getRealTimeConfig(infra);

            productionVariant.containerStartupHealthCheckTimeoutInSeconds(realTimeConfig.containerStartupHealthCheckTimeoutInSeconds)
                    .initialInstanceCount(realTimeConfig.initialInstanceCount)
                    .instanceType(realTimeConfig.instanceType);
        } else {
            SageMakerAPIDeploymentInfra.ServerlessConfig serverlessConfig = deployment.getServerlessConfig(infra);

            productionVariant.serverlessConfig(c -> c.maxConcurrency(serverlessConfig.maxConcurrency)
                            .memorySizeInMB(serverlessConfig.memorySizeInMB));
        }
        return productionVariant.build();
    }

    /**
     * A null key becomes an empty string, so callers never receive null.
     */
    public String getKmsKeyId() {
        return ObjectUtils.defaultIfNull(infra.kmsKeyId, "");
    }

    /**
     * Returns null when no traffic routing type is set, which means no blue/green policy. The
     * blank check also keeps a null type out of the switch below, which would otherwise throw a
     * NullPointerException.
     */
    public DeploymentConfig getDeploymentConfig() {
        SageMakerAPIDeploymentInfra.TrafficRoutingConfig trafficRoutingConfig = infra.blueGreenUpdatePolicy.trafficRoutingConfig;
        if (StringUtils.isBlank(trafficRoutingConfig.type)) {
            return null;
        }

        TrafficRoutingConfig.Builder trafficRoutingConfigBuilder = TrafficRoutingConfig.builder()
                .type(trafficRoutingConfig.type)
                .waitIntervalInSeconds(trafficRoutingConfig.waitIntervalInSeconds);
        // The same capacitySize sets the canary size for CANARY and the linear step size for
        // LINEAR. ALL_AT_ONCE and any other type set neither, and the type string itself is passed
        // through unchanged.
        switch (trafficRoutingConfig.type) {
            case "CANARY":
                trafficRoutingConfigBuilder.canarySize(s -> s.type(trafficRoutingConfig.capacitySize.type).value(trafficRoutingConfig.capacitySize.value));
                break;
            case "LINEAR":
                trafficRoutingConfigBuilder.linearStepSize(s -> s.type(trafficRoutingConfig.capacitySize.type).value(trafficRoutingConfig.capacitySize.value));
                break;
            case "ALL_AT_ONCE":
            default:
                break;
        }

        // The timeout, the termination wait and the traffic routing configuration are combined
        // into the blue/green update policy.
        return DeploymentConfig.builder().blueGreenUpdatePolicy(
                p -> p.maximumExecutionTimeoutInSeconds(infra.blueGreenUpdatePolicy.maximumExecutionTimeoutInSeconds)
                        .terminationWaitInSeconds(infra.blueGreenUpdatePolicy.terminationWaitInSeconds)
                        .trafficRoutingConfiguration(trafficRoutingConfigBuilder.build())
        ).build();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.sagemaker.config-manager");
}
