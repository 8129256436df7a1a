package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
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
     * This overloads the base method rather than overriding it. It is chosen only when the
     * argument's static type is AzureMLVersionedResource; a call through AzureMLResource runs the
     * base method instead.
     */
    public Set<String> reportOutOfSyncFields(@NonNull AzureMLVersionedResource deployedResource) {
        Set<String> outOfSyncFields = super.reportOutOfSyncFields(deployedResource);
        // Versions are compared case-sensitively, and two null versions are equal.
        if (!StringUtils.equals(deployedResource.getVersion(), this.getResource().getVersion())) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                        "Resource version", deployedResource.getVersion(), this.getResource().getVersion()
                    )
            );
        }
        return outOfSyncFields;
    }
}
