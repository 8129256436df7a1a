/*
 * Decides whether an enriched artifact is kept by dispatching on the kind of post filter through
 * its visitor. Only a fields-permissions filter can drop the artifact, by checking read permission
 * on each listed field against the user's effective permissions.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArtifactPostFilterService implements IArtifactPostFilterService {

    @Autowired
    private IGovernPermissionsService governPermissionsService;

    /**
     * A fields-permissions filter keeps the artifact when the user may read every field it lists.
     * A backreference filler filters nothing out.
     */
    @Override
    public boolean filter(EnrichedArtifact enrichedArtifact, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, ArtifactPostFilter artifactPostFilter) {
        // A one-element array lets the anonymous visitor write the result. It stays true if accept
        // calls no visit method.
        final boolean[] kept = {true};
        artifactPostFilter.accept(new ArtifactPostFilter.IArtifactPostFilterVisitor() {
            @Override
            public void visit(ArtifactPostFilter.FieldsPermissionsArtifactPostFilter fieldsPermissionsArtifactPostFilter) {
                // Only the map's keys, the field ids, are checked. An empty map keeps the
                // artifact, because allMatch is true on an empty stream, and the check stops at
                // the first unreadable field.
                kept[0] = fieldsPermissionsArtifactPostFilter.fieldPermissionArtifactPostFilters.keySet().stream()
                        .allMatch(fieldId -> governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId));
            }

            @Override
            public void visit(ArtifactPostFilter.BackreferenceFillerArtifactPostFilter backreferenceFillerArtifactPostFilter) {
                kept[0] = true;
            }
        });
        return kept[0];
    }
}
