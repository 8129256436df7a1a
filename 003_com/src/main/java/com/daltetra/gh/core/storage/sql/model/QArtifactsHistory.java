/*
 * Maps the artifacts_history table for Querydsl SQL queries. Each final field is a typed path that
 * queries select, filter or order on, and addMetadata binds each path to its column's name,
 * position, JDBC type, size and nullability. Every constructor passes an alias, a schema and a
 * table to RelationalPathBase and then calls addMetadata, so the paths are bound before the
 * instance is used. The four artifact columns sit behind four _revision columns, and the primary
 * key is _revisionId alone, so the key does not stop one artifact id from appearing on many rows.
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
 * QArtifactsHistory is a Querydsl query type for QArtifactsHistory
 */
public class QArtifactsHistory extends com.querydsl.sql.RelationalPathBase<QArtifactsHistory> {

    private static final long serialVersionUID = 1012375352L;

    /**
     * Shared instance whose alias is the table name; a query that joins this table to itself needs
     * a second instance built with another variable.
     */
    public static final QArtifactsHistory artifactsHistory = new QArtifactsHistory("artifacts_history");

    public final NumberPath<Long> _revisionActionId = createNumber("_revisionActionId", Long.class);

    public final NumberPath<Long> _revisionId = createNumber("_revisionId", Long.class);

    /**
     * Typed as Object, so queries get whatever value the JDBC driver returns for this column, with
     * no conversion here.
     */
    public final SimplePath<Object> _revisionJson = createSimple("_revisionJson", Object.class);

    public final DateTimePath<java.time.OffsetDateTime> _revisionTimestamp = createDateTime("_revisionTimestamp", java.time.OffsetDateTime.class);

    public final StringPath artifactBlueprintId = createString("artifactBlueprintId");

    public final StringPath artifactId = createString("artifactId");

    public final SimplePath<Object> artifactJson = createSimple("artifactJson", Object.class);

    public final StringPath artifactVersionId = createString("artifactVersionId");

    /**
     * Field initializers run top to bottom, so this key must stay below _revisionId or it would be
     * built from a null path.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactsHistory> artifactsHistoryPkey = createPrimaryKey(_revisionId);

    public QArtifactsHistory(String variable) {
        super(QArtifactsHistory.class, PathMetadataFactory.forVariable(variable), "public", "artifacts_history");
        addMetadata();
    }

    public QArtifactsHistory(String variable, String schema, String table) {
        super(QArtifactsHistory.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactsHistory(String variable, String schema) {
        super(QArtifactsHistory.class, PathMetadataFactory.forVariable(variable), schema, "artifacts_history");
        addMetadata();
    }

    /**
     * Takes the type and metadata from an existing path, but the schema and table are still fixed
     * to public and artifacts_history.
     */
    public QArtifactsHistory(Path<? extends QArtifactsHistory> path) {
        super(path.getType(), path.getMetadata(), "public", "artifacts_history");
        addMetadata();
    }

    public QArtifactsHistory(PathMetadata metadata) {
        super(QArtifactsHistory.class, metadata, "public", "artifacts_history");
        addMetadata();
    }

    /**
     * Runs from each constructor body after every field initializer, so all paths are already set
     * here. withIndex is the column's position in the table, not the field order: _revisionId is
     * 1, _revisionActionId 2, _revisionTimestamp 3, _revisionJson 4, artifactId 5,
     * artifactBlueprintId 6, artifactVersionId 7 and artifactJson 8.
     */
    public void addMetadata() {
        addMetadata(_revisionActionId, ColumnMetadata.named("_revision_action_id").withIndex(2).ofType(Types.BIGINT).withSize(19).notNull());
        addMetadata(_revisionId, ColumnMetadata.named("_revision_id").withIndex(1).ofType(Types.BIGINT).withSize(19).notNull());
        // 2147483647 is Integer.MAX_VALUE, the size recorded here for both the OTHER and the
        // VARCHAR columns; Types.OTHER is the JDBC code for a type with no standard mapping.
        addMetadata(_revisionJson, ColumnMetadata.named("_revision_json").withIndex(4).ofType(Types.OTHER).withSize(2147483647).notNull());
        // withDigits(6) records six fractional-second digits, and the path above reads the value
        // as an OffsetDateTime.
        addMetadata(_revisionTimestamp, ColumnMetadata.named("_revision_timestamp").withIndex(3).ofType(Types.TIMESTAMP).withSize(35).withDigits(6).notNull());
        addMetadata(artifactBlueprintId, ColumnMetadata.named("artifact_blueprint_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactId, ColumnMetadata.named("artifact_id").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactJson, ColumnMetadata.named("artifact_json").withIndex(8).ofType(Types.OTHER).withSize(2147483647).notNull());
        addMetadata(artifactVersionId, ColumnMetadata.named("artifact_version_id").withIndex(7).ofType(Types.VARCHAR).withSize(2147483647).notNull());
    }

}
