/*
 * Describes the signoffs table to Querydsl: one JSON signoff per pair of artifact id and step id,
 * the two text columns forming a composite primary key. The constructors differ only in how alias,
 * schema and table are given, and each ends by calling addMetadata so the paths carry their column
 * names, order and types.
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
 * Querydsl query type for the signoffs table.
 */
public class QSignoffs extends RelationalPathBase<QSignoffs> {

    private static final long serialVersionUID = 1L;

    /**
     * Default instance aliased signoffs in schema public.
     */
    public static final QSignoffs signoffs = new QSignoffs("signoffs");

    public final StringPath signoffArtifactId = createString("signoffArtifactId");

    public final StringPath signoffStepId = createString("signoffStepId");

    public final SimplePath<Object> signoffJson = createSimple("signoffJson", Object.class);

    /**
     * Composite key in the order artifact id, then step id; both fields must be initialised above
     * this line or the key would hold nulls.
     */
    public final PrimaryKey<QSignoffs> signoffsPkey = createPrimaryKey(signoffArtifactId, signoffStepId);

    public QSignoffs(String variable) {
        super(QSignoffs.class, PathMetadataFactory.forVariable(variable), "public", "signoffs");
        addMetadata();
    }

    public QSignoffs(String variable, String schema, String table) {
        super(QSignoffs.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QSignoffs(String variable, String schema) {
        super(QSignoffs.class, PathMetadataFactory.forVariable(variable), schema, "signoffs");
        addMetadata();
    }

    /**
     * Copies type and metadata from an existing path, such as an alias, but keeps schema public
     * and table signoffs.
     */
    public QSignoffs(Path<? extends QSignoffs> path) {
        super(path.getType(), path.getMetadata(), "public", "signoffs");
        addMetadata();
    }

    public QSignoffs(PathMetadata metadata) {
        super(QSignoffs.class, metadata, "public", "signoffs");
        addMetadata();
    }

    /**
     * All three columns are NOT NULL, so a row needs both key parts and a JSON body.
     */
    public void addMetadata() {
        addMetadata(signoffArtifactId, ColumnMetadata.named("signoff_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffStepId, ColumnMetadata.named("signoff_step_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(signoffJson, ColumnMetadata.named("signoff_json").withIndex(3).ofType(Types.OTHER).withSize(2147483647).notNull());
    }
}
