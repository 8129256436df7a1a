/*
 * Describes to QueryDSL a table of revision rows for uploaded file relationships. Its columns are
 * revision id, action id, timestamp and revision json, followed by the relationship's artifact id,
 * uploaded file id, json data and json. Path fields stand for columns, and addMetadata binds each
 * to its column name, position, JDBC type and null rule. Every constructor calls addMetadata once
 * the superclass has set schema and table. The table is keyed by revision id and declares no
 * foreign keys.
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
public class QUploadedFileRelationshipsHistory extends RelationalPathBase<QUploadedFileRelationshipsHistory> {

	private static final long serialVersionUID = -333228614L;

	/**
	 * Shared default instance aliased by the table name, bound to
	 * public.uploaded_file_relationships_history.
	 */
	public static final QUploadedFileRelationshipsHistory uploadedFileRelationshipsHistory = new QUploadedFileRelationshipsHistory("uploaded_file_relationships_history");

	public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

	public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

	public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

	public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

	public final StringPath uploadedFileRelationshipArtifactId = createString("uploadedFileRelationshipArtifactId");

	public final SimplePath<Object> uploadedFileRelationshipJson = createSimple("uploadedFileRelationshipJson", Object.class);

	/**
	 * Exists only in history, since the live relationships table has no json data column. It is
	 * the one relationship column here allowed to be null.
	 */
	public final SimplePath<Object> uploadedFileRelationshipJsonData = createSimple("uploadedFileRelationshipJsonData", Object.class);

	public final StringPath uploadedFileRelationshipUploadedFileId = createString("uploadedFileRelationshipUploadedFileId");

	/**
	 * Revision id is the sole key, so the same uploaded file id can recur across revisions, unlike
	 * the live table, where that id is the key.
	 */
	public final PrimaryKey<QUploadedFileRelationshipsHistory> uploadedFileRelationshipsHistoryPkey = createPrimaryKey(_revisionId);

	public QUploadedFileRelationshipsHistory(String variable) {
		super(QUploadedFileRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), "public", "uploaded_file_relationships_history");
		addMetadata();
	}

	/**
	 * Points the same columns at another schema and table name; the other constructors fix the
	 * table name.
	 */
	public QUploadedFileRelationshipsHistory(String variable, String schema, String table) {
		super(QUploadedFileRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QUploadedFileRelationshipsHistory(String variable, String schema) {
		super(QUploadedFileRelationshipsHistory.class, PathMetadataFactory.forVariable(variable), schema, "uploaded_file_relationships_history");
		addMetadata();
	}

	public QUploadedFileRelationshipsHistory(Path<? extends QUploadedFileRelationshipsHistory> path) {
		super(path.getType(), path.getMetadata(), "public", "uploaded_file_relationships_history");
		addMetadata();
	}

	public QUploadedFileRelationshipsHistory(PathMetadata metadata) {
		super(QUploadedFileRelationshipsHistory.class, metadata, "public", "uploaded_file_relationships_history");
		addMetadata();
	}

	/**
	 * Revision columns take positions 1 to 4 and relationship columns 5 to 8. Here the uploaded
	 * file id is notNull, while the time series history table leaves its matching id nullable;
	 * only json data may be null. Timestamp size 35 with 6 digits keeps microsecond precision, and
	 * BIGINT size 19 is the digit count of a long.
	 */
	public void addMetadata() {
		addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
		addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
		addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
		addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
		addMetadata(uploadedFileRelationshipArtifactId, ColumnMetadata.named("uploaded_file_relationship_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
		addMetadata(uploadedFileRelationshipJson, ColumnMetadata.named("uploaded_file_relationship_json").withIndex(8).ofType(Types.OTHER).withSize(2147483647).notNull());
		addMetadata(uploadedFileRelationshipJsonData, ColumnMetadata.named("uploaded_file_relationship_json_data").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
		addMetadata(uploadedFileRelationshipUploadedFileId, ColumnMetadata.named("uploaded_file_relationship_uploaded_file_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
	}

}
