/*
 * Maintains the PostgreSQL table cache_artifacts_links, which holds REF rows (an artifact's field
 * pointing at a target artifact, with an optional list index) and BACKREF rows derived from them
 * by swapping source and target and recording the originating field and index. Most public methods
 * bind their inputs as SQL arrays, run one data-modifying statement whose RETURNING clause yields
 * the affected rows, and map those rows through CachedArtifactLinkRowMapper. Backreferences are
 * derived by joining links with artifacts, for blueprint and version, and with backreference
 * definitions that are either passed in or read from
 * cache_blueprint_versions_backreferences_definitions. Database errors are logged and rethrown as
 * DataStoreIOException. Refreshing an artifact's backreferences takes removeArtifactsBackrefs
 * followed by addArtifactsBackrefs, because the insert does not skip rows already cached.
 */
package com.daltetra.gh.core.storage.sql.cache;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.cache.CachedArtifactLink;
import com.daltetra.gh.core.models.cache.CachedArtifactLinkToAdd;
import com.daltetra.gh.core.models.cache.CachedArtifactLinkToDelete;
import com.daltetra.gh.core.models.cache.CachedBackreferenceDefinition;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QCacheArtifactsLinks;
import com.querydsl.sql.ColumnMetadata;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.stereotype.Repository;

/**
 * The cache of backreferences, managed in PostgreSQL
 */
@Repository
public class ArtifactsLinksCacheDAO extends AbstractPostgreSQLClient {

    /**
     * Used by every data-access method's error path to log the underlying DataAccessException
     * before it is wrapped.
     */
    private static final DKULogger logger = DKULogger.getLogger(ArtifactsLinksCacheDAO.class);

    /**
     * A statement tail that starts at the to_handle CTE, so it can only run after a WITH clause
     * defining provided_backref_definitions with the backref blueprint, version and field, the ref
     * blueprint and field, and provided_artifact_id. A REF row qualifies when its source artifact
     * has the ref blueprint, its field is the ref field, and its target artifact has the backref
     * blueprint version and is the provided artifact. Each qualifying row inserts a BACKREF that
     * swaps source and target, uses the backref field as source field, and keeps the REF's field
     * and index as its origin.
     */
    private static final String ADD_BACKREFS_BY_DEFINITIONS_INSERT =
        "to_handle AS (\n" +
            "    SELECT\n" +
            "        l.target_artifact_id AS source_artifact_id,\n" +
            "        d.backref_field_id AS source_field_id,\n" +
            "        l.source_artifact_id AS target_artifact_id,\n" +
            "        NULL::INTEGER AS list_index,\n" +
            "        'BACKREF' as ref_type,\n" +
            "        l.source_field_id AS backref_origin_field_id,\n" +
            "        l.list_index AS backref_origin_list_index\n" +
            "    FROM cache_artifacts_links l\n" +
            "    JOIN artifacts s ON s.artifact_id = l.source_artifact_id\n" +
            "    JOIN artifacts t ON t.artifact_id = l.target_artifact_id\n" +
            "    JOIN provided_backref_definitions d ON (\n" +
            "        d.ref_blueprint_id = s.artifact_blueprint_id\n" +
            "        AND d.ref_field_id = l.source_field_id\n" +
            "        AND d.backref_blueprint_version_blueprint_id = t.artifact_blueprint_id\n" +
            "        AND d.backref_blueprint_version_version_id = t.artifact_version_id\n" +
            "        AND d.provided_artifact_id = t.artifact_id\n" +
            "    )\n" +
            "    WHERE l.ref_type = 'REF'\n" +
            ")\n" +
            "INSERT INTO cache_artifacts_links(\n" +
            "    source_artifact_id,\n" +
            "    source_field_id,\n" +
            "    target_artifact_id,\n" +
            "    list_index,\n" +
            "    ref_type,\n" +
            "    backref_origin_field_id,\n" +
            "    backref_origin_list_index\n" +
            ")\n" +
            "SELECT source_artifact_id, source_field_id, target_artifact_id, list_index, ref_type, backref_origin_field_id, backref_origin_list_index\n" +
            "FROM to_handle\n" +
            "RETURNING cache_artifacts_links.*\n";

