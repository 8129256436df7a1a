/*
 * Compares the tags found on a deployed resource against the stored tags that subclasses return
 * from getStoredTags. areTagsOutOfSync gives one verdict over every key. The report methods
 * instead return sets of readable messages, each empty when nothing differs. Non-DSS tags are
 * compared as one filtered map, missing DSS keys are listed together, and the dss_generation, DSS
 * major version and dss_endpoint_id tags are compared one by one.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import com.daltetra.dip.deployer.apideployer.deployments.FullyManagedAPIServiceDeploymentConfigManager;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.CollectorUtils;
import com.daltetra.dip.utils.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.jspecify.annotations.NonNull;

public abstract class AbstractFullyManagedResourceWithTagsComparator {

    protected abstract Map<String, String> getStoredTags();

    /**
     * Separator used to split the dss_version tag before its first component is taken as the major
     * version. Subclasses can override the default ".".
     */
    protected String getSeparatorOfDssVersionsInTags() {
        return ".";
    }

    /**
     * Unlike the report methods, this compares every key, including the DSS ones, so any
     * difference at all makes it return true.
     */
    public boolean areTagsOutOfSync(@NonNull Map<String, String> deployedTags) {
        return !CollectionUtils.equalsOrBothEmpty(deployedTags, getStoredTags());
    }

    /**
     * Both maps drop keys listed in DSS_TAG_KEYS before comparing, so DSS tag differences never
     * show here. At most one message is produced, and it carries both filtered maps.
     */
    public Set<String> reportOutOfSyncNonDSSTags(@NonNull Map<String, String> deployedTags) {
        Set<String> outOfSyncFields = new HashSet<>();
        Map<String, String> filteredStoredTagsMap = getStoredTags().entrySet()
                .stream()
                .filter(e -> !FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS.contains(e.getKey()))
                .collect(CollectorUtils.toMap());

        Map<String, String> filteredDeployedTagsMap = deployedTags.entrySet().stream()
                .filter(e -> !FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS.contains(e.getKey()))
                .collect(CollectorUtils.toMap());


        if (!CollectionUtils.equalsOrBothEmpty(filteredDeployedTagsMap, filteredStoredTagsMap)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Tags", filteredDeployedTagsMap, filteredStoredTagsMap));
        }
        return outOfSyncFields;
    }

    protected Set<String> reportMissingDSSTags(@NonNull Map<String, String> deployedTags) {
        Set<String> outOfSyncFields = new HashSet<>();

        // Yields at most one message. Example: if the deployed tags lack two of the keys in
        // DSS_TAG_KEYS, the single message lists just those two keys.
        if (!deployedTags.keySet().containsAll(FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS)) {
            Set<String> missingDssTagKeys = new HashSet<>(FullyManagedAPIServiceDeploymentConfigManager.DSS_TAG_KEYS);
            missingDssTagKeys.removeAll(deployedTags.keySet());
            outOfSyncFields.add(String.format("The DSS tags with keys %s has been removed from the resources.", missingDssTagKeys));
        }

        return outOfSyncFields;
    }

    protected Set<String> reportOutOfSyncDSSTags(@NonNull Map<String, String> deployedTags) {
        Set<String> outOfSyncFields = new HashSet<>();

        // A tag absent from either map reads as null from Map.get, and the comparison goes through
        // equalsOrBothBlank. The message adds a note that loaded queries and endpoints follow the
        // deployed generation.
        String deployedGeneration = deployedTags.get("dss_generation");
        String storedGeneration = getStoredTags().get("dss_generation");
        if (!StringUtils.equalsOrBothBlank(deployedGeneration, storedGeneration)) {
            StringJoiner joiner = new StringJoiner(" ");
            joiner.add(DeploymentResourceComparator.outOfSyncFieldMessage("Generation", deployedGeneration, storedGeneration))
                    .add(String.format("NOTE: The loaded test queries and endpoints correspond to the deployed version '%s'.", deployedGeneration));
            outOfSyncFields.add(joiner.toString());
        }

        // Only the first component is compared. With separator ".", tags 12.3.1 and 12.4.0 both
        // give 12 and match, while 12.3.1 and 13.0.0 give 12 and 13 and are reported.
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

    /**
     * A null tag returns null. An empty tag makes splitByWholeSeparator return an empty array, so
     * the method returns an empty string instead of failing on index 0.
     */
    private String getDSSMajorVersionFromSanitizedTag(String versionTag) {
        if (versionTag == null) return null;
        String[] deployedDSSVersionComponents =
                org.apache.commons.lang.StringUtils.splitByWholeSeparator(versionTag, getSeparatorOfDssVersionsInTags());
        return deployedDSSVersionComponents.length > 0 ? deployedDSSVersionComponents[0] : "";
    }
}
