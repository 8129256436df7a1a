/*
 * Describes global_api_key_mappings to Querydsl SQL. Each row links an artifact id to an api key
 * id and carries a JSON body. The constructors set the schema and table name and then call
 * addMetadata to bind the three paths to their columns. The primary key combines artifact id and
 * api key id. A foreign key ties the artifact column to the artifacts table.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;

import java.sql.Types;

/**
 * Querydsl query type for the global_api_key_mappings table.
 */
public class QGlobalApiKeyMappings extends com.querydsl.sql.RelationalPathBase<QGlobalApiKeyMappings> {

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -1501748942;

    public static final QGlobalApiKeyMappings globalApiKeyMappings = new QGlobalApiKeyMappings("global_api_key_mappings");

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");

    public final StringPath globalApiKeyMappingArtifactId = createString("globalApiKeyMappingArtifactId");

    public final SimplePath<Object> globalApiKeyMappingJson = createSimple("globalApiKeyMappingJson", Object.class);

    /**
     * Composite key listed as artifact id then api key id, matching column positions 1 and 2. Each
     * pair is unique, though one api key id may appear under several artifacts.
     */
    public final com.querydsl.sql.PrimaryKey<QGlobalApiKeyMappings> globalApiKeyMappingsPkey = createPrimaryKey(globalApiKeyMappingArtifactId, globalApiKeyMappingApiKeyId);

    /**
     * Outgoing key: this table's artifact column points at artifact_id in QArtifacts, unlike the
     * inverse keys that describe references coming in from other tables.
     */
    public final com.querydsl.sql.ForeignKey<QArtifacts> globalApiKeyMappingsGlobalApiKeyMappingArtifactIdFkey = createForeignKey(globalApiKeyMappingArtifactId, "artifact_id");

    public QGlobalApiKeyMappings(String variable) {
        super(QGlobalApiKeyMappings.class, PathMetadataFactory.forVariable(variable), "public", "global_api_key_mappings");
        addMetadata();
    }

    public QGlobalApiKeyMappings(String variable, String schema, String table) {
        super(QGlobalApiKeyMappings.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGlobalApiKeyMappings(String variable, String schema) {
        super(QGlobalApiKeyMappings.class, PathMetadataFactory.forVariable(variable), schema, "global_api_key_mappings");
        addMetadata();
    }

    /**
     * Keeps the given path's type and metadata but resets schema and table to public and
     * global_api_key_mappings.
     */
    public QGlobalApiKeyMappings(Path<? extends QGlobalApiKeyMappings> path) {
        super(path.getType(), path.getMetadata(), "public", "global_api_key_mappings");
        addMetadata();
    }

    public QGlobalApiKeyMappings(PathMetadata metadata) {
        super(QGlobalApiKeyMappings.class, metadata, "public", "global_api_key_mappings");
        addMetadata();
    }

    public void addMetadata() {
        // The api key column is registered first but sits at position 2; withIndex, not call
        // order, sets the position.
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(2).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(globalApiKeyMappingArtifactId, ColumnMetadata.named("global_api_key_mapping_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(globalApiKeyMappingJson, ColumnMetadata.named("global_api_key_mapping_json").withIndex(3).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