    /**
     * Same derivation as ADD_BACKREFS_BY_DEFINITIONS_INSERT but without the provided_artifact_id
     * filter, so every cached REF row matching a definition gets a backreference. UNNEST zips the
     * five arrays into one definition row per position, so element i of each array must describe
     * the same definition. The ref side is matched on blueprint only, while the backref side also
     * needs the artifact's version. Nothing here skips BACKREF rows already present, and a REF row
     * matching two definitions yields two inserted rows.
     */
    private static final String ADD_BACKREFS_BY_DEFINITIONS_QUERY =
        "WITH provided_backref_definitions AS (\n" +
            "    SELECT *\n" +
            "    FROM UNNEST(?, ?, ?, ?, ?) as t(backref_blueprint_version_blueprint_id, backref_blueprint_version_version_id, backref_field_id, ref_blueprint_id, ref_field_id)\n" +
            "),\n" +
            "to_handle AS (\n" +
            "    SELECT\n" +
            "        l.target_artifact_id AS source_artifact_id,\n" +
            "        d.backref_field_id AS source_field_id,\n" +
            "        l.source_artifact_id AS target_artifact_id,\n" +
            "        NULL::INTEGER AS list_index,\n" +
            "        'BACKREF' as ref_type,\n" +
            "        l.source_field_id AS backref_origin_field_id,\n" +
            "        l.list_index AS backref_origin_list_index\n" +
            "    FROM cache_artifacts_links l\n" +
            "    JOIN artifacts s ON s.artifact_id = l.source_artifact_id\n" +
            "    JOIN artifacts t ON t.artifact_id = l.target_artifact_id\n" +
            "    JOIN provided_backref_definitions d ON (\n" +
            "        d.ref_blueprint_id = s.artifact_blueprint_id\n" +
            "        AND d.ref_field_id = l.source_field_id\n" +
            "        AND d.backref_blueprint_version_blueprint_id = t.artifact_blueprint_id\n" +
            "        AND d.backref_blueprint_version_version_id = t.artifact_version_id\n" +
            "    )\n" +
            "    WHERE l.ref_type = 'REF'\n" +
            ")\n" +
            "INSERT INTO cache_artifacts_links(\n" +
            "    source_artifact_id,\n" +
            "    source_field_id,\n" +
            "    target_artifact_id,\n" +
            "    list_index,\n" +
            "    ref_type,\n" +
            "    backref_origin_field_id,\n" +
            "    backref_origin_list_index\n" +
            ")\n" +
            "SELECT source_artifact_id, source_field_id, target_artifact_id, list_index, ref_type, backref_origin_field_id, backref_origin_list_index\n" +
            "FROM to_handle\n" +
            "RETURNING cache_artifacts_links.*\n";

