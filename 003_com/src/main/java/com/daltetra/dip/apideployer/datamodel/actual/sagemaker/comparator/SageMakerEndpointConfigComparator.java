/*
 * Compares a stored SageMaker endpoint config with a deployed one and reports where they differ.
 * The stored config is fixed at construction and every method takes the deployed config as its
 * argument. isOutOfSync gives one yes-or-no answer: it runs a chain of checks and the first
 * mismatch decides. reportOutOfSyncFields instead gathers a readable message for every differing
 * field. It does this by joining the KMS key check, the production variant report, the data
 * capture report and the tag reports into one set. Only the first production variant on either
 * side is ever looked at.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker.comparator;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.apideployer.datamodel.actual.common.DeploymentResourceComparator;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerEndpointConfig;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.SageMakerModel;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CaptureMode;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.CaptureOption;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DataCaptureConfig;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointConfigResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.ProductionVariant;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Each instance is bound to one stored endpoint config, so comparing another stored config needs a
 * new comparator.
 */
public class SageMakerEndpointConfigComparator extends AbstractFullyManagedResourceWithTagsComparator {

    /**
     * Stored side of every comparison; its resourceDescription and tags are read by every method
     * below.
     */
    @Nonnull private final SageMakerEndpointConfig endpointConfig;

