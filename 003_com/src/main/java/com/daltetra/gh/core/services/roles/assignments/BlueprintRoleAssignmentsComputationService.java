/*
 * Computes which roles the caller holds on a blueprint, a blueprint version, an existing artifact,
 * or a blueprint version with no artifact. It also works the other way: it finds which user logins
 * and global API keys hold each role on an existing artifact. Role computation runs in two passes.
 * The first pass evaluates each level's own assignment rules and records links to inherited
 * blueprints and referenced artifacts in a per-call RolesComputationContext. The second pass walks
 * those links, using visited sets, to union the roles. Results are read from a
 * UserRolesCacheContext and, when one is active, written back for every level touched, while each
 * step records its outcome in a RolesAndPermissionsAudit tree.
 */
package com.daltetra.gh.core.services.roles.assignments;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.ReferenceFieldDefinition;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.assignments.RoleAssignmentsRule;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactDeletedCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingFieldValueCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.ArtifactExistingStatusCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.BlueprintVersionIdCriterion;
import com.daltetra.gh.core.models.roles.assignments.criteria.Criterion;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.services.validation.extractor.UsersContainersExtraction;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.roles.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.services.validation.extractor.UsersContainerExtractor;
import com.daltetra.gh.core.storage.roles.IRoleDAO;
import com.daltetra.gh.core.visitors.HierarchicalFieldDefinitionVisitor;
import com.daltetra.gh.core.visitors.IFieldAndListValueVisitor;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.api.auth.PublicAPIKeysService;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose instance holds only injected collaborators; all per-call state lives in
 * RolesComputationContext objects created inside each public method.
 */
@Service
public class BlueprintRoleAssignmentsComputationService implements IBlueprintRoleAssignmentsComputationService {

    /**
     * Loads each role by id when the per-role login and API key lists are built.
     */
    @Autowired
    private IRoleDAO roleDAO;

    /**
     * Resolves inherited blueprints by id, both for the caller's roles and for the reverse user
     * lists.
     */
    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    /**
     * Resolves inherited artifacts and the artifacts that reference fields point to.
     */
    @Autowired
    private IArtifactsDataService artifactsDataService;