    /**
     * Add in the cache the backreferences obtained from REF links and the definitions passed as arguments
     * @param definitions The backreferences definitions
     * @throws IOException if a SQL error occurs
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> addBackrefsByDefinitions(List<CachedBackreferenceDefinition> definitions) throws IOException {
        // Null or empty input returns a new empty list without a database round trip.
        if (CollectionUtils.isEmpty(definitions)) return new ArrayList<>();
        // One list per UNNEST column, all filled in one pass so that position i in every list
        // comes from the same definition.
        final List<String> bpBackrefList = new ArrayList<>();
        final List<String> bpvBackrefList = new ArrayList<>();
        final List<String> fieldIdBackrefList = new ArrayList<>();
        final List<String> blueprintIdRefList = new ArrayList<>();
        final List<String> fieldIdRefList = new ArrayList<>();
        definitions.forEach(d -> {
            bpBackrefList.add(d.bpvBackref.blueprintId);
            bpvBackrefList.add(d.bpvBackref.versionId);
            fieldIdBackrefList.add(d.fieldIdBackref);
            blueprintIdRefList.add(d.blueprintIdRef);
            fieldIdRefList.add(d.fieldIdRef);
        });
        try {
            // query() suits an INSERT here because RETURNING makes the statement produce a result
            // set, which the mapper turns into the inserted rows. Argument order must match the
            // UNNEST column list: backref blueprint, backref version, backref field, ref
            // blueprint, ref field.
            return querydslJdbcTemplate.query(ADD_BACKREFS_BY_DEFINITIONS_QUERY,
                new CachedArtifactLinkRowMapper(),
                new SqlParameterValue(Types.ARRAY, bpBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, bpvBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, fieldIdBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, blueprintIdRefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, fieldIdRefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY))
            );
        } catch (DataAccessException e) {
            // Any Spring data-access failure is logged and rethrown as DataStoreIOException with
            // the original as cause; each data-access method in this class does the same.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Reverse of ADD_BACKREFS_BY_DEFINITIONS_QUERY: it finds BACKREF rows whose source artifact
     * has the backref blueprint version, whose source field is the backref field, whose target
     * artifact has the ref blueprint and whose origin field is the ref field. The DELETE compares
     * whole rows with IS NOT DISTINCT FROM, which works column by column and treats NULL as equal,
     * so to_handle lists the link columns in the table's own order and the NULL list_index of
     * backrefs still matches. A row selected by several definitions is deleted once.
     */
    private static final String DELETE_BACKREFS_BY_DEFINITIONS_QUERY =
        "WITH provided_backref_definitions AS (\n" +
            "    SELECT *\n" +
            "    FROM UNNEST(?, ?, ?, ?, ?) as t(backref_blueprint_version_blueprint_id, backref_blueprint_version_version_id, backref_field_id, ref_blueprint_id, ref_field_id)\n" +
            "),\n" +
            "to_handle AS (\n" +
            "    SELECT l.source_artifact_id, l.source_field_id, l.target_artifact_id, l.list_index, l.ref_type, l.backref_origin_field_id, l.backref_origin_list_index\n" +
            "    FROM cache_artifacts_links l\n" +
            "    JOIN artifacts s ON s.artifact_id = l.source_artifact_id\n" +
            "    JOIN artifacts t ON t.artifact_id = l.target_artifact_id\n" +
            "    JOIN provided_backref_definitions d ON (\n" +
            "        d.backref_blueprint_version_blueprint_id = s.artifact_blueprint_id\n" +
            "        AND d.backref_blueprint_version_version_id = s.artifact_version_id\n" +
            "        AND d.backref_field_id = l.source_field_id\n" +
            "        AND d.ref_blueprint_id = t.artifact_blueprint_id\n" +
            "        AND d.ref_field_id = l.backref_origin_field_id\n" +
            "    )\n" +
            "    WHERE l.ref_type = 'BACKREF'\n" +
            ")\n" +
            "DELETE FROM cache_artifacts_links\n" +
            "USING to_handle\n" +
            "WHERE cache_artifacts_links IS NOT DISTINCT FROM to_handle\n" +
            "RETURNING cache_artifacts_links.*\n";

