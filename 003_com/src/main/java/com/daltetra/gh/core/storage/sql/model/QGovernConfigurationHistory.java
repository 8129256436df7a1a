/*
 * Describes govern_configuration_history to Querydsl SQL. The table has four revision columns at
 * positions 1 to 4: _revision_id, _revision_action_id, _revision_timestamp and _revision_json. Two
 * configuration item columns follow: a text id and a JSON body. The constructors set the schema
 * and table name, defaulting to public and govern_configuration_history, and then call addMetadata
 * to bind each path to its column. The primary key is _revision_id alone, so one
 * configuration_item_id may appear in many rows, and no foreign keys are declared.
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

import java.sql.Types;

/**
 * Querydsl query type for the govern_configuration_history table.
 */
public class QGovernConfigurationHistory extends com.querydsl.sql.RelationalPathBase<QGovernConfigurationHistory> {

    private static final long serialVersionUID = 1104186870;

    /**
     * Shared default alias named after the table; build another instance for a second alias in the
     * same query.
     */
    public static final QGovernConfigurationHistory governConfigurationHistory = new QGovernConfigurationHistory("govern_configuration_history");

    /**
     * Long path for a BIGINT column declared not null.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    /**
     * Text id of the configuration item, mapped to configuration_item_id at position 5.
     */
    public final StringPath configurationItemId = createString("configurationItemId");

    /**
     * The JSON body uses JDBC type OTHER, so the path is typed Object and offers no typed
     * operations.
     */
    public final SimplePath<Object> configurationItemJson = createSimple("configurationItemJson", Object.class);

    /**
     * Keyed by revision id only; configurationItemId is not unique in this table.
     */
    public final com.querydsl.sql.PrimaryKey<QGovernConfigurationHistory> governConfigurationHistoryPkey = createPrimaryKey(_revisionId);

    public QGovernConfigurationHistory(String variable) {
        super(QGovernConfigurationHistory.class, PathMetadataFactory.forVariable(variable), "public", "govern_configuration_history");
        addMetadata();
    }

    /**
     * Overrides both schema and table name for a table with the same column layout.
     */
    public QGovernConfigurationHistory(String variable, String schema, String table) {
        super(QGovernConfigurationHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGovernConfigurationHistory(String variable, String schema) {
        super(QGovernConfigurationHistory.class, PathMetadataFactory.forVariable(variable), schema, "govern_configuration_history");
        addMetadata();
    }

    /**
     * Takes the given path's type and metadata while resetting schema and table to the defaults.
     */
    public QGovernConfigurationHistory(Path<? extends QGovernConfigurationHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "govern_configuration_history");
        addMetadata();
    }

    public QGovernConfigurationHistory(PathMetadata metadata) {
        super(QGovernConfigurationHistory.class, metadata, "public", "govern_configuration_history");
        addMetadata();
    }

    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        // Registered after _revision_action_id but placed at position 1 by withIndex. Size 19 is
        // the digit count of the largest BIGINT.
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // Size 35 with six digits declares a timestamp with six fractional-second digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        // The size of Integer.MAX_VALUE declares no length limit for the VARCHAR id.
        addMetadata(configurationItemId, ColumnMetadata.named("configuration_item_id").withIndex(5).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(configurationItemJson, ColumnMetadata.named("configuration_item_json").withIndex(6).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
