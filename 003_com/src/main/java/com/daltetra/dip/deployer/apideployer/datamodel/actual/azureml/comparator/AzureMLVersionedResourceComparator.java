package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResource;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public abstract class AzureMLVersionedResourceComparator<T extends AzureMLVersionedResource> extends AzureMLResourceComparator<T> {

    /**
     * Initialize a new Azure ML versioned resource comparator for the defined resource.
     *
     * @param resource the versioned Azure ML resource to compare to the deployed Azure ML resources
     */
    AzureMLVersionedResourceComparator(@NonNull T resource) {
        super(resource);
    }

    /**
     * This overrides the base method, so a call through AzureMLResource compares the versions too.
     */
    @Override
    public Set<String> reportOutOfSyncFields(@NonNull AzureMLResource deployedResource) {
        Set<String> outOfSyncFields = super.reportOutOfSyncFields(deployedResource);
        // Versions are compared case-sensitively, and two null versions are equal.
        if (deployedResource instanceof AzureMLVersionedResource deployedVersionedResource
                && !StringUtils.equals(deployedVersionedResource.getVersion(), this.getResource().getVersion())) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                        "Resource version", deployedVersionedResource.getVersion(), this.getResource().getVersion()
                    )
            );
        }
        return outOfSyncFields;
    }
}
