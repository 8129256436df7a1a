/*
 * Describes to QueryDSL a table that links an uploaded file to an artifact, with a json column for
 * the link itself. Path fields stand for columns. addMetadata binds them to names, positions, JDBC
 * types and null rules, and every constructor calls it after the superclass sets schema and table.
 * Two foreign keys, to the artifacts and uploaded files path classes, let queries join through
 * this table.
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
public class QUploadedFileRelationships extends RelationalPathBase<QUploadedFileRelationships> {

	private static final long serialVersionUID = 1972136314L;

	/**
	 * Shared default instance aliased by the table name, in the public schema.
	 */
	public static final QUploadedFileRelationships uploadedFileRelationships = new QUploadedFileRelationships("uploaded_file_relationships");

	public final StringPath uploadedFileRelationshipArtifactId = createString("uploadedFileRelationshipArtifactId");

	public final SimplePath<Object> uploadedFileRelationshipJson = createSimple("uploadedFileRelationshipJson", Object.class);

	public final StringPath uploadedFileRelationshipUploadedFileId = createString("uploadedFileRelationshipUploadedFileId");

	/**
	 * The uploaded file id alone is the primary key and is also a foreign key, so each uploaded
	 * file has at most one relationship row.
	 */
	public final PrimaryKey<QUploadedFileRelationships> uploadedFileRelationshipsPkey = createPrimaryKey(uploadedFileRelationshipUploadedFileId);

	public final ForeignKey<QArtifacts> uploadedFileRelationshipsUploadedFileRelationshipArtFkey = createForeignKey(uploadedFileRelationshipArtifactId, "artifact_id");

	/**
	 * Pairs with the inverse key declared on QUploadedFiles, which names this table's uploaded
	 * file id column; the two declarations must change together.
	 */
	public final ForeignKey<QUploadedFiles> uploadedFileRelationshipsUploadedFileRelationshipUplFkey = createForeignKey(uploadedFileRelationshipUploadedFileId, "uploaded_file_id");

	public QUploadedFileRelationships(String variable) {
		super(QUploadedFileRelationships.class, PathMetadataFactory.forVariable(variable), "public", "uploaded_file_relationships");
		addMetadata();
	}

	public QUploadedFileRelationships(String variable, String schema, String table) {
		super(QUploadedFileRelationships.class, PathMetadataFactory.forVariable(variable), schema, table);
		addMetadata();
	}

	public QUploadedFileRelationships(String variable, String schema) {
		super(QUploadedFileRelationships.class, PathMetadataFactory.forVariable(variable), schema, "uploaded_file_relationships");
		addMetadata();
	}

	public QUploadedFileRelationships(Path<? extends QUploadedFileRelationships> path) {
		super(path.getType(), path.getMetadata(), "public", "uploaded_file_relationships");
		addMetadata();
	}

	public QUploadedFileRelationships(PathMetadata metadata) {
		super(QUploadedFileRelationships.class, metadata, "public", "uploaded_file_relationships");
		addMetadata();
	}

	/**
	 * Artifact id is column 1, uploaded file id 2 and json 3, and all three are declared notNull.
	 */
	public void addMetadata() {
		addMetadata(uploadedFileRelationshipArtifactId, ColumnMetadata.named("uploaded_file_relationship_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
		addMetadata(uploadedFileRelationshipJson, ColumnMetadata.named("uploaded_file_relationship_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
		addMetadata(uploadedFileRelationshipUploadedFileId, ColumnMetadata.named("uploaded_file_relationship_uploaded_file_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
	}

}
