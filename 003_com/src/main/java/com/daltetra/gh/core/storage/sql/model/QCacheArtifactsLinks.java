/*
 * Maps cache_artifacts_links for Querydsl SQL as seven columns: source artifact and field ids, a
 * target artifact id, a list index, a reference type and two back-reference origin columns. No
 * primary key is declared on this type. The constructors choose the alias, schema and table, and
 * each one calls addMetadata after the fields are initialized, so all seven paths get column
 * names, positions and JDBC types.
 */
package com.daltetra.gh.core.storage.sql.model;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Types;

/**
 * QCacheArtifactsLinks is a Querydsl query type for the cache_artifacts_links table.
 */
public class QCacheArtifactsLinks extends RelationalPathBase<QCacheArtifactsLinks> {

    private static final long serialVersionUID = 814842006L;

    /**
     * Default instance aliased by the table name; a second alias needs one of the constructors
     * below.
     */
    public static final QCacheArtifactsLinks cacheArtifactsLinks = new QCacheArtifactsLinks("cache_artifacts_links");

    public final StringPath sourceArtifactId = createString("sourceArtifactId");

    public final StringPath sourceFieldId = createString("sourceFieldId");

    public final StringPath targetArtifactId = createString("targetArtifactId");

    /**
     * Integer path over an INTEGER column of size 10, the digit count of 2147483647; the column is
     * not marked notNull, so a read can give null.
     */
    public final NumberPath<Integer> listIndex = createNumber("listIndex", Integer.class);

    public final StringPath refType = createString("refType");

    /**
     * Both back-reference columns lack notNull, so either one may be null on its own.
     */
    public final StringPath backrefOriginFieldId = createString("backrefOriginFieldId");

    public final NumberPath<Integer> backrefOriginListIndex = createNumber("backrefOriginListIndex", Integer.class);

    public QCacheArtifactsLinks(String variable) {
        super(QCacheArtifactsLinks.class, PathMetadataFactory.forVariable(variable), "public", "cache_artifacts_links");
        addMetadata();
    }

    /**
     * Caller supplies schema and table; the seven column definitions stay the same.
     */
    public QCacheArtifactsLinks(String variable, String schema, String table) {
        super(QCacheArtifactsLinks.class, PathMetadataFactory.forVariable(variable), schema, table);
        addMetadata();
    }

    public QCacheArtifactsLinks(String variable, String schema) {
        super(QCacheArtifactsLinks.class, PathMetadataFactory.forVariable(variable), schema, "cache_artifacts_links");
        addMetadata();
    }

    /**
     * Copies the type and metadata of an existing path while keeping the public schema and default
     * table name.
     */
    public QCacheArtifactsLinks(Path<? extends QCacheArtifactsLinks> path) {
        super(path.getType(), path.getMetadata(), "public", "cache_artifacts_links");
        addMetadata();
    }

    public QCacheArtifactsLinks(PathMetadata metadata) {
        super(QCacheArtifactsLinks.class, metadata, "public", "cache_artifacts_links");
        addMetadata();
    }

    /**
     * source_artifact_id, source_field_id, target_artifact_id and ref_type are notNull; list_index
     * and both backref_origin columns are not.
     */
    public void addMetadata() {
        addMetadata(sourceArtifactId, ColumnMetadata.named("source_artifact_id").withIndex(1).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(sourceFieldId, ColumnMetadata.named("source_field_id").withIndex(2).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(targetArtifactId, ColumnMetadata.named("target_artifact_id").withIndex(3).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(listIndex, ColumnMetadata.named("list_index").withIndex(4).ofType(Types.INTEGER).withSize(10));
        addMetadata(refType, ColumnMetadata.named("ref_type").withIndex(5).ofType(Types.VARCHAR).withSize(2147483647).notNull());
        addMetadata(backrefOriginFieldId, ColumnMetadata.named("backref_origin_field_id").withIndex(6).ofType(Types.VARCHAR).withSize(2147483647));
        addMetadata(backrefOriginListIndex, ColumnMetadata.named("backref_origin_list_index").withIndex(7).ofType(Types.INTEGER).withSize(10));
    }

}