    /**
     * Deletes from the cache backreferences computed from the given definitions
     * @param definitions a list of backreferences definitions
     * @return the list of cache rows deleted
     * @throws IOException in case of SQL error
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> deleteBackrefsByDefinitions(List<CachedBackreferenceDefinition> definitions) throws IOException {
        // Same early exit and column lists as addBackrefsByDefinitions, since both queries unnest
        // the definitions in the same column order.
        if (CollectionUtils.isEmpty(definitions)) return new ArrayList<>();
        final List<String> bpBackrefList = new ArrayList<>();
        final List<String> bpvBackrefList = new ArrayList<>();
        final List<String> fieldIdBackrefList = new ArrayList<>();
        final List<String> blueprintIdRefList = new ArrayList<>();
        final List<String> fieldIdRefList = new ArrayList<>();
        definitions.forEach(d -> {
            bpBackrefList.add(d.bpvBackref.blueprintId);
            bpvBackrefList.add(d.bpvBackref.versionId);
            fieldIdBackrefList.add(d.fieldIdBackref);
            blueprintIdRefList.add(d.blueprintIdRef);
            fieldIdRefList.add(d.fieldIdRef);
        });
        try {
            // The result is the set of deleted rows, read back through RETURNING.
            return querydslJdbcTemplate.query(DELETE_BACKREFS_BY_DEFINITIONS_QUERY,
                new CachedArtifactLinkRowMapper(),
                new SqlParameterValue(Types.ARRAY, bpBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, bpvBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, fieldIdBackrefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, blueprintIdRefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, fieldIdRefList.toArray(ArrayUtils.EMPTY_STRING_ARRAY))
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * CTE body shared by the incremental insert and the CLI rebuild; the preceding WITH must
     * define provided_links with artifactIdSource, fieldIdSource, artifactIdTarget and listIndex.
     * The first branch emits each provided link as a REF row, with casts so both UNION ALL
     * branches agree on types; the second derives BACKREF rows from the same provided links rather
     * than the cache, so links and their backrefs come from one statement. Example: link A.f[0] ->
     * B with definition (B's blueprint and version, field g, A's blueprint, f) yields REF (A, f,
     * B, 0) and BACKREF (B, g, A, NULL, origin f, 0).
     */
    private static final String ADD_REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_CTE =
        "to_handle AS (\n" +
        "    -- the given references\n" +
        "    SELECT artifactIdSource::TEXT, fieldIdSource::TEXT, artifactIdTarget::TEXT, listIndex, 'REF' as refType, NULL::TEXT as originFieldId, NULL::INTEGER as originListIndex\n" +
        "    FROM provided_links\n" +
        "\n" +
        "    UNION ALL\n" +
        "\n" +
        "    -- the backreferences computed from the given references\n" +
        "    SELECT l.artifactIdTarget, d.backref_field_id, l.artifactIdSource, NULL::INTEGER, 'BACKREF' as refType, l.fieldIdSource, l.listIndex\n" +
        "    FROM provided_links l\n" +
        "    JOIN artifacts s ON l.artifactIdSource = s.artifact_id\n" +
        "    JOIN artifacts t ON l.artifactIdTarget = t.artifact_id\n" +
        "    JOIN cache_blueprint_versions_backreferences_definitions d ON (\n" +
        "        d.backref_blueprint_version_blueprint_id = t.artifact_blueprint_id\n" +
        "        AND d.backref_blueprint_version_version_id = t.artifact_version_id\n" +
        "        AND d.ref_blueprint_id = s.artifact_blueprint_id\n" +
        "        AND d.ref_field_id = l.fieldIdSource\n" +
        "    )\n" +
        ")\n";

    /**
     * A UNION takes its output column names from its first branch, which is why originFieldId and
     * originListIndex can be selected here although the backref branch does not alias them.
     */
    private static final String REFS_AND_BACKREFS_BY_REFS_INSERT =
        "INSERT INTO cache_artifacts_links(\n" +
        "    source_artifact_id,\n" +
        "    source_field_id,\n" +
        "    target_artifact_id,\n" +
        "    list_index,\n" +
        "    ref_type,\n" +
        "    backref_origin_field_id,\n" +
        "    backref_origin_list_index\n" +
        ")\n" +
        "SELECT artifactIdSource, fieldIdSource, artifactIdTarget, listIndex, refType, originFieldId, originListIndex\n" +
        "FROM to_handle\n" +
        "RETURNING cache_artifacts_links.*\n";

    /**
     * Incremental variant: provided_links comes from four parameter arrays zipped by UNNEST, one
     * row per link to add.
     */
    private static final String REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_INSERT_QUERY =
        "WITH provided_links AS (\n" +
        "    SELECT *\n" +
        "    FROM UNNEST(?, ?, ?, ?) as t(artifactIdSource, fieldIdSource, artifactIdTarget, listIndex)\n" +
        "),\n" +
        ADD_REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_CTE +
        REFS_AND_BACKREFS_BY_REFS_INSERT;

