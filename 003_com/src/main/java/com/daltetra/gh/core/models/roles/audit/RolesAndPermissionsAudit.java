/*
 * Builds a mutable record of how role assignments and permissions were worked out for one
 * blueprint, blueprint version or artifact. A factory on the outer class picks the computation
 * level, and a single AuditConfiguration object is passed by reference into every nested audit
 * built from it. The assignment side is a tree: role id to RoleAssignmentAudit, then a list of
 * rule audits, each holding user-match, field-user-match and criterion audits. The permission side
 * holds which blueprint permissions were used, plus artifact-level and per-field lists of
 * PermissionReason objects. Most values are left null or false until a declare or add method sets
 * them.
 */
package com.daltetra.gh.core.models.roles.audit;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.roles.assignments.criteria.Criterion;
import com.daltetra.gh.core.models.roles.permissions.ArtifactPermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Root of one audit, holding the assignment audit, the permission audit and the configuration both
 * of them share.
 */
public class RolesAndPermissionsAudit {
	public final AuditConfiguration auditConfiguration;
	public final RolesAssignmentsAudit rolesAssignmentsAudit;
	public final PermissionsAudit permissionsAudit;
	/**
	 * The only non-final field of the root; the constructor leaves it null, so it can be attached
	 * after the rest of the audit exists.
	 */
	public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;

	/**
	 * Only the assignment audit differs between the factories; the permissions audit is always
	 * created empty here with the same configuration object.
	 */
	private RolesAndPermissionsAudit(AuditConfiguration auditConfiguration, RolesAssignmentsAudit rolesAssignmentsAudit) {
		this.auditConfiguration = auditConfiguration;
		this.rolesAssignmentsAudit = rolesAssignmentsAudit;
		this.permissionsAudit = new PermissionsAudit(auditConfiguration);
	}

	/**
	 * Audit at blueprint level; only the blueprint id is taken from the enriched blueprint.
	 */
	public static RolesAndPermissionsAudit buildAtBlueprintLevel(AuditConfiguration auditConfiguration, EnrichedBlueprint enrichedBlueprint) {
		return new RolesAndPermissionsAudit(
			auditConfiguration,
			RolesAssignmentsAudit.buildAtBlueprintLevel(auditConfiguration, enrichedBlueprint)
		);
	}

	/**
	 * Audit at blueprint-version level; the blueprint id is read from the version id.
	 */
	public static RolesAndPermissionsAudit buildAtBlueprintVersionLevel(AuditConfiguration auditConfiguration, EnrichedBlueprintVersion enrichedBlueprintVersion) {
		return new RolesAndPermissionsAudit(
			auditConfiguration,
			RolesAssignmentsAudit.buildAtBlueprintVersionLevel(auditConfiguration, enrichedBlueprintVersion)
		);
	}

	/**
	 * Audit for an existing artifact; only the artifact id is recorded.
	 */
	public static RolesAndPermissionsAudit buildAtArtifactExistingLevel(AuditConfiguration auditConfiguration, EnrichedArtifact enrichedArtifact) {
		return new RolesAndPermissionsAudit(
			auditConfiguration,
			RolesAssignmentsAudit.buildAtArtifactExistingLevel(auditConfiguration, enrichedArtifact)
		);
	}

	/**
	 * A deleted artifact has no artifact object to read, so the blueprint version stands in and
	 * the artifact id stays null.
	 */
	public static RolesAndPermissionsAudit buildAtArtifactDeletedLevel(AuditConfiguration auditConfiguration, EnrichedBlueprintVersion enrichedBlueprintVersion) {
		return new RolesAndPermissionsAudit(
			auditConfiguration,
			RolesAssignmentsAudit.buildAtArtifactDeletedLevel(auditConfiguration, enrichedBlueprintVersion)
		);
	}


	/**
	 * Shared switch deciding whether computations may stop early or must run to the end to fill in
	 * the full audit.
	 */
	public static class AuditConfiguration {// config for speedup
		public final boolean withComputationShortcuts;

		private AuditConfiguration(boolean withComputationShortcuts) {
			this.withComputationShortcuts = withComputationShortcuts;
		}

		public static AuditConfiguration buildWithShortcuts() {
			return new AuditConfiguration(true);
		}

		public static AuditConfiguration buildWithNoShortcuts() {
			return new AuditConfiguration(false);
		}

		/**
		 * True whenever shortcuts are on, whatever else holds.
		 */
		public boolean shouldBreak(){
			return this.withComputationShortcuts;
		}

