/*
 * Decides whether a caller may read or write an entity that can be linked to artifacts through
 * relationships, and throws UnauthorizedException when not. The public entry points run a license
 * check (except the _NoLicenseCheck read variant) and then share one private check. Govern
 * architects pass at once. An entity with no relationships is open only to its owner. Otherwise
 * every linked artifact is loaded, the caller's permissions on each are computed, and a visitor
 * turns each relationship into artifact-level or field-level read and write rights. Subclasses
 * only supply the handler that lists relationships for an entity id.
 */
package com.daltetra.gh.core.services.relationships.permissions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.relationships.Relationship;
import com.daltetra.gh.core.models.relationships.RelationshipEntity;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.relationships.handlers.IRelationshipHandler;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.visitors.IRelationshipVisitor;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * T is the relationship kind the handler returns, U the entity being checked (only its id and
 * owner are read), and D the field definition type the handler is typed with.
 */
public abstract class AbstractRelationshipPermissionService<T extends Relationship, U extends RelationshipEntity, D extends FieldDefinition> implements IRelationshipPermissionService<U> {
    private static final DKULogger logger = DKULogger.getLogger("gh.services.relationship-permissions");
    
    @Autowired
    private IAssignedRolesAndPermissionsCtxService rolesAndPermissionsService;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private IGovernPermissionsService checkPermissionsService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private IPermissionsService permissionsService;

