/*
 * Describes to QueryDSL a table of revision rows for uploaded files. Four revision columns come
 * first, followed by the live table's id, json and binary data columns. Path fields stand for
 * columns, and addMetadata binds each to its column name, position, JDBC type and null rule. Every
 * constructor calls addMetadata once the superclass has set schema and table. Rows are keyed by
 * revision id, and no foreign key links them back to the live table.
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
public class QUploadedFilesHistory extends RelationalPathBase<QUploadedFilesHistory> {

	private static final long serialVersionUID = -864633630L;

	/**
	 * Shared default instance aliased by the table name, bound to public.uploaded_files_history.
	 */
	public static final QUploadedFilesHistory uploadedFilesHistory = new QUploadedFilesHistory("uploaded_files_history");

	public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

	public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

	public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

	public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

	/**
	 * Matches the live table's nullable BINARY column, so a revision may hold no bytes.
	 */
	public final SimplePath<byte[]> uploadedFileData = createSimple("uploadedFileData", byte[].class);

	public final StringPath uploadedFileId = createString("uploadedFileId");

	public final SimplePath<Object> uploadedFileJson = createSimple("uploadedFileJson", Object.class);

	/**
	 * Keyed only by revision id, so one uploaded file id may appear in many rows; no foreign key
	 * ties it to the live uploaded files table.
	 */
	public final PrimaryKey<QUploadedFilesHistory> uploadedFilesHistoryPkey = createPrimaryKey(_revisionId);

	public QUploadedFilesHistory(String variable) {
		super(QUploadedFilesHistory.class, PathMetadataFactory.forVariable(variable), "public", "uploaded_files_history");
		addMetadata();
	}

	public QUploadedFilesHistory(String variable, String schema, String table) {
		super(QUploadedFilesHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QUploadedFilesHistory(String variable, String schema) {
		super(QUploadedFilesHistory.class, PathMetadataFactory.forVariable(variable), schema, "uploaded_files_history");
		addMetadata();
	}

	public QUploadedFilesHistory(Path<? extends QUploadedFilesHistory> path) {
		super(path.getType(), path.getMetadata(), "public", "uploaded_files_history");
		addMetadata();
	}

	public QUploadedFilesHistory(PathMetadata metadata) {
		super(QUploadedFilesHistory.class, metadata, "public", "uploaded_files_history");
		addMetadata();
	}

	/**
	 * Revision columns fill positions 1 to 4, and id, json and data follow at 5, 6 and 7, which is
	 * the live table's order shifted by four. Only data may be null. BIGINT size 19 is the digit
	 * count of a long, and the timestamp keeps 6 fractional digits.
	 */
	public void addMetadata() {
		addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
		addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
		addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
		addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
		addMetadata(uploadedFileData, ColumnMetadata.named("uploaded_file_data").withIndex(7).ofType(Types.BINARY).withSize(2147483647));
		addMetadata(uploadedFileId, ColumnMetadata.named("uploaded_file_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
		addMetadata(uploadedFileJson, ColumnMetadata.named("uploaded_file_json").withIndex(6).ofType(Types.OTHER).withSize(2147483647).notNull());
	}

}
