package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base for the Azure ML comparators. It holds the configured resource and supplies that resource's
 * tags as the stored tags.
 */
public abstract class AzureMLResourceComparator<T extends AzureMLResource> extends AbstractFullyManagedResourceWithTagsComparator {

    /**
     * Azure ML resource to compare to a deployed Azure ML resource.
     */
    private final @NonNull T resource;

    /**
     * Initialize a new Azure ML resource comparator for the defined resource.
     *
     * @param resource the Azure ML resource to compare to the deployed Azure ML resources
     */
    AzureMLResourceComparator(@NonNull T resource) {
        this.resource = resource;
    }

    public @NonNull T getResource() {
        return this.resource;
    }

    @Override
    public Map<String, String> getStoredTags() {
        return this.resource.tags;
    }

    /**
     * Report the components of the stored resource that are out-of-sync with a deployed Azure ML resource.
     *
     * @param deployedResource Azure ML resource to check the synchronisation of the stored configured resource
     * @return the list of the components that are out-of-sync between the stored resource configuration and the deployed
     *         Azure ML resource
     */
    public Set<String> reportOutOfSyncFields(@NonNull AzureMLResource deployedResource) {
        // A fresh mutable set is created on every call, and subclasses add their own messages to
        // it after calling super.
        Set<String> outOfSyncFields = new HashSet<>();

        // Tags
        outOfSyncFields.addAll(reportMissingDSSTags(deployedResource.tags));

        return outOfSyncFields;
    }

    /**
     * Check if the stored resource is out-of-sync with the deployed Azure ML resource.
     *
     * @param deployedResource Azure ML resource to check the synchronisation of the stored configured resource (may be null)
     * @return true if the provided Azure ML resource is out of sync with the stored configured resource (or null if no
     *         Azure ML resource was deployed), false otherwise
     */
    public boolean isOutOfSync(@Nullable AzureMLResource deployedResource) {
        // A missing deployed resource counts as out of sync without any field comparison;
        // otherwise any reported field makes it out of sync.
        return deployedResource == null || !reportOutOfSyncFields(deployedResource).isEmpty();
    }
}
