/*
 * Describes the user_mappings_history table to Querydsl with one row per revision. A row is keyed
 * by a BIGINT revision id and carries an action id, a zoned timestamp and a JSON revision column,
 * then the user mapping's artifact id, user login and JSON. The four revision columns are NOT
 * NULL, and the three copied mapping columns are nullable. Constructors set alias, schema and
 * table, then call addMetadata to bind each path to its column.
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

/**
 * Querydsl query type for the user_mappings_history table.
 */
public class QUserMappingsHistory extends RelationalPathBase<QUserMappingsHistory> {

    private static final long serialVersionUID = 1L;

    /**
     * Default instance in schema public, aliased user_mappings_history.
     */
    public static final QUserMappingsHistory userMappingsHistory = new QUserMappingsHistory("user_mappings_history");

    /**
     * Sole primary key column; the mapping's artifact id and login may repeat across rows.
     */
    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    /**
     * OffsetDateTime keeps the offset stored in the TIMESTAMP_WITH_TIMEZONE column.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final StringPath userMappingArtifactId = createString("userMappingArtifactId");

    public final StringPath userMappingUserLogin = createString("userMappingUserLogin");

    public final SimplePath<Object> userMappingJson = createSimple("userMappingJson", Object.class);

    /**
     * Declared after _revisionId, which must already be set when createPrimaryKey reads it.
     */
    public final PrimaryKey<QUserMappingsHistory> userMappingsHistoryPkey = createPrimaryKey(_revisionId);

    public QUserMappingsHistory(String variable) {
        super(QUserMappingsHistory.class, PathMetadataFactory.forVariable(variable), "public", "user_mappings_history");
        addMetadata();
    }

    public QUserMappingsHistory(String variable, String schema, String table) {
        super(QUserMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QUserMappingsHistory(String variable, String schema) {
        super(QUserMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, "user_mappings_history");
        addMetadata();
    }

    public QUserMappingsHistory(Path<? extends QUserMappingsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "user_mappings_history");
        addMetadata();
    }

    public QUserMappingsHistory(PathMetadata metadata) {
        super(QUserMappingsHistory.class, metadata, "public", "user_mappings_history");
        addMetadata();
    }

    /**
     * Revision columns take positions 1 to 4 and mapping columns 5 to 7; size 19 fits any BIGINT
     * in decimal digits, and digits 6 is the fractional-second precision of the timestamp.
     */
    public void addMetadata() {
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP_WITH_TIMEZONE).withSize(35).withDigits(6).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // There is no notNull from here on, so a revision row may hold nulls in the mapping
        // fields.
        addMetadata(userMappingArtifactId, ColumnMetadata.named("user_mapping_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(userMappingUserLogin, ColumnMetadata.named("user_mapping_user_login").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(userMappingJson, ColumnMetadata.named("user_mapping_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647));
    }
}
