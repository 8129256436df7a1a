/*
 * Describes to QueryDSL the table of uploaded files: an id, a required json column and an optional
 * binary data column. Path fields stand for columns. addMetadata binds them to names, positions,
 * JDBC types and null rules, and every constructor calls it after the superclass sets schema and
 * table. An inverse foreign key records that uploaded file relationship rows point at this table's
 * id.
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
public class QUploadedFiles extends RelationalPathBase<QUploadedFiles> {

	private static final long serialVersionUID = -1785905326L;

	public static final QUploadedFiles uploadedFiles = new QUploadedFiles("uploaded_files");

	/**
	 * Raw bytes of the file; the column is BINARY without notNull, so a row may exist with no
	 * data.
	 */
	public final SimplePath<byte[]> uploadedFileData = createSimple("uploadedFileData", byte[].class);

	public final StringPath uploadedFileId = createString("uploadedFileId");

	public final SimplePath<Object> uploadedFileJson = createSimple("uploadedFileJson", Object.class);

	public final PrimaryKey<QUploadedFiles> uploadedFilesPkey = createPrimaryKey(uploadedFileId);

	/**
	 * Inverse side of the key on QUploadedFileRelationships: the string names the column in that
	 * table that refers to uploaded_file_id here.
	 */
	public final ForeignKey<QUploadedFileRelationships> _uploadedFileRelationshipsUploadedFileRelationshipUplFkey = createInvForeignKey(uploadedFileId, "uploaded_file_relationship_uploaded_file_id");

	public QUploadedFiles(String variable) {
		super(QUploadedFiles.class, PathMetadataFactory.forVariable(variable), "public", "uploaded_files");
		addMetadata();
	}

	public QUploadedFiles(String variable, String schema, String table) {
		super(QUploadedFiles.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QUploadedFiles(String variable, String schema) {
		super(QUploadedFiles.class, PathMetadataFactory.forVariable(variable), schema, "uploaded_files");
		addMetadata();
	}

	public QUploadedFiles(Path<? extends QUploadedFiles> path) {
		super(path.getType(), path.getMetadata(), "public", "uploaded_files");
		addMetadata();
	}

	public QUploadedFiles(PathMetadata metadata) {
		super(QUploadedFiles.class, metadata, "public", "uploaded_files");
		addMetadata();
	}

	/**
	 * Id is column 1, json 2 and data 3, even though the fields are declared with data first. Only
	 * data may be null.
	 */
	public void addMetadata() {
		addMetadata(uploadedFileData, ColumnMetadata.named("uploaded_file_data").withIndex(3).ofType(Types.BINARY).withSize(2147483647));
		addMetadata(uploadedFileId, ColumnMetadata.named("uploaded_file_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
		addMetadata(uploadedFileJson, ColumnMetadata.named("uploaded_file_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
	}

}
