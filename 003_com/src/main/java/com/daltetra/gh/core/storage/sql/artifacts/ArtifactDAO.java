/*
 * Persists artifacts in SQL on top of the generic item-based DAO. The protected overrides give the
 * parent the artifacts table, its JSON column, the history table, the id predicate and the cache
 * events to emit. Single and bulk reads go through the partial enriched artifacts relation and the
 * injected row mapper. Three artifact-specific operations are added: a recursive walk up an
 * artifact's hierarchical parents, a bulk lookup from artifact id to blueprint id, and a
 * one-statement bulk field update that also writes history rows and then emits cache events.
 * Spring DataAccessException failures are logged and rethrown as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.artifacts;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.storage.artifacts.IArtifactDAO;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.QueryDslJdbcTemplate;
import com.daltetra.gh.core.storage.sql.model.QArtifacts;
import com.daltetra.gh.core.storage.sql.model.QArtifactsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QPartialEnrichedArtifacts;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationships;
import com.daltetra.gh.core.storage.sql.search.PartialEnrichedArtifact;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.QueryFlag;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberTemplate;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringTemplate;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLInsertClause;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Items are keyed by String ids, stored as Artifact, and read back as PartialEnrichedArtifact
 * rows.
 */
@Repository
public class ArtifactDAO extends AbstractItemBasedDAO<String, Artifact, PartialEnrichedArtifact> implements IArtifactDAO {
    private static final DKULogger logger = DKULogger.getLogger("gh.storage.artifacts");

    /**
     * Used as the parent's row mapper and directly by the queries here, and its COLUMNS constant
     * is the select list for every read from the enriched relation.
     */
    @Autowired
    private PartialEnrichedArtifactRowMapper partialEnrichedArtifactRowMapper;

    /**
     * Only used to build the filter subquery that picks the rows for batchUpdateArtifactsField.
     */
    @Autowired
    private IArtifactSearchDAO artifactSearchDAO;

    /**
     * Runs the hand-assembled SQL string in batchUpdateArtifactsField, which is plain text with
     * positional bindings rather than a QueryDSL query object.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public EntityType getEntityType() {
        return EntityType.ARTIFACT;
    }

    @Override
    protected RowMapper<PartialEnrichedArtifact> getRowMapper() {
        return partialEnrichedArtifactRowMapper;
    }

    @Override
    protected String getId(Artifact item) {
        return item.id;
    }

    @Override
    protected Class<Artifact> getItemClass() {
        return Artifact.class;
    }

    @Override
    protected RelationalPathBase<?> getItemTablePath() {
        return QArtifacts.artifacts;
    }

    @Override
    protected SimplePath<Object> getItemTableJsonColumnPath() {
        return QArtifacts.artifacts.artifactJson;
    }

    @Override
    protected Predicate getIdCondition(String id) {
        return QArtifacts.artifacts.artifactId.eq(id);
    }

    @Override
    protected RelationalPathBase<?> getHistoryTablePath() {
        return QArtifactsHistory.artifactsHistory;
    }

    @Override
    protected SimplePath<Object> getHistoryRevisionColumnPath() {
        return QArtifactsHistory.artifactsHistory._revisionJson;
    }

    @Override
    protected SimplePath<Object> getHistoryJsonColumnPath() {
        return QArtifactsHistory.artifactsHistory.artifactJson;
    }

    @Override
    protected Class<String> getIdClass() {
        return String.class;
    }

    /**
     * The id sits under the top-level JSON key "id", matching the item.id field read by getId.
     */
    @Override
    protected String[] getJsonPathForId() {
        return new String[]{"id"};
    }

    /**
     * Reads from the enriched relation rather than the raw artifacts table, so the result carries
     * the extra columns the row mapper expects.
     */
    @Override
    protected PartialEnrichedArtifact sqlGet(String id) {
        var query = buildSelectFromEnrichedArtifactQuery(sqlQueryFactory)
                .where(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactId.eq(id))
                .limit(1);

        return querydslJdbcTemplate.queryForObject(query, partialEnrichedArtifactRowMapper);
    }