		/**
		 * Both must hold: with shortcuts off this returns false even when breakCondition is true,
		 * so a caller that tests it keeps going and records every case.
		 */
		public boolean shouldBreak(boolean breakCondition){
			return this.withComputationShortcuts && breakCondition;
		}
	}

	/**
	 * Assignment audit for one target; which of blueprintId, blueprintVersionId and artifactId are
	 * set depends on the level chosen by the factory.
	 */
	public static class RolesAssignmentsAudit {
		public final AuditConfiguration auditConfiguration;
		public final RoleAssignmentComputationLevel roleAssignmentComputationLevel;
		/**
		 * Null at ARTIFACT_EXISTING level, despite having no nullable annotation.
		 */
		public final String blueprintId;
		@Nullable
		public final BlueprintVersionId blueprintVersionId;
		@Nullable
		public final String artifactId;
		public final BlueprintInheritanceLookupAudit blueprintInheritanceLookupAudit;
		public final ArtifactInheritanceLookupAudit artifactInheritanceLookupAudit;
		/**
		 * Stays null until declareBlueprintInheritance is called.
		 */
		@Nullable
		public RolesAssignmentsAudit rolesAssignmentsBlueprintInheritanceAudit;
		/**
		 * Stays null until declareArtifactInheritance is called.
		 */
		@Nullable
		public RolesAssignmentsAudit rolesAssignmentsArtifactInheritanceAudit;
		/**
		 * Keyed by role id; filled through addRoleAssignmentAudit.
		 */
		public final Map<String, RoleAssignmentAudit> roleAssignmentAudits = new HashMap<>();

		private RolesAssignmentsAudit(AuditConfiguration auditConfiguration, RoleAssignmentComputationLevel roleAssignmentComputationLevel, String blueprintId, @Nullable BlueprintVersionId blueprintVersionId, @Nullable String artifactId) {
			this.auditConfiguration = auditConfiguration;
			this.roleAssignmentComputationLevel = roleAssignmentComputationLevel;
			this.blueprintId = blueprintId;
			this.blueprintVersionId = blueprintVersionId;
			this.artifactId = artifactId;
			// The lookup audits are created empty and then filled through their public fields.
			this.blueprintInheritanceLookupAudit = new BlueprintInheritanceLookupAudit(auditConfiguration);
			this.artifactInheritanceLookupAudit = new ArtifactInheritanceLookupAudit(auditConfiguration);
		}

		/**
		 * Each call replaces any earlier inherited audit with a new blueprint-level one built from
		 * the given id, so only the last declared inheritance is kept.
		 */
		public void declareBlueprintInheritance(String blueprintId) {
			this.rolesAssignmentsBlueprintInheritanceAudit = buildAtBlueprintLevel(this.auditConfiguration, blueprintId);
		}

		/**
		 * Each call replaces any earlier inherited audit with a new existing-artifact audit for
		 * the given id.
		 */
		public void declareArtifactInheritance(String artifactId) {
			this.rolesAssignmentsArtifactInheritanceAudit = buildAtArtifactExistingLevel(this.auditConfiguration, artifactId);
		}

		/**
		 * A repeated role id returns the audit already stored, so rule audits for the same role
		 * pile up on one object instead of being replaced.
		 */
		public RoleAssignmentAudit addRoleAssignmentAudit(String roleId) {
			return this.roleAssignmentAudits.computeIfAbsent(roleId, id -> new RoleAssignmentAudit(this.auditConfiguration));
		}

		public static RolesAssignmentsAudit buildAtBlueprintLevel(AuditConfiguration auditConfiguration, EnrichedBlueprint enrichedBlueprint) {
			return RolesAssignmentsAudit.buildAtBlueprintLevel(auditConfiguration, enrichedBlueprint.blueprint.id);
		}

		/**
		 * Blueprint level keeps only the blueprint id; version and artifact ids are null.
		 */
		public static RolesAssignmentsAudit buildAtBlueprintLevel(AuditConfiguration auditConfiguration, String blueprintId) {
			return new RolesAssignmentsAudit(
				auditConfiguration,
				RoleAssignmentComputationLevel.BLUEPRINT,
				blueprintId,
				null,
				null
			);
		}


		public static RolesAssignmentsAudit buildAtBlueprintVersionLevel(AuditConfiguration auditConfiguration, EnrichedBlueprintVersion enrichedBlueprintVersion) {
			return RolesAssignmentsAudit.buildAtBlueprintVersionLevel(auditConfiguration, enrichedBlueprintVersion.blueprintVersion.id);
		}

