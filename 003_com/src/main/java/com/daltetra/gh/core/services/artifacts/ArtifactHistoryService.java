/*
 * Returns one page of an artifact's history, with each revision filtered by the caller's roles and
 * permissions. getArtifactHistory takes one of two paths depending on whether the artifact is
 * still stored. For a live artifact, the permission context is computed from the artifact itself.
 * For a deleted one, it is computed from the blueprint version recorded in the first artifact
 * revision of its history. Both paths check artifact read permission, then load the page through
 * loadArtifactHistory and pass each revision through the per-revision filter, which removes
 * revisions the caller may not see.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.EnrichedHistoryActionSearchResults;
import com.daltetra.gh.core.models.history.EnrichedHistoryRevision;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;
import com.daltetra.gh.core.models.history.search.HistorySearchPagination;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.history.IHistoryDataService;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.roles.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ArtifactHistoryService implements IArtifactHistoryService {

    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    @Autowired
    private IArtifactsDataService artifactsDataService;
    @Autowired
    private IAssignedRolesAndPermissionsCtxService assignedRolesAndPermissionsCtxService;
    @Autowired
    private IHistoryDataService historyDataService;
    @Autowired
    private IGovernPermissionsService governPermissionsService;

    /**
     * Returns the history of an artifact.
     *
     *
     * @param authCtx              The authentication context.
     * @param artifactId            The artifact ID.
     * @return  A list of history action, null {@link EnrichedHistoryRevision}s will be omitted.
     */
    @GHReadonlyTransaction
    @Override
    public EnrichedHistoryActionSearchResults getArtifactHistory(AuthCtx authCtx, String artifactId, @Nullable HistorySearchPagination historySearchPagination)
            throws IOException, DKUSecurityException {
        // A null result here is what tells a deleted or never-stored artifact apart from a live
        // one. The search config holds only the artifact ID, so both paths search the same
        // history.
        EnrichedArtifact currentArtifact = artifactsDataService.getArtifactOrNull(artifactId);
        HistorySearchConfig.ArtifactHistorySearchConfig searchConfig = new HistorySearchConfig.ArtifactHistorySearchConfig();
        searchConfig.artifactId = artifactId;
        if (currentArtifact != null) {
            return getArtifactHistoryForExistingArtifact(authCtx, artifactId, currentArtifact, searchConfig, historySearchPagination);
        } else {
            return getArtifactHistoryForDeletedArtifact(authCtx, artifactId, searchConfig, historySearchPagination);
        }
    }

    private EnrichedHistoryActionSearchResults getArtifactHistoryForExistingArtifact(AuthCtx authCtx, String artifactId, EnrichedArtifact currentArtifact, HistorySearchConfig.ArtifactHistorySearchConfig searchConfig, @Nullable HistorySearchPagination historySearchPagination) throws DKUSecurityException, IOException {
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
        // The roles cache context is attached only while the roles are computed, and
        // try-with-resources closes it before the permission check. Cached role data therefore
        // does not outlive this computation.
        try(UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, currentArtifact);
        }

        // History is loaded only after this check returns, so a caller without read permission
        // never causes the history search to run.
        governPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);

        EnrichedHistoryActionSearchResults artifactHistory = loadArtifactHistory(searchConfig, historySearchPagination);

        // Filtering removes revisions inside actions but never whole actions. The action count of
        // the page is unchanged, so hasNextPage from the unfiltered load still holds.
        return EnrichedHistoryActionSearchResults.build(
                artifactHistory.hasNextPage,
                mapAndApplyPermissionsToHistoryArtifacts_NoLicenseCheck(authCtx, artifactHistory.enrichedHistoryActions, assignedRolesAndPermissionsCtx));
    }

    private EnrichedHistoryActionSearchResults getArtifactHistoryForDeletedArtifact(AuthCtx authCtx, String artifactId, HistorySearchConfig.ArtifactHistorySearchConfig searchConfig, @Nullable HistorySearchPagination historySearchPagination) throws DKUSecurityException, IOException {
        EnrichedHistoryActionSearchResults artifactHistory = loadArtifactHistory(searchConfig, historySearchPagination);
        // With no stored artifact and no history there is nothing to derive permissions from, so
        // the artifact is reported as not found.
        if (CollectionUtils.isEmpty(artifactHistory.enrichedHistoryActions)) {
            throw new NotFoundException("Artifact has never existed: " + artifactId);
        }
        // The first artifact revision in the first page of the artifact's history, not in the
        // requested page, supplies the blueprint version used to compute permissions.
        BlueprintVersionId bpvId = getBlueprintVersionIdFromArtifactHistory(loadArtifactHistory(searchConfig, null).enrichedHistoryActions);
        // No stored artifact is left to read the blueprint version from, so the version comes from
        // the history. It is the version recorded in that artifact revision's after state.
        EnrichedBlueprintVersion bpv = blueprintsDataService.getBlueprintVersion(bpvId);

        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
        try(UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            // The deleted-level computation is given the blueprint version rather than an
            // artifact.
            assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService.computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(authCtx, bpv);
        }

        governPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);

        // The same per-revision filtering as the live path is applied, using the context computed
        // from the blueprint version.
        return EnrichedHistoryActionSearchResults.build(
                artifactHistory.hasNextPage,
                mapAndApplyPermissionsToHistoryArtifacts_NoLicenseCheck(authCtx, artifactHistory.enrichedHistoryActions, assignedRolesAndPermissionsCtx));
    }

    /**
     * A null pagination becomes a default object and a page size of 0 becomes 20. A caller that
     * passes nothing therefore gets the first 20 actions. A pagination object passed in is updated
     * in place. The second call in the deleted path passes null, so it always reads the first 20
     * actions.
     */
    private EnrichedHistoryActionSearchResults loadArtifactHistory(HistorySearchConfig.ArtifactHistorySearchConfig searchConfig, @Nullable HistorySearchPagination historySearchPagination) throws IOException {
        if (historySearchPagination == null) {
            historySearchPagination = new HistorySearchPagination();
        }
        if (historySearchPagination.pageSize == 0) {
            historySearchPagination.pageSize = 20;
        }
        // try-with-resources closes the stream once the page is collected. The stream comes from
        // the history data service and is given lastActionId as its cursor.
        try (
                Stream<EnrichedHistoryAction> historyActionStream = historyDataService.searchHistoryStream(
                        searchConfig,
                        historySearchPagination.lastActionId
                )) {
            // One action more than the page size is read to learn whether another page exists.
            // With pageSize 20, reading 21 actions makes hasNextPage true and the 21st is removed.
            // Reading 20 or fewer makes it false and keeps them all.
            List<EnrichedHistoryAction> enrichedHistoryActions = historyActionStream
                    .limit(historySearchPagination.pageSize + 1)
                    .collect(Collectors.toList());
            boolean hasNextPage = enrichedHistoryActions.size() > historySearchPagination.pageSize;
            if (hasNextPage) {
                enrichedHistoryActions.remove(enrichedHistoryActions.size() - 1);
            }
            return EnrichedHistoryActionSearchResults.build(hasNextPage, enrichedHistoryActions);
        }
    }

    /**
     * Walks the actions in list order, and each action's revisions in order, to find the first
     * artifact revision, then returns the blueprint version of its after state. Signoff and
     * relationship revisions are skipped. A ValidationException is thrown when the list is empty
     * or holds no artifact revision.
     */
    private static BlueprintVersionId getBlueprintVersionIdFromArtifactHistory(List<EnrichedHistoryAction> artifactHistory) {
        if (CollectionUtils.isEmpty(artifactHistory)) {
            throw new ValidationException("artifactHistory list can't be empty");
        }

        Optional<BlueprintVersionId> bpvId = artifactHistory.stream()
                .flatMap(enrichedHistoryAction -> enrichedHistoryAction.historyRevisions.stream())
                .filter(enrichedHistoryRevision -> enrichedHistoryRevision instanceof EnrichedHistoryRevision.EnrichedHistoryArtifactRevision)
                .map(enrichedHistoryRevision -> (EnrichedHistoryRevision.EnrichedHistoryArtifactRevision) enrichedHistoryRevision)
                .map(enrichedHistoryArtifactRevision -> enrichedHistoryArtifactRevision.after.blueprintVersionId)
                .findFirst();

        return bpvId.orElseThrow(() -> new ValidationException("Can't find any revisions in the history actions list"));
    }

    /**
     * Rebuilds every action with only the revisions the per-revision filter keeps. An action whose
     * revisions are all removed is still returned, with an empty revision list, so the page keeps
     * its length.
     */
    private List<EnrichedHistoryAction> mapAndApplyPermissionsToHistoryArtifacts_NoLicenseCheck(AuthCtx authCtx, List<EnrichedHistoryAction> artifactHistory, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx) {
        return artifactHistory.stream()
                .map(enrichedHistoryAction -> {

                    List<EnrichedHistoryRevision> historyRevisions = enrichedHistoryAction.historyRevisions
                            .stream()
                            .map(enrichedHistoryRevision -> mapAndApplyPermissionsToHistoryRevisionOrNull_NoLicenseCheck(authCtx, enrichedHistoryRevision, assignedRolesAndPermissionsCtx))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());

                    return EnrichedHistoryAction.build(enrichedHistoryAction.historyAction, historyRevisions);
                })
                .collect(Collectors.toList());
    }

    /**
     * Artifact revisions are never dropped. They come back as a new revision whose before and
     * after artifacts are permission-filtered. Signoff and reference relationship revisions are
     * returned as they are or as null, depending on permissions. Any other revision kind yields
     * null.
     */
    @Nullable
    private EnrichedHistoryRevision mapAndApplyPermissionsToHistoryRevisionOrNull_NoLicenseCheck(AuthCtx authCtx, EnrichedHistoryRevision enrichedHistoryRevision, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx) {
        if (enrichedHistoryRevision instanceof EnrichedHistoryRevision.EnrichedHistoryArtifactRevision){
            EnrichedHistoryRevision.EnrichedHistoryArtifactRevision enrichedArtifactHistoryRevision = (EnrichedHistoryRevision.EnrichedHistoryArtifactRevision) enrichedHistoryRevision;
            // A new revision is built rather than setting fields on the loaded one. The filtered
            // artifacts thus appear in the returned result, and previousRevision and
            // historyRevision are carried over.
            EnrichedHistoryRevision.EnrichedHistoryArtifactRevision filteredRevision = new EnrichedHistoryRevision.EnrichedHistoryArtifactRevision();
            filteredRevision.previousRevision = enrichedArtifactHistoryRevision.previousRevision;
            filteredRevision.historyRevision = enrichedHistoryRevision.historyRevision;

            // before may be null, and then stays null in the copy. after is mapped without a null
            // check.
            if (enrichedArtifactHistoryRevision.before != null) {
                filteredRevision.before = assignedRolesAndPermissionsCtxService.mapArtifactToPermissionFilteredArtifact_NoLicenseCheck(assignedRolesAndPermissionsCtx, enrichedArtifactHistoryRevision.before);
            }
            filteredRevision.after = assignedRolesAndPermissionsCtxService.mapArtifactToPermissionFilteredArtifact_NoLicenseCheck(assignedRolesAndPermissionsCtx, enrichedArtifactHistoryRevision.after);

            return filteredRevision;
        } else {
            // A signoff revision is returned whole only with artifact read permission; otherwise
            // it falls through to null.
            if (enrichedHistoryRevision instanceof EnrichedHistoryRevision.EnrichedHistoryArtifactSignoffsRevision) {
                if (governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)){
                    return enrichedHistoryRevision;
                }
            } else if (enrichedHistoryRevision instanceof EnrichedHistoryRevision.EnrichedHistoryReferenceRelationship) {
                if (governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)){
                    EnrichedHistoryRevision.EnrichedHistoryReferenceRelationship enrichedHistoryReferenceRelationship = (EnrichedHistoryRevision.EnrichedHistoryReferenceRelationship) enrichedHistoryRevision;
                    // Relationships whose data is not field data need only artifact read
                    // permission. Field relationships also need read permission on the field named
                    // by fieldId, which is taken from the after state only.
                    if (!(enrichedHistoryReferenceRelationship.after.relationshipData instanceof FieldRelationshipData)) {
                        return enrichedHistoryRevision;
                    }
                    FieldRelationshipData fieldRelationshipData = (FieldRelationshipData) enrichedHistoryReferenceRelationship.after.relationshipData;
                    if (governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldRelationshipData.fieldId)) {
                        return enrichedHistoryRevision;
                    }
                }
            }
        }
        // This is reached for every revision kind not matched above and for every revision that
        // failed a permission check.
        return null;
    }
}