    /**
     * Add in the cache the links and backreferences to add
     * @param refs A list of artifact links to add in the cache and their backreferences
     * @throws IOException if a SQL error occurs
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> addRefsAndBackrefsByRefs(List<CachedArtifactLinkToAdd> refs) throws IOException {
        // Null or empty input returns a new empty list with no query.
        if (CollectionUtils.isEmpty(refs)) return new ArrayList<>();
        final List<String> artifactIdSourceList = new ArrayList<>();
        final List<String> fieldIdSourceList = new ArrayList<>();
        final List<String> artifactIdTargetList = new ArrayList<>();
        // Boxed Integer keeps a null index, which is bound as SQL NULL, so such a link is stored
        // with a NULL list_index.
        final List<Integer> indexList = new ArrayList<>();
        refs.forEach(c -> {
            artifactIdSourceList.add(c.artifactIdSource);
            fieldIdSourceList.add(c.fieldIdSource);
            artifactIdTargetList.add(c.artifactIdTarget);
            indexList.add(c.index);
        });
        try {
            // The returned list holds the inserted REF rows together with the BACKREF rows derived
            // from them. The statement does not check for rows already cached, so adding a link
            // twice inserts it twice.
            return querydslJdbcTemplate.query(REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_INSERT_QUERY,
                new CachedArtifactLinkRowMapper(),
                new SqlParameterValue(Types.ARRAY, artifactIdSourceList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, fieldIdSourceList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, artifactIdTargetList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, indexList.toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY))
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Deletes by key rather than by full link: each key (source artifact, source field, list
     * index) selects the cached REF rows it matches, using IS NOT DISTINCT FROM so a NULL index
     * matches a NULL list_index, and a key matching several REF rows selects them all. Each found
     * REF row then selects its BACKREF rows: swapped source and target, origin field equal to its
     * field, origin index equal to its list index. The REF branch rebuilds rows with NULL origin
     * columns, as REF rows are inserted here, so the whole-row match finds them; a key with no
     * cached REF deletes nothing.
     */
    private static final String REFS_AND_BACKREFS_BY_REF_KEYS_DELETE_QUERY =
        "WITH provided_ref_keys AS (\n" +
        "    SELECT *\n" +
        "    FROM UNNEST(?, ?, ?) as t(artifactIdSource, fieldIdSource, listIndex)\n" +
        "),\n" +
        "provided_links AS (\n" +
        "    SELECT\n" +
        "        l.source_artifact_id AS artifactIdSource,\n" +
        "        l.source_field_id AS fieldIdSource,\n" +
        "        l.target_artifact_id AS artifactIdTarget,\n" +
        "        l.list_index AS listIndex\n" +
        "    FROM cache_artifacts_links l\n" +
        "    JOIN provided_ref_keys k ON (\n" +
        "        l.source_artifact_id = k.artifactIdSource\n" +
        "        AND l.source_field_id = k.fieldIdSource\n" +
        "        AND l.list_index IS NOT DISTINCT FROM k.listIndex\n" +
        "    )\n" +
        "    WHERE l.ref_type = 'REF'\n" +
        "),\n" +
        "to_handle AS (\n" +
        "    -- the REF rows to delete\n" +
        "    SELECT artifactIdSource::TEXT, fieldIdSource::TEXT, artifactIdTarget::TEXT, listIndex, 'REF' as refType, NULL::TEXT as originFieldId, NULL::INTEGER as originListIndex\n" +
        "    FROM provided_links\n" +
        "\n" +
        "    UNION ALL\n" +
        "\n" +
        "    -- the backrefs matching the refs\n" +
        "    SELECT\n" +
        "      b.source_artifact_id,\n" +
        "      b.source_field_id,\n" +
        "      b.target_artifact_id,\n" +
        "      b.list_index,\n" +
        "      b.ref_type,\n" +
        "      b.backref_origin_field_id,\n" +
        "      b.backref_origin_list_index\n" +
        "    FROM cache_artifacts_links b\n" +
        "    JOIN provided_links l ON (\n" +
        "      b.ref_type = 'BACKREF'\n" +
        "      AND b.source_artifact_id = l.artifactIdTarget\n" +
        "      AND b.target_artifact_id = l.artifactIdSource\n" +
        "      AND b.backref_origin_field_id = l.fieldIdSource\n" +
        "      AND b.backref_origin_list_index IS NOT DISTINCT FROM l.listIndex\n" +
        "    )\n" +
        ")\n" +
        "DELETE FROM cache_artifacts_links\n" +
        "USING to_handle\n" +
        "WHERE cache_artifacts_links IS NOT DISTINCT FROM to_handle\n" +
        "RETURNING cache_artifacts_links.*\n";