		/**
		 * The blueprint id comes from the version id, so both are set and agree.
		 */
		public static RolesAssignmentsAudit buildAtBlueprintVersionLevel(AuditConfiguration auditConfiguration, BlueprintVersionId blueprintVersionId) {
			return new RolesAssignmentsAudit(
				auditConfiguration,
				RoleAssignmentComputationLevel.BLUEPRINT_VERSION,
				blueprintVersionId.blueprintId,
				blueprintVersionId,
				null
			);
		}

		public static RolesAssignmentsAudit buildAtArtifactExistingLevel(AuditConfiguration auditConfiguration, EnrichedArtifact enrichedArtifact) {
			return RolesAssignmentsAudit.buildAtArtifactExistingLevel(auditConfiguration, enrichedArtifact.artifact.id);
		}

		/**
		 * Only the artifact id is set here; blueprintId and blueprintVersionId are both null.
		 */
		public static RolesAssignmentsAudit buildAtArtifactExistingLevel(AuditConfiguration auditConfiguration, String artifactId) {
			return new RolesAssignmentsAudit(
				auditConfiguration,
				RoleAssignmentComputationLevel.ARTIFACT_EXISTING,
				null,
				null,
				artifactId
			);
		}

		/**
		 * Same ids as the blueprint-version level, but tagged ARTIFACT_DELETED so the two cases
		 * can be told apart.
		 */
		public static RolesAssignmentsAudit buildAtArtifactDeletedLevel(AuditConfiguration auditConfiguration, EnrichedBlueprintVersion enrichedBlueprintVersion) {
			return new RolesAssignmentsAudit(
				auditConfiguration,
				RoleAssignmentComputationLevel.ARTIFACT_DELETED,
				enrichedBlueprintVersion.blueprintVersion.id.blueprintId,
				enrichedBlueprintVersion.blueprintVersion.id,
				null
			);
		}


	}

	/**
	 * Audit of one role for one target; collects an entry per rule evaluated and a final status.
	 */
	public static class RoleAssignmentAudit {
		public final AuditConfiguration auditConfiguration;
		public final List<RoleAssignmentRuleAudit> roleAssignmentRuleAudits = new ArrayList<>();
		/**
		 * Null until one of the declare methods runs; each later declare overwrites it, so the
		 * last call wins.
		 */
		public RoleAssignmentStatus roleAssignmentStatus;

		private RoleAssignmentAudit(AuditConfiguration auditConfiguration) {
			this.auditConfiguration = auditConfiguration;
		}

		public void declareRoleAlreadyAssigned() {
			this.roleAssignmentStatus = RoleAssignmentStatus.ROLE_ALREADY_ASSIGNED;
		}

		public void declareRoleAssigned() {
			this.roleAssignmentStatus = RoleAssignmentStatus.ASSIGNED;
		}

		public void declareRoleNotAssigned() {
			this.roleAssignmentStatus = RoleAssignmentStatus.NOT_ASSIGNED;
		}

		/**
		 * Unlike the role map, this does not deduplicate: every call appends a new, empty rule
		 * audit.
		 */
		public RoleAssignmentRuleAudit addRoleAssignmentRuleAudit() {
			RoleAssignmentRuleAudit roleAssignmentRuleAudit = new RoleAssignmentRuleAudit(this.auditConfiguration);
			this.roleAssignmentRuleAudits.add(roleAssignmentRuleAudit);
			return roleAssignmentRuleAudit;
		}
	}

	/**
	 * Result of looking up an inherited blueprint; filled through its public fields, and
	 * inheritanceValidAndFound stays false unless set.
	 */
	public static class BlueprintInheritanceLookupAudit {
		public final AuditConfiguration auditConfiguration;
		@Nullable
		public String blueprintId;
		public boolean inheritanceValidAndFound = false;

		private BlueprintInheritanceLookupAudit(AuditConfiguration auditConfiguration) {
			this.auditConfiguration = auditConfiguration;
		}

	}

	/**
	 * Result of looking up an inherited artifact through a field; the field id, definition and
	 * value stay null until set.
	 */
	public static class ArtifactInheritanceLookupAudit {
		public final AuditConfiguration auditConfiguration;
		@Nullable
		public String fieldId;
		@Nullable
		public FieldDefinition fieldDefinition;
		@Nullable
		public Object fieldValue;
		public boolean inheritanceValidAndFound = false;

