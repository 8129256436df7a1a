/*
 * Runs read-only PostgreSQL queries over the history tables: a filtered, paginated timeline of
 * actions with per-artifact change summaries, the full history of chosen artifacts for one action,
 * the field labels of every blueprint version an artifact used, and the last known state of an
 * artifact. The public timeline stream is fed by an inner supplier that runs the limited query
 * over and over, using the last returned action id as a keyset cursor, until a batch comes back
 * empty. Every method logs a DataAccessException and rethrows it as DataStoreIOException.
 */
package com.daltetra.gh.core.storage.sql.history;

import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.history.artifact.ArtifactAndHistoryActionEntry;
import com.daltetra.gh.core.models.history.artifact.ArtifactFullHistoryAction;
import com.daltetra.gh.core.models.history.timeline.ArtifactTimelineSearchConfig;
import com.daltetra.gh.core.models.history.timeline.TimelinePagination;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.storage.history.IHistorySearchDAO;
import com.daltetra.gh.core.storage.sql.AbstractPostgreSQLClient;
import com.daltetra.gh.core.storage.sql.model.QAllActionChanges;
import com.daltetra.gh.core.storage.sql.model.QArtifactsAtTimestamp;
import com.daltetra.gh.core.storage.sql.model.QArtifactsHistory;
import com.daltetra.gh.core.storage.sql.model.QArtifactsTimelineAtAction;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QHistoryActions;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.google.common.collect.Lists;
import com.querydsl.core.JoinFlag;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.sql.SQLExpressions;
import com.querydsl.sql.SQLQuery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.stereotype.Service;

@Service
public class HistorySearchDAO extends AbstractPostgreSQLClient implements IHistorySearchDAO {

  private static final DKULogger logger = DKULogger.getLogger("gh.storage.history");
  /**
   * Column prefixes handed to ArtifactFullHistoryActionRowMapper to tell the after-state and
   * before-state columns apart.
   */
  private static final String BEFORE_PREFIX = "before";
  private static final String AFTER_PREFIX = "after";
  /**
   * Column aliases shared by the field query and HistoryFieldRowMapper, so the query and the
   * mapper must agree on them.
   */
  private static final String HISTORY_FIELD_FIELD_ID = "field_id";
  private static final String HISTORY_FIELD_LABELS = "labels";

  /**
   * Builds the stream lazily: each element comes from the supplier, takeWhile ends the stream at
   * the first null, and onClose releases any open JDBC batch. Callers should close the returned
   * stream, or the current batch stays open.
   */
  @Override
  @GHReadonlyTransaction
  public Stream<ArtifactAndHistoryActionEntry> searchArtifactPartialHistoryActionStream(ArtifactTimelineSearchConfig artifactTimelineSearchConfig, TimelinePagination timelinePagination) {
    PaginationSupplier paginationSupplier = new PaginationSupplier(artifactTimelineSearchConfig, timelinePagination);
    return Stream
        .generate(paginationSupplier)
        .takeWhile(Objects::nonNull)
        .onClose(paginationSupplier::close);
  }

  /**
   * Builds one SQL statement: optional SELECTED_ARTIFACT_IDS and FILTERED_CHANGES CTEs, up to 100
   * of the newest actions that match the filters and have at least one change in the chosen
   * source, then a lateral join from each action to one aggregate row per changed artifact.
   */
  private Stream<ArtifactAndHistoryActionEntry> searchArtifactPartialHistoryActionLimited(ArtifactTimelineSearchConfig artifactTimelineSearchConfig,
      TimelinePagination timelinePagination) throws IOException {
    try {
      // CHANGES meta-table
      final QAllActionChanges qAllActionChangesCte = QAllActionChanges.allActionChanges;
      // A second alias of the same change table, named so it can serve as the FILTERED_CHANGES
      // CTE.
      final QAllActionChanges qFilteredChangesCte = new QAllActionChanges("FILTERED_CHANGES");
      // SELECTED_ARTIFACT_IDS meta-table
      final PathBuilder<Tuple> artifactIdByBlueprintPath = new PathBuilder<>(Tuple.class, "SELECTED_ARTIFACT_IDS");
      // CollectionUtils.isNotEmpty treats null and empty lists alike, so either means no filter on
      // that dimension.
      final boolean hasArtifactId = CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.artifactIds);
      final boolean hasBlueprintId = CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.blueprintIds);
      SQLQuery<?> selectedArtifactIdByBlueprintCte = null;
      if (hasBlueprintId) {
        // Distinct ids of artifacts that have at least one history row under any of the requested
        // blueprints.
        selectedArtifactIdByBlueprintCte = sqlQueryFactory.selectDistinct(QArtifactsHistory.artifactsHistory.artifactId)
            .from(QArtifactsHistory.artifactsHistory)
            .where(QArtifactsHistory.artifactsHistory.artifactBlueprintId.in(artifactTimelineSearchConfig.blueprintIds));
      }