    /**
     * Deletes from the cache REF links and their backreferences
     * @param refs a list of REF links to delete
     * @return the list of cache rows deleted
     * @throws IOException in case of SQL error
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> deleteRefsAndBackrefsByRefs(List<CachedArtifactLinkToDelete> refs) throws IOException {
        // Null or empty input returns a new empty list with no query.
        if (CollectionUtils.isEmpty(refs)) return new ArrayList<>();
        final List<String> artifactIdSourceList = new ArrayList<>();
        final List<String> fieldIdSourceList = new ArrayList<>();
        // A null index is kept and bound as SQL NULL, which matches REF rows whose list_index is
        // NULL.
        final List<Integer> indexList = new ArrayList<>();
        refs.forEach(c -> {
            artifactIdSourceList.add(c.artifactIdSource);
            fieldIdSourceList.add(c.fieldIdSource);
            indexList.add(c.index);
        });
        try {
            // Argument order follows the UNNEST columns: source artifact, source field, list
            // index. The result lists deleted REF and BACKREF rows together.
            return querydslJdbcTemplate.query(REFS_AND_BACKREFS_BY_REF_KEYS_DELETE_QUERY,
                new CachedArtifactLinkRowMapper(),
                new SqlParameterValue(Types.ARRAY, artifactIdSourceList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, fieldIdSourceList.toArray(ArrayUtils.EMPTY_STRING_ARRAY)),
                new SqlParameterValue(Types.ARRAY, indexList.toArray(ArrayUtils.EMPTY_INTEGER_OBJECT_ARRAY))
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * A BACKREF row has the referenced artifact as its source, so filtering on source_artifact_id
     * removes every backreference stored on the given artifacts, whatever definition produced it,
     * while REF rows are untouched.
     */
    private static final String DELETE_BACKREFS_BY_ARTIFACT_QUERY =
        "WITH provided_artifacts AS (\n" +
        "    SELECT artifactId::TEXT\n" +
        "    FROM UNNEST(?) as t(artifactId)\n" +
        ")\n" +
        "DELETE FROM cache_artifacts_links\n" +
        "WHERE cache_artifacts_links.ref_type = 'BACKREF'\n" +
        "    AND cache_artifacts_links.source_artifact_id IN (SELECT artifactId FROM provided_artifacts)\n" +
        "RETURNING cache_artifacts_links.*\n";

    /**
     * Remove all the backreferences having as a source one of the given artifacts
     * The backreferences are about artifacts which are refering the given artifacts
     * @param artifactIdsToRefresh A list of artifact IDs
     * @throws IOException if a SQL error occurs
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> removeArtifactsBackrefs(List<String> artifactIdsToRefresh) throws IOException {
        // Null or empty input returns an empty list; duplicate IDs are harmless because the IN
        // filter matches each row once.
        if (CollectionUtils.isEmpty(artifactIdsToRefresh)) return new ArrayList<>();
        try {
            return querydslJdbcTemplate.query(DELETE_BACKREFS_BY_ARTIFACT_QUERY,
                new CachedArtifactLinkRowMapper(),
                new SqlParameterValue(Types.ARRAY, artifactIdsToRefresh.toArray(ArrayUtils.EMPTY_STRING_ARRAY))
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Definitions are selected by the blueprint version of each given artifact. Each definition
     * row carries the artifact it was selected for, and the appended to_handle only targets that
     * artifact.
     */
    private static final String ADD_BACKREFS_BY_ARTIFACT_DEFINITIONS_QUERY =
        "WITH provided_artifacts AS (\n" +
        "    SELECT artifactId::TEXT\n" +
        "    FROM UNNEST(?) as t(artifactId)\n" +
        "),\n" +
        "provided_backref_definitions AS (\n" +
        "    SELECT c.*, artifacts.artifact_id AS provided_artifact_id\n" +
        "    FROM cache_blueprint_versions_backreferences_definitions c\n" +
        "    JOIN artifacts ON (\n" +
        "        artifacts.artifact_blueprint_id = c.backref_blueprint_version_blueprint_id\n" +
        "        AND\n" +
        "        artifacts.artifact_version_id = c.backref_blueprint_version_version_id\n" +
        "    )\n" +
        "    WHERE artifacts.artifact_id IN (SELECT artifactId FROM provided_artifacts)\n" +
        "),\n" +
        ADD_BACKREFS_BY_DEFINITIONS_INSERT;


