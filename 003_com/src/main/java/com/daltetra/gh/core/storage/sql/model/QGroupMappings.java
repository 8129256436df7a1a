/*
 * Maps the group_mappings table for Querydsl SQL as artifact id, group name and an Object-typed
 * column registered as Types.OTHER, all marked not null. The primary key spans the artifact id and
 * the group name. The constructors set the alias, schema and table, and each one ends with
 * addMetadata.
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
 * QGroupMappings is a Querydsl query type for the group_mappings table.
 */
public class QGroupMappings extends RelationalPathBase<QGroupMappings> {

    private static final long serialVersionUID = 1372008741L;

    /**
     * Default instance whose alias is the table name.
     */
    public static final QGroupMappings groupMappings = new QGroupMappings("group_mappings");

    public final StringPath groupMappingArtifactId = createString("groupMappingArtifactId");

    public final StringPath groupMappingGroupName = createString("groupMappingGroupName");

    /**
     * Object-typed because the column is Types.OTHER; Querydsl has no typed operators for it.
     */
    public final SimplePath<Object> groupMappingJson = createSimple("groupMappingJson", Object.class);

    /**
     * Composite key: one artifact id can pair with several group names and one group name with
     * several artifact ids, but each pair occurs at most once.
     */
    public final PrimaryKey<QGroupMappings> groupMappingsPkey = createPrimaryKey(groupMappingArtifactId, groupMappingGroupName);

    public QGroupMappings(String variable) {
        super(QGroupMappings.class, PathMetadataFactory.forVariable(variable), "public", "group_mappings");
        addMetadata();
    }

    /**
     * Caller picks schema and table; the three column definitions stay the same.
     */
    public QGroupMappings(String variable, String schema, String table) {
        super(QGroupMappings.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGroupMappings(String variable, String schema) {
        super(QGroupMappings.class, PathMetadataFactory.forVariable(variable), schema, "group_mappings");
        addMetadata();
    }

    /**
     * Reuses the given path's type and metadata with the public schema and default table name.
     */
    public QGroupMappings(Path<? extends QGroupMappings> path) {
        super(path.getType(), path.getMetadata(), "public", "group_mappings");
        addMetadata();
    }

    public QGroupMappings(PathMetadata metadata) {
        super(QGroupMappings.class, metadata, "public", "group_mappings");
        addMetadata();
    }

    /**
     * Positions 1 to 3 follow the key columns first, then the Object column; all three carry
     * notNull.
     */
    public void addMetadata() {
        addMetadata(groupMappingArtifactId, ColumnMetadata.named("group_mapping_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(groupMappingGroupName, ColumnMetadata.named("group_mapping_group_name").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(groupMappingJson, ColumnMetadata.named("group_mapping_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
