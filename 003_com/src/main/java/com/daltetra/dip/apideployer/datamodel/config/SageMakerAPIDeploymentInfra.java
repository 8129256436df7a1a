package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.apideployer.infra.SageMakerInfraManager;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerInputValidator;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariantInstanceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Infra settings for SageMaker endpoints. Both constructors set the ECR pre-push mode, so images
 * are pushed before an endpoint is created or updated.
 */
public class SageMakerAPIDeploymentInfra extends AbstractFullyManagedAPIDeploymentInfra {
    /** The AWS region name that the endpoint will be deployed to */
    public String awsRegion;

    /**
     * The ARN of the IAM role that SageMaker uses to get the image container
     * and the artifact from the S3 bucket
     */
    public String executionRoleArn;

    /**
     * Settings of a serverless endpoint
     */
    public static class ServerlessConfig {
        public Integer maxConcurrency = 5;
        public Integer memorySizeInMB = 6144;
		/**
		 * Equality is by value over both fields, and null equals null. Keep equals, hashCode and
		 * toString in step when adding a field.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ServerlessConfig that = (ServerlessConfig) o;
			return Objects.equals(maxConcurrency, that.maxConcurrency) && Objects.equals(memorySizeInMB, that.memorySizeInMB);
		}
		@Override
		public int hashCode() {
			return Objects.hash(maxConcurrency, memorySizeInMB);
		}
		@Override
		public String toString() {
			return "ServerlessConfig{" +
					"maxConcurrency=" + maxConcurrency +
					", memorySizeInMB=" + memorySizeInMB +
					'}';
		}
    }

	/** Serverless or real time */
	public EndpointType endpointType = EndpointType.REAL_TIME;

	/**
	 * The identifier of the AWS KMS key that SageMaker uses to encrypt the model
	 * artifacts at rest using Amazon S3 server-side encryption.
	 * <p>
	 * The KMSKey can be specified using its ID, ARN, alias name, or alias ARN.
	 * When using an alias name, prefix it with "alias/".
	 * <p>
	 * If you don't provide a KMS key ID, SageMaker uses the default KMS key for
	 * Amazon S3 for your role's account.
	 */
	public String kmsKeyId;

	/** Configuration used when {@link #endpointType} is {@link EndpointType#REAL_TIME}  */
	@Nonnull
	public RealTimeConfig realTimeConfig = new RealTimeConfig();
	/** Configuration used when {@link #endpointType} is {@link EndpointType#SERVERLESS}  */
	@Nonnull
	public ServerlessConfig serverlessConfig = new ServerlessConfig();

	/**
	 * Whether the deployment should be isolated from network access with no outbound network calls
	 */
	public Boolean enableNetworkIsolation = false;

	/**
	 * Configuration related to the custom VPC which will be used for SageMaker deployed endpoint
	 */
	public static class VPCConfig {
		/**
		 * The VPC security group IDs, in the form sg-xxxxxxxx.
		 * <p>
		 * <b>AWS documentation:</b> The VPC security group IDs. IDs have the form sg-xxxxxxxx.
		 * Specify the security groups for the VPC that is specified in the Subnets field.
		 * </p>
		 */
		public List<String> securityGroupIds = new ArrayList<>();
		/**
		 * <p>
		 * <b>AWS documentation:</b> The ID of the subnets in the VPC to which you want to connect your training job or model.
		 * For information about the availability of specific instance types, see Supported Instance Types and Availability Zones.
		 * </p>
		 */
		public List<String> subnets = new ArrayList<>();
	}
	/**
	 * If not null, the SageMaker deployed endpoint will run in a custom VPC having security groups and subnets
	 * specified in this configuration.
	 * <p>
	 * N.B.: the IAM role {@link #executionRoleArn} needs permissions to access resources in this VPC.
	 */
	public VPCConfig vpcConfig = new VPCConfig();

	public static class CapacitySize {
		public String type;
		public Integer value;
	}

	public static class TrafficRoutingConfig {
		public String type;
		public CapacitySize capacitySize = new CapacitySize();
		public Integer waitIntervalInSeconds;
	}

	public static class BlueGreenUpdatePolicy {
		
		public Integer maximumExecutionTimeoutInSeconds;
		public Integer terminationWaitInSeconds;
		public TrafficRoutingConfig trafficRoutingConfig = new TrafficRoutingConfig();

	}
	/** Blue/green policy used when updating the endpoint */
	public BlueGreenUpdatePolicy blueGreenUpdatePolicy = new BlueGreenUpdatePolicy();

	/**
	 * Content types that are captured as CSV or as JSON
	 */
	public static class CaptureContentTypeHeader {
		public List<String> csvContentTypes = new ArrayList<>();
		public List<String> jsonContentTypes = new ArrayList<>();
	}