      // With no filter the query reads all_action_changes directly. Otherwise it reads
      // FILTERED_CHANGES, which is declared in the WITH clause only when a filter exists, so this
      // choice and the WITH logic below must stay in step.
      final QAllActionChanges detailsSource = (!hasArtifactId && !hasBlueprintId) ? qAllActionChangesCte : qFilteredChangesCte;

      // HISTORY_ACTIONS meta-table
      SQLQuery<?> historyActions = sqlQueryFactory.select(
              QHistoryActions.historyActions.historyActionId,
              QHistoryActions.historyActions.historyActionTimestamp,
              QHistoryActions.historyActions.historyActionUser,
              QHistoryActions.historyActions.historyActionJson
          )
          .from(QHistoryActions.historyActions)
          .orderBy(QHistoryActions.historyActions.historyActionTimestamp.desc(), QHistoryActions.historyActions.historyActionId.desc())
          .limit(100L);

      SQLQuery<?> filteredChangesCte = null;
      if (hasArtifactId || hasBlueprintId) {
        // When both filters are set the result is their intersection: the artifact id must be in
        // the list and also in the blueprint CTE.
        filteredChangesCte = sqlQueryFactory.select(qAllActionChangesCte.all()).from(qAllActionChangesCte);
        if (hasArtifactId) {
          filteredChangesCte.where(qAllActionChangesCte.artifactId.in(artifactTimelineSearchConfig.artifactIds));
        }
        if (hasBlueprintId) {
          filteredChangesCte
              .innerJoin(artifactIdByBlueprintPath)
              .on(artifactIdByBlueprintPath.get(QArtifactsHistory.artifactsHistory.artifactId).eq(qAllActionChangesCte.artifactId));
        }
      }

      // ensure there is at least one change related to the artifactId for the action, ie there are no actions that are only about blueprints
      final PathBuilder<Tuple> relevantChangePath = new PathBuilder<>(Tuple.class, "relevant_change");
      // Correlated on the outer action id; the lateral cross join drops actions with no row in the
      // change source, and limit 1 keeps each surviving action once instead of once per change.
      SQLQuery<Integer> relevantChange = sqlQueryFactory.selectOne()
          .from(detailsSource)
          .where(detailsSource._revisionActionId.eq(QHistoryActions.historyActions.historyActionId))
          .limit(1L);
      // The two flags make QueryDSL emit CROSS JOIN LATERAL, which lets the subquery refer to the
      // current history action row.
      historyActions.join(relevantChange, relevantChangePath)
          .addJoinFlag(" LATERAL ", JoinFlag.Position.BEFORE_TARGET)
          .addJoinFlag(" CROSS ", JoinFlag.Position.START);

