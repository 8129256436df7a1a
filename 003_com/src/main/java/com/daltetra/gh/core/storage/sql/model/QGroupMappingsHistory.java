/*
 * Describes the group mappings history table to Querydsl SQL so that queries against it are typed.
 * Each public field is a column path, the constructors bind those paths to a schema and table, and
 * addMetadata attaches each path's SQL name, position, JDBC type and nullability. All seven
 * columns are marked not null. The primary key is the revision id alone, so one group mapping,
 * identified by artifact id and group name, can appear in many rows, one per revision.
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

public class QGroupMappingsHistory extends com.querydsl.sql.RelationalPathBase<QGroupMappingsHistory> {

    private static final long serialVersionUID = 241573685;

    /**
     * Shared instance whose alias is the table name itself. A query that joins this table to
     * itself needs a second instance built with another variable name.
     */
    public static final QGroupMappingsHistory groupMappingsHistory = new QGroupMappingsHistory("group_mappings_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Typed as a plain Object path because the column's JDBC type is OTHER, so values pass through
     * untyped and callers convert them.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath groupMappingArtifactId = createString("groupMappingArtifactId");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    public final SimplePath<Object> groupMappingJson = createSimple("groupMappingJson", Object.class);

    public final com.querydsl.sql.PrimaryKey<QGroupMappingsHistory> groupMappingsHistoryPkey = createPrimaryKey(_revisionId);

    public QGroupMappingsHistory(String variable) {
        // Field initializers have already built every path by the time addMetadata runs here.
        // Schema "public" and the default table name are fixed; only the three-argument
        // constructor can name another table.
        super(QGroupMappingsHistory.class, PathMetadataFactory.forVariable(variable), "public", "group_mappings_history");
        addMetadata();
    }

    public QGroupMappingsHistory(String variable, String schema, String table) {
        super(QGroupMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGroupMappingsHistory(String variable, String schema) {
        super(QGroupMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, "group_mappings_history");
        addMetadata();
    }

    public QGroupMappingsHistory(Path<? extends QGroupMappingsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "group_mappings_history");
        addMetadata();
    }

    public QGroupMappingsHistory(PathMetadata metadata) {
        super(QGroupMappingsHistory.class, metadata, "public", "group_mappings_history");
        addMetadata();
    }

    public void addMetadata() {
        // Metadata is registered out of column order. withIndex, not call order, sets each
        // position; for example, _revision_id is index 1 though it is added second.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(groupMappingArtifactId, ColumnMetadata.named("group_mapping_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(groupMappingGroupName, ColumnMetadata.named("group_mapping_group_name").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(groupMappingJson, ColumnMetadata.named("group_mapping_json").withIndex(7).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