    @Override
    @GHMandatoryTransaction
    public void checkRelationshipReadPermission(AuthCtx authCtx, U relationshipEntity) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        checkRelationshipPermission(authCtx, relationshipEntity, PermissionType.READ);
    }

    /**
     * Identical to checkRelationshipReadPermission except that the license step is skipped, so
     * only the relationship rules apply.
     */
    @Override
    @GHMandatoryTransaction
    public void checkRelationshipReadPermission_NoLicenseCheck(AuthCtx authCtx, U relationshipEntity) throws IOException, DKUSecurityException {
        checkRelationshipPermission(authCtx, relationshipEntity, PermissionType.READ);
    }

    /**
     * The write license check runs before any relationship is loaded.
     */
    @Override
    @GHMandatoryTransaction
    public void checkRelationshipWritePermission(AuthCtx authCtx, U relationshipEntity) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkWriteGovernAllowed(authCtx);

        checkRelationshipPermission(authCtx, relationshipEntity, PermissionType.WRITE);
    }

    /**
     * Lists the relationships for an entity id; this is the only behaviour a subclass provides.
     */
    protected abstract IRelationshipHandler<T, D> getHandler();

    /**
     * Throws on the first relationship that denies access, so access needs every linked artifact
     * or field to grant the requested right; returning normally means allowed.
     */
    private void checkRelationshipPermission(AuthCtx authCtx,
                                             U relationshipEntity,
                                             PermissionType permissionType) throws IOException, UnauthorizedException {
        // Govern architects skip every rule below, including the owner rule.
        if (permissionsService.isGovernArchitect(authCtx)) {
            return;
        }

        List<T> relationships = getHandler().getRelationshipsByEntityId(relationshipEntity.getId());

        // An entity not linked to any artifact has no artifact permissions to consult, so access
        // falls back to ownership for reads and writes alike; Objects.equals lets a null owner
        // match only a null identifier.
        if (relationships.isEmpty()) {
            if (!Objects.equals(authCtx.getIdentifier(), relationshipEntity.getOwner())) {
                if (permissionType == PermissionType.READ) {
                    throw new UnauthorizedException("You don't have read permission on this item: " + relationshipEntity.getId(), "item-read-denied");
                } else if (permissionType == PermissionType.WRITE) {
                    throw new UnauthorizedException("You don't have write permission on this item: " + relationshipEntity.getId(), "item-write-denied");
                }
            }
        } else {
            // Holds permission contexts by artifact id, so an artifact referenced by several
            // relationships is evaluated once.
            Map<String, AssignedRolesAndPermissionsCtx> cachedPermissionsByArtifactId = new HashMap<>();

            List<EnrichedArtifact> enrichedArtifacts;
            // Loads every distinct linked artifact in one search; for example, relationships on
            // artifacts A, A and B search for [A, B]. Try-with-resources closes the stream once it
            // has been drained into a list.
            try(Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(), Collections.singletonList(ArtifactFilter.ArtifactsArtifactFilter.build(relationships.stream().map(Relationship::getArtifactId).distinct().collect(Collectors.toList()))), null, null)) {
                enrichedArtifacts = searchResults.collect(Collectors.toList());
            }

            for (EnrichedArtifact enrichedArtifact : enrichedArtifacts) {
                if (!cachedPermissionsByArtifactId.containsKey(enrichedArtifact.artifact.id)) {
                    cachedPermissionsByArtifactId.put(enrichedArtifact.artifact.id,
                            rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact));
                }
            }

            // Each relationship is judged on its own, and one failure rejects the whole request.
            for (T relationship : relationships) {
                AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = cachedPermissionsByArtifactId.get(relationship.getArtifactId());

                // A null context means the search returned no artifact for this relationship's
                // artifact id; that is a denial, with the same item-level error codes as the
                // ownership rule.
                if (assignedRolesAndPermissionsCtx == null) {
                    if (permissionType == PermissionType.READ) {
                        throw new UnauthorizedException("You don't have read permission on this item: " + relationshipEntity.getId(), "item-read-denied");
                    } else if (permissionType == PermissionType.WRITE) {
                        throw new UnauthorizedException("You don't have write permission on this item: " + relationshipEntity.getId(), "item-write-denied");
                    }
                }

                // A fresh visitor per relationship keeps flags from an earlier relationship from
                // carrying over; if no visit method runs, both flags stay false and access is
                // denied.
                PermissionCheckerVisitor permissionCheckerVisitor = new PermissionCheckerVisitor(checkPermissionsService, assignedRolesAndPermissionsCtx);
                relationship.accept(permissionCheckerVisitor);

                // These denials carry the artifact-level error codes and name the relationship's
                // entity id.
                if (permissionType == PermissionType.READ && !permissionCheckerVisitor.hasReadPermission) {
                    throw new UnauthorizedException("You don't have read right on this item: " + relationship.getEntityId(), "artifact-read-denied");
                } else if (permissionType == PermissionType.WRITE && !permissionCheckerVisitor.hasWritePermission) {
                    throw new UnauthorizedException("You don't have write right on this item: " + relationship.getEntityId(), "artifact-write-denied");
                }
            }
        }
    }

    private enum PermissionType {
        READ,
        WRITE
    }

    /**
     * Maps one relationship's data to read and write flags against a single artifact's effective
     * permissions: attachment data uses artifact-level rights, and field data uses the rights on
     * its field id.
     */
    private static class PermissionCheckerVisitor implements IRelationshipVisitor{
        private final IGovernPermissionsService governPermissionsService;
        private final AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;

        /**
         * Both flags start false, so any case the visit methods don't set is a denial.
         */
        public boolean hasReadPermission = false;
        public boolean hasWritePermission = false;

        private PermissionCheckerVisitor(IGovernPermissionsService governPermissionsService, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx) {
            this.governPermissionsService = governPermissionsService;
            this.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        }

        @Override
        public void visit(AttachmentRelationshipData relationshipData, Object value) {
            this.hasReadPermission = governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem);
            this.hasWritePermission = governPermissionsService.hasArtifactWritePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem);
        }

        @Override
        public void visit(FieldRelationshipData relationshipData, Object value) {
            this.hasReadPermission = governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, relationshipData.fieldId);
            this.hasWritePermission = governPermissionsService.hasFieldWritePermissionForWrite_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, relationshipData.fieldId);
        }
    }
}