    /**
     * Re-compute the backreferences for the given artifacts
     * The backreferences are about artifacts which are refering the given artifacts
     * The existing backreferences should be removed (with removeArtifactsBackrefs) before calling this method
     * @param artifactIdsToRefresh A list of artifact IDs
     * @throws IOException if a SQL error occurs
     */
    @GHMandatoryTransaction
    public List<CachedArtifactLink> addArtifactsBackrefs(List<String> artifactIdsToRefresh) throws IOException {
        // Null or empty input returns an empty list. Duplicate IDs do not double the output, since
        // provided_artifacts is only used through an IN filter.
        if (CollectionUtils.isEmpty(artifactIdsToRefresh)) return new ArrayList<>();
        try {
            // Returns the inserted BACKREF rows. The statement itself does not skip backreferences
            // already cached, so without the prior removal the same rows are inserted again.
            return querydslJdbcTemplate.query(ADD_BACKREFS_BY_ARTIFACT_DEFINITIONS_QUERY,
                new CachedArtifactLinkRowMapper(),
                new SqlParameterValue(Types.ARRAY, artifactIdsToRefresh.toArray(ArrayUtils.EMPTY_STRING_ARRAY))
            );
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    // CLI Only
    private static final String ALL_REFRESH_QUERY =
        "WITH provided_links AS (\n" +
        "    SELECT\n" +
        "        reference_relationship_artifact_id_from AS artifactIdSource,\n" +
        "        reference_relationship_json -> 'relationshipData' ->> 'fieldId' AS fieldIdSource,\n" +
        "        reference_relationship_artifact_id_to AS artifactIdTarget,\n" +
        "        (reference_relationship_json -> 'relationshipData' -> 'details' ->> 'index')::INTEGER AS listIndex\n" +
        "    FROM reference_relationships\n" +
        "    WHERE reference_relationship_json -> 'relationshipData' ->> 'type' = 'field'\n" +
        "),\n" +
        ADD_REFS_AND_BACKREFS_BY_REFS_TO_HANDLE_CTE +
        REFS_AND_BACKREFS_BY_REFS_INSERT;

    /**
     * Rebuilds the whole cache: TRUNCATE removes every REF and BACKREF row, then ALL_REFRESH_QUERY
     * reads each reference_relationships row whose relationshipData type is 'field', takes fieldId
     * and details.index from its JSON (a missing index becomes NULL), and inserts it with its
     * backreferences through the shared to_handle CTE. An index value that is not a valid integer
     * makes the cast, and so the whole statement, fail.
     */
    @GHMandatoryTransaction
    public void recomputeAll_OnlyCLI() throws IOException {
        try {
            // Truncation must come first because the insert does not look for existing rows; on a
            // populated table it would duplicate links. The table name is taken from the QueryDSL
            // metadata.
            querydslJdbcTemplate.execute("TRUNCATE TABLE " + QCacheArtifactsLinks.cacheArtifactsLinks.getTableName());
            // execute() discards the RETURNING rows, so nothing is returned to the caller.
            querydslJdbcTemplate.execute(ALL_REFRESH_QUERY);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Builds a CachedArtifactLink from one cache_artifacts_links row, reading columns by the names
     * in the QueryDSL metadata, so it works for any statement returning cache_artifacts_links.*.
     */
    public static class CachedArtifactLinkRowMapper implements RowMapper<CachedArtifactLink> {
        @Override
        public CachedArtifactLink mapRow(ResultSet rs, int rowNum) throws SQLException {
            // getInt returns 0 for SQL NULL, so the NULL list_index of BACKREF rows and the NULL
            // origin index of REF rows both arrive as 0, the same as a real index 0.
            // LinkType.valueOf throws for a ref_type that is not one of the enum's constant names.
            return CachedArtifactLink.build(
                rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.sourceArtifactId)),
                rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.sourceFieldId)),
                rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.targetArtifactId)),
                rs.getInt(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.listIndex)),
                CachedArtifactLink.LinkType.valueOf(rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.refType))),
                rs.getString(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.backrefOriginFieldId)),
                rs.getInt(ColumnMetadata.getName(QCacheArtifactsLinks.cacheArtifactsLinks.backrefOriginListIndex))
            );
        }
    }
}
