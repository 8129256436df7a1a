package com.daltetra.gh.core.services.roles.assignments;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.Role;
import com.daltetra.gh.core.models.roles.audit.RolesAndPermissionsAudit;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Computes which role IDs the AuthCtx holds on a blueprint, a blueprint version or an artifact. An
 * empty set is a valid result.
 */
public interface IBlueprintRoleAssignmentsComputationService {
	/**
	 * 	Compute the roles assigned to the user at blueprint level
	 * 
	 * 	@param authCtx Ctx for which we want to compute the blueprint level permissions
	 * 	@param enrichedBlueprint Blueprint for which we want to calculate the blueprint level permissions
	 * 	@return Set: list of user roles. Could be empty
	 * 		throw Exception otherwise
	 */
	Set<String> computeRolesAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint) throws IOException;
	/**
	 * Same computation, also given a RolesAssignmentsAudit.
	 */
	Set<String> computeRolesAtBlueprintLevel(AuthCtx authCtx, EnrichedBlueprint enrichedBlueprint, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException;

	/**
	 * 	Compute the roles assigned to the user at blueprint version level
	 * 
	 * 	@param authCtx Ctx for which we want to compute the blueprint version level permissions
	 * 	@param enrichedBlueprintVersion Blueprint version for which we want to calculate the blueprint version level permissions
	 * 	@return Set: list of user roles. Could be empty
	 * 		throw Exception otherwise
	 */
	Set<String> computeRolesAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException;
	Set<String> computeRolesAtBlueprintVersionLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException;

	/**
	 * 	Compute the roles assigned to the user at artifact LEVEL
	 * 
	 * 	@param authCtx Ctx for which we want to compute the artifact level permissions
	 * 	@param enrichedArtifact Artifact for which we want to calculate the artifact level permissions
	 * 	@return Set: list of user roles. Could be empty
	 * 		throw Exception otherwise
	 */
	Set<String> computeRolesAtArtifactExistingLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException;
	Set<String> computeRolesAtArtifactExistingLevel(AuthCtx authCtx, EnrichedArtifact enrichedArtifact, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException;

	/**
	 * 	Compute the roles assigned to the user at artifact DELETE
	 * 
	 * 	@param authCtx Ctx for which we want to compute the artifact delete permissions
	 * 	@param enrichedBlueprintVersion Blueprint version for which we want to calculate the artifact delete permissions
	 * 	@return Set: list of user roles. Could be empty
	 * 		throw Exception otherwise
	 */
	Set<String> computeRolesAtArtifactDeletedLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion) throws IOException;
	Set<String> computeRolesAtArtifactDeletedLevel(AuthCtx authCtx, EnrichedBlueprintVersion enrichedBlueprintVersion, RolesAndPermissionsAudit.RolesAssignmentsAudit rolesAssignmentsAudit) throws IOException;

	/**
	 * Reverse lookup: for an artifact, gives each role with the user logins and API key IDs
	 * holding it.
	 */
	List<UserLoginsAndAPIKeyIdsForRole> computeUserLoginsAndAPIKeyIdsForRolesAtArtifactExistingLevel(EnrichedArtifact enrichedArtifact) throws IOException;
	
	public static class UserLoginsAndAPIKeyIdsForRole {
		// Attributes
		public Role role;
		/**
		 * Defaults are empty mutable sets, so a default-constructed holder is non-null and empty.
		 */
		public Set<String> userLogins = Sets.newHashSet();
		public Set<String> apiKeyIds = Sets.newHashSet();
	
		// Functions
		public boolean isEmpty() {
			// Ignores role. It is true when both sets are null or empty, e.g. role set and both
			// sets empty gives true.
			return CollectionUtils.isEmpty(userLogins) && CollectionUtils.isEmpty(apiKeyIds);
		}

		/**
		 * Stores the given set references directly. Later changes to them show here, and a null
		 * argument replaces the empty default.
		 */
		public static UserLoginsAndAPIKeyIdsForRole build(Role role, Set<String> userLogins, Set<String> apiKeyIds) {
			UserLoginsAndAPIKeyIdsForRole userLoginsAndAPIKeyIdsForRole = new UserLoginsAndAPIKeyIdsForRole();
			userLoginsAndAPIKeyIdsForRole.role = role;
			userLoginsAndAPIKeyIdsForRole.userLogins = userLogins;
			userLoginsAndAPIKeyIdsForRole.apiKeyIds = apiKeyIds;
			return userLoginsAndAPIKeyIdsForRole;
		}

		/**
		 * Exact class match, so a subclass instance is never equal. Compares role and both sets by
		 * value.
		 */
		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (object == null) {
				return false;
			}
			if (getClass() != object.getClass()) {
				return false;
			}
			UserLoginsAndAPIKeyIdsForRole other = (UserLoginsAndAPIKeyIdsForRole) object;
			return Objects.equals(role, other.role) && Objects.equals(userLogins, other.userLogins) && Objects.equals(apiKeyIds, other.apiKeyIds);
		}

		@Override
		public int hashCode() {
			// Uses the same three fields as equals, so keep the two in sync. Changing the sets
			// while the object sits in a hash collection changes its hash.
			return Objects.hash(role, userLogins, apiKeyIds);
		}
	}
}
