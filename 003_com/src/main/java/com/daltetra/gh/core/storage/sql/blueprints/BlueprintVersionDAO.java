/*
 * Stores blueprint versions as JSON rows through Querydsl and answers the SQL hooks, table paths
 * and cache events that AbstractItemBasedDAO asks for. Every lookup by id goes through
 * equalsBlueprintVersionId, which rejects a missing or blank blueprint or version id before any
 * SQL is built. Reads go through one joined query that adds the parent blueprint, the version
 * trace, signoff configuration, role assignments and permissions, and the injected row mapper
 * turns each row into an EnrichedBlueprintVersion. Writes touch only the versions table, and
 * revisions copy the current JSON of a version into the history table.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import java.util.stream.Stream;
import com.daltetra.gh.core.models.cache.CacheEvent;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.apache.commons.lang3.tuple.Pair;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.Predicate;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.storage.blueprints.IBlueprintVersionDAO;
import com.daltetra.gh.core.storage.sql.AbstractItemBasedDAO;
import com.daltetra.gh.core.storage.sql.model.QBlueprintPermissions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintRoleAssignments;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersions;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionsHistory;
import com.daltetra.gh.core.storage.sql.model.QBlueprints;
import com.daltetra.gh.core.storage.sql.utils.QueryBuilderUtils;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BlueprintVersionDAO extends AbstractItemBasedDAO<BlueprintVersionId, BlueprintVersion, EnrichedBlueprintVersion> implements IBlueprintVersionDAO {

	/**
	 * Used only when listByBlueprint cannot reach the database.
	 */
	private static DKULogger logger = DKULogger.getLogger("gh.storage.blueprint-versions");

	/**
	 * Shared by sqlGet, sqlListStream, listByBlueprint and getRowMapper, so all reads map rows the
	 * same way.
	 */
	@Autowired
	private EnrichedBlueprintVersionRowMapper enrichedBlueprintVersionRowMapper;

	@Override
	protected EntityType getEntityType() {
		return EntityType.BLUEPRINT_VERSION;
	}

	@Override
	protected BlueprintVersionId getId(BlueprintVersion item) {
		return item.id;
	}

	@Override
	protected boolean sqlExists(BlueprintVersionId id) {
		// Each matching row yields the constant 1; only whether the list is empty matters, so
		// reading it as a String is harmless.
		SQLQuery<Integer> query = sqlQueryFactory.select(Expressions.constant(1)).from(QBlueprintVersions.blueprintVersions)
				.where(equalsBlueprintVersionId(id));
		return !querydslJdbcTemplate.query(query, new SingleColumnRowMapper<String>(String.class)).isEmpty();
	}

	@Override
	protected void sqlLock(BlueprintVersionId id) {
		// SELECT ... FOR UPDATE over the version joined to its blueprint locks the matching rows
		// until the surrounding transaction ends; the rows read are thrown away, and if no row
		// matches, nothing is locked and no error is raised.
		SQLQuery<?> query = sqlQueryFactory.select(Expressions.constant(1)).from(QBlueprintVersions.blueprintVersions)
				.innerJoin(QBlueprints.blueprints)
				.on(QBlueprints.blueprints.blueprintId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId))
				.where(equalsBlueprintVersionId(id))
				.forUpdate();
		querydslJdbcTemplate.queryForList(query);
	}

	@Override
	protected BlueprintVersion sqlCreate(BlueprintVersion item) {
		// Only the JSON column is written.
		SQLInsertClause query = sqlQueryFactory.insert(QBlueprintVersions.blueprintVersions)
				.columns(QBlueprintVersions.blueprintVersions.blueprintVersionJson)
				.values(QueryBuilderUtils.toJsonbAsExpression(item));
		// Returns the item when exactly one row was inserted, otherwise null.
		return querydslJdbcTemplate.update(query) == 1 ? item : null;
	}

	@Override
	protected int sqlCreateRevision(BlueprintVersionId blueprintVersionId, HistoryRevision revision) {
		// Subquery for the current JSON of the version; it is evaluated inside the INSERT, so the
		// history row stores whatever the versions table holds at that moment.
		SQLQuery<Object> selectData = sqlQueryFactory.select(QBlueprintVersions.blueprintVersions.blueprintVersionJson).from(QBlueprintVersions.blueprintVersions)
				.where(equalsBlueprintVersionId(blueprintVersionId));
		SQLInsertClause insert = sqlQueryFactory.insert(QBlueprintVersionsHistory.blueprintVersionsHistory)
				.set(QBlueprintVersionsHistory.blueprintVersionsHistory._revisionJson, QueryBuilderUtils.toJsonb(revision))
				.set(QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson, (Object) selectData);
		// Returns the number of history rows inserted, 0 when no version row matched.
		return querydslJdbcTemplate.update(insert);
	}

	@Override
	protected Pair<BlueprintVersion, BlueprintVersion> sqlSave(BlueprintVersion item) {
		SQLUpdateClause query = sqlQueryFactory.update(QBlueprintVersions.blueprintVersions)
				.set(QBlueprintVersions.blueprintVersions.blueprintVersionJson, QueryBuilderUtils.toJsonb(item))
				.where(equalsBlueprintVersionId(item.id));
		// Exactly one row must change: updating a version that does not exist gives 0 and throws,
		// with the update reported as expecting 1 and getting 0.
		int updated = querydslJdbcTemplate.update(query);
		if (updated != 1) {
			throw new IncorrectResultSizeDataAccessException(1, updated);
		}
		// Only the saved item is known here; no cache event needs the previous one.
		return Pair.of(null, item);
	}

	@Override
	protected int sqlDelete(BlueprintVersionId id) {
		// Returns the count of deleted rows, 0 when the id matched nothing, and leaves history
		// rows untouched.
		SQLDeleteClause query = sqlQueryFactory.delete(QBlueprintVersions.blueprintVersions)
				.where(equalsBlueprintVersionId(id));
		return querydslJdbcTemplate.update(query);
	}

	@Override
	protected EnrichedBlueprintVersion sqlGet(BlueprintVersionId id) {
		// queryForObject expects exactly one row, so a version with no blueprint or no trace row
		// is not found here.
		SQLQuery<?> query = buildSelectFromEnrichedBlueprintVersionQuery(sqlQueryFactory)
				.where(equalsBlueprintVersionId(id));
		return querydslJdbcTemplate.queryForObject(query, enrichedBlueprintVersionRowMapper);
	}

	@Override
	protected Stream<EnrichedBlueprintVersion> sqlListStream() {
		// The joined query with no where clause covers every version that has a blueprint and a
		// trace.
		return querydslJdbcTemplate.queryForStream(
						buildSelectFromEnrichedBlueprintVersionQuery(sqlQueryFactory),
						enrichedBlueprintVersionRowMapper
		);
	}

	@Override
	public List<EnrichedBlueprintVersion> listByBlueprint(String blueprintId) throws IOException {
		// The blueprint id is not checked for blank here, unlike version ids; a blank id simply
		// matches nothing.
		SQLQuery<?> query = buildSelectFromEnrichedBlueprintVersionQuery(sqlQueryFactory).where(QBlueprints.blueprints.blueprintId.eq(blueprintId));
		// Only this method turns a DataAccessException into a DataStoreIOException, logging it
		// first; the other methods let Spring's exception pass through.
		try {
			return querydslJdbcTemplate.query(query, enrichedBlueprintVersionRowMapper);
		} catch (DataAccessException e) {
			logger.error("Cannot reach Daltetra Govern database", e);
			throw new DataStoreIOException("Cannot reach Daltetra Govern database", e);
		}
	}

	private BooleanExpression equalsBlueprintVersionId(BlueprintVersionId id) {
		// For example, blueprintId "bp" with versionId "  " throws an IllegalArgumentException
		// before any query is sent.
		if (id == null || StringUtils.isBlank(id.blueprintId) || StringUtils.isBlank(id.versionId)) {
			throw ErrorContext.iae("Blueprint version ID is required");
		}
		// Both key columns are required because a version id is unique only within its blueprint.
		return QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId.eq(id.blueprintId)
				.and(QBlueprintVersions.blueprintVersions.blueprintVersionVersionId.eq(id.versionId));
	}

	/**
	 * Static and fed the factory so that it builds a new query on each call; the from and join
	 * calls change sqlQuery in place before it is returned.
	 */
	private static SQLQuery<?> buildSelectFromEnrichedBlueprintVersionQuery(SQLQueryFactory sqlQueryFactory) {
		SQLQuery<?> sqlQuery = sqlQueryFactory.query();
		// Inner joins drop any version lacking a blueprint or a trace row; left joins keep
		// versions without signoff configuration, role assignments or permissions, leaving those
		// columns null.
		sqlQuery.from(QBlueprintVersions.blueprintVersions)
				.innerJoin(QBlueprints.blueprints)
				.on(QBlueprints.blueprints.blueprintId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId))
				.innerJoin(QBlueprintVersionTraces.blueprintVersionTraces)
				.on(QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceBlueprintId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId)
						.and(QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceVersionId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionVersionId)))
				.leftJoin(QBlueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurations)
				.on(QBlueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsBlueprintId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionBlueprintId)
						.and(QBlueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsVersionId.eq(QBlueprintVersions.blueprintVersions.blueprintVersionVersionId)))

				.leftJoin(QBlueprintRoleAssignments.blueprintRoleAssignments)
				.on(QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsBlueprintId.eq(QBlueprints.blueprints.blueprintId))
				.leftJoin(QBlueprintPermissions.blueprintPermissions)
				.on(QBlueprintPermissions.blueprintPermissions.blueprintPermissionsBlueprintId.eq(QBlueprints.blueprints.blueprintId))
				.select(
						QBlueprints.blueprints.blueprintJson,
						QBlueprintVersions.blueprintVersions.blueprintVersionJson,
						QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson,
						QBlueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurations.blueprintVersionSignoffConfigurationsJson,
						QBlueprintRoleAssignments.blueprintRoleAssignments.blueprintRoleAssignmentsJson,
						QBlueprintPermissions.blueprintPermissions.blueprintPermissionsJson
				);
		return sqlQuery;
	}


	@Override
	protected RowMapper<EnrichedBlueprintVersion> getRowMapper() {
		return enrichedBlueprintVersionRowMapper;
	}

	@Override
	protected Class<BlueprintVersion> getItemClass() {
		return BlueprintVersion.class;
	}

	@Override
	protected Class<BlueprintVersionId> getIdClass() {
		return BlueprintVersionId.class;
	}

	@Override
	protected String[] getJsonPathForId() {
		// The id sits under the key "id" in the stored JSON, matching item.id.
		return new String[] { "id" };
	}

	@Override
	protected RelationalPathBase<?> getItemTablePath() {
		return QBlueprintVersions.blueprintVersions;
	}

	@Override
	protected SimplePath<Object> getItemTableJsonColumnPath() {
		return QBlueprintVersions.blueprintVersions.blueprintVersionJson;
	}

	@Override
	protected Predicate getIdCondition(BlueprintVersionId id) {
		// Reuses the same validation, so base-class queries by id also reject blank ids.
		return equalsBlueprintVersionId(id);
	}

	@Override
	protected RelationalPathBase<?> getHistoryTablePath() {
		return QBlueprintVersionsHistory.blueprintVersionsHistory;
	}

	@Override
	protected SimplePath<Object> getHistoryRevisionColumnPath() {
		return QBlueprintVersionsHistory.blueprintVersionsHistory._revisionJson;
	}

	@Override
	protected SimplePath<Object> getHistoryJsonColumnPath() {
		return QBlueprintVersionsHistory.blueprintVersionsHistory.blueprintVersionJson;
	}

	@Override
	protected CacheEvent getCreateCacheEvent(BlueprintVersion item) {
		// A new event of the same type is returned for create, update and delete, carrying nothing
		// from the item or id.
		return new CacheEvent.BlueprintVersionCacheEvent();
	}

	@Override
	protected CacheEvent getUpdateCacheEvent(BlueprintVersion oldItem, BlueprintVersion newItem) {
		return new CacheEvent.BlueprintVersionCacheEvent();
	}

	@Override
	protected CacheEvent getDeleteCacheEvent(BlueprintVersionId id) {
		return new CacheEvent.BlueprintVersionCacheEvent();
	}
}
