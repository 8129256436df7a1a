/*
 * Works out, for one user, the roles they hold and the permissions those roles grant at four
 * scopes: blueprint, blueprint version, existing artifact and deleted artifact. It then uses that
 * result to strip blueprints, versions and artifacts down to what the user may read, and to merge
 * a user's partial artifact edits with the stored values. Each scope has a compute entry point,
 * which builds an audit with shortcuts, and an audit entry point, which rebuilds the user context
 * and data from identifiers and builds an audit with no shortcuts. Both run one private helper
 * that gets roles from the role-assignment computation service and then folds admin status,
 * everyone grants, matching role grants and the system lock into an EffectivePermissionsItem. The
 * audit is filled in along the way and ends up holding the resulting context. The mapping and
 * artifact-building methods take that context as input, so a compute call has to come first.
 */
package com.daltetra.gh.core.services.roles;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.blueprints.ui.UIStepDefinition;
import com.daltetra.gh.core.models.configuration.DefaultBlueprintPermissionsGovernConfiguration;
import com.daltetra.gh.core.models.configuration.GovernConfiguration;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.SourceType;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit.ArtifactPermissionsAudit;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit.AuditConfiguration;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit.FieldPermissionAudit;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit.PermissionsAudit;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.PermissionsItem;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.dss.status.IDSSIntegrationStatusService;
import com.daltetra.gh.core.services.roles.assignments.IBlueprintRoleAssignmentsComputationService;
import com.daltetra.gh.core.services.roles.helpers.ViewFilter;
import com.daltetra.gh.core.services.security.mappings.IUsersMappingsService;
import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only instance state is injected collaborators, so one shared instance keeps
 * nothing between calls.
 */
@Service
public class AssignedRolesAndPermissionsCtxService implements IAssignedRolesAndPermissionsCtxService {

    /**
     * Turns a user and a scope into a set of role names; it is handed the audit's
     * rolesAssignmentsAudit together with the scope.
     */
    @Autowired
    private IBlueprintRoleAssignmentsComputationService blueprintRoleAssignmentsComputationService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private PublicAPIKeysService publicAPIKeysService;
    @Autowired
    private TransactionService transactionService;
    /**
     * Supplies the fallback permissions, read under the "default-blueprint-permissions" key, when
     * a blueprint has no permissions of its own.
     */
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;
    /**
     * Used only by the existing-artifact audit entry point, to load the artifact by id.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;
    /**
     * Used only by the audit entry points, to load a blueprint or a blueprint version by id.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;
    /**
     * Answers read checks and the field write check against an EffectivePermissionsItem; every
     * filter in the mapping methods and the write check in buildNewWholeArtifact go through it.
     */
    @Autowired
    private IGovernPermissionsService governPermissionsService;
    /**
     * Builds an AuthCtx from an identifier for the audit entry points, which are given a string
     * instead of a context.
     */
    @Autowired
    private AuthCtxCreationService authCtxCreationService;
    /**
     * Used only when mapping an artifact the user can read, to attach user, group and API key
     * mapping info from the artifact details.
     */
    @Autowired
    private IUsersMappingsService usersMappingsService;
    /**
     * Used only when mapping an artifact the user can read, to attach its integration link.
     */
    @Autowired
    private IDSSIntegrationStatusService dssIntegrationStatusService;

    /**
     * The audit is built with buildWithShortcuts, and that configuration is what every shouldBreak
     * check in the folding below consults. Only the context is returned; the audit is not.
     */
    @Override
    @GHMandatoryTransaction
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException {
        RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtBlueprintLevel(AuditConfiguration.buildWithShortcuts(), enrichedBlueprint);
        return computeAssignedRolesAndPermissionsCtxAtBlueprintWithAudit(authCtx, enrichedBlueprint, rolesAndPermissionsAudit);
    }

    /**
     * Recomputes the blueprint-scope result for any user identifier and returns the audit instead
     * of the context. The audit uses buildWithNoShortcuts, so each shouldBreak check is answered
     * by that configuration. The context itself stays reachable through the audit's
     * assignedRolesAndPermissionsCtx.
     */
    @Override
    @GHReadonlyTransaction
    public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtBlueprintLevel(String authIdentifier, String blueprintId) throws IOException, DKUSecurityException {
        AuthCtx userAuthCtx = authCtxCreationService.create_autoTxn(authIdentifier);
        EnrichedBlueprint enrichedBlueprint = blueprintsDataService.getBlueprint(blueprintId);
        RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtBlueprintLevel(AuditConfiguration.buildWithNoShortcuts(), enrichedBlueprint);
        // The return value is not needed because the helper stores the context in the audit before
        // returning.
        computeAssignedRolesAndPermissionsCtxAtBlueprintWithAudit(userAuthCtx, enrichedBlueprint, rolesAndPermissionsAudit);
        return rolesAndPermissionsAudit;
    }

