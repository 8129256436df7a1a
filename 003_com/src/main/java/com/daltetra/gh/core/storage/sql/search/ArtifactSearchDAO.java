/*
 * Turns artifact searches into PostgreSQL queries built with QueryDSL and runs them in one of
 * three ways: as a stream of rows, as a total count, or as counts per blueprint version. The
 * public operations start from initSQLQuery, which selects from the artifacts view with left joins
 * to sign-offs and mappings. They then narrow it with enrichQueryWithArtifactSource and
 * enrichQueryWithFilters, and for streamed results order it with enrichQueryWithSort. Subquery
 * sources and logical filters call back into these same methods, so nested queries are built
 * recursively. A filter on explicit artifact ids writes the ids into a temporary table while the
 * query is being built, so building such a query already executes SQL.
 */
package com.daltetra.gh.core.storage.sql.search;

import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.all;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.castColumnToString;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonArrayElementsText;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonObject;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.jsonString;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.order;
import static com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils.toArrayIfNeeded;
import static com.querydsl.core.types.dsl.Expressions.asComparable;
import static com.querydsl.core.types.dsl.Expressions.booleanTemplate;
import static com.querydsl.core.types.dsl.Expressions.numberTemplate;
import static com.querydsl.sql.SQLExpressions.count;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.collect.Streams;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilterFieldConditionType;
import com.daltetra.gh.core.models.search.ArtifactSearchSort;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.search.SubqueryArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.search.field_condition_types.TextConditionType;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.search.IArtifactSearchDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.artifacts.PartialEnrichedArtifactRowMapper;
import com.daltetra.gh.core.storage.sql.model.QArtifactSignoffs;
import com.daltetra.gh.core.storage.sql.model.QArtifactsWithExternalFieldsAndAttachments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsStepsIndices;
import com.daltetra.gh.core.storage.sql.model.QGlobalApiKeyMappings;
import com.daltetra.gh.core.storage.sql.model.QGroupMappings;
import com.daltetra.gh.core.storage.sql.model.QUserMappings;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.google.common.annotations.VisibleForTesting;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimpleTemplate;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringTemplate;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.Union;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * sqlQueryFactory and querydslJdbcTemplate are not declared here; they come from
 * AbstractPostgreSQLClient.
 */
@Service
public class ArtifactSearchDAO extends AbstractPostgreSQLClient implements IArtifactSearchDAO {

    /**
     * Used by the three database operations to log an access failure before rethrowing it.
     */
    private static DKULogger logger = DKULogger.getLogger("gh.storage.artifact-search");

    /**
     * Number of ids sent per JDBC batch when the temporary id table is filled; for example, 1200
     * ids go out as batches of 500, 500 and 200.
     */
    @VisibleForTesting
    protected static final int INSERT_BATCH_SIZE = 500;

    /**
     * The single TEXT column of the temporary id table, compared with the artifact id in the
     * EXISTS clause of the ids filter.
     */
    private static final String SQL_TEMP_TABLE_COL_NAME = "artifact_id";
    /**
     * The %s receives a fresh random suffix for each ids filter, so repeated id filters in one
     * session do not collide on a table name.
     */
    private static final String TEMPLATE_SQL_TEMP_TABLE_NAME = "search_artifact_ids_%s";
    /**
     * Two statements in one string: %1$s is the table name and %2$s the column. ON COMMIT DROP
     * makes PostgreSQL remove the table when the creating transaction ends, and the index serves
     * the per-row EXISTS lookup.
     */
    private static final String TEMPLATE_SQL_CREATE_TEMP_TABLE =
        "CREATE TEMPORARY TABLE %1$s ( %2$s TEXT) ON COMMIT DROP; CREATE INDEX ON %1$s (%2$s)";
    /**
     * Only the table and column names are formatted in; each id is bound as the single parameter,
     * one row per id.
     */
    private static final String TEMPLATE_SQL_INSERT_TEMP_TABLE = "INSERT INTO %s (%s) values(?)";

    /**
     * Column alias that every source subquery must expose, because the outer EXISTS compares it
     * with the artifact id.
     */
    private static final String SQL_SUBQUERY_COL_NAME = "ref_artifact_id";
    /**
     * Alias of the intermediate column that holds each sub artifact's reference field before it is
     * expanded into rows.
     */
    private static final String SQL_SUBQUERY_REF_ARRAY_COL_NAME = "ref_arr";

    /**
     * Maps each joined result row to a PartialEnrichedArtifact for searchStream.
     */
    @Autowired
    private PartialEnrichedArtifactRowMapper partialEnrichedArtifactRowMapper;

