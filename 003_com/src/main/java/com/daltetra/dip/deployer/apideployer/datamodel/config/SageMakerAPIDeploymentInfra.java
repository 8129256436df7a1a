/*
 * Holds the saved settings of an API deployment infrastructure whose endpoints run on Amazon
 * SageMaker, in real-time or serverless mode. Nested classes group the endpoint settings: instance
 * sizing, serverless capacity, VPC placement, blue/green update rollout and data capture. Both
 * constructors set the image pre-push mode to ECR, trySetDefaultValues_NT fills the region from
 * the configured default, and getInfraManager wraps this object in a SageMakerInfraManager. On
 * save, verifyFields runs the inherited checks first, then holds region and mode fixed while
 * deployments use this infra, and then validates the region name.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.deployer.apideployer.infra.SageMakerInfraManager;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerInputValidator;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariantInstanceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class SageMakerAPIDeploymentInfra extends AbstractFullyManagedAPIDeploymentInfra {

    /**
     * Returned by getEndpointType. While a deployment uses this infra, verifyFields compares it
     * with the previous value under the label "Mode".
     */
    public EndpointType endpointType = EndpointType.REAL_TIME;
    public String awsRegion;
    public String executionRoleArn;
    public String kmsKeyId;
    /**
     * Both configs are always allocated, whatever the endpoint type, so either one can be read or
     * edited without a null check.
     */
    public @NonNull RealTimeConfig realTimeConfig = new RealTimeConfig();
    public @NonNull ServerlessConfig serverlessConfig = new ServerlessConfig();
    public Boolean enableNetworkIsolation = false;
    public VPCConfig vpcConfig = new VPCConfig();
    public BlueGreenUpdatePolicy blueGreenUpdatePolicy = new BlueGreenUpdatePolicy();
    public DataCaptureConfig dataCaptureConfig = new DataCaptureConfig();
    public boolean allowOverrideEndpointName = false;

    /**
     * Both constructors set the same ECR pre-push mode, so an infra created through either one
     * starts with identical image push settings.
     */
    private SageMakerAPIDeploymentInfra() {
        setPrepushMode(ImagePushConfig.ImagePrepushHookMode.ECR);
    }

    SageMakerAPIDeploymentInfra(String infraName, String status, String owner, GovernCheckPolicy initialGovernCheckPolicy) {
        super(infraName, status, owner, initialGovernCheckPolicy);
        setPrepushMode(ImagePushConfig.ImagePrepushHookMode.ECR);
    }

    @Override
    public EndpointType getEndpointType() {
        return endpointType;
    }

    @Override
    public AbstractDeploymentInfra.InfraType getInfraType() {
        return InfraType.SAGEMAKER;
    }

    @Override
    public void trySetDefaultValues_NT() {
        // Overwrites awsRegion unconditionally, so a region that was already chosen is replaced by
        // the configured default as well.
        awsRegion = SageMakerUtils.getDefaultConfiguredRegion_NT();
    }

    @Override
    public ApiNodeInfraManager getInfraManager(DKULogger logger) {
        // The logger argument is ignored here. The manager receives only this infra object.
        return new SageMakerInfraManager(this);
    }

    /**
     * Sizing for real-time endpoints. The defaults are one instance of type ML_M5_XLARGE, stored
     * in the SDK enum's string form, and no startup health-check timeout.
     */
    public static class RealTimeConfig {
        public String instanceType = ProductionVariantInstanceType.ML_M5_XLARGE.toString();
        public Integer initialInstanceCount = 1;
        public Integer containerStartupHealthCheckTimeoutInSeconds;

        /**
         * Value equality over all three fields, matching hashCode below. A null field equals only
         * a null field, through Objects.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RealTimeConfig that = (RealTimeConfig) o;
            return Objects.equals(instanceType, that.instanceType)
                    && Objects.equals(initialInstanceCount, that.initialInstanceCount)
                    && Objects.equals(containerStartupHealthCheckTimeoutInSeconds, that.containerStartupHealthCheckTimeoutInSeconds);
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
     * Capacity for serverless endpoints. Defaults are a maximum concurrency of 5 and 6144 MB of
     * memory, which is 6 × 1024 MB.
     */
    public static class ServerlessConfig {
        public Integer maxConcurrency = 5;
        public Integer memorySizeInMB = 6144;

        /**
         * Value equality over both fields, consistent with hashCode. Unlike the other nested
         * settings classes, only RealTimeConfig and ServerlessConfig define equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ServerlessConfig that = (ServerlessConfig) o;
            return Objects.equals(maxConcurrency, that.maxConcurrency)
                    && Objects.equals(memorySizeInMB, that.memorySizeInMB);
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

    /**
     * Both lists start empty rather than null, so callers can iterate or append without checks.
     */
    public static class VPCConfig {
        public List<String> securityGroupIds = new ArrayList<>();
        public List<String> subnets = new ArrayList<>();
    }

    public static class CapacitySize {
        public String type;
        public Integer value;
    }

    /**
     * Nested in BlueGreenUpdatePolicy. Its capacitySize is preallocated, while type and
     * waitIntervalInSeconds start null.
     */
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

    public static class CaptureContentTypeHeader {
        public List<String> csvContentTypes = new ArrayList<>();
        public List<String> jsonContentTypes = new ArrayList<>();
    }

    /**
     * Data capture settings. Sampling starts at 100 percent, and capture counts as enabled when
     * either direction is switched on.
     */
    public static class DataCaptureConfig {
        public boolean captureInput = false;
        public boolean captureOutput = false;
        public CaptureContentTypeHeader captureContentTypeHeader = new CaptureContentTypeHeader();
        public String s3Connection;
        public String s3BasePath = "";
        public Integer initialSamplingPercentage = 100;
        public String kmsKeyId;

        /**
         * For example, captureInput false and captureOutput true gives true. Only both false
         * disables capture.
         */
        public boolean isEnabled() {
            return captureInput || captureOutput;
        }
    }

    @Override
    public void verifyFields(AuthCtx authCtx, AbstractDeploymentInfra oldAbstractInfra) throws IOException {
        super.verifyFields(authCtx, oldAbstractInfra);
        APIServiceDeploymentsService apiServiceDeploymentsService = SpringUtils.getBean(APIServiceDeploymentsService.class);
        if (oldAbstractInfra instanceof SageMakerAPIDeploymentInfra) {
            // Fields are only checked against the old infra when deployments already use this infra
            if (apiServiceDeploymentsService.hasDeploymentForInfra(this.id)) {
                SageMakerAPIDeploymentInfra oldSageMakerInfra = (SageMakerAPIDeploymentInfra) oldAbstractInfra;
                // Only region and mode are frozen here. Sizing, network and capture settings may
                // still change while deployments exist.
                verifyFieldExistingDeployments(oldSageMakerInfra.awsRegion, awsRegion, "AWS Region");
                verifyFieldExistingDeployments(oldSageMakerInfra.endpointType, endpointType, "Mode");
            }

            // This check runs whenever the old infra is a SageMaker one, even if no deployment
            // uses this infra yet.
            SageMakerInputValidator.validateRegionName(awsRegion);
        } else {
            // An old infra of any other type is rejected, so an infra cannot change type through
            // an update.
            throw ErrorContext.iaef("Old infra with id %s is not a SageMaker infra.", oldAbstractInfra.id);
        }
    }
}