    /**
     * Passes a null blueprint version, so buildEffectivePermissionsItem adds artifact permissions
     * only and no field permissions at this scope.
     */
    private AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintWithAudit(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint, RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
        // Roles must be known before permissions, because only role entries whose name is in this
        // set are merged.
        Set<String> assignedRoles = blueprintRoleAssignmentsComputationService.computeRolesAtBlueprintLevel(authCtx, enrichedBlueprint, rolesAndPermissionsAudit.rolesAssignmentsAudit);
        EffectivePermissionsItem effectivePermissionsItem = buildEffectivePermissionsItem(authCtx.isAdmin(), assignedRoles, enrichedBlueprint.blueprint, null,
                enrichedBlueprint.blueprintPermissions, rolesAndPermissionsAudit.permissionsAudit);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
        assignedRolesAndPermissionsCtx.assignedRoles = assignedRoles;
        assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
        // Linking the context into the audit is what lets the audit entry points return a complete
        // record of both inputs and result.
        rolesAndPermissionsAudit.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        return assignedRolesAndPermissionsCtx;
    }

    @Override
    @GHMandatoryTransaction
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException {
        // Same flow as the blueprint scope, but with a version-level audit built over the enriched
        // version.
        RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtBlueprintVersionLevel(AuditConfiguration.buildWithShortcuts(), enrichedBlueprintVersion);
        return computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevelWithAudit(authCtx, enrichedBlueprintVersion, rolesAndPermissionsAudit);
    }

    @Override
    @GHReadonlyTransaction
    public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(String authIdentifier, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        // As the blueprint-scope audit, but it loads a blueprint version by its id.
        AuthCtx userAuthCtx = authCtxCreationService.create_autoTxn(authIdentifier);
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtBlueprintVersionLevel(AuditConfiguration.buildWithNoShortcuts(), enrichedBlueprintVersion);
        computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevelWithAudit(userAuthCtx, enrichedBlueprintVersion, rolesAndPermissionsAudit);
        return rolesAndPermissionsAudit;
    }

