/*
 * Describes to QueryDSL a table of revision rows for time series relationships. Four revision
 * columns come first, followed by the live table's columns plus an extra json data column. Path
 * fields stand for columns, and addMetadata binds each to its name, position, JDBC type and null
 * rule. Every constructor calls addMetadata once the superclass has set schema and table. Each row
 * is keyed by its own revision id, and no foreign key is declared, so nothing here ties a history
 * row to a live row.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

@SuppressWarnings("all")
public class QTimeSeriesRelationshipsHistory extends RelationalPathBase<QTimeSeriesRelationshipsHistory> {

	private static final long serialVersionUID = -475613534L;

	/**
	 * Shared default instance aliased by the table name, bound to
	 * public.time_series_relationships_history.
	 */
	public static final QTimeSeriesRelationshipsHistory timeSeriesRelationshipsHistory = new QTimeSeriesRelationshipsHistory("time_series_relationships_history");

	public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

	public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

	public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

	public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

	public final StringPath timeSeriesRelationshipArtifactId = createString("timeSeriesRelationshipArtifactId");

	public final SimplePath<Object> timeSeriesRelationshipJson = createSimple("timeSeriesRelationshipJson", Object.class);

	/**
	 * Present only in the history table; the live relationships table has no json data column.
	 */
	public final SimplePath<Object> timeSeriesRelationshipJsonData = createSimple("timeSeriesRelationshipJsonData", Object.class);

	public final StringPath timeSeriesRelationshipTimeSeriesId = createString("timeSeriesRelationshipTimeSeriesId");

	/**
	 * Keyed by revision id alone, so one time series relationship can appear in many rows, one per
	 * revision.
	 */
	public final PrimaryKey<QTimeSeriesRelationshipsHistory> timeSeriesRelationshipsHistoryPkey = createPrimaryKey(_revisionId);

	public QTimeSeriesRelationshipsHistory(String variable) {
		super(QTimeSeriesRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), "public", "time_series_relationships_history");
		addMetadata();
	}

	public QTimeSeriesRelationshipsHistory(String variable, String schema, String table) {
		super(QTimeSeriesRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QTimeSeriesRelationshipsHistory(String variable, String schema) {
		super(QTimeSeriesRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, "time_series_relationships_history");
		addMetadata();
	}

	public QTimeSeriesRelationshipsHistory(Path<? extends QTimeSeriesRelationshipsHistory> path) {
		super(path.getType(), path.getMetadata(), "public", "time_series_relationships_history");
		addMetadata();
	}

	public QTimeSeriesRelationshipsHistory(PathMetadata metadata) {
		super(QTimeSeriesRelationshipsHistory.class, metadata, "public", "time_series_relationships_history");
		addMetadata();
	}

	/**
	 * Revision id is column 1, action id 2, timestamp 3 and revision json 4, and the relationship
	 * columns follow at 5 to 8, with json data before json. Unlike in the live table, time series
	 * id and json data have no notNull, so either may be null here. BIGINT size 19 is the digit
	 * count of a long, and the timestamp keeps 6 fractional digits.
	 */
	public void addMetadata() {
		addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
		addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
		addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
		addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
		addMetadata(timeSeriesRelationshipArtifactId, ColumnMetadata.named("time_series_relationship_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
		addMetadata(timeSeriesRelationshipJson, ColumnMetadata.named("time_series_relationship_json").withIndex(8).ofType(Types.OTHER).withSize(2147483647).notNull());
		addMetadata(timeSeriesRelationshipJsonData, ColumnMetadata.named("time_series_relationship_json_data").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
		addMetadata(timeSeriesRelationshipTimeSeriesId, ColumnMetadata.named("time_series_relationship_time_series_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647));
	}

}
