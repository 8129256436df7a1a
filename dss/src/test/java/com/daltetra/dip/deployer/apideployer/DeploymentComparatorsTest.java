/*
 * Covers three comparisons of local settings against a deployed resource. For an image name and a
 * SageMaker endpoint configuration, the deployed side lacks a value, and the report must name that
 * field with an empty deployed value instead of throwing. An Azure ML model whose deployed version
 * differs from the local one must count as out of sync.
 */
package com.daltetra.dip.deployer.apideployer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator.AzureMLModelComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerEndpointConfig;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointConfigComparator;
import com.daltetra.dip.deployer.apideployer.deployments.FullyManagedAPIServiceDeploymentConfigManager;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLModel;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointConfigResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariant;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.ProductionVariantServerlessConfig;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The status check compares the local settings of a cloud deployment with what is deployed: a
 * side that lacks a value is reported as out of sync, not failed on.
 */
public class DeploymentComparatorsTest {

    @Test
    public void missingDeployedValuesAreReportedAsOutOfSync() {
        // The deployed image name is null. The local name 'reg.io/team/img:1' has the registry
        // host 'reg.io', the part before its first slash, and the message shows it as the local
        // value.
        Set<String> image = DeploymentResourceComparator.reportOutOfSyncImageNameFields("reg.io/team/img:1", null);
        assertTrue(image.toString().contains("'Registry host' is currently deployed with the value '' but the value in the local configuration is 'reg.io'"), image.toString());

        SageMakerEndpointConfig stored = new SageMakerEndpointConfig();
        // The local variant is serverless, with max concurrency 5 and 2048 MB of memory. The
        // deployed variant below is instance-based (ml.m5.large, one instance), so it has no
        // serverless config, and its max concurrency is reported as empty.
        stored.resourceDescription = Optional.of(DescribeEndpointConfigResponse.builder().productionVariants(ProductionVariant.builder()
                .serverlessConfig(ProductionVariantServerlessConfig.builder().maxConcurrency(5).memorySizeInMB(2048).build()).build()).build());
        SageMakerEndpointConfig deployed = new SageMakerEndpointConfig();
        deployed.resourceDescription = Optional.of(DescribeEndpointConfigResponse.builder().productionVariants(ProductionVariant.builder()
                .instanceType("ml.m5.large").initialInstanceCount(1).build()).build());
        // The comparator is built on the stored side and handed the deployed side, so 'local
        // configuration' in the message refers to the stored one.
        Set<String> fields = new SageMakerEndpointConfigComparator(stored).reportOutOfSyncFields(deployed);
        assertTrue(fields.toString().contains("'Max concurrency' is currently deployed with the value '' but the value in the local configuration is '5'"), fields.toString());
    }

    @Test
    public void azureMLModelWithAnotherDeployedVersionIsOutOfSync() {
        AzureMLModel stored = new AzureMLModel();
        stored.version = "1";
        AzureMLModel deployed = new AzureMLModel();
        deployed.version = "2";
        // Each key of DSS_TAG_KEYS is given the value x on the deployed model. The out-of-sync
        // result then rests on the version: 1 locally against 2 deployed.
        FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS.forEach(key -> deployed.tags.put(key, "x"));
        assertTrue(new AzureMLModelComparator(stored).isOutOfSync(deployed));
    }
}
