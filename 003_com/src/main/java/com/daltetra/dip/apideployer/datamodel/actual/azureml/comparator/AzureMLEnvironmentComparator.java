/*
 * Compares a locally configured Azure ML environment against its deployed counterpart and returns
 * human-readable messages for every difference. It builds on the versioned-resource comparison
 * from its parent, then adds DSS tag differences and image-name differences to that same set.
 */
package com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.apideployer.datamodel.actual.common.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLEnvironment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Set;

import javax.annotation.Nonnull;

public class AzureMLEnvironmentComparator extends AzureMLVersionedResourceComparator<AzureMLEnvironment> {

    public AzureMLEnvironmentComparator(@Nonnull AzureMLEnvironment environment) {
        super(environment);
    }

    @Override
    public Set<String> reportOutOfSyncFields(@Nonnull AzureMLResource deployedResource) {

        Set<String> outOfSyncFields = super.reportOutOfSyncFields(deployedResource);

        if (!(deployedResource instanceof AzureMLEnvironment)) {

            throw ErrorContext.iae("Incompatible resource types to compare.");
        }

        AzureMLEnvironment deployedEnvironment = (AzureMLEnvironment) deployedResource;

        // Only the deployed tags are passed in; the local side of the tag comparison is resolved
        // inside the inherited helper. The image check takes the stored image first and the
        // deployed one second, matching the parameter order of reportOutOfSyncImageNameFields.
        outOfSyncFields.addAll(reportOutOfSyncDSSTags(deployedResource.tags));

        outOfSyncFields.addAll(
            DeploymentResourceComparator.reportOutOfSyncImageNameFields(getResource().image, deployedEnvironment.image)
        );

        return outOfSyncFields;
    }
}