		private ArtifactInheritanceLookupAudit(AuditConfiguration auditConfiguration) {
			this.auditConfiguration = auditConfiguration;
		}
	}

	/**
	 * Audit of one assignment rule: which users or fields matched, how each criterion fared, and
	 * the rule's verdict.
	 */
	public static class RoleAssignmentRuleAudit {
		public final AuditConfiguration auditConfiguration;
		public final List<UserMatchAudit> userMatchAudits = new ArrayList<>();
		public final List<FieldUserMatchAudit> fieldUserMatchAudits = new ArrayList<>();
		/**
		 * Defaults to false, so a rule whose user check was never declared reads as not matched.
		 */
		public boolean userMatch;
		public final List<CriterionAudit> criterionAudits = new ArrayList<>();

		/**
		 * Null until declareValid or declareNotValid is called.
		 */
		public RoleAssignmentRuleStatus ruleResult;

		private RoleAssignmentRuleAudit(AuditConfiguration auditConfiguration) {
			this.auditConfiguration = auditConfiguration;
		}

		public UserMatchAudit addUserMatchAudit() {
			UserMatchAudit userMatchAudit = new UserMatchAudit();
			this.userMatchAudits.add(userMatchAudit);
			return userMatchAudit;
		}

		/**
		 * The field id and value are fixed at creation; the match type and result are set
		 * afterwards through the returned object.
		 */
		public FieldUserMatchAudit addFieldUserMatchAudit(String fieldId, Object fieldValue) {
			FieldUserMatchAudit fieldUserMatchAudit = new FieldUserMatchAudit();
			fieldUserMatchAudit.fieldId = fieldId;
			fieldUserMatchAudit.fieldValue = fieldValue;
			this.fieldUserMatchAudits.add(fieldUserMatchAudit);
			return fieldUserMatchAudit;
		}

		/**
		 * The criterion is attached after the audit is added to the list, which is fine because
		 * the list holds the same object; testedValue and complies keep their defaults until set.
		 */
		public CriterionAudit addCriterionAudit(Criterion criterion) {
			CriterionAudit criterionAudit = new CriterionAudit();
			this.criterionAudits.add(criterionAudit);
			criterionAudit.criterion = criterion;
			return criterionAudit;
		}


		public void declareValid() {
			this.ruleResult = RoleAssignmentRuleStatus.VALID;
		}

		public void declareNotValid() {
			this.ruleResult = RoleAssignmentRuleStatus.NOT_VALID;
		}

		public void declareUserMatched() {
			this.userMatch = true;
		}

		public void declareUserNotMatched() {
			this.userMatch = false;
		}


	}

	/**
	 * One user-side check: each declareType method sets the kind and the compared value together.
	 */
	public static class UserMatchAudit {
		public UserMatchType type;
		public String value;
		/**
		 * Defaults to false until declareMatched is called.
		 */
		public boolean match;

		private UserMatchAudit() {}

		public void declareTypeUser(String user) {
			this.type = UserMatchType.USER;
			this.value = user;
		}

		public void declareTypeGroup(String group) {
			this.type = UserMatchType.GROUP;
			this.value = group;
		}

		public void declareTypeGlobalAPIKey(String apiKey) {
			this.type = UserMatchType.GLOBAL_API_KEY;
			this.value = apiKey;
		}

		public void declareMatched() {
			this.match = true;
		}

		public void declareNotMatched() {
			this.match = false;
		}
	}

	/**
	 * One check of a field's value against the user; the value is already known, so the
	 * declareType methods set only the kind.
	 */
	public static class FieldUserMatchAudit {
		public String fieldId;
		public Object fieldValue;
		public UserMatchType type;
		public boolean match;

		private FieldUserMatchAudit() {}

		/**
		 * Marks that the field named by fieldId did not exist, in place of a user, group or key
		 * type.
		 */
		public void declareTypeNotExistingField() {
			this.type = UserMatchType.NOT_EXISTING_FIELD;
		}

		public void declareTypeUser() {
			this.type = UserMatchType.USER;
		}

		public void declareTypeGroup() {
			this.type = UserMatchType.GROUP;
		}

		public void declareTypeAPIKey() {
			this.type = UserMatchType.GLOBAL_API_KEY;
		}

		public void declareMatched() {
			this.match = true;
		}

		public void declareNotMatched() {
			this.match = false;
		}
	}

