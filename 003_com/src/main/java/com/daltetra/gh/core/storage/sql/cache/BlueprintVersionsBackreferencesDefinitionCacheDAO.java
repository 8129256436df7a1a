/*
 * Reads and fully rewrites the backreference definition cache table, and reads every stored
 * blueprint version. refreshAllBackrefDefs deletes every row and inserts the given list in one
 * statement, and recomputeAll_OnlyCLI does the same. Database access errors are logged and
 * rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.cache;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.cache.CachedBackreferenceDefinition;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;

import java.io.IOException;
import java.sql.Types;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.stereotype.Repository;

/**
 * The backreference definitions of all blueprint versions, stored in
 * cache_blueprint_versions_backreferences_definitions, which ArtifactsLinksCacheDAO joins to
 * compute the backreferences of the artifacts.
 */
@Repository
public class BlueprintVersionsBackreferencesDefinitionCacheDAO extends AbstractPostgreSQLClient {

    private static final DKULogger logger = DKULogger.getLogger(BlueprintVersionsBackreferencesDefinitionCacheDAO.class);

    private static final String LIST_QUERY =
        "SELECT backref_blueprint_version_blueprint_id, backref_blueprint_version_version_id, backref_field_id, ref_blueprint_id, ref_field_id\n" +
        "FROM cache_blueprint_versions_backreferences_definitions";

    /**
     * UNNEST over five arrays of equal length yields one row per index, taking the i-th element of
     * each array.
     */
    private static final String INSERT_QUERY =
        "INSERT INTO cache_blueprint_versions_backreferences_definitions(\n" +
        "    backref_blueprint_version_blueprint_id, backref_blueprint_version_version_id, backref_field_id, ref_blueprint_id, ref_field_id)\n" +
        "SELECT * FROM UNNEST(?::TEXT[], ?::TEXT[], ?::TEXT[], ?::TEXT[], ?::TEXT[])";

    @GHMandatoryTransaction
    public List<CachedBackreferenceDefinition> list() throws IOException {
        try {
            // Columns are read by position: the first two, blueprint id and version id, form the
            // BlueprintVersionId, so this order must match LIST_QUERY's select list.
            return querydslJdbcTemplate.query(LIST_QUERY, (rs, rowNum) -> CachedBackreferenceDefinition.build(
                    BlueprintVersionId.build(rs.getString(1), rs.getString(2)), rs.getString(3), rs.getString(4), rs.getString(5)));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @GHMandatoryTransaction
    public List<BlueprintVersion> listBlueprintVersions() throws IOException {
        try {
            // Parses the JSON of every blueprint version row, with no filter, into
            // BlueprintVersion objects.
            return querydslJdbcTemplate.query("SELECT blueprint_version_json FROM blueprint_versions",
                    (rs, rowNum) -> JSON.parse(rs.getString(1), BlueprintVersion.class));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Replaces all the stored definitions by the given ones.
     */
    @GHMandatoryTransaction
    public void refreshAllBackrefDefs(List<CachedBackreferenceDefinition> definitions) throws IOException {
        try {
            querydslJdbcTemplate.update("DELETE FROM cache_blueprint_versions_backreferences_definitions");
            // The five arrays are built from the same list in the same order, so each definition's
            // fields land in one row, and two definitions give two rows. An empty list leaves the
            // table empty after the delete.
            querydslJdbcTemplate.update(INSERT_QUERY,
                    array(definitions.stream().map(d -> d.bpvBackref.blueprintId)),
                    array(definitions.stream().map(d -> d.bpvBackref.versionId)),
                    array(definitions.stream().map(d -> d.fieldIdBackref)),
                    array(definitions.stream().map(d -> d.blueprintIdRef)),
                    array(definitions.stream().map(d -> d.fieldIdRef)));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI(List<CachedBackreferenceDefinition> definitions) throws IOException {
        // Performs the same full replacement as refreshAllBackrefDefs, for the full recompute
        // path.
        refreshAllBackrefDefs(definitions);
    }

    /**
     * Turns the stream into a String array sent as one SQL array parameter, consuming the stream.
     */
    private static SqlParameterValue array(java.util.stream.Stream<String> values) {
        return new SqlParameterValue(Types.ARRAY, values.toArray(String[]::new));
    }
}
