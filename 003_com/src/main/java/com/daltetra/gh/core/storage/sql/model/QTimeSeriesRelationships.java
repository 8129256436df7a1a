/*
 * Describes one SQL table to QueryDSL, with each public path field standing for a column.
 * addMetadata binds those fields to column names, positions, JDBC types and null rules. Every
 * constructor runs addMetadata after the superclass has set schema and table, so any instance,
 * including the shared static one, can be used in queries at once. The key fields declare the
 * table's primary key and its link to the artifacts table.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.ForeignKey;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

@SuppressWarnings("all")
public class QTimeSeriesRelationships extends RelationalPathBase<QTimeSeriesRelationships> {

	private static final long serialVersionUID = 1168031122L;

	/**
	 * Shared default instance: the string is the query alias, and the table resolves to
	 * public.time_series_relationships.
	 */
	public static final QTimeSeriesRelationships timeSeriesRelationships = new QTimeSeriesRelationships("time_series_relationships");
	
	public final StringPath timeSeriesRelationshipArtifactId = createString("timeSeriesRelationshipArtifactId");

	public final SimplePath<Object> timeSeriesRelationshipJson = createSimple("timeSeriesRelationshipJson", Object.class);

	public final StringPath timeSeriesRelationshipTimeSeriesId = createString("timeSeriesRelationshipTimeSeriesId");

	/**
	 * Declares the time series id alone as primary key, so each time series id maps to at most one
	 * row.
	 */
	public final PrimaryKey<QTimeSeriesRelationships> timeSeriesRelationshipsPkey = createPrimaryKey(timeSeriesRelationshipTimeSeriesId);

	/**
	 * Links the artifact id column to the artifact_id column of the artifacts path class; the
	 * string names the target column, not a local one.
	 */
	public final ForeignKey<QArtifacts> timeSeriesRelationshipsTimeSeriesRelationshipArtifacFkey = createForeignKey(timeSeriesRelationshipArtifactId, "artifact_id");
	
	public QTimeSeriesRelationships(String variable) {
		super(QTimeSeriesRelationships.class, PathMetadataFactory.forVariable(variable), "public", "time_series_relationships");
		addMetadata();
	}

	/**
	 * Only this constructor replaces both schema and table name; the others fix the table name and
	 * default the schema to public unless it is passed in.
	 */
	public QTimeSeriesRelationships(String variable, String schema, String table) {
		super(QTimeSeriesRelationships.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QTimeSeriesRelationships(String variable, String schema) {
		super(QTimeSeriesRelationships.class, PathMetadataFactory.forVariable(variable), schema, "time_series_relationships");
		addMetadata();
	}

	public QTimeSeriesRelationships(Path<? extends QTimeSeriesRelationships> path) {
		super(path.getType(), path.getMetadata(), "public", "time_series_relationships");
		addMetadata();
	}

	public QTimeSeriesRelationships(PathMetadata metadata) {
		super(QTimeSeriesRelationships.class, metadata, "public", "time_series_relationships");
		addMetadata();
	}

	/**
	 * Column positions follow the table, not the field order: artifact id is 1, time series id 2,
	 * json 3. Size 2147483647 is Integer.MAX_VALUE and stands for columns with no set length. The
	 * json column is Types.OTHER, held as a plain Object path.
	 */
	public void addMetadata() {
		addMetadata(timeSeriesRelationshipArtifactId, ColumnMetadata.named("time_series_relationship_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
		addMetadata(timeSeriesRelationshipJson, ColumnMetadata.named("time_series_relationship_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
		addMetadata(timeSeriesRelationshipTimeSeriesId, ColumnMetadata.named("time_series_relationship_time_series_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
	}

}
