/*
 * Maps the govern_configuration table for Querydsl SQL as a VARCHAR item id and an Object-typed
 * item column registered as Types.OTHER. The id alone is the primary key, so each id has at most
 * one row. The constructors pick the alias, schema and table, and each one ends by calling
 * addMetadata to register both columns.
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
 * QGovernConfiguration is a Querydsl query type for the govern_configuration table.
 */
public class QGovernConfiguration extends RelationalPathBase<QGovernConfiguration> {

    private static final long serialVersionUID = 1887844993L;

    /**
     * Default instance whose alias equals the table name.
     */
    public static final QGovernConfiguration governConfiguration = new QGovernConfiguration("govern_configuration");

    public final StringPath configurationItemId = createString("configurationItemId");

    /**
     * Object-typed because the column is Types.OTHER; values pass through without Querydsl type
     * checks.
     */
    public final SimplePath<Object> configurationItemJson = createSimple("configurationItemJson", Object.class);

    /**
     * Single-column key on configurationItemId.
     */
    public final PrimaryKey<QGovernConfiguration> governConfigurationPkey = createPrimaryKey(configurationItemId);

    public QGovernConfiguration(String variable) {
        super(QGovernConfiguration.class, PathMetadataFactory.forVariable(variable), "public", "govern_configuration");
        addMetadata();
    }

    /**
     * Lets the caller point these columns at another schema and table name.
     */
    public QGovernConfiguration(String variable, String schema, String table) {
        super(QGovernConfiguration.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGovernConfiguration(String variable, String schema) {
        super(QGovernConfiguration.class, PathMetadataFactory.forVariable(variable), schema, "govern_configuration");
        addMetadata();
    }

    /**
     * Reuses an existing path's type and metadata, with the public schema and the default table
     * name.
     */
    public QGovernConfiguration(Path<? extends QGovernConfiguration> path) {
        super(path.getType(), path.getMetadata(), "public", "govern_configuration");
        addMetadata();
    }

    public QGovernConfiguration(PathMetadata metadata) {
        super(QGovernConfiguration.class, metadata, "public", "govern_configuration");
        addMetadata();
    }

    /**
     * Both columns are notNull and use size 2147483647, Integer.MAX_VALUE.
     */
    public void addMetadata() {
        addMetadata(configurationItemId, ColumnMetadata.named("configuration_item_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(configurationItemJson, ColumnMetadata.named("configuration_item_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
