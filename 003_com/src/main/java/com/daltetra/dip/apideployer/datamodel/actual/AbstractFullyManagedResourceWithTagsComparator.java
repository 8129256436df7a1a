/*
 * Compares the tags on a deployed resource with the tags a subclass stores and builds readable
 * mismatch messages. Subclasses supply the stored tags through getStoredTags and may override the
 * version separator. Keys in DSS_TAG_KEYS are left out of the general tag comparison. Separate
 * methods report missing DSS keys and compare generation, major version and endpoint id one by
 * one. Each report method returns a new set, which is empty when nothing differs.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.datamodel.actual.common.DeploymentResourceComparator;
import com.daltetra.dip.apideployer.deployments.FullyManagedAPIServiceDeploymentConfigManager;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public abstract class AbstractFullyManagedResourceWithTagsComparator {

    protected abstract Map<String, String> getStoredTags();

    /**
     * Used to split the dss_version tag value. Subclasses override this when their stored version
     * tags use a different separator.
     */
    protected String getSeparatorOfDssVersionsInTags() { return "."; }

    /** Returns true if the deployed tags differ from the stored tags (DSS tags included). */
    public boolean areTagsOutOfSync(@Nonnull Map<String, String> deployedTags) {
        return !CollectionUtils.equalsOrBothEmpty(deployedTags, getStoredTags());

    }

    public Set<String> reportOutOfSyncNonDSSTags(@Nonnull Map<String, String> deployedTags) {
        Set<String> outOfSyncFields = new HashSet<>();

        // DSS keys are removed from both sides so that drift in generation, version or endpoint is
        // reported only by the dedicated DSS methods. Collectors.toMap throws a
        // NullPointerException on a null tag value.
        Map<String, String> filteredStoredTagsMap = getStoredTags().entrySet().stream()
                .filter(e -> !FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        Map<String, String> filteredDeployedTagsMap = deployedTags.entrySet().stream()
                .filter(e -> !FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (!CollectionUtils.equalsOrBothEmpty(filteredDeployedTagsMap, filteredStoredTagsMap)) {
            // One message covers the whole filtered map rather than one message per differing key.
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Tags", filteredDeployedTagsMap, filteredStoredTagsMap));
        }

        return outOfSyncFields;
    }

    protected Set<String> reportMissingDSSTags(@Nonnull Map<String, String> deployedTags) {
        Set<String> outOfSyncFields = new HashSet<>();

        // Only reports DSS keys that are absent; keys that are present but hold different values
        // are handled by reportOutOfSyncDSSTags.
        if (!deployedTags.keySet().containsAll(FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS)) {
            Set<String> missingDssTagKeys = new HashSet<>(FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS);
            missingDssTagKeys.removeAll(deployedTags.keySet());
            outOfSyncFields.add(String.format("The DSS tags with keys %s has been removed from the resources.", missingDssTagKeys));
        }

        return outOfSyncFields;
    }

    protected Set<String> reportOutOfSyncDSSTags(@Nonnull Map<String, String> deployedTags) {
        Set<String> outOfSyncFields = new HashSet<>();


        String deployedGeneration = deployedTags.get("dss_generation");
        String storedGeneration = getStoredTags().get("dss_generation");

        // A missing tag and a blank tag count as equal here. The note warns that the loaded
        // queries follow the deployed generation, not the stored one.
        if (!StringUtils.equalsOrBothBlank(deployedGeneration, storedGeneration)) {
            StringJoiner joiner = new StringJoiner(" ");
            joiner.add(DeploymentResourceComparator.outOfSyncFieldMessage("Generation", deployedGeneration, storedGeneration));
            joiner.add(String.format("NOTE: The loaded test queries and endpoints correspond to the deployed version '%s'.", deployedGeneration));

            outOfSyncFields.add(joiner.toString());
        }

        // Only the first version component is compared. With the default separator, "12.3.1" and
        // "12.4" both give "12" and report no difference.
        String deployedDSSMajorVersion = getDSSMajorVersionFromSanitizedTag(deployedTags.get("dss_version"));
        String storedDSSMajorVersion = getDSSMajorVersionFromSanitizedTag(getStoredTags().get("dss_version"));

        if (!StringUtils.equalsOrBothBlank(deployedDSSMajorVersion, storedDSSMajorVersion)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("DSS major version", deployedDSSMajorVersion, storedDSSMajorVersion));
        }


        String deployedEndpointId = deployedTags.get("dss_endpoint_id");
        String storedEndpointId = getStoredTags().get("dss_endpoint_id");

        if (!StringUtils.equalsOrBothBlank(deployedEndpointId, storedEndpointId)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("DSS Endpoint id", deployedEndpointId, storedEndpointId));
        }
        return outOfSyncFields;
    }
    
    @SuppressWarnings("ConstantConditions")
    private String getDSSMajorVersionFromSanitizedTag(String versionTag) {
        if (versionTag == null) {
            return null;
        }

        // splitByWholeSeparator treats the separator as one whole string rather than a set of
        // characters. An empty tag gives an empty array, so the method returns "" instead of
        // failing on index 0.
        String[] deployedDSSVersionComponents = org.apache.commons.lang.StringUtils.splitByWholeSeparator(versionTag, getSeparatorOfDssVersionsInTags());
        return deployedDSSVersionComponents.length > 0 ? deployedDSSVersionComponents[0] : "";
    }
}