    /**
     * Opens the read transaction in which all users and global API keys are listed.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private PublicAPIKeysService publicAPIKeysService;

    /**
     * Compute the roles of the current user for a blueprint (inherited roles are considered).
     * If the roles were already computed in the current roles cache context, they are just returned
     * Else, they are computed recursively. The process is as following :
     * - retrieve all roles at the current blueprint level
     * - compute the roles at the inherit blueprints levels (recursively)
     * - add the roles at the current blueprint level to the roles at the inherit blueprints levels
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtBlueprintLevel(
            AuthCtx authCtx,
            EnrichedBlueprint enrichedBlueprint
    ) throws IOException {
        // Builds a blueprint-level audit with the shortcut configuration and delegates to the
        // overload that takes an audit, so both overloads share one code path.
        final RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtBlueprintLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedBlueprint);
        return computeRolesAtBlueprintLevel(authCtx, enrichedBlueprint, rolesAssignmentsAudit);
    }

    /**
     * Looks in the cache first, then uses a fresh context. The first pass fills it for this
     * blueprint and every blueprint it inherits from, and the second pass unions roles along the
     * stored links.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtBlueprintLevel(
            AuthCtx authCtx,
            EnrichedBlueprint enrichedBlueprint,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // A cache hit returns the stored set at once and leaves the audit untouched, so a
        // passed-in audit is only filled on a miss.
        final Set<String> cachedRoles = UserRolesCacheContext.getBlueprintLevelRolesOrNull(enrichedBlueprint.blueprint.id);
        if (cachedRoles != null) {
            return cachedRoles;
        }
        // Local to this call; it holds only own-rule roles and inheritance links, never assembled
        // roles.
        final RolesComputationContext context = new RolesComputationContext();
        // After this call the context has an entry for this blueprint and for each inherited
        // blueprint that could be resolved.
        preAssemblageRolesComputationAtBlueprintLevel(authCtx, context, enrichedBlueprint, rolesAssignmentsAudit);
        // when a cache context exists, cache every level computed along the way
        if (UserRolesCacheContext.hasContext()) {
            assembleAllRolesWithInheritanceAndFillCache(context);
            // The requested blueprint is always among the filled entries, because its own entry is
            // the first one the first pass stores; the exception guards that invariant.
            return Optional.ofNullable(UserRolesCacheContext.getBlueprintLevelRolesOrNull(enrichedBlueprint.blueprint.id))
                    .orElseThrow(() -> new IllegalStateException("Roles computation has failed at blueprint level: " + enrichedBlueprint.blueprint.id));
        }
        // Without a cache context only the requested blueprint is assembled; the other computed
        // levels are dropped with the context.
        return assembleRolesWithInheritanceAtBlueprintLevel(context, enrichedBlueprint.blueprint.id);
    }

    /**
     * First pass for one blueprint. It evaluates the blueprint's own rules against the caller and
     * stores the result under its id. It then follows the blueprint's inheritance, which can
     * recurse back into this method for the parent.
     */
    private void preAssemblageRolesComputationAtBlueprintLevel(
            AuthCtx authCtx,
            RolesComputationContext context,
            EnrichedBlueprint enrichedBlueprint,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // All five known criterion types fail at blueprint level, so only rules with no criteria
        // at all can grant a role here.
        final BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, criterionAudit) -> doCriterionComplyAtBlueprintLevel(criterion, criterionAudit);
        // No artifact is passed, so the rules' field ids are ignored and only their explicit user
        // containers can match the caller.
        final Set<String> selfRolesIds = computeRolesFromRules(
                enrichedBlueprint.blueprintRoleAssignments,
                criterionPredicate,
                authCtx,
                null,
                rolesAssignmentsAudit
        );
        final RolesComputationContext.RolesComputationResult currentRolesComputationResult = RolesComputationContext.RolesComputationResult.build(selfRolesIds);
        // The entry is stored before inheritance is followed, and this is what stops a cycle. If
        // the chain leads back here, handleBlueprintInheritance finds this id in bpLevel and does
        // not recurse again.
        context.bpLevel.put(enrichedBlueprint.blueprint.id, currentRolesComputationResult);
        handleBlueprintInheritance(authCtx, context, currentRolesComputationResult, enrichedBlueprint.blueprintRoleAssignments, rolesAssignmentsAudit);
    }

    /**
     * Compute the roles of the current user for a blueprint version.
     * If the roles were already computed in the current roles cache context, they are just returned
     * Else, they are computed recursively with the same logic than 'computeRolesAtBlueprintLevel'
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtBlueprintVersionLevel(
            AuthCtx authCtx,
            EnrichedBlueprintVersion enrichedBlueprintVersion
    ) throws IOException {
        // Builds a version-level audit with the shortcut configuration and delegates to the
        // overload below.
        final RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtBlueprintVersionLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedBlueprintVersion);
        return computeRolesAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion, rolesAssignmentsAudit);
    }

    /**
     * Same cache-then-two-pass flow as the blueprint level, keyed by the version id.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtBlueprintVersionLevel(
            AuthCtx authCtx,
            EnrichedBlueprintVersion enrichedBlueprintVersion,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // Version-level roles are cached apart from blueprint-level roles, because the version id
        // criterion can only comply at this level.
        final Set<String> cachedRoles = UserRolesCacheContext.getBlueprintVersionLevelRolesOrNull(enrichedBlueprintVersion.blueprintVersion.id);
        if (cachedRoles != null) {
            return cachedRoles;
        }
        final RolesComputationContext context = new RolesComputationContext();
        // The first pass here covers the version itself and its inherited blueprint chain. It
        // never follows artifact links.
        preAssemblageRolesComputationAtBlueprintVersionLevel(authCtx, context, enrichedBlueprintVersion, rolesAssignmentsAudit);
        // when a cache context exists, cache every level computed along the way
        if (UserRolesCacheContext.hasContext()) {
            assembleAllRolesWithInheritanceAndFillCache(context);
            return Optional.ofNullable(UserRolesCacheContext.getBlueprintVersionLevelRolesOrNull(enrichedBlueprintVersion.blueprintVersion.id))
                    .orElseThrow(() -> new IllegalStateException("Roles computation has failed at blueprint version level: " + enrichedBlueprintVersion.blueprintVersion.id));
        }
        // The stored version id matches the key used by assembly, since both come from the same
        // enrichedBlueprintVersion.
        return assembleRolesWithInheritanceAtBlueprintVersionLevel(context, enrichedBlueprintVersion.blueprintVersion.id);
    }

    /**
     * First pass for a version. It uses the version's assignment rules, evaluates criteria against
     * this version, and then follows blueprint inheritance.
     */
    private void preAssemblageRolesComputationAtBlueprintVersionLevel(
            AuthCtx authCtx,
            RolesComputationContext context,
            EnrichedBlueprintVersion enrichedBlueprintVersion,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // Only a BlueprintVersionIdCriterion can comply here, and only when its version id equals
        // this version's.
        final BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, criterionAudit) -> doCriterionComplyAtBlueprintVersionLevel(criterion, enrichedBlueprintVersion, criterionAudit);
        final Set<String> selfRolesIds = computeRolesFromRules(
                enrichedBlueprintVersion.blueprintRoleAssignments,
                criterionPredicate,
                authCtx,
                null,
                rolesAssignmentsAudit
        );
        final RolesComputationContext.RolesComputationResult currentRolesComputationResult = RolesComputationContext.RolesComputationResult.build(selfRolesIds);
        // Nothing calls handleArtifactInheritance for a version, so entries in bpvLevel never get
        // an inheritArtifactId.
        context.bpvLevel.put(enrichedBlueprintVersion.blueprintVersion.id, currentRolesComputationResult);
        handleBlueprintInheritance(authCtx, context, currentRolesComputationResult, enrichedBlueprintVersion.blueprintRoleAssignments, rolesAssignmentsAudit);
    }

    /**
     * Compute the roles of the current user for an artifact.
     * If the roles were already computed in the current roles cache context, they are just returned
     * Else, they are computed recursively with the same logic than 'computeRolesAtBlueprintLevel'
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtArtifactExistingLevel(
            AuthCtx authCtx,
            EnrichedArtifact enrichedArtifact
    ) throws IOException {
        // Builds an artifact-level audit with the shortcut configuration and delegates to the
        // overload below.
        final RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtArtifactExistingLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedArtifact);
        return computeRolesAtArtifactExistingLevel(authCtx, enrichedArtifact, rolesAssignmentsAudit);
    }

    /**
     * Same cache-then-two-pass flow, keyed by artifact id. The first pass here follows both
     * blueprint inheritance and artifact inheritance.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtArtifactExistingLevel(
            AuthCtx authCtx,
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // Checked by artifact id; a hit skips both passes and all audit recording.
        Set<String> cachedRoles = UserRolesCacheContext.getArtifactExistingLevelRolesOrNull(enrichedArtifact.artifact.id);
        if (cachedRoles != null) {
            return cachedRoles;
        }
        final RolesComputationContext context = new RolesComputationContext();
        // This may recurse through artifacts that reference fields point to, each with its own
        // blueprint chain.
        preAssemblageRolesComputationAtArtifactExistingLevel(authCtx, context, enrichedArtifact, rolesAssignmentsAudit);
        // when a cache context exists, cache every level computed along the way
        if (UserRolesCacheContext.hasContext()) {
            assembleAllRolesWithInheritanceAndFillCache(context);
            return Optional.ofNullable(UserRolesCacheContext.getArtifactExistingLevelRolesOrNull(enrichedArtifact.artifact.id))
                    .orElseThrow(() -> new IllegalStateException("Roles computation has failed at artifact existing level: " + enrichedArtifact.artifact.id));
        }
        // Assembly starts an empty blueprint visited set and an artifact visited set holding this
        // artifact.
        return assembleRolesWithInheritanceAtArtifactExistingLevel(context, enrichedArtifact.artifact.id);
    }

    /**
     * First pass for an existing artifact. Own rules may match the caller through explicit
     * containers or through the artifact's reference fields. Blueprint inheritance is followed
     * before artifact inheritance.
     */
    private void preAssemblageRolesComputationAtArtifactExistingLevel(
            AuthCtx authCtx,
            RolesComputationContext context,
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // Criteria are tested against this artifact's version id, status step and field values.
        final BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, criterionAudit) -> doCriterionComplyAtExistingArtifactLevel(criterion, enrichedArtifact, criterionAudit);
        // The artifact is passed so that reference fields named in a rule's field ids can also
        // match the caller.
        final Set<String> selfRolesIds = computeRolesFromRules(
                enrichedArtifact.blueprintRoleAssignments,
                criterionPredicate,
                authCtx,
                enrichedArtifact,
                rolesAssignmentsAudit
        );
        final RolesComputationContext.RolesComputationResult currentRolesComputationResult = RolesComputationContext.RolesComputationResult.build(selfRolesIds);
        // The entry is stored before either inheritance step, so a reference chain leading back to
        // this artifact stops at the existing entry.
        context.artifactExistingLevel.put(enrichedArtifact.artifact.id, currentRolesComputationResult);
        // Blueprint inheritance comes from the artifact's assignment settings and artifact
        // inheritance from a reference field. Both links end up on the same result, so assembly
        // unions both branches.
        handleBlueprintInheritance(authCtx, context, currentRolesComputationResult, enrichedArtifact.blueprintRoleAssignments, rolesAssignmentsAudit);
        handleArtifactInheritance(authCtx, context, currentRolesComputationResult, enrichedArtifact, rolesAssignmentsAudit);
    }

    /**
     * Compute the roles of the current user for a blueprint version for which there is no artifact existing.
     * If the roles were already computed in the current roles cache context, they are just returned
     * Else, they are computed recursively with the same logic than 'computeRolesAtBlueprintLevel'
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtArtifactDeletedLevel(
            AuthCtx authCtx,
            EnrichedBlueprintVersion enrichedBlueprintVersion
    ) throws IOException {
        // Builds a deleted-level audit from the blueprint version and delegates to the overload
        // below.
        final RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtArtifactDeletedLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedBlueprintVersion);
        return computeRolesAtArtifactDeletedLevel(authCtx, enrichedBlueprintVersion, rolesAssignmentsAudit);
    }

    /**
     * Same flow as the version level, but criteria are evaluated as if the artifact had been
     * deleted.
     */
    @Override
    @GHMandatoryTransaction
    public Set<String> computeRolesAtArtifactDeletedLevel(
            AuthCtx authCtx,
            EnrichedBlueprintVersion enrichedBlueprintVersion,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // Keyed by version id like the version level, but kept in a separate cache map, since the
        // same version yields different roles when ArtifactDeletedCriterion applies.
        final Set<String> cachedRoles = UserRolesCacheContext.getArtifactDeletedLevelRolesOrNull(enrichedBlueprintVersion.blueprintVersion.id);
        if (cachedRoles != null) {
            return cachedRoles;
        }
        final RolesComputationContext context = new RolesComputationContext();
        preAssemblageRolesComputationAtArtifactDeletedLevel(authCtx, context, enrichedBlueprintVersion, rolesAssignmentsAudit);
        // when a cache context exists, cache every level computed along the way
        if (UserRolesCacheContext.hasContext()) {
            assembleAllRolesWithInheritanceAndFillCache(context);
            return Optional.ofNullable(UserRolesCacheContext.getArtifactDeletedLevelRolesOrNull(enrichedBlueprintVersion.blueprintVersion.id))
                    .orElseThrow(() -> new IllegalStateException("Roles computation has failed at artifact deleted level: " + enrichedBlueprintVersion.blueprintVersion.id));
        }
        return assembleRolesWithInheritanceAtArtifactDeletedLevel(context, enrichedBlueprintVersion.blueprintVersion.id);
    }

    /**
     * First pass for the deleted level. It uses the version's rules with the deleted-level
     * predicate and follows blueprint inheritance only.
     */
    private void preAssemblageRolesComputationAtArtifactDeletedLevel(
            AuthCtx authCtx,
            RolesComputationContext context,
            EnrichedBlueprintVersion enrichedBlueprintVersion,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // ArtifactDeletedCriterion always complies here, and artifact-existing criteria never do.
        // The version id criterion compares as usual.
        final BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, criterionAudit) -> doCriterionComplyAtArtifactDeletedLevel(criterion, enrichedBlueprintVersion, criterionAudit);
        final Set<String> selfRolesIds = computeRolesFromRules(
                enrichedBlueprintVersion.blueprintRoleAssignments,
                criterionPredicate,
                authCtx,
                null,
                rolesAssignmentsAudit
        );
        final RolesComputationContext.RolesComputationResult currentRolesComputationResult = RolesComputationContext.RolesComputationResult.build(selfRolesIds);
        // Stored in artifactDeletedLevel, not bpvLevel, so both levels of one version can coexist
        // in one context.
        context.artifactDeletedLevel.put(enrichedBlueprintVersion.blueprintVersion.id, currentRolesComputationResult);
        handleBlueprintInheritance(authCtx, context, currentRolesComputationResult, enrichedBlueprintVersion.blueprintRoleAssignments, rolesAssignmentsAudit);
    }

    /**
     * Links the current level to the blueprint named in inheritBlueprintId and makes sure that
     * blueprint has an entry in bpLevel. The entry comes, in order, from the cache, from an entry
     * already in this context, or from a recursive computation. The link is set only when one of
     * these supplies the entry, so assembly never meets a link without an entry.
     */
    private void handleBlueprintInheritance(
            AuthCtx authCtx,
            RolesComputationContext context,
            RolesComputationContext.RolesComputationResult currentRolesComputationResult,
            BlueprintRoleAssignments blueprintRoleAssignments,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // Without assignment settings there is no inheritance, and the audit is not touched.
        if (blueprintRoleAssignments == null) {
            return;
        }
        // The id is written to the audit even when blank, before the blank check returns.
        rolesAssignmentsAudit.blueprintInheritanceLookupAudit.blueprintId = blueprintRoleAssignments.inheritBlueprintId;
        if (StringUtils.isBlank(blueprintRoleAssignments.inheritBlueprintId)) {
            return;
        }
        // use cache
        final Set<String> cachedRoles = UserRolesCacheContext.getBlueprintLevelRolesOrNull(blueprintRoleAssignments.inheritBlueprintId);
        // On a cache hit, the already assembled roles are stored as the parent's self roles, with
        // no further link. Assembly therefore takes them without walking the parent's own chain.
        // assembleAllRolesWithInheritanceAndFillCache later writes the same set back to the cache.
        if (cachedRoles != null) {
            currentRolesComputationResult.inheritBlueprintId = blueprintRoleAssignments.inheritBlueprintId;
            rolesAssignmentsAudit.blueprintInheritanceLookupAudit.inheritanceValidAndFound = true;
            final RolesComputationContext.RolesComputationResult cachedRolesComputationResult = RolesComputationContext.RolesComputationResult.build(cachedRoles);
            context.bpLevel.put(blueprintRoleAssignments.inheritBlueprintId, cachedRolesComputationResult);
            return;
        }
        // avoid several times the computing
        if (context.bpLevel.get(blueprintRoleAssignments.inheritBlueprintId) != null) {
            currentRolesComputationResult.inheritBlueprintId = blueprintRoleAssignments.inheritBlueprintId;
            rolesAssignmentsAudit.blueprintInheritanceLookupAudit.inheritanceValidAndFound = true;
        } else {
            // A parent that cannot be found sets no link and records inheritanceValidAndFound as
            // false, so the current level keeps only its own roles.
            final EnrichedBlueprint inheritEnrichedBlueprint = blueprintsDataService.getBlueprintOrNull(blueprintRoleAssignments.inheritBlueprintId);
            rolesAssignmentsAudit.blueprintInheritanceLookupAudit.inheritanceValidAndFound = inheritEnrichedBlueprint != null;
            if (inheritEnrichedBlueprint != null) {
                rolesAssignmentsAudit.declareBlueprintInheritance(blueprintRoleAssignments.inheritBlueprintId);
                currentRolesComputationResult.inheritBlueprintId = blueprintRoleAssignments.inheritBlueprintId;
                // The recursion fills the nested audit rolesAssignmentsBlueprintInheritanceAudit,
                // so the audit tree follows the inheritance chain.
                preAssemblageRolesComputationAtBlueprintLevel(authCtx, context, inheritEnrichedBlueprint, rolesAssignmentsAudit.rolesAssignmentsBlueprintInheritanceAudit);
            }
        }
    }

    /**
     * Same three-way lookup as handleBlueprintInheritance, but for the artifact that the
     * inheritance reference field points to, using the artifact-existing cache and map.
     */
    private void handleArtifactInheritance(
            AuthCtx authCtx,
            RolesComputationContext context,
            RolesComputationContext.RolesComputationResult currentRolesComputationResult,
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // Null when the artifact has no assignment settings, the configured field is not a
        // reference field, or its value is not a non-blank string.
        final String inheritArtifactId = getInheritArtifactIdOrNull(enrichedArtifact, rolesAssignmentsAudit.artifactInheritanceLookupAudit);
        if (inheritArtifactId == null) {
            return;
        }
        // use cache
        Set<String> cachedRoles = UserRolesCacheContext.getArtifactExistingLevelRolesOrNull(inheritArtifactId);
        // A cache hit stores the inherited artifact's assembled roles as its self roles with no
        // links, so assembly does not re-walk its chains.
        if (cachedRoles != null) {
            currentRolesComputationResult.inheritArtifactId = inheritArtifactId;
            rolesAssignmentsAudit.artifactInheritanceLookupAudit.inheritanceValidAndFound = true;
            final RolesComputationContext.RolesComputationResult cachedRolesComputationResult = RolesComputationContext.RolesComputationResult.build(cachedRoles);
            context.artifactExistingLevel.put(inheritArtifactId, cachedRolesComputationResult);
            return;
        }
        // avoid several times the computing
        if (context.artifactExistingLevel.get(inheritArtifactId) != null) {
            currentRolesComputationResult.inheritArtifactId = inheritArtifactId;
            rolesAssignmentsAudit.artifactInheritanceLookupAudit.inheritanceValidAndFound = true;
        } else {
            // A reference to an artifact that is not found sets no link and records
            // inheritanceValidAndFound as false.
            final EnrichedArtifact inheritEnrichedArtifact = this.artifactsDataService.getArtifactOrNull(inheritArtifactId);
            rolesAssignmentsAudit.artifactInheritanceLookupAudit.inheritanceValidAndFound = inheritEnrichedArtifact != null;
            if (inheritEnrichedArtifact != null) {
                rolesAssignmentsAudit.declareArtifactInheritance(inheritArtifactId);
                currentRolesComputationResult.inheritArtifactId = inheritArtifactId;
                // The inherited artifact is computed with its own rules, criteria and fields, and
                // it may in turn follow its own blueprint and artifact links.
                preAssemblageRolesComputationAtArtifactExistingLevel(authCtx, context, inheritEnrichedArtifact, rolesAssignmentsAudit.rolesAssignmentsArtifactInheritanceAudit);
            }
        }
    }

    /**
     * Assembles and caches every level the first pass touched, including inherited ones, so later
     * calls for any of them in the same cache context are hits. Each assembly starts its own
     * visited sets.
     */
    private void assembleAllRolesWithInheritanceAndFillCache(RolesComputationContext context) {
        context.bpLevel.forEach((bpId, rc) -> {
            Set<String> roles = assembleRolesWithInheritanceAtBlueprintLevel(context, bpId);
            UserRolesCacheContext.addBlueprintLevelRoles(bpId, roles);
        });
        context.bpvLevel.forEach((bpvId, rc) -> {
            Set<String> roles = assembleRolesWithInheritanceAtBlueprintVersionLevel(context, bpvId);
            UserRolesCacheContext.addBlueprintVersionLevelRoles(bpvId, roles);
        });
        context.artifactExistingLevel.forEach((artifactId, rc) -> {
            Set<String> roles = assembleRolesWithInheritanceAtArtifactExistingLevel(context, artifactId);
            UserRolesCacheContext.addArtifactExistingLevelRoles(artifactId, roles);
        });
        context.artifactDeletedLevel.forEach((bpvId, rc) -> {
            Set<String> roles = assembleRolesWithInheritanceAtArtifactDeletedLevel(context, bpvId);
            UserRolesCacheContext.addArtifactDeletedLevelRoles(bpvId, roles);
        });
    }

    /**
     * Starts the visited set with the blueprint itself, so a chain that leads back to it stops
     * there.
     */
    private Set<String> assembleRolesWithInheritanceAtBlueprintLevel(
            RolesComputationContext context,
            String blueprintId
    ) {
        return assembleRolesWithInheritanceAtBlueprintLevel(context, blueprintId, Sets.newHashSet(blueprintId));
    }

    /**
     * Walks the inheritBlueprintId chain depth first, adding each blueprint's self roles. Example:
     * A inherits B and B inherits A, with self roles {r1} and {r2}. Assembling A visits {A}, adds
     * B and B's {r2}, then finds A already visited and stops, giving {r1, r2}.
     */
    private Set<String> assembleRolesWithInheritanceAtBlueprintLevel(
            RolesComputationContext context,
            String blueprintId,
            Set<String> visitedBlueprintIds
    ) {
        // Every id reached here has an entry, because the first pass sets a link only after
        // bpLevel holds that id. An id without an entry would throw a NullPointerException on the
        // next line.
        RolesComputationContext.RolesComputationResult computationForBP = context.bpLevel.get(blueprintId);
        // The copy means adding inherited roles never changes the self roles stored in the
        // context.
        Set<String> rolesWithInheritance = new HashSet<>(computationForBP.selfRoles);
        String inheritBlueprintId = computationForBP.inheritBlueprintId;
        // handle loops
        if (inheritBlueprintId != null && !visitedBlueprintIds.contains(inheritBlueprintId)) {
            visitedBlueprintIds.add(inheritBlueprintId);
            rolesWithInheritance.addAll(assembleRolesWithInheritanceAtBlueprintLevel(context, inheritBlueprintId, visitedBlueprintIds));
        }
        return rolesWithInheritance;
    }

    /**
     * Nothing inherits from a version, so a version needs no visited set of its own; its blueprint
     * chain gets a fresh one.
     */
    private Set<String> assembleRolesWithInheritanceAtBlueprintVersionLevel(
            RolesComputationContext context,
            BlueprintVersionId blueprintVersionId
    ) {
        RolesComputationContext.RolesComputationResult rc = context.bpvLevel.get(blueprintVersionId);
        Set<String> roles = new HashSet<>(rc.selfRoles);
        if (rc.inheritBlueprintId != null) {
            roles.addAll(assembleRolesWithInheritanceAtBlueprintLevel(context, rc.inheritBlueprintId));
        }
        return roles;
    }

    /**
     * The blueprint visited set starts empty, and the artifact visited set holds the artifact
     * itself.
     */
    private Set<String> assembleRolesWithInheritanceAtArtifactExistingLevel(
            RolesComputationContext context,
            String artifactId) {
        return assembleRolesWithInheritanceAtArtifactExistingLevel(context, artifactId, Sets.newHashSet(), Sets.newHashSet(artifactId));
    }

    /**
     * Unions the artifact's self roles with its blueprint chain and its artifact chain. Both
     * visited sets are shared across the whole walk, so a blueprint reached through two artifacts
     * in the chain is added once. Because roles are unioned, skipping it the second time loses
     * nothing.
     */
    private Set<String> assembleRolesWithInheritanceAtArtifactExistingLevel(
            RolesComputationContext context,
            String artifactId,
            Set<String> visitedBlueprintIds,
            Set<String> visitedArtifactsIds
    ) {
        RolesComputationContext.RolesComputationResult computationForArtifact = context.artifactExistingLevel.get(artifactId);
        Set<String> rolesWithInheritance = new HashSet<>(computationForArtifact.selfRoles);
        String inheritBlueprintId = computationForArtifact.inheritBlueprintId;
        // handle loop
        if (inheritBlueprintId != null && !visitedBlueprintIds.contains(inheritBlueprintId)) {
            visitedBlueprintIds.add(inheritBlueprintId);
            // Passing the shared set means the blueprint walk also marks every blueprint it
            // passes, not just the first.
            rolesWithInheritance.addAll(assembleRolesWithInheritanceAtBlueprintLevel(context, inheritBlueprintId, visitedBlueprintIds));
        }
        String inheritArtifactId = computationForArtifact.inheritArtifactId;
        // handle loop
        if (inheritArtifactId != null && !visitedArtifactsIds.contains(inheritArtifactId)) {
            visitedArtifactsIds.add(inheritArtifactId);
            // The inherited artifact's own blueprint link is followed with the same visited sets.
            rolesWithInheritance.addAll(assembleRolesWithInheritanceAtArtifactExistingLevel(context, inheritArtifactId, visitedBlueprintIds, visitedArtifactsIds));
        }
        return rolesWithInheritance;
    }

    /**
     * Same as the version level, but reads artifactDeletedLevel, whose entries also carry only a
     * blueprint link.
     */
    private Set<String> assembleRolesWithInheritanceAtArtifactDeletedLevel(
            RolesComputationContext context,
            BlueprintVersionId blueprintVersionId
    ) {
        RolesComputationContext.RolesComputationResult rc = context.artifactDeletedLevel.get(blueprintVersionId);
        Set<String> roles = new HashSet<>(rc.selfRoles);
        if (rc.inheritBlueprintId != null) {
            roles.addAll(assembleRolesWithInheritanceAtBlueprintLevel(context, rc.inheritBlueprintId));
        }
        return roles;
    }

    /**
     * Reverse computation, with no caller involved. For each role it collects the containers, and
     * the users, groups and keys named by reference fields, of every rule whose criteria comply on
     * this artifact or along its inheritance. It then resolves them to existing logins and API key
     * ids.
     */
    @Override
    @GHMandatoryTransaction
    public List<UserLoginsAndAPIKeyIdsForRole> computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(EnrichedArtifact enrichedArtifact) throws IOException {
        final RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit = RolesAndPermissionsAudit.RolesAssignmentsAudit.buildAtArtifactExistingLevel(RolesAndPermissionsAudit.AuditConfiguration.buildWithShortcuts(), enrichedArtifact);
        // User matching is skipped entirely here; only rule criteria decide whether a rule's users
        // count.
        final Map<String, UsersContainersExtraction> usersDefinitionsForRoles = computeUsersDefinitionsForRolesAtArtifactExistingLevel(enrichedArtifact, rolesAssignmentsAudit);
        return buildUserLoginsAndAPIKeyIdsForRole(usersDefinitionsForRoles);
    }

    /**
     * Turns per-role extractions into per-role sets of existing logins and global API key ids,
     * expanding group names into member logins. A role whose two sets are both empty is left out
     * of the list.
     */
    private List<UserLoginsAndAPIKeyIdsForRole> buildUserLoginsAndAPIKeyIdsForRole(Map<String, UsersContainersExtraction> usersDefinitionsForRoles) throws IOException {
        final Set<String> allUserLogins;
        final Set<String> allGlobalScopePublicAPIKeyIds;
        final Map<String, Set<String>> allUserLoginsPerGroup;
        // Users and global API keys are each listed once, inside one read transaction that closes
        // before the per-role loop.
        try (Transaction t = transactionService.beginRead()) {
            final List<UsersDAO.User> allUsers = usersDAO.listUsers();
            allUserLogins = allUsers.stream().map(u -> u.login).collect(Collectors.toSet());
            // Inverts each user's group list into a map from group name to member logins; a group
            // with no users has no key.
            allUserLoginsPerGroup = allUsers.stream()
                    .flatMap(u -> u.groups.stream().map(gN -> ImmutablePair.of(u.login, gN)))
                    .collect(Collectors.groupingBy(ImmutablePair::getRight, Collectors.mapping(ImmutablePair::getLeft, Collectors.toSet())));
            allGlobalScopePublicAPIKeyIds = publicAPIKeysService.listGlobalAPIKeys().stream().map(gapi -> gapi.id).collect(Collectors.toSet());
        }
        List<UserLoginsAndAPIKeyIdsForRole> userLoginsAndAPIKeyIdsForRoles = new ArrayList<>();
        for (Map.Entry<String, UsersContainersExtraction> entry : usersDefinitionsForRoles.entrySet()) {
            final String roleId = entry.getKey();
            final UsersContainersExtraction usersContainersExtraction = entry.getValue();
            // getMandatory is called once for each role id in the extraction map.
            final Role role = roleDAO.getMandatory(roleId);
            // logins
            final Set<String> userLogins = Sets.newHashSet(Sets.intersection(allUserLogins, usersContainersExtraction.logins));
            // A group with no known members maps to null and is skipped.
            usersContainersExtraction.groupNames.stream()
                    .map(allUserLoginsPerGroup::get)
                    .filter(Objects::nonNull)
                    .forEach(userLogins::addAll);
            // api key ids
            final Set<String> apiKeyIds = Sets.newHashSet(Sets.intersection(allGlobalScopePublicAPIKeyIds, usersContainersExtraction.globalAPIKeyIds));
            // result
            final UserLoginsAndAPIKeyIdsForRole userLoginsAndAPIKeyIdsForRole = UserLoginsAndAPIKeyIdsForRole.build(role, userLogins, apiKeyIds);
            // Roles that resolve to no login and no key are omitted rather than returned with
            // empty sets.
            if (!userLoginsAndAPIKeyIdsForRole.isEmpty()) {
                userLoginsAndAPIKeyIdsForRoles.add(userLoginsAndAPIKeyIdsForRole);
            }
        }
        return userLoginsAndAPIKeyIdsForRoles;
    }

    /**
     * Collects users definitions for a blueprint reached by inheritance from an artifact:
     * inherited blueprints first, then this blueprint's own rules. Rules are tested with the
     * blueprint-level predicate, so only rules without criteria contribute.
     */
    private Map<String, UsersContainersExtraction> computeUsersDefinitionsForRolesAtBlueprintLevel(
            EnrichedBlueprint enrichedBlueprint,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit,
            Set<String> visitedBlueprintIds
    ) throws IOException {
        // A blueprint without assignment settings contributes nothing, and its own inheritance is
        // not followed.
        if (enrichedBlueprint.blueprintRoleAssignments == null) {
            return Maps.newHashMap();
        }
        Map<String, UsersContainersExtraction> usersDefinitionsForRoles = Maps.newHashMap();
        // handle inheritance
        final EnrichedBlueprint inheritEnrichedBlueprint = getInheritEnrichedBlueprintOrNull(
                enrichedBlueprint.blueprintRoleAssignments.inheritBlueprintId,
                rolesAssignmentsAudit.blueprintInheritanceLookupAudit
        );
        // The shared visited set stops cycles; an inherited blueprint already seen is neither
        // audited nor merged again.
        if (inheritEnrichedBlueprint != null && !visitedBlueprintIds.contains(inheritEnrichedBlueprint.blueprint.id)) {
            visitedBlueprintIds.add(inheritEnrichedBlueprint.blueprint.id);
            rolesAssignmentsAudit.declareBlueprintInheritance(inheritEnrichedBlueprint.blueprint.id);
            mergeUsersDefinitionsForRoles(
                    usersDefinitionsForRoles,
                    computeUsersDefinitionsForRolesAtBlueprintLevel(
                            inheritEnrichedBlueprint,
                            rolesAssignmentsAudit.rolesAssignmentsBlueprintInheritanceAudit,
                            visitedBlueprintIds
                    )
            );
        }
        // compute current
        for (Map.Entry<String, List<RoleAssignmentsRule>> entry : enrichedBlueprint.blueprintRoleAssignments.roleAssignmentsRules.entrySet()) {
            // Every rule of every role gets an audit entry here; nothing in this loop checks the
            // audit configuration or breaks early.
            final String roleId = entry.getKey();
            final RolesAndPermissionsAudit.RoleAssignmentAudit roleAssignmentAudit = rolesAssignmentsAudit.addRoleAssignmentAudit(roleId);
            for (RoleAssignmentsRule rar : entry.getValue()) {
                RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit = roleAssignmentAudit.addRoleAssignmentRuleAudit();
                // Same predicate as the first pass at blueprint level, so the two directions agree
                // on which blueprint rules apply.
                final BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = this::doCriterionComplyAtBlueprintLevel;
                if (doRuleCriteriaComply(rar, criterionPredicate, roleAssignmentRuleAudit)) {
                    roleAssignmentRuleAudit.declareValid();
                    // No artifact is passed, so only the rule's explicit user containers are
                    // extracted and its field ids are ignored.
                    UsersContainersExtraction currentUsersContainersExtraction = getAssignedUsersContainersExtraction(rar, null);
                    mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, roleId, currentUsersContainersExtraction);
                } else {
                    roleAssignmentRuleAudit.declareNotValid();
                }
            }
        }
        return usersDefinitionsForRoles;
    }

    private Map<String, UsersContainersExtraction> computeUsersDefinitionsForRolesAtArtifactExistingLevel(
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // The starting artifact is in the artifact visited set from the outset, so a reference
        // chain back to it is not followed.
        return computeUsersDefinitionsForRolesAtArtifactExistingLevel(enrichedArtifact, rolesAssignmentsAudit, Sets.newHashSet(), Sets.newHashSet(enrichedArtifact.artifact.id));
    }

    /**
     * Same shape as the blueprint version, plus artifact inheritance through a reference field.
     * Each inherited artifact's rules are tested against that inherited artifact, not the starting
     * one.
     */
    private Map<String, UsersContainersExtraction> computeUsersDefinitionsForRolesAtArtifactExistingLevel(
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit,
            Set<String> visitedBlueprintIds,
            Set<String> visitedArtifactIds
    ) throws IOException {
        if (enrichedArtifact.blueprintRoleAssignments == null) {
            return Maps.newHashMap();
        }
        Map<String, UsersContainersExtraction> usersDefinitionsForRoles = Maps.newHashMap();
        // handle blueprint inheritance
        final EnrichedBlueprint inheritEnrichedBlueprint = getInheritEnrichedBlueprintOrNull(
                enrichedArtifact.blueprintRoleAssignments.inheritBlueprintId,
                rolesAssignmentsAudit.blueprintInheritanceLookupAudit
        );
        // Blueprint inheritance is merged first, then artifact inheritance, then the artifact's
        // own rules. Since merging only adds, this order does not change the result.
        if (inheritEnrichedBlueprint != null && !visitedBlueprintIds.contains(inheritEnrichedBlueprint.blueprint.id)) {
            visitedBlueprintIds.add(inheritEnrichedBlueprint.blueprint.id);
            rolesAssignmentsAudit.declareBlueprintInheritance(inheritEnrichedBlueprint.blueprint.id);
            mergeUsersDefinitionsForRoles(
                    usersDefinitionsForRoles,
                    computeUsersDefinitionsForRolesAtBlueprintLevel(
                            inheritEnrichedBlueprint,
                            rolesAssignmentsAudit.rolesAssignmentsBlueprintInheritanceAudit,
                            visitedBlueprintIds
                    )
            );
        }
        // handle artifact inheritance
        EnrichedArtifact inheritEnrichedArtifact = getInheritEnrichedArtifactOrNull(
                enrichedArtifact,
                rolesAssignmentsAudit.artifactInheritanceLookupAudit
        );
        // An inherited artifact is followed only when it resolves and has not yet been seen on
        // this walk.
        if (inheritEnrichedArtifact != null && !visitedArtifactIds.contains(inheritEnrichedArtifact.artifact.id)) {
            visitedArtifactIds.add(inheritEnrichedArtifact.artifact.id);
            rolesAssignmentsAudit.declareArtifactInheritance(inheritEnrichedArtifact.artifact.id);
            mergeUsersDefinitionsForRoles(
                    usersDefinitionsForRoles,
                    computeUsersDefinitionsForRolesAtArtifactExistingLevel(
                            inheritEnrichedArtifact,
                            rolesAssignmentsAudit.rolesAssignmentsArtifactInheritanceAudit,
                            visitedBlueprintIds,
                            visitedArtifactIds
                    )
            );
        }
        // compute current users definitions
        for (Map.Entry<String, List<RoleAssignmentsRule>> entry : enrichedArtifact.blueprintRoleAssignments.roleAssignmentsRules.entrySet()) {
            final String roleId = entry.getKey();
            final RolesAndPermissionsAudit.RoleAssignmentAudit roleAssignmentAudit = rolesAssignmentsAudit.addRoleAssignmentAudit(roleId);
            for (RoleAssignmentsRule rar : entry.getValue()) {
                RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit = roleAssignmentAudit.addRoleAssignmentRuleAudit();
                // Criteria see this artifact's version id, status step and field values.
                final BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate = (criterion, criterionAudit) -> doCriterionComplyAtExistingArtifactLevel(criterion, enrichedArtifact, criterionAudit);
                if (doRuleCriteriaComply(rar, criterionPredicate, roleAssignmentRuleAudit)) {
                    roleAssignmentRuleAudit.declareValid();
                    // Passing the artifact adds the users, groups and keys named by the rule's
                    // reference fields to its explicit containers.
                    UsersContainersExtraction currentUsersContainersExtraction = getAssignedUsersContainersExtraction(rar, enrichedArtifact);
                    mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, roleId, currentUsersContainersExtraction);
                } else {
                    roleAssignmentRuleAudit.declareNotValid();
                }
            }
        }
        return usersDefinitionsForRoles;
    }

    /**
     * Returns the ids of roles for which at least one rule both matches the caller and has every
     * criterion comply. Each role's rules are evaluated in list order, with one audit entry per
     * role and per rule.
     */
    private Set<String> computeRolesFromRules(
            BlueprintRoleAssignments blueprintRoleAssignments,
            BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate,
            AuthCtx authCtx,
            @Nullable EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit
    ) throws IOException {
        // Null settings give an empty set, so a level without assignment settings holds no roles
        // of its own.
        if (blueprintRoleAssignments == null) {
            return Sets.newHashSet();
        }
        Set<String> rolesIds = new HashSet<>();
        for (Map.Entry<String, List<RoleAssignmentsRule>> entry : blueprintRoleAssignments.roleAssignmentsRules.entrySet()) {
            final String roleId = entry.getKey();
            final RolesAndPermissionsAudit.RoleAssignmentAudit roleAssignmentAudit = rolesAssignmentsAudit.addRoleAssignmentAudit(roleId);
            // The audit configuration decides, from whether the role is already in the result,
            // whether to skip it; a skipped role is audited as already assigned.
            if (rolesAssignmentsAudit.auditConfiguration.shouldBreak(rolesIds.contains(roleId))) {
                roleAssignmentAudit.declareRoleAlreadyAssigned();
                continue;
            }
            boolean assignedRole = false;
            for (RoleAssignmentsRule rar : entry.getValue()) {
                RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit = roleAssignmentAudit.addRoleAssignmentRuleAudit();
                // The caller is checked before the criteria, so criteria are only evaluated and
                // audited for rules whose users include the caller.
                if (!isCurrentUserMatchedByBlueprintRoleAssignments(authCtx, rar, enrichedArtifact, roleAssignmentRuleAudit)) {
                    roleAssignmentRuleAudit.declareUserNotMatched();
                } else {
                    roleAssignmentRuleAudit.declareUserMatched();
                    if (!doRuleCriteriaComply(rar, criterionPredicate, roleAssignmentRuleAudit)) {
                        roleAssignmentRuleAudit.declareNotValid();
                    } else {
                        roleAssignmentRuleAudit.declareValid();
                        assignedRole = true;
                        // Breaking only shortens the audit: assignedRole is already true, so the
                        // remaining rules cannot change the outcome.
                        if (rolesAssignmentsAudit.auditConfiguration.shouldBreak()) {
                            break;
                        }
                    }
                }
            }
            // Every role is audited as either assigned or not assigned, after its rules have been
            // tried.
            if (assignedRole) {
                roleAssignmentAudit.declareRoleAssigned();
                rolesIds.add(roleId);
            } else {
                roleAssignmentAudit.declareRoleNotAssigned();
            }
        }
        return rolesIds;
    }

    /**
     * Records the id even when blank. A blank or null id skips the lookup and leaves
     * inheritanceValidAndFound unchanged.
     */
    private EnrichedBlueprint getInheritEnrichedBlueprintOrNull(
            @Nullable String inheritBlueprintId,
            RolesAndPermissionsAudit.BlueprintInheritanceLookupAudit blueprintInheritanceLookupAudit
    ) throws IOException {
        blueprintInheritanceLookupAudit.blueprintId = inheritBlueprintId;
        if (StringUtils.isNotBlank(inheritBlueprintId)) {
            final EnrichedBlueprint inheritEnrichedBlueprint = blueprintsDataService.getBlueprintOrNull(inheritBlueprintId);
            blueprintInheritanceLookupAudit.inheritanceValidAndFound = inheritEnrichedBlueprint != null;
            return inheritEnrichedBlueprint;
        }
        return null;
    }

    /**
     * Reads the inheritance field id from the assignment settings. The field id, definition and
     * raw value go into the audit before any check, so a failed lookup can still be explained.
     * Only a reference field whose value is a non-blank string yields an id; a list value or any
     * other type yields null.
     */
    private String getInheritArtifactIdOrNull(
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.ArtifactInheritanceLookupAudit artifactInheritanceLookupAudit
    ) throws IOException {
        if (enrichedArtifact.blueprintRoleAssignments != null) {
            // Each chained assignment stores the value in the audit and in a local variable at
            // once.
            final String fieldId = artifactInheritanceLookupAudit.fieldId = enrichedArtifact.blueprintRoleAssignments.inheritArtifactFieldId;
            final FieldDefinition fieldDefinition = artifactInheritanceLookupAudit.fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
            final Object fieldValue = artifactInheritanceLookupAudit.fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
            if (fieldDefinition instanceof ReferenceFieldDefinition) {
                if (fieldValue instanceof String && StringUtils.isNotBlank((String) fieldValue)) {
                    return (String) fieldValue;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the inheritance reference to an artifact, recording in the audit whether it was
     * found. A null id leaves inheritanceValidAndFound unset.
     */
    private EnrichedArtifact getInheritEnrichedArtifactOrNull(
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.ArtifactInheritanceLookupAudit artifactInheritanceLookupAudit
    ) throws IOException {
        final String inheritArtifactId = getInheritArtifactIdOrNull(enrichedArtifact, artifactInheritanceLookupAudit);
        if (inheritArtifactId != null) {
            final EnrichedArtifact inheritEnrichedArtifact = artifactsDataService.getArtifactOrNull(inheritArtifactId);
            artifactInheritanceLookupAudit.inheritanceValidAndFound = inheritEnrichedArtifact != null;
            return inheritEnrichedArtifact;
        }
        return null;
    }

    /**
     * The caller matches a rule if any of its user containers matches or, when there is an
     * artifact, any of its listed reference fields points to the caller. Without the shortcut
     * break, every container and field is still evaluated so each gets its own audit entry. The
     * result is the same either way.
     */
    private boolean isCurrentUserMatchedByBlueprintRoleAssignments(
            AuthCtx authCtx,
            RoleAssignmentsRule rules,
            @Nullable EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit
    ) throws IOException {
        boolean isCurrentUserMatched = false;
        for (UsersContainer usersContainer : rules.userContainers) {
            RolesAndPermissionsAudit.UserMatchAudit userMatchAudit = roleAssignmentRuleAudit.addUserMatchAudit();
            if (isCurrentUserMatchedByUserContainer(usersContainer, authCtx, userMatchAudit)) {
                isCurrentUserMatched = true;
                if (roleAssignmentRuleAudit.auditConfiguration.shouldBreak()) {
                    return true;
                }
            }
        }
        // Field ids are read only on an existing artifact; the blueprint, version and deleted
        // levels pass null here, so they ignore them.
        if (enrichedArtifact != null) {
            for (String fieldId : rules.fieldIds) {
                if (isCurrentUserMatchedByFieldId(fieldId, authCtx, enrichedArtifact, roleAssignmentRuleAudit)) {
                    isCurrentUserMatched = true;
                    if (roleAssignmentRuleAudit.auditConfiguration.shouldBreak()) {
                        return true;
                    }
                }
            }
        }
        return isCurrentUserMatched;
    }

    /**
     * Three kinds of container are recognised. Any other kind never matches but is still audited
     * as not matched.
     */
    private boolean isCurrentUserMatchedByUserContainer(
            UsersContainer usersContainer,
            AuthCtx authCtx,
            RolesAndPermissionsAudit.UserMatchAudit userMatchAudit
    ) {
        boolean userMatched = false;
        if (usersContainer instanceof UserUsersContainer) {
            userMatchAudit.declareTypeUser(((UserUsersContainer) usersContainer).login);
            // Compared exactly, case included, with the user associated with the auth context.
            if (StringUtils.equals(authCtx.getAssociatedDSSUser(), ((UserUsersContainer) usersContainer).login)) {
                userMatched = true;
            }
        } else if (usersContainer instanceof GroupUsersContainer) {
            userMatchAudit.declareTypeGroup(((GroupUsersContainer) usersContainer).groupName);
            // Group membership is checked only when the auth context is groups aware; otherwise a
            // group container never matches.
            if (authCtx.isGroupsAware() && authCtx.isInGroup(((GroupUsersContainer) usersContainer).groupName)) {
                userMatched = true;
            }
        } else if (usersContainer instanceof GlobalAPIKeyUsersContainer) {
            // The caller's identifier for a global API key carries the "api:" prefix. A container
            // with key id k1 therefore matches only the identifier api:k1, and only under the
            // CONFIGURABLE_API_KEY_GLOBAL source.
            String apiKeyValue = "api:" + ((GlobalAPIKeyUsersContainer) usersContainer).globalAPIKeyId;
            userMatchAudit.declareTypeGlobalAPIKey(apiKeyValue);
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_GLOBAL && StringUtils.equals(authCtx.getIdentifier(), apiKeyValue)) {
                userMatched = true;
            }
        }
        if (userMatched) {
            userMatchAudit.declareMatched();
        } else {
            userMatchAudit.declareNotMatched();
        }
        return userMatched;
    }

    /**
     * Matches the caller against the artifacts that a reference field of the current artifact
     * points to. An unknown field id or a null value gives false. For a known field, the visitor
     * dispatches on the definition type; only the reference-field case is overridden here, so
     * other field types leave matchingUser false.
     */
    private boolean isCurrentUserMatchedByFieldId(
            String fieldId,
            AuthCtx authCtx,
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit
    ) throws IOException {
        final FieldDefinition fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
        final Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
        final RolesAndPermissionsAudit.FieldUserMatchAudit fieldUserMatchAudit = roleAssignmentRuleAudit.addFieldUserMatchAudit(fieldId, fieldValue);
        // A rule may name a field missing from this version. That case is audited, and the method
        // falls through to false.
        if (fieldDefinition == null) {
            fieldUserMatchAudit.declareTypeNotExistingField();
        } else {
            if (fieldValue == null) {
                fieldUserMatchAudit.declareNotMatched();
                return false;
            }
            try {
                // Declared locally so the visitor can read authCtx, fieldValue and the audit, and
                // can expose its result through a field.
                class MatchingUserChecker extends HierarchicalFieldDefinitionVisitor {
                    public boolean matchingUser;

                    @Override
                    public void visit(ReferenceFieldDefinition fieldDefinition, String fieldId) {
                        super.visit(fieldDefinition, fieldId);
                        // Called for each string the field value yields. matchingUser turns true
                        // on any match and stays true, while every value is still resolved and
                        // audited.
                        new IFieldAndListValueVisitor() {
                            @Override
                            public void visit(String stringFieldValue) {
                                try {
                                    if (BlueprintRoleAssignmentsComputationService.this.isCurrentUserRepresentedByArtifactId(authCtx, stringFieldValue, fieldUserMatchAudit)) {
                                        fieldUserMatchAudit.declareMatched();
                                        matchingUser = true;
                                    } else {
                                        fieldUserMatchAudit.declareNotMatched();
                                    }
                                } catch (IOException e) {
                                    // Visitor methods cannot throw checked exceptions, so the
                                    // IOException is wrapped here and unwrapped below.
                                    throw new UncheckedIOException(e);
                                }
                            }
                        }.visit(fieldValue);
                    }
                }
                MatchingUserChecker checker = new MatchingUserChecker();
                fieldDefinition.accept(checker, fieldId);
                return checker.matchingUser;
            } catch (UncheckedIOException uncheckedIOException) {
                // Rethrows the original IOException, so callers see the same exception type as
                // from the direct calls.
                throw uncheckedIOException.getCause();
            }
        }
        return false;
    }

    /**
     * Resolves the referenced artifact and compares it with the caller according to the system
     * blueprint it belongs to. A user artifact compares by login, a group artifact by group
     * membership, and a global API key artifact by the prefixed identifier. Blank details, or any
     * other blueprint, give false.
     */
    private boolean isCurrentUserRepresentedByArtifactId(
            AuthCtx authCtx,
            String artifactId,
            RolesAndPermissionsAudit.FieldUserMatchAudit fieldUserMatchAudit
    ) throws IOException {
        final EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.USER.blueprintId)) {
            fieldUserMatchAudit.declareTypeUser();
            // Requiring a non-blank login keeps a user artifact without a login from matching.
            return StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.userLogin) &&
                    StringUtils.equals(authCtx.getAssociatedDSSUser(), enrichedArtifact.enrichedArtifactDetails.userLogin);
        } else if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.GROUP.blueprintId)) {
            fieldUserMatchAudit.declareTypeGroup();
            return StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.groupName) &&
                    authCtx.isGroupsAware() &&
                    authCtx.isInGroup(enrichedArtifact.enrichedArtifactDetails.groupName);
        } else if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.GLOBAL_API_KEY.blueprintId)) {
            fieldUserMatchAudit.declareTypeAPIKey();
            // Same "api:" prefix rule as the explicit global API key container, so both ways of
            // naming a key behave alike.
            return StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.globalAPIKeyId) &&
                    authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_GLOBAL &&
                    StringUtils.equals(authCtx.getIdentifier(), "api:" + enrichedArtifact.enrichedArtifactDetails.globalAPIKeyId);
        } else {
            return false;
        }
    }

    /**
     * A rule complies only if all its criteria do, so a rule with no criteria complies at every
     * level. Each criterion's outcome is written to its audit entry. Breaking on the first failure
     * only shortens the audit, since ruleComplies cannot turn true again.
     */
    private boolean doRuleCriteriaComply(
            RoleAssignmentsRule roleAssignmentsRule,
            BiPredicate<Criterion, RolesAndPermissionsAudit.CriterionAudit> criterionPredicate,
            RolesAndPermissionsAudit.RoleAssignmentRuleAudit roleAssignmentRuleAudit
    ) {
        boolean ruleComplies = true;
        for (Criterion criterion : roleAssignmentsRule.criteria) {
            RolesAndPermissionsAudit.CriterionAudit criterionAudit = roleAssignmentRuleAudit.addCriterionAudit(criterion);
            boolean criterionComplies = criterionPredicate.test(criterion, criterionAudit);
            criterionAudit.complies = criterionComplies;
            if (!criterionComplies) {
                ruleComplies = false;
                if (roleAssignmentRuleAudit.auditConfiguration.shouldBreak()) {
                    break;
                }
            }
        }
        return ruleComplies;
    }

    /**
     * None of the criterion types can hold for a bare blueprint, so every rule with a criterion
     * fails here. No tested value is written to the audit.
     */
    private boolean doCriterionComplyAtBlueprintLevel(Criterion criterion, RolesAndPermissionsAudit.CriterionAudit criterionAudit) {
        if (criterion instanceof BlueprintVersionIdCriterion) {
            // at blueprint level, the criterion cannot comply
            return false;
        } else if (criterion instanceof ArtifactExistingCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingStatusCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            return false;
        } else if (criterion instanceof ArtifactDeletedCriterion) {
            return false;
        } else {
            // An unrecognised criterion type is logged and counts as not complying, so the
            // computation continues instead of throwing.
            logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
            return false;
        }
    }

    private boolean doCriterionComplyAtBlueprintVersionLevel(
            Criterion criterion,
            EnrichedBlueprintVersion enrichedBlueprintVersion,
            RolesAndPermissionsAudit.CriterionAudit criterionAudit
    ) {
        // The tested version id goes into the audit before the comparison.
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = enrichedBlueprintVersion.blueprintVersion.id.versionId;
            return StringUtils.equals(
                    enrichedBlueprintVersion.blueprintVersion.id.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId
            );
        } else if (criterion instanceof ArtifactExistingCriterion) {
            // at blueprint version level, there is no artifact existing
            return false;
        } else if (criterion instanceof ArtifactExistingStatusCriterion) {
            // at blueprint version level, there is no artifact existing
            return false;
        } else if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            // at blueprint version level, there is no artifact existing
            return false;
        } else if (criterion instanceof ArtifactDeletedCriterion) {
            // at blueprint version level, there is no artifact deleted
            return false;
        } else {
            logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * The only level where artifact-existing criteria can hold; ArtifactDeletedCriterion never
     * does.
     */
    private boolean doCriterionComplyAtExistingArtifactLevel(
            Criterion criterion,
            EnrichedArtifact enrichedArtifact,
            RolesAndPermissionsAudit.CriterionAudit criterionAudit
    ) {
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = enrichedArtifact.blueprintVersion.id.versionId;
            return StringUtils.equals(
                    enrichedArtifact.blueprintVersion.id.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId
            );
        } else if (criterion instanceof ArtifactExistingCriterion) {
            // at existing artifact level, there is always an artifact existing
            return true;
        } else if (criterion instanceof ArtifactExistingStatusCriterion) {
            // Compares the artifact's current status step id with the criterion's step id,
            // exactly.
            criterionAudit.testedValue = enrichedArtifact.artifact.status.stepId;
            return StringUtils.equals(
                    enrichedArtifact.artifact.status.stepId,
                    ((ArtifactExistingStatusCriterion) criterion).stepId
            );
        } else if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            // The field value is recorded in the audit here, but the comparison itself belongs to
            // the criterion's operator, which receives the whole artifact.
            ArtifactExistingFieldValueCriterion artifactExistingFieldValueCriterion = (ArtifactExistingFieldValueCriterion) criterion;
            criterionAudit.testedValue = enrichedArtifact.artifact.fields.get(artifactExistingFieldValueCriterion.fieldId);
            return artifactExistingFieldValueCriterion.operator.predicate.doComply(artifactExistingFieldValueCriterion, enrichedArtifact);
        } else if (criterion instanceof ArtifactDeletedCriterion) {
            // at existing artifact level, there is always an artifact existing
            return false;
        } else {
            logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Criteria for a version whose artifact no longer exists: only the version id and deleted
     * criteria can hold.
     */
    private boolean doCriterionComplyAtArtifactDeletedLevel(
            Criterion criterion,
            EnrichedBlueprintVersion enrichedBlueprintVersion,
            RolesAndPermissionsAudit.CriterionAudit criterionAudit
    ) {
        if (criterion instanceof BlueprintVersionIdCriterion) {
            criterionAudit.testedValue = enrichedBlueprintVersion.blueprintVersion.id.versionId;
            return StringUtils.equals(
                    enrichedBlueprintVersion.blueprintVersion.id.versionId,
                    ((BlueprintVersionIdCriterion) criterion).versionId
            );
        } else if (criterion instanceof ArtifactExistingCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingStatusCriterion) {
            return false;
        } else if (criterion instanceof ArtifactExistingFieldValueCriterion) {
            return false;
        } else if (criterion instanceof ArtifactDeletedCriterion) {
            // This is the only level where ArtifactDeletedCriterion holds.
            return true;
        } else {
            logger.error("Criterion unknown : " + criterion.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Builds the users definitions that a valid rule grants. Explicit containers go through the
     * UsersContainerExtractor collector. When an artifact is given, the users, groups and global
     * API keys that the artifacts referenced by the rule's fields stand for are added.
     */
    private UsersContainersExtraction getAssignedUsersContainersExtraction(
            RoleAssignmentsRule roleAssignmentsRule,
            @Nullable EnrichedArtifact enrichedArtifact
    ) throws IOException {
        UsersContainersExtraction extraction = roleAssignmentsRule.userContainers.stream()
                .collect(new UsersContainerExtractor());
        // Without an artifact the field ids are not read, as at blueprint level.
        if (enrichedArtifact == null) {
            return extraction;
        }
        try {
            for (String fieldId : roleAssignmentsRule.fieldIds) {
                final FieldDefinition fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(fieldId);
                final Object fieldValue = enrichedArtifact.artifact.fields.get(fieldId);
                // Fields missing from the version, or empty on the artifact, add nothing.
                if (fieldDefinition != null && fieldValue != null) {
                    class UserGroupKeysCollector extends HierarchicalFieldDefinitionVisitor {

                        @Override
                        public void visit(ReferenceFieldDefinition fieldDefinition, String fieldId) {
                            super.visit(fieldDefinition, fieldId);
                            new IFieldAndListValueVisitor() {
                                @Override
                                public void visit(String stringFieldValue) {
                                    try {
                                        // This local enrichedArtifact is the referenced artifact
                                        // and shadows the method parameter. The system blueprint
                                        // it belongs to decides which list it feeds; artifacts of
                                        // other blueprints, or with blank details, are skipped.
                                        final EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(stringFieldValue);
                                        if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.USER.blueprintId)
                                                && StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.userLogin)
                                        ) {
                                            extraction.addLogin(enrichedArtifact.enrichedArtifactDetails.userLogin);
                                        } else if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.GROUP.blueprintId)
                                                && StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.groupName)
                                        ) {
                                            extraction.addGroupName(enrichedArtifact.enrichedArtifactDetails.groupName);
                                        } else if (StringUtils.equals(enrichedArtifact.blueprint.id, SystemProvidedConstants.GLOBAL_API_KEY.blueprintId)
                                                && StringUtils.isNotBlank(enrichedArtifact.enrichedArtifactDetails.globalAPIKeyId)
                                        ) {
                                            extraction.addGlobalApiKey(enrichedArtifact.enrichedArtifactDetails.globalAPIKeyId);
                                        }
                                    } catch (IOException e) {
                                        // Wrapped for the same reason as in
                                        // isCurrentUserMatchedByFieldId and unwrapped by the outer
                                        // catch.
                                        throw new UncheckedIOException(e);
                                    }
                                }
                            }.visit(fieldValue);
                        }
                    }

                    final UserGroupKeysCollector userGroupKeysCollector = new UserGroupKeysCollector();
                    fieldDefinition.accept(userGroupKeysCollector, fieldId);
                }
            }
            return extraction;
        } catch (UncheckedIOException uncheckedIOException) {
            // Rethrows the original IOException once the visitor has been left.
            throw uncheckedIOException.getCause();
        }
    }

    /**
     * Merges every role of the additional map into the target, role by role. A null or empty map
     * adds nothing.
     */
    private void mergeUsersDefinitionsForRoles(
            Map<String, UsersContainersExtraction> usersDefinitionsForRoles,
            Map<String, UsersContainersExtraction> additionalUsersDefinitionsForRoles
    ) {
        if (MapUtils.isNotEmpty(additionalUsersDefinitionsForRoles)) {
            for (Map.Entry<String, UsersContainersExtraction> entry : additionalUsersDefinitionsForRoles.entrySet()) {
                mergeUsersDefinitionsForRoles(usersDefinitionsForRoles, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Appends one role's extraction to the target map. Empty extractions are dropped, so a role
     * appears only when it names something. When the role is new, the additional extraction object
     * itself is stored, so later merges into that role change that object.
     */
    private void mergeUsersDefinitionsForRoles(
            Map<String, UsersContainersExtraction> usersDefinitionsForRoles,
            String additionalRoleId,
            UsersContainersExtraction additionalUsersContainersExtraction
    ) {
        if (additionalUsersContainersExtraction.isEmpty()) {
            return;
        }
        // Looks up the existing entry for this role id, if any, by comparing keys with
        // StringUtils.equals.
        Optional<UsersContainersExtraction> newUsersContainersExtract = usersDefinitionsForRoles.entrySet().stream()
                .filter(e -> StringUtils.equals(e.getKey(), additionalRoleId))
                .map(Map.Entry::getValue)
                .findFirst();
        if (newUsersContainersExtract.isPresent()) {
            newUsersContainersExtract.get().addAll(additionalUsersContainersExtraction);
        } else {
            usersDefinitionsForRoles.put(additionalRoleId, additionalUsersContainersExtraction);
        }
    }

    /**
     * Used only to report unknown criterion types.
     */
    private static final DKULogger logger = DKULogger.getLogger("gh.services.blueprint-role-assignments-computation");

    /**
     * Per-call scratch state of the first pass, with one map per level, keyed by the same ids the
     * cache uses for that level.
     */
    private static class RolesComputationContext {
        /**
         * Blueprints computed in this call or reached by inheritance, keyed by blueprint id.
         */
        public Map<String, RolesComputationResult> bpLevel = new HashMap<>();
        /**
         * Blueprint versions at version level, keyed by version id.
         */
        public Map<BlueprintVersionId, RolesComputationResult> bpvLevel = new HashMap<>();
        /**
         * Existing artifacts, including those reached through reference fields, keyed by artifact
         * id.
         */
        public Map<String, RolesComputationResult> artifactExistingLevel = new HashMap<>();
        /**
         * Versions evaluated at deleted level, keyed by version id and kept apart from bpvLevel.
         */
        public Map<BlueprintVersionId, RolesComputationResult> artifactDeletedLevel = new HashMap<>();

        /**
         * One level's outcome: its own roles plus at most one link of each kind. Inherited roles
         * are never merged in here; that happens at assembly.
         */
        private static class RolesComputationResult {
            /**
             * Roles from this level's own rules or, for an entry built from a cache hit, the
             * cached assembled roles.
             */
            public Set<String> selfRoles;
            /**
             * Set only when the inherited blueprint has an entry in bpLevel; otherwise null.
             */
            public String inheritBlueprintId;
            /**
             * Set only on artifact-existing entries whose referenced artifact has an entry in
             * artifactExistingLevel.
             */
            public String inheritArtifactId;

            /**
             * Stores the given set without copying; assembly copies it before adding inherited
             * roles.
             */
            public static RolesComputationResult build(Set<String> selfRoles) {
                final RolesComputationResult rc = new RolesComputationResult();
                rc.selfRoles = selfRoles;
                return rc;
            }

        }
    }
}
