/*
 * Maps the reference relationships table for Querydsl SQL queries. Each row holds a source
 * artifact id, a target artifact id and an untyped payload, and all three are not null. No primary
 * key is declared. Instead, both id columns are declared as foreign keys to the artifact_id column
 * of QArtifacts, so a query can join either end to that table.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

public class QReferenceRelationships extends com.querydsl.sql.RelationalPathBase<QReferenceRelationships> {

    private static final long serialVersionUID = 557167285;

    public static final QReferenceRelationships referenceRelationships = new QReferenceRelationships("reference_relationships");

    public final StringPath referenceRelationshipArtifactIdFrom = createString("referenceRelationshipArtifactIdFrom");

    public final StringPath referenceRelationshipArtifactIdTo = createString("referenceRelationshipArtifactIdTo");

    public final SimplePath<Object> referenceRelationshipJson = createSimple("referenceRelationshipJson", Object.class);

    /**
     * The two key names differ only by their suffix, so check the column before joining. This one
     * is on the target id, and the next is on the source id.
     */
    public final com.querydsl.sql.ForeignKey<QArtifacts> referenceRelationshipsReferenceRelationshipArtifactIFkey1 = createForeignKey(referenceRelationshipArtifactIdTo, "artifact_id");

    public final com.querydsl.sql.ForeignKey<QArtifacts> referenceRelationshipsReferenceRelationshipArtifactIdFkey = createForeignKey(referenceRelationshipArtifactIdFrom, "artifact_id");

    public QReferenceRelationships(String variable) {
        super(QReferenceRelationships.class, PathMetadataFactory.forVariable(variable), "public", "reference_relationships");
        addMetadata();
    }

    public QReferenceRelationships(String variable, String schema, String table) {
        super(QReferenceRelationships.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QReferenceRelationships(String variable, String schema) {
        super(QReferenceRelationships.class, PathMetadataFactory.forVariable(variable), schema, "reference_relationships");
        addMetadata();
    }

    public QReferenceRelationships(Path<? extends QReferenceRelationships> path) {
        // Keeps the given path's type and metadata, so the object acts under that path's alias.
        // Schema "public" and the default table name are still fixed.
        super(path.getType(), path.getMetadata(), "public", "reference_relationships");
        addMetadata();
    }

    public QReferenceRelationships(PathMetadata metadata) {
        super(QReferenceRelationships.class, metadata, "public", "reference_relationships");
        addMetadata();
    }

    public void addMetadata() {
        // Indexes 1 to 3 give the table's column order: source id, target id, payload. Positional
        // result mapping must follow this order.
        addMetadata(referenceRelationshipArtifactIdFrom, ColumnMetadata.named("reference_relationship_artifact_id_from").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(referenceRelationshipArtifactIdTo, ColumnMetadata.named("reference_relationship_artifact_id_to").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(referenceRelationshipJson, ColumnMetadata.named("reference_relationship_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