    public SageMakerEndpointConfigComparator(@Nonnull SageMakerEndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    @Override
    public Map<String, String> getStoredTags() {
        // Returns the stored config's own tags map reference, which the tag report calls in
        // reportOutOfSyncFields compare against the deployed tags.
        return endpointConfig.tags;
    }

    /**
     * Returns true when the deployed config or model differs from what is stored. It returns
     * false, meaning in sync, when the deployed config is null or when either side has no resource
     * description.
     */
    public boolean isOutOfSync(SageMakerEndpointConfig deployedEndpointConfig, SageMakerModel deployedModel) {
        boolean outOfSync = false;
        if (Objects.nonNull(deployedEndpointConfig) && deployedEndpointConfig.resourceDescription.isPresent() && endpointConfig.resourceDescription.isPresent()) {
            // Only the object returned by JSON.deepCopy has its volume size changed below; the
            // later equality checks read that object, not endpointConfig's description.
            DescribeEndpointConfigResult storedEndpointConfigDescription = JSON.deepCopy(endpointConfig.resourceDescription.get());
            DescribeEndpointConfigResult deployedEndpointConfigDescription = deployedEndpointConfig.resourceDescription.get();
            // Only index 0 of each production variant list is used for the serverless adjustment.
            ProductionVariant deployedProductionVariant = deployedEndpointConfigDescription.getProductionVariants().get(0);
            ProductionVariant storedProductionVariant = storedEndpointConfigDescription.getProductionVariants().get(0);
            // For serverless deployments, the volume size is not compared: the copied stored variant takes the deployed value
            if (endpointConfig.resourceDescription.get().getProductionVariants().get(0).getServerlessConfig() != null) {
                Integer deployedVolumeSizeInGB = deployedProductionVariant.getVolumeSizeInGB();
                storedProductionVariant.withVolumeSizeInGB(deployedVolumeSizeInGB);
            }

            // The checks run in a fixed order and only the first mismatch is seen. This first one
            // compares the deployed variant with the deployed model, so the stored side plays no
            // part in it.
            if (!StringUtils.equalsOrBothBlank(deployedProductionVariant.getModelName(), deployedModel.name)) { //deployed variant does not point to the given deployed model
                outOfSync = true;
            } else if (!StringUtils.equalsOrBothBlank(storedEndpointConfigDescription.getEndpointConfigName(), deployedEndpointConfigDescription.getEndpointConfigName())) {
                outOfSync = true;
            } else if (!StringUtils.equalsOrBothBlank(ObjectUtils.defaultIfNull(storedEndpointConfigDescription.getKmsKeyId(), ""),
                    ObjectUtils.defaultIfNull(deployedEndpointConfigDescription.getKmsKeyId(), ""))) {
                // Null KMS key ids are mapped to empty strings before comparison, so a null id on
                // one side and an empty id on the other count as the same.
                outOfSync = true;
            } else if (!Objects.equals(storedEndpointConfigDescription.getProductionVariants(), deployedEndpointConfigDescription.getProductionVariants())) {
                // This compares the whole variant lists with equals, so any variant field can
                // cause a mismatch, including the volume size unless it was overwritten above.
                outOfSync = true;
            } else {
                // Reached only when every earlier check passed; a null data capture config on both
                // sides compares equal here.
                outOfSync = !Objects.equals(storedEndpointConfigDescription.getDataCaptureConfig(), deployedEndpointConfigDescription.getDataCaptureConfig());
            }
        }
        // Stays false when the guard at the top fails, so missing data reads as in sync rather
        // than out of sync.
        return outOfSync;
    }

    /**
     * Which fields are compared depends only on whether the stored variant has a serverless
     * config. For example, a stored MaxConcurrency of 5 against a deployed variant with no
     * serverless config gives a "Max concurrency" message with null and 5.
     */
    private Set<String> reportOutOfSyncProductionVariantFields(SageMakerEndpointConfig deployedEndpointConfig) {
        Set<String> outOfSyncFields = new HashSet<>();
        if (endpointConfig.resourceDescription.isPresent() && deployedEndpointConfig.resourceDescription.isPresent()) {
            DescribeEndpointConfigResult storedEndpointConfigDescription = endpointConfig.resourceDescription.get();
            DescribeEndpointConfigResult deployedEndpointConfigDescription = deployedEndpointConfig.resourceDescription.get();
            ProductionVariant deployedProductionVariant = deployedEndpointConfigDescription.getProductionVariants().get(0);
            ProductionVariant storedProductionVariant = storedEndpointConfigDescription.getProductionVariants().get(0);

            if (storedProductionVariant.getServerlessConfig() != null) { //serverless
                // When the stored variant is serverless and the deployed variant has no
                // serverless config, the deployed values read as null.
                Integer deployedMaxConcurrency = deployedProductionVariant.getServerlessConfig() != null ? deployedProductionVariant.getServerlessConfig().getMaxConcurrency() : null;
                Integer storedMaxConcurrency = storedProductionVariant.getServerlessConfig().getMaxConcurrency();
                if (!Objects.equals(deployedMaxConcurrency, storedMaxConcurrency)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Max concurrency", deployedMaxConcurrency, storedMaxConcurrency));
                }
                // The deployed memory size goes through the same null handling as max concurrency.
                Integer deployedMemorySize = deployedProductionVariant.getServerlessConfig() != null ? deployedProductionVariant.getServerlessConfig().getMemorySizeInMB() : null;
                Integer storedMemorySize = storedProductionVariant.getServerlessConfig().getMemorySizeInMB();
                if (!Objects.equals(deployedMemorySize, storedMemorySize)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Memory size in MB", deployedMemorySize, storedMemorySize));
                }
            } else { //provisioned
                // For provisioned variants, only the instance type, initial instance count and
                // startup health check timeout are reported; serverless settings on the deployed
                // side are ignored.
                String deployedInstanceType = deployedProductionVariant.getInstanceType();
                String storedInstanceType = storedProductionVariant.getInstanceType();
                if (!StringUtils.equalsOrBothBlank(deployedInstanceType, storedInstanceType)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Instance type", deployedInstanceType, storedInstanceType));
                }
                // Objects.equals treats two null counts as matching, while a null on only one side
                // is reported.
                Integer deployedInitialInstanceCount = deployedProductionVariant.getInitialInstanceCount();
                Integer storedInitialInstanceCount = storedProductionVariant.getInitialInstanceCount();
                if (!Objects.equals(deployedInitialInstanceCount, storedInitialInstanceCount)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Initial instance count", deployedInitialInstanceCount, storedInitialInstanceCount));
                }
                Integer deployedStartupHealthCheck = deployedProductionVariant.getContainerStartupHealthCheckTimeoutInSeconds();
                Integer storedStartupHealthCheck = storedProductionVariant.getContainerStartupHealthCheckTimeoutInSeconds();
                if (!Objects.equals(deployedStartupHealthCheck, storedStartupHealthCheck)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Startup health check timeout", deployedStartupHealthCheck, storedStartupHealthCheck));
                }
            }
        }
        return outOfSyncFields;
    }

    /**
     * Reports data capture differences. A config that is present counts as enabled, and the
     * detailed fields are compared only when both sides have one.
     */
    private Set<String> reportOutOfSyncDataCaptureFields(SageMakerEndpointConfig deployedEndpointConfig) {
        Set<String> outOfSyncFields = new HashSet<>();
        if (endpointConfig.resourceDescription.isPresent() && deployedEndpointConfig.resourceDescription.isPresent()) {
            DescribeEndpointConfigResult storedEndpointConfigDescription = endpointConfig.resourceDescription.get();
            DescribeEndpointConfigResult deployedEndpointConfigDescription = deployedEndpointConfig.resourceDescription.get();
            DataCaptureConfig storedDataCapture = storedEndpointConfigDescription.getDataCaptureConfig();
            DataCaptureConfig deployedDataCapture = deployedEndpointConfigDescription.getDataCaptureConfig();
            boolean deployedDataCaptureIsEnabled = deployedDataCapture != null;
            boolean storedDataCaptureIsEnabled = storedDataCapture != null;

            // When both sides have a config, each sub-field below is checked on its own and each
            // mismatch adds its own message.
            if (storedDataCaptureIsEnabled && deployedDataCaptureIsEnabled) {
                // Capture data input
                boolean deployedCaptureInput = deployedDataCapture.getCaptureOptions().contains(new CaptureOption().withCaptureMode(CaptureMode.Input));
                // contains() uses CaptureOption equality, so an option matches only if it equals
                // an option that has nothing set but this capture mode.
                boolean storedCaptureInput = storedDataCapture.getCaptureOptions().contains(new CaptureOption().withCaptureMode(CaptureMode.Input));
                // For example, deployed options [Input] against stored options [Input, Output]
                // pass this check, but the output check below then reports false against true.
                if (deployedCaptureInput != storedCaptureInput) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capture input data", deployedCaptureInput, storedCaptureInput));
                }
                // Capture data output
                boolean deployedCaptureOutput = deployedDataCapture.getCaptureOptions().contains(new CaptureOption().withCaptureMode(CaptureMode.Output));
                boolean storedCaptureOutput = storedDataCapture.getCaptureOptions().contains(new CaptureOption().withCaptureMode(CaptureMode.Output));
                if (deployedCaptureOutput != storedCaptureOutput) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capture output data", deployedCaptureOutput, storedCaptureOutput));
                }
                // Destination S3 URI
                String storedDestinationS3Uri = storedDataCapture.getDestinationS3Uri();
                String deployedDestinationS3Uri = deployedDataCapture.getDestinationS3Uri();
                if (!StringUtils.equalsOrBothBlank(deployedDestinationS3Uri, storedDestinationS3Uri)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Connection fields or S3 Base path", deployedDestinationS3Uri, storedDestinationS3Uri));
                }
                // KMS Key ID for data capture
                String deployedDataCaptureKmsKeyId = ObjectUtils.defaultIfNull(deployedDataCapture.getKmsKeyId(), "");
                String storedDataCaptureKmsKeyId = ObjectUtils.defaultIfNull(storedDataCapture.getKmsKeyId(), "");
                if (!StringUtils.equalsOrBothBlank(deployedDataCaptureKmsKeyId, storedDataCaptureKmsKeyId)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Data capture AWS KMS Key", deployedDataCaptureKmsKeyId, storedDataCaptureKmsKeyId));
                }
                // Sampling percentage
                Integer deployedInitialSamplingPercentage = deployedDataCapture.getInitialSamplingPercentage();
                Integer storedInitialSamplingPercentage = storedDataCapture.getInitialSamplingPercentage();
                if (!Objects.equals(deployedInitialSamplingPercentage, storedInitialSamplingPercentage)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Initial sampling percentage", deployedInitialSamplingPercentage, storedInitialSamplingPercentage));
                }
                // CSV content types
                Set<String> deployedCsvContentTypes = new HashSet<>();
                Set<String> storedCsvContentTypes = new HashSet<>();
                if (deployedDataCapture.getCaptureContentTypeHeader().getCsvContentTypes() != null) {
                    deployedCsvContentTypes = new HashSet<>(deployedDataCapture.getCaptureContentTypeHeader().getCsvContentTypes());
                }
                if (storedDataCapture.getCaptureContentTypeHeader().getCsvContentTypes() != null) {
                    storedCsvContentTypes = new HashSet<>(storedDataCapture.getCaptureContentTypeHeader().getCsvContentTypes());
                }
                if (!Objects.equals(deployedCsvContentTypes, storedCsvContentTypes)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capture CSV type headers", deployedCsvContentTypes, storedCsvContentTypes));
                }
                // JSON content types
                Set<String> deployedJsonContentTypes = new HashSet<>();
                Set<String> storedJsonContentTypes = new HashSet<>();
                if (deployedDataCapture.getCaptureContentTypeHeader().getJsonContentTypes() != null) {
                    deployedJsonContentTypes = new HashSet<>(deployedDataCapture.getCaptureContentTypeHeader().getJsonContentTypes());
                }
                if (storedDataCapture.getCaptureContentTypeHeader().getJsonContentTypes() != null) {
                    storedJsonContentTypes = new HashSet<>(storedDataCapture.getCaptureContentTypeHeader().getJsonContentTypes());
                }
                if (!Objects.equals(deployedJsonContentTypes, storedJsonContentTypes)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capture JSON type headers", deployedJsonContentTypes, storedJsonContentTypes));
                }
            } else if (deployedDataCaptureIsEnabled != storedDataCaptureIsEnabled) {
                // Exactly one side has data capture, so only the enabled flags are reported, for
                // example deployed false against stored true; when neither side has it, nothing is
                // reported.
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Enable data capture options", deployedDataCaptureIsEnabled, storedDataCaptureIsEnabled));
            }
        }
        return outOfSyncFields;
    }

    /**
     * Returns an empty set when either description is absent. The messages go into a HashSet, so
     * their order is not kept and identical messages collapse into one.
     */
    public Set<String> reportOutOfSyncFields(SageMakerEndpointConfig deployedEndpointConfig) {
        Set<String> outOfSyncFields = new HashSet<>();
        if (endpointConfig.resourceDescription.isPresent() && deployedEndpointConfig.resourceDescription.isPresent()) {
            DescribeEndpointConfigResult storedEndpointConfigDescription = endpointConfig.resourceDescription.get();
            DescribeEndpointConfigResult deployedEndpointConfigDescription = deployedEndpointConfig.resourceDescription.get();

            // KMS Key ID for instance volume
            String storedKmsKeyId = ObjectUtils.defaultIfNull(storedEndpointConfigDescription.getKmsKeyId(), "");
            String deployedKmsKeyId = ObjectUtils.defaultIfNull(deployedEndpointConfigDescription.getKmsKeyId(), "");
            if (!StringUtils.equalsOrBothBlank(deployedKmsKeyId, storedKmsKeyId)) {
                // This is the only top-level description field compared directly here; the rest
                // goes through the helper reports below.
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("AWS KMS Key for instance volume", deployedKmsKeyId, storedKmsKeyId));
            }

            // The helper reports re-check that both descriptions are present and add their
            // messages to the same set.
            outOfSyncFields.addAll(reportOutOfSyncProductionVariantFields(deployedEndpointConfig));
            outOfSyncFields.addAll(reportOutOfSyncDataCaptureFields(deployedEndpointConfig));

            // tags
            outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedEndpointConfig.tags));
            // The tag reports compare against deployedEndpointConfig.tags whether or not the
            // descriptions differ.
            outOfSyncFields.addAll(reportMissingDSSTags(deployedEndpointConfig.tags));
        }
        return outOfSyncFields;
    }

}
