/*
 * Describes the user_mappings table to Querydsl: one JSON mapping per pair of artifact id and user
 * login, with the pair as primary key. UserMappingDAO selects the JSON column, inserts only that
 * column and deletes rows by the two key columns. Each constructor sets alias, schema and table
 * and then calls addMetadata to attach column names, order and types.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QUserMappings is a Querydsl query type for the user_mappings table.
 */
public class QUserMappings extends RelationalPathBase<QUserMappings> {

    private static final long serialVersionUID = 492030868L;

    /**
     * Shared instance that UserMappingDAO statically imports.
     */
    public static final QUserMappings userMappings = new QUserMappings("user_mappings");

    public final StringPath userMappingArtifactId = createString("userMappingArtifactId");

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    public final SimplePath<Object> userMappingJson = createSimple("userMappingJson", Object.class);

    /**
     * Two-column key with artifact id first; a delete in UserMappingDAO matches on both columns,
     * so it hits at most one row.
     */
    public final PrimaryKey<QUserMappings> userMappingsPkey = createPrimaryKey(userMappingArtifactId, userMappingUserLogin);

    public QUserMappings(String variable) {
        super(QUserMappings.class, PathMetadataFactory.forVariable(variable), "public", "user_mappings");
        addMetadata();
    }

    public QUserMappings(String variable, String schema, String table) {
        super(QUserMappings.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUserMappings(String variable, String schema) {
        super(QUserMappings.class, PathMetadataFactory.forVariable(variable), schema, "user_mappings");
        addMetadata();
    }

    /**
     * Takes type and metadata from another path but keeps schema public and table user_mappings.
     */
    public QUserMappings(Path<? extends QUserMappings> path) {
        super(path.getType(), path.getMetadata(), "public", "user_mappings");
        addMetadata();
    }

    public QUserMappings(PathMetadata metadata) {
        super(QUserMappings.class, metadata, "public", "user_mappings");
        addMetadata();
    }

    /**
     * Positions 1 to 3 follow the table's column order, and all three columns are NOT NULL.
     */
    public void addMetadata() {
        addMetadata(userMappingArtifactId, ColumnMetadata.named("user_mapping_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(userMappingJson, ColumnMetadata.named("user_mapping_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
