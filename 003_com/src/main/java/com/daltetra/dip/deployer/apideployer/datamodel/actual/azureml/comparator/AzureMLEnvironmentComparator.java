/*
 * Checks a configured environment against the deployed one. The check covers the tag and version
 * messages from the versioned base class, plus tag and container image name differences. It throws
 * IllegalArgumentException when the deployed resource is not an environment.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLEnvironment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Compares a configured environment with the deployed one on tags, version and container image name.
 */
public class AzureMLEnvironmentComparator extends AzureMLVersionedResourceComparator<AzureMLEnvironment> {

    public AzureMLEnvironmentComparator(@NonNull AzureMLEnvironment environment) {
        super(environment);
    }

    @Override
    public Set<String> reportOutOfSyncFields(@NonNull AzureMLResource deployedResource) {
        // The base classes have already added the missing-tag messages and the version mismatch
        // message by this point.
        Set<String> outOfSyncFields = super.reportOutOfSyncFields(deployedResource);

        // The pattern binding gives typed access to the deployed image below. A model or other
        // resource type ends the comparison with an exception.
        if (!(deployedResource instanceof AzureMLEnvironment deployedEnvironment)) {
            throw ErrorContext.iae("Incompatible resource types to compare.");
        }

        // Adds the tag differences reported by the inherited DSS tag check, on top of the
        // missing-tag messages added by the base class.
        outOfSyncFields.addAll(reportOutOfSyncDSSTags(deployedResource.tags));

        // The image comparison is delegated to a shared helper, with the configured image passed
        // first and the deployed image second.
        outOfSyncFields.addAll(
            DeploymentResourceComparator.reportOutOfSyncImageNameFields(
                getResource().image, deployedEnvironment.image
            )
        );

        return outOfSyncFields;
    }

}