	/**
	 * One criterion check; it has no setters, so its fields are written directly and complies
	 * stays false unless set.
	 */
	public static class CriterionAudit {
		@Nullable // the value could not exist
		public Object testedValue;
		public Criterion criterion;
		public boolean complies;

		private CriterionAudit() {}

	}

	/**
	 * Records how permissions were derived: which blueprint permissions were applied, the
	 * artifact-level reasons, and one audit per field id.
	 */
	public static class PermissionsAudit {

		public final AuditConfiguration auditConfiguration;
		/**
		 * Null until declareUsedDefaultPermissions or declareUsedBPPermissions is called.
		 */
		public BlueprintPermissionsUsed usedBlueprintPermissionsType;
		public BlueprintPermissions usedBlueprintPermissions;
		public final ArtifactPermissionsAudit artifactPermissionsAudit;
		public final Map<String, FieldPermissionAudit> fieldPermissionAuditMap = new HashMap<>();

		private PermissionsAudit(AuditConfiguration auditConfiguration) {
			this.auditConfiguration = auditConfiguration;
			this.artifactPermissionsAudit = new ArtifactPermissionsAudit(auditConfiguration);
		}

		public void declareUsedDefaultPermissions() {
			this.usedBlueprintPermissionsType = BlueprintPermissionsUsed.DEFAULT;
		}

		public void declareUsedBPPermissions() {
			this.usedBlueprintPermissionsType = BlueprintPermissionsUsed.CONFIGURED;
		}

		/**
		 * Same rule as the role map: a repeated field id returns the audit already stored.
		 */
		public FieldPermissionAudit addFieldPermissionAudit(String fieldId) {
			return this.fieldPermissionAuditMap.computeIfAbsent(fieldId, id -> new FieldPermissionAudit(this.auditConfiguration));
		}
	}

	/**
	 * Lists, per artifact operation, the reasons that granted it; systemLocked and isAdmin are
	 * plain flags set directly.
	 */
	public static class ArtifactPermissionsAudit {

		public final AuditConfiguration auditConfiguration;
		public boolean systemLocked;
		public boolean isAdmin;
		public final List<PermissionReason> readReasons = new ArrayList<>();
		public final List<PermissionReason> writeReasons = new ArrayList<>();
		public final List<PermissionReason> createReasons = new ArrayList<>();
		public final List<PermissionReason> deleteReasons = new ArrayList<>();

		private ArtifactPermissionsAudit(AuditConfiguration auditConfiguration) {
			this.auditConfiguration = auditConfiguration;
		}

		/**
		 * The shared singleton is used, so the same object can sit in several lists and across
		 * several audits.
		 */
		public void addEveryonePermissions(ArtifactPermissionsItem permissionsItem) {
			this.addReason(permissionsItem, EveryonePermissionReason.INSTANCE);
		}

		/**
		 * A new reason object is built on every call, even for a role already recorded.
		 */
		public void addRolePermissions(ArtifactPermissionsItem permissionsItem, String role) {
			this.addReason(permissionsItem, RolePermissionReason.build(role));
		}

		/**
		 * The reason goes into every list whose permission the item grants; e.g. an item granting
		 * read and write adds it to readReasons and writeReasons and leaves create and delete
		 * unchanged, and an item granting nothing records nothing.
		 */
		private void addReason(ArtifactPermissionsItem permissionsItem, PermissionReason permissionReason) {
			if (permissionsItem.hasReadPermission()) this.readReasons.add(permissionReason);
			if (permissionsItem.hasWritePermission()) this.writeReasons.add(permissionReason);
			if (permissionsItem.hasCreatePermission()) this.createReasons.add(permissionReason);
			if (permissionsItem.hasDeletePermission()) this.deleteReasons.add(permissionReason);
		}
	}

	/**
	 * Field-level counterpart of the artifact audit, limited to read and write.
	 */
	public static class FieldPermissionAudit {

		public final AuditConfiguration auditConfiguration;
		public boolean isAdmin;
		public final List<PermissionReason> readReasons = new ArrayList<>();
		public final List<PermissionReason> writeReasons = new ArrayList<>();

		private FieldPermissionAudit(AuditConfiguration auditConfiguration) {
			this.auditConfiguration = auditConfiguration;
		}

		public void addEveryonePermissions(FieldPermissionsItem permissionsItem) {
			this.addReason(permissionsItem, EveryonePermissionReason.INSTANCE);
		}