    /**
     * Passes the blueprint version on, so field permissions are computed for each field that
     * version defines, in addition to artifact permissions.
     */
    private AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevelWithAudit(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
        Set<String> assignedRoles = blueprintRoleAssignmentsComputationService.computeRolesAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion, rolesAndPermissionsAudit.rolesAssignmentsAudit);
        EffectivePermissionsItem effectivePermissionsItem = buildEffectivePermissionsItem(authCtx.isAdmin(), assignedRoles, enrichedBlueprintVersion.blueprint, enrichedBlueprintVersion.blueprintVersion,
                enrichedBlueprintVersion.blueprintPermissions, rolesAndPermissionsAudit.permissionsAudit);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
        assignedRolesAndPermissionsCtx.assignedRoles = assignedRoles;
        assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
        rolesAndPermissionsAudit.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        return assignedRolesAndPermissionsCtx;
    }

    @Override
    @GHMandatoryTransaction
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException {
        // The audit is built for an existing artifact, with the shortcut configuration.
        RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactExistingLevel(AuditConfiguration.buildWithShortcuts(), enrichedArtifact);
        return computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevelWithAudit(authCtx, enrichedArtifact, rolesAndPermissionsAudit);
    }

    @Override
    @GHReadonlyTransaction
    public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(String authIdentifier, String artifactId) throws IOException, DKUSecurityException {
        // The user context is rebuilt from the identifier, so the audit can be run for a user
        // other than the caller's own context.
        AuthCtx userAuthCtx = authCtxCreationService.create_autoTxn(authIdentifier);
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactExistingLevel(AuditConfiguration.buildWithNoShortcuts(), enrichedArtifact);
        computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevelWithAudit(userAuthCtx, enrichedArtifact, rolesAndPermissionsAudit);
        return rolesAndPermissionsAudit;
    }

    /**
     * Roles are computed from the enriched artifact itself rather than from its blueprint version
     * alone. Permissions use the artifact's blueprint, version and permissions, so fields are
     * covered as at version level.
     */
    private AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevelWithAudit(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
        Set<String> assignedRoles = blueprintRoleAssignmentsComputationService.computeRolesAtArtifactExistingLevel(authCtx, enrichedArtifact, rolesAndPermissionsAudit.rolesAssignmentsAudit);
        EffectivePermissionsItem effectivePermissionsItem = buildEffectivePermissionsItem(authCtx.isAdmin(), assignedRoles, enrichedArtifact.blueprint, enrichedArtifact.blueprintVersion,
                enrichedArtifact.blueprintPermissions, rolesAndPermissionsAudit.permissionsAudit);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
        assignedRolesAndPermissionsCtx.assignedRoles = assignedRoles;
        assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
        rolesAndPermissionsAudit.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        return assignedRolesAndPermissionsCtx;
    }

    @Override
    @GHMandatoryTransaction
    public AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException {
        // The deleted-artifact scope takes only an enriched blueprint version, not an artifact.
        RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactDeletedLevel(AuditConfiguration.buildWithShortcuts(), enrichedBlueprintVersion);
        return computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevelWithAudit(authCtx, enrichedBlueprintVersion, rolesAndPermissionsAudit);
    }

    @Override
    @GHReadonlyTransaction
    public RolesAndPermissionsAudit auditAssignedRolesAndPermissionsCtxAtArtifactDeletedLevel(String authIdentifier, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        AuthCtx userAuthCtx = authCtxCreationService.create_autoTxn(authIdentifier);
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        RolesAndPermissionsAudit rolesAndPermissionsAudit = RolesAndPermissionsAudit.buildAtArtifactDeletedLevel(AuditConfiguration.buildWithNoShortcuts(), enrichedBlueprintVersion);
        computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevelWithAudit(userAuthCtx, enrichedBlueprintVersion, rolesAndPermissionsAudit);
        return rolesAndPermissionsAudit;
    }

    /**
     * Uses the deleted-artifact role computation over the blueprint version; permission folding is
     * the same as at version level.
     */
    private AssignedRolesAndPermissionsCtx computeAssignedRolesAndPermissionsCtxAtArtifactDeletedLevelWithAudit(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, RolesAndPermissionsAudit rolesAndPermissionsAudit) throws IOException {
        Set<String> assignedRoles = blueprintRoleAssignmentsComputationService.computeRolesAtArtifactDeletedLevel(authCtx, enrichedBlueprintVersion, rolesAndPermissionsAudit.rolesAssignmentsAudit);
        EffectivePermissionsItem effectivePermissionsItem = buildEffectivePermissionsItem(authCtx.isAdmin(), assignedRoles, enrichedBlueprintVersion.blueprint, enrichedBlueprintVersion.blueprintVersion,
                enrichedBlueprintVersion.blueprintPermissions, rolesAndPermissionsAudit.permissionsAudit);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
        assignedRolesAndPermissionsCtx.assignedRoles = assignedRoles;
        assignedRolesAndPermissionsCtx.effectivePermissionsItem = effectivePermissionsItem;
        rolesAndPermissionsAudit.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        return assignedRolesAndPermissionsCtx;
    }

    /**
     * Folds grants in a fixed order: resolve the blueprint permissions (configured or default),
     * keep the role entries whose key is one of the user's roles, compute artifact grants, then
     * field grants. Example: roles {"editor"} against rolePermissions keys {"editor","viewer"}
     * keep only the "editor" entry, and a role the blueprint does not list adds nothing.
     */
    private EffectivePermissionsItem buildEffectivePermissionsItem(boolean isAdmin, Set<String> roles, Blueprint blueprint, @Nullable BlueprintVersion blueprintVersion,
                                                                   @Nullable BlueprintPermissions configuredBlueprintPermissions, PermissionsAudit permissionsAudit) throws IOException {
        BlueprintPermissions blueprintPermissions = getBlueprintPermissionsOrDefault(configuredBlueprintPermissions, permissionsAudit);
        // The order of matchingRolePermissions follows the rolePermissions map, and that order
        // decides which roles have already been merged when a loop breaks early.
        List<Map.Entry<String, PermissionsItem>> matchingRolePermissions = blueprintPermissions.rolePermissions.entrySet().stream()
                .filter(e -> roles.contains(e.getKey())).collect(Collectors.toList());
        EffectivePermissionsItem effectivePermissionsItem = EffectivePermissionsItem.createWithNoPermissions();
        // The system lock is looked up by blueprint id and applied inside the artifact step, after
        // all merges.
        addArtifactPermissionsToPermissionsItem(blueprintPermissions, matchingRolePermissions, effectivePermissionsItem,
                SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprint.id), isAdmin, permissionsAudit.artifactPermissionsAudit);
        // Field permissions are skipped when there is no version (blueprint scope), or when
        // shouldBreak returns true for "the user has no artifact permissions at all".
        if (blueprintVersion != null && !permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasNoPermissions())) {
            addFieldsPermissionsToPermissionsItem(blueprintPermissions, matchingRolePermissions, effectivePermissionsItem, isAdmin, blueprintVersion, permissionsAudit);
        }
        return effectivePermissionsItem;
    }

    /**
     * Returns the configured permissions, or when they are null the global default stored under
     * the "default-blueprint-permissions" configuration key. The audit notes which source was used
     * and keeps the chosen object.
     */
    private BlueprintPermissions getBlueprintPermissionsOrDefault(@Nullable BlueprintPermissions blueprintPermissions, PermissionsAudit permissionAudit) throws IOException {
        if (blueprintPermissions == null) {
            permissionAudit.declareUsedDefaultPermissions();
            GovernConfiguration defaultBpPermissionsGovernConfig = governConfigurationDataService.getConfigurationItem("default-blueprint-permissions");
            // The cast expects that configuration item to be a
            // DefaultBlueprintPermissionsGovernConfiguration; any other type throws
            // ClassCastException.
            blueprintPermissions = ((DefaultBlueprintPermissionsGovernConfiguration) defaultBpPermissionsGovernConfig).defaultBlueprintPermissions;
        } else {
            permissionAudit.declareUsedBPPermissions();
        }
        permissionAudit.usedBlueprintPermissions = blueprintPermissions;
        return blueprintPermissions;
    }

    /**
     * Starts from the empty item built by the caller and applies, in order: admin grants all four
     * permissions, everyone grants, each matching role's grants, and finally the system lock.
     * Every merge is also recorded in the artifact audit.
     */
    private void addArtifactPermissionsToPermissionsItem(BlueprintPermissions blueprintPermissions, List<Map.Entry<String, PermissionsItem>> matchingRolePermissions,
                                                         EffectivePermissionsItem effectivePermissionsItem, boolean isArtifactsSystemLockEnabledForBlueprint,
                                                         boolean isAdmin, ArtifactPermissionsAudit permissionsAudit) {
        permissionsAudit.isAdmin = isAdmin;
        if (isAdmin) {
            effectivePermissionsItem.artifactPermissionsItem.read = true;
            effectivePermissionsItem.artifactPermissionsItem.write = true;
            effectivePermissionsItem.artifactPermissionsItem.create = true;
            effectivePermissionsItem.artifactPermissionsItem.delete = true;
        }
        // Everyone grants are merged unless shouldBreak returns true for "already holds all
        // permissions", as an admin does at this point.
        if (!permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())) {
            effectivePermissionsItem.artifactPermissionsItem.mergeWith(blueprintPermissions.everyonePermissions.artifactPermissionsItem);
            permissionsAudit.addEveryonePermissions(blueprintPermissions.everyonePermissions.artifactPermissionsItem);
        }
        if (!permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())) {
            // Roles are merged one by one and the loop stops once shouldBreak accepts that all
            // permissions are held, so later roles may not appear in the audit.
            for (Map.Entry<String, PermissionsItem> rolePermissionsItem : matchingRolePermissions) {
                effectivePermissionsItem.artifactPermissionsItem.mergeWith(rolePermissionsItem.getValue().artifactPermissionsItem);
                permissionsAudit.addRolePermissions(rolePermissionsItem.getValue().artifactPermissionsItem, rolePermissionsItem.getKey());
                if (permissionsAudit.auditConfiguration.shouldBreak(effectivePermissionsItem.artifactPermissionsItem.hasAllPermissions())) {
                    break;
                }
            }
        }
        // The lock comes last so that no earlier merge can bring the write-type flags back.
        // Example: a non-admin whose roles grant read, write, create and delete ends with read
        // only. An admin keeps all four, and systemLocked is still set true for both.
        effectivePermissionsItem.systemLocked = isArtifactsSystemLockEnabledForBlueprint;
        permissionsAudit.systemLocked = isArtifactsSystemLockEnabledForBlueprint;
        if (isArtifactsSystemLockEnabledForBlueprint && !isAdmin) {
            effectivePermissionsItem.artifactPermissionsItem.create = false;
            effectivePermissionsItem.artifactPermissionsItem.delete = false;
            effectivePermissionsItem.artifactPermissionsItem.write = false;
        }
    }

    /**
     * Builds one FieldPermissionsItem per field the version defines, in the same order as artifact
     * permissions: admin read and write, the everyone grant for that field or the everyone field
     * defaults, then each matching role's grant for that field or that role's field defaults.
     * Field ids that appear only in the permissions and not in the version get no entry.
     */
    private void addFieldsPermissionsToPermissionsItem(BlueprintPermissions blueprintPermissions, List<Map.Entry<String, PermissionsItem>> matchingRolePermissions,
                                                       EffectivePermissionsItem effectivePermissionsItem, boolean isAdmin, BlueprintVersion blueprintVersion, PermissionsAudit permissionsAudit) {
        for (String fieldId : blueprintVersion.fieldDefinitions.keySet()) {
            // Each field gets its own audit record before any grant is applied, so fields that end
            // with no permissions are still audited.
            FieldPermissionAudit fieldPermissionAudit = permissionsAudit.addFieldPermissionAudit(fieldId);
            FieldPermissionsItem fieldPermissionsItem = FieldPermissionsItem.buildWithNoPermissions();
            fieldPermissionAudit.isAdmin = isAdmin;
            if (isAdmin) {
                fieldPermissionsItem.read = true;
                fieldPermissionsItem.write = true;
            }
            // As at artifact level, shouldBreak on "already holds all permissions" can skip the
            // everyone step, for example for an admin.
            if (!permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())) {
                if (blueprintPermissions.everyonePermissions.fieldPermissionsItems.containsKey(fieldId)) {
                    FieldPermissionsItem everyonePermissions = blueprintPermissions.everyonePermissions.fieldPermissionsItems.get(fieldId);
                    fieldPermissionsItem.mergeWith(everyonePermissions);
                    fieldPermissionAudit.addEveryonePermissions(everyonePermissions);
                } else {
                    // Example: everyone has no entry for field "budget", with fieldsDefaultRead
                    // true and fieldsDefaultWrite false, so the field starts with read only before
                    // role grants are merged.
                    FieldPermissionsItem defaultPermissions = FieldPermissionsItem.build(blueprintPermissions.everyonePermissions.fieldsDefaultRead, blueprintPermissions.everyonePermissions.fieldsDefaultWrite);
                    fieldPermissionsItem.mergeWith(defaultPermissions);
                    fieldPermissionAudit.addEveryoneFieldDefaultPermissions(defaultPermissions);
                }
            }
            if (!permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())) {
                // Role grants are merged per field, and the break stops only this field's loop;
                // the next field starts over with every matching role.
                for (Map.Entry<String, PermissionsItem> rolePermissionsItem : matchingRolePermissions) {
                    PermissionsItem permissionsItem = rolePermissionsItem.getValue();
                    if (permissionsItem.fieldPermissionsItems.containsKey(fieldId)) {
                        FieldPermissionsItem rolePermissions = permissionsItem.fieldPermissionsItems.get(fieldId);
                        fieldPermissionsItem.mergeWith(rolePermissions);
                        fieldPermissionAudit.addRolePermissions(rolePermissions, rolePermissionsItem.getKey());
                    } else {
                        // A matching role that has no entry for this field still adds its own
                        // field defaults, so a role's fieldsDefaultRead can make every field it
                        // leaves unlisted readable.
                        FieldPermissionsItem roleDefaultPermissions = FieldPermissionsItem.build(permissionsItem.fieldsDefaultRead, permissionsItem.fieldsDefaultWrite);
                        fieldPermissionsItem.mergeWith(roleDefaultPermissions);
                        fieldPermissionAudit.addRoleDefaultPermissions(roleDefaultPermissions, rolePermissionsItem.getKey());
                    }
                    if (permissionsAudit.auditConfiguration.shouldBreak(fieldPermissionsItem.hasAllPermissions())) {
                        break;
                    }
                }
            }
            // The put runs whatever was granted, so every defined field has an entry, even one
            // with no permissions.
            effectivePermissionsItem.fieldPermissionsItems.put(fieldId, fieldPermissionsItem);
        }
    }

    /**
     * Only the blueprint and the given context are set, and both are shared with the inputs rather
     * than copied.
     */
    @Override
    public UIBlueprint mapEnrichedBlueprintToUIBlueprint(AuthCtx authCtx, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprint enrichedBlueprint) {
        UIBlueprint uiBlueprint = new UIBlueprint();
        uiBlueprint.blueprint = enrichedBlueprint.blueprint;
        uiBlueprint.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        return uiBlueprint;
    }

    @Override
    public UIBlueprint mapEnrichedBlueprintToUIBlueprintNoFilter(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprint enrichedBlueprint) {
        UIBlueprint uiBlueprint = new UIBlueprint();
        uiBlueprint.blueprint = enrichedBlueprint.blueprint;
        uiBlueprint.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        // The lock flag is looked up again from the blueprint id rather than read from the
        // context.
        uiBlueprint.systemLocked = SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(enrichedBlueprint.blueprint.id);
        return uiBlueprint;
    }

    /**
     * Builds a new context for the UI that keeps the roles and the lock flag. Everything else is
     * added only when the user can read artifacts of this version. Without that permission the
     * result carries no blueprint, version, trace or signoff configurations, and the item's
     * permission fields stay as new EffectivePermissionsItem() sets them.
     */
    @Override
    public UIBlueprintVersion mapEnrichedBlueprintVersionToUIBlueprintVersion_NoLicenseCheck(AuthCtx authCtx, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) {
        final UIBlueprintVersion uiBlueprintVersion = new UIBlueprintVersion();
        uiBlueprintVersion.assignedRolesAndPermissionsCtx = new AssignedRolesAndPermissionsCtx();
        uiBlueprintVersion.assignedRolesAndPermissionsCtx.assignedRoles = assignedRolesAndPermissionsCtx.assignedRoles;
        uiBlueprintVersion.assignedRolesAndPermissionsCtx.effectivePermissionsItem = new EffectivePermissionsItem();
        uiBlueprintVersion.assignedRolesAndPermissionsCtx.effectivePermissionsItem.systemLocked = assignedRolesAndPermissionsCtx.effectivePermissionsItem.systemLocked;
        if (governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
            // Field permissions are kept only for fields the user can read, so entries for
            // unreadable fields are left out of the UI context.
            uiBlueprintVersion.assignedRolesAndPermissionsCtx.effectivePermissionsItem.fieldPermissionsItems = new HashMap<>();
            for (Map.Entry<String, FieldPermissionsItem> fpi : assignedRolesAndPermissionsCtx.effectivePermissionsItem.fieldPermissionsItems.entrySet()) {
                if (governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fpi.getKey())) {
                    uiBlueprintVersion.assignedRolesAndPermissionsCtx.effectivePermissionsItem.fieldPermissionsItems.put(fpi.getKey(), fpi.getValue());
                }
            }
            // The artifact permission object is shared with the source context, not copied.
            uiBlueprintVersion.assignedRolesAndPermissionsCtx.effectivePermissionsItem.artifactPermissionsItem = assignedRolesAndPermissionsCtx.effectivePermissionsItem.artifactPermissionsItem;
            uiBlueprintVersion.blueprint = enrichedBlueprintVersion.blueprint;
            // A new BlueprintVersion is filled member by member, so only the parts set below reach
            // the UI and any other members stay at their defaults.
            uiBlueprintVersion.blueprintVersion = new BlueprintVersion();
            uiBlueprintVersion.blueprintVersion.id = enrichedBlueprintVersion.blueprintVersion.id;
            uiBlueprintVersion.blueprintVersion.name = enrichedBlueprintVersion.blueprintVersion.name;
            uiBlueprintVersion.blueprintVersion.workflowDefinition = enrichedBlueprintVersion.blueprintVersion.workflowDefinition; // for the moment, everyone can see the definition
            // Logical hooks go only to admins; every other user gets null.
            uiBlueprintVersion.blueprintVersion.logicalHookList = authCtx.isAdmin() ? enrichedBlueprintVersion.blueprintVersion.logicalHookList : null;
            // Cleared first so it stays null unless the parent field id is non-blank and readable.
            // Example: a parent field the user cannot read leaves it null.
            uiBlueprintVersion.blueprintVersion.hierarchicalParentFieldId = null;
            if (StringUtils.isNotBlank(enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId)) {
                if (governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId)){
                    uiBlueprintVersion.blueprintVersion.hierarchicalParentFieldId = enrichedBlueprintVersion.blueprintVersion.hierarchicalParentFieldId;
                }
            }
            // Field definitions are filtered with the same read check as the field permissions, so
            // both maps cover the same readable fields.
            uiBlueprintVersion.blueprintVersion.fieldDefinitions = new HashMap<String, FieldDefinition>();
            for (Map.Entry<String, FieldDefinition> entry : enrichedBlueprintVersion.blueprintVersion.fieldDefinitions.entrySet()) {
                if (governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, entry.getKey())) {
                    uiBlueprintVersion.blueprintVersion.fieldDefinitions.put(entry.getKey(), entry.getValue());
                }
            }
            uiBlueprintVersion.blueprintVersion.uiDefinition = new UIDefinition(); // for the moment everyone can see the blueprintVersion UI definition
            uiBlueprintVersion.blueprintVersion.uiDefinition.tabs = enrichedBlueprintVersion.blueprintVersion.uiDefinition.tabs;
            uiBlueprintVersion.blueprintVersion.uiDefinition.artifactStructureTabIds = enrichedBlueprintVersion.blueprintVersion.uiDefinition.artifactStructureTabIds;
            uiBlueprintVersion.blueprintVersion.uiDefinition.rightPanelTabIds = enrichedBlueprintVersion.blueprintVersion.uiDefinition.rightPanelTabIds;
            uiBlueprintVersion.blueprintVersion.uiDefinition.customRightPanel = enrichedBlueprintVersion.blueprintVersion.uiDefinition.customRightPanel;
            // Each view is passed through ViewFilter.filterReadable with its key and the caller's
            // full permissions. Collectors.toMap throws NullPointerException if that call returns
            // null for a view.
            uiBlueprintVersion.blueprintVersion.uiDefinition.views = enrichedBlueprintVersion.blueprintVersion.uiDefinition.views.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> ViewFilter.filterReadable(e.getValue(), e.getKey(), assignedRolesAndPermissionsCtx.effectivePermissionsItem)));
            // Step definitions are rebuilt to carry only viewId, so the other UIStepDefinition
            // members are dropped.
            uiBlueprintVersion.blueprintVersion.uiDefinition.uiStepDefinitions = new HashMap<>();
            for (Map.Entry<String, UIStepDefinition> entry : enrichedBlueprintVersion.blueprintVersion.uiDefinition.uiStepDefinitions.entrySet()) {
                UIStepDefinition uiStepDefinition = new UIStepDefinition();
                uiStepDefinition.viewId = entry.getValue().viewId;
                uiBlueprintVersion.blueprintVersion.uiDefinition.uiStepDefinitions.put(entry.getKey(), uiStepDefinition); // for the moment only view id is visible
            }
            uiBlueprintVersion.blueprintVersion.instructions = enrichedBlueprintVersion.blueprintVersion.instructions; // for the moment everyone can see the instructions
            // Trace and signoff configurations are shared with the enriched version as they are.
            uiBlueprintVersion.blueprintVersionTrace = enrichedBlueprintVersion.blueprintVersionTrace;
            uiBlueprintVersion.signoffConfigurations = enrichedBlueprintVersion.signoffsConfigurations;
        }
        return uiBlueprintVersion;
    }

    @Override
    public UIBlueprintVersion mapEnrichedBlueprintVersionToUIBlueprintVersionNoFilter(
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) {
        // No permission check happens in this method: the whole version, trace, signoff
        // configurations and the given context are exposed unchanged.
        UIBlueprintVersion uiBlueprintVersion = new UIBlueprintVersion();
        uiBlueprintVersion.blueprint = enrichedBlueprintVersion.blueprint;
        uiBlueprintVersion.blueprintVersion = enrichedBlueprintVersion.blueprintVersion;
        uiBlueprintVersion.blueprintVersionTrace = enrichedBlueprintVersion.blueprintVersionTrace;
        uiBlueprintVersion.signoffConfigurations = enrichedBlueprintVersion.signoffsConfigurations;
        uiBlueprintVersion.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
        return uiBlueprintVersion;
    }

    /**
     * Reuses the version mapping by building a temporary enriched version from the artifact's
     * blueprint, version, role assignments and permissions. The artifact itself, user mapping
     * info, the Daltetra link and signoffs are added only with artifact read permission.
     */
    @Override
    public UIArtifact mapEnrichedArtifactToUIArtifact_NoLicenseCheck(AuthCtx authCtx, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, EnrichedArtifact enrichedArtifact) throws IOException {
        // Only blueprint, version, trace, role assignments and permissions are set on the
        // temporary version, and only the context, blueprint, version and trace are taken from the
        // mapped result.
        EnrichedBlueprintVersion enrichedBlueprintVersion = new EnrichedBlueprintVersion();
        enrichedBlueprintVersion.blueprint = enrichedArtifact.blueprint;
        enrichedBlueprintVersion.blueprintVersion = enrichedArtifact.blueprintVersion;
        enrichedBlueprintVersion.blueprintVersionTrace = enrichedArtifact.blueprintVersionTrace;
        enrichedBlueprintVersion.blueprintRoleAssignments = enrichedArtifact.blueprintRoleAssignments;
        enrichedBlueprintVersion.blueprintPermissions = enrichedArtifact.blueprintPermissions;
        UIBlueprintVersion uiBlueprintVersion = mapEnrichedBlueprintVersionToUIBlueprintVersion_NoLicenseCheck(authCtx, assignedRolesAndPermissionsCtx, enrichedBlueprintVersion);
        UIArtifact uiArtifact = new UIArtifact();
        // Uses the filtered context built by the version mapping, not the caller's original one.
        uiArtifact.assignedRolesAndPermissionsCtx = uiBlueprintVersion.assignedRolesAndPermissionsCtx;
        uiArtifact.blueprint = uiBlueprintVersion.blueprint;
        uiArtifact.blueprintVersion = uiBlueprintVersion.blueprintVersion;
        uiArtifact.blueprintVersionTrace = uiBlueprintVersion.blueprintVersionTrace;
        if (governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
            // Filtering uses the caller's full context, and the artifact mapping repeats the same
            // read check before it copies anything.
            uiArtifact.artifact = mapArtifactToPermissionFilteredArtifact_NoLicenseCheck(assignedRolesAndPermissionsCtx, enrichedArtifact.artifact);
            usersMappingsService.setUserGroupGlobalAPIKeyInfoToUIArtifact(uiArtifact, enrichedArtifact.enrichedArtifactDetails);
            dssIntegrationStatusService.setDaltetraLinkToUIArtifact(uiArtifact, enrichedArtifact);
            uiArtifact.signoffs = enrichedArtifact.signoffs;
        }
        return uiArtifact;
    }

    /**
     * Returns null when the user cannot read artifacts. Otherwise it returns a new Artifact with
     * id, version id, name, status and attachments copied, and only readable fields kept. Example:
     * fields {"a","b"} where only "a" is readable gives {"a"}. Attachments and field values are
     * shared with the input.
     */
    @Override
    public Artifact mapArtifactToPermissionFilteredArtifact_NoLicenseCheck(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, Artifact artifact) {
        Artifact filteredArtifact = null;
        if (governPermissionsService.hasArtifactReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem)) {
            filteredArtifact = new Artifact();
            filteredArtifact.id = artifact.id;
            filteredArtifact.blueprintVersionId = artifact.blueprintVersionId;
            filteredArtifact.name = artifact.name;
            filteredArtifact.status = artifact.status;
            filteredArtifact.attachments = artifact.attachments;
            filteredArtifact.fields = new HashMap<>();
            for (Map.Entry<String, Object> entry : artifact.fields.entrySet()) {
                if (governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, entry.getKey())) {
                    filteredArtifact.fields.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return filteredArtifact;
    }

    /**
     * For creation there is no previous artifact, so the previous-value getter returns null for
     * every field. Initial signoffs are built from the version's signoff configurations for the
     * new artifact id, and the details are built from three nulls.
     */
    @Override
    public EnrichedArtifact buildEnrichedArtifactFromPartialArtifactForCreation_NoLicenseCheck(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                                                               EnrichedBlueprintVersion enrichedBlueprintVersion, Artifact partialArtifact) throws DKUSecurityException {
        // Example: a stored, readable field sent with a value differs from null, so its write
        // permission is checked. A field left out is null on both sides and needs no check.
        // Non-stored or unreadable fields end up absent.
        Artifact wholeArtifact = buildNewWholeArtifact(partialArtifact, enrichedBlueprintVersion.blueprintVersion, assignedRolesAndPermissionsCtx, fieldId -> null);
        return EnrichedArtifact.build(enrichedBlueprintVersion.blueprint,
                enrichedBlueprintVersion.blueprintVersion,
                enrichedBlueprintVersion.blueprintVersionTrace,
                enrichedBlueprintVersion.blueprintRoleAssignments,
                enrichedBlueprintVersion.blueprintPermissions,
                wholeArtifact,
                SignoffUtils.buildInitialArtifactSignoffsFromConfig(wholeArtifact.id, enrichedBlueprintVersion.blueprintVersionSignoffConfigurations),
                EnrichedArtifact.EnrichedArtifactDetails.build(null, null, null));
    }

    /**
     * Previous values come from the stored artifact's fields, so unchanged fields pass without a
     * write check, and fields that are unreadable or not stored keep their saved values. Existing
     * signoffs and details are carried over unchanged.
     */
    @Override
    public EnrichedArtifact buildEnrichedArtifactFromPartialArtifactForSave_NoLicenseCheck(AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                                                                                            EnrichedArtifact enrichedArtifact, Artifact partialArtifact) throws DKUSecurityException {
        Artifact wholeArtifact = buildNewWholeArtifact(partialArtifact, enrichedArtifact.blueprintVersion, assignedRolesAndPermissionsCtx, fieldId -> enrichedArtifact.artifact.fields.get(fieldId));
        return EnrichedArtifact.build(enrichedArtifact.blueprint,
                enrichedArtifact.blueprintVersion,
                enrichedArtifact.blueprintVersionTrace,
                enrichedArtifact.blueprintRoleAssignments,
                enrichedArtifact.blueprintPermissions,
                wholeArtifact,
                enrichedArtifact.artifactSignoffs,
                enrichedArtifact.enrichedArtifactDetails);
    }

    /**
     * Build the new artifact depending on previous artifact, new partial artifact, user permissions and blueprint version
     * @throws DKUSecurityException
     */
    private Artifact buildNewWholeArtifact(Artifact partialArtifact, BlueprintVersion blueprintVersion,
                                           AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx, Function<String, Object> previousFieldValueOrNullGetter) throws DKUSecurityException {
        // Top-level attributes come straight from the partial artifact; this method makes no
        // permission check on id, name, status or attachments.
        Artifact wholeArtifact = new Artifact();
        wholeArtifact.id = partialArtifact.id;
        wholeArtifact.blueprintVersionId = partialArtifact.blueprintVersionId;
        wholeArtifact.name = partialArtifact.name;
        wholeArtifact.status = partialArtifact.status;
        wholeArtifact.attachments = partialArtifact.attachments;
        wholeArtifact.fields = new HashMap<>();
        // This first pass rejects the request before anything is merged. An undefined field and an
        // unreadable field both raise the same "Field not found" ValidationException, so the
        // message does not tell them apart.
        for (String fieldId: partialArtifact.fields.keySet()) {
            if (!blueprintVersion.fieldDefinitions.containsKey(fieldId)
                    || !governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId)) {
                throw new ValidationException("Field not found: " + fieldId);
            }
        }
        // This second pass walks every field the version defines, not just those the user sent, so
        // the result can hold saved values the user never sent.
        for (Map.Entry<String, FieldDefinition> entry : blueprintVersion.fieldDefinitions.entrySet()) {
            String fieldId = entry.getKey();
            FieldDefinition fieldDefinition = entry.getValue();
            Object previousFieldValueOrNull = previousFieldValueOrNullGetter.apply(fieldId);
            Object userProvidedFieldValueOrNull = partialArtifact.fields.get(fieldId);
            // Only fields whose source type is STORE take user input; any other source type always
            // keeps the previous value.
            boolean isStoredField = fieldDefinition.sourceType == SourceType.STORE;
            boolean hasFieldReadPermission = governPermissionsService.hasFieldReadPermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId);
            if (isStoredField && hasFieldReadPermission) {
                // Objects.equals treats two nulls as equal, so leaving out a field that was
                // already empty is not a write. Leaving out or nulling a field that had a value is
                // a write and needs write permission; checkFieldWritePermission_NoLicenseCheck is
                // expected to throw when write is not granted.
                if (!Objects.equals(userProvidedFieldValueOrNull, previousFieldValueOrNull)) {
                    governPermissionsService.checkFieldWritePermission_NoLicenseCheck(assignedRolesAndPermissionsCtx.effectivePermissionsItem, fieldId);
                }
                // A null from the user drops the field from the result. Example: saving {"a":1}
                // when the stored artifact also had a stored, readable "b":2 runs a write check on
                // "b", and if that passes "b" is removed.
                if(userProvidedFieldValueOrNull != null) {
                    wholeArtifact.fields.put(fieldId, userProvidedFieldValueOrNull);
                }
            } else {
                // field not stored or not readable by the user: it keeps its previous value if present
                if(previousFieldValueOrNull != null) {
                    // Here the saved value wins whatever the user sent, and this branch has no
                    // permission check, because the first pass has already rejected unreadable
                    // fields that were sent.
                    wholeArtifact.fields.put(fieldId, previousFieldValueOrNull);
                }
            }
        }
        return wholeArtifact;
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.assigned-roles-and-permissions-ctx");
}
