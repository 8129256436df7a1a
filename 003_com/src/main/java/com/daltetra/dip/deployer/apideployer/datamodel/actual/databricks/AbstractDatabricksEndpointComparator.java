/*
 * Reports how a deployed serving endpoint differs from the locally built endpoint. Only tag
 * differences are checked, and all of them count as recoverable. The deployed endpoint's tag list
 * is turned into a map and passed to three inherited tag checks. Those checks compare it with the
 * stored tags, which this class supplies from the local endpoint's config.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointBase;
import com.daltetra.dip.externalinfras.databricks.datamodel.actual.DatabricksEndpoint;
import com.daltetra.dip.utils.CollectorUtils;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public abstract class AbstractDatabricksEndpointComparator<E extends DatabricksServingEndpointBase> extends AbstractFullyManagedResourceWithTagsComparator implements DeploymentResourceComparator<E> {

    /**
     * The reference endpoint built from local configuration; its config tags are what deployed
     * tags are compared against.
     */
    protected final @NonNull DatabricksEndpoint localEndpoint;

    protected AbstractDatabricksEndpointComparator(@NonNull DatabricksEndpoint localEndpoint) {
        this.localEndpoint = localEndpoint;
    }

    @Override
    public Set<String> reportUnrecoverableOutOfSyncFields(@NonNull E deployedService) {
        // Returns an empty immutable set, so no difference on an endpoint is ever classed as
        // unrecoverable.
        return Set.of();
    }

    @Override
    public Set<String> reportRecoverableOutOfSyncFields(@NonNull E deployedEndpoint) {
        Set<String> outOfSyncFields = new HashSet<>();

        // Deployed tags arrive as a list of key/value entries and are flattened to a map, so they
        // have the same shape as the stored tags.
        Map<String, String> deployedTags = deployedEndpoint.tags.stream()
                .map(e -> new AbstractMap.SimpleEntry<>(e.key, e.value))
                .collect(CollectorUtils.toMap());

        // The three checks are combined in one HashSet, so a field reported by more than one check
        // appears only once.
        outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedTags));
        outOfSyncFields.addAll(reportOutOfSyncDSSTags(deployedTags));
        outOfSyncFields.addAll(reportMissingDSSTags(deployedTags));
        return outOfSyncFields;
    }

    @Override
    protected Map<String, String> getStoredTags() {
        return localEndpoint.config.tags;
    }

}