		/**
		 * Tags the grant as coming from the field's default permissions, as opposed to
		 * addEveryonePermissions.
		 */
		public void addEveryoneFieldDefaultPermissions(FieldPermissionsItem permissionsItem) {
			this.addReason(permissionsItem, EveryoneFieldDefaultPermissionReason.INSTANCE);
		}

		public void addRolePermissions(FieldPermissionsItem permissionsItem, String role) {
			this.addReason(permissionsItem, RolePermissionReason.build(role));
		}

		/**
		 * Tags a role's grant as a default one, as opposed to addRolePermissions.
		 */
		public void addRoleDefaultPermissions(FieldPermissionsItem permissionsItem, String role) {
			this.addReason(permissionsItem, RoleDefaultPermissionReason.build(role));
		}

		private void addReason(FieldPermissionsItem permissionsItem, PermissionReason permissionReason) {
			if (permissionsItem.hasReadPermission()) this.readReasons.add(permissionReason);
			if (permissionsItem.hasWritePermission()) this.writeReasons.add(permissionReason);
		}
	}

	/**
	 * Pairs each of the four reason subclasses below with its TYPE string.
	 */
	@PolyJSON({
		@Mapping(value = EveryonePermissionReason.class, type = EveryonePermissionReason.TYPE),
		@Mapping(value = EveryoneFieldDefaultPermissionReason.class, type = EveryoneFieldDefaultPermissionReason.TYPE),
		@Mapping(value = RolePermissionReason.class, type = RolePermissionReason.TYPE),
		@Mapping(value = RoleDefaultPermissionReason.class, type = RoleDefaultPermissionReason.TYPE),
	})
	public abstract static class PermissionReason {
	}

	/**
	 * Holds no state; the private constructor leaves INSTANCE as the only object.
	 */
	public static class EveryonePermissionReason extends PermissionReason {
		public static final String TYPE = "everyone";
		public static final EveryonePermissionReason INSTANCE = new EveryonePermissionReason();

		private EveryonePermissionReason() {}
	}

	public static class EveryoneFieldDefaultPermissionReason extends PermissionReason {
		public static final String TYPE = "everyone-field-default";
		public static final EveryoneFieldDefaultPermissionReason INSTANCE = new EveryoneFieldDefaultPermissionReason();

		private EveryoneFieldDefaultPermissionReason() {}
	}

	/**
	 * Built only through build, which fills roleId.
	 */
	public static class RolePermissionReason extends PermissionReason {
		public static final String TYPE = "role";
		public String roleId;

		private RolePermissionReason() {}

		public static RolePermissionReason build(String roleId) {
			RolePermissionReason rolePermissionReason = new RolePermissionReason();
			rolePermissionReason.roleId = roleId;
			return rolePermissionReason;
		}
	}

	public static class RoleDefaultPermissionReason extends PermissionReason {
		public static final String TYPE = "role-default";
		public String roleId;

		private RoleDefaultPermissionReason() {}

		public static RoleDefaultPermissionReason build(String roleId) {
			RoleDefaultPermissionReason roleDefaultPermissionReason = new RoleDefaultPermissionReason();
			roleDefaultPermissionReason.roleId = roleId;
			return roleDefaultPermissionReason;
		}
	}

	/**
	 * Which ids a RolesAssignmentsAudit holds follows from this: blueprint id alone, blueprint and
	 * version ids, artifact id alone, or blueprint and version ids for a deleted artifact.
	 */
	public enum RoleAssignmentComputationLevel {
		BLUEPRINT,
		BLUEPRINT_VERSION,
		ARTIFACT_EXISTING,
		ARTIFACT_DELETED
	}

	/**
	 * Values set by the three declare methods of RoleAssignmentAudit.
	 */
	public enum RoleAssignmentStatus {
		ROLE_ALREADY_ASSIGNED,
		ASSIGNED,
		NOT_ASSIGNED
	}

	/**
	 * Values set by declareValid and declareNotValid.
	 */
	public enum RoleAssignmentRuleStatus {
		VALID,
		NOT_VALID
	}

	/**
	 * NOT_EXISTING_FIELD is used only by field-user matches, where the field was absent.
	 */
	public enum UserMatchType {
		USER,
		GROUP,
		GLOBAL_API_KEY,
		NOT_EXISTING_FIELD
	}

	/**
	 * CONFIGURED is set by declareUsedBPPermissions and DEFAULT by declareUsedDefaultPermissions.
	 */
	public enum BlueprintPermissionsUsed {
		CONFIGURED,
		DEFAULT
	}
}