    /**
     * Streams the matching artifacts in sort order, optionally only those after lastArtifactId. An
     * empty source, or an empty id list in a top-level filter, means nothing can match, so the
     * method returns an empty stream without querying.
     */
    @Override
    public Stream<PartialEnrichedArtifact> searchStream(
            ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
            @Nullable List<ArtifactFilter> artifactFilters,
            @Nullable ArtifactSearchSort artifactSearchSort,
            @Nullable String lastArtifactId) throws IOException {

        if (artifactSearchSource.isSearchSourceEmpty() || isAnyEmptyFilter(artifactFilters)) {
            return Stream.empty();
        }

        try {
            SQLQuery<?> sqlQuery = initSQLQuery();
            enrichQueryWithArtifactSource(sqlQuery, artifactSearchSource);
            enrichQueryWithFilters(sqlQuery, artifactFilters);
            enrichQueryWithSort(sqlQuery, artifactSearchSort);

            // Paging by position: the sorted query is numbered, and only rows after the row of
            // lastArtifactId are kept. A blank id skips this and returns everything.
            if (StringUtils.isNotBlank(lastArtifactId)) {
                // using row_number ordered
                String rowNumberCol = "row_number";
                // base is the CTE alias of the sorted query as built above; rowNumber is the alias
                // of the numbered copy of it.
                PathBuilder<Tuple> basePath = new PathBuilder<>(Tuple.class, "base");
                PathBuilder<Tuple> rowNumPath = new PathBuilder<>(Tuple.class, "rowNumber");

                // The outer select keeps rows whose row_number is greater than the one of
                // lastArtifactId. For example, base rows A, B, C, D are numbered 1 to 4, and
                // lastArtifactId B gives 2, so C and D are returned. If the id is not among the
                // base rows, the scalar subquery yields NULL, no comparison is true, and the
                // stream is empty.
                sqlQuery = (SQLQuery) sqlQueryFactory
                        .query()
                        .with(basePath, sqlQuery)
                        .with(rowNumPath,
                            SQLExpressions
                            .select(
                                all(basePath),
                                numberTemplate(Long.class, "row_number() over()").as(rowNumberCol))
                            .from(basePath))
                        .select(all(rowNumPath))
                        .from(rowNumPath)
                        .where(
                            rowNumPath
                                .getComparable(rowNumberCol, Long.class)
                                .gt(
                                    SQLExpressions
                                        .select(rowNumPath.getComparable(rowNumberCol, Long.class))
                                        .from(rowNumPath)
                                        .where(rowNumPath.getString("artifact_id").eq(lastArtifactId))
                                )
                        );
            }
            return querydslJdbcTemplate.queryForStream(sqlQuery, partialEnrichedArtifactRowMapper);

        } catch (org.springframework.dao.DataAccessException e) {
            // A Spring data access failure is logged and translated into DataStoreIOException, so
            // callers see a single storage failure type.
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * The search query with its source, filters and sort, before any column is selected; the
     * last argument is not used here.
     */
    @Override
    public SQLQuery<?> buildSqlQuery(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource, List<ArtifactFilter> artifactFilters,
            @Nullable ArtifactSearchSort artifactSearchSort, @Nullable String text) {
        // Unlike searchStream, this method has no empty-source or empty-filter shortcut and no
        // lastArtifactId paging. An ids filter still creates and fills its temporary table right
        // here, while the query is built.
        SQLQuery<?> sqlQuery = initSQLQuery();
        enrichQueryWithArtifactSource(sqlQuery, artifactSearchSource);
        enrichQueryWithFilters(sqlQuery, artifactFilters);
        enrichQueryWithSort(sqlQuery, artifactSearchSort);
        return sqlQuery;
    }

    /**
     * Counts the rows of the joined query after source and filters, returning 0 early for the same
     * empty cases as searchStream.
     */
    @Override
    public long searchCount(
            ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
            @Nullable List<ArtifactFilter> artifactFilters) throws IOException {

        if (artifactSearchSource.isSearchSourceEmpty() || isAnyEmptyFilter(artifactFilters)) {
            return 0L;
        }

        try {
            SQLQuery<?> sqlQuery = initSQLQuery();
            enrichQueryWithArtifactSource(sqlQuery, artifactSearchSource);
            enrichQueryWithFilters(sqlQuery, artifactFilters);
            // Replaces the columns chosen in initSQLQuery with one aggregate. No sort is added: a
            // single count row needs none, and ORDER BY artifact_id beside count() without GROUP
            // BY would be rejected by PostgreSQL.
            sqlQuery.select(count());
            return querydslJdbcTemplate.queryForObject(sqlQuery, Long.class);

        } catch (org.springframework.dao.DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * Groups the filtered rows by blueprint id and version id and returns the row count of each
     * pair. Input that is empty under the same early rule as searchStream gives an empty map.
     */
    @Override
    public Map<BlueprintVersionId, Long> countByBlueprintVersion(
            ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource,
            @Nullable List<ArtifactFilter> artifactFilters) throws IOException {

        Map<BlueprintVersionId, Long> counts = new HashMap<>();
        if (artifactSearchSource.isSearchSourceEmpty() || isAnyEmptyFilter(artifactFilters)) {
            return counts;
        }

        try {
            SQLQuery<?> sqlQuery = initSQLQuery();
            enrichQueryWithArtifactSource(sqlQuery, artifactSearchSource);
            enrichQueryWithFilters(sqlQuery, artifactFilters);
            final QArtifactsWithExternalFieldsAndAttachments artifacts = QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments;
            // The projection is replaced, and the grouping uses the same two columns, so each
            // result row is one blueprint version and its count.
            sqlQuery.select(artifacts.artifactBlueprintId, artifacts.artifactVersionId, count())
                    .groupBy(artifacts.artifactBlueprintId, artifacts.artifactVersionId);
            // The row mapper is used only to fill counts; the value it returns per row is
            // discarded. Columns 1 to 3 follow the select order above.
            querydslJdbcTemplate.query(sqlQuery, (ResultSet rs, int rowNum) ->
                    counts.put(BlueprintVersionId.build(rs.getString(1), rs.getString(2)), rs.getLong(3)));
            return counts;
        } catch (org.springframework.dao.DataAccessException e) {
            logger.error("Cannot reach Daltetra Govern database", e);
            throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
        }
    }

    /**
     * True when some top-level filter carries an empty blueprint, blueprint version or artifact id
     * list. The enrich methods add no condition for an empty list, so without this check such a
     * filter would match every artifact instead of none. Children of logical filters are not
     * visited, and the loop stops at the first empty list found.
     */
    private boolean isAnyEmptyFilter(@Nullable List<ArtifactFilter> artifactFilters) {
        // With no filters at all, nothing can be empty, so the search goes ahead unrestricted.
        if (CollectionUtils.isEmpty(artifactFilters)) {
            return false;
        }

        // A mutable holder is needed because the anonymous visitor can only capture effectively
        // final locals.
        AtomicBoolean anyEmpty = new AtomicBoolean(false);

        ArtifactFilter.IArtifactFilterVisitor visitor = new ArtifactFilter.IArtifactFilterVisitor() {
            @Override
            public boolean shouldVisitChildrenArtifactFilters() {
                return false;
            }

            @Override
            public boolean shouldVisitChildrenFieldLogics() {
                return false;
            }

            @Override
            public void visit(ArtifactFilter.BlueprintsArtifactFilter blueprintsArtifactFilter) {
                if (CollectionUtils.isEmpty(blueprintsArtifactFilter.blueprintIds)) {
                    anyEmpty.set(true);
                }
            }

            @Override
            public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter blueprintVersionArtifactFilter) {
                if (CollectionUtils.isEmpty(blueprintVersionArtifactFilter.blueprintVersionIds)) {
                    anyEmpty.set(true);
                }
            }

            @Override
            public void visit(ArtifactFilter.ArtifactsArtifactFilter artifactsArtifactFilter) {
                if (CollectionUtils.isEmpty(artifactsArtifactFilter.artifactIds)) {
                    anyEmpty.set(true);
                }
            }

            @Override
            public void visit(ArtifactFilter.FieldValueArtifactFilter fieldValueArtifactFilter) {
                // No need to implement since generating a query cannot lead to an empty result.
            }

            @Override
            public void visit(ArtifactFilter.ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {
                // No need to implement since generating a query cannot lead to an empty result.
            }
        };

        for (ArtifactFilter artifactFilter: artifactFilters) {
            artifactFilter.accept(visitor);
            if (anyEmpty.get()) {
                break;
            }
        }

        return anyEmpty.get();
    }

    /**
     * Base query: the artifacts view plus its sign-off JSON and the user, group and API key
     * mapping columns. The left joins keep artifacts that have none of these, with nulls in the
     * joined columns. Subqueries elsewhere do not start here; they select only ids from the view,
     * without joins.
     */
    private SQLQuery<?> initSQLQuery() {
        SQLQuery<?> sqlQuery = sqlQueryFactory
                .select(
                        QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId,
                        QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactBlueprintId,
                        QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactVersionId,
                        QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                        QArtifactSignoffs.artifactSignoffs.artifactSignoffsJson,
                        QUserMappings.userMappings.userMappingUserLogin,
                        QGroupMappings.groupMappings.groupMappingGroupName,
                        QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingApiKeyId
                )
                .from(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments)
                .leftJoin(QArtifactSignoffs.artifactSignoffs)
                .on(QArtifactSignoffs.artifactSignoffs.artifactSignoffsArtifactId.eq(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId))
                .leftJoin(QUserMappings.userMappings)
                .on(QUserMappings.userMappings.userMappingArtifactId.eq(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId))
                .leftJoin(QGroupMappings.groupMappings)
                .on(QGroupMappings.groupMappings.groupMappingArtifactId.eq(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId))
                .leftJoin(QGlobalApiKeyMappings.globalApiKeyMappings)
                .on(QGlobalApiKeyMappings.globalApiKeyMappings.globalApiKeyMappingArtifactId.eq(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId));
        return sqlQuery;
    }

    /**
     * Adds the source restriction. The all-artifacts source adds nothing, a subqueries source adds
     * an EXISTS over its subqueries, and null or any other type is rejected with
     * ValidationException. Nested subqueries call this again, which makes source resolution
     * recursive.
     */
    private void enrichQueryWithArtifactSource(SQLQuery<?> sqlQuery,
                                               ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource) {

        if (artifactSearchSource == null) {
            throw new ValidationException("ArtifactSearchSource can't be null");
        }

        if (artifactSearchSource instanceof ArtifactSearchSourceConfig.AllArtifactSearchSource) {
            return;
        } else if (artifactSearchSource instanceof ArtifactSearchSourceConfig.SubqueriesArtifactSearchSource) {
            enrichQueryWithSubqueriesArtifactSearchSource(sqlQuery, (ArtifactSearchSourceConfig.SubqueriesArtifactSearchSource) artifactSearchSource);
        } else {
            throw new ValidationException("Unknown ArtifactSearchSource type: " + artifactSearchSource.getClass().getSimpleName());
        }
    }

    /**
     * Keeps artifacts whose id appears in at least one subquery. The prepared subqueries are
     * merged with UNION ALL under the alias subqueries and tested by an EXISTS correlated on
     * ref_artifact_id. Subqueries with an empty source come back null and are dropped; when none
     * remain, no condition is added.
     */
    private void enrichQueryWithSubqueriesArtifactSearchSource(SQLQuery<?> sqlQuery,
                                                               ArtifactSearchSourceConfig.SubqueriesArtifactSearchSource artifactSearchSource) {
        List<SubQueryExpression<String>> preparedsSubqueries = artifactSearchSource.subqueriesArtifactSearchSourceConfigs
                .stream()
                .map(this::prepareSubSQLQuery)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(preparedsSubqueries)) {
            // tmp has no source of its own; it only serves to build the union of the prepared
            // subqueries.
            SQLQuery<?> tmp = new SQLQuery<>();
            Union<?> subqueryAllUnion = tmp.unionAll(preparedsSubqueries);
            PathBuilder<Object> subqueryPath = new PathBuilder<>(Object.class, "subqueries");
            sqlQuery.where(
                    SQLExpressions
                            .selectOne()
                            .from(subqueryAllUnion, subqueryPath)
                            .where(subqueryPath
                                    .getString(SQL_SUBQUERY_COL_NAME)
                                    .eq(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId)
                            )
                            .exists()
            );
        }
    }

    /**
     * Builds a one-column query of candidate artifact ids named ref_artifact_id, or returns null
     * when the nested source is missing or empty, which the caller then drops.
     */
    private SQLQuery<String> prepareSubSQLQuery(SubqueryArtifactSearchSourceConfig subqueryArtifactSearchSourceConfig) {
        if (subqueryArtifactSearchSourceConfig.artifactSearchSource == null || subqueryArtifactSearchSourceConfig.artifactSearchSource.isSearchSourceEmpty()) {
            return null;
        }

        SQLQuery<String> sqlSubquery;

        // Process reference type
        // Gets all values for the fields with the given id inside
        // all artifacts in the search source.
        if (subqueryArtifactSearchSourceConfig instanceof SubqueryArtifactSearchSourceConfig.Reference) {
            String fieldId = ((SubqueryArtifactSearchSourceConfig.Reference) subqueryArtifactSearchSourceConfig).fieldId;
            // Recursively select the "artifact reference type" field value of all the sub artifacts
            PathBuilder<Object> refFieldToArrayPath = new PathBuilder<>(Object.class, "all_ref_fields_to_array");
            // One row per sub artifact: the value under fields and then fieldId in its JSON,
            // passed through toArrayIfNeeded and aliased ref_arr.
            SQLQuery<Object> refFieldToArrayQuery = (SQLQuery<Object>) sqlQueryFactory.select(
                        toArrayIfNeeded(jsonObject(
                                    QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                                    "fields",
                                    fieldId))
                        .as(SQL_SUBQUERY_REF_ARRAY_COL_NAME)
                    )
                    .from(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments);

            // The nested source and filters narrow which sub artifacts contribute references; the
            // source call can itself add further subqueries.
            enrichQueryWithArtifactSource(refFieldToArrayQuery, subqueryArtifactSearchSourceConfig.artifactSearchSource);
            if (CollectionUtils.isNotEmpty(subqueryArtifactSearchSourceConfig.artifactFilters)) {
                enrichQueryWithFilters(refFieldToArrayQuery, subqueryArtifactSearchSourceConfig.artifactFilters);
            }

            // Then convert the json array to rows and flatten it
            PathBuilder<Object> arrayToRowsPath = new PathBuilder<>(Object.class, "arr_to_rows");
            // Each ref_arr is expanded by jsonArrayElementsText into one row per element, and each
            // element is cast to text. For example, a sub artifact whose field holds the ids a1
            // and a2 yields two rows, so artifacts a1 and a2 pass the outer EXISTS.
            sqlSubquery = SQLExpressions
                    .select(castColumnToString(
                            arrayToRowsPath.get("value")).as(SQL_SUBQUERY_COL_NAME))
                    .with(refFieldToArrayPath, refFieldToArrayQuery)
                    .from(refFieldToArrayPath,
                            jsonArrayElementsText(
                                    refFieldToArrayPath.get(SQL_SUBQUERY_REF_ARRAY_COL_NAME))
                                .as(arrayToRowsPath)
                    );
        } else if (subqueryArtifactSearchSourceConfig instanceof SubqueryArtifactSearchSourceConfig.Self) {
            // Self source: the ids of the nested source's own artifacts, after its filters.
            sqlSubquery = SQLExpressions.select(
                            QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId
                                .as(SQL_SUBQUERY_COL_NAME))
                    .from(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments);
            enrichQueryWithArtifactSource(sqlSubquery, subqueryArtifactSearchSourceConfig.artifactSearchSource);
            if (CollectionUtils.isNotEmpty(subqueryArtifactSearchSourceConfig.artifactFilters)) {
                enrichQueryWithFilters(sqlSubquery, subqueryArtifactSearchSourceConfig.artifactFilters);
            }
        } else {
            // Only Reference and Self are handled; any other config type is rejected rather than
            // ignored.
            throw new ValidationException("Unknown SubqueryArtifactSearchSourceConfig type: " + subqueryArtifactSearchSourceConfig.getClass().getSimpleName());
        }

        return sqlSubquery;
    }

    /**
     * Applies each top-level filter through a visitor, and each filter adds its own where clause,
     * which QueryDSL joins with AND. Field value filters are only collected during the walk and
     * applied after all others. A null or empty list adds nothing.
     */
    private void enrichQueryWithFilters(SQLQuery<?> sqlQuery, @Nullable List<ArtifactFilter> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return;
        }

        List<ArtifactFilter.FieldValueArtifactFilter> generalFilters = new ArrayList<>();
        List<ArtifactFilter.FieldValueArtifactFilter> fieldsFilters = new ArrayList<>();

        filters.forEach(artifactFilter ->
            artifactFilter.accept(new ArtifactFilter.IArtifactFilterVisitor() {
                @Override
                public boolean shouldVisitChildrenArtifactFilters() {
                    return false;
                }

                @Override
                public boolean shouldVisitChildrenFieldLogics() {
                    return false;
                }

                @Override
                public void visit(ArtifactFilter.BlueprintsArtifactFilter blueprintsArtifactFilter) {
                    enrichQueryWithBlueprintsArtifactFilter(sqlQuery, blueprintsArtifactFilter);
                }

                @Override
                public void visit(ArtifactFilter.BlueprintVersionsArtifactFilter blueprintVersionsArtifactFilter) {
                    enrichQueryWithBlueprintVersionsArtifactFilter(sqlQuery, blueprintVersionsArtifactFilter);
                }

                @Override
                public void visit(ArtifactFilter.ArtifactsArtifactFilter artifactsArtifactFilter) {
                    enrichQueryWithArtifactsArtifactFilter(sqlQuery, artifactsArtifactFilter);
                }

                @Override
                public void visit(ArtifactFilter.FieldValueArtifactFilter fieldValueArtifactFilter) {
                    // A blank fieldId means the value is searched in every field and in the name;
                    // otherwise only the named field is searched.
                    if (StringUtils.isBlank(fieldValueArtifactFilter.fieldId)) {
                        generalFilters.add(fieldValueArtifactFilter);
                    } else {
                        fieldsFilters.add(fieldValueArtifactFilter);
                    }
                }

                @Override
                public void visit(ArtifactFilter.ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {
                    enrichQueryWithArchivedStatusArtifactFilter(sqlQuery, archivedStatusArtifactFilter);
                }

                @Override
                public void visit(ArtifactFilter.ArtifactNameFilter artifactNameFilter) {
                    // The name is read as text from the name key of the artifact JSON and tested
                    // with textCondition; negateCondition wraps the whole test in NOT.
                    sqlQuery.where(negate(textCondition(jsonString(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson, "name"),
                            artifactNameFilter.conditionType, artifactNameFilter.condition, artifactNameFilter.caseSensitive), artifactNameFilter.negateCondition));
                }

                @Override
                public void visit(ArtifactFilter.ArtifactIdFilter artifactIdFilter) {
                    // The id filter tests the artifact id column directly, with the same text
                    // rules as the name filter.
                    sqlQuery.where(negate(textCondition(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId,
                            artifactIdFilter.conditionType, artifactIdFilter.condition, artifactIdFilter.caseSensitive), artifactIdFilter.negateCondition));
                }

                @Override
                public void visit(ArtifactFilter.WorkflowStepArtifactFilter workflowStepArtifactFilter) {
                    enrichQueryWithWorkflowStepArtifactFilter(sqlQuery, workflowStepArtifactFilter);
                }

                @Override
                public void visit(ArtifactFilter.SignoffStatusArtifactFilter signoffStatusArtifactFilter) {
                    enrichQueryWithSignoffStatusArtifactFilter(sqlQuery, signoffStatusArtifactFilter);
                }

                @Override
                public void visit(ArtifactFilter.OrArtifactFilter orArtifactFilter) {
                    // The flag true makes the inner filters combine with OR; the AND case below
                    // passes false.
                    enrichQueryWithLogicalArtifactFilter(sqlQuery, orArtifactFilter.artifactFilters, true, orArtifactFilter.negateCondition);
                }

                @Override
                public void visit(ArtifactFilter.AndArtifactFilter andArtifactFilter) {
                    enrichQueryWithLogicalArtifactFilter(sqlQuery, andArtifactFilter.artifactFilters, false, andArtifactFilter.negateCondition);
                }
            })
        );

        // Blank-field filters are added first, then the single-field filters; all of them are
        // AND-ed with the clauses added during the walk.
        enrichQueryWithGlobalValueFilter(sqlQuery, generalFilters);
        enrichQueryWithFieldsValueFilter(sqlQuery, fieldsFilters);
    }

    private static BooleanExpression negate(BooleanExpression condition, boolean negateCondition) {
        return negateCondition ? condition.not() : condition;
    }

    /**
     * The name and id filters compare the whole text, as the in-memory filter of
     * ArtifactFilterArtifactVisitor does; the condition is a bound parameter.
     */
    private static BooleanExpression textCondition(StringExpression text, TextConditionType conditionType, String condition, boolean caseSensitive) {
        // A switch expression over an enum with no default must cover every constant, so a new
        // TextConditionType fails to compile here until a branch is added.
        return switch (conditionType) {
            case EQUALS -> caseSensitive ? text.eq(condition) : text.equalsIgnoreCase(condition);
            case CONTAINS -> caseSensitive ? text.contains(condition) : text.containsIgnoreCase(condition);
            case START_WITH -> caseSensitive ? text.startsWith(condition) : text.startsWithIgnoreCase(condition);
            case END_WITH -> caseSensitive ? text.endsWith(condition) : text.endsWithIgnoreCase(condition);
        };
    }

    /**
     * As ArtifactFilterArtifactVisitor: the steps of the artifact's blueprint version (the one given
     * by stepId, or any), a step missing from the artifact's workflow counting as NOT_STARTED and
     * visible; a visible step must have the status, or with negateOperator another one.
     */
    private void enrichQueryWithWorkflowStepArtifactFilter(SQLQuery<?> sqlQuery, ArtifactFilter.WorkflowStepArtifactFilter filter) {
        boolean anyStep = StringUtils.isBlank(filter.stepId);
        // Placeholders: {0} blueprint id, {1} version id, {2} artifact JSON, {3} status as text,
        // {4} negateOperator, {5} stepId. A step row is kept when (status <> {3}) equals {4}: with
        // negateOperator false the status must be {3}, and with true it must differ. For example,
        // status DONE, no stepId and negateOperator false keep artifacts with some visible step in
        // DONE. When anyStep is true, {5} is passed as an empty string that the template never
        // references.
        sqlQuery.where(negate(booleanTemplate("EXISTS (SELECT 1 FROM blueprint_versions_steps_indices s WHERE s.blueprint_version_blueprint_id = {0}"
                + " AND s.blueprint_version_version_id = {1} AND COALESCE(({2}->'workflow'->'steps'->s.step_id->>'visible')::boolean, true)"
                + " AND (COALESCE({2}->'workflow'->'steps'->s.step_id->>'status', 'NOT_STARTED') <> {3}) = {4}" + (anyStep ? ")" : " AND s.step_id = {5})"),
                QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactBlueprintId,
                QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactVersionId,
                QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                String.valueOf(filter.status), filter.negateOperator, anyStep ? "" : filter.stepId), filter.negateCondition));
    }

    /**
     * As ArtifactFilterArtifactVisitor: the artifact's sign-offs (the one of stepId, or any) whose
     * step stands visible in its workflow; one must have the status (that of its last cycle, where
     * SignoffsService keeps it), or with negateOperator another one.
     */
    private void enrichQueryWithSignoffStatusArtifactFilter(SQLQuery<?> sqlQuery, ArtifactFilter.SignoffStatusArtifactFilter filter) {
        boolean anyStep = StringUtils.isBlank(filter.stepId);
        // Placeholders: {0} artifact id, {1} artifact JSON, {2} status as text, {3}
        // negateOperator, {4} stepId. jsonb_array_elements gives one row per sign-off, and
        // cycles->-1 picks the last cycle in PostgreSQL, falling back to the sign-off's own
        // status. IS DISTINCT FROM treats a missing status as different rather than unknown.
        // Unlike the workflow filter, a step with no visible flag counts as hidden here.
        sqlQuery.where(negate(booleanTemplate("EXISTS (SELECT 1 FROM artifact_signoffs sg, jsonb_array_elements(sg.artifact_signoffs_json->'signoffs') AS so(signoff)"
                + " WHERE sg.artifact_signoffs_artifact_id = {0} AND COALESCE(({1}->'workflow'->'steps'->(so.signoff->'signoffId'->>'stepId')->>'visible')::boolean, false)"
                + " AND (COALESCE(so.signoff->'cycles'->-1->>'status', so.signoff->>'status') IS DISTINCT FROM {2}) = {3}" + (anyStep ? ")" : " AND so.signoff->'signoffId'->>'stepId' = {4})"),
                QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId,
                QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                String.valueOf(filter.status), filter.negateOperator, anyStep ? "" : filter.stepId), filter.negateCondition));
    }

    /**
     * Each inner filter selects the ids it keeps; an artifact must be among the ids of one (or) or
     * of all (and) of them. No inner filter keeps every artifact.
     */
    private void enrichQueryWithLogicalArtifactFilter(SQLQuery<?> sqlQuery, List<ArtifactFilter> innerFilters, boolean or, boolean negateCondition) {
        BooleanBuilder cond = new BooleanBuilder();
        for (ArtifactFilter innerFilter : innerFilters) {
            // Each inner query has its own FROM and is not correlated with the outer row. For
            // example, OR over F1 and F2 adds artifact_id IN (ids kept by F1) OR artifact_id IN
            // (ids kept by F2).
            SQLQuery<String> innerQuery = SQLExpressions.select(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId)
                    .from(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments);
            // The inner filter goes through the same enrichQueryWithFilters, so nested logical
            // filters recurse.
            enrichQueryWithFilters(innerQuery, Collections.singletonList(innerFilter.getQueryableArtifactFilter()));
            BooleanExpression kept = QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId.in(innerQuery);
            if (or) {
                cond.or(kept);
            } else {
                cond.and(kept);
            }
        }
        // With no inner filters, cond stays empty and the filter adds nothing; negated, it adds an
        // always-false condition, so no artifact is kept.
        if (cond.hasValue()) {
            sqlQuery.where(negateCondition ? cond.not() : cond);
        } else if (negateCondition) {
            sqlQuery.where(Expressions.FALSE.isTrue());
        }
    }

    private void enrichQueryWithBlueprintsArtifactFilter(SQLQuery<?> sqlQuery,
                                                         ArtifactFilter.BlueprintsArtifactFilter blueprintsArtifactFilter) {
        // The blueprint ids are OR-ed; for example, ids b1 and b2 give blueprint_id = b1 OR
        // blueprint_id = b2. An empty list adds no condition, which isAnyEmptyFilter relies on
        // catching first.
        if (CollectionUtils.isNotEmpty(blueprintsArtifactFilter.blueprintIds)) {
            BooleanBuilder cond = new BooleanBuilder();
            for (String blueprintId : blueprintsArtifactFilter.blueprintIds) {
                cond.or(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments
                        .artifactBlueprintId.eq(blueprintId));
            }
            sqlQuery.where(cond);
        }
    }

    private void enrichQueryWithBlueprintVersionsArtifactFilter(SQLQuery<?> sqlQuery,
                                                                ArtifactFilter.BlueprintVersionsArtifactFilter blueprintVersionsArtifactFilter) {
        // Each pair must match both columns, and the pairs are OR-ed; for example, (b1, v2) and
        // (b3, v1) keep rows of either exact blueprint version.
        if (CollectionUtils.isNotEmpty(blueprintVersionsArtifactFilter.blueprintVersionIds)) {
            BooleanBuilder cond = new BooleanBuilder();
            for (BlueprintVersionId blueprintVersionId : blueprintVersionsArtifactFilter.blueprintVersionIds) {
                cond.or(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactBlueprintId.eq(blueprintVersionId.blueprintId)
                        .and(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactVersionId.eq(blueprintVersionId.versionId)));
            }
            sqlQuery.where(cond);
        }
    }

    private void enrichQueryWithArtifactsArtifactFilter(SQLQuery<?> sqlQuery,
                                                        ArtifactFilter.ArtifactsArtifactFilter artifactsArtifactFilter) {
        // The ids go into a temporary table instead of an IN list, so a long id list costs one
        // indexed lookup per row instead of a huge statement. An empty list adds nothing.
        if (CollectionUtils.isNotEmpty(artifactsArtifactFilter.artifactIds)) {
            // SecretKeyGenerator only supplies the random part of the table name, so the table is
            // distinct for each call.
            String uniqueTempTableName =
                String.format(TEMPLATE_SQL_TEMP_TABLE_NAME, SecretKeyGenerator.generateSmall());

            String createTempTableQuery =
                    String.format(TEMPLATE_SQL_CREATE_TEMP_TABLE, uniqueTempTableName, SQL_TEMP_TABLE_COL_NAME);
            // The table is created as soon as the query is built, not when it later runs; the
            // later query can only see it while the creating transaction is still open.
            querydslJdbcTemplate.execute(createTempTableQuery);


            String insertArtifiactIdsTempTableQuery =
                String.format(TEMPLATE_SQL_INSERT_TEMP_TABLE, uniqueTempTableName, SQL_TEMP_TABLE_COL_NAME);
            // The ids are inserted in batches of INSERT_BATCH_SIZE, each id bound as the single
            // statement parameter.
            querydslJdbcTemplate.batchUpdate(
                insertArtifiactIdsTempTableQuery,
                artifactsArtifactFilter.artifactIds,
                INSERT_BATCH_SIZE,
                (PreparedStatement ps, String entryId) -> {
                    ps.setString(1, entryId);
                });

            PathBuilder<Tuple> tempTablePath = new PathBuilder<>(Tuple.class, uniqueTempTableName);

            // Keeps only artifacts whose id has a row in the temporary table; duplicate ids in the
            // list do not duplicate artifacts, because EXISTS only tests for presence.
            sqlQuery.where(
                    SQLExpressions.selectOne()
                            .from(tempTablePath)
                            .where(tempTablePath.getString(SQL_TEMP_TABLE_COL_NAME)
                                    .eq(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId)
                            )
                    .exists()
            );

        }
    }

    private void enrichQueryWithGlobalValueFilter(SQLQuery<?> sqlQuery,
                                                  List<ArtifactFilter.FieldValueArtifactFilter> generalFilters) {
        // Each blank-field filter adds its own AND-ed condition; an empty list adds nothing.
        if (CollectionUtils.isNotEmpty(generalFilters)) {
            generalFilters.forEach(fieldFilter -> {
                String condition = buildConditionForFieldFilter(fieldFilter);

                // Main fields
                BooleanExpression booleanCondition = booleanTemplate(
                        "JSONB_PATH_EXISTS({0}, 'strict $.fields.* ? (" + condition + ")')",
                        QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson
                )
                // Artifact name
                .or(
                    booleanTemplate(
                        "JSONB_PATH_EXISTS({0}, 'strict $ ? (" + condition + ")')",
                        jsonObject(
                            QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                            "name")
                ));

                // The negation covers the whole OR, so a negated filter keeps artifacts where
                // neither any field nor the name matches.
                if (fieldFilter.negateCondition) {
                    booleanCondition = booleanCondition.not();
                }

                sqlQuery.where(booleanCondition);
            });
        }
    }

    private void enrichQueryWithFieldsValueFilter(SQLQuery<?> sqlQuery,
                                                  List<ArtifactFilter.FieldValueArtifactFilter> fieldsFilters) {
        if (CollectionUtils.isNotEmpty(fieldsFilters)) {
            fieldsFilters.forEach(fieldFilter -> {
                // The tested value is the one found under fields and then the filter's fieldId in
                // the artifact JSON.
                SimpleTemplate<Object> fieldExpr = jsonObject(
                        QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                        "fields",
                        fieldFilter.fieldId
                );
                String condition = buildConditionForFieldFilter(fieldFilter);

                // The path root is that single field value, so the condition is tested on it alone
                // rather than on every field.
                BooleanExpression booleanCondition = booleanTemplate(
                        "JSONB_PATH_EXISTS({0}, 'strict $ ? (" + condition + ")')",
                        fieldExpr
                );
                if (fieldFilter.negateCondition) {
                    booleanCondition = booleanCondition.not();
                }

                sqlQuery.where(booleanCondition);
            });
        }
    }

    /**
     * Worked example: condition abc, CONTAINS, case-insensitive. The plain list is @ LIKE_REGEX
     * "abc" flag "i" and the array list is @ LIKE_REGEX "^abc$" flag "i". The result is (@.type()
     * != "array" && (plain)) || (@.type() == "array" && exists(@[*] ? (array))). The alternatives
     * of each list are joined with ||.
     */
    private String buildConditionForFieldFilter(ArtifactFilter.FieldValueArtifactFilter fieldFilter) {
        List<String> conditionsForPlain = buildConditionsForPlain(fieldFilter.condition, fieldFilter.conditionType, fieldFilter.caseSensitive);
        List<String> conditionsForArray = buildConditionsForArray(fieldFilter.condition, fieldFilter.conditionType, fieldFilter.caseSensitive);

        // Non-array values use the plain tests. Arrays get a branch only when there are array
        // tests, which happens only for CONTAINS, so with any other condition type an array value
        // never matches.
        String condition = "(@.type() != \"array\" && (" + String.join("||", conditionsForPlain) + "))";
        if (CollectionUtils.isNotEmpty(conditionsForArray)) {
            condition += " || (@.type() == \"array\" && exists(@[*] ? (" + String.join("||", conditionsForArray) + ")))";
        }
        return condition;
    }

    /**
     * For arrays, CONTAINS means that some element equals the condition, so the equality tests are
     * reused; other condition types give no array test.
     */
    private List<String> buildConditionsForArray(@Nullable String condition,
                                                 ArtifactFilterFieldConditionType conditionType,
                                                 boolean caseSensitive) {

        if (conditionType == ArtifactFilterFieldConditionType.CONTAINS) {
            return buildEqualsCondition(condition, caseSensitive);
        }
        return Collections.emptyList();
    }

    /**
     * Builds one LIKE_REGEX test anchored by type: CONTAINS is unanchored, START_WITH adds a
     * leading ^ and END_WITH a trailing $. EQUALS returns early through buildEqualsCondition, and
     * an unexpected type throws.
     */
    private List<String> buildConditionsForPlain(@Nullable String condition,
                                                 ArtifactFilterFieldConditionType conditionType,
                                                 boolean caseSensitive) {

        // The value is escaped before any regex anchor is added; a null condition becomes an empty
        // pattern, so CONTAINS with null matches any string value.
        String escapedCondition = QueryBuilderUtils.escapeJsonPathForRegex(ObjectUtils.defaultIfNull(condition, ""));
        String stringBuiltCondition = "@ LIKE_REGEX \"";
        switch (conditionType) {
            case EQUALS: return buildEqualsCondition(condition, caseSensitive);
            case CONTAINS: stringBuiltCondition += escapedCondition; break;
            case START_WITH: stringBuiltCondition += "^" + escapedCondition; break;
            case END_WITH: stringBuiltCondition += escapedCondition + "$"; break;
            default: throw new RuntimeException("Unhandled filter type " + conditionType);
        }
        stringBuiltCondition += "\"";
        stringBuiltCondition = addCaseSensitiveToCondition(stringBuiltCondition, caseSensitive);
        return Collections.singletonList(stringBuiltCondition);
    }

    /**
     * Returns alternative tests that are OR-ed together. For example, 42 gives @ == 42 and @
     * LIKE_REGEX "^42$", matching the number or the string. True gives @ == true plus the regex
     * ^True$. Null gives @ == null plus ^$, matching JSON null or an empty string.
     */
    private List<String> buildEqualsCondition(@Nullable String condition, boolean caseSensitive) {
        List<String> builtConditions = new ArrayList<>();

        if (condition == null) {
            builtConditions.add("@ == null");
            condition = "";
        } else if (NumberUtils.isParsable(condition)) {
            // NumberUtils.isParsable admits only a number format, so the raw text can stand
            // unquoted as a JSON path numeric literal.
            builtConditions.add("@ == " + condition);
        } else if (condition.equalsIgnoreCase("true") || condition.equalsIgnoreCase("false")) {
            builtConditions.add("@ == " + condition.toLowerCase());
        }

        // The regex test is always added, so that a value stored as a string also matches the
        // number or boolean text.
        String escapedCondition = QueryBuilderUtils.escapeJsonPathForRegex(condition);
        builtConditions.add(addCaseSensitiveToCondition("@ LIKE_REGEX \"^" + escapedCondition + "$\"", caseSensitive));
        return builtConditions;
    }

    /**
     * Appends the SQL/JSON path flag i, which makes LIKE_REGEX ignore case; both callers pass
     * LIKE_REGEX tests.
     */
    private String addCaseSensitiveToCondition(String condition, boolean caseSensitive) {
        if (!caseSensitive) {
            condition += " flag \"i\"";
        }
        return condition;
    }

    private void enrichQueryWithArchivedStatusArtifactFilter(SQLQuery<?> sqlQuery,
                                                  ArtifactFilter.ArchivedStatusArtifactFilter archivedStatusArtifactFilter) {
        // Keeps artifacts whose status.archived equals the requested boolean, which is written
        // into the path as true or false. An artifact with no status.archived value matches
        // neither setting, and this filter has no negation.
        sqlQuery.where(booleanTemplate(
                        "JSONB_PATH_EXISTS({0}, '$.status.archived"
                                + " ? (@ == " + archivedStatusArtifactFilter.isArchived + ")')",
                        QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson
                )
        );
    }

    /**
     * Adds ORDER BY for the requested column and direction. A null sort, an unknown column or a
     * field column with no fields falls back to artifact id descending.
     */
    private void enrichQueryWithSort(SQLQuery<?> sqlQuery, @Nullable ArtifactSearchSort artifactSearchSort) {
        if (artifactSearchSort == null) {
            enrichQueryWithDefaultSort(sqlQuery);
            return;
        }

        ArtifactSearchSort.SortColumn column = artifactSearchSort.column;
        ArtifactSearchSort.SortDirection direction = artifactSearchSort.direction;
        boolean ascSorting = direction == ArtifactSearchSort.SortDirection.ASC;
        if (column instanceof ArtifactSearchSort.NameSortColumn) {
            // The name is lower-cased so that the order ignores case.
            sqlQuery.orderBy(
                    order(jsonString(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                                            "name").lower(),
                          ascSorting)
            );
        } else if (column instanceof ArtifactSearchSort.WorkflowSortColumn) {
            // A correlated subquery gives the index of the artifact's current step, status.stepId,
            // within its own blueprint version, or NULL when no index row matches.
            SQLQuery<Long> stepIndexQuery = SQLExpressions
                    .select(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.stepIndex)
                    .from(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices)
                    .where(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.blueprintVersionBlueprintId.eq(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactBlueprintId)
                            .and(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.blueprintVersionVersionId.eq(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactVersionId))
                            .and(QBlueprintVersionsStepsIndices.blueprintVersionsStepsIndices.stepId.eq(jsonString(
                                            QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                                            "status",
                                            "stepId")))
                    );
            // True when the artifact has a non-null current step, so artifacts with a workflow can
            // be put first.
            BooleanExpression hasWorkflow = booleanTemplate(
                    "JSONB_PATH_EXISTS({0}, '$.status.stepId ? (@ != null)')",
                    QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson
            );
            OrderSpecifier<String> sortOrder;
            if (ascSorting) {
                sortOrder = QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactBlueprintId.asc();
            } else {
                sortOrder = QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactBlueprintId.desc();
            }

            // Artifacts with a current step come first, since true sorts above false in descending
            // order. They are then grouped by blueprint id in the chosen direction and ordered by
            // step index within it, with nulls last at every level.
            sqlQuery.orderBy(
                    hasWorkflow.desc().nullsLast(),
                    sortOrder.nullsLast(),
                    order(asComparable(stepIndexQuery), ascSorting).nullsLast()
            );
        } else if (column instanceof ArtifactSearchSort.FieldSortColumn
                   && !CollectionUtils.isEmpty(((ArtifactSearchSort.FieldSortColumn) column).fields)) {
            // Only a field column with at least one field reaches here; the check above sends an
            // empty list to the default sort.
            StringTemplate sortingFieldValueExpression =
                    buildFieldsSortCases(((ArtifactSearchSort.FieldSortColumn) column).fields);
            sqlQuery.orderBy(order(sortingFieldValueExpression, ascSorting));
        } else {
            enrichQueryWithDefaultSort(sqlQuery);
        }
    }

    /**
     * Artifact id descending: used for a null sort and for any column this method does not handle,
     * and so also the order that paging follows in those cases.
     */
    private void enrichQueryWithDefaultSort(SQLQuery<?> sqlQuery) {
        sqlQuery.orderBy(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactId.desc());
    }

    /**
     * Build a sql statement with a set of {@code CASE--WHEN--END} statements, handling the following cases:
     * <ul>
     * <li>Same field, same type: sort all artifacts
     * <li>Different fields: only the first field is used as a sort key, other ones are null <br>
     *  -> artifacts whose field is not set may be at the bottom of a sorted list
     * <li>Same field, different type: only the first type is used as a sort key, other ones are null <br>
     *  -> artifacts whose field type differ may be at the bottom of a sorted list
     * </ul>
     */
    private static StringTemplate buildFieldsSortCases(List<ArtifactSearchSort.FieldSortColumnField> fieldSortColumnFields) {
        // Placeholder {0} is the blueprint id column; field i uses {2i+1} for its blueprint id and
        // {2i+2} for its JSON value. For example, two fields give CASE {0} WHEN {1} THEN CASE {2}
        // WHEN JSONB 'null' THEN NULL ELSE {2} END WHEN {3} THEN CASE {4} ... END ELSE NULL END. A
        // JSON null sorts as SQL NULL, and artifacts of unlisted blueprints get NULL.
        String whenTemplate = IntStream.range(0, fieldSortColumnFields.size())
                .mapToObj(i ->
                    "WHEN {" + (i * 2 + 1) + "} THEN CASE {" + (i * 2 + 2) + "} WHEN JSONB 'null' THEN NULL ELSE {" + (i * 2 + 2) + "} END"
                )
                .collect(Collectors.joining(" "));

        // The arguments are flattened in placeholder order: the blueprint id column, then a
        // blueprint id and a field value for each sort field.
        return Expressions.stringTemplate(
                "CASE {0} " + whenTemplate + " ELSE NULL END",
                Streams.concat(
                        Stream.of(QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactBlueprintId),
                        fieldSortColumnFields.stream().flatMap(fieldSortColumnField -> Stream.of(
                                fieldSortColumnField.blueprintId,
                                jsonObject(
                                        QArtifactsWithExternalFieldsAndAttachments.artifactsWithExternalFieldsAndAttachments.artifactJson,
                                        "fields",
                                        fieldSortColumnField.fieldId))
                        )
                ).toArray());
    }
}
