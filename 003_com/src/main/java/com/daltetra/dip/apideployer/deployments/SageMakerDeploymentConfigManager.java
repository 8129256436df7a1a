/*
 * Turns SageMaker deployment and infrastructure settings into SageMaker SDK model objects: a
 * container definition, a VPC config, a data capture config, a production variant and a blue/green
 * deployment config. It also names resources through the shared base. The constructor autowires
 * the transaction service and the connections DAO, which are needed only when data capture looks
 * up its S3 connection. Optional parts (VPC, data capture, deployment config) come back as null
 * when they are not configured.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.fs.ChrootUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.BlueGreenUpdatePolicy;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CapacitySize;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CaptureContentTypeHeader;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CaptureMode;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CaptureOption;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ContainerDefinition;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ContainerMode;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DataCaptureConfig;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DeploymentConfig;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariantServerlessConfig;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.TrafficRoutingConfig;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.VpcConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SageMakerDeploymentConfigManager extends FullyManagedAPIServiceDeploymentConfigManager {

	private final SageMakerAPIDeployment deployment;
	private final SageMakerAPIDeploymentInfra infra;

	@Autowired
	private TransactionService transactionService;
	@Autowired
	private ConnectionsDAO connectionsDAO;

	public SageMakerDeploymentConfigManager(SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, VariablesContext vc) {
		super(vc);
		this.deployment = deployment;
		this.infra = infra;
		// Injects the two fields above; getS3Connection depends on them.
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

	public String generateResourceName() {
		// Caps the name at 63 characters with prefix "dss" and separator "-", giving "dss-<id
		// part>-<millis>". Calls made in different milliseconds give different names.
		return generateDeploymentConfigName(63, DEFAULT_DSS_RESOURCE_PREFIX, DEFAULT_DSS_RESOURCE_SEPARATOR);
	}

	public ContainerDefinition getContainerDefinition(String containerImageUri) {
		// Collectors.toMap throws IllegalStateException if two environment variables share a key.
		Map<String, String> environment = getEnvironmentVariables().stream().collect(Collectors.toMap(s -> s.key, s -> s.value));
		return new ContainerDefinition()
				.withMode(ContainerMode.SingleModel)
				.withImage(containerImageUri)
				.withEnvironment(environment);
	}

	public Boolean getEnableNetworkIsolation() {
		return infra.enableNetworkIsolation;
	}

	public String getExecutionRoleArn() {
		return infra.executionRoleArn;
	}

	public VpcConfig getVpcConfig() {
		VpcConfig vpcConfig = null;

		// A config is built when either list is non-empty, and then both lists are passed, even if
		// one of them is empty.
		if (! infra.vpcConfig.securityGroupIds.isEmpty() || ! infra.vpcConfig.subnets.isEmpty()) {
			vpcConfig = new VpcConfig()
					.withSecurityGroupIds(infra.vpcConfig.securityGroupIds)
					.withSubnets(infra.vpcConfig.subnets);
		}

		return vpcConfig;
	}

	private String getFullS3Uri(EC2Connection connection) throws DKUSecurityException {
		// The base path is expanded and then placed under the connection's chroot before being
		// canonicalized.
		String basePath = getVC().expand(infra.dataCaptureConfig.s3BasePath);
		String pathInBucket = PathUtils.makeLeadingNoTrailing(PathUtils.canonical(ChrootUtils.getChrootedPath(connection.params.chroot, basePath, false)));

		// Any "." or ".." segment still present after canonicalization is refused rather than
		// passed into the URI.
		if (pathInBucket.contains("/../") || pathInBucket.contains("/./")) {
			throw new DKUSecurityException("`.` and `..` segments not permitted in S3 path").withCode(FSProviderCodes.ERR_FSPROVIDER_ILLEGAL_PATH);
		}
		return String.format("s3://%s%s", connection.params.getDefaultManagedBucket(), pathInBucket);
	}

	private EC2Connection getS3Connection(AuthCtx authCtx, String s3Connection) throws IOException, DKUSecurityException {

		// A blank connection name fails before any lookup or transaction begins.
		if (StringUtils.isBlank(s3Connection)) {
			throw new DSSIllegalArgumentException("S3 connection not specified in the infrastructure.");
		}

		EC2Connection connection;

		// The lookup and the checks run inside a read transaction that try-with-resources closes
		// on every exit, including when an exception is thrown.
		try (Transaction t = transactionService.retrieveOrBeginRead()) {
			connection = connectionsDAO.getMandatoryConnectionAs(authCtx, s3Connection, EC2Connection.class);
			if (!connection.isFreelyUsableBy(authCtx)) {
				throw new DKUSecurityException("User is not allowed to access connection " + s3Connection);
			}
			// getFullS3Uri builds the destination from this default bucket, so the bucket must be
			// set before a URI can be formed.
			if (StringUtils.isBlank(connection.params.getDefaultManagedBucket())) {
				throw new DSSIllegalArgumentException("S3 Connection used for data capture must have a default bucket for managed datasets and folders.");
			}
		}

		return connection;
	}

	public DataCaptureConfig getDataCaptureConfig(AuthCtx authCtx) throws  IOException, DKUSecurityException {

		DataCaptureConfig dataCaptureConfig = null;

		// When capture is disabled, the method returns null without touching any connection.
		if (infra.dataCaptureConfig.isEnabled()) {

			logger.debugV("Data capture enabled for infrastructure %s. Configuring it for deployment %s.", infra.id, deployment.id);

			// The connection is resolved first, so access or bucket errors are thrown before any
			// part of the config is built.
			EC2Connection connection = getS3Connection(authCtx, infra.dataCaptureConfig.s3Connection);

			List<CaptureOption> captureOptions = new ArrayList<>();
			// Each capture mode is added only when its flag is set; with both flags off, the
			// options list stays empty.
			if (infra.dataCaptureConfig.captureInput) {
				captureOptions.add(new CaptureOption().withCaptureMode(CaptureMode.Input));
			}
			if (infra.dataCaptureConfig.captureOutput) {
				captureOptions.add(new CaptureOption().withCaptureMode(CaptureMode.Output));
			}

			// The content type header is always attached, but its CSV and JSON lists are set only
			// when non-empty.
			CaptureContentTypeHeader captureContentTypeHeader = new CaptureContentTypeHeader();
			if (!infra.dataCaptureConfig.captureContentTypeHeader.csvContentTypes.isEmpty()) {
				captureContentTypeHeader.withCsvContentTypes(infra.dataCaptureConfig.captureContentTypeHeader.csvContentTypes);
			}
			if (!infra.dataCaptureConfig.captureContentTypeHeader.jsonContentTypes.isEmpty()) {
				captureContentTypeHeader.withJsonContentTypes(infra.dataCaptureConfig.captureContentTypeHeader.jsonContentTypes);
			}
			dataCaptureConfig = new DataCaptureConfig()
					.withEnableCapture(true)
					.withInitialSamplingPercentage(infra.dataCaptureConfig.initialSamplingPercentage)
					.withCaptureOptions(captureOptions)
					.withDestinationS3Uri(getFullS3Uri(connection))
					.withCaptureContentTypeHeader(captureContentTypeHeader);

			String kmsKeyid = infra.dataCaptureConfig.kmsKeyId;
			// A KMS key is set only when it is non-blank.
			if (StringUtils.isNotBlank(kmsKeyid)) {
				dataCaptureConfig.withKmsKeyId(kmsKeyid);
			}

		} else {
			logger.debugV("Data capture is not enabled for infrastructure %s.", infra.id);
		}

		return dataCaptureConfig;

	}

	public ProductionVariant getProductionVariant(String modelName) {

		// The variant takes the model's name and a weight of 1.0.
		ProductionVariant productionVariant = new ProductionVariant()
				.withModelName(modelName)
				.withVariantName(modelName)
				.withInitialVariantWeight(1.0f);

		// equals is called on the constant, so a null endpoint type does not throw and goes to the
		// serverless branch, as does any type other than REAL_TIME.
		if (AbstractFullyManagedAPIDeploymentInfra.EndpointType.REAL_TIME.equals(infra.endpointType)) {
			SageMakerAPIDeploymentInfra.RealTimeConfig realTimeConfig = deployment.getRealTimeConfig(infra);
			productionVariant
					.withContainerStartupHealthCheckTimeoutInSeconds(realTimeConfig.containerStartupHealthCheckTimeoutInSeconds)
					.withInitialInstanceCount(realTimeConfig.initialInstanceCount)
					.withInstanceType(realTimeConfig.instanceType);
		} else { // serverless
			SageMakerAPIDeploymentInfra.ServerlessConfig serverlessConfig = deployment.getServerlessConfig(infra);
			ProductionVariantServerlessConfig productionVariantServerlessConfig = new ProductionVariantServerlessConfig()
					.withMaxConcurrency(serverlessConfig.maxConcurrency)
					.withMemorySizeInMB(serverlessConfig.memorySizeInMB);
			productionVariant.withServerlessConfig(productionVariantServerlessConfig);
		}

		return productionVariant;
	}


	public String getKmsKeyId() {
		// A missing key becomes "".
		return (String) ObjectUtils.defaultIfNull(infra.kmsKeyId, "");
	}

	public DeploymentConfig getDeploymentConfig() {
		BlueGreenUpdatePolicy blueGreenUpdatePolicy = null;
		
		// A blue/green policy is built only when a routing type is set; otherwise the method
		// returns null.
		if (StringUtils.isNotBlank(infra.blueGreenUpdatePolicy.trafficRoutingConfig.type)) {
			TrafficRoutingConfig trafficRoutingConfig = new TrafficRoutingConfig()
					.withType(infra.blueGreenUpdatePolicy.trafficRoutingConfig.type)
					.withWaitIntervalInSeconds(infra.blueGreenUpdatePolicy.trafficRoutingConfig.waitIntervalInSeconds);

			CapacitySize capacitySize = new CapacitySize()
					.withType(infra.blueGreenUpdatePolicy.trafficRoutingConfig.capacitySize.type)
					.withValue(infra.blueGreenUpdatePolicy.trafficRoutingConfig.capacitySize.value);

			// The capacity size is always built but is attached only for CANARY (as the canary
			// size) and LINEAR (as the step size). ALL_AT_ONCE, and any type not listed, leave it
			// off.
			switch (trafficRoutingConfig.getType()) {
				case "ALL_AT_ONCE":
					break;
				case "CANARY":
					trafficRoutingConfig.withCanarySize(capacitySize);
					break;
				case "LINEAR":
					trafficRoutingConfig.withLinearStepSize(capacitySize);
					break;
			}

			blueGreenUpdatePolicy = new BlueGreenUpdatePolicy()
					.withMaximumExecutionTimeoutInSeconds(infra.blueGreenUpdatePolicy.maximumExecutionTimeoutInSeconds)
					.withTerminationWaitInSeconds(infra.blueGreenUpdatePolicy.terminationWaitInSeconds)
					.withTrafficRoutingConfiguration(trafficRoutingConfig);
		}

		return (Objects.nonNull(blueGreenUpdatePolicy)) ? new DeploymentConfig().withBlueGreenUpdatePolicy(blueGreenUpdatePolicy) : null;
	}

	/**
	 * Used by getDataCaptureConfig to log whether data capture is enabled.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.sagemaker.config-manager");
}
