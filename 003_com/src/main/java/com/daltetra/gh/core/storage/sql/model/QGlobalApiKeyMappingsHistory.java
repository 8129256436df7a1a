/*
 * Describes global_api_key_mappings_history to Querydsl SQL. The table starts with four revision
 * columns, _revision_id, _revision_action_id, _revision_timestamp and _revision_json, at positions
 * 1 to 4. They are followed by the artifact id, api key id and JSON columns of
 * global_api_key_mappings at positions 5 to 7. The constructors set the schema and table name and
 * then call addMetadata to bind each path to its column. The primary key is _revision_id alone,
 * and no foreign keys are declared, so history rows do not have to match the artifact-and-key pair
 * rule of the main table.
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
 * Querydsl query type for the global_api_key_mappings_history table.
 */
public class QGlobalApiKeyMappingsHistory extends com.querydsl.sql.RelationalPathBase<QGlobalApiKeyMappingsHistory> {

    /**
     * Fixed serialization id; altering it breaks deserialization of instances serialized earlier.
     */
    private static final long serialVersionUID = 1847525122;

    /**
     * Shared instance used as the default alias; its variable name is the table name.
     */
    public static final QGlobalApiKeyMappingsHistory globalApiKeyMappingsHistory = new QGlobalApiKeyMappingsHistory("global_api_key_mappings_history");

    /**
     * Long path for a BIGINT column declared not null.
     */
    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    /**
     * Mapped to OffsetDateTime, so values carry a zone offset.
     */
    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath globalApiKeyMappingApiKeyId = createString("globalApiKeyMappingApiKeyId");

    public final StringPath globalApiKeyMappingArtifactId = createString("globalApiKeyMappingArtifactId");

    public final SimplePath<Object> globalApiKeyMappingJson = createSimple("globalApiKeyMappingJson", Object.class);

    /**
     * Only _revisionId is the key, so the same artifact-and-key pair can repeat across rows.
     */
    public final com.querydsl.sql.PrimaryKey<QGlobalApiKeyMappingsHistory> globalApiKeyMappingsHistoryPkey = createPrimaryKey(_revisionId);

    public QGlobalApiKeyMappingsHistory(String variable) {
        super(QGlobalApiKeyMappingsHistory.class, PathMetadataFactory.forVariable(variable), "public", "global_api_key_mappings_history");
        addMetadata();
    }

    /**
     * The only constructor that overrides both schema and table, for a table with the same columns
     * under another name.
     */
    public QGlobalApiKeyMappingsHistory(String variable, String schema, String table) {
        super(QGlobalApiKeyMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QGlobalApiKeyMappingsHistory(String variable, String schema) {
        super(QGlobalApiKeyMappingsHistory.class, PathMetadataFactory.forVariable(variable), schema, "global_api_key_mappings_history");
        addMetadata();
    }

    public QGlobalApiKeyMappingsHistory(Path<? extends QGlobalApiKeyMappingsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "global_api_key_mappings_history");
        addMetadata();
    }

    public QGlobalApiKeyMappingsHistory(PathMetadata metadata) {
        super(QGlobalApiKeyMappingsHistory.class, metadata, "public", "global_api_key_mappings_history");
        addMetadata();
    }

    public void addMetadata() {
        // Call order differs from column order: positions come from withIndex, giving _revision_id
        // 1 and _revision_action_id 2. Size 19 is the digit count of the largest BIGINT,
        // 9223372036854775807.
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
        // Size 35 with six digits declares a timestamp with six fractional-second digits.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        // As in the main table, the api key id takes the later position, 6, after the artifact id
        // at 5, though it is registered first.
        addMetadata(globalApiKeyMappingApiKeyId, ColumnMetadata.named("global_api_key_mapping_api_key_id").withIndex(6).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        addMetadata(globalApiKeyMappingArtifactId, ColumnMetadata.named("global_api_key_mapping_artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(Integer.MAX_VALUE).notNull());
        // The JSON body uses JDBC type OTHER, read through an Object path, and is declared not
        // null.
        addMetadata(globalApiKeyMappingJson, ColumnMetadata.named("global_api_key_mapping_json").withIndex(7).ofType(Types.OTHER).withSize(Integer.MAX_VALUE).notNull());
    }

}
