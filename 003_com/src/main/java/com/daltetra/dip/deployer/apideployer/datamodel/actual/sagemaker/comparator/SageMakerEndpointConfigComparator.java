/*
 * Compares a stored SageMaker endpoint config description with one read back from a deployment, in
 * two forms: a yes/no check in isOutOfSync and a set of readable difference messages from
 * reportOutOfSyncFields. Both compare only when both sides carry a resource description; otherwise
 * the check answers false and the report is empty. The report joins the top-level KMS key check,
 * the first production variant's fields, the data capture fields and the inherited tag checks into
 * one set. The stored field is never reassigned; the serverless volume alignment builds new SDK
 * objects instead.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerEndpointConfig;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerModel;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CaptureMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CaptureOption;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DataCaptureConfig;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointConfigResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.jspecify.annotations.NonNull;

/**
 * Holds one stored endpoint config for its lifetime; each public call takes the deployed config as
 * an argument.
 */
public class SageMakerEndpointConfigComparator extends AbstractFullyManagedResourceWithTagsComparator {

    /**
     * Desired side of every comparison, with the deployed side always passed in per call.
     */
    private final @NonNull SageMakerEndpointConfig endpointConfig;

    public SageMakerEndpointConfigComparator(@NonNull SageMakerEndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    /**
     * Overrides the parent hook with the stored config's own tag map.
     */
    @Override
    public Map<String, String> getStoredTags() {
        return endpointConfig.tags;
    }

    /**
     * Returns false when the deployed config is null or either description is absent. Otherwise
     * the first mismatch wins, in this order: deployed model name, config name, KMS key, whole
     * variant lists, then data capture. deployedModel is dereferenced only past the null guard, so
     * it must be non-null whenever both descriptions exist.
     */
    public boolean isOutOfSync(SageMakerEndpointConfig deployedEndpointConfig, SageMakerModel deployedModel) {
        boolean outOfSync = false;
        if (Objects.nonNull(deployedEndpointConfig) && deployedEndpointConfig.resourceDescription.isPresent() && endpointConfig.resourceDescription.isPresent()) {
            // Rebuilt so that the serverless branch below can swap in new SDK objects without
            // touching the stored description.
            DescribeEndpointConfigResponse storedEndpointConfigDescription = endpointConfig.resourceDescription.get().toBuilder().build();
            DescribeEndpointConfigResponse deployedEndpointConfigDescription = deployedEndpointConfig.resourceDescription.get();

            // get(0) throws on an empty list, so both descriptions must have at least one
            // production variant.
            final ProductionVariant deployedProductionVariant = deployedEndpointConfigDescription.productionVariants().get(0);
            final ProductionVariant storedProductionVariant = storedEndpointConfigDescription.productionVariants().get(0);

            // For serverless variants, the volume size is not compared: the stored one is aligned with the deployed one
            if (this.endpointConfig.resourceDescription.get().productionVariants().get(0).serverlessConfig() != null) {
                // Example: a stored serverless variant with a null volume size and a deployed one
                // with 10 becomes a stored copy with 10, so volume alone never breaks the list
                // equality below.
                Integer deployedVolumeSizeInGB = deployedProductionVariant.volumeSizeInGB();
                ProductionVariant updatedStoredVariant = storedProductionVariant.toBuilder()
                        .volumeSizeInGB(deployedVolumeSizeInGB)
                        .build();
                // The list is copied into an ArrayList so only index 0 is replaced; any further
                // variants keep their stored values.
                List<ProductionVariant> updatedVariants = new ArrayList<>(storedEndpointConfigDescription.productionVariants());
                updatedVariants.set(0, updatedStoredVariant);
                storedEndpointConfigDescription = storedEndpointConfigDescription.toBuilder().productionVariants(updatedVariants).build();
            }

            // Matches the deployed variant's model name against the deployed model, not the stored
            // one, so an endpoint config pointing at another model counts as out of sync.
            if (!StringUtils.equalsOrBothBlank(deployedProductionVariant.modelName(), deployedModel.name)) {
                outOfSync = true;
            } else if (!StringUtils.equalsOrBothBlank(storedEndpointConfigDescription.endpointConfigName(), deployedEndpointConfigDescription.endpointConfigName())) {
                outOfSync = true;
            } else if (!StringUtils.equalsOrBothBlank(ObjectUtils.defaultIfNull(storedEndpointConfigDescription.kmsKeyId(), ""), ObjectUtils.defaultIfNull(deployedEndpointConfigDescription.kmsKeyId(), ""))) {
                outOfSync = true;
            } else if (!Objects.equals(storedEndpointConfigDescription.productionVariants(), deployedEndpointConfigDescription.productionVariants())) {
                outOfSync = true;
            } else {
                // Reached only when every earlier check matched; a null on one side and a config
                // on the other also gives true.
                outOfSync = !Objects.equals(storedEndpointConfigDescription.dataCaptureConfig(), deployedEndpointConfigDescription.dataCaptureConfig());
            }
        }
        return outOfSync;
    }

    /**
     * Describes only the first variant. The stored variant picks the branch. In the serverless
     * branch a deployed variant without serverless config reads as null values; the other branch
     * expects both instance types to be non-null.
     */
    private Set<String> reportOutOfSyncProductionVariantFields(SageMakerEndpointConfig deployedEndpointConfig) {
        Set<String> outOfSyncFields = new HashSet<>();
        if (endpointConfig.resourceDescription.isPresent() && deployedEndpointConfig.resourceDescription.isPresent()) {
            DescribeEndpointConfigResponse storedEndpointConfigDescription = endpointConfig.resourceDescription.get();
            DescribeEndpointConfigResponse deployedEndpointConfigDescription = deployedEndpointConfig.resourceDescription.get();

            final ProductionVariant deployedProductionVariant = deployedEndpointConfigDescription.productionVariants().get(0);
            final ProductionVariant storedProductionVariant = storedEndpointConfigDescription.productionVariants().get(0);
            if (storedProductionVariant.serverlessConfig() != null) {
                // A deployed variant without serverless config yields null. Example: stored max
                // concurrency 5 against a provisioned deployed variant reports null against 5.
                Integer deployedMaxConcurrency = deployedProductionVariant.serverlessConfig() != null ? deployedProductionVariant.serverlessConfig().maxConcurrency() : null;
                Integer storedMaxConcurrency = storedProductionVariant.serverlessConfig().maxConcurrency();
                if (!Objects.equals(deployedMaxConcurrency, storedMaxConcurrency)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Max concurrency", deployedMaxConcurrency, storedMaxConcurrency));
                }

                Integer deployedMemorySize = deployedProductionVariant.serverlessConfig() != null ? deployedProductionVariant.serverlessConfig().memorySizeInMB() : null;
                Integer storedMemorySize = storedProductionVariant.serverlessConfig().memorySizeInMB();
                if (!Objects.equals(deployedMemorySize, storedMemorySize)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Memory size in MB", deployedMemorySize, storedMemorySize));
                }
            } else {
                // Volume size is not reported in this branch or the serverless one, matching the
                // volume alignment in isOutOfSync.
                String deployedInstanceType = deployedProductionVariant.instanceType().toString();
                String storedInstanceType = storedProductionVariant.instanceType().toString();
                if (!StringUtils.equalsOrBothBlank(deployedInstanceType, storedInstanceType)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Instance type", deployedInstanceType, storedInstanceType));
                }

                Integer deployedInitialInstanceCount = deployedProductionVariant.initialInstanceCount();
                Integer storedInitialInstanceCount = storedProductionVariant.initialInstanceCount();
                if (!Objects.equals(deployedInitialInstanceCount, storedInitialInstanceCount)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Initial instance count", deployedInitialInstanceCount, storedInitialInstanceCount));
                }

                // Each check adds its own message, so a single call can report all three
                // provisioned fields at once.
                Integer deployedStartupHealthCheck = deployedProductionVariant.containerStartupHealthCheckTimeoutInSeconds();
                Integer storedStartupHealthCheck = storedProductionVariant.containerStartupHealthCheckTimeoutInSeconds();
                if (!Objects.equals(deployedStartupHealthCheck, storedStartupHealthCheck)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Startup health check timeout", deployedStartupHealthCheck, storedStartupHealthCheck));
                }
            }
        }
        return outOfSyncFields;
    }

    /**
     * When both sides have data capture, each sub-field gets its own message. When exactly one
     * side has it, only the single enable message is added. When neither has it, nothing is added.
     */
    private Set<String> reportOutOfSyncDataCaptureFields(SageMakerEndpointConfig deployedEndpointConfig) {
        Set<String> outOfSyncFields = new HashSet<>();
        if (endpointConfig.resourceDescription.isPresent() && deployedEndpointConfig.resourceDescription.isPresent()) {
            DescribeEndpointConfigResponse storedEndpointConfigDescription = endpointConfig.resourceDescription.get();
            DescribeEndpointConfigResponse deployedEndpointConfigDescription = deployedEndpointConfig.resourceDescription.get();

            DataCaptureConfig storedDataCapture = storedEndpointConfigDescription.dataCaptureConfig();
            DataCaptureConfig deployedDataCapture = deployedEndpointConfigDescription.dataCaptureConfig();

            final boolean deployedDataCaptureIsEnabled = deployedDataCapture != null;
            final boolean storedDataCaptureIsEnabled = storedDataCapture != null;
            if (storedDataCaptureIsEnabled && deployedDataCaptureIsEnabled) {
                // contains relies on CaptureOption equality, so an option counts only if it equals
                // one built with just the INPUT mode set.
                boolean deployedCaptureInput = deployedDataCapture.captureOptions().contains(CaptureOption.builder().captureMode(CaptureMode.INPUT).build());
                boolean storedCaptureInput = storedDataCapture.captureOptions().contains(CaptureOption.builder().captureMode(CaptureMode.INPUT).build());
                if (deployedCaptureInput != storedCaptureInput) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capture input data", deployedCaptureInput, storedCaptureInput));
                }

                boolean deployedCaptureOutput = deployedDataCapture.captureOptions().contains(CaptureOption.builder().captureMode(CaptureMode.OUTPUT).build());
                boolean storedCaptureOutput = storedDataCapture.captureOptions().contains(CaptureOption.builder().captureMode(CaptureMode.OUTPUT).build());
                if (deployedCaptureOutput != storedCaptureOutput) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capture output data", deployedCaptureOutput, storedCaptureOutput));
                }

                String storedDestinationS3Uri = storedDataCapture.destinationS3Uri();
                String deployedDestinationS3Uri = deployedDataCapture.destinationS3Uri();
                // Both blank counts as equal, so a null URI and an empty URI give no message.
                if (!StringUtils.equalsOrBothBlank(deployedDestinationS3Uri, storedDestinationS3Uri)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Connection fields or S3 Base path", deployedDestinationS3Uri, storedDestinationS3Uri));
                }

                // Null keys become empty strings first, so a missing data capture key equals a
                // blank one.
                String deployedDataCaptureKmsKeyId = ObjectUtils.defaultIfNull(deployedDataCapture.kmsKeyId(), "");
                String storedDataCaptureKmsKeyId = ObjectUtils.defaultIfNull(storedDataCapture.kmsKeyId(), "");
                if (!StringUtils.equalsOrBothBlank(deployedDataCaptureKmsKeyId, storedDataCaptureKmsKeyId)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Data capture AWS KMS Key", deployedDataCaptureKmsKeyId, storedDataCaptureKmsKeyId));
                }

                // Objects.equals treats two nulls as equal but null against any number as a
                // difference.
                Integer deployedInitialSamplingPercentage = deployedDataCapture.initialSamplingPercentage();
                Integer storedInitialSamplingPercentage = storedDataCapture.initialSamplingPercentage();
                if (!Objects.equals(deployedInitialSamplingPercentage, storedInitialSamplingPercentage)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Initial sampling percentage", deployedInitialSamplingPercentage, storedInitialSamplingPercentage));
                }

                // Null content type lists become empty sets, and lists are compared as sets, so
                // order and duplicates are ignored. captureContentTypeHeader() is dereferenced on
                // both sides, so it must be present whenever data capture is.
                Set<String> deployedCsvContentTypes = new HashSet<>();
                Set<String> storedCsvContentTypes = new HashSet<>();
                if (deployedDataCapture.captureContentTypeHeader().csvContentTypes() != null) {
                    deployedCsvContentTypes = new HashSet<>(deployedDataCapture.captureContentTypeHeader().csvContentTypes());
                }
                if (storedDataCapture.captureContentTypeHeader().csvContentTypes() != null) {
                    storedCsvContentTypes = new HashSet<>(storedDataCapture.captureContentTypeHeader().csvContentTypes());
                }
                if (!Objects.equals(deployedCsvContentTypes, storedCsvContentTypes)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capture CSV type headers", deployedCsvContentTypes, storedCsvContentTypes));
                }

                // Same set rules as the CSV check: null equals empty, and order does not matter.
                Set<String> deployedJsonContentTypes = new HashSet<>();
                Set<String> storedJsonContentTypes = new HashSet<>();
                if (deployedDataCapture.captureContentTypeHeader().jsonContentTypes() != null) {
                    deployedJsonContentTypes = new HashSet<>(deployedDataCapture.captureContentTypeHeader().jsonContentTypes());
                }
                if (storedDataCapture.captureContentTypeHeader().jsonContentTypes() != null) {
                    storedJsonContentTypes = new HashSet<>(storedDataCapture.captureContentTypeHeader().jsonContentTypes());
                }
                if (!Objects.equals(deployedJsonContentTypes, storedJsonContentTypes)) {
                    outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Capture JSON type headers", deployedJsonContentTypes, storedJsonContentTypes));
                }
            } else if (deployedDataCaptureIsEnabled != storedDataCaptureIsEnabled) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Enable data capture options", deployedDataCaptureIsEnabled, storedDataCaptureIsEnabled));
            }
        }
        return outOfSyncFields;
    }

    /**
     * Unlike isOutOfSync, this reports neither model name nor config name, and it dereferences
     * deployedEndpointConfig without a null check. Messages go into a set, so identical messages
     * from different parts collapse into one.
     */
    public Set<String> reportOutOfSyncFields(SageMakerEndpointConfig deployedEndpointConfig) {
        Set<String> outOfSyncFields = new HashSet<>();
        if  (endpointConfig.resourceDescription.isPresent() && deployedEndpointConfig.resourceDescription.isPresent()) {
            DescribeEndpointConfigResponse storedEndpointConfigDescription = endpointConfig.resourceDescription.get();
            DescribeEndpointConfigResponse deployedEndpointConfigDescription = deployedEndpointConfig.resourceDescription.get();

            // Same null-to-empty rule as in isOutOfSync, so the two methods agree on this key.
            String storedKmsKeyId = ObjectUtils.defaultIfNull(storedEndpointConfigDescription.kmsKeyId(), "");
            String deployedKmsKeyId = ObjectUtils.defaultIfNull(deployedEndpointConfigDescription.kmsKeyId(), "");
            if (!StringUtils.equalsOrBothBlank(deployedKmsKeyId, storedKmsKeyId)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("AWS KMS Key for instance volume", deployedKmsKeyId, storedKmsKeyId));
            }

            // Each helper repeats the description presence check and returns an empty set on its
            // own, so they can also be called in any order.
            outOfSyncFields.addAll(reportOutOfSyncProductionVariantFields(deployedEndpointConfig));
            outOfSyncFields.addAll(reportOutOfSyncDataCaptureFields(deployedEndpointConfig));
            // The deployed tags are passed to the inherited checks, which can read the stored side
            // through getStoredTags.
            outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedEndpointConfig.tags));
            outOfSyncFields.addAll(reportMissingDSSTags(deployedEndpointConfig.tags));
        }

        return outOfSyncFields;
    }

}