    /**
     * Streams every row of the enriched relation with no filter or ordering.
     */
    @Override
    protected Stream<PartialEnrichedArtifact> sqlListStream() {
        return querydslJdbcTemplate.queryForStream(
                buildSelectFromEnrichedArtifactQuery(sqlQueryFactory),
                partialEnrichedArtifactRowMapper);
    }

    /**
     * Builds a recursive CTE that starts at the given artifact and repeatedly follows its
     * hierarchical parent link. The link is the "plain" reference relationship whose fieldId
     * equals the blueprint version's hierarchicalParentFieldId. Rows are sorted by path length, so
     * for A whose parent is B, whose parent is C, the paths are [A], [A,B], [A,B,C] and the result
     * is A, B, C. An unknown artifactId gives an empty list.
     */
    @Override
    public List<PartialEnrichedArtifact> getEnrichedArtifactAndAncestry(String artifactId) throws DataStoreIOException {
        // These builders are raw identifiers naming the CTE and its three columns, so the names
        // must match between the CTE declaration and every later reference.
        var RECURSIVE_ALIAS = new PathBuilder<>(Object.class, "RECURSIVE_ALIAS");
        var ARTIFACT_ID = new PathBuilder<>(String.class, "ARTIFACT_ID");
        var PARENT_ARTIFACT_ID = new PathBuilder<>(String.class, "PARENT_ARTIFACT_ID");
        var PATH = new PathBuilder<>(Object.class, "PATH");

        // The ->> operator yields text, so the relationship's fieldId can be compared with the
        // blueprint's hierarchicalParentFieldId, and details.type can be compared with the string
        // "plain".
        StringTemplate referenceFieldId = Expressions.stringTemplate("{0}->'relationshipData'->>'fieldId'", QReferenceRelationships.referenceRelationships.referenceRelationshipJson);
        StringTemplate referenceFieldType = Expressions.stringTemplate("{0}->'relationshipData'->'details'->>'type'", QReferenceRelationships.referenceRelationships.referenceRelationshipJson);
        StringTemplate hierarchicalId = Expressions.stringTemplate("{0}->> 'hierarchicalParentFieldId'", QBlueprintVersions.blueprintVersions.blueprintVersionJson);

        // cardinality() counts the elements of the path array, so it equals the depth plus one: 1
        // for the starting artifact and 2 for its parent.
        NumberTemplate<Long> lengthTemplate = Expressions.numberTemplate(Long.class, "cardinality({0})", RECURSIVE_ALIAS.get(PATH));

        // The joins are shared by both halves of the union. The left join keeps artifacts that
        // have no matching parent relationship, in which case PARENT_ARTIFACT_ID is null and the
        // recursion stops there.
        SQLQuery<?> baseFromQuery = sqlQueryFactory
                .from(QArtifacts.artifacts)
                .innerJoin(QBlueprintVersions.blueprintVersions)
                    .on(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId.eq(QArtifacts.artifacts.artifactBlueprintId)
                        .and(QBlueprintVersions.blueprintVersions.blueprintVersionVersionId.eq(QArtifacts.artifacts.artifactVersionId)))
                .leftJoin(QReferenceRelationships.referenceRelationships)
                    .on(QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdFrom.eq(QArtifacts.artifacts.artifactId)
                            .and(hierarchicalId.eq(referenceFieldId))
                            .and(referenceFieldType.eq("plain")));

        // The anchor row is the starting artifact with its parent id and a one-element path. If
        // several relationships match, limit(1) keeps just one of them.
        SQLQuery<Tuple> initQuery = baseFromQuery.clone()
                .select(
                        QArtifacts.artifacts.artifactId.as(ARTIFACT_ID),
                        QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdTo.as(PARENT_ARTIFACT_ID),
                        Expressions.template(Object.class, "ARRAY[{0}]", QArtifacts.artifacts.artifactId).as(PATH)
                )
                .where(QArtifacts.artifacts.artifactId.eq(artifactId))
                .limit(1);

        // Each step joins the artifact whose id is the previous row's PARENT_ARTIFACT_ID and
        // appends that id to the path. The clone keeps the extra join and the filter out of the
        // anchor query.
        SQLQuery<Tuple> recursiveQuery = baseFromQuery.clone()
                .innerJoin(RECURSIVE_ALIAS).on(RECURSIVE_ALIAS.get(PARENT_ARTIFACT_ID).eq(QArtifacts.artifacts.artifactId))
                .select(
                        QArtifacts.artifacts.artifactId.as(ARTIFACT_ID),
                        QReferenceRelationships.referenceRelationships.referenceRelationshipArtifactIdTo.as(PARENT_ARTIFACT_ID),
                        Expressions.template(Object.class, "{0} || {1}", RECURSIVE_ALIAS.get(PATH), QArtifacts.artifacts.artifactId).as(PATH)

                )
                .where(QArtifacts.artifacts.artifactId.eq(Expressions.stringTemplate("ANY({0})", RECURSIVE_ALIAS.get(PATH))).not())
                .limit(1);

        // The CTE's first column reuses the artifacts id column name, and the left join below
        // refers to it by that same path. Rows with no enriched match are still returned, with
        // null enriched columns.
        SQLQuery<Tuple> fullQuery = ((SQLQuery<?>)sqlQueryFactory.query())
                .withRecursive(RECURSIVE_ALIAS,
                        QArtifacts.artifacts.artifactId, PARENT_ARTIFACT_ID, PATH
                ).as(SQLExpressions.unionAll(initQuery, recursiveQuery))
                .from(RECURSIVE_ALIAS)
                .leftJoin(QPartialEnrichedArtifacts.partialEnrichedArtifacts)
                    .on(RECURSIVE_ALIAS.get(QArtifacts.artifacts.artifactId).eq(QPartialEnrichedArtifacts.partialEnrichedArtifacts.artifactId))
                .orderBy(lengthTemplate.asc())
                .select(PartialEnrichedArtifactRowMapper.COLUMNS);

        try {
            return querydslJdbcTemplate.query(fullQuery, partialEnrichedArtifactRowMapper);
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    @Override
    public Map<String, String> getBlueprintsFromArtifactIds(Set<String> artifactIds) throws IOException {
        // A null or empty set returns a new mutable empty map without querying, so an empty IN
        // list is never sent.
        if (CollectionUtils.isEmpty(artifactIds)) {
            return new HashMap<>();
        }
        try {
            // The inner join on both blueprint id and version id drops artifacts whose blueprint
            // version row is missing, so ids that are not found are simply absent from the map.
            var query = sqlQueryFactory.select(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId, QArtifacts.artifacts.artifactId)
                    .from(QArtifacts.artifacts)
                    .innerJoin(QBlueprintVersions.blueprintVersions)
                    .on(QBlueprintVersions.blueprintVersions.blueprintVersionVersionId.eq(QArtifacts.artifacts.artifactVersionId)
                            .and(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId.eq(QArtifacts.artifacts.artifactBlueprintId))
                    )
                    .where(QArtifacts.artifacts.artifactId.in(artifactIds));
            // Maps each row to an entry from artifact id to blueprint id. Collectors.toMap throws
            // IllegalStateException if the same artifact id appears on two rows.
            return querydslJdbcTemplate.query(query, (rs, rowNum) -> {
                        return new AbstractMap.SimpleEntry<>(
                                rs.getString(ColumnMetadata.getName(QArtifacts.artifacts.artifactId)),
                                rs.getString(ColumnMetadata.getName(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId)));
                    })
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Sets fields.<fieldId> to value on every artifact matching the filters and writes one UPDATE
     * revision per changed artifact, all in a single SQL statement. It returns the ids of the
     * changed artifacts, or an empty list when nothing matched.
     */
    @Override
    public List<String> batchUpdateArtifactsField(List<ArtifactFilter> artifactFilters, String fieldId,
                                                  Object value) throws IOException {
        try {
            /**
             * CTEs:
             * - `artifacts_to_update` contains the artifact IDs to update
             * - `artifacts_before_update` contains the artifacts before the update
             * - `updated_artifacts` contains the updated artifacts
             * - `inserted_history` contains the inserted history for the updated artifacts
             */
            var artifactsToUpdateCTEName = "artifacts_to_update";
            var artifactsBeforeUpdateCTEName = "artifacts_before_update";
            var updatedArtifactsCTEName = "updated_artifacts";
            var insertedHistoryCTEName = "inserted_history";
            var artifactIdSelector = "artifact_id";
            var artifactJsonSelector = "artifact_json";
            var artifactJsonBeforeSelector = "artifact_json_before";
            var artifactJsonAfterSelector = "artifact_json_after";

            // The search query runs over all artifacts, and its select is replaced by the bare
            // artifact_id column so that it can serve as the body of the first CTE.
            var artifactsIdsToUpdateQuery = artifactSearchDAO.buildSqlQuery(
                            ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                            artifactFilters,
                            null,
                            null)
                    .select(Expressions.stringTemplate(artifactIdSelector))
                    .getSQL();
            // Snapshots the JSON before the update, aliased to artifact_json_before so the final
            // join can tell it apart from the updated JSON. Under PostgreSQL's WITH rules, all
            // sub-statements see the same snapshot, so this CTE reads the old values even though
            // the update is a sibling CTE.
            var artifactsBeforeUpdateQuery = sqlQueryFactory.select(
                            QArtifacts.artifacts.artifactId,
                            Expressions.as(QArtifacts.artifacts.artifactJson, artifactJsonBeforeSelector)
                    ).from(QArtifacts.artifacts)
                    .where(QArtifacts.artifacts.artifactId.in(Expressions.stringTemplate(String.format("(SELECT %s FROM %s)",
                            artifactIdSelector,
                            artifactsToUpdateCTEName))))
                    .getSQL();
            // RETURNING * exposes artifact_id and artifact_json of the updated rows through the
            // updated_artifacts CTE. get(0) takes the single set of bindings, since there is one
            // update batch.
            var updateArtifactsQuery = sqlQueryFactory.update(QArtifacts.artifacts)
                    .set(QArtifacts.artifacts.artifactJson,
                            QueryBuilderUtils.jsonSetField(
                                    value,
                                    QArtifacts.artifacts.artifactJson,
                                    "fields",
                                    fieldId))
                    .where(QArtifacts.artifacts.artifactId.in(Expressions.stringTemplate(String.format("(SELECT %s FROM %s)",
                            artifactIdSelector,
                            artifactsToUpdateCTEName))))
                    .addFlag(QueryFlag.Position.END, " RETURNING *")
                    .getSQL().get(0);
            // The history insert reads its rows from the updated_artifacts CTE. The final SELECT
            // never reads inserted_history, but a data-modifying CTE still executes.
            var revisionCreationQuery = batchCreateRevisions(updatedArtifactsCTEName, RevisionType.UPDATE)
                    .addFlag(QueryFlag.Position.END, String.format(" RETURNING %s", artifactIdSelector))
                    .getSQL().get(0);

            // The final SELECT joins the updated rows to the pre-update snapshot on artifact_id,
            // producing one row per changed artifact with its id, its old JSON and its new JSON.
            var updateArtifactsAndStoreRevisions = String.format(
                    "WITH %s AS (%s),\n" +
                            "%s AS (%s),\n" +
                            "%s AS (%s),\n" +
                            "%s AS (%s)\n" +
                            "SELECT\n" +
                            "    %s.%s,\n" +
                            "    %s.%s,\n" +
                            "    %s.%s AS %s\n" +
                            "FROM\n" +
                            "    %s\n" +
                            "INNER JOIN %s\n" +
                            "    ON %s.%s = %s.%s",

                    artifactsToUpdateCTEName, artifactsIdsToUpdateQuery.getSQL(),
                    artifactsBeforeUpdateCTEName, artifactsBeforeUpdateQuery.getSQL(),
                    updatedArtifactsCTEName, updateArtifactsQuery.getSQL(),
                    insertedHistoryCTEName, revisionCreationQuery.getSQL(),

                    updatedArtifactsCTEName, artifactIdSelector,

                    artifactsBeforeUpdateCTEName, artifactJsonBeforeSelector,
                    updatedArtifactsCTEName, artifactJsonSelector, artifactJsonAfterSelector,

                    updatedArtifactsCTEName,
                    artifactsBeforeUpdateCTEName,
                    updatedArtifactsCTEName, artifactIdSelector,
                    artifactsBeforeUpdateCTEName, artifactIdSelector);

            // Positional parameters are filled left to right, so these bindings must stay in the
            // same order as the four CTE bodies in the string above. Reordering either one
            // misaligns every later placeholder.
            var combinedBindingsInOrder = Stream.of(
                    QueryDslJdbcTemplate.getBindingsObjArray(artifactsIdsToUpdateQuery),
                    QueryDslJdbcTemplate.getBindingsObjArray(artifactsBeforeUpdateQuery),
                    QueryDslJdbcTemplate.getBindingsObjArray(updateArtifactsQuery),
                    QueryDslJdbcTemplate.getBindingsObjArray(revisionCreationQuery)
            ).flatMap(Arrays::stream).toArray();
            // Each result row becomes a pair of the Artifact before the update and the Artifact
            // after it.
            var modifiedArtifacts = jdbcTemplate.query(updateArtifactsAndStoreRevisions,
                    (rs, rowNum) -> Pair.of(
                            JSON.parse(rs.getString(artifactJsonBeforeSelector),
                                    Artifact.class),
                            JSON.parse(rs.getString(artifactJsonAfterSelector),
                                    Artifact.class)
                    ),
                    combinedBindingsInOrder);

            // Cache events are only sent when at least one row changed. Each event is built from
            // the before and after pair, so a changed blueprintVersionId is visible to consumers.
            if (CollectionUtils.isNotEmpty(modifiedArtifacts)) {
                var events = CacheEvents.of(modifiedArtifacts.stream()
                        .map(modifiedArtifact -> getUpdateCacheEvent(modifiedArtifact.getLeft(), modifiedArtifact.getRight()))
                        .toList());
                propagateCache(events);
            }
            // The left and right ids are equal because of the join on artifact_id, so either side
            // gives the changed id.
            return modifiedArtifacts.stream().map(o -> o.getLeft().id).toList();
        } catch (DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Static so that sqlGet and sqlListStream share one select list, which keeps the columns in
     * step with PartialEnrichedArtifactRowMapper.
     */
    private static SQLQuery<?> buildSelectFromEnrichedArtifactQuery(SQLQueryFactory sqlQueryFactory) {
        return sqlQueryFactory.select(PartialEnrichedArtifactRowMapper.COLUMNS)
                .from(QPartialEnrichedArtifacts.partialEnrichedArtifacts);
    }

    /**
     * Delegates unchanged to the parent. batchUpdateArtifactsField passes the updated_artifacts
     * CTE name as the source of the revision rows.
     */
    @Override
    protected SQLInsertClause batchCreateRevisions(String CTEName, RevisionType revisionType) throws IOException {
        return super.batchCreateRevisions(CTEName, revisionType);
    }

    @Override
    protected CacheEvent getCreateCacheEvent(Artifact item) {
        return new CacheEvent.ArtifactCreatedCacheEvent(item.id);
    }

    /**
     * Carries the new artifact id along with both the old and the new blueprintVersionId taken
     * from the two item versions.
     */
    @Override
    protected CacheEvent getUpdateCacheEvent(Artifact oldItem, Artifact newItem) {
        return new CacheEvent.ArtifactUpdatedCacheEvent(newItem.id, oldItem.blueprintVersionId, newItem.blueprintVersionId);
    }

    @Override
    protected CacheEvent getDeleteCacheEvent(String id) {
        return new CacheEvent.ArtifactDeletedCacheEvent(id);
    }

}