      // ACTION_INTERSECTION_OF_FILTERS
      if (artifactTimelineSearchConfig.actionBeforeDate != null) {
        // Both date bounds are strict and are given as epoch milliseconds, converted to UTC.
        historyActions = historyActions.where(QHistoryActions.historyActions.historyActionTimestamp.before(ofTimestamp(artifactTimelineSearchConfig.actionBeforeDate)));
      }
      if (artifactTimelineSearchConfig.actionAfterDate != null) {
        historyActions = historyActions.where(QHistoryActions.historyActions.historyActionTimestamp.after(ofTimestamp(artifactTimelineSearchConfig.actionAfterDate)));
      }
      if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.actionTypes)) {
        // Action types are matched by enum name against the "type" field of the action JSON.
        final List<String> actionsAsStrings = artifactTimelineSearchConfig.actionTypes.stream().map(Enum::name).toList();
        historyActions = historyActions.where(
            QueryBuilderUtils.jsonString(QHistoryActions.historyActions.historyActionJson, "type").in(actionsAsStrings)
        );
      }
      if (CollectionUtils.isNotEmpty(artifactTimelineSearchConfig.users)) {
        historyActions = historyActions.where(QHistoryActions.historyActions.historyActionUser.in(artifactTimelineSearchConfig.users));
      }
      Long actionId = artifactTimelineSearchConfig.actionId;
      if (actionId != null) {
        // The result is not reassigned here; SQLQuery.where changes the query in place, so the
        // filter still applies.
        historyActions.where(QHistoryActions.historyActions.historyActionId.eq(actionId));
      }
      // Pagination
      if (timelinePagination.lastActionId != null) {
        // Keyset cursor: keep only actions strictly after the cursor in (timestamp desc, id desc)
        // order. Example: cursor id 50 at time T keeps id 49 at T and anything before T, and drops
        // id 51 at T. If the cursor id does not exist, the subquery yields NULL, no action passes,
        // and the batch is empty.
        final QHistoryActions cursorAction = new QHistoryActions("cursor_action");
        SQLQuery<OffsetDateTime> cursorTimestamp = sqlQueryFactory.select(cursorAction.historyActionTimestamp)
            .from(cursorAction)
            .where(cursorAction.historyActionId.eq(timelinePagination.lastActionId));
        historyActions = historyActions.where(
            QHistoryActions.historyActions.historyActionTimestamp.lt(cursorTimestamp)
                .or(
                    QHistoryActions.historyActions.historyActionTimestamp.eq(cursorTimestamp)
                        .and(QHistoryActions.historyActions.historyActionId.lt(timelinePagination.lastActionId))
                )
        );
      }

      // Changes per artifact for each action
      final PathBuilder<Object> sourcePath = new PathBuilder<>(Object.class, "last_actions");
      // Runs once per selected action through the lateral join on last_actions, and groups that
      // action's changes by artifact. Each row carries the first and last revision timestamps and
      // the maximum foreign entity value.
      SQLQuery<Tuple> details = sqlQueryFactory.select(
          detailsSource.artifactId,
          detailsSource._revisionTimestamp.min().as("MIN_REVISION_TIMESTAMP"),
          detailsSource._revisionTimestamp.max().as("MAX_REVISION_TIMESTAMP"),
          detailsSource.foreignEntity.max().as("FOREIGN_ENTITY")
      )
      .from(detailsSource)
      .where(sourcePath.get(QHistoryActions.historyActions.historyActionId).eq(detailsSource._revisionActionId))
      .groupBy(detailsSource.artifactId);

      final PathBuilder<Object> detailsPath = new PathBuilder<>(Object.class, "details");
      SQLQuery<?> mainQuery = sqlQueryFactory.query();
      // The blueprint CTE is added before FILTERED_CHANGES because FILTERED_CHANGES joins against
      // it.
      if (hasArtifactId || hasBlueprintId) {
        if (hasBlueprintId) {
          mainQuery.with(artifactIdByBlueprintPath, selectedArtifactIdByBlueprintCte);
        }
        mainQuery.with(qFilteredChangesCte, filteredChangesCte);
      }
      // Within an action, artifacts come out by latest revision timestamp desc, then artifact id
      // desc. The manual row numbering below depends on this order.
      SQLQuery<Tuple> query1 = mainQuery
          .select(
              sourcePath.get(QHistoryActions.historyActions.historyActionId),
              detailsPath.get(detailsSource.artifactId),
              detailsPath.get(detailsSource.foreignEntity)
          )
          .from(historyActions, sourcePath)
          .join(details, detailsPath)
          .addJoinFlag(" LATERAL ", JoinFlag.Position.BEFORE_TARGET)
          .addJoinFlag(" CROSS ", JoinFlag.Position.START)
          .orderBy(
              sourcePath.get(QHistoryActions.historyActions.historyActionTimestamp).desc(),
              sourcePath.get(QHistoryActions.historyActions.historyActionId).desc(),
              detailsPath.getDateTime("MAX_REVISION_TIMESTAMP", OffsetDateTime.class).desc(),
              detailsPath.get(detailsSource.artifactId).desc()
          );
      // manual pagination
      if (StringUtils.isNotBlank(timelinePagination.lastInnerArtifactId)) {
        // Inner-artifact paging only makes sense inside one action, where each artifact id appears
        // once.
        ValidatorUtils.validateThat(actionId != null,
            "Pagination on last inner artifactId cannot be set without filtering on actionId too");

        // number the rows of the first query and keep only those after the last inner artifact
        final PathBuilder<Tuple> baseQueryPath = new PathBuilder<>(Tuple.class, "base");
        final PathBuilder<Tuple> rowNumberPath = new PathBuilder<>(Tuple.class, "rowNumber");
        final String rowNumberColumn = "row_number";
        // row_number() over() numbers the base rows in their existing order, and the outer filter
        // keeps rows numbered after the row of lastInnerArtifactId. Example: artifacts C, B, A
        // numbered 1, 2, 3 with lastInnerArtifactId B return only A. An unknown id gives NULL and
        // no rows.
        SQLQuery<Object> paginatedQuery = sqlQueryFactory.query()
            .with(baseQueryPath, query1)
            .with(rowNumberPath, SQLExpressions.select(
                QueryBuilderUtils.allStar(baseQueryPath),
                Expressions.numberTemplate(Long.class, "row_number() over()").as(rowNumberColumn)
            ).from(baseQueryPath))
            .select(QueryBuilderUtils.allStar(rowNumberPath))
            .from(rowNumberPath)
            .where(rowNumberPath.getComparable(rowNumberColumn, Long.class).gt(
                SQLExpressions
                    .select(rowNumberPath.getComparable(rowNumberColumn, Long.class))
                    .from(rowNumberPath)
                    .where(rowNumberPath.get(detailsSource.artifactId).eq(timelinePagination.lastInnerArtifactId))
            ));

        // queryForStream returns a stream backed by an open result set; the supplier closes it
        // when the batch is replaced or the outer stream closes.
        return querydslJdbcTemplate.queryForStream(paginatedQuery, new ArtifactPartialHistoryActionRowMapper());
      }
      // default query
      return querydslJdbcTemplate.queryForStream(query1, new ArtifactPartialHistoryActionRowMapper());
    } catch (DataAccessException e) {
      // Connection and query failures alike surface as DataStoreIOException, a checked
      // IOException.
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  /**
   * Epoch milliseconds to a UTC date-time, e.g. 0 becomes 1970-01-01T00:00Z.
   */
  private OffsetDateTime ofTimestamp(long timestamp) {
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneOffset.UTC);
  }

  /**
   * Holds one open batch at a time and turns batch-by-batch queries into a single sequence of
   * entries, with null as the end marker.
   */
  private class PaginationSupplier implements Supplier<ArtifactAndHistoryActionEntry> {

    private final ArtifactTimelineSearchConfig artifactTimelineSearchConfig;
    private final TimelinePagination timelinePagination;
    private Iterator<ArtifactAndHistoryActionEntry> currentBatchIterator = null;
    private Stream<ArtifactAndHistoryActionEntry> currentBatchStream = null;
    private boolean isExhausted = false;
    /**
     * -1 marks that no entry has been returned yet; after that it holds the action id of the
     * latest entry and becomes the cursor for the next batch.
     */
    private Long lastActionId = -1L;

    public PaginationSupplier(ArtifactTimelineSearchConfig artifactTimelineSearchConfig,
        TimelinePagination timelinePagination) {
      this.artifactTimelineSearchConfig = artifactTimelineSearchConfig;
      this.timelinePagination = timelinePagination;
    }

    @Override
    public ArtifactAndHistoryActionEntry get() {
      // Once exhausted, every call returns null without querying again, which also keeps takeWhile
      // stopped.
      if (isExhausted) {
        return null;
      }
      // A new batch is fetched only when none exists yet or the current one is drained.
      if (currentBatchIterator == null || !currentBatchIterator.hasNext()) {
        try {
          if (!fetchNextBatch()) {
            // empty batch
            isExhausted = true;
            return null;
          }
        } catch (IOException e) {
          // Supplier.get cannot throw checked exceptions, so the IOException is wrapped unchecked.
          throw new UncheckedIOException(e);
        }
      }
      // Reached only when the iterator has a next element, since fetchNextBatch returns true only
      // after hasNext succeeds.
      ArtifactAndHistoryActionEntry item = currentBatchIterator.next();
      if (item != null) {
        lastActionId = item.actionId;
      }
      return item;
    }

    /**
     * Closes the previous batch first, then queries from the cursor. Later batches keep the
     * caller's lastInnerArtifactId, pageSize and maxEntriesPerAction and replace only
     * lastActionId. Returns false on an empty batch, which ends the stream.
     */
    private boolean fetchNextBatch() throws IOException {
      closeCurrentBatch();
      TimelinePagination currPagination;
      // While no entry has been returned (lastActionId still -1), the caller's own pagination is
      // used, including its lastActionId.
      if (lastActionId > -1L) {
        currPagination = new TimelinePagination(lastActionId, timelinePagination.lastInnerArtifactId, timelinePagination.pageSize, timelinePagination.maxEntriesPerAction);
      } else {
        // first iteration, use supplied pagination
        currPagination = timelinePagination;
      }
      Stream<ArtifactAndHistoryActionEntry> nextStream = searchArtifactPartialHistoryActionLimited(artifactTimelineSearchConfig, currPagination);
      Iterator<ArtifactAndHistoryActionEntry> iter = nextStream.iterator();
      boolean hasFirst;
      try {
        // hasNext may run the query and throw, so the stream is closed before rethrowing to avoid
        // leaving the result set open.
        hasFirst = iter.hasNext();
      } catch (RuntimeException e) {
        nextStream.close();
        throw e;
      }
      if (hasFirst) {
        currentBatchIterator = iter;
        currentBatchStream = nextStream;
        return true;
      } else {
        nextStream.close();
        return false;
      }
    }

    /**
     * Safe to call repeatedly; both references are cleared so a later get fetches afresh.
     */
    private void closeCurrentBatch() {
      if (currentBatchStream != null) {
        currentBatchStream.close();
      }
      currentBatchStream = null;
      currentBatchIterator = null;
    }

    /**
     * Registered as the outer stream's onClose handler; marking the supplier exhausted makes any
     * later get return null instead of reopening a query.
     */
    private void close() {
      isExhausted = true;
      closeCurrentBatch();
    }
  }

  /**
   * Selects the row mapper's own column list from the timeline-at-action function, called with the
   * action id and artifact ids, and streams one mapped entry per row.
   */
  @Override
  @GHReadonlyTransaction
  public Stream<ArtifactFullHistoryAction> listArtifactsHistoryOfAction(long actionId, List<String> artifactIds) throws IOException {
    try {
      ArtifactFullHistoryActionRowMapper rowMapper = new ArtifactFullHistoryActionRowMapper(AFTER_PREFIX, BEFORE_PREFIX);
      SQLQuery<Tuple> query = sqlQueryFactory
          .select(rowMapper.columns)
          .from(QArtifactsTimelineAtAction.asFunctionExpression(actionId, artifactIds));
      return querydslJdbcTemplate.queryForStream(query, rowMapper);
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  /**
   * Streams one row per field id per blueprint version the artifact has used, with that field's
   * labels gathered into a JSON array. Example: an artifact that lived under versions v1 and v2 of
   * one blueprint, both defining field f, yields two rows for f.
   */
  @Override
  @GHReadonlyTransaction
  public Stream<HistoryField> getHistoryFieldsStream(String artifactId) throws IOException {
    try {
      // get version of this artifact
      SQLQuery<?> artifactQuery = sqlQueryFactory
          .from(QArtifactsHistory.artifactsHistory)
          .where(QArtifactsHistory.artifactsHistory.artifactId.eq(artifactId))
          .groupBy(QArtifactsHistory.artifactsHistory.artifactBlueprintId, QArtifactsHistory.artifactsHistory.artifactVersionId);

      // Extract each fields from version
      final PathBuilder<Object> fieldDefinitionPath = new PathBuilder<>(Object.class, "field_definitions");
      // Expands each matching version's fieldDefinitions JSON object into key/value rows, then
      // groups by key so labels from the same field are aggregated together.
      SQLQuery<Tuple> fieldQuery = sqlQueryFactory
          .select(
              QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId,
              QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId,
              fieldDefinitionPath.get("key").as(HISTORY_FIELD_FIELD_ID),
              QueryBuilderUtils.jsonAgg(QueryBuilderUtils.jsonString(fieldDefinitionPath.get("value"), "label"), null, true).as(HISTORY_FIELD_LABELS)
              )
          .from(
              QBlueprintVersionsHistory.blueprintVersionsHistory,
              QueryBuilderUtils.jsonEach(QueryBuilderUtils.jsonObjectDefaultEmpty(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson, "fieldDefinitions"))
                  .as(fieldDefinitionPath)
          )
          .where(
              Expressions.list(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId, QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId)
                  .in(artifactQuery.select(
                      QArtifactsHistory.artifactsHistory.artifactBlueprintId,
                      QArtifactsHistory.artifactsHistory.artifactVersionId
                  ))
          )
          .groupBy(
              QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionBlueprintId,
              QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionVersionId,
              fieldDefinitionPath.get("key")
          );
      return querydslJdbcTemplate.queryForStream(fieldQuery, new HistoryFieldRowMapper(HISTORY_FIELD_FIELD_ID, HISTORY_FIELD_LABELS));
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }

  /**
   * Returns the artifact as of its latest revision, or as of just before that revision when it was
   * a deletion. NotFoundException is thrown when the artifact has no history rows.
   */
  @Override
  @GHReadonlyTransaction
  public EnrichedArtifactWithoutPermissions getLastKnownEnrichedArtifact(
      String artifactId) throws IOException {
    try {
      final String revisionTypeDeleteAlias = "rev_type_delete";
      // The single most recent history row of the artifact, plus a flag that is true when its JSON
      // operation equals DELETE.
      SQLQuery<Tuple> lastTimestamp = sqlQueryFactory.select(
              QArtifactsHistory.artifactsHistory._revisionTimestamp,
              QueryBuilderUtils.jsonString(QArtifactsHistory.artifactsHistory._revisionJson, "operation").eq(RevisionType.DELETE.toString()).as(revisionTypeDeleteAlias)
          )
          .from(QArtifactsHistory.artifactsHistory)
          .where(QArtifactsHistory.artifactsHistory.artifactId.eq(artifactId))
          .orderBy(QArtifactsHistory.artifactsHistory._revisionTimestamp.desc())
          .limit(1L);

      // Get last timestamp when it's not deleted, otherwise get timestamp just before deletion by cancelling the time interval
      PathBuilder<OffsetDateTime> lastTimestampPath = new PathBuilder<>(OffsetDateTime.class, "last_timestamp");
      EnrichedArtifactWithoutPermissionsAtTimestampRowMapper rowMapper = new EnrichedArtifactWithoutPermissionsAtTimestampRowMapper();
      // The CASE picks an offset of -1 for a deleted artifact and 0 otherwise, and the helper
      // applies it to the last timestamp. The state at-timestamp function is then read at that
      // moment for just this artifact.
      SQLQuery<Tuple> lastKnownArtifactQuery = sqlQueryFactory.select(rowMapper.columns)
          .from(lastTimestamp.as(lastTimestampPath),
              QArtifactsAtTimestamp.asFunctionExpression(QueryBuilderUtils.extractTimestampFromPath(
                      lastTimestampPath.get(QArtifactsHistory.artifactsHistory._revisionTimestamp),
                      Expressions.numberTemplate(
                          Long.class,
                          "CASE WHEN {0} THEN {1s} ELSE {2s} END",
                          lastTimestampPath.get(revisionTypeDeleteAlias),
                          -1,
                          0
                      )),
                  Lists.newArrayList(artifactId)
              )
          )
          .limit(1L);
      // With no history rows the lateral source is empty, queryForObject finds zero rows and
      // throws IncorrectResultSizeDataAccessException.
      return querydslJdbcTemplate.queryForObject(lastKnownArtifactQuery, rowMapper);
    } catch (IncorrectResultSizeDataAccessException e) {
      throw new NotFoundException("Item has never existed: " + artifactId);
    } catch (DataAccessException e) {
      logger.error("Cannot reach Daltetra Govern database", e);
      throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
    }
  }
}