	/**
	 * Configuration relative to persistence of data sent to / received from the deployment
	 * to a S3 bucket
	 */
	public static class DataCaptureConfig {

		/**
		 * This is derived, not stored. Capture counts as off when both flags are false, even if
		 * the S3 connection and path are filled in.
		 */
		public boolean isEnabled(){
			// if one of the capture is enabled then data capture is enabled
			return this.captureInput || this.captureOutput;
		};

		/**
		 * Capture the input of the model
		 */
		public boolean captureInput = false;

		/**
		 * Capture also the output of the model
		 */
		public boolean captureOutput = false;

		public CaptureContentTypeHeader captureContentTypeHeader = new CaptureContentTypeHeader();
		public String s3Connection;
		public String s3BasePath = "";
		public Integer initialSamplingPercentage = 100;
		public String kmsKeyId;
	}
	public DataCaptureConfig dataCaptureConfig = new DataCaptureConfig();

	/**
	 * Settings of a real-time endpoint
	 */
	public static class RealTimeConfig {
		/**
		 * The ML compute instance type for the initial production variant
		 */
		public String instanceType = ProductionVariantInstanceType.MlM5Xlarge.toString();
		/**
		 * Number of instances to launch initially
		 */
		public Integer initialInstanceCount = 1;
		
		public Integer containerStartupHealthCheckTimeoutInSeconds;
		
		/**
		 * All three fields take part in equality and hashing. A field added to this class must
		 * also be added here, in hashCode and in toString.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			RealTimeConfig that = (RealTimeConfig) o;
			return Objects.equals(instanceType, that.instanceType) && Objects.equals(initialInstanceCount, that.initialInstanceCount) && Objects.equals(containerStartupHealthCheckTimeoutInSeconds, that.containerStartupHealthCheckTimeoutInSeconds);
		}
		@Override
		public int hashCode() {
			return Objects.hash(instanceType, initialInstanceCount, containerStartupHealthCheckTimeoutInSeconds);
		}
		@Override
		public String toString() {
			return "RealTimeConfig{" +
					"instanceType='" + instanceType + '\'' +
					", initialInstanceCount=" + initialInstanceCount +
					", containerStartupHealthCheckTimeoutInSeconds=" + containerStartupHealthCheckTimeoutInSeconds +
					'}';
		}
	}

	/**
	 * Enable the possibility to override resources name at deployment level
	 */
	public boolean allowOverrideEndpointName = false;

	/**
	 * The no-arg constructor must set the same pre-push mode as the public one.
	 */
	private SageMakerAPIDeploymentInfra() {
		this.prePushMode = ImagePushConfig.ImagePrepushHookMode.ECR;
	}

	SageMakerAPIDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
		super(id, stage, userIdentifier, governCheckPolicy);
		this.prePushMode = ImagePushConfig.ImagePrepushHookMode.ECR;
	}

	@Override
	public EndpointType getEndpointType() {
		return endpointType;
	}

	@Override
	public InfraType getInfraType() {
		return InfraType.SAGEMAKER;
	}

	@Override
	public void trySetDefaultValues_NT() {
		// This replaces any region already set with the configured default, without checking the
		// current value.
		awsRegion = SageMakerUtils.getDefaultConfiguredRegion_NT();
	}

	@Override
	public ApiNodeInfraManager getInfraManager(DKULogger logger) {
		return new SageMakerInfraManager(this);
	}

	@Override
	public void verifyFields(AuthCtx authCtx, AbstractDeploymentInfra oldInfra) throws IOException {
		super.verifyFields(authCtx, oldInfra);
		// The service is fetched from the Spring context on each call because this is a plain
		// config object, not a bean.
		APIServiceDeploymentsService apiServiceDeploymentsService = SpringUtils.getBean(APIServiceDeploymentsService.class);
		if (oldInfra instanceof SageMakerAPIDeploymentInfra) {
			// Region and endpoint mode may only change while no deployment uses this infra.
			if (apiServiceDeploymentsService.hasDeploymentForInfra(this.id)) {
				SageMakerAPIDeploymentInfra oldSageMakerInfra = (SageMakerAPIDeploymentInfra) oldInfra;
				verifyFieldExistingDeployments(oldSageMakerInfra.awsRegion, awsRegion, "AWS Region");
				verifyFieldExistingDeployments(oldSageMakerInfra.endpointType, endpointType, "Mode");
			}
			// The region name is checked on every save, whether or not deployments exist.
			SageMakerInputValidator.validateRegionName(awsRegion);
		} else {
			throw ErrorContext.iaef("Old infra with id %s is not a SageMaker infra.", oldInfra.id);
		}
	}
}
