/*
 * Turns one result row of a partially enriched artifact query into a PartialEnrichedArtifact,
 * parsing the artifact and its signoffs from JSON text and wrapping the user login, group name and
 * API key id as enrichment details. COLUMNS lists the select expressions a caller can pass to such
 * a query.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.storage.sql.model.QArtifactSignoffs;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappings;
import com.daltetra.gh.core.storage.sql.model.QGroupMappings;
import com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts;
import com.daltetra.gh.core.storage.sql.model.QUserMappings;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.sql.ColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class PartialEnrichedArtifactRowMapper implements RowMapper<PartialEnrichedArtifact> {

	/**
	 * Public and static so that a query can select these expressions, one entry per value that
	 * mapRow reads.
	 */
	public static final Expression<?>[] COLUMNS = {
			QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactJson,
			QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactSignoffsJson,
			QPartialEnrichedArtifacts.partialEnrichedArtifacts.userMappingUserLogin,
			QPartialEnrichedArtifacts.partialEnrichedArtifacts.groupMappingGroupName,
			QPartialEnrichedArtifacts.partialEnrichedArtifacts.globalApiKeyMappingApiKeyId
	};

	@Override
	public PartialEnrichedArtifact mapRow(ResultSet rs, int rowNum) throws SQLException {
		return PartialEnrichedArtifact.build(
				JSON.parse(rs.getString(ColumnMetadata.getName(QArtifacts.artifacts.artifactJson)), Artifact.class),
				JSON.parse(rs.getString(ColumnMetadata.getName(QArtifactSignoffs.artifactSignoffs.artifactSignoffsJson)), ArtifactSignoffs.class),
				EnrichedArtifact.EnrichedArtifactDetails.build(
					rs.getString(ColumnMetadata.getName((Path<?>) QUserMappings.userMappings.userMappingUserLogin)),
					rs.getString(ColumnMetadata.getName((Path<?>) QGroupMappings.groupMappings.groupMappingGroupName)),
					rs.getString(ColumnMetadata.getName((Path<?>) QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingApiKeyId))
				)
			);
	}
	
}
