/*
 * Serves blueprints and blueprint versions to callers, applying read permissions item by item.
 * Single-item lookups fetch the enriched record from the data service, compute the caller's roles
 * and permissions context for that item, and throw if read access is denied. List calls first run
 * the license read check, then quietly drop any item the caller cannot read instead of failing.
 * Items that pass are turned into UI models by the roles context service, reusing the context that
 * was computed for the check.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintsService implements IBlueprintsService {

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IAssignedRolesAndPermissionsCtxService assignedRolesAndPermissionsCtxService;

    @Autowired
    private IGovernPermissionsService governPermissionsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    @GHReadonlyTransaction
    public UIBlueprint getBlueprint(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        // The fetched blueprint goes straight to the check-and-map helper, so a caller without
        // read permission gets the exception from checkArtifactReadPermission rather than an empty
        // result.
        return checkBlueprintReadPermissionsAndMapToUIBlueprint(authCtx,
                blueprintsDataService.getBlueprint(blueprintId));
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprint> listBlueprints(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The license is checked once, before any item is looked at, which is why the per-item
        // test in the helper can use the _NoLicenseCheck variant.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return mapToUIBlueprints_NoLicenseCheck(authCtx, blueprintsDataService.listBlueprints());
    }

    @Override
    @GHWriteTransaction
    public UIBlueprintVersion getBlueprintVersion(AuthCtx authCtx, BlueprintVersionId blueprintVersionId)
            throws IOException, DKUSecurityException {
        // Delegates to the BlueprintVersionId overload, which validates the id before any data
        // access.
        return checkBlueprintVersionReadPermissionsAndMapToUIBlueprintVersion(authCtx, blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersions(AuthCtx authCtx) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        // Unlike listBlueprintVersionsByBlueprint, this covers versions of every blueprint, with
        // the same draft and permission filtering applied.
        return mapToUIBlueprintVersions_NoLicenseCheck(authCtx, blueprintsDataService.listBlueprintVersions());
    }

    @Override
    @GHReadonlyTransaction
    public List<UIBlueprintVersion> listBlueprintVersionsByBlueprint(AuthCtx authCtx, String blueprintId)
            throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return mapToUIBlueprintVersions_NoLicenseCheck(authCtx,
                blueprintsDataService.listBlueprintVersionsByBlueprint(blueprintId));
    }

    private UIBlueprint checkBlueprintReadPermissionsAndMapToUIBlueprint(AuthCtx authCtx,
            EnrichedBlueprint enrichedBlueprint) throws IOException, DKUSecurityException {
        // The context is computed once and used both for the permission check and for the mapping
        // below, so the two cannot disagree.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService
                .computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);
        // Throws DKUSecurityException when the effective permissions do not allow reading; the
        // blueprint id is passed along with them.
        governPermissionsService.checkArtifactReadPermission(authCtx,
                assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedBlueprint.blueprint.id);
        return assignedRolesAndPermissionsCtxService.mapEnrichedBlueprintToUIBlueprint(authCtx,
                assignedRolesAndPermissionsCtx, enrichedBlueprint);
    }

    private List<UIBlueprint> mapToUIBlueprints_NoLicenseCheck(AuthCtx authCtx,
            List<EnrichedBlueprint> enrichedBlueprints) throws IOException {
        List<UIBlueprint> uiBlueprints = new ArrayList<>();
        // An empty input list gives an empty result, and readable blueprints keep the order in
        // which the data service returned them.
        for (EnrichedBlueprint enrichedBlueprint : enrichedBlueprints) {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService
                    .computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);
            // An unreadable blueprint is skipped, not reported. For example, if 5 blueprints are
            // listed and 2 are readable, 2 are returned.
            if (governPermissionsService
                    .hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                uiBlueprints.add(assignedRolesAndPermissionsCtxService.mapEnrichedBlueprintToUIBlueprint(authCtx,
                        assignedRolesAndPermissionsCtx, enrichedBlueprint));
            }
        }
        return uiBlueprints;
    }

    /**
     * Returns the computed context so the caller can reuse it for mapping without computing it
     * again.
     */
    private AssignedRolesAndPermissionsCtx checkBlueprintVersionReadPermissions(AuthCtx authCtx,
            EnrichedBlueprintVersion enrichedBlueprintVersion) throws DKUSecurityException, IOException {
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService
                .computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);
        // The id passed here is the parent blueprint's id, not the version id, so any denial
        // refers to the blueprint.
        governPermissionsService.checkArtifactReadPermission(authCtx,
                assignedRolesAndPermissionsCtx.effectivePermissionsItem,
                enrichedBlueprintVersion.blueprintVersion.id.blueprintId);
        return assignedRolesAndPermissionsCtx;
    }

    private UIBlueprintVersion checkBlueprintVersionReadPermissionsAndMapToUIBlueprintVersion(AuthCtx authCtx,
            EnrichedBlueprintVersion enrichedBlueprintVersion) throws DKUSecurityException, IOException {
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = checkBlueprintVersionReadPermissions(authCtx,
                enrichedBlueprintVersion);
        return assignedRolesAndPermissionsCtxService.mapEnrichedBlueprintVersionToUIBlueprintVersion_NoLicenseCheck(
                authCtx, assignedRolesAndPermissionsCtx, enrichedBlueprintVersion);
    }

    private UIBlueprintVersion checkBlueprintVersionReadPermissionsAndMapToUIBlueprintVersion(AuthCtx authCtx,
            BlueprintVersionId blueprintVersionId) throws DKUSecurityException, IOException {
        // The checks run in order: null id, then blank blueprintId, then blank versionId. isBlank
        // also rejects whitespace-only values such as "  ". Each failure throws
        // ValidationException before the data service is called.
        if (blueprintVersionId == null) {
            throw new ValidationException("blueprintVersion.id is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.blueprintId)) {
            throw new ValidationException("blueprintVersion.id.blueprintId is required");
        }
        if (StringUtils.isBlank(blueprintVersionId.versionId)) {
            throw new ValidationException("blueprintVersion.id.versionId is required");
        }
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService
                .getBlueprintVersion(blueprintVersionId);
        // Resolves to the EnrichedBlueprintVersion overload, which checks permissions and then
        // maps. Draft status is not checked on this path, so a readable draft can still be fetched
        // by id.
        return checkBlueprintVersionReadPermissionsAndMapToUIBlueprintVersion(authCtx, enrichedBlueprintVersion);
    }

    private List<UIBlueprintVersion> mapToUIBlueprintVersions_NoLicenseCheck(AuthCtx authCtx,
            List<EnrichedBlueprintVersion> enrichedBlueprintVersions) throws IOException {
        List<UIBlueprintVersion> uiBlueprintVersions = new ArrayList<>();
        for (EnrichedBlueprintVersion enrichedBlueprintVersion : enrichedBlueprintVersions) {
            // DRAFT versions are left out of every list before any permission work is done,
            // whatever the caller's permissions are.
            if (enrichedBlueprintVersion.blueprintVersionTrace.status != BlueprintVersionStatus.DRAFT) {
                AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtxService
                        .computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx,
                                enrichedBlueprintVersion);
                // As with blueprints, a version the caller cannot read is left out rather than
                // causing the whole call to fail.
                if (governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(
                        assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
                    uiBlueprintVersions.add(assignedRolesAndPermissionsCtxService
                            .mapEnrichedBlueprintVersionToUIBlueprintVersion_NoLicenseCheck(authCtx,
                                    assignedRolesAndPermissionsCtx, enrichedBlueprintVersion));
                }
            }
        }
        // Contains only non-draft, readable versions, in input order; the result is empty if none
        // qualify.
        return uiBlueprintVersions;
    }
}
