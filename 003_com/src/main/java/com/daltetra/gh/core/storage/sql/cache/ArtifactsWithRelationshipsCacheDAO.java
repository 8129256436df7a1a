/*
 * Keeps cache_artifacts_with_relationships in step with the artifacts table by recomputing rows
 * with one INSERT ... SELECT built from INSERT_QUERY. refreshUpsertArtifacts deletes the rows of
 * the given artifacts and inserts them again with the query restricted to those ids.
 * recomputeAll_OnlyCLI empties the table and runs the query for every artifact. All three public
 * methods log database access errors and rethrow them as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.cache;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;

import java.io.IOException;
import java.sql.Types;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.stereotype.Repository;

/**
 * The artifacts as they are read and searched, in cache_artifacts_with_relationships: the stored
 * artifact JSON, whose fields kept in relationships are left out when it is stored, with these
 * fields put back (references and their backreferences from cache_artifacts_links, uploaded files
 * and time series from their relationships: one id, or a list of ids for a list field or a
 * backreference) and its attachments.
 */
@Repository
public class ArtifactsWithRelationshipsCacheDAO extends AbstractPostgreSQLClient {

    private static final DKULogger logger = DKULogger.getLogger(ArtifactsWithRelationshipsCacheDAO.class);

    /**
     * Yields one row per link from artifact a to a field target: the field id, the target id, its
     * position, and whether the field holds a list. It refers to a.artifact_id, so it only works
     * inside the lateral join of INSERT_QUERY. Backreferences always count as lists. Uploaded file
     * and time series relationships count only when their relationshipData type is field, and they
     * count as lists when their details type is list.
     */
    private static final String FIELD_LINKS =
        "    SELECT source_field_id AS field_id, target_artifact_id AS target, list_index, ref_type = 'BACKREF' AS is_list\n" +
        "    FROM cache_artifacts_links WHERE source_artifact_id = a.artifact_id\n" +
        "    UNION ALL\n" +
        "    SELECT r.j->>'fieldId', r.target, (r.j->'details'->>'index')::INTEGER, r.j->'details'->>'type' = 'list'\n" +
        "    FROM (SELECT uploaded_file_relationship_json->'relationshipData' AS j, uploaded_file_relationship_uploaded_file_id AS target\n" +
        "          FROM uploaded_file_relationships WHERE uploaded_file_relationship_artifact_id = a.artifact_id\n" +
        "          UNION ALL\n" +
        "          SELECT time_series_relationship_json->'relationshipData', time_series_relationship_time_series_id\n" +
        "          FROM time_series_relationships WHERE time_series_relationship_artifact_id = a.artifact_id) r\n" +
        "    WHERE r.j->>'type' = 'field'\n";

    /**
     * A field's targets become a JSON array sorted by list_index, then by id, when any of its
     * links is a list or has an index; otherwise the smallest target id becomes a scalar. So links
     * to B at index 1 and A at index 0 give ["A", "B"], and one plain reference to A gives "A".
     * The || merges these over the stored fields, so the recomputed value wins on a shared key.
     * Attachments are rebuilt from attachment relationships sorted by index, and COALESCE turns
     * missing aggregates into empty objects and arrays.
     */
    private static final String INSERT_QUERY =
        "INSERT INTO cache_artifacts_with_relationships(artifact_json)\n" +
        "SELECT jsonb_set(jsonb_set(a.artifact_json, '{fields}', COALESCE(a.artifact_json->'fields', '{}'::JSONB) || COALESCE(f.fields, '{}'::JSONB)),\n" +
        "    '{attachments}', jsonb_build_object('references', COALESCE(ar.ids, '[]'::JSONB), 'files', COALESCE(af.ids, '[]'::JSONB)))\n" +
        "FROM artifacts a\n" +
        "LEFT JOIN LATERAL (\n" +
        "    SELECT jsonb_object_agg(field_id, value) AS fields FROM (\n" +
        "        SELECT field_id, CASE WHEN bool_or(is_list OR list_index IS NOT NULL) THEN jsonb_agg(target ORDER BY list_index, target)\n" +
        "            ELSE to_jsonb(min(target)) END AS value\n" +
        "        FROM (\n" + FIELD_LINKS + "        ) links GROUP BY field_id) g\n" +
        ") f ON TRUE\n" +
        "LEFT JOIN LATERAL (\n" +
        "    SELECT jsonb_agg(reference_relationship_artifact_id_to ORDER BY (reference_relationship_json->'relationshipData'->>'index')::INTEGER) AS ids\n" +
        "    FROM reference_relationships WHERE reference_relationship_artifact_id_from = a.artifact_id\n" +
        "        AND reference_relationship_json->'relationshipData'->>'type' = 'attachment'\n" +
        ") ar ON TRUE\n" +
        "LEFT JOIN LATERAL (\n" +
        "    SELECT jsonb_agg(uploaded_file_relationship_uploaded_file_id ORDER BY (uploaded_file_relationship_json->'relationshipData'->>'index')::INTEGER) AS ids\n" +
        "    FROM uploaded_file_relationships WHERE uploaded_file_relationship_artifact_id = a.artifact_id\n" +
        "        AND uploaded_file_relationship_json->'relationshipData'->>'type' = 'attachment'\n" +
        ") af ON TRUE\n";

    @GHMandatoryTransaction
    public void deleteArtifacts(List<String> artifactIds) throws IOException {
        try {
            querydslJdbcTemplate.update("DELETE FROM cache_artifacts_with_relationships WHERE artifact_id = ANY(?::TEXT[])", ids(artifactIds));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Recomputes the given artifacts; an id whose artifact no longer exists is only removed.
     */
    @GHMandatoryTransaction
    public void refreshUpsertArtifacts(List<String> artifactIds) throws IOException {
        // The delete runs before the insert so that a refreshed artifact ends up with one row, not
        // its old row plus the new one.
        deleteArtifacts(artifactIds);
        try {
            querydslJdbcTemplate.update(INSERT_QUERY + "WHERE a.artifact_id = ANY(?::TEXT[])", ids(artifactIds));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        try {
            // Truncating, then inserting without a WHERE clause, recomputes a row for every
            // artifact.
            querydslJdbcTemplate.execute("TRUNCATE TABLE cache_artifacts_with_relationships");
            querydslJdbcTemplate.update(INSERT_QUERY);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    private static SqlParameterValue ids(List<String> artifactIds) {
        // Passes the ids as one SQL array, which the queries cast to TEXT[]. An empty list gives
        // an empty array, which matches no row.
        return new SqlParameterValue(Types.ARRAY, artifactIds.toArray(String[]::new));
    }
}
