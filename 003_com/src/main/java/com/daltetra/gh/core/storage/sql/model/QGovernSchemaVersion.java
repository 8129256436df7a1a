/*
 * Maps the govern_schema_version table for Querydsl SQL as a single BIGINT column named version,
 * which is also the primary key, so each value appears at most once. The constructors choose the
 * alias, schema and table. Each of them calls addMetadata to register the one column's name,
 * position, type and not-null flag.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.PrimaryKey;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * Querydsl query type for the govern_schema_version table.
 */
public class QGovernSchemaVersion extends RelationalPathBase<QGovernSchemaVersion> {

    private static final long serialVersionUID = 1L;

    /**
     * Default instance aliased by the table name.
     */
    public static final QGovernSchemaVersion governSchemaVersion = new QGovernSchemaVersion("govern_schema_version");

    /**
     * Long path; the column is BIGINT with size 19, the digit count of 9223372036854775807.
     */
    public final NumberPath<Long> version = createNumber("version", Long.class);

    /**
     * The only column is the key, so a row holds nothing but its own key value.
     */
    public final PrimaryKey<QGovernSchemaVersion> governSchemaVersionPkey = createPrimaryKey(version);

    public QGovernSchemaVersion(String variable) {
        super(QGovernSchemaVersion.class, PathMetadataFactory.forVariable(variable), "public", "govern_schema_version");
        addMetadata();
    }

    /**
     * Caller supplies both schema and table name.
     */
    public QGovernSchemaVersion(String variable, String schema, String table) {
        super(QGovernSchemaVersion.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGovernSchemaVersion(String variable, String schema) {
        super(QGovernSchemaVersion.class, PathMetadataFactory.forVariable(variable), schema, "govern_schema_version");
        addMetadata();
    }

    /**
     * Keeps the public schema and default table while taking the type and metadata from the given
     * path.
     */
    public QGovernSchemaVersion(Path<? extends QGovernSchemaVersion> path) {
        super(path.getType(), path.getMetadata(), "public", "govern_schema_version");
        addMetadata();
    }

    public QGovernSchemaVersion(PathMetadata metadata) {
        super(QGovernSchemaVersion.class, metadata, "public", "govern_schema_version");
        addMetadata();
    }

    /**
     * Single column at index 1, marked notNull.
     */
    public void addMetadata() {
        addMetadata(version, ColumnMetadata.named("version").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
    }
}
