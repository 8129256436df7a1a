/*
 * Manages blueprints and their versions inside annotated read-only or write transactions, passing
 * reads straight to the storage DAOs and doing writes in a fixed order. Each write first takes
 * locks on every store it may touch: the blueprint, its role assignments and permissions, and for
 * versions also the version, its trace and its signoff configurations. A version's trace holds its
 * status and the version it was derived from. Saving or deleting a version is checked against
 * attached artifacts, and saving migrates the impacted artifacts once the new version is stored.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.artifacts.migrator.IArtifactMigrator;
import com.daltetra.gh.core.services.roles.assignments.IBlueprintRoleAssignmentsDataService;
import com.daltetra.gh.core.services.roles.permissions.IBlueprintPermissionsDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.blueprints.IBlueprintDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionTraceDAO;
import com.daltetra.gh.core.storage.roles.assignments.IBlueprintRoleAssignmentsDAO;
import com.daltetra.gh.core.storage.roles.permissions.IBlueprintPermissionsDAO;
import com.daltetra.gh.core.storage.signoff.IBlueprintVersionSignoffConfigurationsDAO;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintsDataService implements IBlueprintsDataService {

    /**
     * The DAOs give direct storage access and locking, while the data services are used for
     * deletions that have their own cleanup logic.
     */
    @Autowired private IBlueprintDAO                                blueprintDAO;
    @Autowired private IBlueprintVersionDAO                         blueprintVersionDAO;
    @Autowired private IBlueprintVersionTraceDAO                    blueprintVersionTraceDAO;
    @Autowired private IBlueprintRoleAssignmentsDAO                 blueprintRoleAssignmentsDAO;
    @Autowired private IBlueprintRoleAssignmentsDataService         blueprintRoleAssignmentsDataService;
    @Autowired private IBlueprintPermissionsDAO                     blueprintPermissionsDAO;
    @Autowired private IBlueprintPermissionsDataService             blueprintPermissionsDataService;
    @Autowired private IArtifactsDataService                        artifactsDataService;
    @Autowired private IArtifactMigrator                            artifactMigrator;
    @Autowired private IBlueprintVersionSignoffConfigurationsDAO    blueprintVersionSignoffConfigurationsDAO;


    /******************************************/
    /* Blueprint                              */
    /******************************************/

    @Override
    @GHReadonlyTransaction
    public EnrichedBlueprint getBlueprint(String blueprintId) throws IOException {
        return blueprintDAO.getMandatory(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public EnrichedBlueprint getBlueprintOrNull(String blueprintId) throws IOException {
        return blueprintDAO.getOrNull(blueprintId);
    }

    @Override
    @GHReadonlyTransaction
    public List<EnrichedBlueprint> listBlueprints() throws IOException {
        return blueprintDAO.list();
    }

    @Override
    @GHWriteTransaction
    public EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean creation) throws IOException {
        // The lock is taken before the create-or-save branch, so both paths write under the same
        // locks.
        lockBlueprint(blueprint.id);

        if (creation) {
            blueprintDAO.create(blueprint);
        } else {
            blueprintDAO.save(blueprint);
        }

        // The record is read back after writing so the caller gets the enriched view from storage
        // rather than the input object.
        return blueprintDAO.getMandatory(blueprint.id);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprint(String blueprintId) throws IOException {
        lockBlueprint(blueprintId);

        // Permissions and role assignments are removed through their data services, and only when
        // they exist, before the blueprint record itself is deleted.
        if (blueprintPermissionsDAO.exists(blueprintId)) {
            blueprintPermissionsDataService.deleteBlueprintPermissions(blueprintId);
        }

        if (blueprintRoleAssignmentsDAO.exists(blueprintId)) {
            blueprintRoleAssignmentsDataService.deleteBlueprintRoleAssignments(blueprintId);
        }

        blueprintDAO.delete(blueprintId);
    }


    /******************************************/
    /* Blueprint Version                      */
    /******************************************/

    @Override
    @GHReadonlyTransaction
    public EnrichedBlueprintVersion getBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        return blueprintVersionDAO.getMandatory(blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public EnrichedBlueprintVersion getBlueprintVersionOrNull(BlueprintVersionId blueprintVersionId) throws IOException {
        return blueprintVersionDAO.getOrNull(blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public List<EnrichedBlueprintVersion> listBlueprintVersions() throws IOException {
        return blueprintVersionDAO.list();
    }

    @Override
    @GHReadonlyTransaction
    public List<EnrichedBlueprintVersion> listBlueprintVersionsByBlueprint(String blueprintId) throws IOException {
        return blueprintVersionDAO.listByBlueprint(blueprintId);
    }

    @Override
    @GHWriteTransaction
    public EnrichedBlueprintVersion createBlueprintVersion(BlueprintVersion blueprintVersion, @Nullable String originVersionId) throws IOException {
        // The new version and, when an origin is given, the origin version in the same blueprint
        // are both locked. A null or blank originVersionId skips the second lock, but the raw
        // value is still stored in the trace.
        lockBlueprintVersion(blueprintVersion.id);
        if (StringUtils.isNotBlank(originVersionId)) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersion.id.blueprintId, originVersionId);
            lockBlueprintVersion(originBlueprintVersionId);
        }

        // Every new version starts its trace in DRAFT, whatever the caller passes in.
        BlueprintVersionTrace blueprintVersionTrace = new BlueprintVersionTrace();
        blueprintVersionTrace.blueprintVersionId = blueprintVersion.id;
        blueprintVersionTrace.status = BlueprintVersionStatus.DRAFT;
        blueprintVersionTrace.originVersionId = originVersionId;

        // The version is created before its trace, and the result is read back after both exist.
        blueprintVersionDAO.create(blueprintVersion);
        blueprintVersionTraceDAO.create(blueprintVersionTrace);

        return blueprintVersionDAO.getMandatory(blueprintVersion.id);
    }

    @Override
    @GHWriteTransaction
    public EnrichedBlueprintVersion saveBlueprintVersion(BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException {
        lockBlueprintVersion(blueprintVersion.id);
        // getMandatory means a save needs an existing trace. The origin version recorded there is
        // locked as well.
        BlueprintVersionTrace blueprintVersionTrace = blueprintVersionTraceDAO.getMandatory(blueprintVersion.id);
        if (StringUtils.isNotBlank(blueprintVersionTrace.originVersionId)) {
            BlueprintVersionId originBlueprintVersionId = BlueprintVersionId.build(blueprintVersionTrace.blueprintVersionId.blueprintId, blueprintVersionTrace.originVersionId);
            lockBlueprintVersion(originBlueprintVersionId);
        }

        // This runs before any write, so a rejected save changes nothing.
        checkDangerZone(blueprintVersion.id, dangerZoneAccepted);

        BlueprintVersionSignoffConfigurations signoffConfigurations = blueprintVersionSignoffConfigurationsDAO.getOrNull(blueprintVersion.id);
        if (signoffConfigurations != null) {
            // Signoff holders whose stepId matches no step id in the new workflow are dropped.
            // Example: steps A and B with holders A and C leave only A, and the configuration is
            // saved because one was removed. StringUtils.equals is null-safe, so a null stepId is
            // kept only if some step has a null id.
            boolean modified = signoffConfigurations.signoffConfigurationHolders.removeIf(signoffConfigurationHolder -> blueprintVersion.workflowDefinition.stepDefinitions.stream().noneMatch(stepDefinition -> StringUtils.equals(stepDefinition.id, signoffConfigurationHolder.stepId)));
            if (modified) {
                blueprintVersionSignoffConfigurationsDAO.save(signoffConfigurations);
            }
        }

        // The stored version is captured before it is overwritten, so the migrator can compare the
        // old definition with the new one.
        final BlueprintVersion previousBlueprintVersion = blueprintVersionDAO.getMandatory(blueprintVersion.id).blueprintVersion;
        blueprintVersionDAO.save(blueprintVersion);

        // Migration runs after the new version is saved and inside the same write transaction.
        artifactMigrator.migrateImpactedArtifacts(previousBlueprintVersion, blueprintVersion);

        return blueprintVersionDAO.getMandatory(blueprintVersion.id);
    }

    @Override
    @GHWriteTransaction
    public EnrichedBlueprintVersion updateBlueprintVersionStatus(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException {
        // The trace's status is replaced with the given value directly; no transition between
        // statuses is checked here.
        lockBlueprintVersion(blueprintVersionId);
        BlueprintVersionTrace blueprintVersionTrace = blueprintVersionTraceDAO.getMandatory(blueprintVersionId);

        blueprintVersionTrace.status = blueprintVersionStatus;

        blueprintVersionTraceDAO.save(blueprintVersionTrace);
        return blueprintVersionDAO.getMandatory(blueprintVersionId);
    }

    @Override
    @GHWriteTransaction
    public void deleteBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        lockBlueprintVersion(blueprintVersionId);
        // Versions whose trace names this one as their origin are locked too, because their traces
        // are rewritten below.
        List<BlueprintVersionTrace> children = blueprintVersionTraceDAO.listByOriginVersion(blueprintVersionId);
        for (BlueprintVersionTrace blueprintVersionTrace : children) {
            lockBlueprintVersion(blueprintVersionTrace.blueprintVersionId);
        }
        // false is passed, so the deletion is refused whenever any artifact is attached, with no
        // way to accept it.
        checkDangerZone(blueprintVersionId, false);

        // Each child's origin link is cleared before this trace is deleted, so no trace keeps
        // pointing at the removed version.
        for (BlueprintVersionTrace blueprintVersionTrace : blueprintVersionTraceDAO.listByOriginVersion(blueprintVersionId)) {
            blueprintVersionTrace.originVersionId = null;
            blueprintVersionTraceDAO.save(blueprintVersionTrace);
        }

        // The signoff configuration, trace and version record are deleted in that order, and the
        // signoff delete runs only if one exists.
        if (blueprintVersionSignoffConfigurationsDAO.exists(blueprintVersionId)) {
            blueprintVersionSignoffConfigurationsDAO.delete(blueprintVersionId);
        }

        blueprintVersionTraceDAO.delete(blueprintVersionId);
        blueprintVersionDAO.delete(blueprintVersionId);
    }

    @Override
    @GHReadonlyTransaction
    public long countBlueprintVersionExistingArtifacts(BlueprintVersionId blueprintVersionId) throws IOException {
        // Counts across all artifacts, filtered to the single given version.
        return artifactsDataService.searchArtifactsCount(
                ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                Collections.singletonList(ArtifactFilter.BlueprintVersionsArtifactFilter.build(blueprintVersionId)));
    }


    /******************************************/
    /* Utils                                  */
    /******************************************/

    private void lockBlueprint(String blueprintId) throws IOException {
        // The blueprint, its role assignments and its permissions are locked under the same id, in
        // this order, on every write path.
        blueprintDAO.lock(blueprintId);
        blueprintRoleAssignmentsDAO.lock(blueprintId);
        blueprintPermissionsDAO.lock(blueprintId);
    }

    private void lockBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException {
        // The parent blueprint is always locked before the version-level stores.
        lockBlueprint(blueprintVersionId.blueprintId);
        blueprintVersionDAO.lock(blueprintVersionId);
        blueprintVersionTraceDAO.lock(blueprintVersionId);
        blueprintVersionSignoffConfigurationsDAO.lock(blueprintVersionId);
    }

    private void checkDangerZone(BlueprintVersionId blueprintVersionId, boolean dangerZoneAccepted) throws IOException {
        // Accepting the danger zone skips the artifact count entirely. Otherwise one or more
        // attached artifacts raises a ValidationException naming the version.
        if (!dangerZoneAccepted) {
            if (countBlueprintVersionExistingArtifacts(blueprintVersionId) > 0) {
                throw new ValidationException("This blueprint version has existing artifacts attached to it: " + blueprintVersionId);
            }
        }
    }
}
