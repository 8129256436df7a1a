/*
 * Querydsl mapping of the public.artifact_signoffs table: a non-null text artifact id and a
 * non-null JSON column. The id is the primary key and also a foreign key to artifacts, so each
 * artifact has at most one signoff row. The constructors only vary alias, schema and table, and
 * each one registers the same column metadata.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QArtifactSignoffs is a Querydsl query type for QArtifactSignoffs
 */
public class QArtifactSignoffs extends RelationalPathBase<QArtifactSignoffs> {

    private static final long serialVersionUID = 237835992;

    /**
     * Default instance whose alias is the table name; static imports use it as the table in
     * queries.
     */
    public static final QArtifactSignoffs artifactSignoffs = new QArtifactSignoffs("artifact_signoffs");

    public final StringPath artifactSignoffsArtifactId = createString("artifactSignoffsArtifactId");

    public final SimplePath<Object> artifactSignoffsJson = createSimple("artifactSignoffsJson", Object.class);

    /**
     * Declaring the primary key on the artifact id alone means one signoff row per artifact.
     */
    public final com.querydsl.sql.PrimaryKey<QArtifactSignoffs> artifactSignoffsPkey = createPrimaryKey(artifactSignoffsArtifactId);

    /**
     * Links the id to the referenced table's artifact_id column.
     */
    public final com.querydsl.sql.ForeignKey<QArtifacts> artifactSignoffsArtifactSignoffsArtifactIdFkey = createForeignKey(artifactSignoffsArtifactId, "artifact_id");

    /**
     * Constructors without a schema argument default to "public", and all but the three-argument
     * form fix the table name.
     */
    public QArtifactSignoffs(String variable) {
        super(QArtifactSignoffs.class, PathMetadataFactory.forVariable(variable), "public", "artifact_signoffs");
        addMetadata();
    }

    public QArtifactSignoffs(String variable, String schema, String table) {
        super(QArtifactSignoffs.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QArtifactSignoffs(String variable, String schema) {
        super(QArtifactSignoffs.class, PathMetadataFactory.forVariable(variable), schema, "artifact_signoffs");
        addMetadata();
    }

    public QArtifactSignoffs(Path<? extends QArtifactSignoffs> path) {
        super(path.getType(), path.getMetadata(), "public", "artifact_signoffs");
        addMetadata();
    }

    public QArtifactSignoffs(PathMetadata metadata) {
        super(QArtifactSignoffs.class, metadata, "public", "artifact_signoffs");
        addMetadata();
    }

    /**
     * Each column gets its SQL name, 1-based position, JDBC type and non-null flag. Types.OTHER
     * carries the JSON column. A size of 2147483647 (Integer.MAX_VALUE) means no declared length
     * limit.
     */
    public void addMetadata() {
        addMetadata(artifactSignoffsArtifactId, ColumnMetadata.named("artifact_signoffs_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(artifactSignoffsJson, ColumnMetadata.named("artifact_signoffs_json").withIndex(2).ofType(Types.OTHER).withSize(2147483647).notNull());
    }

}
