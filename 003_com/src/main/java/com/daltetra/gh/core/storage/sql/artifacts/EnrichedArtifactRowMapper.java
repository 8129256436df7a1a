/*
 * Turns one row of a joined artifact query into an EnrichedArtifact. Each column name comes from
 * the QueryDSL metadata of the matching table model. Seven JSON columns are parsed into their
 * model classes, and three mapping columns are read as plain strings for the details part. The
 * query that uses this mapper must select every one of these columns under its unaliased name, or
 * the lookup by name fails with an SQLException.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.roles.assignments.BlueprintRoleAssignments;
import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.storage.sql.model.QArtifactSignoffs;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappings;
import com.daltetra.gh.core.storage.sql.model.QGroupMappings;
import com.daltetra.gh.core.storage.sql.model.QUserMappings;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * Holds no fields, so the one Spring-managed instance can be handed to every query that needs this
 * mapping.
 */
@Service
public class EnrichedArtifactRowMapper implements RowMapper<EnrichedArtifact> {

	@Override
	public EnrichedArtifact mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Arguments reach EnrichedArtifact.build by position, so their order must follow its
		// parameters: blueprint, version, trace, role assignments, permissions, artifact,
		// signoffs, then details. A NULL column reaches JSON.parse or the details builder as a
		// null string, and what happens then depends on those methods.
		return EnrichedArtifact.build(
				JSON.parse(rs.getString(ColumnMetadata.getName(QBlueprints.blueprints.blueprintJson)), Blueprint.class),
				JSON.parse(rs.getString(ColumnMetadata.getName(QBlueprintVersions.blueprintVersions.blueprintVersionJson)), BlueprintVersion.class),
				JSON.parse(rs.getString(ColumnMetadata.getName(QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson)), BlueprintVersionTrace.class),
				JSON.parse(rs.getString(ColumnMetadata.getName(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson)), BlueprintRoleAssignments.class),
				JSON.parse(rs.getString(ColumnMetadata.getName(QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson)), BlueprintPermissions.class),
				JSON.parse(rs.getString(ColumnMetadata.getName(QArtifacts.artifacts.artifactJson)), Artifact.class),
				JSON.parse(rs.getString(ColumnMetadata.getName(QArtifactSignoffs.artifactSignoffs.artifactSignoffsJson)), ArtifactSignoffs.class),
				EnrichedArtifact.EnrichedArtifactDetails.build(
					rs.getString(ColumnMetadata.getName(QUserMappings.userMappings.userMappingUserLogin)),
					rs.getString(ColumnMetadata.getName(QGroupMappings.groupMappings.groupMappingGroupName)),
					rs.getString(ColumnMetadata.getName(QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingApiKeyId))
				));
	}
}
